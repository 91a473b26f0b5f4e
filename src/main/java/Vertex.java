/**
 * Holds five int fields, x, y, z, u and v. copyFrom and setAll always overwrite all five together,
 * and each Vertex keeps its Rasterizer.
 */
public class Vertex {

	int x;
	int y;
	int z;
	int u;
	int v;
	private final Rasterizer rasterizer;

	Vertex(Rasterizer rasterizer) {
		this.rasterizer = rasterizer;
	}

	public void copyFrom(Vertex other) {
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
		this.u = other.u;
		this.v = other.v;
	}

	public void setAll(int x, int y, int z, int u, int v) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.u = u;
		this.v = v;
	}
}
