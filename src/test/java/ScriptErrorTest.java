/*
 * Builds one script whose root thread meets a different runtime error in each frame. The errors
 * come in order: a copy between arrays of different types through native 19, copies past the end
 * of the source and of the destination, an array too large to allocate, one object too many, an
 * undefined opcode, and a division by zero. The test's expect calls must follow the same order as
 * the script's frames. After the allocation failures, the test also checks that -1 reaches the
 * heap.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The runtime's error messages, one per frame of the root's thread: each stops the frames
 * (GameUtil.stopWithError) until the test clears it; the interpreter crash comes last, since it
 * holds the game thread.
 */
public class ScriptErrorTest {
    static void expect(String message) {
        GameHarness.waitFor(message, () -> message.equals(GameUtil.message), 10000);
        assertTrue(GameUtil.showMessage);
        GameUtil.initialize();                          // clears the message: the next frame runs
    }

    @Test
    public void errorsShowAsMessages() throws Exception {
        ScriptImage s = new ScriptImage();
        // big is a type of 65000 words; the test expects the second object of it to fail with "too
        // many objects created".
        int copy = s.nativeProc(19), big = s.type(0, 65000);
        int at = s.here();
        s.push(2).op(130).op8(62, 0).push(2).op(132).op8(62, 1).push(5).op(132).op8(62, 2);  // byte[2], int[2], int[5]
        // Native 19's arguments are pushed as source, source index, destination, destination
        // index, length; here a byte[2] is copied into an int[2].
        s.op8(60, 0).push(0).op8(60, 1).push(0).push(1).call(copy).op(250);
        // From int[2] at index 1, two elements: 1 + 2 > 2 runs past the source.
        s.op8(60, 1).push(1).op8(60, 2).push(0).push(2).call(copy).op(250);
        // Into int[2] at index 1, two elements: 1 + 2 > 2 runs past the destination, while the
        // int[5] source is long enough.
        s.op8(60, 2).push(0).op8(60, 1).push(1).push(2).call(copy).op(250);
        // A 70000-element int array is expected to fail; the test then expects -1 in heap[2].
        s.push(70000).op(132).op8(73, 2).op(250);
        s.op8(120, big).op8(120, big).op8(73, 3).op(250);
        s.op(9).op(250);
        // 1 / 0 with opcode 4: the crash message must name Opcode=4 and the root object.
        s.push(1).push(0).op(4).op(250);
        // The thread procedure has three locals (the three arrays) and one argument.
        int root = s.type(0, ScriptImage.OBJECT_SIZE, s.proc(at, 3, 1));
        s.startup().op8(120, root).op(211).push(0).push(32).call(s.nativeProc(36)).op(210).op(250);
        GameHarness.resources("allscripts1.bin", s.bytes());
        GameHarness.start();

        expect("type of arrays differs");
        expect("length exceeds array src array length");
        expect("length exceeds array dest array length");
        expect("Allocation of memory failed.");
        // The -1 is stored only after the message is cleared, so the test waits for it after
        // expect.
        GameHarness.waitFor("-1 for the array", () -> BlockAllocator.heap[2] == -1, 5000);
        expect("too many objects created");
        GameHarness.waitFor("-1 for the object", () -> BlockAllocator.heap[3] == -1, 5000);
        expect("undefined OpCode called");
        // The crash holds the game thread, so no initialize follows and the message stays.
        GameHarness.waitFor("the crash", () -> GameUtil.message.startsWith("crash in interpreter:"), 10000);
        assertTrue(GameUtil.message, GameUtil.message.startsWith("crash in interpreter:\nex=java.lang.ArithmeticException"));
        assertTrue(GameUtil.message, GameUtil.message.contains("\nOpcode=4\nObjId=" + InputRecorder.rootObjectId));
    }
}
