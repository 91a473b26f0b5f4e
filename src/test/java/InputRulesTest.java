import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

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

    @Test
    public void keyMapsNameButtonsAndNative5SwitchesThem() {
        set(InputTest.MAP_ID, 0);
        InputTest.expect(0x533, () -> InputTest.device().keyPressed(53));
        assertEquals(2, MainCanvas.ButtonDown[2] + MainCanvas.ButtonDown[4] - MainCanvas.ButtonDown[7]);
        InputTest.expect(0x644, () -> InputTest.device().keyReleased(53));

        set(InputTest.MAP_ID, 3);
        InputTest.expect(0x53, () -> InputTest.device().keyPressed(53));
        assertEquals(7, heap[13]);
        assertEquals(1, MainCanvas.ButtonDown[7] - MainCanvas.ButtonDown[2] - MainCanvas.ButtonDown[4]);
        InputTest.expect(0x64, () -> InputTest.device().keyReleased(53));
        InputTest.expect(0x3, () -> InputTest.device().keyPressed(-3));
        assertEquals(1, heap[13]);
        InputTest.expect(0x4, () -> InputTest.device().keyReleased(-3));
    }

    /** Drags from (50, 50); the root's mapping array turns direction d (0 up-left .. 7 down-right) into 10 + d, 7 into 99. */
    @Test
    public void dragsBecomeMappedDirectionButtonsInsideTheActiveArea() {
        set(InputTest.MOVE_KEYS, 2); // all directions
        InputTest.expect(0x7, () -> InputTest.device().pointerPressed(50, 50));
        InputTest.expect(0x9, () -> InputTest.device().pointerDragged(60, 50)); // 10 pixels: no direction yet
        InputTest.expect(0x93, () -> InputTest.device().pointerDragged(70, 52)); // right
        assertEquals(14, heap[13]);
        assertEquals(2, MainCanvas.ButtonDown[14] + MainCanvas.ButtonDown[30]);
        InputTest.expect(0x943, () -> InputTest.device().pointerDragged(70, 70)); // down-right: 99 is no button
        assertEquals(14, heap[14]);
        assertEquals(99, heap[13]);
        assertEquals(0, MainCanvas.ButtonDown[14]);
        InputTest.expect(0x48, () -> InputTest.device().pointerReleased(70, 70));
        assertEquals(99, heap[14]);

        set(InputTest.MOVE_KEYS, 1); // the longer axis only
        InputTest.expect(0x7, () -> InputTest.device().pointerPressed(50, 50));
        InputTest.expect(0x93, () -> InputTest.device().pointerDragged(70, 75)); // down
        assertEquals(16, heap[13]);
        InputTest.expect(0x48, () -> InputTest.device().pointerReleased(70, 75));
        assertEquals(16, heap[14]);
        assertEquals(0, MainCanvas.ButtonDown[16] + MainCanvas.ButtonDown[30]);

        InputTest.expect(0x7, () -> InputTest.device().pointerPressed(150, 150)); // outside the area
        InputTest.expect(0x9, () -> InputTest.device().pointerDragged(180, 150));
        InputTest.expect(0x8, () -> InputTest.device().pointerReleased(180, 150));

        set(InputTest.MOVE_KEYS, 0); // off
        InputTest.expect(0x7, () -> InputTest.device().pointerPressed(50, 50));
        InputTest.expect(0x9, () -> InputTest.device().pointerDragged(80, 50));
        InputTest.expect(0x8, () -> InputTest.device().pointerReleased(80, 50));
    }
}
