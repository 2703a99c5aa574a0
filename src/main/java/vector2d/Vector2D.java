package vector2d;

/**
 * A Vector2D is a pair of doubles.
 * 
 */
public class Vector2D {

	// data
	double x;
	double y;

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Multiply vector x, y components by a scalar. This does not change the
	 * source vector.
	 */
	public Vector2D timesScalar(double scalar) {
		return new Vector2D(x * scalar, y * scalar);
	}

	/**
	 * Dot product of this vector and another.
	 */
	public double dot(Vector2D vec) {
		return x * vec.getX() + y * vec.getY();
	}

}
