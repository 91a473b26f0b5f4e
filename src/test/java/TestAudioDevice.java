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

/**
 * The audio device of the test JVM, which has none: MicroEmulator's WAV players play through a
 * javax.sound Clip, and this mixer's clips play from start() or loop(n) until stop() or close(),
 * telling their listeners START and STOP as a real line does. Found through META-INF/services;
 * use() makes it the default for clips.
 */
public class TestAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {};
    static final Mixer MIXER = (Mixer) proxy(Mixer.class, new Line());

    static void use() {
        System.setProperty("javax.sound.sampled.Clip", "TestAudioDevice");
    }

    /** The line of a MicroEmulator WAV player, or null when it has none (another kind of player). */
    static Line of(Player player) {
        try {
            Field f = player.getClass().getDeclaredField("clip");
            f.setAccessible(true);
            Object clip = f.get(player);
            return clip == null ? null : (Line) Proxy.getInvocationHandler(clip);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }

    static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(TestAudioDevice.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    /** A mixer or a clip: what it was given and what it does. */
    static class Line implements InvocationHandler {
        volatile boolean open, running;
        volatile int loops;
        volatile long frames;
        volatile Thread starter;
        final List<LineListener> listeners = new ArrayList<LineListener>();

        public Object invoke(Object self, Method m, Object[] a) {
            switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "isLineSupported": return true;
            case "getMaxLines": return -1;
            case "getLine": return proxy(Clip.class, new Line());
            case "open":
                open = true;
                if (a != null && a[0] instanceof AudioInputStream)
                    frames = ((AudioInputStream) a[0]).getFrameLength();
                return null;
            case "isOpen": return open;
            case "addLineListener": listeners.add((LineListener) a[0]); return null;
            case "loop": loops = (Integer) a[0]; // a clip plays once loop is called
            case "start":
                if (!running) {
                    running = true;
                    starter = Thread.currentThread();
                    fire(self, LineEvent.Type.START);
                }
                return null;
            case "stop":
                if (running) {
                    running = false;
                    fire(self, LineEvent.Type.STOP);
                }
                return null;
            case "close": open = running = false; return null;
            case "isRunning": case "isActive": return running;
            case "hashCode": return System.identityHashCode(self);
            case "equals": return self == a[0];
            case "toString": return "test line";
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                    : r == float.class ? (Object) 0f : null;
        }

        private void fire(Object line, LineEvent.Type type) {
            for (LineListener l : new ArrayList<LineListener>(listeners))
                l.update(new LineEvent((javax.sound.sampled.Line) line, type, 0));
        }
    }
}
