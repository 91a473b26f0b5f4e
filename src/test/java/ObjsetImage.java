import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes an objset <name>.bin in the format GlyphSource.loadObjset reads (state code 5; 6 adds two
 * zero columns to each table): frames (source x, y, w, h, image index) and sprites (offset x, y,
 * flip, frame), stored column by column, plus the text ids of its fonts. png() makes the
 * <name><i>.png images.
 */
class ObjsetImage {
    private final List<int[]> frames = new ArrayList<int[]>(), sprites = new ArrayList<int[]>();
    private final List<Integer> imageIds = new ArrayList<Integer>(), fonts = new ArrayList<Integer>();
    int state = 5;

    ObjsetImage image(int id) {
        imageIds.add(id);
        return this;
    }

    int frame(int x, int y, int w, int h, int image) {
        frames.add(new int[] {x, y, w, h, image});
        return frames.size() - 1;
    }

    /** A sprite drawn offX, offY left of and above its position; flip bit 0 mirrors, bit 1 turns upside down. */
    int sprite(int frame, int offX, int offY, int flip) {
        sprites.add(new int[] {offX, offY, frame, flip});
        return sprites.size() - 1;
    }

    /** A font whose glyphs are the sprites from glyphOffset on (448 of them: char - 32, then a second layer). */
    ObjsetImage font(int glyphOffset) {
        fonts.add(glyphOffset);
        return this;
    }

    byte[] bin() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(state);
        ScriptImage.le(out, frames.size(), 2);
        ScriptImage.le(out, sprites.size(), 2);
        out.write(imageIds.size());
        out.write(0);
        for (int id : imageIds)
            ScriptImage.le(out, id, 2);
        out.write(fonts.size());
        for (int f : fonts)
            ScriptImage.le(out, f, 2);
        for (int c = 0; c < 5 + 2 * (state - 5); c++)
            for (int[] f : frames)
                out.write(c < 5 ? f[c] : 0);
        for (int[] s : sprites)
            out.write(s[0]);
        for (int[] s : sprites)
            out.write(s[1]);
        for (int[] s : sprites)
            out.write(s[2]);
        for (int[] s : sprites)
            out.write(s[2] >> 8 & 15 | s[3] << 4 | (s[0] < 0 ? 0x40 : 0) | (s[1] < 0 ? 0x80 : 0));
        for (int i = 0; i < 2 * (state - 5) * sprites.size(); i++)
            out.write(0);
        return out.toByteArray();
    }

    /** A PNG of w x h pixels, row by row ARGB. */
    static byte[] png(int w, int h, int... argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A level map (GameUtil's format): main and alternate layer in bytes when flag bit 0 / 1 is set, else shorts. */
    static byte[] level(int columns, int rows, int tileW, int tileH, int flags, int[] main, int[] alt, int[] tileFlags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : new int[] {columns, rows, tileW, tileH})
            ScriptImage.le(out, v, 2);
        out.write(flags);
        for (int v : main)
            ScriptImage.le(out, v, (flags & 1) != 0 ? 1 : 2);
        for (int v : alt)
            ScriptImage.le(out, v, (flags & 2) != 0 ? 1 : 2);
        for (int v : tileFlags)
            out.write(v);
        return out.toByteArray();
    }
}
