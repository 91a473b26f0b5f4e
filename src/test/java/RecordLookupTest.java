/*
 * Checks where GameUtil.openResource and the Bootstrap record calls find a name. A record store
 * whose name Bootstrap.loadStoreNames has read, and which holds records, answers with its last
 * record before a resource file of the same name is used. A store without records, an unknown
 * store, or a store made after loadStoreNames falls through to the file, or gives null when there
 * is no file. store() fills a record store, and read() drains a resource stream into a string, one
 * char per byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordLookupTest {
    static void store(String name, String... records) throws Exception {
        // The true flag creates the store when it is absent; with no records given, the store is
        // left empty, as "empty" needs.
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (String r : records)
            store.addRecord(r.getBytes(), 0, r.length());
    }

    static String read(String name) throws Exception {
        InputStream in = GameUtil.openResource(name);
        StringBuilder text = new StringBuilder();
        // A null stream skips the loop, so read() returns null rather than "", which lets a
        // missing resource be told apart from an empty one.
        for (int b; in != null && (b = in.read()) >= 0;)
            text.append((char) b);
        return in == null ? null : text.toString();
    }

    @Test
    public void storesComeBeforeFilesAndMissesFallThrough() throws Exception {
        ScriptImage s = new ScriptImage();
        // The start-up code only creates the root object from a type of OBJECT_SIZE words and ends
        // with opcode 250, which is all the game needs to start.
        s.startup().op8(120, s.type(0, ScriptImage.OBJECT_SIZE)).op(250);
        GameHarness.resources("allscripts1.bin", s.bytes(), "tiles.bin", "file".getBytes(), "empty", "file".getBytes(),
                "other.bin", "other".getBytes());
        GameHarness.start();
        // Two records: the expected lookups give "new", the last one, never "old".
        store("tiles.bin", "old", "new");
        store("empty");
        // The store names are taken once here, so late.bin, made on the next line, is not found by
        // readRecord.
        Bootstrap.loadStoreNames(); // as MainCanvas.initGame does
        store("late.bin", "late");

        assertEquals("new", read("tiles.bin"));
        assertEquals("new", read("/tiles.bin"));
        assertEquals("new", read("TILES.BIN"));                // readRecord lower-cases the name
        // 3 is the length of "new", the store's last record.
        assertEquals(3, Bootstrap.getRecordSize("/tiles.bin"));
        assertEquals(0, Bootstrap.getRecordSize("TILES.BIN")); // getRecordSize keeps the case
        assertEquals("other", read("other.bin"));              // no such store
        assertEquals(0, Bootstrap.getRecordSize("other.bin"));
        assertEquals("file", read("/empty"));                  // a store without records
        assertEquals(0, Bootstrap.getRecordSize("empty"));
        assertNull(Bootstrap.readRecord("late.bin"));          // made after the names were read
        assertNull(read("missing"));
    }
}
