import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** A game selects an objset font and draws texts, a number and a wrapped text; heap[r] holds results. */
public class TextJobTest {
    static final int INK = 0xFFFF00;
    static final String LONG = "The quick brown fox jumps over the lazy dog";
    static BufferedImage screen;

    /** Objset "font": printable ASCII as yellow blocks 8 high, digits 4 wide, others 2 + c % 4, one blank column after each. */
    static byte[][] font() throws Exception {
        int[] argb = new int[256 * 32];
        ObjsetImage o = new ObjsetImage().image(0).font(0).font(0x8000 | 448);
        int empty = o.frame(0, 0, 0, 0, 0), x = 0, y = 0;
        for (int c = 32; c < 32 + 448; c++) {
            int w = c >= '0' && c <= '9' ? 4 : 2 + c % 4;
            if (c > 126) {
                o.sprite(empty, 0, 0, 0);
                continue;
            }
            if (x + w + 1 > 256) {
                x = 0;
                y += 8;
            }
            for (int i = 0; i < 8 * w; i++)
                argb[(y + i / w) * 256 + x + i % w] = 0xFF000000 | INK;
            o.sprite(o.frame(x, y, w + 1, 8, 0), 0, 0, 0);
            x += w + 1;
        }
        for (int k = 0; k < 448; k++)   // font 1, one layer: the same letters, and 20 to the left in its second layer
            o.sprite(1 + k % 224 % 95, k / 224 * 20, 0, 0);
        return new byte[][] {o.bin(), ObjsetImage.png(256, 32, argb)};
    }

    @BeforeClass
    public static void run() throws Exception {
        ScriptImage s = new ScriptImage();
        int yield = s.nativeProc(48), style = s.nativeProc(165), drawId = s.nativeProc(115);
        // the root's thread: once find and select the font (heap[1]), copy text entry 1 (script id 3)
        // into the text object (heap[2]), wrap it into 60 pixels and measure; then each frame draw
        int type = s.type(0, ScriptImage.OBJECT_SIZE, s.proc(s.here(), 0, 0));
        s.op8(70, 1).push(1).call(s.nativeProc(151)).op8(70, 1).call(s.nativeProc(120))
                .op8(70, 2).push(3).call(s.nativeProc(162))
                .op8(70, 2).push(60).push(0).call(s.nativeProc(230)).op8(73, 6)
                .push(2).call(s.nativeProc(160)).op8(73, 7)
                .op8(70, 2).call(s.nativeProc(213)).op8(73, 8)
                .op8(70, 2).push(60).call(s.nativeProc(232)).op8(73, 9)
                .push(1).op8(70, 1).op8(82, 20).push(20).op8(70, 1).op8(82, 24); // font kind 1, xOffset 20
        int loop = s.here();
        s.push(2).push(10).push(10).push(0).push(0).call(drawId)                         // "Hello World" at 10,10
                .push(-42).push(3).push(0).push(170).push(30).push(2).push(0).call(s.nativeProc(119)) // "-042" right of 170
                .op8(70, 2).push(10).push(50).push(0).push(0).call(s.nativeProc(114))  // the wrapped text at 10,50
                .push(1).push(0).call(style).push(2).push(10).push(100).push(0).push(0).call(drawId)
                .push(0).push(0).call(style)                                            // spaced by 1 at 10,100
                .push(Integer.MIN_VALUE).push(10).push(140).push(0).push(0).call(s.nativeProc(118))
                .op8(70, 1).call(s.nativeProc(154)).push(2).push(10).push(120).push(0).push(0).call(drawId)
                .op8(70, 3).call(s.nativeProc(120)).push(2).push(10).push(160).push(0).push(0).call(drawId)
                .op8(70, 1).call(s.nativeProc(120))                                     // font object heap[3] at 10,160
                .op8(70, 4).call(s.nativeProc(120)).push(2).push(40).push(180).push(0).push(0).call(drawId)
                .op8(70, 1).call(s.nativeProc(120))                                     // font 1 at 40,180
                .push(0).call(yield);                                                   // 20 to the right from 10,120
        s.op16(51, loop - (s.here() + 3));
        // start-up: root object, stage names, the font object (kind 0, glyph offset 0), the text object, the thread
        s.startup().op8(120, type).op8(120, type).op8(73, 4).push(1).op8(70, 4).op8(82, 20)   // a kind 1 font object
                .op8(70, 4).push(1).call(s.nativeProc(151)).push(s.string("texts.txt")).call(s.nativeProc(60)) // takes a free slot
                .push(s.string("font")).push(-1).call(s.nativeProc(63)).push(1).op8(70, 4).op8(82, 19)
                .op8(120, type).op8(73, 1).push(0).op8(70, 1).op8(82, 20).push(0).op8(70, 1).op8(82, 23)
                .op8(120, type).op8(73, 2).op8(70, 2).push(1).call(s.nativeProc(210))
                .op8(120, type).op8(73, 3).push(10).op8(70, 3).op8(82, 22)            // font 0, adjustment 0: 1 wider a char
                .op(211).push(0).push(64).call(s.nativeProc(36)).op(210).op(250);
        byte[][] f = font();
        GameHarness.resources("allscripts1.bin", s.bytes(), "texts.txt", ("Hello World\r\n" + LONG + "\n").getBytes("UTF-8"),
                "font.bin", f[0], "font0.png", f[1]);
        GameHarness.start();
        GameHarness.waitFor("the text drawn", () -> GameHarness.count(GameHarness.screen(), INK) > 0, 10000);
        Thread.sleep(300);
        MainCanvas.paused = 1; // no more frames: the screen holds still
        Thread.sleep(200);
        screen = GameHarness.screen();
    }

    @Test
    public void drawsTextNumberAndWrappedText() {
        int lines = BlockAllocator.heap[6];
        String wrapped = InputRecorder.getByteString(BlockAllocator.heap[BlockAllocator.blockStart[BlockAllocator.heap[2]] + 15]);
        assertTrue(wrapped, lines >= 3);
        assertEquals(LONG, wrapped.replace('|', ' '));
        String[] parts = wrapped.split("\\|");
        assertEquals(lines, parts.length);
        assertEquals(lines * 10, BlockAllocator.heap[8]);           // line height: 'A' is 8 high, * 10 / 8
        assertEquals(parts[0].length(), BlockAllocator.heap[9]);   // the first line fits whole
        // "Hello World" from 10 to its measured width; "-042": four cells as wide as '0' ending at 170
        assertEquals(10, ink(10)[0]);
        assertEquals(10 + BlockAllocator.heap[7] - 1, ink(10)[1]);
        assertEquals(170 - 16, ink(30)[0]);
        assertEquals(169, ink(30)[1]);
        assertEquals(10 + 11 * 4 - 1, ink(140)[1]);               // "-2147483648"
        // the wrapped text: one band of ink per line, none wider than 60
        for (int i = 0; i < lines; i++) {
            assertEquals(10, ink(50 + 10 * i)[0]);
            assertTrue("line " + i, ink(50 + 10 * i)[1] < 70);
        }
        assertEquals(-1, ink(50 + 10 * lines)[0]);
    }

    @Test
    public void spacingAndFontOffsetFollowDrawingOrder() {
        // letter spacing 1 set back to 0 before the frame is drawn still widens the text drawn with it
        assertEquals(10 + BlockAllocator.heap[7] + 10 - 1, ink(100)[1]);
        // native 154's offset moves what is drawn after it, in every frame, and nothing before
        assertEquals(30, ink(120)[0]);
        assertEquals(10, ink(10)[0]);
        // drawn while another font object was selected: its letters before the last one 1 wider (not the space)
        assertEquals(30 + BlockAllocator.heap[7] + 9 - 1, ink(160)[1]);
        assertEquals(40, ink(180)[0]);                            // font 1 draws no second layer
    }

    /** Leftmost and rightmost ink column in the 8 rows from y (-1, -1 when there is none). */
    static int[] ink(int y0) {
        int min = -1, max = -1;
        for (int y = y0; y < y0 + 8; y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if ((screen.getRGB(x, y) & 0xFFFFFF) == INK) {
                    min = min < 0 ? x : Math.min(min, x);
                    max = Math.max(max, x);
                }
        return new int[] {min, max};
    }
}
