package excellon;

/**
 * A drilled hole: its centre and diameter in mm.
 */
public class Hole {

    private final double x;
    private final double y;
    private final double diameter;

    public Hole(double x, double y, double diameter) {
        this.x = x;
        this.y = y;
        this.diameter = diameter;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getDiameter() {
        return diameter;
    }
}
