package model.machineControl;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.Unit;

import excellon.Hole;

import gerber.graphicsobjects.cam.LayerName;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javafx.geometry.Point2D;

import vector2d.GridVector;

/**
 * Places the bottom of the design on the machine. The board is turned over,
 * so design x becomes (width - x); that turned design is then placed by the
 * bottom calibration points or, once two holes are located, by the holes.
 */
public class Transform {

    private static Hole[] locatedHoles;
    private static Point2D[] measuredHoles;

    /**
     * Place the board by two holes (design mm) and where they were measured
     * on the machine (pulses).
     */
    public static void setLocatedHoles(Hole hole1, Point2D measured1, Hole hole2, Point2D measured2) {
        locatedHoles = new Hole[] {hole1, hole2};
        measuredHoles = new Point2D[] {measured1, measured2};
    }

    /** Machine position in pulses of a design point in mm. */
    public static Point2D toMachine(double x, double y) {
        return place(placement(), x, y);
    }

    /**
     * Home, move to where the design origin lands, then the program's moves
     * turned over and placed on the machine.
     */
    public static ArrayList<Command> transformMillProgram(ArrayList<Command> cmds, LayerName layer) {
        double[] placement = placement();
        ArrayList<Command> placed = new ArrayList<>();
        placed.add(new HomeXY());
        placed.add(new HomeXY(800));
        long[] at = new long[2];
        Point2D origin = place(placement, 0, 0);
        placed.add(MachineControl.lineTo(at, origin.getX(), origin.getY(), 0, 12000));
        double x = 0;
        double y = 0;
        for (Command cmd : cmds) {
            if (cmd instanceof Line) {
                Line line = (Line) cmd;
                x += line.getX() / Constants.PULSES_PER_MM;
                y += line.getY() / Constants.PULSES_PER_MM;
                Point2D to = place(placement, x, y);
                cmd = MachineControl.lineTo(at, to.getX(), to.getY(), line.getZ(), line.getFeedRate());
            }
            placed.add(cmd);
        }
        return placed;
    }

    /**
     * The machine's feed is the rate of the longest axis, so each move's feed
     * is scaled to keep the feed along the move.
     */
    public static ArrayList<Command> correctFeedRate(ArrayList<Command> cmds) {
        ArrayList<Command> corrected = new ArrayList<>();
        for (Command cmd : cmds) {
            if (cmd instanceof Line) {
                Line line = (Line) cmd;
                double length = Math.sqrt(line.getX() * line.getX() + line.getY() * line.getY()
                        + line.getZ() * line.getZ());
                double longest = Math.max(Math.abs(line.getX()),
                        Math.max(Math.abs(line.getY()), Math.abs(line.getZ())));
                cmd = new Line(Unit.PULSES, line.getX(), line.getY(), line.getZ(),
                        length == 0 ? line.getFeedRate() : line.getFeedRate() * longest / length);
            }
            corrected.add(cmd);
        }
        return corrected;
    }

    /** The bounds of the bottom board in mm: from the origin to its copper's far corner. */
    static Rectangle2D boardBounds() {
        Rectangle2D bounds = new Rectangle2D.Double();
        for (Shape shape : MachineControl.getCopper(LayerName.BOTTOM)) {
            bounds.add(shape.getBounds2D());
        }
        return bounds;
    }

    /** Origin (pulses), angle (radians) and width (mm) of the turned design on the machine. */
    private static double[] placement() {
        double width = boardBounds().getMaxX();
        if (measuredHoles != null) {
            double[] unplaced = {0, 0, 0, width};
            Point2D design = place(unplaced, locatedHoles[1].getX(), locatedHoles[1].getY())
                    .subtract(place(unplaced, locatedHoles[0].getX(), locatedHoles[0].getY()));
            Point2D measured = measuredHoles[1].subtract(measuredHoles[0]);
            double angle = Math.atan2(measured.getY(), measured.getX())
                    - Math.atan2(design.getY(), design.getX());
            Point2D turned = place(new double[] {0, 0, angle, width},
                    locatedHoles[0].getX(), locatedHoles[0].getY());
            Point2D origin = measuredHoles[0].subtract(turned);
            return new double[] {origin.getX(), origin.getY(), angle, width};
        }
        GridVector p1 = new GridVector(Constants.getPoint1XBotInt(), Constants.getPoint1YBotInt());
        GridVector p2 = new GridVector(Constants.getPoint2XBotInt(), Constants.getPoint2YBotInt());
        GridVector p3 = new GridVector(Constants.getPoint3XBotInt(), Constants.getPoint3YBotInt());
        GridVector edge = new GridVector(p2.getX() - p1.getX(), p2.getY() - p1.getY());
        GridVector corner = GridVector.intersectOf(p1, edge, p3, new GridVector(-edge.getY(), edge.getX()));
        return new double[] {corner.getX(), corner.getY(), Math.atan2(edge.getY(), edge.getX()), width};
    }

    private static Point2D place(double[] placement, double x, double y) {
        double turnedX = (placement[3] - x) * Constants.PULSES_PER_MM;
        double turnedY = y * Constants.PULSES_PER_MM;
        double cos = Math.cos(placement[2]);
        double sin = Math.sin(placement[2]);
        return new Point2D(placement[0] + turnedX * cos - turnedY * sin,
                placement[1] + turnedX * sin + turnedY * cos);
    }
}
