import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundTest {
    static final int GATE = 50;

    static byte[] wav(int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]),
                new AudioFormat(8000, 16, 1, true, false), frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Ends the frame until the test sets heap[GATE] to step. */
    static void gate(ScriptImage s, int step) {
        int loop = s.here();
        s.op(250).op8(70, GATE).push(step).op(31).op16(57, loop - (s.here() + 3));
    }

    /** A root object whose thread plays track 0, then (gate 2) stops it, (3) plays looping music.wav, (4) ends the game. */
    static ScriptImage steps() {
        ScriptImage s = new ScriptImage();
        int play = s.nativeProc(167), stop = s.nativeProc(168), music = s.nativeProc(174), end = s.nativeProc(8);
        int name = s.string("music.wav");
        int thread = s.proc(s.here(), 0, 0);
        s.push(0).call(play);
        gate(s, 2);
        s.push(0).call(stop);
        gate(s, 3);
        s.push(name).push(0).push(1).call(music);
        gate(s, 4);
        s.call(end).op(250);
        int root = s.type(0, ScriptImage.OBJECT_SIZE, thread);
        s.startup().op8(120, root).op(211).push(0).push(64).call(s.nativeProc(36)).op(210).op(250);
        return s;
    }

    @Test
    public void effectAndMusicPlayStopAndPauseOverAHide() throws Exception {
        TestAudioDevice.use();
        // two tracks: track 0 is media 1, track 1 media 0; both media are WAV
        GameHarness.resources("allscripts1.bin", steps().bytes(), "s.map", new byte[] {2, 1, 0, 2, 7, 7},
                "0", wav(100), "1", wav(200), "music.wav", wav(300));
        GameHarness.start();

        GameHarness.waitFor("the effect to play", () -> SoundPlayer.player != null
                && TestAudioDevice.of(SoundPlayer.player) != null && TestAudioDevice.of(SoundPlayer.player).running, 5000);
        TestAudioDevice.Line effect = TestAudioDevice.of(SoundPlayer.player);
        assertEquals(200, effect.frames);
        assertEquals(1, effect.loops);
        BlockAllocator.heap[GATE] = 2;
        // stopped, and MicroEmulator's player closes its line on the STOP event
        GameHarness.waitFor("the effect to stop", () -> !effect.running && !effect.open, 5000);

        BlockAllocator.heap[GATE] = 3;
        GameHarness.waitFor("music", () -> SoundPlayer.bgPlayer != null && TestAudioDevice.of(SoundPlayer.bgPlayer).running, 5000);
        TestAudioDevice.Line music = TestAudioDevice.of(SoundPlayer.bgPlayer);
        assertEquals(300, music.frames);
        assertEquals(50000, music.loops);

        Display display = Display.getDisplay(CGame.instance);
        display.setCurrent(new Form("elsewhere"));
        GameHarness.waitFor("music to pause", () -> !music.running && SoundPlayer.bgPlayer == null, 5000);
        display.setCurrent(CGame.canvas);
        GameHarness.waitFor("music again", () -> SoundPlayer.bgPlayer != null && TestAudioDevice.of(SoundPlayer.bgPlayer).running, 5000);
        assertNotSame(music, TestAudioDevice.of(SoundPlayer.bgPlayer));
        assertEquals(300, TestAudioDevice.of(SoundPlayer.bgPlayer).frames);
    }
}
