/*
 * Serves named resources from the device's record stores. loadStoreNames caches the store names
 * once and must run before any lookup, because storeNames starts null. Each store is read through
 * its record id getNextRecordID() - 1.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Bootstrap {

    public static Vector storeNames;

    /**
     * Raised by GlyphSource while an objset loads.
     */
    public static boolean loading = false;

    public static boolean exists(String name) {
        return storeNames.contains(name);
    }

    /**
     * Wraps readRecord's bytes and passes null through when the store is absent or unreadable.
     */
    public static InputStream openStream(String name) {
        byte[] data = readRecord(name);
        if (data == null) return null;
        return new ByteArrayInputStream(data);
    }

    public static void loadStoreNames() {
        storeNames = new Vector();
        String[] names = RecordStore.listRecordStores();
        if (names != null)
            for (int i = 0; i < names.length; i++)
                storeNames.addElement(names[i]);
    }

    /**
     * The name must be non-empty. A leading slash is stripped, but unlike readRecord the case is
     * kept. Returns 0 when the store is unknown or reading fails.
     */
    public static int getRecordSize(String name) {
        int i = 0;
        if (name.charAt(0) == '/') name = name.substring(1);
        if (!storeNames.contains(name)) return 0;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            i = store.getRecord(store.getNextRecordID() - 1).length;
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Names are lower-cased and stripped of a leading slash before being matched against the
     * cached list.
     */
    public static byte[] readRecord(String name) {
        name = name.toLowerCase();
        if (name.charAt(0) == '/')
            name = name.substring(1);
        if (!storeNames.contains(name))
            return null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return null;
        }
    }
}
