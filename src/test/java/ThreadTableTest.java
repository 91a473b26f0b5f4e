import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The thread table over six frames (order by priority, a new priority, removal, compaction, release, new
 * threads, "only on screen"), then queued commands on the current object once the frames stop.
 * Every step appends to a log at heap[50..] (heap[9] counts).
 */
public class ThreadTableTest {
    final ScriptImage s = new ScriptImage();
    int log;

    int logProc(int code) {
        int at = s.here();
        s.push(code).call(log).op(110);
        return s.proc(at, 0, 1);
    }

    @Test
    public void threadTableAndCommands() throws Exception {
        s.dataSize = 200;
        int at = s.here();
        s.op8(60, -4).push(1).op8(70, 9).push(49).op(1).op(95).op8(70, 9).op(7).op8(73, 9).op(110);
        log = s.proc(at, 0, 1);
        at = s.here();                                  // a worker logs its tag (field 61) each frame
        s.op8(84, 61).call(log).op(250).op16(51, at - (s.here() + 3));
        int work = s.proc(at, 0, 1);
        at = s.here();
        s.op8(60, -4).call(log).op(110);
        int logLast = s.proc(at, 0, 1);
        int worker = s.type(0, ScriptImage.OBJECT_SIZE, work, logProc(1), logProc(2), logProc(3), 0, logProc(5), logLast,
                logLast, 0, logLast);
        int count = s.nativeProc(33), objAt = s.nativeProc(34), addObject = s.nativeProc(36), remove = s.nativeProc(37),
                release = s.nativeProc(38), current = s.nativeProc(39), setCurrent = s.nativeProc(40),
                self = s.nativeProc(47), yield = s.nativeProc(48), priority = s.nativeProc(49);
        at = s.here();                                  // the root's thread, priority 0; A, B, C in globals 2, 3, 4
        s.push(101).call(log).call(count).call(log).push(3).call(objAt).call(log).call(self).call(log);
        s.op8(70, 2).push(-1).call(priority).op(250);
        s.push(102).call(log).op8(70, 3).call(remove).op8(70, 3).op8(80, 42).call(log).call(count).call(log).op(250);
        s.push(103).call(log).call(count).call(log).op8(70, 4).call(release);
        s.op8(120, worker).op(211).op8(73, 6).push(4).op8(70, 6).op8(82, 61);  // D, tag 4, global 6
        s.op8(70, 6).push(0).push(32).call(addObject).op(210);
        s.op8(70, 6).call(setCurrent).call(current).call(log).push(0).call(setCurrent).call(current).call(log);
        s.op8(70, 6).call(setCurrent).op(250);
        s.push(104).call(log).push(2).op8(70, 2).op8(82, 43).push(0).call(yield).push(99).call(log);
        s.push(105).call(log).push(1).op8(70, 2).op8(82, 43);      // A only on screen, bounds 0..0
        s.push(1).op8(70, 6).op8(82, 43).push(10000).op8(70, 6).op8(82, 44).push(10000).op8(70, 6).op8(82, 45);
        s.op(250).push(106).call(log);                  // wait for the test to queue commands (heap[7] = 1),
        s.op8(70, 7).op8(53, -4).push(1).call(s.nativeProc(41)).op(9).op(250); // drop codes 3-6; then no more frames
        int control = s.proc(at, 0, 1);
        int root = s.type(0, ScriptImage.OBJECT_SIZE, control);
        s.startup().op8(120, root);
        for (int i = 1; i <= 3; i++)                     // A, B, C: tags 1, 2, 3, arities 3, 1, 2
            s.op8(120, worker).op(211).op8(73, 1 + i).push(i).op8(60, i).op8(82, 61);
        for (int[] add : new int[][] {{1, 3}, {2, 1}, {3, 2}, {0, 0}, {1, 5}})   // local, priority; A again last
            s.op8(60, add[0]).push(add[1]).push(32).call(addObject);
        s.call(log).op(250);                            // A's index 0
        GameHarness.resources("allscripts1.bin", s.bytes());
        GameHarness.start();
        int[] heap = BlockAllocator.heap;
        GameHarness.waitFor("frame 6", () -> heap[49 + heap[9]] == 106, 10000);
        InputRecorder.queueTypedCommand(1, 5);          // commands for the current object D
        InputRecorder.queueHideCommand();
        InputRecorder.queuePressCommand(0, 1, 77);
        InputRecorder.queueTypedCommand(1, 3);
        InputRecorder.queueShowCommand();
        heap[7] = 1;
        GameHarness.waitFor("the frames to stop", () -> "undefined OpCode called".equals(GameUtil.message), 10000);
        Thread.sleep(300);
        InputRecorder.flushCommands();
        InputRecorder.queueShowCommand();
        InputRecorder.queueTypedCommand(65, 6);
        InputRecorder.queueDragCommand(0, 0, 88);
        InputRecorder.queueHideCommand();
        InputRecorder.pruneCommands(6);
        InputRecorder.flushCommands();
        int a = heap[2], c = heap[4], d = heap[6], rootId = InputRecorder.rootObjectId;
        assertArrayEquals(new int[] {0, 101, 4, a, rootId, 2, 3, 1, 1, 102, 0, 4, 3, 1, 103, 3, d, rootId, 1, 104, 4,
                99, 105, 1, 106, 2, 77, 1, 65}, Arrays.copyOfRange(heap, 50, 50 + heap[9]));
        assertEquals(c, d);                             // C's block was freed: D took its handle
        assertEquals(1, heap[BlockAllocator.blockStart[a] + 42]);
        InputRecorder.queueShowCommand();
        InputRecorder.removeObject(d);                   // the current object: back to root, commands dropped
        assertEquals(rootId, InputRecorder.currentObjectId);
        assertEquals(0, InputRecorder.commandCount);
        assertEquals(0, heap[BlockAllocator.blockStart[d] + 42]);
        InputRecorder.addObject(d, -1, 32);             // a lower priority: a sort is due, then no thread is left
        while (InputRecorder.objectCount > 0)
            InputRecorder.removeObject(InputRecorder.objects[InputRecorder.objectCount - 1].objId);
        InputRecorder.updateObjects();
    }
}
