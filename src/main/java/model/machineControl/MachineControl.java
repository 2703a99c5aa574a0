package model.machineControl;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.Unit;

import gerber.graphicsobjects.cam.LayerName;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the loaded copper and the chosen cut depth, and turns a layer's
 * copper into an isolation milling program.
 */
public class MachineControl {

    /** Z pulses above the surface at which the bit travels between contours. */
    private static final int SAFE_HEIGHT = 400;
    private static final double TRAVEL_FEED = 12000;
    private static final double CUT_FEED = 1200;
    /** How far a flattened outline may stray from the curve, in mm. */
    private static final double FLATNESS = 0.01;
    private static final List<Double> DEPTHS = List.of(0.05, 0.1, 0.15, 0.2, 0.25);

    private static final Map<LayerName, List<Shape>> copper = new EnumMap<>(LayerName.class);
    private static double cutDepth = 0.1;

    public static void setCopper(LayerName layer, List<Shape> shapes) {
        copper.put(layer, shapes);
    }

    public static List<Shape> getCopper(LayerName layer) {
        return copper.getOrDefault(layer, List.of());
    }

    /** The depths in mm that the user may choose, shallowest first. */
    public static List<Double> getDepths() {
        return DEPTHS;
    }

    public static double getCutDepth() {
        return cutDepth;
    }

    public static void setCutDepth(double depth) {
        cutDepth = depth;
    }

    /**
     * Relative moves, in pulses from the design origin, that cut round every
     * copper shape grown by the bit's radius. Each contour is reached at the
     * safe height, plunged to the cut depth, cut and left at the safe height.
     */
    public static ArrayList<Command> generateMillProgram(LayerName layer, Bit bit, boolean mirror) {
        Area grown = new Area();
        BasicStroke stroke = new BasicStroke((float) bit.getDiameter(),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        for (Shape shape : getCopper(layer)) {
            grown.add(new Area(shape));
            grown.add(new Area(stroke.createStrokedShape(shape)));
        }
        ArrayList<Command> cmds = new ArrayList<>();
        double plunge = SAFE_HEIGHT + Math.round(cutDepth * Constants.Z_PULSES_PER_MM);
        long[] at = new long[2];
        double[] start = new double[2];
        double[] point = new double[6];
        for (PathIterator it = grown.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(point);
            double x = (mirror ? -point[0] : point[0]) * Constants.PULSES_PER_MM;
            double y = point[1] * Constants.PULSES_PER_MM;
            if (type == PathIterator.SEG_MOVETO) {
                start = new double[] {x, y};
                cmds.add(lineTo(at, x, y, 0, TRAVEL_FEED));
                cmds.add(new Line(Unit.PULSES, 0, 0, -plunge, bit.getPlunge()));
            } else if (type == PathIterator.SEG_LINETO) {
                cmds.add(lineTo(at, x, y, 0, CUT_FEED));
            } else {
                cmds.add(lineTo(at, start[0], start[1], 0, CUT_FEED));
                cmds.add(new Line(Unit.PULSES, 0, 0, plunge, bit.getPlunge()));
            }
        }
        return cmds;
    }

    /**
     * A move to the absolute position (x, y) rounded to whole pulses, from
     * the rounded position in at, which it then updates.
     */
    static Line lineTo(long[] at, double x, double y, double z, double feed) {
        Line line = new Line(Unit.PULSES, Math.round(x) - at[0], Math.round(y) - at[1], z, feed);
        at[0] = Math.round(x);
        at[1] = Math.round(y);
        return line;
    }
}
