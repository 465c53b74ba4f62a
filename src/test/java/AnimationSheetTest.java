/*
 * Decodes a small hand-built sheet and checks that an Animation steps through its two frames in
 * order, then reports that it has finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationSheetTest {

    // two 16x16 filled rects as two frames, one animation of two aframes lasting 2 units each
    static final int[] SHEET = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x02, 0x00, 0xFE, 0x80, 0x80, 0x80, 0xFF, 0x10, 0x10, 0xFE, 0xC0, 0xC0, 0xC0, 0xFF, 0x10, 0x10,
        0x02, 0x00, 0x00, 0xF8, 0xF0, 0x00, 0x01, 0xF8, 0xF0, 0x00,
        0x02, 0x00, 0x01, 0x00, 0x00, 0x01, 0x01, 0x00,
        0xF8, 0xF0, 0x10, 0x10, 0xF8, 0xF0, 0x10, 0x10,
        0x02, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00,
        0x01, 0x00, 0x02, 0x00, 0x00
    };

    /**
     * Narrows each int to a byte, so values above 0x7F become negative bytes, then decodes the
     * frames starting at offset 0.
     */
    static SpriteFont sheet() {
        byte[] data = new byte[SHEET.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) SHEET[i];
        }
        SpriteFont sheet = new SpriteFont();
        sheet.decodeFrames(data, 0);
        return sheet;
    }

    @Test
    public void animationStepsThroughTheSheetFramesAndEnds() {
        SpriteFont sheet = sheet();
        assertEquals(1, sheet.getAnimationCount());
        assertEquals(2, sheet.getFrameCount(0));
        assertEquals(2, sheet.getFrameDuration(0, 1));
        Animation a = new Animation(sheet, 10, 20);
        a.setAnim(0, 1);
        assertEquals(0, a.anim);
        // Two advances of 80 are needed before the frame moves from 0 to 1.
        a.advance(80);
        assertEquals(0, a.frame);
        a.advance(80);
        assertEquals(1, a.frame);
        // Frame 1 of animation 0 maps to sheet glyph 1.
        assertEquals(1, sheet.getCellGlyph(a.anim, a.frame));
        assertFalse(a.isFinished());
        // A zero advance keeps frame 1 but turns isFinished true, so reaching the last frame alone
        // does not mark the animation finished.
        a.advance(0);
        assertEquals(1, a.frame);
        assertTrue(a.isFinished());
    }
}
