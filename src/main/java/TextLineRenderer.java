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
    int widthAdjust;
    
    /** Uses only the first glyph of each character */
    boolean singleLayer;
    
    public int baseline;
    
    /** Font glyph offset */
    public int glyphOffset;
    
    public boolean loaded;
    
    /** Explicitly set line height */
    public int explicitHeight = -1;
    public boolean dirty = false;
    
    /**
     * Constructor
     * @param source glyph data
     * @param glyphOffset first glyph index; bit 15 selects single glyph mode
     */
    TextLineRenderer(GlyphSource source, int glyphOffset) {
        singleLayer = 0 != (glyphOffset & 32768);
        this.glyphOffset = glyphOffset & 32767;
        advances = new byte[224];
        widthAdjust = Integer.MAX_VALUE;
        loaded = false;
        boolean clampWidths = true;
        int leftA = source.getOffsetX(this.glyphOffset + charIndex('A'));
        if (source.getFrameWidth(this.glyphOffset + charIndex('A')) == 0) {
            clampWidths = false;
        }
        int counter = 0;
        for (int i = 1; i < 224; i++) {
            int offset = this.glyphOffset + i;
            int left1 = source.getOffsetX(offset);
            int left2 = source.getOffsetX(offset + 224);
            int right1 = left1 + source.getFrameWidth(offset);
            int right2 = left2 + source.getFrameWidth(offset + 224);
            if (clampWidths) {
                if (left1 < leftA) {
                    right1 -= leftA - left1;
                    left1 = leftA;
                }
                if (left2 < leftA) {
                    right2 -= leftA - left2;
                    left2 = leftA;
                }
            }
            if (left2 != right2 && !singleLayer) {
                int left = left1 < left2 ? left1 : left2;
                int right = right1 > right2 ? right1 : right2;
                advances[i] = (byte) (right - left - 1);
                counter++;
            } else {
                advances[i] = (byte) (right1 - left1 - 1);
                if (left1 != 0) {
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
     * @param adjust
     */
    public void setWidthAdjust(int adjust) {
        int current = getWidthAdjustOr(-1);
        widthAdjust = adjust;
        if (adjust != current) {
            shiftWidths(current, adjust);
        }
    }

    /**
     * Gets the width adjustment value
     * @return the value, or other when unset
     */
    public int getWidthAdjustOr(int other) {
        return widthAdjust == Integer.MAX_VALUE ? other : widthAdjust;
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
     * @param digitWidth use the width of '0' for every character
     * @return x position after the text
     */
    public int drawText(Graphics g, byte[] text, int offset, int length, int xPos, int yPos, boolean digitWidth) {
        int spacing = GameUtil.letterSpacing;
        int shiftX = -leftEdge(text[offset] & 255);
        int end = offset + length;
        for (int i = offset; i < end && text[i] != 0; i++) {
            int index = charIndex(text[i]);
            if (index == 124) {
                continue;
            }
            int advance = digitWidth ? advances[16] : advances[index];
            int glyph = index + glyphOffset;
            if (GameUtil.currentScene.getFrameWidth(glyph) != 0) {
                GameUtil.currentScene.drawSpriteClipped(g, glyph, xPos + shiftX, yPos, false);
                if (!singleLayer)
                    GameUtil.currentScene.drawSpriteClipped(g, glyph + 224, xPos + shiftX, yPos, false);
            }
            xPos += advance + spacing;
        }
        return xPos;
    }
    
    public int measureChar(int c) {
        return advances[charIndex(c)] + GameUtil.letterSpacing;
    }
    
    public int measureText(byte[] text, int offset, int length) {
        int spacing = GameUtil.letterSpacing, width = 0;
        int end = length < 0 ? text.length : offset + length;
        for (int i = offset; i < end && text[i] != 0; i++) {
            width += advances[charIndex(text[i])] + spacing;
        }
        return width;
    }
    
    int leftEdge(int ch) {
        int index = charIndex(ch);
        if (index == 0) {
            return GameUtil.currentScene.getOffsetX(glyphOffset + charIndex('A'));
        }
        int left = GameUtil.currentScene.getOffsetX(glyphOffset + index);
        if (singleLayer) {
            return left;
        }
        int left2 = GameUtil.currentScene.getOffsetX(glyphOffset + index + 224);
        return left < left2 ? left : left2;
    }
    
    public int getLineHeight() {
        if  (explicitHeight != -1) {
            return explicitHeight;
        }
        return (GameUtil.currentScene.getFrameHeight(glyphOffset + charIndex('A')) * 10) >> 3;
    }
}
