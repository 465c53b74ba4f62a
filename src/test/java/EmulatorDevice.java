/*
 * Builds a headless emulator device for the tests: a context whose display component opens no
 * window, record stores kept in memory, and a do-nothing MIDlet set as the current one. The
 * context also answers the game's link requests, so tests can read the URL the game asked for and
 * choose what the phone replies.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// The emulator's device, display and in-memory record stores, without a window, for tests.
public final class EmulatorDevice {

    /**
     * Empty lifecycle; an instance is set as the emulator's current MIDlet at the end of init.
     */
    public static class TestMIDlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    // the links the game asked the phone to open, and whether the phone makes it exit first
    static volatile String requested;
    static boolean mustExit;

    public static synchronized void init() {
        // Each test class reaches init through TestGame, so this guard keeps the first device and
        // its in-memory record stores for the rest of the run.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return dc;
            }

            public InputMethod getDeviceInputMethod() {
                return im;
            }

            public DeviceDisplay getDeviceDisplay() {
                return dd;
            }

            public FontManager getDeviceFontManager() {
                return fm;
            }

            public InputStream getResourceAsStream(String name) {
                return EmulatorDevice.class.getResourceAsStream(name);
            }

            // As with MIDP's platformRequest, returning true tells the game it must exit before
            // the request is served; tests set mustExit to choose that answer.
            public boolean platformRequest(String url) {
                requested = url;
                return mustExit;
            }
        };
        Common emulator = new Common(ctx);
        // The game's saves are held in this manager's memory, so they last as long as the JVM and
        // no files are written.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        rms.init(emulator);
        emulator.setRecordStoreManager(rms);
        J2SEDevice device = new J2SEDevice();
        device.init(ctx);
        DeviceFactory.setDevice(device);
        MIDletBridge.setCurrentMIDlet(new TestMIDlet());
    }
}
