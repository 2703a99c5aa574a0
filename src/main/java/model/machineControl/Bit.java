package model.machineControl;

/**
 * The bits the user installs for a milling step.
 */
public enum Bit {
    BOT_ISOLATION("1/32\" end mill for bottom isolation", 0.8, 1200);

    private final String name;
    private final double diameter;
    private final int plunge;

    Bit(String name, double diameter, int plunge) {
        this.name = name;
        this.diameter = diameter;
        this.plunge = plunge;
    }

    /** Diameter in mm. */
    public double getDiameter() {
        return diameter;
    }

    /** Plunge feed rate. */
    public int getPlunge() {
        return plunge;
    }

    @Override
    public String toString() {
        return name;
    }
}
