import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/** One start; the tests call the sound player the way natives 167-178 do. */
public class SoundRulesTest {
    static SoundPlayer sound;

    @BeforeClass
    public static void start() throws Exception {
        TestAudioDevice.use();
        ScriptImage s = new ScriptImage();
        s.startup().op8(120, s.type(0, ScriptImage.OBJECT_SIZE)).op(250);
        // tracks 0-2 are media 0 (WAV), 1 (AMR, which MicroEmulator has no player for) and 5 (no such media)
        GameHarness.resources("allscripts1.bin", s.bytes(), "s.map", new byte[] {3, 0, 1, 5, 2, 7, 9},
                "0", SoundTest.wav(100), "1", new byte[] {1, 2, 3}, "B.WAV", SoundTest.wav(300), "c.mp3", new byte[] {1, 2});
        GameHarness.start();
        sound = CGame.engine;
    }

    static TestAudioDevice.Line play(int track) {
        sound.playSound(track);
        GameHarness.waitFor("track " + track, () -> !SoundPlayer.startPending && SoundPlayer.player != null
                && TestAudioDevice.of(SoundPlayer.player).running, 5000);
        return TestAudioDevice.of(SoundPlayer.player);
    }

    @Test
    public void loopCountComesFromSoundModeAndDecidesHowLongAnEffectCountsAsPlaying() throws Exception {
        GameUtil.soundMode = 1;
        assertEquals(1, play(0).loops);
        assertTrue(SoundPlayer.isPlaying(0));
        Thread.sleep(1100); // MicroEmulator's players never report STARTED: after a second a single play is over
        assertFalse(SoundPlayer.isPlaying(0));
        GameUtil.soundMode = -1;
        assertEquals(50000, play(0).loops);
        Thread.sleep(1100);
        assertTrue(SoundPlayer.isPlaying(0));
        GameUtil.soundMode = 1;
    }

    @Test
    public void tracksStartOnTheirOwnThreadUnderFlag4AndBadTracksPlayNothing() throws Exception {
        assertTrue(play(0).starter instanceof ScriptThread2);
        int flags = sound.getSoundFlags();
        SoundPlayer.setSoundFlags(flags & ~4);
        assertSame(Thread.currentThread(), play(0).starter);
        SoundPlayer.setSoundFlags(flags);

        TestAudioDevice.Line line = play(0);
        sound.playSound(3); // no such track
        sound.playSound(2); // no such media
        Thread.sleep(200);
        assertTrue(line.running);
        sound.playSound(-1);
        assertFalse(line.running);
        line = play(0);
        sound.stopAll();
        assertFalse(line.running);

        sound.playSound(1); // no player for AMR: nothing plays, and later tracks still do
        GameHarness.waitFor("AMR track", () -> SoundPlayer.player == null && !SoundPlayer.startPending, 5000);
        line = play(0);
        sound.closeAllPlayers();
        assertFalse(line.open);
        assertNull(SoundPlayer.player);
    }

    @Test
    public void volumesStayWithin0And100() {
        SoundPlayer.setSoundVolume(150);
        assertEquals(100, SoundPlayer.soundVolume);
        SoundPlayer.setSoundVolume(-5);
        assertEquals(0, SoundPlayer.soundVolume);
        SoundPlayer.setMusicVolume(250);
        assertEquals(100, SoundPlayer.getMusicVolume());
        SoundPlayer.setMusicVolume(-1);
        assertEquals(0, SoundPlayer.getMusicVolume());
    }

    @Test
    public void musicTypeFollowsTheExtensionAndALostDeviceRestartsIt() {
        SoundPlayer.playBgMusic("c.mp3", 0, false);
        assertEquals("audio/mpeg", SoundPlayer.bgPlayer.getContentType());
        SoundPlayer.playBgMusic("/B.WAV", 0, true);
        assertEquals("audio/x-wav", SoundPlayer.bgPlayer.getContentType());
        TestAudioDevice.Line music = TestAudioDevice.of(SoundPlayer.bgPlayer);
        assertTrue(music.running);

        CGame.canvas.playerUpdate(SoundPlayer.bgPlayer, PlayerListener.END_OF_MEDIA, null);
        assertTrue(music.running);
        CGame.canvas.playerUpdate(SoundPlayer.bgPlayer, PlayerListener.DEVICE_UNAVAILABLE, null);
        assertFalse(music.running);
        assertTrue(TestAudioDevice.of(SoundPlayer.bgPlayer).running);

        SoundPlayer.stopBgMusic(0);
        assertNull(SoundPlayer.bgPlayer);
    }
}
