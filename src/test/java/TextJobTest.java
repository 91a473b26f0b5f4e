import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** A game selects an objset font, draws a text from the text file, a number and a wrapped text. */
public class TextJobTest {
    static final int INK = 0xFFFF00;

    /** Glyph width of a char: digits 4, others 2 to 5; each frame has one blank column more. */
    static int glyphWidth(int c) {
        return c >= '0' && c <= '9' ? 4 : 2 + c % 4;
    }

    /** Objset "font": printable ASCII as yellow blocks 8 high, one frame each, font at sprite 0. */
    static byte[][] font() throws Exception {
        int[] argb = new int[256 * 32];
        ObjsetImage o = new ObjsetImage().image(0).font(0);
        int empty = o.frame(0, 0, 0, 0, 0), x = 0, y = 0;
        for (int i = 0; i < 448; i++) {
            int w = glyphWidth(32 + i);
            if (i >= 95) {
                o.sprite(empty, 0, 0, 0);
                continue;
            }
            if (x + w + 1 > 256) {
                x = 0;
                y += 8;
            }
            for (int r = 0; r < 8; r++)
                for (int c = 0; c < w; c++)
                    argb[(y + r) * 256 + x + c] = 0xFF000000 | INK;
            o.sprite(o.frame(x, y, w + 1, 8, 0), 0, 0, 0);
            x += w + 1;
        }
        return new byte[][] {o.bin(), ObjsetImage.png(256, 32, argb)};
    }

    static final String LONG = "The quick brown fox jumps over the lazy dog";

    @Test
    public void drawsTextNumberAndWrappedText() throws Exception {
        ScriptImage s = new ScriptImage();
        int textFile = s.nativeProc(60), scene = s.nativeProc(63), thread = s.nativeProc(36), yield = s.nativeProc(48);
        int findFont = s.nativeProc(151), useFont = s.nativeProc(120), newText = s.nativeProc(210), copyText = s.nativeProc(162);
        int wrap = s.nativeProc(230), width = s.nativeProc(160), height = s.nativeProc(213), fit = s.nativeProc(232);
        int drawObj = s.nativeProc(114), drawId = s.nativeProc(115), drawNumber = s.nativeProc(119);
        int texts = s.string("texts.txt"), fontName = s.string("font");
        // the root's thread: once find and select the font (heap[1]), copy text entry 1 (script id 3)
        // into the text object (heap[2]) and wrap it into 60 pixels; then each frame draw
        int type = s.type(0, ScriptImage.OBJECT_SIZE, s.proc(s.here(), 0, 0));
        s.op8(70, 1).push(1).call(findFont).op8(70, 1).call(useFont)
                .op8(70, 2).push(3).call(copyText)
                .op8(70, 2).push(60).push(0).call(wrap).op8(73, 6)
                .push(2).call(width).op8(73, 7)
                .op8(70, 2).call(height).op8(73, 8)
                .op8(70, 2).push(60).call(fit).op8(73, 9);
        int loop = s.here();
        s.push(2).push(10).push(10).push(0).push(0).call(drawId)                 // "Hello World" left/top at 10,10
                .push(-42).push(3).push(0).push(170).push(30).push(2).push(0).call(drawNumber) // "-042" right of 170
                .op8(70, 2).push(10).push(50).push(0).push(0).call(drawObj)       // the wrapped text at 10,50
                .push(0).call(yield);
        s.op16(51, loop - (s.here() + 3));
        // start-up: root object, stage names, the font object (kind 0, glyph offset 0), the text object, the thread
        s.startup().op8(120, type).push(texts).call(textFile).push(fontName).push(-1).call(scene)
                .op8(120, type).op8(73, 1).push(0).op8(70, 1).op8(82, 20).push(0).op8(70, 1).op8(82, 23)
                .op8(120, type).op8(73, 2).op8(70, 2).push(1).call(newText)
                .op(211).push(0).push(64).call(thread).op(210).op(250);
        byte[][] f = font();
        GameHarness.resources("allscripts1.bin", s.bytes(), "texts.txt", ("Hello World\r\n" + LONG + "\n").getBytes("UTF-8"),
                "font.bin", f[0], "font0.png", f[1]);
        GameHarness.start();
        GameHarness.waitFor("the text drawn", () -> GameHarness.count(GameHarness.screen(), INK) > 0, 10000);
        Thread.sleep(200);
        BufferedImage screen = GameHarness.screen();

        int lines = BlockAllocator.heap[6];
        String wrapped = InputRecorder.getByteString(BlockAllocator.heap[BlockAllocator.blockStart[BlockAllocator.heap[2]] + 15]);
        assertTrue(wrapped, lines >= 3);
        assertEquals(LONG, wrapped.replace('|', ' '));
        String[] parts = wrapped.split("\\|");
        assertEquals(lines, parts.length);
        assertEquals(lines * 10, BlockAllocator.heap[8]);           // line height: 'A' is 8 high, * 10 / 8
        assertEquals(parts[0].length(), BlockAllocator.heap[9]);   // the first line fits whole
        // "Hello World" starts at 10 and ends where its measured width says
        assertEquals(10, ink(screen, 10, 18)[0]);
        assertEquals(10 + BlockAllocator.heap[7] - 1, ink(screen, 10, 18)[1]);
        // "-042": four cells as wide as '0' ending at 170
        assertEquals(170 - 16, ink(screen, 30, 38)[0]);
        assertEquals(169, ink(screen, 30, 38)[1]);
        // the wrapped text: one band of ink per line, none wider than 60
        for (int i = 0; i < lines; i++) {
            int[] band = ink(screen, 50 + 10 * i, 58 + 10 * i);
            assertEquals(10, band[0]);
            assertTrue("line " + i + " ends at " + band[1], band[1] < 70);
        }
        assertEquals(-1, ink(screen, 50 + 10 * lines, 60 + 10 * lines)[0]);
    }

    /** Leftmost and rightmost ink column in rows y0 to y1 - 1 (-1, -1 when there is none). */
    static int[] ink(BufferedImage img, int y0, int y1) {
        int min = -1, max = -1;
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == INK) {
                    min = min < 0 ? x : Math.min(min, x);
                    max = Math.max(max, x);
                }
        return new int[] {min, max};
    }
}
