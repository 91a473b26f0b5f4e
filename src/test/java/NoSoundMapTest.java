import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NoSoundMapTest {
    @Test
    public void withoutSMapTracksPlayNothingAndTheGameGoesOn() throws Exception {
        TestAudioDevice.use();
        ScriptImage s = new ScriptImage();
        s.startup().op8(120, s.type(0, ScriptImage.OBJECT_SIZE))
                .push(0).call(s.nativeProc(167)).push(0).call(s.nativeProc(169)).op8(73, 6) // play track 0, heap[6] = playing
                .push(7).op8(73, 5).op(250);
        GameHarness.resources("allscripts1.bin", s.bytes(), "0", SoundTest.wav(100));
        GameHarness.start();

        assertEquals(7, BlockAllocator.heap[5]);
        assertEquals(0, BlockAllocator.heap[6]);
        assertNull(SoundPlayer.player);
        assertFalse(GameUtil.showMessage);
    }
}
