import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordsTest {
    static String text(int global) {
        int obj = BlockAllocator.heap[global];
        return InputRecorder.getByteString(BlockAllocator.heap[BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14]]);
    }

    /**
     * Start-up code: objects with texts in heap[10..17]; natives 10, 12, 15, 26 fill texts 10-13,
     * natives 13, 14, 27, 43 give heap[20..23], native 44 gives texts 15 and 17 and heap[24..25]
     * for the keys in texts 14 and 16; track 0 is played (there is no s.map); heap[5] = 2. The
     * root's thread ends the game in its first frame.
     */
    static byte[] deviceValues() {
        ScriptImage s = new ScriptImage();
        int thread = s.proc(s.here(), 0, 0);
        s.call(s.nativeProc(8)).op(250);
        int root = s.type(0, ScriptImage.OBJECT_SIZE, thread), plain = s.type(0, ScriptImage.OBJECT_SIZE);
        int newText = s.nativeProc(210), setText = s.nativeProc(216), property = s.nativeProc(44);
        s.startup().op8(120, root);
        for (int g = 10; g <= 17; g++)
            s.op8(120, plain).op8(73, g).op8(70, g).push(1).call(newText);
        int[] natives = {10, 12, 15, 26, 13, 14, 27, 43};
        for (int i = 0; i < 8; i++)
            if (i < 4)
                s.op8(70, 10 + i).call(s.nativeProc(natives[i]));
            else
                s.call(s.nativeProc(natives[i])).op8(73, 16 + i);
        s.op8(70, 14).push(s.string("microedition.profiles")).call(setText);
        s.op8(70, 16).push(s.string("no-such-key")).call(setText);
        s.op8(70, 14).op8(70, 15).call(property).op8(73, 24).op8(70, 16).op8(70, 17).call(property).op8(73, 25);
        s.push(0).call(s.nativeProc(167)).push(2).op8(73, 5);
        return s.op8(60, 0).push(0).push(64).call(s.nativeProc(36)).op(210).op(250).bytes();
    }

    @Test
    public void scriptFromARecordStoreReadsDeviceValuesAndEndsTheGame() throws Exception {
        ScriptImage file = new ScriptImage();
        file.startup().op8(120, file.type(0, ScriptImage.OBJECT_SIZE)).push(1).op8(73, 5).op(250);
        GameHarness.resources("allscripts1.bin", file.bytes());
        System.setProperty("com.nokia.mid.imei", "490154203237518");
        GameHarness.start(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("allscripts1.bin", true);
                store.addRecord(new byte[1], 0, 1);
                byte[] script = deviceValues();
                store.addRecord(script, 0, script.length); // the last record holds the resource
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        GameHarness.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != CGame.instance, 5000);

        assertEquals(2, BlockAllocator.heap[5]); // the store's script ran, not the file's
        assertEquals("490154203237518", text(10));
        assertEquals("getPlatformVersion not supported", text(11));
        assertEquals("MicroEmulator-2.0", text(12)); // the device's microedition.platform
        assertEquals("", text(13));                  // MicroEmulator sets no microedition.locale
        assertArrayEquals(new int[] {-1, -1, 0, 6053, 1, 0}, Arrays.copyOfRange(BlockAllocator.heap, 20, 26));
        assertEquals("MIDP-2.0", text(15));          // as MicroEmulator answers getAppProperty
        assertEquals("", text(17));
        assertFalse(CGame.running);
    }
}
