/*
 * Runs two objects of a Child type that share one main procedure as their thread. In every frame,
 * each thread raises its count field, adds count to a[0], and stores four results: one from a
 * static call, one from a virtual call that resolves to Child.value, one from a call through the
 * parent type to Base.value, and one from native 515. The thread then yields with opcode 250, and
 * it ends with opcode 110 once count reaches the frame limit that the start-up code put in field
 * 66: 3 for one object, 5 for the other. The test then reads back each object's fields and its
 * int[4]. Last, it checks the message given when no array file exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The job: start-up code adds two objects whose threads run over several frames, call procedures and use arrays. */
public class ScriptRunTest {
    /** allscripts1.arr: at offset 0 a one-level int array. */
    static byte[] arrayFile(int depth, int count, int bytes, int... values) {
        // Two 4-byte words, depth and count, then each value in the given width; the test writes
        // 1, 3 and then 7, 8, 9 as 4-byte ints.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptImage.le(out, depth, 4);
        ScriptImage.le(out, count, 4);
        for (int v : values)
            ScriptImage.le(out, v, bytes);
        return out.toByteArray();
    }

    @Test
    public void objectsRunThreadsCallProceduresAndUseArrays() throws Exception {
        ScriptImage s = new ScriptImage();
        int at = s.here();
        // The negative local indices -5 and -4 read the two pushed arguments; opcode 1 adds them,
        // and opcode 111 returns the sum.
        s.op8(60, -5).op8(60, -4).op(1).op(111);       // add(a, b)
        int add = s.proc(at, 0, 2);
        at = s.here();
        s.push(10).op(111);
        int baseValue = s.proc(at, 0, 1);
        at = s.here();
        s.push(20).op(111);
        int childValue = s.proc(at, 0, 1);
        int mul = s.nativeProc(515), copy = s.nativeProc(19), addObject = s.nativeProc(36);
        at = s.here();                                  // thread body; local 0: int[4], local 1: array of the file
        // Local 0 gets a new int[4] from opcode 132; local 1 gets the array at offset 0 of
        // allscripts1.arr through opcode 136.
        s.push(4).op(132).op8(62, 0).op32(136, 0).op8(62, 1);
        s.op8(60, 1).push(0).op8(60, 0).push(1).push(3).call(copy); // copy file[0..2] to local0[1..3]
        int loop = s.here();
        s.op8(84, 60).op(7).op8(86, 60);               // this.count++
        s.op8(84, 60).op8(60, 0).push(0).op(92).op(1).op8(60, 0).push(0).op(95); // a[0] += count
        s.op8(84, 60).push(100).call(add).op8(86, 61);  // static
        // Local -4 is the thread's one argument, its own object; slot 1 of Child's table is
        // childValue, hence 20.
        s.op8(60, -4).push(0).op8(102, 1).op8(86, 62);  // virtual: Child.value
        s.op8(60, -4).op8(104, 1).op8(86, 63);          // parent type: Base.value
        s.op8(84, 62).op8(84, 63).push(1).call(mul).op8(86, 64); // native: 20 * 10 >> 1
        s.op8(60, 0).op8(86, 65).op(250);
        // The jump offset counts from the end of the 3-byte jump, so loop - (here + 3) lands back
        // on the loop start.
        s.op8(84, 60).op8(84, 66).op(35).op16(54, loop - (s.here() + 3)).op(110);
        int main = s.proc(at, 2, 1);
        int root = s.type(0, ScriptImage.OBJECT_SIZE);
        int base = s.type(0, ScriptImage.OBJECT_SIZE, main, baseValue);
        // Child's parent is base, so opcode 104 with slot 1 reaches Base's table and baseValue
        // gives 10.
        int child = s.type(base, ScriptImage.OBJECT_SIZE, main, childValue);
        s.startup().op8(120, root).op8(120, child).op8(120, child); // locals 1, 2: the children
        s.push(3).op8(60, 1).op8(82, 66).push(5).op8(60, 2).op8(82, 66); // their frame limits
        s.op8(60, 1).push(2).push(64).call(addObject).op(210);
        s.op8(60, 2).push(1).push(64).call(addObject).op(210).op(250);
        GameHarness.resources("allscripts1.bin", s.bytes(), "allscripts1.arr", arrayFile(1, 3, 4, 7, 8, 9));
        GameHarness.start();

        // The test waits past frame 6, since the longer thread runs five frames.
        GameHarness.waitFor("both threads to end", () -> InputRecorder.objectCount == 0 && MainCanvas.frameNo > 6, 10000);
        int[] heap = BlockAllocator.heap;
        // The test expects the children at ids 3 and 4, with frame limits 3 and 5 in creation
        // order.
        for (int id = 3; id <= 4; id++) {
            int o = BlockAllocator.blockStart[id], n = id == 3 ? 3 : 5;
            assertEquals(child, heap[o]);
            assertEquals(0, heap[o + 42]);             // symbolIds[41]: no thread any more
            assertArrayEquals(new int[] {n, n + 100, 20, 10, 100},
                    java.util.Arrays.copyOfRange(heap, o + 60, o + 65));
            int a = heap[o + 65];
            assertEquals(4 | 4 << 24, heap[BlockAllocator.blockStart[a]]);
            // a[0] gains count in each frame: 1 + 2 + 3 = 6 for n = 3 and 15 for n = 5, while
            // native 19 put 7, 8, 9 at indices 1 to 3.
            assertArrayEquals(new int[] {n * (n + 1) / 2, 7, 8, 9},
                    new int[] {InputRecorder.readInt(a, 0), InputRecorder.readInt(a, 1), InputRecorder.readInt(a, 2), InputRecorder.readInt(a, 3)});
        }
        assertEquals("", GameUtil.message);
        // With no resources, loadArrayFile must report the missing allscripts1.arr in
        // GameUtil.message.
        GameHarness.resources();                        // opcode 134 with no array file
        new Thread(() -> InputRecorder.loadArrayFile(0, 4)).start();
        GameHarness.waitFor("the missing file named", () -> "Crash in loading array \nallscripts1.arr not found".equals(GameUtil.message), 5000);
    }
}
