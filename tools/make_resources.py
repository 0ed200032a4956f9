#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (the jar root).

Formats: the readers in HG.java and GameState.java are the truth.
Run:  python3 tools/make_resources.py     (Python 3, standard library only)
Texts come from tools/strings.txt: one line per string id, "id<TAB>text", "\\r" = line break.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', 'src', 'main', 'resources'))


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- /c  palette (HG.loadColors)
PALETTE = [
    0xFFFFFF,  # 0  loading/pause text and bar (must differ from 3)
    0x808080,  # 1  unused
    0x404040,  # 2  unused
    0x000000,  # 3  loading/pause background, hint shadow
    0xC0C0C0,  # 4  unused
    0xFFD040,  # 5  build-bar frames, highlight, divider lines
    0xFFFFFF,  # 6  panel text A
    0xFFE080,  # 7  panel text B
    0xA0E0FF,  # 8  panel text C
    0xFFC080,  # 9  panel text D
    0x60FF60,  # 10 success messages
    0xFF6060,  # 11 failure messages
    0xFFFF60,  # 12 "10 seconds left", bar hints
    0xFFD040,  # 13 bonus messages
    0x000000,  # 14 menu text outline, option box border
    0x202020,  # 15 menu text shadow
    0xE0E0E0,  # 16 menu item
    0xFFD040,  # 17 selected menu item
    0xFFFFFF,  # 18 help/about text
    0xFFD040,  # 19 header text
    0xFFFFFF,  # 20 title bar text
    0xC0C0C0,  # 21 label row
    0xFFFFFF,  # 22 selected label row
    0x808080,  # 23 unused
    0x808080,  # 24 unused
    0xFF4040,  # 25 joint dots
    0x000000,  # 26 splash background
]


def make_palette():
    return struct.pack('>i', len(PALETTE)) + b''.join(struct.pack('>I', c) for c in PALETTE)


# ---------------------------------------------------------------- /ldf, /lang/EN.lng
def read_strings():
    texts = []
    with open(os.path.join(HERE, 'strings.txt'), encoding='ascii') as f:
        for n, line in enumerate(f.read().split('\n')[:242]):
            sid, _, text = line.partition('\t')
            assert int(sid) == n, 'strings.txt line %d has id %s' % (n + 1, sid)
            texts.append(text.replace('\\r', '\r').encode('ascii'))
    assert len(texts) == 242
    return texts


def make_lng(texts):
    # langData = [encoding 0][u16 LE count][u16 LE offsets: start of each string, then the end] strings
    table_len = 1 + 2 * (len(texts) + 2)
    offs, pos = [], table_len
    for t in texts:
        offs.append(pos)
        pos += len(t)
    offs.append(pos)
    body = bytes([0]) + struct.pack('<H', len(texts)) + b''.join(struct.pack('<H', o) for o in offs)
    body += b''.join(texts)
    assert len(body) + 2 <= 0xFFFF
    return struct.pack('<H', len(body) + 2) + body


# format 2: the file is named after microedition.locale upper-cased; missing or null -> default "EN"
LDF = bytes([0, 2, 2]) + b'EN'


# ---------------------------------------------------------------- PNG helpers
def png(w, h, px):
    """px: list of h rows, each a list of w (r, g, b, a)."""
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in px)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Canvas:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c, border=None):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                edge = i in (x, x + w - 1) or j in (y, y + h - 1)
                self.px[j][i] = border if (border and edge) else c

    def line(self, x0, y0, x1, y1, c, thick=1):
        n = max(abs(x1 - x0), abs(y1 - y0), 1)
        for k in range(n + 1):
            x, y = x0 + (x1 - x0) * k // n, y0 + (y1 - y0) * k // n
            self.rect(x, y, thick, thick, c)

    def data(self):
        return png(self.w, self.h, self.px)


# 3x5 digit font for sprite 143 (money digits)
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']

# ---------------------------------------------------------------- sprites /000.png ... /162.png
# (columns, rows) of every sheet, copied from HG.spriteInfo (entries [1], [2]); None = no file (id -1)
SHEETS = ('1x1 1x1 2x3 1x1 1x1 1x1 2x1 4x3 4x3 2x1 4x3 4x3 2x1 4x3 4x3 1x1 1x1 1x1 2x1 2x1 2x1 1x1 2x1 2x1 '
          '2x1 2x1 1x1 1x1 2x1 1x1 1x1 1x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 '
          '2x1 2x1 2x1 2x1 1x1 1x1 1x1 1x1 2x1 2x1 1x1 2x1 2x1 2x1 2x1 2x1 2x1 2x1 2x1 2x1 2x1 2x1 2x1 4x1 '
          '4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 4x1 2x1 2x1 2x1 2x1 1x1 1x1 1x1 1x1 - - 2x1 1x1 1x1 1x1 '
          '2x1 2x1 1x1 1x1 1x1 2x1 1x1 1x1 1x1 2x2 5x1 3x1 4x1 1x4 7x1 5x1 4x1 4x1 4x1 1x1 1x1 1x1 3x1 2x1 '
          '3x1 2x1 3x1 2x1 2x1 5x1 6x1 1x1 1x1 2x1 3x1 3x1 1x1 1x1 1x1 1x1 1x1 1x1 4x1 1x1 1x1 4x1 10x1 - '
          '1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 2x1 1x1').split()
assert len(SHEETS) == 163

# frame size (w, h) per sprite, default 16x16 (resources.md 5.3-5.5); all > 0
FRAME = {6: (16, 32), 9: (16, 32), 12: (16, 32), 15: (32, 16), 16: (32, 16), 17: (32, 16),
         18: (16, 16), 29: (8, 36), 32: (20, 20), 33: (20, 20), 106: (32, 24), 128: (16, 20),
         130: (8, 8), 133: (8, 8), 134: (8, 8), 135: (24, 24), 136: (24, 24), 138: (32, 32),
         139: (8, 16), 140: (32, 16), 141: (48, 16), 143: (8, 12), 146: (64, 16), 148: (8, 8),
         149: (4, 8), 150: (4, 8), 151: (4, 8), 158: (16, 32), 159: (16, 32), 160: (16, 32),
         161: (16, 32), 162: (160, 60)}
for _i in range(152, 157):
    FRAME[_i] = (32, 16)

SHADOWS = {24, 26, 33, 34, 42, 48, 50, 56, 67, 69, 71, 77, 85, 89, 97}
OPAQUE = {0: (24, 32, 64), 1: (36, 48, 88), 128: (56, 56, 72), 129: (28, 28, 44)}


def sprite(sid):
    cols, rows = (int(v) for v in SHEETS[sid].split('x'))
    fw, fh = FRAME.get(sid, (16, 16))
    c = Canvas(cols * fw, rows * fh)
    white, dark = (230, 230, 230, 255), (20, 20, 20, 255)
    for r in range(rows):
        for k in range(cols):
            x, y = k * fw, r * fh
            if sid in OPAQUE:                                   # menu/level backgrounds, bars, panels
                c.rect(x, y, fw, fh, OPAQUE[sid] + (255,))
            elif sid in (8, 11, 14):                            # terrain: earth, grass on row-0 frames
                c.rect(x, y, fw, fh, (110, 72, 36, 255))
                if r == 0:
                    c.rect(x, y, fw, 4, (70, 150, 50, 255))
            elif sid in (6, 9, 12):                             # far hills
                c.rect(x, y + fh // 2, fw, fh - fh // 2, (40, 60, 90, 255))
            elif sid == 2:                                      # water strip
                c.rect(x, y, fw, fh, (40, 90, 200, 200))
            elif sid in (18, 19, 20):                           # track deck
                c.rect(x, y, fw, 6, (150, 150, 150, 255), (60, 60, 60, 255))
            elif sid == 29:                                     # steel post
                c.rect(x + 2, y, fw - 4, fh, (170, 180, 200, 255), (60, 70, 90, 255))
            elif sid in (32, 33):                               # beams: -, |, \, /   (node at 2,2)
                col = (120, 80, 30, 255) if sid == 32 else (0, 0, 0, 70)
                (x0, y0), (x1, y1) = [((2, 2), (18, 2)), ((2, 2), (2, 18)), ((2, 2), (18, 18)), ((2, 18), (18, 2))][k]
                c.line(x + x0, y + y0, x + x1, y + y1, col, 3)
            elif sid == 106:                                    # train: loco red, wagons blue
                c.rect(x, y + 4, fw, fh - 4, (200, 40, 40, 255) if (k, r) == (1, 0) else (50, 90, 190, 255), dark)
            elif sid == 127 or sid == 132:                      # soft-key icons
                glyph(c, x, y, fw, fh, k, white)
            elif sid == 131:                                    # cursor / ok / not ok
                c.rect(x + 2, y + 2, 12, 12, (0, 0, 0, 0), [white, (60, 255, 60, 255), (255, 60, 60, 255)][k])
            elif sid == 143:                                    # digits 0-9
                for p, bit in enumerate(DIGITS[k]):
                    if bit == '1':
                        c.rect(x + 1 + 2 * (p % 3), y + 1 + 2 * (p // 3), 2, 2, white)
            elif sid in SHADOWS:
                c.rect(x, y, fw, fh, (0, 0, 0, 60))
            elif 107 <= sid <= 126 or 152 <= sid <= 161 or 15 <= sid <= 17:   # effects, props, clouds
                c.rect(x, y, fw, fh, (220, 220, 230, 90))
            else:                                               # everything else: faint plate
                c.rect(x, y, fw, fh, (200, 170, 90, 200), (90, 70, 30, 255))
    return c.data()


def glyph(c, x, y, w, h, k, col):
    """Icon k: 0 cross, 1 check, 2 back arrow, 3 box, 4 down, 5 up, 6 right, 7 left."""
    if k == 0:
        c.line(x + 3, y + 3, x + w - 4, y + h - 4, col, 2)
        c.line(x + w - 4, y + 3, x + 3, y + h - 4, col, 2)
    elif k == 2:
        c.line(x + 3, y + h // 2, x + w - 3, y + h // 2, col, 2)
        c.line(x + 3, y + h // 2, x + 7, y + h // 2 - 4, col, 2)
        c.line(x + 3, y + h // 2, x + 7, y + h // 2 + 4, col, 2)
    elif k == 1:
        c.line(x + 3, y + h // 2, x + 6, y + h - 4, col, 2)
        c.line(x + 6, y + h - 4, x + w - 3, y + 3, col, 2)
    elif k == 3:
        c.rect(x + 3, y + 3, w - 6, h - 6, (0, 0, 0, 0), col)
    else:
        for j in range(6):                              # triangle, point last
            jj = j if k in (4, 6) else 5 - j
            if k < 6:
                c.rect(x + w // 2 - (6 - j), y + 4 + jj, 2 * (6 - j), 1, col)
            else:
                c.rect(x + 4 + jj, y + h // 2 - (6 - j), 1, 2 * (6 - j), col)


# ---------------------------------------------------------------- /data (GameState.6 readers)
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)


KIND_FREE, KIND_DECK, BUILDABLE = 1, 5, 0x800
# part types: flags, sprite, shadow, frame, hotspot x, y, layer, material, group, footprint, links
UNITS = [
    (KIND_DECK, 18, -1, 0, 0, 0, 0, 0, 0, [(0, 0), (1, 0)], [(0, 1)]),              # 0 track deck
    (KIND_FREE | BUILDABLE, 32, 33, 0, 2, 2, 1, 1, 1, [(0, 0), (1, 0)], [(0, 1)]),   # 1 beam  -
    (KIND_FREE | BUILDABLE, 32, 33, 1, 2, 2, 1, 1, 1, [(0, 0), (0, 1)], [(0, 1)]),   # 2 beam  |
    (KIND_FREE | BUILDABLE, 32, 33, 2, 2, 2, 1, 1, 1, [(0, 0), (1, 1)], [(0, 1)]),   # 3 beam  \
    (KIND_FREE | BUILDABLE, 32, 33, 3, 2, 2, 1, 1, 1, [(0, 1), (1, 0)], [(0, 1)]),   # 4 beam  /
    (KIND_FREE | BUILDABLE, 29, -1, 0, 4, 2, 1, 2, 2, [(0, 0), (0, 1), (0, 2)], [(0, 1), (1, 2)]),  # 5 post
]
# materials (Enemy.materialTable + materialTextIds): price, limit, weight, step cost to the left, right, up, down
# (PathNode keeps the column in gridCol: [3]/[4] are column steps, [5]/[6] row steps), penalties
# for a bend, <=1 link, 2 links, no link below, penalty passed on when broken, priority, debris 1..3;
# then the string id of the name (build-bar hint). A joint breaks when stress + penalty (+ load) > limit.
MATERIALS = [
    (0, 50, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 64),       # 0 track (deck parts are free)
    (150, 40, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 65),     # 1 wooden beam
    (800, 50, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 66),      # 2 steel post
]

W, H, DECK_ROW, GAP = 20, 12, 6, range(6, 14)   # gap = terrain columns 6..13, valley floor at row 8


def terrain(col, row):
    top = 8 if col in GAP else DECK_ROW
    return -1 if row < top else (1 if row == top else 5)


def layer(w, h, tileset, cell):
    vals = [cell(c, r) for r in range(h) for c in range(w)]     # row-major; stored as [col][row]
    out, i = bytearray(s16(w) + s16(h) + s16(tileset) + s8(5) + s8(0)), 0
    while i < len(vals):
        n = 1
        while i + n < len(vals) and vals[i + n] == vals[i] and n < 127:
            n += 1
        if n >= 2:
            out += s8(n) + s8(vals[i])
        else:
            out += s8(1) if vals[i] == -1 else s8(-vals[i])
        i += n
    return bytes(out)


def op_set(sel, value):           # push value; op 98 sel (pops it)
    return bytes([100]) + s32(value) + bytes([98, sel])


def op_text(op, sid, extra):      # ops 24 (extra = rgb, seconds) / 25 (extra = return mode + 1)
    return bytes([op]) + bytes([sid >> 16 & 255, sid >> 8 & 255, sid & 255]) + extra


def panel(sid): return op_text(25, sid, bytes([3]))       # text panel; closing it enters mode 2 (cursor)
def dialog(sid): return panel(sid) + bytes([55])          # ... and wait until it is closed
def hint(sid): return op_text(24, sid, bytes([0xFF, 0xFF, 0x60, 10]))        # 10 s message


MONEY, BUILD_SECONDS, CARS, LOAD = 3000, 50, 3, 40   # 50 -> 60 s; HUD shows money / 10
TRAIN = bytes([21, CARS]) + s16(LOAD)
SCRIPT_LEVEL = (op_set(1, MONEY) + op_set(0, BUILD_SECONDS) + bytes([19, 1, 2]) + TRAIN
                + panel(68) + bytes([1]))                  # briefing; levels start in mode 0


SCRIPT_TUTORIAL = (op_set(1, 4000) + bytes([19, 1, 2])
                   + bytes([2]) + s16(500)                                     # wait 0.5 s first
                   + dialog(232)
                   + bytes([18, 4, 48]) + dialog(233)                          # pan to the gap, wait
                   + dialog(234) + bytes([49])                                  # wait: bar opened
                   + hint(235) + bytes([50])                                    # wait: part picked
                   + hint(236) + bytes([51])                                    # wait: part placed
                   + dialog(237) + bytes([52])                                  # wait: tool picked
                   + hint(238) + bytes([53])                                    # wait: tool used
                   + dialog(239) + bytes([51, 51])                              # wait: two placed
                   + dialog(240) + op_set(0, BUILD_SECONDS) + TRAIN
                   + bytes([54]) + hint(67) + bytes([1]))                       # wait: train started


# script 1, run when the train made it (state 102); states 110-112 add timeBonus ("Time bonus!"), bonusStep
# ("Bonus!") and bonusStepAlt (its message 2 is also the cheat menu's "All levels open!", so it stays 0).
TIME_BONUS, INTACT_BONUS = 100, 500     # money per second left when the player said "go"; no part broke
_TIME = bytes([97, 2, 100]) + s32(TIME_BONUS * 120 // 100) + bytes([116, 98, 3])   # 98/3 keeps *100/120 of it
_END = len(_TIME) + 5 + len(op_set(5, 0))                                      # offset of the final op 1
SCRIPT_WIN = (_TIME + bytes([97, 5, 88]) + struct.pack('>H', _END)               # parts destroyed: if any, jump to the end
              + op_set(5, INTACT_BONUS) + bytes([1]))
assert SCRIPT_WIN[_END] == 1


def level(script, win=None):
    body = s8(0)
    body += layer(W, 1, 6, lambda c, r: c % 2)                 # background: hills, frames 0/1
    body += layer(W, 2, 2, lambda c, r: -1)                    # floor: no water
    body += layer(W, 2, 7, lambda c, r: -1)                    # items: none
    body += layer(W, H, 8, terrain)                            # terrain, tileset 8
    body += s16(1) + s8(0) + s8(0) + s8(DECK_ROW)              # one deck actor: type 0, column 0
    scripts = [script] + ([win] if win else [])                # script 0, and script 1 on a win
    body += s8(len(scripts)) + b''.join(s16(len(sc)) + sc for sc in scripts)
    return s16(len(body)) + body


def make_data():
    a = s16(len(UNITS))
    for u in UNITS:
        a += b''.join(s16(v) for v in u[:9]) + s8(len(u[9])) + bytes(b for p in u[9] for b in p)
        a += s8(len(u[10])) + bytes(b for p in u[10] for b in p)
    b = s16(len(MATERIALS)) + b''.join(b''.join(s16(v) for v in m[:14]) + s32(m[14]) for m in MATERIALS)
    # campaign levels 0-29 get script 1; the tutorial (30) ends through states 120-123, the bonus level (31) has none
    levels = b''.join(level(SCRIPT_TUTORIAL, None) if n == 30 else level(SCRIPT_LEVEL, SCRIPT_WIN if n < 30 else None)
                      for n in range(32))
    return s16(len(a)) + a + s16(len(b)) + b + s16(0) + s16(32) + levels


# ---------------------------------------------------------------- sounds (HG.loadPlayers)
SOUND_FILES = [0, 1, 2, 3, 4, 10, 11, 12, 20, 21, 22, 23, 24, 25]
MUSIC = {0, 1, 2, 3}


def midi(seconds):
    ticks = int(seconds * 192)                  # 96 ticks per quarter, 120 bpm -> 192 ticks/s
    vlq = [ticks & 127]
    while ticks > 127:
        ticks >>= 7
        vlq.insert(0, ticks & 127 | 128)
    track = b'\x00\x90\x3c\x00' + bytes(vlq) + b'\x80\x3c\x00' + b'\x00\xff\x2f\x00'   # silent note
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- more games (MoreGamesPanel)
MI = [
    ('moregames.name', 'More games'),
    ('moregames.game.1.name', 'Rail Yard'),
    ('moregames.game.1.desc', 'Sort the wagons before the night train leaves.'),
    ('moregames.game.1.link', 'http://localhost/games/railyard'),
    ('moregames.game.2.name', 'Canal Locks'),
    ('moregames.game.2.desc', 'Guide the boats up the hill, one lock at a time.'),
    ('moregames.game.2.link.jad.key', 'MoreGames-Game2-Link'),
    ('moregames.operator.name', 'Game shop'),
    ('moregames.operator.desc', 'Find more games in the shop.'),
    ('moregames.operator.link', 'http://localhost/shop'),
    ('moregames.color.game.bg', '102040'),
    ('moregames.color.game.desc', 'FFFFFF'),
    ('moregames.color.operator.bg', '203010'),
    ('moregames.color.operator.desc', 'FFFFFF'),
    ('moregames.device.platformrequest', 'true'),
    ('moregames.text.visit', 'Visit'),
    ('moregames.text.back', 'Back'),
]


def picture(w, h, col):
    c = Canvas(w, h)
    c.rect(0, 0, w, h, col + (255,), (255, 255, 255, 255))
    return c.data()


def main():
    write('c', make_palette())
    write('ldf', LDF)
    write('lang/EN.lng', make_lng(read_strings()))
    for sid in range(163):
        if SHEETS[sid] != '-':
            write('%03d.png' % sid, sprite(sid))
    write('data', make_data())
    for n in SOUND_FILES:
        write('%02d.mid' % n, midi(4 if n in MUSIC else 0.5))
    write('mi', ''.join('%s=%s\r\n' % kv for kv in MI).encode('utf-8'))
    keys = Canvas(96, 16)
    for k in range(6):
        glyph(keys, 16 * k, 0, 16, 16, [1, 0, 3, 3, 6, 7][k], (255, 255, 255, 255))   # visit, back, -, -, >, <
    write('mg/softkeyicons.png', keys.data())
    write('mg/game1.png', picture(64, 48, (150, 60, 40)))
    write('mg/game2.png', picture(64, 48, (40, 110, 150)))
    write('mg/operator.png', picture(48, 24, (60, 140, 60)))


if __name__ == '__main__':
    main()
