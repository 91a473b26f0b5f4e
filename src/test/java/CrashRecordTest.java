/*
 * Runs the game on a script whose startup passes a file name to native 65, serving a level header
 * that asks for an impossibly large layer. It then checks that the resulting OutOfMemoryError ends
 * the MIDlet, and that the crash text kept in record store 500000 matches MainCanvas.lastErrorStr.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CrashRecordTest {
    @Test
    public void anErrorInTheGameLoopLeavesItsTextInRecordStore500000() throws Exception {
        ScriptImage s = new ScriptImage();
        int name = s.string("huge.map");
        s.startup().op8(120, s.type(0, ScriptImage.OBJECT_SIZE)).push(name).call(s.nativeProc(65)).op(250);
        // 49981 x 42966 tiles: a short layer of 2^31 - 2 entries, more than an array can hold (an Error, not an Exception)
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        for (int v : new int[] {49981, 42966, 8, 8})
            ScriptImage.le(level, v, 2);
        level.write(0);
        GameHarness.resources("allscripts1.bin", s.bytes(), "huge.map", level.toByteArray());
        GameHarness.start();
        GameHarness.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != CGame.instance, 5000);

        assertTrue(MainCanvas.lastErrorStr, MainCanvas.lastErrorStr.startsWith("crashed: \njava.lang.OutOfMemoryError"));
        RecordStore store = RecordStore.openRecordStore("500000", false);
        // getNextRecordID() - 1 is the newest record's ID, since record IDs are handed out in
        // increasing order; its bytes, read as UTF-8, must equal the whole error text.
        assertEquals(MainCanvas.lastErrorStr, new String(store.getRecord(store.getNextRecordID() - 1), "UTF-8"));
    }
}
