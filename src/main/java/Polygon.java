/**
 * Pairs a Vertex array and a vertexCount with the Rasterizer it was made for.
 */
class Polygon {

	Vertex[] vertices;
	int vertexCount;
	private final Rasterizer rasterizer;

	Polygon(Rasterizer rasterizer) {
		this.rasterizer = rasterizer;
	}
}
