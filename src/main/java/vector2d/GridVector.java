package vector2d;

/**
 * A GridVector is a pair of longs. It is a point on an integer grid.
 * 
 */
public class GridVector {

	// data
	long x;
	long y;

	// static constants
	public static final GridVector X_UNIT = new GridVector(1, 0);

	/**
	 * Constructor. Point values as longs.
	 */
	public GridVector(long x, long y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Constructor. Point values are rounded to longs.
	 */
	public GridVector(Vector2D vec) {
		// Adds 0.5 and then truncates toward zero, so 2.5 becomes 3 but -1.7 becomes -1.
		x = (long) (vec.getX() + 0.5);
		y = (long) (vec.getY() + 0.5);
	}

	/**
	 * Get X value. It is a long.
	 */
	public long getX() {
		return x;
	}

	/**
	 * Get Y value. It is a long.
	 */
	public long getY() {
		return y;
	}

	/**
	 * Set point X and Y values. Accepts longs.
	 */
	public void setPoint(long x, long y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Get the magnitude of the vector as a double
	 */
	public double mag() {
		// The squares are computed in long arithmetic, so components beyond about 3e9 overflow
		// before the square root.
		return Math.sqrt(getX() * getX() + getY() * getY());
	}

	/**
	 * Get a unit vector having the direction of this vector
	 */
	public Vector2D getUnitVector() {
		// A zero vector has length 0 and yields NaN components.
		double length = mag();
		double x = this.x / length;
		double y = this.y / length;
		return new Vector2D(x, y);
	}

	/**
	 * Get a vector that projects a given point onto this vector
	 */
	public Vector2D getProjectionOfPoint(double x, double y) {
		Vector2D pointVec = new Vector2D(x, y);
		Vector2D vec = getUnitVector();
		return vec.timesScalar(pointVec.dot(vec));
	}

	/**
	 * Multiply vector x, y components by a scalar. This does not change the
	 * source vector.
	 */
	public Vector2D timesScalar(double scalar) {
		double x = this.x * scalar;
		double y = this.y * scalar;
		return new Vector2D(x, y);
	}

	/**
	 * Add two vectors and return a new vector.
	 */
	public Vector2D plus(Vector2D vec) {
		double x = this.x + vec.getX();
		double y = this.y + vec.getY();
		return new Vector2D(x, y);
	}

	/**
	 * Add two vectors and return a new vector.
	 */
	public GridVector plus(GridVector vec) {
		// The sum goes through double, so it is exact only while results stay within 2^53.
		double x = this.x + vec.getX();
		double y = this.y + vec.getY();
		long xLong = (long) (x + 0.5);
		long yLong = (long) (y + 0.5);
		return new GridVector(xLong, yLong);
	}

	/**
	 * Find intersection of 2 lines. Line 1 starts at start1 and is described by
	 * vec1. Line 2 starts at start2 and is described by vec2. Returns null if
	 * the lines have no intersection.
	 */
	public static GridVector intersectOf(GridVector start1, GridVector vec1,
			GridVector start2, GridVector vec2) {

		// intersection = start2 + vec2 * beta, where beta is a real number

		// get beta parameter
		double betaDenom = vec2.getY() * vec1.getX() - vec2.getX() * vec1.getY();
		// betaDenom is the cross product of the two directions. It is 0 for parallel lines, which
		// gives an infinite beta, or NaN when the lines also overlap. Example: start1 (0,0), vec1
		// (1,0), start2 (2,-1) and vec2 (0,1) give beta 1 and the point (2,0). The lines are
		// unbounded, so the point may lie past either segment.
		double beta = (vec1.getY() * (start2.getX() - start1.getX()) - vec1.getX()
				* (start2.getY() - start1.getY()))
				/ betaDenom;

		// lines are parallel if no finite beta
		if (beta < Double.POSITIVE_INFINITY
				&& beta > Double.NEGATIVE_INFINITY && !Double.isNaN(beta)) {

			// find intersection using beta parameter
			Vector2D vec = start2.plus(vec2.timesScalar(beta));
			return new GridVector(vec);
		}
		// lines are parallel
		else {
			return null;
		}
	}

}
