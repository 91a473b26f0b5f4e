import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** One game run: a thread draws each kind of thing every frame; the screen shows each where the script put it. */
public class DrawTest {
    static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, Y = 0xFFFF00, W = 0xFFFFFF, O = 0xFF8000;
    final ScriptImage s = new ScriptImage();

    ScriptImage call(int nat, int... args) {
        for (int a : args)
            s.push(a);
        return s.call(s.nativeProc(nat));
    }

    /** Pushes global heap[at] (10: the root object, 13 and 14: images), then args, and calls native nat. */
    ScriptImage on(int at, int nat, int... args) {
        s.op8(70, at);
        return call(nat, args);
    }

    @Test
    public void scriptDrawsShapesImagesAndSprites() throws Exception {
        int loop = s.here(); // the thread: draws, yields (native 48), jumps back
        call(102, 255, 0, 0);
        call(106, 10, 10, 20, 20);               // filled rectangle
        call(102, 255, 255, 255);
        call(104, 10, 40, 50, 40);               // line
        call(105, 60, 10, 20, 20);               // rectangle
        call(121, 100, 120, 10, 10);             // filled rectangle (packet 14)
        call(143, 60, 120, 20, 10);              // filled ellipse
        call(112, 0, 100, 10);                   // sprite 0: green 8x8
        on(10, 109, 120, 10, 0, 0);              // pic.png: yellow 10x10
        call(146, 2, 40, 80, 90, 100, 100, 0, 0); // sprite 2 (16x4, green | blue) turned 90 degrees
        call(146, 1, 60, 80, 0, 200, 200, 0, 0); // sprite 1 (blue 8x8) at 200%
        on(10, 144, 100, 80, 0, 200, 200, 0, 0); // pic.png at 200%
        on(10, 110, 140, 80, 2, 2, 4, 4, 0, 0);  // 4x4 of pic.png
        on(10, 155, 0, 2, 2);                    // frames 0 and 1, mask 2: frame 1
        on(10, 148, 100, 150, 300);              // at 300%
        on(10, 145, 160, 140, 0, 50, 50, 0, 0);  // at 50%
        on(13, 109, 150, 190, 0, 0);             // the image made from bytes (orange 3x3) ...
        on(14, 109, 160, 200, 0, 0);             // ... and its 12x12 copy
        call(136, 1);                            // map space: the camera is at 5, 5
        call(112, 1, 130, 160);
        call(136, 0);
        s.op8(70, 11).call(s.nativeProc(76));    // opacity: global heap[11]
        call(107, 140, 120, 10, 10);             // translucent fill
        call(48, 0).op16(51, loop - (s.here() + 3));
        int root = s.type(0, ScriptImage.OBJECT_SIZE, s.proc(loop, 0, 0));
        int scene = s.string("scene"), file = s.string("pic.png");
        s.startup().op8(120, root).op(211).op8(73, 10);
        call(63, scene, -1);                     // the scene objset, all images
        call(103, 5, 5);
        on(10, 210, 1);                          // the root's text: "pic.png"
        on(10, 216, file);
        on(10, 200, 1);                          // an image slot for the root ...
        s.op8(70, 10);
        on(10, 201).op(210);                     // ... loads the file its text names
        for (int at = 13; at <= 14; at++)        // two more objects with image slots
            s.op8(120, root).op(211).op8(73, at).push(1).call(s.nativeProc(200));
        s.op8(70, 13).op32(134, 0).call(s.nativeProc(202)).op(210); // PNG bytes: array at 0 of allscripts1.arr
        s.op8(70, 13);
        on(14, 203, 12, 12);                     // a 12x12 copy
        on(10, 36, 0, 64).op(210).op(250);       // the root's thread

        ObjsetImage objset = new ObjsetImage().image(0);
        objset.state = 6;                        // the extended format
        objset.sprite(objset.frame(0, 0, 8, 8, 0), 0, 0, 0);
        objset.sprite(objset.frame(8, 0, 8, 8, 0), 0, 0, 0);
        objset.sprite(objset.frame(0, 0, 16, 4, 0), 0, 0, 0);
        int[] sheet = new int[16 * 8], pic = new int[10 * 10], orange = new int[9];
        for (int i = 0; i < sheet.length; i++)
            sheet[i] = (i % 16 < 8 ? G : B) | 0xFF000000;
        Arrays.fill(pic, Y | 0xFF000000);
        Arrays.fill(orange, O | 0xFF000000);
        byte[] small = ObjsetImage.png(3, 3, orange);
        ByteArrayOutputStream arr = new ByteArrayOutputStream(); // depth 1, count, the bytes
        ScriptImage.le(arr, 1, 4);
        ScriptImage.le(arr, small.length, 4);
        arr.write(small);
        GameHarness.resources("allscripts1.bin", s.bytes(), "allscripts1.arr", arr.toByteArray(), "scene.bin", objset.bin(),
                "scene0.png", ObjsetImage.png(16, 8, sheet), "pic.png", ObjsetImage.png(10, 10, pic),
                "default.png", small); // with a splash too, no frame runs before the objset is loaded
        GameHarness.start();
        expect(15, 15, R, 30, 40, W, 60, 20, W, 70, 20, 0, 105, 125, W, 111, 125, 0, 70, 125, W, 103, 13, G,
                125, 15, Y, 38, 83, G, 38, 92, B, 41, 83, 0, 74, 94, B, 76, 96, 0, 118, 98, Y, 141, 81, Y, 139, 79, 0,
                145, 85, 0, 100, 150, B, 123, 173, B, 124, 153, 0, 163, 143, B, 164, 144, 0, 151, 191, O, 153, 193, 0, 171, 211, O, 172, 212, 0, 126, 156, B, 133, 163, 0,
                145, 125, W);
        BlockAllocator.heap[11] = 50;
        expect(103, 13, 0x007F00, 145, 125, 0x7F7F7F, 15, 15, R);
        GameUtil.progress = 50; // the loading overlay: the bar's frame spans 9..166 x 179..188
        GameUtil.overlayActive = true;
        expect(9, 183, W, 166, 183, W, 100, 188, W, 50, 183, W, 120, 183, 0x404040);
    }

    /** Waits until the screen (read maybe mid-frame) shows at each x, y the rgb given, each channel within 2. */
    static void expect(int... xyRgb) {
        StringBuilder wrong = new StringBuilder();
        try {
            GameHarness.waitFor("the drawing", () -> {
                BufferedImage img = GameHarness.screen();
                wrong.setLength(0);
                for (int i = 0; i < xyRgb.length; i += 3) {
                    int c = img.getRGB(xyRgb[i], xyRgb[i + 1]), e = xyRgb[i + 2];
                    for (int shift = 0; shift < 24; shift += 8)
                        if (Math.abs((c >> shift & 255) - (e >> shift & 255)) > 2) {
                            wrong.append(String.format("%d,%d: %06x not %06x; ", xyRgb[i], xyRgb[i + 1], c & W, e));
                            break;
                        }
                }
                return wrong.length() == 0;
            }, 5000);
        } catch (AssertionError e) {
            throw new AssertionError(wrong.toString());
        }
    }
}
