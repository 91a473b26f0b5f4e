import javax.microedition.lcdui.Graphics;

/**
 * Textured convex-polygon filler used to draw a rotated, scaled or flipped image region.
 * Vertex x,y are screen pixels; u,v are source texel coordinates in 16.16 fixed point.
 * Rows sample at pixel centres (y + 0.5); a span covers x from ceil(left - 0.5) to
 * ceil(right - 0.5) - 1, so an unrotated 1:1 quad reproduces the region exactly.
 */
class Rasterizer {

	private int[] src;
	private int srcW;
	private int srcH;
	private int[] line = new int[64];
	private final EdgeWalker edgeA = new EdgeWalker(this);
	private final EdgeWalker edgeB = new EdgeWalker(this);

	// current target: either a Graphics or an ARGB array, with its clip rectangle
	private Graphics g;
	private int[] dst;
	private int dstW;
	private int clipX0, clipY0, clipX1, clipY1;

	Rasterizer() {
	}

	/** Returns a new 4-vertex polygon owned by this rasterizer. */
	Polygon newQuad() {
		Polygon p = new Polygon(this);
		p.vertices = new Vertex[4];
		for (int i = 0; i < 4; i++) {
			p.vertices[i] = new Vertex(this);
		}
		p.vertexCount = 4;
		return p;
	}

	/** Sets the ARGB source pixels (row-major, width*height) sampled by u,v. */
	void setSource(int[] pixels, int width, int height) {
		src = pixels;
		srcW = width;
		srcH = height;
	}

	/** Fills p onto g, clipped to g's clip rectangle; transparent texels stay transparent. */
	void fill(Polygon p, Graphics g) {
		this.g = g;
		this.dst = null;
		clipX0 = g.getClipX();
		clipY0 = g.getClipY();
		clipX1 = clipX0 + g.getClipWidth();
		clipY1 = clipY0 + g.getClipHeight();
		scan(p);
		this.g = null;
	}

	/** Fills p into the ARGB array dst (dstW*dstH); texels with alpha 0 are not written. */
	void fill(Polygon p, int[] dst, int dstW, int dstH) {
		this.g = null;
		this.dst = dst;
		this.dstW = dstW;
		clipX0 = 0;
		clipY0 = 0;
		clipX1 = dstW;
		clipY1 = dstH;
		scan(p);
		this.dst = null;
	}

	/** Walks the two chains of p from its top vertex down and emits one span per row. */
	private void scan(Polygon p) {
		int n = p.vertexCount;
		Vertex[] vs = p.vertices;
		if (src == null || srcW <= 0 || srcH <= 0 || vs == null || n < 3 || n > vs.length
				|| clipX0 >= clipX1 || clipY0 >= clipY1) {
			return;
		}
		int top = 0;
		int maxY = vs[0].y;
		for (int i = 1; i < n; i++) {
			if (vs[i].y < vs[top].y) {
				top = i;
			}
			if (vs[i].y > maxY) {
				maxY = vs[i].y;
			}
		}
		EdgeWalker a = edgeA;
		EdgeWalker b = edgeB;
		a.height = 0;
		b.height = 0;
		int ia = top, ib = top, ca = n, cb = n;
		int y = vs[top].y;
		if (maxY > clipY1) {
			maxY = clipY1;
		}
		while (y < maxY) {
			while (a.height <= 0 && ca-- > 0) {
				int ni = ia + 1 == n ? 0 : ia + 1;
				setEdge(a, vs[ia], vs[ni], y);
				ia = ni;
			}
			while (b.height <= 0 && cb-- > 0) {
				int ni = ib == 0 ? n - 1 : ib - 1;
				setEdge(b, vs[ib], vs[ni], y);
				ib = ni;
			}
			if (a.height <= 0 || b.height <= 0) {
				return;
			}
			int rows = a.height < b.height ? a.height : b.height;
			if (y + rows > maxY) {
				rows = maxY - y;
			}
			if (y < clipY0) {
				int k = clipY0 - y < rows ? clipY0 - y : rows;
				advance(a, k);
				advance(b, k);
				y += k;
				rows -= k;
			}
			for (; rows > 0; rows--, y++) {
				if (a.x <= b.x) {
					span(y, a, b);
				} else {
					span(y, b, a);
				}
				advance(a, 1);
				advance(b, 1);
			}
		}
	}

	/** Sets e to walk from p0 to p1, positioned at the centre of row y. */
	private static void setEdge(EdgeWalker e, Vertex p0, Vertex p1, int y) {
		int dy = p1.y - p0.y;
		e.height = 0;
		if (dy <= 0 || p1.y <= y) {
			return;
		}
		e.xStep = (int) (((long) (p1.x - p0.x) << 16) / dy);
		e.uStep = (p1.u - p0.u) / dy;
		e.vStep = (p1.v - p0.v) / dy;
		e.x = (p0.x << 16) + (e.xStep >> 1);
		e.u = p0.u + (e.uStep >> 1);
		e.v = p0.v + (e.vStep >> 1);
		e.height = dy;
		if (y > p0.y) {
			advance(e, y - p0.y);
		}
	}

	private static void advance(EdgeWalker e, int k) {
		e.x += e.xStep * k;
		e.u += e.uStep * k;
		e.v += e.vStep * k;
		e.height -= k;
	}

	/** Samples and emits the span of row y between edge l (left) and r (right). */
	private void span(int y, EdgeWalker l, EdgeWalker r) {
		int xs = (l.x + 0x7FFF) >> 16;
		int xe = (r.x + 0x7FFF) >> 16;
		if (xs < clipX0) {
			xs = clipX0;
		}
		if (xe > clipX1) {
			xe = clipX1;
		}
		int len = xe - xs;
		if (len <= 0) {
			return;
		}
		int dx = r.x - l.x;
		long us = ((long) (r.u - l.u) << 16) / dx;
		long vs = ((long) (r.v - l.v) << 16) / dx;
		long off = ((long) xs << 16) + 0x8000 - l.x;
		int u = l.u + (int) ((us * off) >> 16);
		int v = l.v + (int) ((vs * off) >> 16);
		int du = (int) us;
		int dv = (int) vs;
		if (line.length < len) {
			line = new int[len];
		}
		int[] buf = line;
		int[] s = src;
		int w = srcW, hMax = srcH - 1, wMax = srcW - 1;
		for (int i = 0; i < len; i++, u += du, v += dv) {
			int tx = u >> 16;
			int ty = v >> 16;
			tx = tx < 0 ? 0 : (tx > wMax ? wMax : tx);
			ty = ty < 0 ? 0 : (ty > hMax ? hMax : ty);
			buf[i] = s[ty * w + tx];
		}
		if (g != null) {
			g.drawRGB(buf, 0, len, xs, y, len, 1, true);
		} else {
			int[] d = dst;
			int o = y * dstW + xs;
			for (int i = 0; i < len; i++, o++) {
				int c = buf[i];
				if ((c >>> 24) != 0) {
					d[o] = c;
				}
			}
		}
	}
}
