import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Text packets keep the letter spacing they were drawn with; a font offset (native 154) holds for the rest of a frame. */
public class TextPacketTest {
    @Test
    public void spacingAndFontOffsetFollowDrawingOrder() throws Exception {
        ScriptImage s = new ScriptImage();
        int scene = s.nativeProc(63), thread = s.nativeProc(36), yield = s.nativeProc(48), style = s.nativeProc(165);
        int findFont = s.nativeProc(151), useFont = s.nativeProc(120), fontOffset = s.nativeProc(154);
        int newText = s.nativeProc(210), setText = s.nativeProc(216), width = s.nativeProc(212), draw = s.nativeProc(114);
        int fontName = s.string("font"), hello = s.string("Hello");
        // once: find and select the font (heap[1]), then make it kind 1 with xOffset 20; heap[6] = width of "Hello"
        int type = s.type(0, ScriptImage.OBJECT_SIZE, s.proc(s.here(), 0, 0));
        s.op8(70, 1).push(1).call(findFont).op8(70, 1).call(useFont)
                .push(1).op8(70, 1).op8(82, 20).push(20).op8(70, 1).op8(82, 24)
                .op8(70, 2).call(width).op8(73, 6);
        int loop = s.here();
        s.op8(70, 2).push(10).push(10).push(0).push(0).call(draw)
                .push(1).push(0).call(style).op8(70, 2).push(10).push(30).push(0).push(0).call(draw).push(0).push(0).call(style)
                .op8(70, 1).call(fontOffset).op8(70, 2).push(10).push(50).push(0).push(0).call(draw)
                .push(0).call(yield);
        s.op16(51, loop - (s.here() + 3));
        s.startup().op8(120, type).push(fontName).push(-1).call(scene)
                .op8(120, type).op8(73, 1).push(0).op8(70, 1).op8(82, 20).push(0).op8(70, 1).op8(82, 23)
                .op8(120, type).op8(73, 2).op8(70, 2).push(1).call(newText).op8(70, 2).push(hello).call(setText)
                .op(211).push(0).push(64).call(thread).op(210).op(250);
        byte[][] f = TextJobTest.font();
        GameHarness.resources("allscripts1.bin", s.bytes(), "font.bin", f[0], "font0.png", f[1]);
        GameHarness.start();
        GameHarness.waitFor("the text drawn", () -> GameHarness.count(GameHarness.screen(), TextJobTest.INK) > 0, 10000);
        Thread.sleep(300);
        BufferedImage screen = GameHarness.screen();

        int w = BlockAllocator.heap[6];
        assertEquals(2 + 3 + 2 + 2 + 5, w); // H e l l o: 2 + c % 4
        // drawn before native 154, in this and in later frames
        assertEquals(10, TextJobTest.ink(screen, 10, 18)[0]);
        assertEquals(10 + w - 1, TextJobTest.ink(screen, 10, 18)[1]);
        // letter spacing 1, set back to 0 before the frame is drawn: 4 pixels wider
        assertEquals(10, TextJobTest.ink(screen, 30, 38)[0]);
        assertEquals(10 + w + 4 - 1, TextJobTest.ink(screen, 30, 38)[1]);
        // after native 154: 20 pixels to the right
        assertEquals(30, TextJobTest.ink(screen, 50, 58)[0]);
    }
}
