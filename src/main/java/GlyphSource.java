/*
 * Loads an objset, made of a .bin description plus one PNG per image index, and draws sprites as
 * regions of those images. Each sprite has a 4-byte info record (6 in the extended format) holding
 * draw offsets, flip bits and a 12-bit frame index. That index points at a 5-byte frame record (7 in
 * the extended format) holding source x, y, width, height and image index. getDataOffset and the
 * offset and flip accessors decode these records for the draw methods. When opacity is below full,
 * alpha-adjusted frame copies are kept in a most-recently-used cache of parallel arrays, with slot
 * 0 newest. Static helpers clip drawing to GameUtil's bounds and fill areas with a translucent
 * colour tile.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GlyphSource {

	private byte[] spriteData;
	private byte[] spriteInfo;
	/** Bytes of a frame record and of an info record, as loadObjset read them. */
	private int spriteDataLen;
	private int spriteInfoLen;
	private String baseName;
	/**
	 * Cleared when the .bin cannot be read, in which case images stays null.
	 */
	public boolean loaded;
	public boolean useExtendedFormat = false;
	int frameCount;
	int spriteCount;
	private int imageCount;
	private int[] imageIds;
	/**
	 * Drawing opacity in percent. At 100 images are drawn directly; any other value routes drawing
	 * through the alpha cache and the tile fill.
	 */
	public static byte opacity = 100;
	public static int maxCacheSize = 300;
	/**
	 * Budget for the cache, compared against sums of width times height, so it counts pixels, not
	 * bytes.
	 */
	public static int maxCachePixels = 76800;
	/**
	 * Static, so every instance shares this one count over its own cache arrays.
	 */
	public static int cacheCount = 0;
	public int[] cacheIds = new int[maxCacheSize];
	public byte[] cacheAlphas = new byte[maxCacheSize];
	public Image[] cacheImages = new Image[maxCacheSize];
	public static boolean useAltViewport;
	public Image[] images;
	/**
	 * Per image, the result of MainCanvas.hasTranslucentPixels; drawSpriteClipped builds alpha copies
	 * only for images where this is false.
	 */
	public boolean[] translucent;
	public static Image tileImage;
	public static int lastAlpha;
	public static int lastRed;
	public static int lastGreen;
	public static int lastBlue;
	private static int tileSize = 30;
	/**
	 * Reused buffer of tileSize squared pixels for drawTiledFill.
	 */
	public static int[] tilePixels = new int[tileSize * tileSize];

	/**
	 * Bootstrap.loading stays raised while the objset and its images load and is lowered after
	 * loadGraphics.
	 */
	public GlyphSource(String objsetPath, boolean alt) {
		Bootstrap.loading = true;
		loaded = true;
		if (!loadObjset(objsetPath, alt)) {
			loaded = false;
			return;
		}
		images = new Image[imageCount];
		translucent = new boolean[imageCount];
		loadGraphics();
		Bootstrap.loading = false;
	}

	/**
	 * The first pass keeps already-loaded images that GameUtil.imageMask selects or whose id is
	 * 65535, counts the selected ones still missing and drops every other image. The second pass
	 * loads each missing selected image from baseName plus the index plus .png.
	 */
	public void loadGraphics() {
		clear();
		int imgCount = 0;
		for (int i = 0; i < imageCount; i++) {
			int id = imageIds[i];
			if ((GameUtil.imageMask & 1 << id) != 0 || id == 65535) {
				if (this.images[i] != null)
					continue;
				imgCount++;
				continue;
			}
			this.images[i] = null;
		}
		boolean ownsLoading = false;
		// Only the outermost loader owns loadingFlag, so a nested call does not clear it or reset
		// keepScene and keepAlive early.
		if (!GameUtil.loadingFlag) {
			ownsLoading = true;
			GameUtil.loadingFlag = true;
		}
		for (int i = 0; i < imageCount; i++) {
			int id = imageIds[i];
			if ((GameUtil.imageMask & 1 << id) == 0 && id != 65535)
				continue;
			String pngName = baseName + String.valueOf(i) + ".png";
			// Progress runs from 0 to 100 when this call owns loading and from 20 to 40 when
			// nested; with 4 images, image 2 reports 50 or 30.
			int progressStart = ownsLoading ? 100 * i / imageCount : 20 + 20 * i / imageCount;
			if (imgCount != 0) {
				// Progress is reported only when at least one selected image was missing.
				GameUtil.setProgress(progressStart);
			}
			if (this.images[i] == null) {
				this.images[i] = GameUtil.loadImage(pngName, null);
				translucent[i] = MainCanvas.hasTranslucentPixels(this.images[i]);
				if (this.images[i] == null) {
					GameUtil.stopWithError("Failed to load objset gfx: " + pngName);
				}
			}
		}
		if (ownsLoading) {
			GameUtil.loadingFlag = false;
			GameUtil.keepScene = false;
			GameUtil.keepAlive = false;
		}
	}

	/**
	 * The header is a version byte, which must be 0, then a state code of 5 or 6, where 6 selects
	 * the extended format. Next come the frame and sprite counts as shorts, the image count, one
	 * skipped byte, the image ids, a 7-bit text count and the text ids.
	 */
	private boolean loadObjset(String path, boolean alt) {
		int textCount;
		int[] textIds;
		int info;
		baseName = path;
		try {
			int version;
			InputStream s = GameUtil.openResource(path + ".bin");
			if (s == null) {
				return false;
			}
			version = s.read() & 255;
			GameUtil.objsetFormat = (short)(s.read() & 255);
			useExtendedFormat = GameUtil.objsetFormat == 6;
			if (version != 0 || GameUtil.objsetFormat < 5) {
				GameUtil.stopWithError("Unsupported objset. Maybe too old version?");
			}
			this.frameCount = GameUtil.readShort(s);
			this.spriteCount = GameUtil.readShort(s);
			this.imageCount = s.read() & 255;
			this.imageIds = new int[this.imageCount];
			s.read();
			for (int i = 0; i < this.imageCount; ++i) {
				this.imageIds[i] = GameUtil.readShort(s);
			}
			textCount = s.read() & 127;
			textIds = null;
			if (textCount != 0) {
				textIds = new int[textCount];
				for (int i = 0; i < textCount; ++i) {
					textIds[i] = GameUtil.readShort(s);
				}
			}
			spriteDataLen = 5;
			spriteInfoLen = 4;
			if (this.useExtendedFormat) {
				spriteDataLen = 7;
				spriteInfoLen = 6;
			}
			this.spriteData = new byte[this.frameCount * spriteDataLen];
			this.spriteInfo = new byte[this.spriteCount * spriteInfoLen];
			info = this.spriteCount;
			if (this.frameCount > info) {
				info = this.frameCount;
			}
			// One buffer, sized to the larger of the two counts, serves both tables.
			byte[] buffer = new byte[info];
			// The file stores each field as a column; interleave them into per-record rows.
			for (int i = 0; i < spriteDataLen; ++i) {
				GameUtil.readFully(s, buffer, 0, this.frameCount);
				// Column i of record j lands at j times the stride plus i, so with stride 5, byte
				// 1 of frame 2 goes to index 11.
				for (int j = 0; j < this.frameCount; ++j) {
					this.spriteData[j * spriteDataLen + i] = buffer[j];
				}
			}
			for (int i = 0; i < spriteInfoLen; ++i) {
				GameUtil.readFully(s, buffer, 0, this.spriteCount);
				for (int j = 0; j < this.spriteCount; ++j) {
					this.spriteInfo[j * spriteInfoLen + i] = buffer[j];
				}
			}
			s.close();
			// alt loads skip the text setup entirely.
			if (!alt) {
				GameUtil.resetTextWidths();
				// While paused, up to 32 renderer slots are kept. Slots whose renderer is not
				// loaded are freed, and each text id takes the first free slot; ids beyond the
				// free slots are dropped.
				if (GameUtil.paused) {
					if (GameUtil.fonts == null) {
						GameUtil.fonts = new TextLineRenderer[32];
					}
					for (int i = 0; i < 32; ++i) {
						if (GameUtil.fonts[i] == null || GameUtil.fonts[i].loaded) continue;
						GameUtil.fonts[i] = null;
					}
					for (int i = 0; i < textCount; ++i) {
						for (int j = 0; j < 32; ++j) {
							if (GameUtil.fonts[j] != null) continue;
							GameUtil.fonts[j] = new TextLineRenderer(this, textIds[i]);
							break;
						}
					}
				} else {
					// Otherwise the array is rebuilt to hold exactly one renderer per text id.
					GameUtil.fonts = new TextLineRenderer[textCount];
					for (int i = 0; i < textCount; ++i) {
						GameUtil.fonts[i] = new TextLineRenderer(this, textIds[i]);
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			GameUtil.stopWithError("Unable to load objset: " + path + ".bin " + e.toString());

			return false;
		}
	}

	/**
	 * Out-of-range sprites, empty frames and unloaded images draw nothing, and any exception is
	 * swallowed. getOffsetX returns the negated stored offset, so -dispX + pivotX is the stored
	 * offset plus the pivot.
	 */
	public void drawSprite(Graphics g, int frame, int x, int y, int rotation, int scaleX, int scaleY, int pivotX, int pivotY, boolean transparent) {
		try {
			if (frame < 0 || frame >= this.spriteCount) {
				return;
			}
			int off = getDataOffset(frame);
			int imgX = this.spriteData[off + 0] & 255;
			int imgY = this.spriteData[off + 1] & 255;
			int imgW = this.spriteData[off + 2] & 255;
			int imgH = this.spriteData[off + 3] & 255;
			int flipMode = getFlipMode(frame);

			if (imgW <= 0 || imgH <= 0) {
				return;
			}
			int dispX = getOffsetX(frame);
			int dispY = getOffsetY(frame);
			int imgIdx = this.spriteData[off + 4] & 255;
			if (this.images[imgIdx] == null) {
				return;
			}
			GameUtil.drawSprite(g, this.images[imgIdx], x, y, imgX, imgY, imgW, imgH, rotation, scaleX, scaleY, -dispX + pivotX, -dispY + pivotY, flipMode);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Looks up the frame the same way as drawSprite, but hands the region to
	 * GameUtil.writeScaledCopy with a scale instead of drawing it here.
	 */
	public void drawSpriteTransformed(int frame, int x, int y, int scale) {
		try {
			if (frame < 0 || frame >= this.spriteCount) {
				return;
			}
			int off = getDataOffset(frame);
			int imgX = this.spriteData[off + 0] & 255;
			int imgY = this.spriteData[off + 1] & 255;
			int imgW = this.spriteData[off + 2] & 255;
			int imgH = this.spriteData[off + 3] & 255;
			int flipMode = getFlipMode(frame);

			if (imgW <= 0 || imgH <= 0) {
				return;
			}
			int dispX = getOffsetX(frame);
			int dispY = getOffsetY(frame);
			int imgIdx = this.spriteData[off + 4] & 255;
			if (this.images[imgIdx] == null) {
				return;
			}
			GameUtil.writeScaledCopy(this.images[imgIdx], imgX, imgY, imgW, imgH, x, y, scale, flipMode);
		}
		catch (Exception e) {

		}
	}

	// The low 12 bits of info bytes 2..3 select a frame record of 5 bytes (7 in the extended format).
	int getDataOffset(int spriteIndex) {
		int infoOff = spriteIndex * spriteInfoLen;
		// Example: info bytes 2 and 3 of 0x10 and 0x52 give 0x210, which is 528, and an offset of
		// 2640; the upper nibble of byte 3 is masked off because it holds flags.
		int offset = (this.spriteInfo[infoOff + 2] & 255 | this.spriteInfo[infoOff + 3] << 8) & 4095;
		return offset * spriteDataLen;
	}

	/**
	 * Byte 0 is sign-extended when bit 0x40 of byte 3 is set. With byte 0 = 0xFB and that bit set,
	 * the value is -5 and the result is 5.
	 */
	public int getOffsetX(int spriteIndex) {
		int infoOff = spriteIndex * spriteInfoLen;
		int value = this.spriteInfo[infoOff] & 255;
		if ((this.spriteInfo[infoOff + 3] & 0x40) != 0) {
			value |= 0xffffff00;
		}
		return -value;
	}

	/**
	 * Same as getOffsetX, using byte 1 and sign bit 0x80 of byte 3.
	 */
	public int getOffsetY(int spriteIndex) {
		int infoOff = spriteIndex * spriteInfoLen;
		int value = this.spriteInfo[infoOff + 1] & 255;
		if ((this.spriteInfo[infoOff + 3] & 0x80) != 0) {
			value |= 0xffffff00;
		}
		return -value;
	}

	/**
	 * Bits 4 and 5 of byte 3; 0x52 gives flip mode 1.
	 */
	public int getFlipMode(int spriteIndex) {
		return this.spriteInfo[spriteIndex * spriteInfoLen + 3] >> 4 & 3;
	}

	public int getFrameWidth(int spriteIndex) {
		int off = getDataOffset(spriteIndex);
		return this.spriteData[off + 2] & 255;
	}

	public int getFrameHeight(int spriteIndex) {
		int off = getDataOffset(spriteIndex);
		return this.spriteData[off + 3] & 255;
	}

	/**
	 * Only the first cacheCount slots are nulled. Dropping tileImage forces drawTiledFill to
	 * rebuild its tile.
	 */
	public void clear() {
		for (int i = 0; i < cacheCount; ++i) {
			this.cacheImages[i] = null;
		}
		cacheCount = 0;
		tileImage = null;
	}

	public int indexOf(int frame) {
		for (int i = 0; i < cacheCount; ++i) {
			if (this.cacheIds[i] != frame) continue;
			return i;
		}
		return -1;
	}

	public int cachedArea() {
		int total = 0;
		for (int i = 0; i < cacheCount; ++i) {
			if (this.cacheImages[i] == null) continue;
			total += this.cacheImages[i].getWidth() * this.cacheImages[i].getHeight();
		}
		return total;
	}

	/**
	 * Shifts entries 0 to i-1 up one slot, keeping their order, so slot 0 always holds the most
	 * recently used entry.
	 */
	public void moveToFront(int i) {
		int id = this.cacheIds[i];
		byte flags = this.cacheAlphas[i];
		Image img = this.cacheImages[i];
		for (int j = i; j > 0; --j) {
			this.cacheIds[j] = this.cacheIds[j - 1];
			this.cacheAlphas[j] = this.cacheAlphas[j - 1];
			this.cacheImages[j] = this.cacheImages[j - 1];
		}
		this.cacheIds[0] = id;
		this.cacheAlphas[0] = flags;
		this.cacheImages[0] = img;
	}

	/**
	 * A hit counts only if its stored alpha equals the static opacity; the alpha argument is not
	 * compared. A stale entry is evicted and rebuilt. The result is always read from slot 0 after
	 * moving it there.
	 */
	public Image getAlphaCopy(int frame, int alpha) {
		int index = indexOf(frame);
		if (index != -1) {
			if (this.cacheAlphas[index] == opacity) {
				moveToFront(index);
				return this.cacheImages[0];
			}
			evict(index);
		}
		index = addAlphaCopy(frame, alpha);
		if (index == -1) {
			return null;
		}
		moveToFront(index);
		return this.cacheImages[0];
	}

	public int addAlphaCopy(int frame, int alpha) {
		int off = getDataOffset(frame);
		int w = this.spriteData[off + 2] & 255;
		int h = this.spriteData[off + 3] & 255;
		int imgX = this.spriteData[off + 0] & 255;
		int imgY = this.spriteData[off + 1] & 255;
		int imgIdx = this.spriteData[off + 4] & 255;

		// At 299 entries the last, least recent entry is dropped before appending.
		if (cacheCount == maxCacheSize - 1) {
			evict(cacheCount - 1);
		}
		int area = cachedArea();
		// If the new frame would exceed the pixel budget, every image after slot 0 is released,
		// keeping only the most recent one.
		if (area + w * h > maxCachePixels) {
			for (int i = cacheCount - 1; i > 0; --i) {
				if (this.cacheImages[i] == null) continue;
				area -= this.cacheImages[i].getWidth() * this.cacheImages[i].getHeight();
				this.cacheImages[i] = null;
				--cacheCount;
			}
		}
		// A null from createAlphaImage is reported to getImage as -1.
		Image img = MainCanvas.createAlphaImage(this.images[imgIdx], imgX, imgY, w, h, alpha);
		if (img == null) {
			return -1;
		}
		this.cacheIds[cacheCount] = frame;
		this.cacheAlphas[cacheCount] = (byte)alpha;
		this.cacheImages[cacheCount] = img;
		++cacheCount;
		return cacheCount - 1;
	}

	/**
	 * Shifts later entries down one slot to close the gap, then shrinks the count.
	 */
	public void evict(int i) {
		this.cacheImages[i] = null;
		for (int j = i; j < cacheCount - 1; ++j) {
			this.cacheIds[j] = this.cacheIds[j + 1];
			this.cacheAlphas[j] = this.cacheAlphas[j + 1];
			this.cacheImages[j] = this.cacheImages[j + 1];
		}
		--cacheCount;
	}

	/**
	 * When GameUtil's clipMin and clipMax values are all zero there is no bound; otherwise the
	 * rectangle is intersected with them. For example, with clipMinX 10 and clipMaxX 20, x 4 and w
	 * 20 become x 10 and w 10. Returns false, leaving the clip unchanged, for a null Graphics or
	 * an empty result.
	 */
	public static boolean setClipRect(Graphics g, int x, int y, int w, int h) {
		if (g == null) {
			return false;
		}
		if (GameUtil.clipMinX != 0 || GameUtil.clipMaxX != 0 || GameUtil.clipMinY != 0 || GameUtil.clipMaxY != 0) {
			if (GameUtil.clipMinX > x) {
				w -= GameUtil.clipMinX - x;
				x = GameUtil.clipMinX;
			}
			if (GameUtil.clipMinY > y) {
				h -= GameUtil.clipMinY - y;
				y = GameUtil.clipMinY;
			}
			if (GameUtil.clipMaxX < x + w) {
				w = GameUtil.clipMaxX - x;
			}
			if (GameUtil.clipMaxY < y + h) {
				h = GameUtil.clipMaxY - y;
			}
			if (w <= 0 || h <= 0) {
				return false;
			}
		}
		g.setClip(x, y, w, h);
		return true;
	}

	public void drawSpriteClipped(Graphics g, int frame, int x, int y, boolean transparent) {
		if (frame < 0 || frame >= this.spriteCount) {
			return;
		}
		if (frame > this.spriteCount) {
			GameUtil.stopWithError("Spritenumber too large.");
		}
		int vpW2 = 0;
		int vpH2 = 0;
		// useAltViewport switches the bounds to the full screen size and skips the inset shift
		// below.
		if (!useAltViewport) {
			vpW2 = GameUtil.viewWidthPx;
			vpH2 = GameUtil.viewHeightPx;
		} else {
			vpW2 = GameUtil.screenWidth;
			vpH2 = GameUtil.screenHeight;
		}
		int off = getDataOffset(frame);
		int w = this.spriteData[off + 2] & 255;
		int h = this.spriteData[off + 3] & 255;
		int flip = getFlipMode(frame);
		if (w <= 0) {
			return;
		}
		int absW = w;
		int absH = h;
		int offX = getOffsetX(frame);
		int offY = getOffsetY(frame);
		int imgIdx = this.spriteData[off + 4] & 255;
		Image img = this.images[imgIdx];
		int drawX = x + offX;
		int drawY = y + offY;
		int clipX = drawX;
		int clipY = drawY;
		// Clamps the visible part to the viewport. Drawing still uses the full frame size and
		// relies on the clip to trim it.
		if (clipX < 0) {
			w += clipX;
			clipX = 0;
		}
		if (clipY < 0) {
			h += clipY;
			clipY = 0;
		}
		if (clipY + h > vpH2) {
			h = vpH2 - clipY;
		}
		if (clipX + w > vpW2) {
			w = vpW2 - clipX;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		// Insets move both the draw position and the clip after clamping is done in view
		// coordinates.
		if (!useAltViewport) {
			drawX += GameUtil.paddingLeft;
			drawY += GameUtil.paddingTop;
			clipX += GameUtil.paddingLeft;
			clipY += GameUtil.paddingTop;
		}
		if (!setClipRect(g, clipX, clipY, w, h)) {
			return;
		}
		if (this.images[imgIdx] == null) {
			return;
		}
		// Bytes 0 and 1 of the frame record are the source x and y in the image passed to
		// drawRegion.
		int regionX = this.spriteData[off + 0] & 255;
		int regionY = this.spriteData[off + 1] & 255;
		// When opacity is reduced and the image has no translucent pixels, a cached alpha
		// copy of the frame is drawn instead. That copy holds only the frame, so the source origin
		// becomes 0,0.
		if (opacity != 100 && !this.translucent[imgIdx]) {
			Image alphaImg = getAlphaCopy(frame, opacity);
			if (alphaImg != null) {
				img = alphaImg;
				regionX = 0;
				regionY = 0;
			}
		}
		// GameUtil.clipX0 to clipY1 define a rectangle left undrawn; all zero means there is none.
		boolean noClip = GameUtil.clipX0 == 0 && GameUtil.clipX1 == 0 && GameUtil.clipY0 == 0 && GameUtil.clipY1 == 0;
		short exclLeft = GameUtil.clipX0;
		short exclRight = GameUtil.clipX1;
		short exclTop = GameUtil.clipY0;
		short exclBottom = GameUtil.clipY1;
		int destLeft = clipX;
		int destTop = clipY;
		int destRight = clipX + w;
		int destBottom = clipY + h;
		int srcX = 0;
		int srcY = 0;
		// Map the stored flip bits to the drawRegion transform constants.
		switch (flip) {
			case 0: {
				srcX = drawX - regionX;
				srcY = drawY - regionY;
				break;
			}
			case 1: {
				flip = Sprite.TRANS_MIRROR;
				break;
			}
			case 2: {
				flip = Sprite.TRANS_MIRROR_ROT180;
				break;
			}
			case 3: {
				flip = Sprite.TRANS_ROT180;
				break;
			}
		}
		// A sprite that misses the excluded rectangle is drawn once, under its visible clip.
		if (noClip || destRight <= exclLeft || destLeft >= exclRight || destTop >= exclBottom || destBottom <= exclTop) {
			if (setClipRect(g, clipX, clipY, w, h)) {
				g.drawRegion(img, regionX, regionY, absW, absH, flip, drawX, drawY, 0);
			}
			return;
		}
		// Draw only the parts of the sprite lying outside the excluded rectangle.
		if (destBottom > exclTop && destTop < exclTop && setClipRect(g, destLeft, destTop, destRight - destLeft, exclTop - destTop)) {
			g.drawRegion(img, regionX, regionY, absW, absH, flip, drawX, drawY, 0);
		}
		if (destTop < exclBottom && destBottom > exclBottom && setClipRect(g, destLeft, exclBottom, destRight - destLeft, destBottom - exclBottom)) {
			g.drawRegion(img, regionX, regionY, absW, absH, flip, drawX, drawY, 0);
		}
		if (destRight > exclLeft && destLeft < exclLeft && setClipRect(g, destLeft, destTop, exclLeft - destLeft, destBottom - destTop)) {
			g.drawRegion(img, regionX, regionY, absW, absH, flip, drawX, drawY, 0);
		}
		if (destLeft < exclRight && destRight > exclRight && setClipRect(g, exclRight, destTop, destRight - exclRight, destBottom - destTop)) {
			g.drawRegion(img, regionX, regionY, absW, absH, flip, drawX, drawY, 0);
		}
	}

	/**
	 * The cached tile is rebuilt only when it is missing or when opacity or colour changed since
	 * the last build.
	 */
	public static void drawTiledFill(Graphics g, int x, int y, int w, int h, int r, int gr, int b) {
		int argb;
		int i;
		int rows;
		if (tileImage == null || lastAlpha != opacity || lastRed != r || lastGreen != gr || lastBlue != b) {
			byte alpha = opacity;
			// Opacity is clamped to 0 to 100 and scaled to an 8-bit alpha; 50 gives 50*255/100 =
			// 127.
			if (alpha < 0) {
				alpha = 0;
			}
			if (alpha > 100) {
				alpha = 100;
			}
			argb = (0 | alpha * 255 / 100 << 24 | (r << 16 | gr << 8 | b) & 16777215);
			for (i = 0; i < tileSize * tileSize; i++) {
				tilePixels[i] = argb;
			}
			tileImage = Image.createRGBImage(tilePixels, tileSize, tileSize, true);
			lastRed = r;
			lastGreen = gr;
			lastBlue = b;
			lastAlpha = opacity;
		}
		// The outer loop steps across w and the inner one down h, with one extra tile each way
		// that the clip trims. A w of 100 takes 4 tiles covering 120.
		int cols = w / tileSize + 1;
		rows = h / tileSize + 1;
		g.setClip(x, y, w, h);
		int tx = x;
		for (i = 0; i < cols; i++) {
			int ty = y;
			for (int j = 0; j < rows; j++) {
				g.drawImage(tileImage, tx, ty, 0);
				ty += tileSize;
			}
			tx += tileSize;
		}
	}
}
