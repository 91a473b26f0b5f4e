/**
 * Holds x, u and v, each beside a matching step field, plus a height, for one Rasterizer.
 */
class EdgeWalker {

	int x;
	int xStep;
	int u;
	int uStep;
	int v;
	int vStep;
	int height;
	private final Rasterizer rasterizer;

	EdgeWalker(Rasterizer rasterizer) {
		this.rasterizer = rasterizer;
	}
}
