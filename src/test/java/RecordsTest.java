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

    /** A script whose start-up code sets heap[5] = mark; with device values, it also gathers them and its first frame ends the game. */
    static byte[] script(int mark, boolean deviceValues) {
        ScriptImage s = new ScriptImage();
        int thread = s.proc(s.here(), 0, 0);
        s.call(s.nativeProc(8)).op(250);
        int root = s.type(0, ScriptImage.OBJECT_SIZE, thread), plain = s.type(0, ScriptImage.OBJECT_SIZE);
        int newText = s.nativeProc(210), setText = s.nativeProc(216);
        s.startup().op8(120, root).push(mark).op8(73, 5);
        if (deviceValues) {
            // texts: heap[10] device id, [11] platform version, [12] platform, [13] locale, [14..17] property keys and values
            for (int g = 10; g <= 17; g++)
                s.op8(120, plain).op8(73, g).op8(70, g).push(1).call(newText);
            int[] textNatives = {10, 12, 15, 26};
            for (int i = 0; i < 4; i++)
                s.op8(70, 10 + i).call(s.nativeProc(textNatives[i]));
            int[] numberNatives = {13, 14, 27, 43};
            for (int i = 0; i < 4; i++)
                s.call(s.nativeProc(numberNatives[i])).op8(73, 20 + i);
            int property = s.nativeProc(44);
            s.op8(70, 14).push(s.string("microedition.profiles")).call(setText);
            s.op8(70, 16).push(s.string("no-such-key")).call(setText);
            s.op8(70, 14).op8(70, 15).call(property).op8(73, 24);
            s.op8(70, 16).op8(70, 17).call(property).op8(73, 25);
            s.op8(60, 0).push(0).push(64).call(s.nativeProc(36)).op(210);
        }
        return s.op(250).bytes();
    }

    @Test
    public void scriptFromARecordStoreReadsDeviceValuesAndEndsTheGame() throws Exception {
        System.setProperty("com.nokia.mid.imei", "490154203237518");
        GameHarness.resources("allscripts1.bin", script(1, false));
        GameHarness.start(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("allscripts1.bin", true);
                store.addRecord(new byte[] {9}, 0, 1);
                byte[] script = script(2, true);
                store.addRecord(script, 0, script.length); // the last record holds the resource
                store.closeRecordStore();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        GameHarness.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != CGame.instance, 5000);

        assertEquals(2, BlockAllocator.heap[5]);            // the store's script ran, not the file's
        assertEquals("490154203237518", text(10));          // native 10
        assertEquals("getPlatformVersion not supported", text(11));
        assertEquals("MicroEmulator-2.0", text(12));        // native 15: the device's microedition.platform
        assertEquals("", text(13));                         // native 26: MicroEmulator sets no microedition.locale
        assertArrayEquals(new int[] {-1, -1, 0, 6053, 1, 0}, Arrays.copyOfRange(BlockAllocator.heap, 20, 26));
        assertEquals("MIDP-2.0", text(15));                 // native 44, as MicroEmulator answers getAppProperty
        assertEquals("", text(17));
        assertFalse(CGame.running);
    }
}
