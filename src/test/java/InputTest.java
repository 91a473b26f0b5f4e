import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class InputTest {
    /** Globals of recorder(): heap[LOG] = heap[LOG] * 16 + code of each command run, heap[10 + code] its last argument. */
    static final int LOG = 8, HELD2 = 9, MOVE_KEYS = 6, MAP_ID = 7;

    /**
     * Root slots 1-9 log the commands (heap[41 + code] = x of 7-9); field 76: active area (0, 0,
     * 100, 100), 75: drag mapping {10, ..., 16, 99}. Root thread, each frame: native 42(heap[6]),
     * 5(heap[7]), 9(root), heap[9] = native 6(2); screen red while button 2 is held, else blue;
     * a green 8x8 square at the pointer.
     */
    static byte[] recorder() {
        ScriptImage s = new ScriptImage();
        int n42 = s.nativeProc(42), n5 = s.nativeProc(5), n9 = s.nativeProc(9), n6 = s.nativeProc(6);
        int colour = s.nativeProc(102), fill = s.nativeProc(106), thread = s.nativeProc(36);
        int[] slots = new int[10];
        for (int c = 1; c <= 9; c++) {
            slots[c] = s.proc(s.here(), 0, 0);
            s.op8(70, LOG).push(16).op(3).push(c).op(1).op8(73, LOG).op8(60, -4).op8(73, 10 + c);
            if (c >= 7)
                s.op8(60, -5).op8(73, 41 + c);
            s.op(110);
        }
        slots[0] = s.proc(s.here(), 0, 0);
        int loop = s.here();
        s.op8(70, MOVE_KEYS).call(n42).op8(70, MAP_ID).call(n5).op8(60, -4).call(n9).push(2).call(n6).op8(73, HELD2);
        s.op8(70, HELD2).push(255).op(3).push(0).op8(70, HELD2).op(40).push(255).op(3).call(colour);
        s.push(0).push(0).op8(70, 39).op8(70, 40).call(fill);
        s.push(0).push(255).push(0).call(colour).op8(84, 12).op8(84, 13).push(8).push(8).call(fill);
        s.op(250).op16(51, loop - (s.here() + 3));
        int root = s.type(0, ScriptImage.OBJECT_SIZE, slots), area = s.type(0, ScriptImage.OBJECT_SIZE);
        s.startup().op8(120, root).op8(120, area).op8(73, 5);
        s.push(100).op8(70, 5).op8(82, 74).push(100).op8(70, 5).op8(82, 75); // area size; origin stays 0, 0
        s.op8(70, 5).op8(60, 0).op8(82, 77);                                   // root field 76 = area
        s.push(8).op(132).op8(73, 4);
        for (int k = 0; k < 8; k++)
            s.push(k < 7 ? 10 + k : 99).op8(70, 4).push(k).op(95);
        s.op8(70, 4).op8(60, 0).op8(82, 76);                                   // root field 75 = mapping
        s.op8(60, 0).push(0).push(64).call(thread).op(210).op(250);
        return s.bytes();
    }

    /** k.map with the given maps: id, then button, key, key, key, button, ... (3 key bytes per button). */
    static byte[] keyMap(int[]... maps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] m : maps) {
            byte[] keys = new byte[81];
            for (int i = 1; i < m.length; i += 4)
                for (int j = 0; j < 3; j++)
                    keys[m[i] * 3 + j] = (byte) m[i + 1 + j];
            out.write(m[0]);
            out.write(keys, 0, 81);
        }
        return out.toByteArray();
    }

    static DisplayAccess device() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Clears the log, runs the action and waits until the commands it queued have run. */
    static void expect(int log, Runnable action) {
        GameHarness.waitFor("frames", () -> InputRecorder.commandCount == 0, 5000);
        BlockAllocator.heap[LOG] = 0;
        action.run();
        GameHarness.waitFor("log " + Integer.toHexString(log), () -> BlockAllocator.heap[LOG] == log, 5000);
    }

    @Test
    public void keysTouchesAndHideShowReachTheScript() throws Exception {
        // button 2: the '5' key (53) and key 5 of keyCodesUsed (-5, select)
        GameHarness.resources("allscripts1.bin", recorder(), "k.map", keyMap(new int[] {0, 2, 53, 5, 0}));
        GameHarness.start();
        int[] heap = BlockAllocator.heap;
        GameHarness.waitFor("blue screen", () -> GameHarness.screen().getRGB(50, 60) == 0xFF0000FF, 5000);

        expect(0x53, () -> device().keyPressed(53)); // key code 5 (53), then button 3 (2)
        assertEquals("53 2", heap[15] + " " + heap[13]);
        GameHarness.waitFor("native 6 sees button 2 held, screen red",
                () -> heap[HELD2] == 1 && GameHarness.screen().getRGB(50, 60) == 0xFFFF0000, 5000);
        expect(0x4, () -> device().keyReleased(-5)); // no key code command for keys below 1
        assertEquals("2 0", heap[14] + " " + MainCanvas.ButtonDown[2]);

        expect(0x7, () -> device().pointerPressed(30, 40));
        assertEquals("30 40", heap[48] + " " + heap[17]);
        int root = BlockAllocator.blockStart[InputRecorder.rootObjectId];
        GameHarness.waitFor("native 9 gives the pointer, green square there", () -> heap[root + 12] == 30
                && heap[root + 13] == 40 && GameHarness.screen().getRGB(33, 43) == 0xFF00FF00, 5000);
        expect(0x9, () -> device().pointerDragged(70, 45));
        expect(0x8, () -> device().pointerReleased(70, 45));
        assertEquals("70 45", heap[50] + " " + heap[18]); // drag off (native 42 gave 0): no buttons

        Display display = Display.getDisplay(CGame.instance);
        assertTrue(CGame.active);
        expect(0x2, () -> display.setCurrent(new Form("elsewhere")));
        assertFalse(CGame.active);
        expect(0x1, () -> display.setCurrent(CGame.canvas));
        assertTrue(CGame.active);
        expect(0x2, () -> MIDletBridge.getMIDletAccess().pauseApp()); // the window minimised, then restored
        expect(0x1, () -> {
            try {
                MIDletBridge.getMIDletAccess().startApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Thread.sleep(300);
        assertEquals("enter is the last notice", 0x1, heap[LOG]);
        assertTrue(CGame.active && !MainCanvas.isHidden);
    }
}
