/*
 * Runs one game whose root thread yields every frame and checks heap[20]. When the test's go(n)
 * writes a step number there, the thread runs that step's code and writes 0 back. go then waits
 * for that 0 and for any resource reload to end. Step 1 reads and writes level A tiles. Step 2
 * loads b.map and resets with only the stage kept. Step 3 works on level B tiles, the camera and
 * the map offset. Step 4 resets with only the foreground kept. A second object's thread yields for
 * ever, so the object count shows what native 75 drops. read() stores each result in heap[slot++],
 * which gives the test plain arrays to compare.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** One game run, driven step by step through heap[20]: map forms, tile natives, camera, keep flags of native 75. */
public class StageRulesTest {
    private final ScriptImage s = new ScriptImage();
    /**
     * The procedures are numbered in declaration order, so these field initialisers fix the native
     * procedure ids before the test method adds the script procedures.
     */
    private final int yield = s.nativeProc(48), thread = s.nativeProc(36), reset = s.nativeProc(75), level = s.nativeProc(65);
    private final int[] get = {s.nativeProc(82), s.nativeProc(84), s.nativeProc(86)}, set = {s.nativeProc(83), s.nativeProc(85), s.nativeProc(87)};
    /**
     * slot is the next heap word that read() writes; step 3 puts it back to 21 so that level B's
     * reads start over.
     */
    private int slot = 21;

    /** heap[slot++] = tile value of kind 0 (flags), 1 (alternate), 2 (main) at column, row. */
    private void read(int kind, int column, int row) {
        s.push(column).push(row).call(get[kind]).op8(73, slot++);
    }

    private void write(int kind, int column, int row, int value) {
        s.push(column).push(row).push(value).call(set[kind]);
    }

    /** Native 75 with the keep flags, the running thread put back into the emptied thread table. */
    private void reset(int background, int stage, int foreground) {
        // Native 75 gets the keep flags in the order background, stage, foreground, then a 0; the
        // root saved in heap[19] is then handed back to native 36.
        s.push(background).push(stage).push(foreground).push(0).call(reset);
        s.op8(70, 19).push(0).push(64).call(thread).op(210);
    }

    private int step(int n) {
        // Opcode 30 compares heap[20] with n, and jump 54 skips the step's body; done() clears
        // heap[20] before the landing point, so a skipped step never clears it.
        s.op8(70, 20).push(n).op(30);
        return s.jump(54);
    }

    private void done(int jump) {
        s.push(0).op8(73, 20);
        s.land(jump);
    }

    private static void go(int n) {
        BlockAllocator.heap[20] = n;
        // Both conditions are needed: steps 2 and 4 start a reload that ends after heap[20] is
        // already 0.
        GameHarness.waitFor("step " + n, () -> BlockAllocator.heap[20] == 0 && !MainCanvas.RELOAD_RES, 5000);
    }

    private static int[] heap(int from, int to) {
        return Arrays.copyOfRange(BlockAllocator.heap, from, to);
    }

    @Test
    public void mapFormsTilesCameraAndKeepFlags() throws Exception {
        // top is the start of each pass: the thread yields through native 48 and then tests every
        // step in turn.
        int main = s.proc(s.here(), 0, 0), top = s.here();
        s.push(0).call(yield);
        int j = step(1);                          // level A: main bytes, alternate shorts
        read(2, 1, 0); read(1, 1, 0); read(0, 2, 1);
        write(2, 1, 0, 2); write(1, 0, 1, -5); write(0, 2, 1, 9);
        read(2, 1, 0); read(1, 0, 1); read(0, 2, 1);
        done(j);
        j = step(2);
        s.push(s.string("b.map")).call(level);
        reset(0, 1, 0);
        done(j);
        j = step(3);                              // level B: main shorts, alternate bytes
        slot = 21;
        read(2, 5, 2); read(1, 2, 3);
        write(2, 3, 1, 1000); write(1, 3, 1, 7);
        read(2, 3, 1); read(1, 3, 1);
        s.push(-1000).push(1000).call(s.nativeProc(91));
        s.op8(70, 19).push(8).push(4).push(0).call(s.nativeProc(71));    // offsetX 8, offsetY 4
        done(j);
        j = step(4);
        reset(0, 0, 1);
        done(j);
        // Back to top: the offset counts from the end of this 3-byte jump.
        s.op16(51, top - (s.here() + 3));
        int idle = s.proc(s.here(), 0, 0);
        // -7 covers push(0) (2 bytes), the call (2 bytes) and this jump (3 bytes), so the jump
        // lands on push(0).
        s.push(0).call(yield).op16(51, -7);      // yield for ever
        int root = s.type(0, ScriptImage.OBJECT_SIZE, main), other = s.type(0, ScriptImage.OBJECT_SIZE, idle);
        // The start-up code keeps in heap[19] the value that opcode 211 leaves, for reset() to
        // use. It loads texts, the tileset, the scene and a.map, then gives both objects threads.
        s.startup().op8(120, root).op(211).op8(73, 19)
                .push(s.string("t.txt")).call(s.nativeProc(60))
                .push(s.string("set")).call(s.nativeProc(61))
                .push(s.string("scene")).push(1).call(s.nativeProc(63))   // image mask: id 0, not id 1
                .push(s.string("a.map")).call(level)
                .op(211).push(0).push(64).call(thread).op(210)
                .op8(120, other).push(0).push(64).call(thread).op(210)
                .op(250);
        // b.map is 20 columns by 24 rows, 480 tiles; the main tile is (column + row) % 3, and
        // every alternate tile is -1 except column 2, row 3.
        int[] b = new int[480], bAlt = new int[480];
        Arrays.fill(bAlt, -1);
        bAlt[3 * 20 + 2] = 3;
        for (int i = 0; i < 480; i++)
            b[i] = (i % 20 + i / 20) % 3;
        Object[] scene = StageTest.tiles("scene", new ObjsetImage().image(0).image(1), StageTest.RED, StageTest.GREEN, StageTest.BLUE);
        Object[] set = StageTest.tiles("set", new ObjsetImage().image(0).font(0), StageTest.BLUE, StageTest.RED, StageTest.GREEN);
        // Each level() call takes the main, alternate and flag arrays row by row: step 1's reads
        // of column 1, row 0 (index 1) and column 2, row 1 (index 5) give -1, 300 and 5.
        GameHarness.resources("allscripts1.bin", s.bytes(), "t.txt", "first\r\nsecond\n".getBytes(),
                scene[0], scene[1], scene[2], scene[3], set[0], set[1], set[2], set[3],
                "a.map", ObjsetImage.level(3, 2, 16, 16, 1, new int[] {0, -1, 2, 1, 0, -1},
                        new int[] {-1, 300, -1, -1, -1, -1}, new int[] {0, 1, 2, 3, 4, 5}),
                "b.map", ObjsetImage.level(20, 24, 16, 16, 2, b, bAlt, new int[480]));
        GameHarness.start();

        // level A; tiles are frames of the tileset; -1 is empty, 300 names no frame
        GameHarness.waitFor("level A", () -> StageTest.at(8, 8) == StageTest.BLUE && StageTest.at(40, 8) == StageTest.GREEN, 10000);
        // Column 1 of level A's top row holds -1, so nothing is drawn at x 24.
        assertEquals(0, StageTest.at(24, 8));
        assertTrue(GameUtil.currentScene.images[0] != null && GameUtil.currentScene.images[1] == null);
        assertTrue(GameUtil.tileByteMode && !GameUtil.altTileMode);
        assertEquals("first", GameUtil.getText(0));
        assertEquals(2, InputRecorder.objectCount);
        GlyphSource tileset = GameUtil.tileset, sceneSet = GameUtil.currentScene;
        go(1);
        // Three values are read before the writes and three after them: the written 2, -5 and 9
        // read back.
        assertArrayEquals(new int[] {-1, 300, 5, 2, -5, 9}, heap(21, 27));
        assertEquals(2, GameUtil.tileData[1]);

        // t.txt is changed before step 2, which keeps the stage and so keeps "first"; step 4's
        // reset finally loads "changed".
        Files.write(new File(GameHarness.GAME, "t.txt").toPath(), "changed".getBytes());
        go(2);                                    // keep the stage only
        assertEquals(20, GameUtil.mapColumns);
        assertNotSame(tileset, GameUtil.tileset);
        assertSame(sceneSet, GameUtil.currentScene);
        assertEquals(0, GameUtil.fonts.length);  // the tileset's font is not loaded
        assertEquals("first", GameUtil.getText(0));
        assertEquals(1, InputRecorder.objectCount);
        assertTrue(!GameUtil.tileByteMode && GameUtil.altTileMode);

        go(3);
        // Main tile at column 5, row 2 is (5 + 2) % 3; the alternate tile at column 2, row 3 is
        // the 3 from bAlt.
        assertArrayEquals(new int[] {7 % 3, 3, 1000, 7}, heap(21, 25));
        // centred on -1000, 1000: clamped to 0 and 24 * 16 - 220 - 1 = 163; the map drawn 8, 4 further
        assertArrayEquals(new int[] {0, 163}, new int[] {GameUtil.cameraX, GameUtil.cameraY});
        // Heap words 32 and 33, inside the globals at 30 to 40, are expected to mirror the camera.
        assertArrayEquals(new int[] {0, 163}, new int[] {BlockAllocator.heap[32], BlockAllocator.heap[33]});
        GameHarness.waitFor("the map seen from -8, 159", () -> StageTest.at(1, 1) == 0
                && StageTest.at(10, 1) == StageTest.RED && StageTest.at(26, 1) == StageTest.GREEN, 5000);

        tileset = GameUtil.tileset;
        short[] tiles = GameUtil.tileDataWide;
        go(4);                                    // keep the foreground only
        assertNotSame(tileset, GameUtil.tileset);
        // Keeping the foreground keeps the same tileDataWide array, while the tileset and scene
        // are replaced.
        assertSame(tiles, GameUtil.tileDataWide);
        assertNotSame(sceneSet, GameUtil.currentScene);
        assertEquals("changed", GameUtil.getText(0));
        assertArrayEquals(new int[] {0, 0}, new int[] {GameUtil.cameraX, GameUtil.cameraY});
    }
}
