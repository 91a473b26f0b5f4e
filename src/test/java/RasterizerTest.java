import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rasterizer on int[] targets: texels land where the quad's corners say; spans meet without overlap or gap. */
public class RasterizerTest {
    static final int[] SRC = new int[12]; // 4x3 texels 1..c; texel 6 is transparent and never written
    static {
        for (int i = 0; i < SRC.length; i++)
            SRC[i] = i == 5 ? 0x00FFFFFF : 0xFF000000 | i + 1;
    }

    /** Fills the quad of corners x, y, u, v (u, v in texels) into a w x h target; each pixel as a hex digit. */
    static String fill(int w, int h, int... c) {
        Rasterizer r = new Rasterizer();
        r.setSource(SRC, 4, 3);
        Polygon q = r.newQuad();
        for (int i = 0; i < 4; i++)
            q.vertices[i].setAll(c[4 * i], c[4 * i + 1], 0, c[4 * i + 2] << 16, c[4 * i + 3] << 16);
        int[] dst = new int[w * h];
        r.fill(q, dst, w, h);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dst.length; i++)
            sb.append(i % w == 0 ? "|" : "").append(dst[i] == 0 ? "." : Integer.toHexString(dst[i] & 15));
        return sb.toString();
    }

    @Test
    public void texelsLandWhereTheCornersSay() {
        assertEquals("|......|.1234.|.5.78.|.9abc.|......", fill(6, 5, 1, 1, 0, 0, 5, 1, 4, 0, 5, 4, 4, 3, 1, 4, 0, 3));
        assertEquals("|4321|87.5|cba9", fill(4, 3, 0, 0, 4, 0, 4, 0, 0, 0, 4, 3, 0, 3, 0, 3, 4, 3)); // mirrored
        assertEquals("|951|a.2|b73|c84", fill(3, 4, 3, 0, 0, 0, 3, 4, 4, 0, 0, 4, 4, 3, 0, 0, 0, 3)); // turned 90
        assertEquals("|11223344|11223344|55..7788|55..7788|99aabbcc|99aabbcc",
                fill(8, 6, 0, 0, 0, 0, 8, 0, 4, 0, 8, 6, 4, 3, 0, 6, 0, 3)); // twice as large
        assertEquals("|78..|bc..|....", fill(4, 3, -2, -1, 0, 0, 2, -1, 4, 0, 2, 2, 4, 3, -2, 2, 0, 3)); // cut by the edges
    }

    @Test
    public void quadsSharingAnEdgeNeitherOverlapNorLeaveAGap() {
        // a parallelogram and its two halves, cut along 15, 5 - 9, 23 (all of texel 1)
        String whole = fill(30, 30, 5, 2, 0, 0, 25, 8, 0, 0, 19, 26, 0, 0, -1, 20, 0, 0);
        String left = fill(30, 30, 5, 2, 0, 0, 15, 5, 0, 0, 9, 23, 0, 0, -1, 20, 0, 0);
        String right = fill(30, 30, 15, 5, 0, 0, 25, 8, 0, 0, 19, 26, 0, 0, 9, 23, 0, 0);
        int drawn = 0;
        for (int i = 0; i < whole.length(); i++) {
            boolean a = left.charAt(i) == '1', b = right.charAt(i) == '1';
            assertEquals("pixel " + i + " drawn twice", false, a && b);
            drawn += a || b ? 1 : 0;
        }
        assertEquals(whole.replaceAll("[^1]", "").length(), drawn);
    }
}
