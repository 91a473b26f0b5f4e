/*
 * The engine behind the scripts: resources, on-screen messages, the frame's display list, the
 * stage (objset, tileset, level map, camera) and text. Everything is static, like the callers.
 *
 * Display list: the draw natives write packets as bits into one of three int buffers
 * (startBitWrite, writeBits, low bits first). writeBuffer is being written, readyBuffer holds the
 * finished frame that render draws; runFrame ends a frame with two zero 31-bit words. A packet is
 * an 8-bit code (0 ends the list), one bit that is set when the script's worldCoords (native
 * 136) is non-zero, meaning the coordinates are in map space and move with the camera, then
 * 32-bit arguments:
 *   1 flag (value)                 0 drops the bound set by 16
 *   2 image (slot, x, y)           3 text, 4 text cut to n chars, 5 number: 8-bit font, the
 *                                     font's 8-bit width adjustment and 16-bit line height
 *                                     (native 120), 8-bit letter and line spacing (native 165),
 *                                     then x, y, alignX, alignY, text id / digits, n / -32768 /
 *                                     value (each of its chars as wide as '0')
 *   8 sprite frame (frame, x, y)   9 transformed frame, 10 transformed image: (frame or slot,
 *                                     x, y, rotation in degrees, scaleX, scaleY in percent,
 *                                     pivotX, pivotY)
 *  11 font (font, xOffset, yOffset | align << 12): the font's text offsets for the rest of the
 *     frame (each frame starts without)                17 scaled copy (its number in the
 *                                                         frame's list of copies, x, y)
 *   6 rectangle, 7 filled rectangle, 15 translucent fill, 12 undrawn rectangle, 16 bound:
 *     (x, y, w, h); 13 line and 14 filled rectangle: (x1, y1, x2, y2); 25 ellipse and 26 filled
 *     ellipse: (x, y, w, h). Each of these carries the colour of native 102 (24 bits) before
 *     its arguments.
 *
 * Level map (named by native 65), little-endian: short columns, short rows, short tileWidth,
 * short tileHeight, a flags byte (bit 0: main layer one byte per tile, else shorts; bit 1:
 * alternate layer one byte per tile, else shorts), the main layer and the alternate layer (each
 * columns * rows values, row by row) and columns * rows tile flag bytes. A tile value is a frame
 * of the tileset objset (native 61), or of the scene objset when there is none; below 0 is empty.
 *
 * Text file (named by native 60): UTF-8, one entry per line, a trailing '\r' dropped; entry i is
 * text id i. Script texts are ids below 0. Texts are kept as UTF-8 bytes, one to a char; '|'
 * breaks a line and "||" stands for '|'.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameUtil {

    // ---- start and sizes ----
    public static boolean scriptsLoaded;
    public static boolean renderEnabled;
    /** Heap words beyond the script's data, block handles and thread slots (InputRecorder.initEngine). */
    public static int heapReserve = 65536;
    public static int blockHandles = 4096;
    public static int threadSlots = 128;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidthPx;
    public static int viewHeightPx;
    public static int screenScale = 1;
    public static int offsetX;
    public static int offsetY;
    public static int offsetZ;
    public static Random random = new Random();

    // ---- state shared with the canvas, the MIDlet and the scripts ----
    public static long eventLockTime;
    public static boolean suspended;
    public static boolean textInputOpen;
    public static boolean trackStarting;
    public static boolean loadingFlag;
    public static boolean keepScene;
    public static boolean keepAlive;
    public static boolean paused;
    public static boolean stageReady;
    public static boolean skipRender;
    public static int skipCount;
    public static int lastKey;
    public static boolean hasPendingInput;
    public static int soundLoops = 1;
    public static int mapDataVersion;
    public static boolean mapDataVarsVersion;
    public static int pauseDelay;
    public static int drawBudget;
    public static int mapState;
    public static HttpLoader[] layers;
    public static HttpLoader[] cacheEntries;
    public static int touchX;
    public static int touchY;
    public static short objsetFormat;
    public static String errorText = "";
    public static int loadStage;

    // ---- messages ----
    public static boolean showMessage;
    public static String message = "";
    private static boolean stopped;

    // ---- loading overlay ----
    public static boolean overlayActive;
    public static int progress = -1;
    public static boolean drawBackground = true;
    public static int bgRed, bgGreen, bgBlue;
    public static boolean drawScroll;
    public static GlyphSource scrollList;
    public static int scrollStart, scrollCount, scrollStep, scrollX, scrollY;
    public static boolean autoScroll;
    public static boolean drawProgressBar = true;
    public static boolean fillBarBackground = true;
    public static int barMarginLeft = 10, barMarginRight = 10, barMarginBottom = 20, barHeight = 8, barBorder = 1;
    public static int barBgRed, barBgGreen, barBgBlue;
    public static int barFrameRed = 255, barFrameGreen = 255, barFrameBlue = 255;
    public static int barTrackRed = 64, barTrackGreen = 64, barTrackBlue = 64;
    public static int barFillRed = 255, barFillGreen = 255, barFillBlue = 255;
    public static boolean showStatusText = true;
    public static String statusText = "Loading %d%%";
    public static int textRed = 255, textGreen = 255, textBlue = 255;

    // ---- display list ----
    public static int readyBuffer = 0;
    public static int writeBuffer = 1;
    public static int spareBuffer = 2;
    public static boolean frameReady;
    public static int worldCoords;
    private static int[][] bitBuffers;
    private static int writeIndex;
    private static int writePos;
    private static int[] readBuffer;
    private static int readPos;
    public static int clipMinX, clipMinY, clipMaxX, clipMaxY;
    public static short clipX0, clipY0, clipX1, clipY1;
    public static short colorR, colorG, colorB;
    public static int opacityPercent;
    public static int smoothing;
    public static Image[] spriteImages;
    public static boolean[] spriteFlags;
    public static int[] cacheKeys;
    private static Image[] cacheImages = new Image[10];
    private static Image[] cacheSources = new Image[10];
    private static int[] cacheScales = new int[10];
    /** The scaled copies that packets 17 of each display list buffer draw, in their order. */
    private static java.util.Vector[] frameCopies = {new java.util.Vector(), new java.util.Vector(), new java.util.Vector()};
    private static java.util.Vector readCopies;
    private static int cacheNext;
    private static Rasterizer rasterizer = new Rasterizer();

    // ---- stage ----
    public static String textFileName, tilesetName, baseSetName, sceneName, levelName, overlayName;
    public static String botlayName, tilesetMaskName, botlayMaskName, auxMapName, currentLevelName;
    public static int imageMask = -1;
    public static GlyphSource currentScene;
    public static GlyphSource tileset;
    public static boolean keepBackground, keepStage, keepForeground, keepObjects;
    public static short paddingLeft, paddingTop, paddingRight, paddingBottom;
    public static boolean insetsDirty, insetsScaled;
    public static short tintRed, tintGreen, tintBlue;
    public static int auxMapX, auxMapY, auxMapZ, auxMapWidth, auxMapHeight;
    public static boolean auxMapEnabled;
    public static byte[] botlayTiles;
    public static boolean botlayEnabled;
    public static boolean layoutDirty, viewDirty;
    public static int cameraX, cameraY;
    public static int mapColumns, mapRows, tileWidth, tileHeight;
    public static boolean tileByteMode, altTileMode;
    public static byte[] tileData, tileBytesAlt, tileFlags;
    public static short[] tileDataWide, tileDataAlt;

    // ---- text ----
    public static TextLineRenderer[] fonts;
    public static byte currentFont;
    public static int letterSpacing;
    private static int lineSpacing;
    private static String[] textEntries;
    private static Hashtable strings = new Hashtable();

    public static void initialize() {
        random = new Random();
        stopped = false;
        showMessage = false;
        strings = new Hashtable();
    }

    public static void configure(int zoom) {
        screenScale = zoom;
    }

    // ======================================================================== resources

    /**
     * A record store of that name comes first, then the MIDlet's own resources; a leading '/' is
     * optional. Returns null when neither has it.
     */
    public static InputStream openResource(String name) {
        if (Bootstrap.storeNames != null) {
            InputStream s = Bootstrap.openStream(name);
            if (s != null)
                return s;
        }
        String path = name.startsWith("/") ? name : "/" + name;
        if (CGame.instance != null)
            return CGame.instance.openResource(path);
        return GameUtil.class.getResourceAsStream(path);
    }

    public static int readInt4(InputStream is) throws IOException {
        return readByte(is) | readByte(is) << 8 | readByte(is) << 16 | readByte(is) << 24;
    }

    public static int readShort(InputStream is) throws IOException {
        return readByte(is) | readByte(is) << 8;
    }

    public static int readSignedShort(InputStream is) throws IOException {
        return (short) readShort(is);
    }

    private static int readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    public static void readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = is.read(buffer, offset, length);
            if (n < 0)
                throw new EOFException();
            offset += n;
            length -= n;
        }
    }

    /** Returns fallback when the image is missing or cannot be decoded. */
    public static Image loadImage(String name, Image fallback) {
        try {
            InputStream is = openResource(name);
            if (is == null)
                return fallback;
            Image img = Image.createImage(is);
            is.close();
            return img;
        } catch (Exception e) {
            return fallback;
        }
    }

    public static Image createImageFromBytes(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds text as a record to the store named by id, creating the store when needed. */
    public static void saveRecord(int id, String text) {
        try {
            RecordStore store = RecordStore.openRecordStore(String.valueOf(id), true);
            byte[] data = text.getBytes("UTF-8");
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.err.println("saveRecord failed: " + e);
        }
    }

    // ======================================================================== messages

    /**
     * Shows text instead of the game for ms milliseconds, holding the calling thread; below 0 the
     * text stays. Nothing replaces the error of stopWithError.
     */
    public static void showWaitMessage(int ms, String text) {
        if (stopped)
            return;
        System.err.println(text);
        message = text;
        showMessage = true;
        repaint();
        if (ms < 0)
            return;
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && CGame.running && !stopped) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        if (!stopped)
            showMessage = false;
    }

    /** Shows text for good; the canvas draws no more frames. */
    public static void stopWithError(String text) {
        if (stopped)
            return;
        System.err.println(text);
        stopped = true;
        message = text;
        showMessage = true;
        repaint();
    }

    private static void repaint() {
        if (CGame.canvas != null)
            CGame.canvas.renderFrame();
    }

    /** Loading progress in percent, shown at once on the loading overlay. */
    public static void setProgress(int percent) {
        progress = percent;
        repaint();
    }

    // ======================================================================== display list

    public static void initBitBuffer() {
        bitBuffers = new int[3][1024];
        startBitWrite(writeBuffer);
    }

    public static void startBitWrite(int index) {
        int[] buf = bitBuffers[index];
        for (int i = 0; i < buf.length; i++)
            buf[i] = 0;
        writeIndex = index;
        writePos = 0;
        frameCopies[index].removeAllElements();
    }

    public static void writeBits(int value, int count) {
        int word = writePos >>> 5;
        int bit = writePos & 31;
        int[] buf = bitBuffers[writeIndex];
        if (word + 1 >= buf.length) {
            int[] grown = new int[buf.length * 2];
            System.arraycopy(buf, 0, grown, 0, buf.length);
            bitBuffers[writeIndex] = buf = grown;
        }
        long v = value & ((1L << count) - 1);
        buf[word] |= (int) (v << bit);
        if (bit + count > 32)
            buf[word + 1] |= (int) (v >>> (32 - bit));
        writePos += count;
    }

    private static int readBits(int count) {
        int word = readPos >>> 5;
        int bit = readPos & 31;
        long v = (readBuffer[word] & 0xFFFFFFFFL) >>> bit;
        if (bit + count > 32)
            v |= (readBuffer[word + 1] & 0xFFFFFFFFL) << (32 - bit);
        readPos += count;
        return (int) (v & ((1L << count) - 1));
    }

    private static void writeHeader(int code, boolean world) {
        writeBits(code, 8);
        writeBits(world ? 1 : 0, 1);
    }

    public static void writeFlag(int value) {
        writeHeader(1, false);
        writeBits(value, 32);
    }

    public static void writeLinePacket(boolean world, int code, int a, int b, int c, int d) {
        writeHeader(code, world);
        writeBits(colorR << 16 | colorG << 8 | colorB, 24);
        writeBits(a, 32);
        writeBits(b, 32);
        writeBits(c, 32);
        writeBits(d, 32);
    }

    public static void writeTextPacket(boolean world, int kind, int x, int y, int alignX, int alignY, int text, int extra) {
        writeHeader(kind, world);
        writeBits(currentFont, 8);
        TextLineRenderer font = font(currentFont);
        writeBits(font == null ? -1 : font.getWidthAdjustOr(-1), 8);
        writeBits(font == null ? -1 : font.explicitHeight, 16);
        writeBits(letterSpacing, 8);
        writeBits(lineSpacing, 8);
        writeBits(x, 32);
        writeBits(y, 32);
        writeBits(alignX, 32);
        writeBits(alignY, 32);
        writeBits(text, 32);
        writeBits(extra, 32);
    }

    public static void writeImagePacket(boolean world, int slot, int x, int y) {
        writeHeader(2, world);
        writeBits(slot, 32);
        writeBits(x, 32);
        writeBits(y, 32);
    }

    public static void writeFramePacket(boolean world, int frame, int x, int y) {
        writeHeader(8, world);
        writeBits(frame, 32);
        writeBits(x, 32);
        writeBits(y, 32);
    }

    public static void writeFrameTransformPacket(int world, int frame, int x, int y, int rotation, int scaleX, int scaleY, int pivotX, int pivotY) {
        writeTransformPacket(9, world != 0, frame, x, y, rotation, scaleX, scaleY, pivotX, pivotY);
    }

    public static void writeImageTransformPacket(int world, int slot, int x, int y, int rotation, int scaleX, int scaleY, int pivotX, int pivotY) {
        writeTransformPacket(10, world != 0, slot, x, y, rotation, scaleX, scaleY, pivotX, pivotY);
    }

    private static void writeTransformPacket(int code, boolean world, int id, int x, int y, int rotation, int scaleX, int scaleY, int pivotX, int pivotY) {
        writeHeader(code, world);
        writeBits(id, 32);
        writeBits(x, 32);
        writeBits(y, 32);
        writeBits(rotation, 32);
        writeBits(scaleX, 32);
        writeBits(scaleY, 32);
        writeBits(pivotX, 32);
        writeBits(pivotY, 32);
    }

    public static void writeFontPacket(int font, int xOffset, int yOffsetAlign) {
        writeHeader(11, false);
        writeBits(font, 32);
        writeBits(xOffset, 32);
        writeBits(yOffsetAlign, 32);
    }

    /**
     * Runs one frame of the scripts and draws it once it is finished; no frame runs while the
     * stage waits for reloadResources (the splash is painted before it runs).
     */
    public static void render(Graphics g) {
        if (MainCanvas.RELOAD_RES)
            return;
        InputRecorder.runFrame();
        if (!CGame.running || !frameReady)
            return;
        frameReady = false;
        drawFrame(g, readyBuffer, Integer.MAX_VALUE);
    }

    /** Native 149: shows what the running frame has drawn so far. */
    public static void renderFrame() {
        Graphics g = MainCanvas.g;
        if (g == null || CGame.canvas == null)
            return;
        drawFrame(g, writeIndex, writePos);
        CGame.canvas.flushGraphics();
    }

    private static void drawFrame(Graphics g, int index, int end) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        drawMap(g);
        clipMinX = clipMinY = clipMaxX = clipMaxY = 0;
        resetFontOffsets();
        GlyphSource.opacity = (byte) (opacityPercent > 0 && opacityPercent < 100 ? opacityPercent : 100);
        readBuffer = bitBuffers[index];
        readCopies = frameCopies[index];
        readPos = 0;
        while (readPos < end) {
            int code = readBits(8);
            if (code == 0)
                break;
            boolean world = readBits(1) != 0;
            drawPacket(g, code, world ? offsetX - cameraX : 0, world ? offsetY - cameraY : 0);
        }
    }

    private static void drawPacket(Graphics g, int code, int dx, int dy) {
        switch (code) {
            case 1:
                if (readBits(32) == 0)
                    clipMinX = clipMinY = clipMaxX = clipMaxY = 0;
                return;
            case 2: {
                int slot = readBits(32);
                int x = readBits(32) + dx + paddingLeft;
                int y = readBits(32) + dy + paddingTop;
                Image img = spriteImages == null || slot < 0 || slot >= spriteImages.length ? null : spriteImages[slot];
                if (img != null && boundClip(g))
                    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 3:
            case 4:
            case 5:
                drawTextPacket(g, code, dx, dy);
                return;
            case 8: {
                int frame = readBits(32);
                int x = readBits(32) + dx;
                int y = readBits(32) + dy;
                if (currentScene != null)
                    currentScene.drawSpriteClipped(g, frame, x, y, false);
                return;
            }
            case 9:
            case 10: {
                int id = readBits(32);
                int x = readBits(32) + dx;
                int y = readBits(32) + dy;
                int rotation = readBits(32), scaleX = readBits(32), scaleY = readBits(32);
                int pivotX = readBits(32), pivotY = readBits(32);
                if (!boundClip(g))
                    return;
                if (code == 9) {
                    if (currentScene != null)
                        currentScene.drawSprite(g, id, x, y, rotation, scaleX, scaleY, pivotX, pivotY, false);
                } else if (spriteImages != null && id >= 0 && id < spriteImages.length && spriteImages[id] != null) {
                    Image img = spriteImages[id];
                    drawSprite(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), rotation, scaleX, scaleY, pivotX, pivotY, 0);
                }
                return;
            }
            case 11: {
                int font = readBits(32);
                int xOffset = readBits(32);
                int yOffset = readBits(32) & 0xFFF;
                if (fonts != null && font >= 0 && font < fonts.length && fonts[font] != null) {
                    fonts[font].xOffset = (short) xOffset;
                    fonts[font].yOffset = (short) yOffset;
                }
                return;
            }
            case 17: {
                int copy = readBits(32);
                int x = readBits(32) + dx + paddingLeft;
                int y = readBits(32) + dy + paddingTop;
                if (boundClip(g))
                    g.drawImage((Image) readCopies.elementAt(copy), x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        int color = readBits(24);
        int a = readBits(32), b = readBits(32), c = readBits(32), d = readBits(32);
        if (code == 12) {
            clipX0 = (short) (a + dx + paddingLeft);
            clipY0 = (short) (b + dy + paddingTop);
            clipX1 = (short) (clipX0 + c);
            clipY1 = (short) (clipY0 + d);
            return;
        }
        if (code == 16) {
            clipMinX = a + dx + paddingLeft;
            clipMinY = b + dy + paddingTop;
            clipMaxX = clipMinX + c;
            clipMaxY = clipMinY + d;
            return;
        }
        int x = a + dx + paddingLeft;
        int y = b + dy + paddingTop;
        if (!boundClip(g))
            return;
        g.setColor(color);
        switch (code) {
            case 6:
                g.drawRect(x, y, c, d);
                break;
            case 7:
                g.fillRect(x, y, c, d);
                break;
            case 13:
                g.drawLine(x, y, c + dx + paddingLeft, d + dy + paddingTop);
                break;
            case 14:
                g.fillRect(x, y, c - a, d - b);
                break;
            case 15:
                GlyphSource.drawTiledFill(g, x, y, c, d, color >> 16 & 255, color >> 8 & 255, color & 255);
                break;
            case 25:
                g.drawArc(x, y, c, d, 0, 360);
                break;
            case 26:
                g.fillArc(x, y, c, d, 0, 360);
                break;
        }
    }

    /** Clips g to the view, within the bound of packet 16; false when nothing is left. */
    private static boolean boundClip(Graphics g) {
        return GlyphSource.setClipRect(g, paddingLeft, paddingTop, viewWidthPx, viewHeightPx);
    }

    /**
     * Draws the region (srcX, srcY, w, h) of img turned by rotation degrees and scaled by scaleX
     * and scaleY percent around the pivot (a point of the region), which lands on x, y. Flip bit
     * 0 mirrors the region left to right, bit 1 top to bottom.
     */
    public static void drawSprite(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int rotation, int scaleX, int scaleY, int pivotX, int pivotY, int flip) {
        if (w <= 0 || h <= 0 || scaleX == 0 || scaleY == 0)
            return;
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = Math.sin(Math.toRadians(rotation));
        Polygon quad = regionQuad(img, srcX, srcY, w, h, flip);
        for (int i = 0; i < 4; i++) {
            Vertex corner = quad.vertices[i];
            double sx = (corner.x - pivotX) * scaleX / 100.0;
            double sy = (corner.y - pivotY) * scaleY / 100.0;
            corner.x = x + paddingLeft + (int) Math.floor(sx * cos - sy * sin + 0.5);
            corner.y = y + paddingTop + (int) Math.floor(sx * sin + sy * cos + 0.5);
        }
        rasterizer.fill(quad, g);
    }

    /**
     * Makes the region (srcX, srcY, w, h) of img the rasterizer's source and returns a quad whose
     * corners hold their place in the region as x, y and their texel, flipped as in drawSprite,
     * as u, v.
     */
    private static Polygon regionQuad(Image img, int srcX, int srcY, int w, int h, int flip) {
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, srcX, srcY, w, h);
        rasterizer.setSource(pixels, w, h);
        Polygon quad = rasterizer.newQuad();
        for (int i = 0; i < 4; i++) {
            int lx = i == 1 || i == 2 ? w : 0;
            int ly = i >= 2 ? h : 0;
            int u = (flip & 1) != 0 ? w - lx : lx;
            int v = (flip & 2) != 0 ? h - ly : ly;
            quad.vertices[i].setAll(lx, ly, 0, u << 16, v << 16);
        }
        return quad;
    }

    /**
     * Scales the region (imgX, imgY, w, h) of img by scale percent into one of ten cached images
     * (cacheKeys: the region; cacheScales: scale and flip) and queues it to be drawn with its top
     * left corner at x, y. The frame keeps each copy it draws, so more than ten copies in a frame
     * each draw right. imgX, imgY, w and h are below 256, as objsets hold them.
     */
    public static void writeScaledCopy(Image img, int imgX, int imgY, int w, int h, int x, int y, int scale, int flip) {
        int key = imgX | imgY << 8 | w << 16 | h << 24;
        int form = scale << 2 | flip & 3;
        int slot = -1;
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == key && cacheSources[i] == img && cacheScales[i] == form)
                slot = i;
        }
        if (slot == -1) {
            int dw = w * scale / 100;
            int dh = h * scale / 100;
            if (dw <= 0 || dh <= 0)
                return;
            Polygon quad = regionQuad(img, imgX, imgY, w, h, flip);
            for (int i = 0; i < 4; i++) {
                Vertex corner = quad.vertices[i];
                corner.x = corner.x == 0 ? 0 : dw;
                corner.y = corner.y == 0 ? 0 : dh;
            }
            int[] scaled = new int[dw * dh];
            rasterizer.fill(quad, scaled, dw, dh);
            slot = cacheNext;
            cacheNext = (cacheNext + 1) % cacheKeys.length;
            cacheKeys[slot] = key;
            cacheSources[slot] = img;
            cacheScales[slot] = form;
            cacheImages[slot] = Image.createRGBImage(scaled, dw, dh, true);
        }
        writeHeader(17, worldCoords != 0);
        writeBits(frameCopies[writeIndex].size(), 32);
        frameCopies[writeIndex].addElement(cacheImages[slot]);
        writeBits(x, 32);
        writeBits(y, 32);
    }

    // ======================================================================== stage

    /**
     * Native 75: drops what its keep flags do not keep and moves the camera to x, y; the game
     * thread then loads the named parts again (reloadResources).
     */
    public static void resetStage(int x, int y) {
        if (!keepStage) {
            currentScene = null;
            textEntries = null;
        }
        if (!keepBackground)
            tileset = null;
        if (!keepForeground) {
            tileData = tileBytesAlt = tileFlags = null;
            tileDataWide = tileDataAlt = null;
            mapColumns = mapRows = 0;
        }
        if (!keepObjects && spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++)
                spriteImages[i] = null;
        }
        cameraX = x;
        cameraY = y;
        viewDirty = true;
        MainCanvas.RELOAD_RES = true;
    }

    /** Loads each named part of the stage that is not loaded, with the loading overlay up. */
    public static void reloadResources() {
        overlayActive = true;
        setProgress(0);
        if (textFileName != null && textEntries == null)
            loadTextFile(textFileName);
        if (tilesetName != null && tileset == null)
            tileset = loadObjset(tilesetName, true);
        if (sceneName != null && currentScene == null)
            currentScene = loadObjset(sceneName, false);
        if (levelName != null && tileData == null && tileDataWide == null)
            loadLevel(levelName);
        setProgress(100);
        overlayActive = false;
        viewDirty = true;
        MainCanvas.RELOAD_RES = false;
    }

    private static GlyphSource loadObjset(String name, boolean alt) {
        GlyphSource objset = new GlyphSource(name, alt);
        if (!objset.loaded)
            stopWithError("Unable to load objset: " + name + ".bin");
        return objset;
    }

    private static void loadTextFile(String name) {
        try {
            InputStream is = openResource(name);
            if (is == null) {
                stopWithError("Unable to load text file: " + name);
                return;
            }
            StringBuffer all = new StringBuffer();
            int b;
            while ((b = is.read()) >= 0)
                all.append((char) b);
            is.close();
            java.util.Vector lines = new java.util.Vector();
            int start = 0;
            for (int i = 0; i <= all.length(); i++) {
                if (i == all.length() || all.charAt(i) == '\n') {
                    int stop = i > start && all.charAt(i - 1) == '\r' ? i - 1 : i;
                    if (i < all.length() || stop > start)
                        lines.addElement(all.toString().substring(start, stop));
                    start = i + 1;
                }
            }
            textEntries = new String[lines.size()];
            lines.copyInto(textEntries);
        } catch (Exception e) {
            stopWithError("Unable to load text file: " + name + " " + e);
        }
    }

    private static void loadLevel(String name) {
        try {
            InputStream is = openResource(name);
            if (is == null) {
                stopWithError("Unable to load level: " + name);
                return;
            }
            int columns = readShort(is);
            int rows = readShort(is);
            tileWidth = readShort(is);
            tileHeight = readShort(is);
            int flags = readByte(is);
            int count = columns * rows;
            tileByteMode = (flags & 1) != 0;
            altTileMode = (flags & 2) != 0;
            tileData = tileBytesAlt = null;
            tileDataWide = tileDataAlt = null;
            if (tileByteMode) {
                tileData = new byte[count];
                readFully(is, tileData, 0, count);
            } else {
                tileDataWide = new short[count];
                for (int i = 0; i < count; i++)
                    tileDataWide[i] = (short) readShort(is);
            }
            if (altTileMode) {
                tileBytesAlt = new byte[count];
                readFully(is, tileBytesAlt, 0, count);
            } else {
                tileDataAlt = new short[count];
                for (int i = 0; i < count; i++)
                    tileDataAlt[i] = (short) readShort(is);
            }
            tileFlags = new byte[count];
            readFully(is, tileFlags, 0, count);
            is.close();
            mapColumns = columns;
            mapRows = rows;
        } catch (Exception e) {
            tileData = tileBytesAlt = tileFlags = null;
            tileDataWide = tileDataAlt = null;
            stopWithError("Unable to load level: " + name + " " + e);
        }
    }

    /** Draws the main and then the alternate tile layer under the frame, seen from the camera. */
    private static void drawMap(Graphics g) {
        GlyphSource tiles = tileset != null ? tileset : currentScene;
        if (tiles == null || mapColumns <= 0 || tileWidth <= 0 || tileHeight <= 0 || tileFlags == null)
            return;
        int left = cameraX - offsetX;
        int top = cameraY - offsetY;
        int firstColumn = Math.max(0, left / tileWidth);
        int firstRow = Math.max(0, top / tileHeight);
        int lastColumn = Math.min(mapColumns - 1, (left + viewWidthPx) / tileWidth);
        int lastRow = Math.min(mapRows - 1, (top + viewHeightPx) / tileHeight);
        for (int layer = 0; layer < 2; layer++) {
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    int i = row * mapColumns + column;
                    int tile;
                    if (layer == 0)
                        tile = tileByteMode ? tileData[i] : tileDataWide[i];
                    else
                        tile = altTileMode ? tileBytesAlt[i] : tileDataAlt[i];
                    if (tile >= 0)
                        tiles.drawSpriteClipped(g, tile, column * tileWidth - left, row * tileHeight - top, false);
                }
            }
        }
        viewDirty = false;
        layoutDirty = false;
    }

    /** A changed tile shows in the next drawn frame. */
    public static void clearStage() {
        viewDirty = true;
    }

    /** Native 91: centres the camera on x, y, kept inside the map. */
    public static void setCameraTarget(int x, int y) {
        int left = x - ((screenWidth >> 1) + 1);
        int top = y - ((screenHeight >> 1) + 1);
        int maxX = mapColumns * tileWidth - screenWidth - 1;
        int maxY = mapRows * tileHeight - screenHeight - 1;
        cameraX = Math.max(0, Math.min(left, maxX));
        cameraY = Math.max(0, Math.min(top, maxY));
    }

    /** Native 103: puts the camera's top left corner at x, y. */
    public static void setCameraOffset(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    // ======================================================================== text

    /** Ids below 0 are script texts, others entries of the text file; "" when there is none. */
    public static String getText(int id) {
        if (id < 0)
            return InputRecorder.getByteString(-id);
        if (textEntries != null && id < textEntries.length)
            return textEntries[id];
        return "";
    }

    private static void setText(int id, String text) {
        if (id < 0)
            InputRecorder.setByteString(-id, text);
        else if (textEntries != null && id < textEntries.length)
            textEntries[id] = text;
    }

    /** Stores text, given as a Java string, as the UTF-8 text of id. */
    public static void setStringText(int id, String text) {
        setText(id, encodeText(text));
    }

    public static String decodeText(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) text.charAt(i);
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String encodeText(String text) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            StringBuffer sb = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++)
                sb.append((char) (bytes[i] & 255));
            return sb.toString();
        } catch (Exception e) {
            return text;
        }
    }

    /** Splits a text at each single '|'; "||" stays as one '|'. */
    private static byte[][] splitLines(String text) {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|' && i + 1 < text.length() && text.charAt(i + 1) == '|') {
                line.append('|');
                i++;
            } else if (c == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else {
                line.append(c);
            }
        }
        lines.addElement(line.toString());
        byte[][] result = new byte[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            String s = (String) lines.elementAt(i);
            result[i] = new byte[s.length()];
            for (int j = 0; j < s.length(); j++)
                result[i][j] = (byte) s.charAt(j);
        }
        return result;
    }

    private static TextLineRenderer font(int id) {
        if (fonts == null || id < 0 || id >= fonts.length)
            return null;
        return fonts[id];
    }

    private static int lineHeight(TextLineRenderer font) {
        return font.getLineHeight() + lineSpacing;
    }

    /** Width in pixels of the widest line of text id in the current font. */
    public static int getTextWidth(int id) {
        TextLineRenderer font = font(currentFont);
        if (font == null)
            return 0;
        byte[][] lines = splitLines(getText(id));
        int width = 0;
        for (int i = 0; i < lines.length; i++)
            width = Math.max(width, font.measureText(lines[i], 0, lines[i].length));
        return width;
    }

    public static int getTextHeight(int id) {
        TextLineRenderer font = font(currentFont);
        if (font == null)
            return 0;
        return splitLines(getText(id)).length * lineHeight(font);
    }

    /**
     * Breaks text src into lines no wider than width in the current font, at spaces where it can,
     * and stores the result as text dst. Mode bit 1 keeps the line breaks already there; without
     * it they become spaces. Returns the number of lines.
     */
    public static int wrapText(int mode, int dst, int src, int width) {
        TextLineRenderer font = font(currentFont);
        String text = getText(src);
        if ((mode & 2) == 0) {
            StringBuffer flat = new StringBuffer();
            byte[][] lines = splitLines(text);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0)
                    flat.append(' ');
                flat.append(escape(lines[i], 0, lines[i].length));
            }
            text = flat.toString();
        }
        byte[][] paragraphs = splitLines(text);
        StringBuffer out = new StringBuffer();
        int count = 0;
        for (int p = 0; p < paragraphs.length; p++) {
            byte[] line = paragraphs[p];
            int start = 0;
            while (true) {
                int end = line.length;
                if (font != null && font.measureText(line, start, end - start) > width) {
                    int fit = start + fitBytes(font, line, start, width);
                    int space = -1;
                    for (int i = fit; i > start; i--) {
                        if (line[i] == ' ') {
                            space = i;
                            break;
                        }
                    }
                    end = space > start ? space : Math.max(fit, start + 1);
                }
                if (count++ > 0)
                    out.append('|');
                out.append(escape(line, start, end));
                if (end >= line.length)
                    break;
                start = end < line.length && line[end] == ' ' ? end + 1 : end;
            }
        }
        setText(dst, out.toString());
        return count;
    }

    private static String escape(byte[] line, int start, int end) {
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < end; i++) {
            sb.append((char) (line[i] & 255));
            if (line[i] == '|')
                sb.append('|');
        }
        return sb.toString();
    }

    private static int fitBytes(TextLineRenderer font, byte[] line, int start, int width) {
        int n = 0;
        int used = 0;
        while (start + n < line.length) {
            used += font.measureChar(line[start + n]);
            if (used > width)
                break;
            n++;
        }
        return n;
    }

    /** How many characters of the first line of text id fit into width in the current font. */
    public static int fitText(int id, int width) {
        TextLineRenderer font = font(currentFont);
        byte[] line = splitLines(getText(id))[0];
        if (font == null)
            return line.length;
        return fitBytes(font, line, 0, width);
    }

    public static void registerString(String key, String value) {
        strings.put(key, value);
    }

    public static String getString(String key) {
        String value = (String) strings.get(key);
        return value == null ? "" : value;
    }

    /** Native 165: extra pixels between letters and between lines. */
    public static void setTextSpacing(int letterSpacing, int lineSpacing) {
        GameUtil.letterSpacing = letterSpacing;
        GameUtil.lineSpacing = lineSpacing;
    }

    /** Takes back every font's width adjustment and explicit line height. */
    public static void resetTextWidths() {
        if (fonts == null)
            return;
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null) {
                fonts[i].setWidthAdjust(-1);
                fonts[i].explicitHeight = -1;
            }
        }
    }

    /** Packet 11's offsets hold until the frame ends. */
    private static void resetFontOffsets() {
        for (int i = 0; fonts != null && i < fonts.length; i++) {
            if (fonts[i] != null)
                fonts[i].xOffset = fonts[i].yOffset = 0;
        }
    }

    private static void drawTextPacket(Graphics g, int kind, int dx, int dy) {
        TextLineRenderer font = font(readBits(8));
        int widthAdjust = (byte) readBits(8), fontHeight = (short) readBits(16);
        int letterSpace = (byte) readBits(8), lineSpace = (byte) readBits(8);
        int x = readBits(32) + dx;
        int y = readBits(32) + dy;
        int alignX = readBits(32), alignY = readBits(32);
        int text = readBits(32), extra = readBits(32);
        if (font == null || currentScene == null)
            return;
        int savedLetterSpace = letterSpacing, savedLineSpace = lineSpacing, savedWidthAdjust = font.getWidthAdjustOr(-1), savedHeight = font.explicitHeight;
        letterSpacing = letterSpace;
        lineSpacing = lineSpace;
        font.setWidthAdjust(widthAdjust);
        font.explicitHeight = fontHeight;
        byte[][] lines;
        if (kind == 5) {
            String number = String.valueOf(Math.abs((long) extra));
            while (number.length() < (text & 15))
                number = "0" + number;
            lines = splitLines(extra < 0 ? "-" + number : number);
        } else {
            String s = getText(text);
            if (kind == 4 && extra >= 0 && extra < s.length())
                s = s.substring(0, extra);
            lines = splitLines(s);
        }
        int height = lineHeight(font);
        if (alignY == 1)
            y -= lines.length * height / 2;
        else if (alignY == 2)
            y -= lines.length * height;
        for (int i = 0; i < lines.length; i++, y += height) {
            byte[] line = lines[i];
            if (line.length == 0)
                continue;
            int width = kind == 5 ? line.length * font.measureChar('0') : font.measureText(line, 0, line.length);
            int lx = alignX == 1 ? x - width / 2 : alignX == 2 ? x - width : x;
            font.drawText(g, line, 0, line.length, lx + font.xOffset, y + font.yOffset, kind == 5);
        }
        letterSpacing = savedLetterSpace;
        lineSpacing = savedLineSpace;
        font.setWidthAdjust(savedWidthAdjust);
        font.explicitHeight = savedHeight;
    }
}
