/*
 * Static drawing, maths and text helpers for the game, built over a MIDP Graphics. Most drawing
 * calls pass straight through to Graphics and ignore their trailing boolean. fillGradient,
 * fillBlendRect and drawRgb build their output line by line or as a pixel array first. The maths
 * uses 8.8 fixed point and a 256-unit angle, and one quarter-wave cosine table serves both cosine
 * and atan2. Texts come from /text.txt through GameScreen.readResource and are cached in a
 * Hashtable on the first getText call; the Random and the blend colour are the other shared state.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members; GameScreen sets graphics in paint and frameDelta once per loop pass,
 * and the other classes read them.
 */
final class GameCanvas {

    // screen Graphics for the current frame, set by the game
    static Graphics graphics;
    // milliseconds taken by the last frame
    static int frameDelta;
    /**
     * Flipped by the options menu's sound page and kept in the settings record by GameScreen.
     */
    static boolean soundMuted;
    // angles are 256 units per turn
    static int quarterTurn = 64;
    /**
     * Half a turn in the 256-unit angle; quarterTurn above is a quarter.
     */
    static int arcAngle = 128;

    /**
     * Colour, alpha included, that fillBlendRect paints with; setBlendColor is its only writer.
     */
    private static int blendColor;
    private static final Random random = new Random();
    /**
     * Stays null until the first getText; the table is then kept even when loading failed, so a
     * failed load is not retried.
     */
    private static Hashtable texts;

    // round(256 * cos(i * 2pi / 256)) for i = 0..64
    private static final short[] cosTable = {
        256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239,
        237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185,
        181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104,
        98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6,
        0
    };

    static void setClip(Graphics g, int x, int y, int w, int h, boolean flag) {
        // The trailing flag is ignored by this and the other plain wrappers that take one.
        g.setClip(x, y, w, h);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h, boolean flag) {
        g.clipRect(x, y, w, h);
    }

    static int getClipX(Graphics g, boolean flag) {
        return g.getClipX();
    }

    static int getClipY(Graphics g, boolean flag) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g, boolean flag) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g, boolean flag) {
        return g.getClipHeight();
    }

    static boolean hasGraphics(Graphics g) {
        return g != null;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h, boolean flag) {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h, boolean flag) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean flag) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, boolean flag) {
        g.drawArc(x, y, w, h, start, arc);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, boolean flag) {
        g.fillArc(x, y, w, h, start, arc);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean flag) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // kind 3 of Animation's cell pieces; outlines the rectangle
    static void drawShape(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    // linear gradient from argb1 at the edge named by dir (LEFT, RIGHT, TOP, BOTTOM) to argb2
    static void fillGradient(Graphics g, int x, int y, int w, int h, int argb1, int argb2, int dir) {
        // An empty or negative box draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // TOP and BOTTOM step row by row; every other dir, LEFT included, steps column by column.
        boolean vertical = dir == Graphics.TOP || dir == Graphics.BOTTOM;
        int n = vertical ? h : w;
        // Only the red, green and blue bytes are read, so the alpha of both colours is dropped and
        // the lines are opaque.
        int r1 = (argb1 >> 16) & 255;
        int g1 = (argb1 >> 8) & 255;
        int b1 = argb1 & 255;
        int dr = ((argb2 >> 16) & 255) - r1;
        int dg = ((argb2 >> 8) & 255) - g1;
        int db = (argb2 & 255) - b1;
        for (int i = 0; i < n; i++) {
            int r = r1, gr = g1, b = b1;
            // A single line gets argb1 alone, which also keeps the division below away from n - 1
            // = 0.
            if (n > 1) {
                // Each channel moves linearly so the last line lands on argb2 exactly; e.g. n = 5
                // and red from 0 to 200 gives 0, 50, 100, 150, 200.
                r += dr * i / (n - 1);
                gr += dg * i / (n - 1);
                b += db * i / (n - 1);
            }
            g.setColor((r << 16) | (gr << 8) | b);
            // lines are numbered from the edge holding argb1
            if (dir == Graphics.TOP) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else if (dir == Graphics.BOTTOM) {
                g.drawLine(x, y + h - 1 - i, x + w - 1, y + h - 1 - i);
            } else if (dir == Graphics.RIGHT) {
                g.drawLine(x + w - 1 - i, y, x + w - 1 - i, y + h - 1);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    static void setBlendColor(int argb) {
        blendColor = argb;
    }

    // translucent fill with the colour from setBlendColor
    static void fillBlendRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of the colour is built once and drawn h times, one line per call, with its alpha
        // honoured.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = blendColor;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    // transform holds SpriteFont's flip bits: 1 mirror x, 2 mirror y, 4 swap axes
    static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha, boolean alpha2, int transform, int unused, boolean flag) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only the low three bits count; with none set the pixels are drawn as given.
        if ((transform & 7) != 0) {
            // An offset, or a stride wider than w, is copied out into a packed w-by-h array first.
            if (off != 0 || scan != w) {
                // transformPixels wants packed rows starting at 0
                int[] packed = new int[w * h];
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, off + i * scan, packed, i * w, w);
                }
                rgb = packed;
            }
            // With the axes swapped the result is h wide and w high, so the two trade places
            // before the transform and the draw.
            if ((transform & 4) != 0) {
                int t = w;
                w = h;
                h = t;
            }
            // takes the output width and height
            rgb = SpriteFont.transformPixels(rgb, w, h, transform, null);
            // The transformed array is packed from index 0, so the draw reads it from the start at
            // the new width.
            off = 0;
            scan = w;
        }
        // alpha2, unused and flag play no part; only alpha reaches drawRGB.
        g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
    }

    static OffscreenImage createFrameBuffer(int[] argb, int w, int h, boolean alpha) {
        // createRGBImage makes an immutable image from the pixel data as it is at this call.
        OffscreenImage img = new OffscreenImage();
        img.image = Image.createRGBImage(argb, w, h, alpha);
        return img;
    }

    static void drawImage(Graphics g, OffscreenImage img, int x, int y, int anchor, boolean flag) {
        g.drawImage(img.image, x, y, anchor);
    }

    // transform is a Sprite.TRANS_* value
    static void drawFrameBufferRegion(Graphics g, OffscreenImage img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor, boolean flag) {
        g.drawRegion(img.image, sx, sy, sw, sh, transform, x, y, anchor);
    }

    // rectangles given by inclusive corners: left, top, right, bottom
    static boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Edges that touch count as overlap; e.g. (0, 0, 10, 10) and (10, 5, 20, 20) intersect
        // since 10 <= 10.
        return x1 <= x4 && x3 <= x2 && y1 <= y4 && y3 <= y2;
    }

    // r is left, top, right, bottom; grows it to cover the given corners
    static void unionRect(int[] r, int left, int top, int right, int bottom) {
        // A rectangle whose right is not past its left, or bottom not past its top, counts as
        // empty, so the first union into a zeroed r takes the corners outright.
        if (r[2] <= r[0] || r[3] <= r[1]) {
            r[0] = left;
            r[1] = top;
            r[2] = right;
            r[3] = bottom;
            return;
        }
        if (left < r[0]) {
            r[0] = left;
        }
        if (top < r[1]) {
            r[1] = top;
        }
        if (right > r[2]) {
            r[2] = right;
        }
        if (bottom > r[3]) {
            r[3] = bottom;
        }
    }

    // fixed point 8.8
    static int mulFixed(int a, int b) {
        // The shift floors toward negative infinity; e.g. 1.5 (384) times 2.0 (512) is 196608 >> 8
        // = 768, which is 3.0.
        return (a * b) >> 8;
    }

    static int scaleFixed(int a, int b) {
        return mulFixed(a, b);
    }

    static int divideFixed(int a, int b) {
        // E.g. 3.0 (768) divided by 2.0 (512) is 196608 / 512 = 384, which is 1.5; a b of 0 throws
        // ArithmeticException.
        return (a << 8) / b;
    }

    static int cosine(int angle) {
        // Masking wraps any angle into 0..255; e.g. -64 becomes 192.
        angle &= 255;
        // Each quarter folds back onto the table by symmetry; e.g. 96 gives -cosTable[32] = -181,
        // 160 also gives -181 and 224 gives cosTable[32] = 181.
        if (angle <= 64) {
            return cosTable[angle];
        }
        if (angle <= 128) {
            return -cosTable[128 - angle];
        }
        if (angle <= 192) {
            return -cosTable[angle - 128];
        }
        return cosTable[256 - angle];
    }

    // angle 0..255 of the vector (dx, dy), y pointing down
    static int atan2(int dx, int dy) {
        // The zero vector has no direction and gets 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Magnitudes are long so that negating Integer.MIN_VALUE and multiplying by table values
        // up to 256 cannot overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // first t in 0..64 where ax * sin(t) >= ay * cos(t)
        int lo = 0;
        int hi = 64;
        // Binary search over the first quadrant: cosTable[64 - t] is the sine of t, so the test
        // asks whether tan t has reached ay / ax.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (ax * cosTable[64 - mid] >= ay * cosTable[mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        int t = lo;
        // over is how far t overshoots and under how far t - 1 falls short; the nearer step wins,
        // and a tie stays at t. With (1, 1) the search stops at 32, where over is 0.
        if (t > 0) {
            long over = ax * cosTable[64 - t] - ay * cosTable[t];
            long under = ay * cosTable[t - 1] - ax * cosTable[65 - t];
            if (under < over) {
                t--;
            }
        }
        // The quadrant angle t is mirrored to match cosine, with angles growing from +x toward +y;
        // e.g. (1, -1) gives 224, (-1, 1) gives 96 and (-1, -1) gives 160.
        if (dx >= 0) {
            return dy >= 0 ? t : (256 - t) & 255;
        }
        return dy >= 0 ? 128 - t : 128 + t;
    }

    static int sqrt(int n) {
        // Zero and negative inputs give 0.
        if (n <= 0) {
            return 0;
        }
        // Digit-by-digit binary method giving floor(sqrt(n)); e.g. for 50, bit starts at 16, root
        // goes 16, 12, 7 while n goes 34, 14, 1, so 7 is returned.
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // uniform in [min, max)
    static int randomRange(int min, int max) {
        // An empty or reversed range returns min instead of letting nextInt throw on a bound of 0
        // or less.
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min);
    }

    static int randomInt(int min, int max) {
        return randomRange(min, max);
    }

    static short readShort(byte[] b, int off) {
        // Big-endian and signed: the high byte keeps its sign and the low byte is masked; e.g.
        // bytes 0xFF, 0x80 give -128.
        return (short) ((b[off] << 8) | (b[off + 1] & 255));
    }

    // the texts of /text.txt, one "id<TAB>text" a line
    static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                // readResource gives an empty array when the file is missing, so the table stays
                // empty and every id reads as an empty string.
                String all = new String(GameScreen.readResource("/text.txt"), "UTF-8");
                for (int pos = 0, end; pos < all.length(); pos = end + 1) {
                    // Each pass takes one line, from pos up to the next newline or the end of the
                    // text.
                    end = all.indexOf('\n', pos);
                    if (end < 0) {
                        end = all.length();
                    }
                    // The id is the text before the next tab; a line whose id does not parse
                    // throws and ends the whole load in the catch, keeping the lines already read.
                    int tab = all.indexOf('\t', pos);
                    texts.put(new Integer(Integer.parseInt(all.substring(pos, tab))), all.substring(tab + 1, end));
                }
            } catch (Exception e) {
                log("texts: " + e);
            }
        }
        // Unknown ids give an empty string, never null.
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    static String lookupText(int id) {
        return getText(id);
    }

    // replaces the first %s
    static String format(String template, String arg) {
        // Only the first %s is replaced; e.g. "%s of %s" with "3" gives "3 of %s", and a template
        // without %s comes back unchanged.
        int i = template.indexOf("%s");
        if (i < 0) {
            return template;
        }
        return template.substring(0, i) + arg + template.substring(i + 2);
    }

    static String formatNumber(int value, int language) {
        // Widening to long lets Integer.MIN_VALUE be negated without overflow.
        long v = value;
        boolean negative = v < 0;
        String digits = Long.toString(negative ? -v : v);
        StringBuffer sb = new StringBuffer();
        if (negative) {
            sb.append('-');
        }
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            // A comma goes before each digit that starts a group of three counted from the right,
            // and language is not read; e.g. -1234567 gives -1,234,567.
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    static void log(String s) {
        System.out.println(s);
    }

    static void logDebug(String s) {
        log(s);
    }

    // debug hook for bad input; callers carry on
    static void reportError() {
    }

    // the shipped sounds are WAV files, loaded with type 1
    static String getContentType(int type) {
        return "audio/x-wav";
    }

    // asks the phone to open a link: true when the game must exit first
    static boolean platformRequest(String url) {
        try {
            // A request the platform cannot handle also returns false, the same as a request that
            // needs no exit.
            return GloftGATP.instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }
}
