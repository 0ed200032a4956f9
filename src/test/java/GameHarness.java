import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet inside MicroEmulator 2.0.4, headless, in the test's own JVM.
 *
 * <p>It does what {@code org.microemu.app.Headless} does, but with its own EmulatorContext so that
 * platformRequest calls are recorded and the screen can be read. The MIDlet class is loaded by the
 * system class loader ({@code --appclassloader system}), so the {@code HG}/{@code GameState} a test
 * sees are the running ones and their package-private members can be read directly.
 *
 * <p>Usage: {@code public class FooTest extends GameHarness { @Test public void t() { start(240, 320);
 * GameState g = (GameState) waitForCanvas(); key(KEY_SOFT1); frames(5); ... } }}
 */
public abstract class GameHarness {

    // Key codes of MicroEmulator's default/resizable device (Nokia style).
    public static final int KEY_SOFT1 = -6, KEY_SOFT2 = -7, KEY_SELECT = -5;
    /**
     * Nokia-style codes: softkeys and FIRE are -6, -7 and -5, and the arrows are -1 to -4.
     */
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4;
    // Number keys are their characters: '0'..'9' = 48..57, '*' = 42, '#' = 35 (Canvas.KEY_NUM0...).

    public static final long TIMEOUT_MS = 10000;

    /** MIDlet class to start; override for another MIDlet. */
    protected String midletClass() {
        return System.getProperty("midlet.class", "HG");
    }

    /** JAD properties used when a test gives none (pom values passed through surefire). */
    protected Map<String, String> defaultJad() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String name = System.getProperty("midlet.name", "Bridge");
        m.put("MIDlet-1", name + ", , " + midletClass());
        m.put("MIDlet-Name", name);
        m.put("MIDlet-Vendor", System.getProperty("midlet.vendor", "Bridge"));
        m.put("MIDlet-Version", System.getProperty("midlet.version", "1.0.0"));
        m.put("MicroEdition-Profile", "MIDP-2.0");
        m.put("MicroEdition-Configuration", "CLDC-1.1");
        m.put("menu-item-0-name", System.getProperty("menu.item.0.name", "191"));
        m.put("menu-item-0-link", System.getProperty("menu.item.0.url", "http://localhost/"));
        m.put("MoreGames-Game2-Link", "http://localhost/games/canallocks");
        return m;
    }

    // ---- state -------------------------------------------------------------------------------
    /** URLs the MIDlet passed to platformRequest, in order. */
    protected final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /** What platformRequest returns to the MIDlet (false: "no need to exit first"). */
    protected volatile boolean platformRequestResult = false;
    /** true: platformRequest throws ConnectionNotFoundException, as a phone does with a URL it cannot handle. */
    protected volatile boolean platformRequestRefused = false;
    /** Error dialogs the emulator raised (failed MIDlet construction, etc.). */
    protected final List<String> emulatorErrors = Collections.synchronizedList(new ArrayList<String>());

    protected Common common;
    protected MIDlet midlet;
    private Screen screen;
    private RecordStoreManager rms;            // kept across coldRestart()
    private int width, height;
    private Map<String, String> jad;
    private Map<String, String> sysProps;
    private final Map<String, String> savedSysProps = new HashMap<String, String>();
    private Set<Thread> threadsBefore;
    private static boolean messageListenerAdded;

    // ---- start / stop / restart ----------------------------------------------------------------
    protected MIDlet start(int w, int h) throws Exception {
        return start(w, h, null, null);
    }

    /**
     * Starts the MIDlet on a w x h full-screen device. {@code jadProps} are added to / override
     * {@link #defaultJad()} (value null removes a key); {@code systemProps} are set as JVM system
     * properties (e.g. microedition.locale) until {@link #stop()}. Returns once startApp() returned.
     */
    protected MIDlet start(int w, int h, Map<String, String> jadProps, Map<String, String> systemProps)
            throws Exception {
        if (common != null) stop();
        newVm();
        width = w;
        height = h;
        jad = defaultJad();
        if (jadProps != null) {
            for (Map.Entry<String, String> e : jadProps.entrySet()) {
                // A null value removes the key instead of writing "null" into the JAD.
                if (e.getValue() == null) jad.remove(e.getKey()); else jad.put(e.getKey(), e.getValue());
            }
        }
        // A copy, so the caller's map is left unchanged.
        sysProps = systemProps == null ? new HashMap<String, String>() : new HashMap<String, String>(systemProps);
        return boot();
    }

    /** Destroys the MIDlet, restores system properties, waits for the MIDlet's own threads. */
    @After
    public void stop() throws Exception {
        shutdown();
        // Dropping the store makes the next start() begin with empty record stores. coldRestart()
        // calls shutdown() directly to keep it.
        rms = null;
    }

    private MIDlet boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (Map.Entry<String, String> e : sysProps.entrySet()) {
            // Only the value from before the first override is saved. Later starts in the same
            // test cannot overwrite it, and a saved null means the property is cleared at stop.
            if (!savedSysProps.containsKey(e.getKey())) savedSysProps.put(e.getKey(), System.getProperty(e.getKey()));
            System.setProperty(e.getKey(), e.getValue());
        }
        // The listener is static and registered once per JVM. It writes to currentHarness, so
        // errors reach whichever harness booted last.
        if (!messageListenerAdded) {
            messageListenerAdded = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    if (level == Message.ERROR) {
                        synchronized (GameHarness.class) {
                            errorSink().add(title + ": " + text);
                            if (t != null && currentHarness.firstError == null) currentHarness.firstError = t;
                        }
                    }
                }
            });
        }
        // Set before the MIDlet is constructed, so errors raised during construction reach this
        // instance.
        currentHarness = this;
        File jadFile = File.createTempFile("harness", ".jad");
        jadFile.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jadFile), "UTF-8");
        for (Map.Entry<String, String> e : jad.entrySet()) out.write(e.getKey() + ": " + e.getValue() + "\n");
        out.close();

        // Threads alive now are excluded when shutdown looks for the game's threads.
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        set(GameState.class, "running", Boolean.TRUE);
        final Class<?> cls = Class.forName(midletClass());
        screen = new Screen();
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return cls.getResourceAsStream(name); }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // ConnectionNotFoundException is checked, and platformRequest here declares none.
                // sneakyThrow passes it through to the MIDlet unchanged.
                if (platformRequestRefused) GameHarness.<RuntimeException>sneakyThrow(new javax.microedition.io.ConnectionNotFoundException(url));
                return platformRequestResult;
            }
        };
        common = new Common(ctx);
        // Only set after a coldRestart(), so the restarted game reads the same records.
        if (rms != null) common.setRecordStoreManager(rms);
        List<String> params = new ArrayList<String>();
        Collections.addAll(params, "--rms", "memory",
                "--resizableDevice", String.valueOf(width), String.valueOf(height),
                "--appclassloader", "system",
                midletClass(), "--propertiesjad", jadFile.getAbsolutePath());
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, device, J2SEDevice.class);
        rms = common.getRecordStoreManager();
        Launcher.setSuiteName(jad.get("MIDlet-Name"));
        // Runs on the test thread, so a failing constructor is seen right after this returns.
        common.initMIDlet(true);          // constructs the MIDlet and runs startApp() on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !cls.isInstance(midlet)) {
            AssertionError e = new AssertionError("MIDlet did not start: " + emulatorErrors);
            if (firstError != null) e.initCause(firstError);
            throw e;
        }
        // Kept because shutdown still needs the Display after the MIDlet has been destroyed.
        lastDisplay = Display.getDisplay(midlet);
        return midlet;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T { throw (T) t; }

    private Display lastDisplay;
    private volatile Throwable firstError;
    private static GameHarness currentHarness;
    private static List<String> errorSink() { return currentHarness.emulatorErrors; }

    private void shutdown() throws Exception {
        // A second call does nothing, so both the @After stop() and coldRestart() may call it.
        if (common == null) return;
        MIDlet m = midlet;
        if (m != null && !isDestroyed()) {
            MIDletContext c = MIDletBridge.getMIDletContext(m);
            if (c != null && c.getMIDletAccess() != null) {
                try {
                    c.getMIDletAccess().destroyApp(true);   // destroyApp + Display cleanup
                } catch (Exception e) {
                    System.err.println("harness: destroyApp threw " + e);
                }
            }
        }
        // the emulator does not own the MIDlet's threads (system class loader): end the game loop
        // as the phone's VM would, and wait for them
        set(GameState.class, "running", Boolean.FALSE);
        // Gives the game's threads at most 3 seconds, then logs the ones still alive and goes on.
        long end = System.currentTimeMillis() + 3000;
        List<Thread> left = leftoverThreads();
        while (!left.isEmpty() && System.currentTimeMillis() < end) {
            // Woken again on every pass, since a thread may enter serviceRepaints() after the last
            // wake.
            releaseServiceRepaints(lastDisplay);
            left.get(0).join(50);
            left = leftoverThreads();
        }
        if (!left.isEmpty()) System.err.println("harness: threads still running after destroy: " + left);
        for (Map.Entry<String, String> e : savedSysProps.entrySet()) {
            if (e.getValue() == null) System.clearProperty(e.getKey()); else System.setProperty(e.getKey(), e.getValue());
        }
        savedSysProps.clear();
        common = null;
        midlet = null;
    }

    /**
     * A game thread inside Canvas.serviceRepaints() waits, with no time-out, for a paint that never comes
     * once the Display has been cleaned up (destroyApp/notifyDestroyed cancel its event queue).
     * Wake such waiters so the game loop can see its stop flag.
     */
    private static void releaseServiceRepaints(Display d) {
        if (d == null) return;
        try {
            // Reads private MicroEmulator fields by name, so a renamed field fails here with a
            // RuntimeException.
            Field f = Display.class.getDeclaredField("eventDispatcher");
            f.setAccessible(true);
            Object dispatcher = f.get(d);
            Field l = dispatcher.getClass().getDeclaredField("serviceRepaintsLock");
            l.setAccessible(true);
            Object lock = l.get(dispatcher);
            synchronized (lock) { lock.notifyAll(); }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Non-daemon threads started since start() that are still alive (the game's loops). */
    protected List<Thread> leftoverThreads() {
        List<Thread> r = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads with these names are left out of what counts as the game's, so they are not
            // waited for.
            if (t.isAlive() && !t.isDaemon() && !threadsBefore.contains(t) && t != Thread.currentThread()
                    && !t.getName().startsWith("Timer-") && !t.getName().equals("event-thread")
                    && !t.getName().equals("InputKeyReleasedDelayTimer")) {
                r.add(t);
            }
        }
        return r;
    }

    /**
     * Starts the game again as a new start would, on the same record store: the old game loop is
     * stopped and HG's one-time build guard is cleared, so the new HG builds a new GameState and
     * reads its record stores again. Other statics keep their values (same JVM).
     */
    protected GameState coldRestart() throws Exception {
        shutdown();
        newVm();
        boot();
        return (GameState) waitForCanvas();
    }

    /**
     * Taken when the harness class loads, before any start has added menu items. Each start gets a
     * deep copy.
     */
    private static final int[][] SCREEN_SCRIPTS = copy(HG.screenScripts);

    /** A phone starts a MIDlet in a new VM: clear what an earlier start in this JVM left in the game's statics. */
    private static void newVm() {
        HG.gameView = null;                        // HG builds the game only once
        HG.screenScripts = copy(SCREEN_SCRIPTS);   // menu items added and rows shown by the last start
        HG.navStack.removeAllElements();
        // These statics survive in the JVM between starts, unlike on a phone.
        GameState.paused = GameState.loading = GameState.landscape = GameState.screenUnsupported = false;
        GameState.orientationLines = null;
    }

    private static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        // Each row is cloned, since the game changes rows in place and a copy of the outer array
        // alone would share them.
        for (int i = 0; i < a.length; i++) c[i] = a[i].clone();
        return c;
    }

    /** Waits for the "enable sound?" question that follows the loading, and returns the canvas. */
    protected GameState awaitQuestion() throws Exception {
        GameState g = (GameState) waitForCanvas();
        // Up to 30 seconds, because the loading runs before the question appears.
        waitFor("the sound question", 30000, new Condition() {
            public boolean ok() { return HG.menuOpen && HG.currentScreen == 6; }
        });
        frames(2);
        return g;
    }

    /** From the main menu: Play, the level list, level 1, "tutorial first?" No; waits for the level. */
    protected void enterLevel() throws Exception {
        for (int text : new int[] {205, 107, 158, 190}) choose(text);
        final GameState g = (GameState) current();
        waitFor("level 1", 30000, new Condition() { public boolean ok() { return g.screen == 101 && !HG.menuOpen; } });
        frames(5);
    }

    /** FIRE walks the build bar into a part and places it; stops once money was spent. */
    protected void placePart() throws Exception {
        GameState g = (GameState) current();
        int money = g.money;
        for (int i = 0; i < 10 && g.money == money; i++) {
            key(KEY_SELECT);
            frames(4);
        }
        // If ten FIREs spent nothing, nothing was placed.
        if (g.money >= money) throw new AssertionError("no part was placed");
    }

    /** Moves the menu highlight down to the item with this text id and selects it with FIRE. */
    protected void choose(int text) throws Exception {
        // Each menu item takes four ints in its screen's row, with the text id first, so item 3
        // starts at index 12.
        for (int i = 0; i < 40 && HG.screenScripts[HG.currentScreen][HG.selectedIndex << 2] != text; i++) {
            key(KEY_DOWN);
            frames(3);
        }
        if (HG.screenScripts[HG.currentScreen][HG.selectedIndex << 2] != text) throw new AssertionError("no item " + text);
        key(KEY_SELECT);
        frames(3);
    }

    /** Reads a field (also private) of an object, or a static one when target is a Class. */
    protected static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    protected static int getInt(Object target, String name) throws Exception {
        // Going through Number reads byte, short and int fields alike.
        return ((Number) get(target, name)).intValue();
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    // ---- access ------------------------------------------------------------------------------
    /** True once the MIDlet called notifyDestroyed() (or was destroyed). */
    protected boolean isDestroyed() {
        if (midlet == null) return true;
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            if (f.getBoolean(midlet)) return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Also counts as destroyed once the emulator has dropped the MIDlet's context.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    protected Display display() {
        return Display.getDisplay(midlet);
    }

    private DisplayAccess access() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c == null) throw new AssertionError("MIDlet is destroyed");
        MIDletAccess ma = c.getMIDletAccess();
        // getDisplay() creates the DisplayAccess when it does not exist yet.
        if (ma.getDisplayAccess() == null) Display.getDisplay(midlet);
        return ma.getDisplayAccess();
    }

    /** The Displayable on screen now (null until the MIDlet's setCurrent has been processed). */
    protected Displayable current() {
        return isDestroyed() ? null : display().getCurrent();
    }

    /** Waits until a Displayable is shown and returns it (cast it to GameState). */
    protected Displayable waitForCanvas() throws Exception {
        waitFor("a Displayable to be shown", new Condition() {
            public boolean ok() { return current() != null; }
        });
        return current();
    }

    // ---- input (through the emulator's event thread, like a real device) -------------------------
    protected void keyPress(int code) throws Exception { access().keyPressed(code); sync(); }
    protected void keyRelease(int code) throws Exception { access().keyReleased(code); sync(); }

    /** Press and release. */
    protected void key(int code) throws Exception {
        // One sync after both events. keyPress and keyRelease each wait on their own.
        DisplayAccess a = access();
        a.keyPressed(code);
        a.keyReleased(code);
        sync();
    }

    /** Press, hold for the given number of painted frames, release. */
    protected void hold(int code, int frames) throws Exception {
        // The painted frames in between are the time the key is held.
        keyPress(code);
        frames(frames);
        keyRelease(code);
    }

    protected void pointerPress(int x, int y) throws Exception { access().pointerPressed(x, y); sync(); }
    protected void pointerDrag(int x, int y) throws Exception { access().pointerDragged(x, y); sync(); }
    protected void pointerRelease(int x, int y) throws Exception { access().pointerReleased(x, y); sync(); }

    protected void tap(int x, int y) throws Exception {
        DisplayAccess a = access();
        a.pointerPressed(x, y);
        a.pointerReleased(x, y);
        sync();
    }

    protected void drag(int x0, int y0, int x1, int y1, int steps) throws Exception {
        pointerPress(x0, y0);
        // Integer interpolation, so the last step lands exactly on x1, y1.
        for (int i = 1; i <= steps; i++) pointerDrag(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        pointerRelease(x1, y1);
    }

    /** Waits until every event queued so far (keys, pointer, paints, callSerially) has run. */
    protected void sync() throws Exception {
        if (isDestroyed()) return;
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after everything queued before it, so the latch opens once those
        // events are done.
        display().callSerially(new Runnable() { public void run() { done.countDown(); } });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Short polls also notice an exit, after which the latch would never open.
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            if (isDestroyed()) return;   // an event made the MIDlet exit: its event queue is gone
            if (System.currentTimeMillis() > end) throw new AssertionError("event thread stuck");
        }
    }

    // ---- time --------------------------------------------------------------------------------
    /** Waits until the Displayable has been painted n more times (the game loop repaints each frame). */
    protected void frames(int n) throws Exception {
        // The target is taken before waiting, so only paints after this call count.
        final int target = screen.paints() + n;
        waitFor(n + " frames", new Condition() { public boolean ok() { return screen.paints() >= target; } });
    }

    public interface Condition { boolean ok() throws Exception; }

    protected void waitFor(String what, Condition c) throws Exception {
        waitFor(what, TIMEOUT_MS, c);
    }

    protected void waitFor(String what, long timeoutMs, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    // ---- screen ------------------------------------------------------------------------------
    /** Copy of the last painted screen (full device size). */
    protected BufferedImage screenshot() {
        return screen.copy();
    }

    /** 0xRRGGBB at (x, y) of the last painted screen. */
    protected int pixel(int x, int y) {
        // The mask drops alpha, leaving plain 0xRRGGBB.
        return screenshot().getRGB(x, y) & 0xFFFFFF;
    }

    protected void saveScreenshot(File png) throws Exception {
        ImageIO.write(screenshot(), "png", png);
    }

    /** Changes the screen size at run time (rotation) and sends sizeChanged to the current Displayable. */
    protected void resize(int w, int h) throws Exception {
        width = w;
        height = h;
        DeviceDisplayImpl dd = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        dd.setDisplayRectangle(new Rectangle(0, 0, w, h));
        final DisplayAccess a = access();
        // sizeChanged runs on the event thread, as a real rotation would deliver it.
        display().callSerially(new Runnable() { public void run() { a.sizeChanged(); } });
        sync();
    }

    // ---- record stores -------------------------------------------------------------------------
    /** All records of a store by record id order (deleted ids skipped); null if the store does not exist. */
    protected List<byte[]> records(String store) throws Exception {
        RecordStore rs;
        try {
            // false: a missing store is reported instead of created.
            rs = rms.openRecordStore(store, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        try {
            List<byte[]> r = new ArrayList<byte[]>();
            int next = rs.getNextRecordID();
            // Record ids start at 1, and ids of deleted records throw and are skipped.
            for (int id = 1; id < next; id++) {
                try {
                    r.add(rs.getRecord(id));
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    // deleted
                }
            }
            return r;
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---- the headless display --------------------------------------------------------------------
    /** Like NoUiDisplayComponent, but re-sizes its image, counts paints and can be copied. */
    private static final class Screen implements DisplayComponent {
        private J2SEMutableImage image;
        private int paints;
        private DisplayRepaintListener listener;

        public void addDisplayRepaintListener(DisplayRepaintListener l) { listener = l; }
        public void removeDisplayRepaintListener(DisplayRepaintListener l) { if (listener == l) listener = null; }
        public synchronized MutableImage getDisplayImage() { return image; }

        /**
         * Paints synchronously on the calling thread. Without a current Displayable or device
         * nothing is drawn or counted.
         */
        public void repaintRequest(int x, int y, int w, int h) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma == null || ma.getDisplayAccess() == null || ma.getDisplayAccess().getCurrent() == null) return;
            Device device = DeviceFactory.getDevice();
            if (device == null) return;
            J2SEDeviceDisplay dd = (J2SEDeviceDisplay) device.getDeviceDisplay();
            synchronized (this) {
                // A new image is made when the display size changed, for example after resize().
                if (image == null || image.getWidth() != dd.getFullWidth() || image.getHeight() != dd.getFullHeight()) {
                    image = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
                }
                java.awt.Graphics g = image.getImage().getGraphics();
                if (!dd.isFullScreenMode()) dd.paintControls(g);
                dd.paintDisplayable(g, x, y, w, h);
                g.dispose();
                // Counted under the same lock that paints() reads, so frames() sees each finished
                // paint.
                paints++;
            }
            if (listener != null) listener.repaintInvoked(image);
        }

        synchronized int paints() { return paints; }

        synchronized BufferedImage copy() {
            if (image == null) throw new AssertionError("nothing painted yet");
            BufferedImage src = (BufferedImage) image.getImage();
            // Drawn into a new RGB image, so later paints do not change the copy.
            BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            c.getGraphics().drawImage(src, 0, 0, null);
            return c;
        }
    }
}
