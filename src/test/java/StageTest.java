/*
 * Runs a script that loads objset "scene" and map "level.map", then checks the screen and heap
 * while the root's thread draws the map, scrolls it and edits it. The start-up code makes the root
 * object, loads both resources and starts the root's thread on main. main yields each frame and
 * draws a white square until the test sets heap[20] to 1. It then moves the camera, sets a tile,
 * reads that tile back and clears heap[20], which the test waits on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    /** An objset whose sprites 0, 1, 2 are 16x16 squares of the three colours in its image 0. */
    static Object[] tiles(String name, ObjsetImage o, int... rgb) throws Exception {
        // The strip is 48x16: i % 48 is the column and / 16 picks the tile, so column 20 of any
        // row gets rgb[1].
        int[] px = new int[48 * 16];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xFF000000 | rgb[i % 48 / 16];
        for (int t = 0; t < 3; t++)
            o.sprite(o.frame(16 * t, 0, 16, 16, 0), 0, 0, 0);
        return new Object[] {name + ".bin", o.bin(), name + "0.png", ObjsetImage.png(48, 16, px)};
    }

    static int at(int x, int y) {
        return GameHarness.screen().getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void scriptLoadsMapScrollsItAndChangesATile() throws Exception {
        ScriptImage s = new ScriptImage();
        int yield = s.nativeProc(48), thread = s.nativeProc(36), scene = s.nativeProc(63), level = s.nativeProc(65);
        int camera = s.nativeProc(103), setTile = s.nativeProc(87), getTile = s.nativeProc(86);
        int main = s.proc(s.here(), 0, 0);
        int top = s.here();
        s.push(0).call(yield).push(0).push(0).push(4).push(4).call(s.nativeProc(106)); // a white 4x4 square
        s.op8(70, 20).push(1).op(30);                       // each frame: heap[20] == 1 ?
        // Both branch offsets count from here() + 3, the end of their three-byte instruction, back
        // to top.
        s.op16(54, top - (s.here() + 3));
        s.push(16).push(32).call(camera)                    // camera to 16, 32
                .push(2).push(3).push(1).call(setTile)      // tile (2, 3) = 1
                .push(2).push(3).call(getTile).op8(73, 21)  // heap[21] = tile (2, 3)
                .push(0).op8(73, 20);
        s.op16(51, top - (s.here() + 3));
        int root = s.type(0, ScriptImage.OBJECT_SIZE, main);
        s.startup().op8(120, root).push(255).push(255).push(255).call(s.nativeProc(102))
                .push(s.string("scene")).push(1).call(scene)  // objset "scene", images with id 0
                .push(s.string("level.map")).call(level)
                .op(211).push(0).push(64).call(thread).op(210)
                .op(250);
        int[] map = new int[30 * 30];
        for (int i = 0; i < map.length; i++)
            map[i] = (i % 30 + 2 * (i / 30)) % 3;            // tile (c, r) = (c + 2r) % 3
        int[] empty = new int[900];
        java.util.Arrays.fill(empty, -1);
        Object[] res = tiles("scene", new ObjsetImage().image(0), RED, GREEN, BLUE);
        GameHarness.resources("allscripts1.bin", s.bytes(), res[0], res[1], res[2], res[3],
                "level.map", ObjsetImage.level(30, 30, 16, 16, 1, map, empty, new int[900]));
        GameHarness.start();

        GameHarness.waitFor("the map under the square", () -> at(1, 1) == 0xFFFFFF && at(8, 8) == RED
                && at(24, 8) == GREEN && at(8, 24) == BLUE, 10000);
        assertEquals(30, BlockAllocator.heap[36]);   // syncRuntimeFields: columns, tile width
        assertEquals(16, BlockAllocator.heap[34]);
        // This releases main's wait. main clears heap[20] only after setTile and getTile, so once
        // heap[20] reads 0, heap[21] already holds the tile.
        BlockAllocator.heap[20] = 1;
        GameHarness.waitFor("the step", () -> BlockAllocator.heap[20] == 0, 5000);
        assertEquals(1, BlockAllocator.heap[21]);
        // seen from 16, 32: screen tile (0, 0) is map tile (1, 2), screen (1, 1) the changed (2, 3)
        GameHarness.waitFor("the scrolled map", () -> at(8, 8) == BLUE && at(24, 8) == RED && at(24, 24) == GREEN, 5000);
        GameHarness.waitFor("the camera in the heap", () -> BlockAllocator.heap[30] == 16 && BlockAllocator.heap[31] == 32, 5000);
    }
}
