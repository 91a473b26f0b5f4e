/*
 * Assembles one script image whose startup creates the root, starts a thread and calls a single
 * test procedure, which computes each case and stores it in the array R that it also keeps in
 * global 1. Each r call appends the expected value at the same index it stores to, so expected and
 * R line up slot for slot. After start, the test reads R back from the heap, compares each
 * non-null entry, and checks the null ones (clock, hour, deleted blocks) on their own.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** The opcodes and natives of the script runtime, run once by a procedure of the root; results go to int array R. */
public class OpcodeTest {
    /**
     * Marks a missing second operand in ops and a missing condition in jumps.
     */
    static final int NONE = Integer.MIN_VALUE;
    final ScriptImage s = new ScriptImage();
    final List<Integer> expected = new ArrayList<Integer>();

    /** Stores the top of the stack in R[k] (R is local 0); returns k. null: checked apart. */
    int r(Integer value) {
        // Adding first makes size - 1 the index this store uses and returns.
        expected.add(value);
        s.op8(60, 0).push(expected.size() - 1).op(95);
        return expected.size() - 1;
    }

    /** Groups of a, b (NONE: unary), opcode, result. */
    void ops(int... q) {
        for (int i = 0; i < q.length; i += 4) {
            // For example 5, NONE, 6, -5 pushes only 5, runs op 6 and expects -5; 7, 3, 1, 10
            // pushes both and expects 10.
            s.push(q[i]);
            if (q[i + 1] != NONE)
                s.push(q[i + 1]);
            s.op(q[i + 2]);
            r(q[i + 3]);
        }
    }

    /** Groups of opcode, operand bytes, condition (NONE: none), result: a jump over an increment of 0. */
    void jumps(int... q) {
        for (int i = 0; i < q.length; i += 4) {
            // The pushed 0 is the value op 7 increments; the operand is 1 in 1, 2 or 4
            // little-endian bytes, so a taken jump skips exactly the one-byte op 7 and leaves 0,
            // while a jump not taken leaves 1.
            s.push(0);
            if (q[i + 2] != NONE)
                s.push(q[i + 2]);
            s.op(q[i]);
            for (int b = 0; b < q[i + 1]; b++)
                s.op(b == 0 ? 1 : 0);
            s.op(7);
            r(q[i + 3]);
        }
    }

    /** switch (sel) { case 1: 101; case 2: 102; default: 100 }; offsets count from after each entry. */
    void select(int sel, int value) {
        // Entry 1 ends 8 bytes before the table does, so its 12 lands 4 bytes past it at push 101,
        // and entry 2's 8 lands at push 102; an unmatched selector falls through to push 100,
        // whose jump of 6 skips to r.
        s.push(sel).op32(162, 2);
        for (int w : new int[] {1, 12, 2, 8})
            for (int i = 0; i < 4; i++)
                s.op(w >> 8 * i & 255);
        s.push(100).op8(50, 6).push(101).op8(50, 2).push(102);
        r(value);
    }

    /** allscripts1.arr: bytes at 0, shorts at 10, ints of depth 2 at 22, bytes of depth 2 at 50. */
    static byte[] arrays() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each array begins with two ints before its elements; the checks later read byte 0 at
        // offset 0 as -1, short 1 at 10 as 300, element 1 of inner array 1 at 22 as 6, and element
        // 2 of inner array 0 at 50 as 3.
        int[] words = {1, 2, 0xFF, 5, 1, 2, 0xFFFE, 300, 2, 2, 1, 77, 2, 5, 6, 2, 1, 3, 1, 2, 3};
        int[] sizes = {4, 4, 1, 1, 4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1};
        for (int i = 0; i < words.length; i++)
            ScriptImage.le(out, words[i], sizes[i]);
        return out.toByteArray();
    }

    int proc(int locals, int args, int... code) {
        int at = s.here();
        // The & 255 lets operands such as -5 and -4 be written as single bytes.
        for (int c : code)
            s.op(c & 255);
        return s.proc(at, locals, args);
    }

    @Test
    public void opcodesAndNatives() throws Exception {
        // Large enough for global 69000, which op32 75 and 72 use.
        s.dataSize = 70000;
        int add = proc(0, 2, 60, -5, 60, -4, 1, 111), twice = proc(0, 2, 60, -4, 140, 2, 3, 111);
        int value10 = proc(0, 1, 140, 10, 111), setter = proc(0, 1, 140, 55, 73, 5, 110), first = proc(0, 2, 140, 1, 112);
        // The checks with ops 154, 155, 200 and 201 expect root to match p and root but not x, and
        // op 105 reaches slot 1, which only p fills with value10.
        int p = s.type(0, 300, 0, value10), root = s.type(p, 300, 0, 0, twice), x = s.type(0, 8);

        int at = s.here();                              // the test procedure, this = root
        // Global 1 keeps R after the procedure returns, so the test reads results from heap[1].
        s.push(200).op(132).op8(62, 0).op8(60, 0).op8(73, 1);
        ops(7, 3, 1, 10, 7, 3, 2, 4, 7, -3, 3, -21, -7, 2, 4, -3, -7, 3, 5, -1, 5, NONE, 6, -5, 5, NONE, 7, 6,
                5, NONE, 8, 4, 12, 10, 20, 8, 12, 10, 21, 14, 12, 10, 22, 6, 5, NONE, 23, -6, 1, 4, 24, 16,
                -16, 2, 25, -4, -16, 28, 26, 15, 3, 3, 30, 1, 3, 3, 31, 0, 2, 3, 32, 1, 2, 3, 33, 0, 3, 3, 34, 1,
                2, 3, 35, 0, 0, NONE, 40, 1, 2, 0, 41, 0, 0, 5, 42, 1, 0x180, NONE, 150, -128, 0x18000, NONE, 151, -32768);
        jumps(50, 1, NONE, 0, 51, 2, NONE, 0, 52, 4, NONE, 0, 53, 1, 0, 0, 54, 2, 5, 1, 55, 4, 0, 0, 56, 1, 5, 0,
                57, 2, 0, 1, 58, 4, 5, 0);
        s.push(3).op8(62, 1).op8(64, 2);                // local1 = 3 down to 0, local2 counts
        int loop = s.here();
        // The backward offset counts from after the two-byte branch, hence the + 2; the body runs
        // three times, leaving local2 at 3.
        s.op8(10, 2).op8(11, 1).op8(60, 1).op8(56, loop - (s.here() + 2)).op8(60, 2); r(3);
        s.push(300).op16(63, 2).op16(61, 2); r(300);
        s.push(5).push(3).push(4).op(65); r(17);
        s.push(12).op16(74, 300).op16(71, 300); r(12);
        s.push(13).op32(75, 69000).op32(72, 69000); r(13);
        s.push(22).op8(60, -4).op16(83, 260).op8(60, -4).op16(81, 260); r(22);
        s.push(24).op16(87, 270).op16(85, 270); r(24);
        // 200 stored as a byte reads back signed as 200 - 256 = -56.
        s.push(5).op(130).op8(62, 3).push(1).op8(60, 3).push(3).op(93).push(200).op8(60, 3).push(4).op(93);
        s.op8(60, 3).push(4).op(90); r(-56);
        // Op 92 reads four bytes little-endian: index 0 is bytes 0 to 3, only byte 3 holding 1,
        // giving 0x01000000.
        s.op8(60, 3).push(0).op(92); r(0x01000000);
        s.op8(60, 3).push(1).op(92); r(200);
        s.op8(60, 3).op(96); r(5);
        s.push(3).op(131).op8(62, 4).push(40000).op8(60, 4).push(1).op(94);
        // 40000 as a signed short is 40000 - 65536 = -25536; read as int 0, short 0 (zero) is the
        // low half.
        s.op8(60, 4).push(1).op(91); r(-25536);
        s.op8(60, 4).push(0).op(92); r(40000 << 16);
        // Native 20 copies two elements from index 3 of the byte array to index 1 of the new one,
        // giving bytes 0, 1, 200, read as 0xC80100.
        s.push(3).op(130).op8(62, 5).op8(60, 3).push(3).op8(60, 5).push(1).push(2).call(s.nativeProc(20));
        s.op8(60, 5).push(0).op(92); r(0xC80100);
        s.op32(134, 0).push(0).op(90); r(-1);
        s.op32(135, 10).push(1).op(91); r(300);
        s.op32(136, 22).push(1).op(92).push(1).op(92); r(6);
        s.op32(134, 50).push(0).op(92).push(2).op(90); r(3);
        s.push(2).push(3).op16(101, add); r(5);
        s.op8(60, -4).push(7).push(1).op8(102, 2); r(14);
        s.op8(60, -4).push(8).push(1).op16(103, 2); r(16);
        s.op8(60, -4).op16(105, 1); r(10);
        // Setter ends with op 110 and leaves nothing, so the 99 pushed before it is what R gets;
        // global 5 then reads 55.
        s.push(99).op8(60, -4).call(setter); r(99);
        s.op8(70, 5); r(55);
        s.op8(60, -4).push(4).call(first).op8(60, -4).op(30); r(1);
        // Field 0 of the new object holds its type id.
        s.op16(121, x).op(211).op8(62, 1).op8(80, 0); r(x);
        s.op8(60, -4).op8(154, p).op8(60, -4).op(30); r(1);
        s.op8(60, -4).op16(155, x); r(0);
        s.op8(60, -4).op8(200, root); r(1);
        s.op8(60, -4).op16(201, x); r(0);
        s.push(0).op8(200, p); r(0);
        select(2, 102);
        select(5, 100);
        // -300 - 100000 = -100300, from 16- and 32-bit immediates.
        s.op16(141, -300).op32(142, 100000).op(2); r(-100300);
        s.op8(143, -1).op16(144, -2).op(1); r(-3);
        // Op 210 drops the 9, so the doubled 3 stays on top.
        s.push(3).op(211).op(1).push(9).op(210); r(6);
        int setFps = s.nativeProc(30), fps = s.nativeProc(31);
        s.push(25).call(setFps).call(fps); r(25);
        s.push(0).call(setFps).call(fps); r(21);        // 1000 / frameDelayMs
        int[] fields = {48, 100, 49, 200, 6, 1, 7, 2, 4, 30, 5, 40};
        for (int i = 0; i < fields.length; i += 2)
            s.push(fields[i + 1]).op8(86, fields[i]);
        s.op8(60, -4).op(211).op(211).call(s.nativeProc(50)).op8(84, 72).op8(84, 73).op8(84, 74).op8(84, 75);
        s.op(1).op(1).op(1); r(101 + 202 + 30 + 40);
        int[] other = {72, 131, 73, 242, 74, 5, 75, 5};
        s.op8(120, p).op8(62, 1);
        for (int i = 0; i < other.length; i += 2)
            s.push(other[i + 1]).op8(60, 1).op8(82, other[i]);
        int overlap = s.nativeProc(390);
        s.op8(60, -4).op8(60, 1).call(overlap); r(1);
        // Moving the other object's field 72 from 131 to 132 makes native 390 report no overlap.
        s.push(132).op8(60, 1).op8(82, 72).op8(60, -4).op8(60, 1).call(overlap); r(0);
        int mul = s.nativeProc(515), div = s.nativeProc(516);
        // Native 515 multiplies then shifts right: 10^10 >> 10 = 9765625, and -15 >> 1 = -8 since
        // the shift rounds down.
        s.push(100000).push(100000).push(10).call(mul); r(9765625);
        s.push(-3).push(5).push(1).call(mul); r(-8);
        // Native 516 shifts left then divides: (100000 << 16) / 100000 = 65536; a zero divisor
        // gives 0.
        s.push(100000).push(100000).push(16).call(div); r(65536);
        s.push(5).push(0).push(4).call(div); r(0);
        int since = s.nativeProc(313);
        s.push(2025).call(since); int y2025 = r(null);
        s.push(1969).call(since); r(0);
        s.call(s.nativeProc(310)); int time = r(null);
        // The duplicated id stays on the stack so the test can see its block start become -1.
        s.op8(60, 1).op(211).op(122); int deleted = r(null);
        s.op8(60, 3).op(211).op(133); int freed = r(null);
        s.op(110);
        int tests = s.proc(at, 6, 1);
        s.startup().op8(120, root).op8(120, s.type(0, ScriptImage.OBJECT_SIZE, value10)).push(0).push(32) // a thread that
                .call(s.nativeProc(36)).op(210).op8(60, 0).call(tests).op(250);                // returns with 111
        GameHarness.resources("allscripts1.bin", s.bytes(), "allscripts1.arr", arrays());
        // Either choice puts the local hour between 12 and 23, which the packed time's low byte is
        // compared against.
        long hour = System.currentTimeMillis() / 3600000 % 24; // a zone where it is afternoon now
        TimeZone.setDefault(TimeZone.getTimeZone(hour < 12 ? "GMT+12:00" : "GMT"));
        GameHarness.start();

        int[] got = new int[expected.size()];
        for (int k = 0; k < got.length; k++) {
            got[k] = InputRecorder.readInt(BlockAllocator.heap[1], k);
            if (expected.get(k) != null)
                assertEquals("R[" + k + "]", (int) expected.get(k), got[k]);
        }
        // Native 313 for 2025 must match wall-clock seconds since that year began within 120
        // seconds.
        assertEquals(System.currentTimeMillis() / 1000 - 1735689600, got[y2025], 120);
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), got[time] & 255);
        assertEquals(-1, BlockAllocator.blockStart[got[deleted]]);
        assertEquals(-1, BlockAllocator.blockStart[got[freed]]);
        Thread.sleep(300);
        assertEquals("", GameUtil.message);
    }
}
