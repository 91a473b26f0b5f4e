/*
 * Drives sound from a script. The root's thread plays track 0 with native 167 and yields frame by
 * frame until the test puts 2 in heap[50], then stops the effect with native 168. It then waits
 * for 3 and plays music.wav through native 174, after which it yields for ever. wav() builds
 * silent 8 kHz, 16-bit, mono, little-endian PCM WAV data with a given number of frames, so that
 * the frame count shows which media a player got. At the end, the test hides the canvas behind a
 * Form and shows it again to check that music pauses and then restarts on a new line.
 */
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
    static byte[] wav(int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame is one 16-bit mono sample, so frames * 2 bytes of zeros hold the sound.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]),
                new AudioFormat(8000, 16, 1, true, false), frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static boolean playing(javax.microedition.media.Player p) {
        // Gives false when there is no player or when the test device tracks no line for it.
        return p != null && TestAudioDevice.of(p) != null && TestAudioDevice.of(p).running;
    }

    @Test
    public void effectAndMusicPlayStopAndPauseOverAHide() throws Exception {
        // a root object whose thread plays track 0, then at heap[50] = 2 stops it, at 3 plays looping music.wav
        ScriptImage s = new ScriptImage();
        int thread = s.proc(s.here(), 0, 0);
        s.push(0).call(s.nativeProc(167));
        for (int step = 2; step <= 3; step++) {
            int wait = s.here();
            // Each pass ends the frame with opcode 250, compares heap[50] with step, and jumps
            // back to wait; the offset counts from the end of the 3-byte jump.
            s.op(250).op8(70, 50).push(step).op(31).op16(57, wait - (s.here() + 3));
            if (step == 2)
                s.push(0).call(s.nativeProc(168));
        }
        // Opcode 51 with -4 jumps from the end of the jump back onto the 250 one byte before, so
        // the thread yields each frame for ever.
        s.push(s.string("music.wav")).push(0).push(1).call(s.nativeProc(174)).op(250).op16(51, -4);
        int root = s.type(0, ScriptImage.OBJECT_SIZE, thread);
        s.startup().op8(120, root).op(211).push(0).push(64).call(s.nativeProc(36)).op(210).op(250);
        TestAudioDevice.use();
        // track 0 is media 1, track 1 media 0; both media are WAV
        GameHarness.resources("allscripts1.bin", s.bytes(), "s.map", new byte[] {2, 1, 0, 2, 7, 7},
                "0", wav(100), "1", wav(200), "music.wav", wav(300));
        GameHarness.start();

        GameHarness.waitFor("the effect", () -> playing(SoundPlayer.player), 5000);
        TestAudioDevice.Line effect = TestAudioDevice.of(SoundPlayer.player);
        // 200 frames is wav(200), media 1, which shows that track 0 was mapped to media 1.
        assertEquals(200, effect.frames);
        assertEquals(1, effect.loops);
        BlockAllocator.heap[50] = 2;
        // MicroEmulator's player closes its line on the STOP event
        GameHarness.waitFor("the effect to stop", () -> !effect.running && !effect.open, 5000);

        BlockAllocator.heap[50] = 3;
        GameHarness.waitFor("music", () -> playing(SoundPlayer.bgPlayer), 5000);
        TestAudioDevice.Line music = TestAudioDevice.of(SoundPlayer.bgPlayer);
        assertEquals(300, music.frames);
        // The looping flag 1 passed to native 174 is expected to give 50000 loops.
        assertEquals(50000, music.loops);
        Display display = Display.getDisplay(CGame.instance);
        display.setCurrent(new Form("elsewhere"));
        // Hiding the canvas is expected to stop the music's line and clear bgPlayer; showing the
        // canvas again must start a different line.
        GameHarness.waitFor("music to pause", () -> !music.running && SoundPlayer.bgPlayer == null, 5000);
        display.setCurrent(CGame.canvas);
        GameHarness.waitFor("music again", () -> playing(SoundPlayer.bgPlayer), 5000);
        assertNotSame(music, TestAudioDevice.of(SoundPlayer.bgPlayer));
    }
}
