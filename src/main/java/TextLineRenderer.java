import javax.microedition.lcdui.Graphics;

/**
 * Text line renderer
 */
class TextLineRenderer {
    
    /** Character widths */
    byte[] advances;
    
    public short xOffset;
    
    public short yOffset;
    
    /** Width adjustment value, Integer.MAX_VALUE when unset */
    int selectedIndex;
    
    /** Uses only the first glyph of each character */
    boolean mirrored;
    
    public int baseline;
    
    /** Font glyph offset */
    public int glyphOffset;
    
    public boolean loaded;
    
    /** Explicitly set width */
    public int explicitWidth = -1;
    public boolean dirty = false;
    
    /**
     * Constructor
     * @param source glyph data
     * @param glyphOffset first glyph index; bit 15 selects single glyph mode
     */
    TextLineRenderer(GlyphSource source, int glyphOffset) {
        mirrored = 0 != (glyphOffset & 32768);
        this.glyphOffset = glyphOffset & 32767;
        advances = new byte[224];
        selectedIndex = Integer.MAX_VALUE;
        loaded = false;
        boolean clampWidths = true;
        int firstWidth = source.getOffsetX(this.glyphOffset + charIndex('A'));
        if (source.getFrameWidth(this.glyphOffset + charIndex('A')) == 0) {
            clampWidths = false;
        }
        int counter = 0;
        for (int i = 1; i < 224; i++) {
            int offset = this.glyphOffset + i;
            int width1 = source.getOffsetX(offset);
            int width2 = source.getOffsetX(offset + 224);
            int advance1 = width1 + source.getFrameWidth(offset);
            int advance2 = width2 + source.getFrameWidth(offset + 224);
            if (clampWidths) {
                if (width1 < firstWidth) {
                    advance1 -= firstWidth - width1;
                    width1 = firstWidth;
                }
                if (width2 < firstWidth) {
                    advance2 -= firstWidth - width2;
                    width2 = firstWidth;
                }
            }
            if (width2 != advance2 && !mirrored) {
                int width = width1 < width2 ? width1 : width2;
                int advance = advance1 > advance2 ? advance1 : advance2;
                advances[i] = (byte) (advance - width - 1);
                counter++;
            } else {
                advances[i] = (byte) (advance1 - width1 - 1);
                if (width1 != 0) {
                    counter++;
                }
            }
        }
        int spaceWidth = (advances[33] * 2) / 3 - 1;
        advances[128] = advances[0] = (byte) spaceWidth;
    }
    
    /**
     * Shifts all character widths by the difference of current and target
     * @param current
     * @param target
     */
    public void shiftWidths(int current, int target) {
        int delta = current - target;
        for (int i = 1; i < 224; i++) {
            advances[i] -= delta;
        }
    }
    
    /**
     * Sets the width adjustment value and shifts the widths accordingly
     * @param index
     */
    public void setSelected(int index) {
        int current = getSelectedOr(-1);
        selectedIndex = index;
        if (index != current) {
            shiftWidths(current, index);
        }
    }

    /**
     * Gets the width adjustment value
     * @return the value, or other when unset
     */
    public int getSelectedOr(int other) {
        return selectedIndex == Integer.MAX_VALUE ? other : selectedIndex;
    }

    int charIndex(int ch) {
        return ((ch & 0xFF) - 32) < 0 ? 0 : ((ch & 0xFF) - 32);
    }

    /**
     * Renders text on the canvas
     * @param g graphics context
     * @param text zero-terminated text bytes
     * @param offset first character
     * @param length character count
     * @param xPos start x position
     * @param yPos y position
     * @param forceSpace use the width of '0' for every character
     * @return x position after the text
     */
    public int drawText(Graphics g, byte[] text, int offset, int length, int xPos, int yPos, boolean forceSpace) {
        int style = GameUtil.textStyle;
        int ascent = -charHeight(text[offset] & 255);
        int end = offset + length;
        for (int i = offset; i < end && text[i] != 0; i++) {
            int index = charIndex(text[i]);
            if (index == 124) {
                continue;
            }
            int advance = forceSpace ? advances[16] : advances[index];
            int glyph = index + glyphOffset;
            if (GameUtil.currentScene.getFrameWidth(glyph) != 0) {
                GameUtil.currentScene.drawSpriteClipped(g, glyph, xPos + ascent, yPos, false);
                if (!mirrored)
                    GameUtil.currentScene.drawSpriteClipped(g, glyph + 224, xPos + ascent, yPos, false);
            }
            xPos += advance + style;
        }
        return xPos;
    }
    
    public int measureChar(int c) {
        return advances[charIndex(c)] + GameUtil.textStyle;
    }
    
    public int measureText(byte[] text, int offset, int length) {
        int style = GameUtil.textStyle, width = 0;
        int end = length < 0 ? text.length : offset + length;
        for (int i = offset; i < end && text[i] != 0; i++) {
            width += advances[charIndex(text[i])] + style;
        }
        return width;
    }
    
    int charHeight(int ch) {
        int index = charIndex(ch);
        if (index == 0) {
            return GameUtil.currentScene.getOffsetX(glyphOffset + charIndex('A'));
        }
        int width = GameUtil.currentScene.getOffsetX(glyphOffset + index);
        if (mirrored) {
            return width;
        }
        int width2 = GameUtil.currentScene.getOffsetX(glyphOffset + index + 224);
        return width < width2 ? width : width2;
    }
    
    public int getWidth() {
        if  (explicitWidth != -1) {
            return explicitWidth;
        }
        return (GameUtil.currentScene.getFrameHeight((glyphOffset + 65) - 32) * 10) >> 3;
    }
}
