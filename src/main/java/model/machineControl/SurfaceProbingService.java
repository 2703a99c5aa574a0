package model.machineControl;

import excellon.Hole;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * Probes the surface of the bottom board, placed on the machine by Transform.
 */
public class SurfaceProbingService extends Service<ArrayList<Point3D>> {

    /** Distance between probe points in mm. */
    private static final double MM_BTWN_POINTS = 10;

    /** The board's corners on the machine in mm: its origin, then along its x and y edges. */
    private static ArrayList<Hole> probeList;
    /** The probing running now: its task is a ZMappingService's, which holds no reference to it. */
    private static SurfaceProbingService running;

    private final int plungeRate;
    private final int retractRate;
    private final int cruiseHeight;

    public SurfaceProbingService(int plungeRate, int retractRate, int cruiseHeight) {
        this.plungeRate = plungeRate;
        this.retractRate = retractRate;
        this.cruiseHeight = cruiseHeight;
    }

    /** Works out where the turned-over bottom board lies on the machine. */
    public static ArrayList<Hole> createTransformedProbeListBottom() {
        Rectangle2D board = Transform.boardBounds();
        probeList = new ArrayList<>();
        for (Point2D corner : new Point2D[] {Transform.toMachine(board.getMaxX(), 0),
                Transform.toMachine(0, 0), Transform.toMachine(board.getMaxX(), board.getMaxY())}) {
            probeList.add(new Hole(corner.getX() / Constants.PULSES_PER_MM,
                    corner.getY() / Constants.PULSES_PER_MM, 0));
        }
        return probeList;
    }

    @Override
    protected Task<ArrayList<Point3D>> createTask() {
        running = this;
        Point2D origin = new Point2D(probeList.get(0).getX(), probeList.get(0).getY());
        Point2D xEdge = new Point2D(probeList.get(1).getX(), probeList.get(1).getY()).subtract(origin);
        Point2D yEdge = new Point2D(probeList.get(2).getX(), probeList.get(2).getY()).subtract(origin);
        return new ZMappingService(probeList, yEdge.magnitude(), xEdge.magnitude(),
                Math.toDegrees(Math.atan2(xEdge.getY(), xEdge.getX())), MM_BTWN_POINTS,
                plungeRate, retractRate, cruiseHeight).createTask();
    }
}
