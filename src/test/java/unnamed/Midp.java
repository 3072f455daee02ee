/*
 * Gives the tests real MIDP images without a running emulator. image() sets up one MicroEmulator
 * device on its first call, under a lock, and registers it with DeviceFactory, which
 * Image.createImage needs. The other helpers build on image(): they wrap ARGB pixels as an
 * ImageSource, make a DrawContext that paints on an image, format a Rect and read back a single
 * pixel.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** MicroEmulator's real MIDP images for the tests: the smallest device set-up that Image.createImage needs. */
final class Midp {
    /**
     * Opaque white in ARGB, the format that pixel() returns.
     */
    static final int WHITE = 0xffffffff;
    private static DeviceImpl device;

    static synchronized Image image(int w, int h) {
        if (device == null) {
            final Object[] display = new Object[1];
            final J2SEFontManager fonts = new J2SEFontManager();
            // The proxy answers only getDeviceDisplay and getDeviceFontManager; every other
            // EmulatorContext method returns null.
            EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(Midp.class.getClassLoader(),
                    new Class<?>[] {EmulatorContext.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) {
                            String name = m.getName();
                            return name.equals("getDeviceDisplay") ? display[0]
                                    : name.equals("getDeviceFontManager") ? fonts
                                    : null;
                        }
                    });
            // The display needs the context and the context must return the display, so the proxy
            // reads it from a one-element array filled in after the proxy is made.
            display[0] = new J2SEDeviceDisplay(context);
            try {
                device = DeviceImpl.create(context, Midp.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            DeviceFactory.setDevice(device);
        }
        return Image.createImage(w, h);
    }

    /** An immutable image from ARGB pixels, wrapped as the game wraps its images. */
    static ImageSource source(int w, int h, int... argb) {
        // Called only to make sure the device exists before Image.createRGBImage runs.
        image(1, 1);
        ImageSource src = new ImageSource();
        // With processAlpha false, MIDP treats every pixel as fully opaque and ignores the alpha
        // byte.
        src.setImage(Image.createRGBImage(argb, w, h, false));
        return src;
    }

    /** A DrawContext that paints on target, its base region the whole image. */
    static DrawContext context(Image target) {
        CanvasPainter painter = new CanvasPainter();
        painter.setTarget(target.getGraphics());
        return new DrawContext(painter, target.getWidth(), target.getHeight());
    }

    static String str(Rect r) {
        // Formats a Rect as "x,y widthxheight", so x 1, y 2, width 3, height 4 gives "1,2 3x4".
        return r.x + "," + r.y + " " + r.width + "x" + r.height;
    }

    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }
}
