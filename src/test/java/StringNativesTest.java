/*
 * Builds one start-up script once, before all tests. It makes text objects, runs each string
 * native on them, stores int results in heap[41..56] and leaves edited texts in heap[12..25]. The
 * tests then only read heap and the byte strings back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The string natives, run by one game's start-up code: texts of objects in heap[g], int results
 * in heap[r]. Texts are UTF-8 bytes one to a char, read back here as chars 0-255.
 */
public class StringNativesTest {
    static ScriptImage s = new ScriptImage();
    /**
     * Every helper appends to the same script s, so the order of calls in run() is the order of
     * the start-up code.
     */
    static int type = s.type(0, ScriptImage.OBJECT_SIZE), newText = s.nativeProc(210), setText = s.nativeProc(216);

    /** Emits a text object holding str into heap[g]. */
    static ScriptImage text(int g, String str) {
        s.op8(120, type).op8(73, g).op8(70, g).push(1).call(newText);
        // An empty str skips setText, so the object keeps the text that newText gave it; the ""
        // cases depend on that.
        return str.isEmpty() ? s : s.op8(70, g).push(s.string(str)).call(setText);
    }

    /** Emits native n; an Integer argument pushes heap[g] (a text object), a String the number it spells. */
    static ScriptImage call(int n, Object... args) {
        // Integers and Strings differ only in what they push: 5 pushes heap[5] and "5" pushes 5.
        // So call(224, 1, 5, "0") passes the texts "Hello" and "l" and the number 0.
        for (Object a : args)
            if (a instanceof Integer)
                s.op8(70, (Integer) a);
            else
                s.push(Integer.parseInt(((String) a)));
        return s.call(s.nativeProc(n));
    }

    static String text(int g) {
        // Word 15 of the object's block holds the index into byteStrings, and the final byte of
        // the array is left out of the result.
        byte[] b = InputRecorder.byteStrings[BlockAllocator.heap[BlockAllocator.blockStart[BlockAllocator.heap[g]] + 15]];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length - 1; i++)
            sb.append((char) (b[i] & 255));
        return sb.toString();
    }

    @BeforeClass
    public static void run() throws Exception {
        s.startup().op8(120, type);
        // Index i goes to heap[1 + i]: heap[5] is "l", heap[7] "abc", heap[8] "abd", heap[9] "XY",
        // heap[10] ends in a lone 0xFF char, and heap[11] has three chars.
        String[] texts = {"Hello", "", "-17", "12a", "l", "L", "abc", "abd", "XY", "a\u00ff", "H\u00c3\u00a9"};
        for (int i = 0; i < texts.length; i++)
            text(1 + i, texts[i]);                                       // heap[1..11]
        call(211, 1).op8(73, 41);
        call(211, 2).op8(73, 42);
        call(214, 3).op8(73, 43);
        call(214, 4).op8(73, 44);
        call(221, 1, "1").op8(73, 45);
        call(221, 1, "99").op8(73, 47);
        call(222, 7, 8).op8(73, 49);
        call(224, 1, 5, "0").op8(73, 51);
        call(224, 1, 6, "0").op8(73, 53);
        call(237, 1).op8(73, 55);
        text(12, "");
        call(215, 12, "-305");
        text(13, "Hello");
        call(219, 13, 7);
        call(220, 13, "33");
        text(14, "Hello");
        // Inserts heap[9] "XY" at index 2 of "Hello", giving "HeXYllo".
        call(223, 14, 9, "2");
        text(15, "Hello");
        // Cuts from 1 up to 3, so "Hello" loses "el" and becomes "Hlo".
        call(225, 15, "1", "3");
        text(16, "Hello");
        call(226, 16, "1", "99");
        text(17, "Hello");
        // A start of 3 after an end of 1 leaves "", as editing checks.
        call(226, 17, "3", "1");
        text(19, "Hello");
        call(227, 19, 5, 6);
        text(20, "Hello");
        // heap[2] is the empty text, so nothing matches and "Hello" stays as it is.
        call(227, 20, 2, 6);
        call(233, 10);
        // heap[56] gets a byte-array object holding text 11's three chars as three bytes; its
        // block's first word, masked with 0xFFFFFF, gives 3.
        call(234, 11).op8(73, 56);
        text(21, "");
        // Builds text 21 back from those bytes, and the result equals text 11.
        call(217, 21, 56);
        s.push(s.string("key")).op8(70, 1).call(s.nativeProc(235));
        text(22, "x");
        // Native 235 stored heap[1] ("Hello") under "key". Looking up "key" copies it into text
        // 22, while the unknown name "none" leaves text 23 empty.
        s.push(s.string("key")).op8(70, 22).call(s.nativeProc(236));
        text(23, "x");
        s.push(s.string("none")).op8(70, 23).call(s.nativeProc(236));
        text(24, "");
        // Native 238 writes the SHA-1 of heap[7] ("abc") as lowercase hex into text 24; on heap[2]
        // it digests the empty text.
        call(238, 7, 24);
        text(25, "");
        call(238, 2, 25);
        s.op(250);
        GameHarness.resources("allscripts1.bin", s.bytes());
        GameHarness.start();
    }

    @Test
    public void lengthNumbersAndChars() {
        assertEquals(5, BlockAllocator.heap[41]);
        assertEquals(0, BlockAllocator.heap[42]);
        assertEquals(-17, BlockAllocator.heap[43]);
        assertEquals(0, BlockAllocator.heap[44]);          // not a number
        assertEquals("-305", text(12));
        assertEquals('e', BlockAllocator.heap[45]);
        assertEquals(0, BlockAllocator.heap[47]);          // past the end
    }

    @Test
    public void compareSearchAndHash() {
        assertEquals(-1, BlockAllocator.heap[49]);
        assertEquals(2, BlockAllocator.heap[51]);
        assertEquals(-1, BlockAllocator.heap[53]);
        assertEquals("Hello".hashCode(), BlockAllocator.heap[55]);
    }

    @Test
    public void editing() {
        assertEquals("Helloabc!", text(13));
        assertEquals("HeXYllo", text(14));
        assertEquals("Hlo", text(15));
        assertEquals("ello", text(16));                   // end cut to the length
        assertEquals("", text(17));                       // start after end
        assertEquals("HeLLo", text(19));
        assertEquals("Hello", text(20));                  // nothing to replace
    }

    @Test
    public void utf8AndByteArrays() {
        assertEquals("a\u00ef\u00bf\u00bd", text(10));    // a stray byte becomes U+FFFD
        assertEquals(3, BlockAllocator.heap[BlockAllocator.blockStart[BlockAllocator.heap[56]]] & 0xFFFFFF);
        assertEquals("H\u00c3\u00a9", text(21));
    }

    @Test
    public void registeredStringsAndSha1() {
        assertEquals("Hello", text(22));
        assertEquals("", text(23));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", text(24));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", text(25));
    }
}
