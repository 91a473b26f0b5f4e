/*
 * Loads an objset through a startup script that calls native 63. Its one image is a 4x2 sheet of
 * eight opaque colours, top row R G B Y and bottom row M C W K. It has three sprites: the whole
 * sheet, the whole sheet offset and mirrored, and its 2x1 top-left corner. Once the objset is
 * loaded, game rendering is switched off. Each test writes packets through GameUtil's writers or
 * drawSpriteTransformed, calls render to draw them into a private image, and checks runs of pixels
 * with row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Packets written as the draw natives write them, drawn by GameUtil.render into an image (the game thread draws none). */
public class DisplayListTest {
    /**
     * Plain RGB with no alpha byte, since row masks every pixel with W before comparing.
     */
    static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, Y = 0xFFFF00, M = 0xFF00FF, C = 0x00FFFF, W = 0xFFFFFF, K = 0x808080;
    static Image target;
    static int[] pixels;

    @BeforeClass
    public static void startWithObjset() throws Exception {
        ScriptImage s = new ScriptImage();
        int root = s.type(0, ScriptImage.OBJECT_SIZE);
        s.startup().op8(120, root).push(s.string("set")).push(-1).call(s.nativeProc(63)).op(250);
        ObjsetImage set = new ObjsetImage().image(0);
        int frame = set.frame(0, 0, 4, 2, 0);
        set.sprite(frame, 0, 0, 0);
        set.sprite(frame, 1, 1, 1); // drawn 1 left of and above its position, mirrored
        set.sprite(set.frame(0, 0, 2, 1, 0), 0, 0, 0); // R G: the same corner, a smaller region
        int[] sheet = {R, G, B, Y, M, C, W, K};
        for (int i = 0; i < 8; i++)
            sheet[i] |= 0xFF000000;
        GameHarness.resources("allscripts1.bin", s.bytes(), "set.bin", set.bin(), "set0.png", ObjsetImage.png(4, 2, sheet));
        GameHarness.start();
        GameHarness.waitFor("the objset", () -> !MainCanvas.RELOAD_RES && GameUtil.currentScene != null, 10000);
        // With game rendering off and a 200 ms pause for any frame already under way, only render
        // here draws the packets the tests write.
        GameUtil.renderEnabled = false;
        Thread.sleep(200);
        target = Image.createImage(GameUtil.canvasWidth, GameUtil.canvasHeight);
        pixels = new int[GameUtil.canvasWidth * GameUtil.canvasHeight];
    }

    @Before
    public void resetView() {
        GameUtil.cameraX = GameUtil.cameraY = GameUtil.paddingLeft = GameUtil.paddingTop = 0;
        GameUtil.viewWidthPx = GameUtil.canvasWidth;
        GameUtil.viewHeightPx = GameUtil.canvasHeight;
        GameUtil.clipX0 = GameUtil.clipY0 = GameUtil.clipX1 = GameUtil.clipY1 = 0; // as native 108 with size 0
    }

    static void render() {
        GameUtil.render(target.getGraphics());
        target.getRGB(pixels, 0, GameUtil.canvasWidth, 0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
    }

    /** Checks the pixels from x, y rightwards (or downwards). */
    static void row(int x, int y, boolean down, int... rgb) {
        String got = "", want = "";
        for (int i = 0; i < rgb.length; i++) {
            // The index moves down by i rows or right by i columns, and masking with W drops
            // alpha; so row(39, 30, false, ...) compares pixels 39..42 of row 30 as six-digit hex.
            got += String.format("%06x ", pixels[(y + (down ? i : 0)) * GameUtil.canvasWidth + x + (down ? 0 : i)] & W);
            want += String.format("%06x ", rgb[i]);
        }
        // Comparing the joined strings puts the whole run in a failure message, not only the first
        // wrong pixel.
        assertEquals("at " + x + "," + y, want, got);
    }

    static void colour(int rgb) { // native 102
        // The cast keeps the red byte intact because every colour passed has a zero top byte;
        // green and blue are masked to one byte.
        GameUtil.colorR = (short) (rgb >> 16);
        GameUtil.colorG = (short) (rgb >> 8 & 255);
        GameUtil.colorB = (short) (rgb & 255);
    }

    @Test
    public void packetsComeBackAsWritten() {
        colour(0x123456);
        for (int i = 0; i < 400; i++) // 400 packets of 161 bits: past the first 1024 words
            GameUtil.writeLinePacket(false, 7, 100, 100, 1, 1);
        // A 7x7 fill from -5, -5 covers -5..1 on each axis, so only the 2x2 at the canvas corner
        // remains, as the check at 0, 0 shows.
        GameUtil.writeLinePacket(false, 7, -5, -5, 7, 7);
        GameUtil.cameraX = 10;
        GameUtil.cameraY = 20;
        GameUtil.writeLinePacket(true, 14, 50, 50, 52, 52);         // map space: at 40, 30
        GameUtil.writeFramePacket(false, 1, 100, 60);              // mirrored sprite
        GameUtil.writeFrameTransformPacket(0, 1, 100, 70, 0, 100, 100, 0, 0); // the same through the rasterizer
        GameUtil.spriteImages = new Image[] {GameUtil.currentScene.images[0]};
        GameUtil.writeImageTransformPacket(0, 0, 130, 10, 90, 100, 100, 0, 0); // turned 90 degrees
        GameUtil.writeImageTransformPacket(1, 0, 150, 30, 0, 200, 100, 2, 1); // 200% across, pivot 2, 1: at 136, 9
        GameUtil.currentScene.drawSpriteTransformed(0, 150, 40, 200); // scaled copy (packet 17)
        render();
        row(100, 100, false, 0x123456, 0);
        row(0, 0, true, 0x123456, 0x123456, 0);
        row(39, 30, false, 0, 0x123456, 0x123456, 0);
        // Sprite 1 sits one pixel up and left of its position, so both copies start at 99 on rows
        // 59 and 69, mirrored: Y B G R above K W C M.
        for (int y = 59; y <= 69; y += 10) {
            row(98, y, false, 0, Y, B, G, R, 0);
            row(98, y + 1, false, 0, K, W, C, M, 0);
        }
        // Turned 90 degrees, the sheet's top row runs down column 129 from y 10 and its bottom row
        // down column 128.
        row(129, 9, true, 0, R, G, B, Y, 0);
        row(128, 10, true, M, C, W, K, 0);
        // Only the width is doubled, so each texel is two pixels wide but still one row high.
        row(135, 9, false, 0, R, R, G, G, B, B, Y, Y, 0);
        row(135, 10, false, 0, M, M, C, C, W, W, K, K, 0);
        // Packet 17 at 200% doubles both ways, so column 150 shows R twice then M twice.
        row(150, 40, true, R, R, M, M, 0);
    }

    @Test
    public void scaledCopiesKeepTheirRegionAndScalePastTheTenCacheSlots() {
        GameUtil.currentScene.drawSpriteTransformed(0, 0, 0, 200);
        for (int k = 1; k <= 11; k++) // twelve copies in one frame; sprite 2 at 200% has sprite 0's corner and scale
            GameUtil.currentScene.drawSpriteTransformed(2, 20, 12 * k, 100 * k);
        render();
        // Sprite 0 at 200% at the origin shows each top-row texel twice across.
        row(0, 0, false, R, R, G, G, B, B, Y, Y, 0);
        // At k00% the 2x1 corner becomes 2k by k pixels; for k = 3, row 36 is R R R G G G then
        // empty, and column 20 is R at y 38 and empty at y 39.
        for (int k = 1; k <= 11; k++) {
            int[] want = new int[2 * k + 1];
            java.util.Arrays.fill(want, 0, k, R);
            java.util.Arrays.fill(want, k, 2 * k, G);
            row(20, 12 * k, false, want);
            row(20, 12 * k + k - 1, true, R, 0);
        }
    }

    @Test
    public void renderFrameShowsThePacketsOfTheRunningFrame() {
        colour(R);
        GameUtil.writeLinePacket(false, 7, 0, 0, 5, 5);
        render();
        // The red square was already drawn by render, so the canvas must show only the green one
        // written after it.
        colour(G);
        GameUtil.writeLinePacket(false, 7, 5, 0, 5, 5);
        GameUtil.renderFrame(); // native 149: onto the canvas
        assertEquals(0, GameHarness.screen().getRGB(2, 2) & W);
        assertEquals(G, GameHarness.screen().getRGB(7, 2) & W);
        render();
    }

    @Test
    public void boundsAndUndrawnRectangleClip() {
        colour(W);
        GameUtil.writeFlag(1); // as native 110
        // While the flag is 1, this 3x3 packet 16 bounds the next fill, which shows only at 20..22
        // on both axes.
        GameUtil.writeLinePacket(false, 16, 20, 20, 3, 3);
        GameUtil.writeLinePacket(false, 7, 0, 0, 100, 100);
        GameUtil.writeFlag(0);
        GameUtil.writeLinePacket(false, 7, 40, 20, 2, 2);
        GameUtil.cameraX = 10;
        GameUtil.writeLinePacket(true, 12, 61, 60, 2, 9); // undrawn: 51..52 on screen
        GameUtil.writeFramePacket(false, 0, 50, 60);
        GameUtil.writeFramePacket(false, 0, 50, 70);     // below it
        render();
        row(19, 21, false, 0, W, W, W, 0);
        row(21, 19, true, 0, W, W, W, 0);
        row(40, 20, false, W, W, 0);
        // The frame at 50, 60 loses its pixels at 51 and 52, inside the undrawn rectangle that
        // spans 60..68 down; the one at 70 lies below it and stays whole.
        row(50, 60, false, R, 0, 0, Y, 0);
        row(50, 70, false, R, G, B, Y, 0);

        resetView();
        GameUtil.paddingLeft = 3;
        GameUtil.paddingTop = 4;
        GameUtil.viewWidthPx = 10;
        GameUtil.viewHeightPx = 5;
        GameUtil.writeLinePacket(false, 7, -2, -2, 50, 50);
        GameUtil.writeFramePacket(false, 0, 8, 3); // only its left half lies in the view
        render();
        // Padding 3, 4 with a 10x5 view bounds drawing to 3..12 across and 4..8 down, so the fill
        // stops one pixel past each side.
        row(2, 4, false, 0, W, W, W, W, W, W, W, W, W, W, 0);
        row(3, 3, true, 0, W, W, W, W, W, 0);
        // The frame at 8, 3 lands at 11, 7; its columns 11 and 12 show, and the rest lies past the
        // view.
        row(10, 7, false, W, R, G, 0);
        row(10, 8, false, W, M, C, 0);
    }
}
