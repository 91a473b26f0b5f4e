import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

/** One game run (InputTest.recorder), checked by both tests; each sets the map and drag mode it needs. */
public class InputRulesTest {
    static int[] heap;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.resources("allscripts1.bin", InputTest.recorder(), "k.map", InputTest.keyMap(
                new int[] {0, 2, 53, 5, 0, 4, 53, 0, 0},   // map 0: '5' is buttons 2 and 4
                new int[] {3, 7, 53, 0, 0, 1, 1, 0, 0}));  // map 3: '5' is button 7, keyCodesUsed 1 (-3) button 1
        GameHarness.start();
        heap = BlockAllocator.heap;
    }

    /** Sets a global the script thread reads each frame and waits until two more frames have run. */
    static void set(int global, int value) {
        heap[global] = value;
        int frame = MainCanvas.frameNo;
        GameHarness.waitFor("two frames", () -> MainCanvas.frameNo > frame + 2, 5000);
    }

    static DisplayAccess d() {
        return InputTest.device();
    }

    static void expect(int log, Runnable action) {
        InputTest.expect(log, action);
    }

    @Test
    public void keyMapsNameButtonsAndNative5SwitchesThem() {
        set(InputTest.MAP_ID, 0);
        expect(0x533, () -> d().keyPressed(53));
        assertEquals(2, MainCanvas.ButtonDown[2] + MainCanvas.ButtonDown[4] - MainCanvas.ButtonDown[7]);
        expect(0x644, () -> d().keyReleased(53));

        set(InputTest.MAP_ID, 3);
        expect(0x53, () -> d().keyPressed(53));
        assertEquals(7, heap[13]);
        assertEquals(1, MainCanvas.ButtonDown[7] - MainCanvas.ButtonDown[2] - MainCanvas.ButtonDown[4]);
        expect(0x64, () -> d().keyReleased(53));
        expect(0x3, () -> d().keyPressed(-3));
        assertEquals(1, heap[13]);
        expect(0x4, () -> d().keyReleased(-3));
    }

    /** Drags from (50, 50); the root's mapping array turns direction d (0 up-left .. 7 down-right) into 10 + d, 7 into 99. */
    @Test
    public void dragsBecomeMappedDirectionButtonsInsideTheActiveArea() {
        set(InputTest.MOVE_KEYS, 2); // all directions
        expect(0x7, () -> d().pointerPressed(50, 50));
        expect(0x9, () -> d().pointerDragged(60, 50)); // 10 pixels: no direction yet
        expect(0x93, () -> d().pointerDragged(70, 52)); // right
        assertEquals("14 1 1", heap[13] + " " + MainCanvas.ButtonDown[14] + " " + MainCanvas.ButtonDown[30]);
        expect(0x943, () -> d().pointerDragged(70, 70)); // down-right: 99 is no button
        assertEquals("14 99 0", heap[14] + " " + heap[13] + " " + MainCanvas.ButtonDown[14]);
        expect(0x48, () -> d().pointerReleased(70, 70));
        assertEquals(99, heap[14]);

        set(InputTest.MOVE_KEYS, 1); // the longer axis only
        expect(0x7, () -> d().pointerPressed(50, 50));
        expect(0x93, () -> d().pointerDragged(70, 75)); // down
        assertEquals(16, heap[13]);
        expect(0x48, () -> d().pointerReleased(70, 75));
        assertEquals("16 0 0", heap[14] + " " + MainCanvas.ButtonDown[16] + " " + MainCanvas.ButtonDown[30]);

        expect(0x7, () -> d().pointerPressed(150, 150)); // outside the area
        expect(0x9, () -> d().pointerDragged(180, 150));
        expect(0x8, () -> d().pointerReleased(180, 150));
    }
}
