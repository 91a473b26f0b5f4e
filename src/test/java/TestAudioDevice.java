/*
 * An audio device for the test JVM, which has none: its clips (MicroEmulator plays WAV on a Clip)
 * play from start() or loop(n) until stop() or close(), telling listeners START and STOP as real
 * lines do. Found through META-INF/services; use() makes it the device for clips.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class TestAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {};

    static void use() {
        System.setProperty("javax.sound.sampled.Clip", "TestAudioDevice");
    }

    /** The line a MicroEmulator WAV player plays on, or null. */
    static Line of(Player player) {
        try {
            Field f = player.getClass().getDeclaredField("clip");
            f.setAccessible(true);
            return f.get(player) == null ? null : (Line) Proxy.getInvocationHandler(f.get(player));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) new Line().proxy(Mixer.class);
    }

    /** A mixer or a clip. */
    static class Line implements InvocationHandler {
        volatile boolean open, running;
        volatile int loops;
        volatile long frames;
        volatile Thread starter;
        final List<LineListener> listeners = new ArrayList<LineListener>();

        Object proxy(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
        }

        public Object invoke(Object self, Method m, Object[] a) {
            switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "isLineSupported": return true;
            case "getMaxLines": return -1;
            case "getLine": return new Line().proxy(Clip.class);
            case "open": open = a != null; frames = open ? ((AudioInputStream) a[0]).getFrameLength() : 0; return null;
            case "addLineListener": listeners.add((LineListener) a[0]); return null;
            case "loop": loops = (Integer) a[0]; // and plays, as a Clip does
            case "start": if (!running) fire(self, running = true, LineEvent.Type.START); return null;
            case "stop": if (running) fire(self, running = false, LineEvent.Type.STOP); return null;
            case "close": open = running = false; return null;
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        }

        private void fire(Object line, boolean on, LineEvent.Type type) {
            if (on)
                starter = Thread.currentThread();
            for (LineListener l : new ArrayList<LineListener>(listeners))
                l.update(new LineEvent((javax.sound.sampled.Line) line, type, 0));
        }
    }
}
