/*
 * Runs start-up code alone, with no thread: it makes the root object, stores 42 in heap[5], gives
 * the root the text "Hello" and calls native 3. The test then checks the shown message, the heap,
 * and a mostly black screen with some white on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startupCodeShowsAssertionWithScriptText() throws Exception {
        ScriptImage s = new ScriptImage();
        int root = s.type(0, ScriptImage.OBJECT_SIZE);
        int newText = s.nativeProc(210), setText = s.nativeProc(216), assertion = s.nativeProc(3);
        int hello = s.string("Hello");
        s.startup().op8(120, root)            // new root object, left in stack[0]
                .push(42).op8(73, 5)          // global heap[5] = 42
                .op(211).push(1).call(newText) // native 210(root, 1): a text for the root object
                .op(211).push(hello).call(setText) // native 216(root, "Hello")
                .op(211).call(assertion)      // native 3(root): "Assertion:\nHello"
                .op(250);
        GameHarness.resources("allscripts1.bin", s.bytes());
        GameHarness.start();

        assertTrue(GameUtil.showMessage);
        assertEquals("Assertion:\nHello", GameUtil.message);
        assertEquals(42, BlockAllocator.heap[5]);
        // blockStart maps an object id to its block in heap. The block's first word holds the type
        // number, and slot symbolIds[14] holds the text's string id.
        int block = BlockAllocator.blockStart[InputRecorder.rootObjectId];
        assertEquals(root, BlockAllocator.heap[block]);
        assertEquals("Hello", InputRecorder.getByteString(BlockAllocator.heap[block + InputRecorder.symbolIds[14]]));
        // MainCanvas.drawCenteredMessage: white text on black, and the display shows it
        GameHarness.waitFor("a black screen", () -> {
            BufferedImage screen = GameHarness.screen();
            // More than half of the pixels being black marks the message screen.
            return GameHarness.count(screen, 0) > screen.getWidth() * screen.getHeight() / 2;
        }, 5000);
        assertTrue(GameHarness.count(GameHarness.screen(), 0xFFFFFF) > 0);
    }
}
