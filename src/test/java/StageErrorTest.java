/*
 * A missing level map: native 65 asks for nope.map. The test expects the error message, the end of
 * the reload, and a game that keeps running with no tile flags and zero map columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageErrorTest {
    @Test
    public void missingLevelMapShowsError() throws Exception {
        ScriptImage s = new ScriptImage();
        int root = s.type(0, ScriptImage.OBJECT_SIZE);
        s.startup().op8(120, root).push(s.string("nope.map")).call(s.nativeProc(65)).op(250);
        GameHarness.resources("allscripts1.bin", s.bytes());
        GameHarness.start();

        GameHarness.waitFor("the error", () -> GameUtil.showMessage, 5000);
        assertEquals("Unable to load level: nope.map", GameUtil.message);
        // RELOAD_RES stays set while the reload runs, so the map state is checked only after it
        // clears.
        GameHarness.waitFor("the reload to end", () -> !MainCanvas.RELOAD_RES, 5000);
        assertTrue(CGame.running && GameUtil.tileFlags == null && GameUtil.mapColumns == 0);
    }
}
