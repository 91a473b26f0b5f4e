/*
 * One game is started for all tests. Its s.map maps three tracks to media 0, 1 and 5, so the tests
 * can check good, unplayable and missing media. The tests call CGame.soundPlayer and SoundPlayer
 * directly, and the state they change is shared. Each test therefore leaves settings such as
 * GameUtil.soundLoops as it found them. play() starts a track and waits until the start is no
 * longer pending and the player's line runs, then returns that line for checks on loops, starter
 * and open state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/** One start; the tests call the sound player as natives 167-178 do. */
public class SoundRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The audio device must be installed before the game starts, so that TestAudioDevice.of
        // can find the line of every player made afterwards.
        TestAudioDevice.use();
        ScriptImage s = new ScriptImage();
        s.startup().op8(120, s.type(0, ScriptImage.OBJECT_SIZE)).op(250);
        // tracks 0-2: media 0 (WAV), 1 (AMR: MicroEmulator has no player for it), 5 (no such media)
        GameHarness.resources("allscripts1.bin", s.bytes(), "s.map", new byte[] {3, 0, 1, 5, 2, 7, 9},
                "0", SoundTest.wav(100), "1", new byte[3], "B.WAV", SoundTest.wav(300), "c.mp3", new byte[3]);
        GameHarness.start();
    }

    static TestAudioDevice.Line play(int track) {
        CGame.soundPlayer.playSound(track);
        // The start ends on another thread, so the helper waits for both the cleared startPending
        // flag and a running line.
        GameHarness.waitFor("track " + track, () -> !SoundPlayer.startPending && SoundPlayer.player != null
                && TestAudioDevice.of(SoundPlayer.player).running, 5000);
        return TestAudioDevice.of(SoundPlayer.player);
    }

    @Test
    public void soundLoopsGiveTheLoopCountWhichDecidesHowLongAnEffectCountsAsPlaying() throws Exception {
        assertEquals(1, play(0).loops);
        assertTrue(SoundPlayer.isPlaying(0));
        Thread.sleep(1100); // MicroEmulator's players never report STARTED: after a second one play is over
        assertFalse(SoundPlayer.isPlaying(0));
        // With soundLoops -1, the test expects 50000 loops, and the effect still counts as playing
        // after a second.
        GameUtil.soundLoops = -1;
        assertEquals(50000, play(0).loops);
        Thread.sleep(1100);
        assertTrue(SoundPlayer.isPlaying(0));
        // soundLoops is put back to 1, because the other tests share it.
        GameUtil.soundLoops = 1;
    }

    @Test
    public void badTracksPlayNothingAndNegativeOnesStop() throws Exception {
        TestAudioDevice.Line line = play(0);
        assertTrue(line.starter instanceof SoundThread); // sound flag 4
        // Track 3 lies past the three mapped tracks, and track 2 names media 5, which does not
        // exist; the test expects neither to stop the running effect.
        CGame.soundPlayer.playSound(3);
        CGame.soundPlayer.playSound(2);
        Thread.sleep(200);
        assertTrue(line.running);
        // A negative track number stops the current effect.
        CGame.soundPlayer.playSound(-1);
        assertFalse(line.running);
        line = play(0);
        CGame.soundPlayer.stopAll();
        assertFalse(line.running);

        // The AMR media has no player; the test expects player to end null and not pending, so
        // that track 0 can still play afterwards.
        CGame.soundPlayer.playSound(1); // AMR: nothing plays, and later tracks still do
        GameHarness.waitFor("AMR track", () -> SoundPlayer.player == null && !SoundPlayer.startPending, 5000);
        line = play(0);
        CGame.soundPlayer.closeAllPlayers();
        assertFalse(line.open);
    }

    @Test
    public void volumesStayWithin0And100() {
        // Out-of-range volumes are expected to clamp: 150 gives 100 and -1 gives 0.
        SoundPlayer.setSoundVolume(150);
        SoundPlayer.setMusicVolume(-1);
        assertEquals(100, SoundPlayer.soundVolume);
        assertEquals(0, SoundPlayer.getMusicVolume());
        SoundPlayer.setSoundVolume(-5);
        SoundPlayer.setMusicVolume(250);
        assertEquals(0, SoundPlayer.soundVolume);
        assertEquals(100, SoundPlayer.getMusicVolume());
    }

    @Test
    public void musicTypeFollowsTheExtensionAndALostDeviceRestartsIt() {
        // The content type follows the extension: .mp3 gives audio/mpeg, and the upper-case /B.WAV
        // with its leading slash still gives audio/x-wav.
        SoundPlayer.playBgMusic("c.mp3", 0, false);
        assertEquals("audio/mpeg", SoundPlayer.bgPlayer.getContentType());
        SoundPlayer.playBgMusic("/B.WAV", 0, true);
        assertEquals("audio/x-wav", SoundPlayer.bgPlayer.getContentType());
        TestAudioDevice.Line music = TestAudioDevice.of(SoundPlayer.bgPlayer);
        // END_OF_MEDIA leaves the looping music running; DEVICE_UNAVAILABLE stops that line, and
        // the test expects a new bgPlayer whose line runs.
        CGame.canvas.playerUpdate(SoundPlayer.bgPlayer, PlayerListener.END_OF_MEDIA, null);
        assertTrue(music.running);
        CGame.canvas.playerUpdate(SoundPlayer.bgPlayer, PlayerListener.DEVICE_UNAVAILABLE, null);
        assertFalse(music.running);
        assertTrue(TestAudioDevice.of(SoundPlayer.bgPlayer).running);
        SoundPlayer.stopBgMusic(0);
        assertNull(SoundPlayer.bgPlayer);
    }
}
