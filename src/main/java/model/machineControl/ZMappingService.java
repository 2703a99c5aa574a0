/*
 * Probes a rectangular grid of surface heights with the machine and returns them as a list of 3D
 * points, running the work off the JavaFX thread as a Service. Either constructor fixes the grid
 * origin, spacing, point counts and Z feed rates, and createTask only reads those fields. The task
 * asks the user to confirm on the FX thread, opens the USB link, homes X and Y, and probes a
 * reference height. It then walks the grid row by row in a snake pattern, probing and lifting at
 * each point. A finally block powers the coils down and closes the link on every exit path.
 */
package model.machineControl;

import com.zippyRobotics.zippyTalk.Board;
import com.zippyRobotics.zippyTalk.commands.EnergizeCoils;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.Microstep;
import com.zippyRobotics.zippyTalk.commands.ProbeZ;
import com.zippyRobotics.zippyTalk.commands.RetractZ;
import com.zippyRobotics.zippyTalk.commands.Unit;

import excellon.Hole;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Point3D;
import javafx.scene.control.ButtonBar;

/**
 * This class is used to generate a 3D point list of height values associated
 * with x &amp; y values that span a rectangular grid of probe points.
 *
 */
public class ZMappingService extends Service<ArrayList<Point3D>> {

    /**
     * Grid origin in pulses; it is sent as a relative Line move, offset by the 1300-pulse X move
     * made after homing.
     */
    private int startX;
    private int startY;
    /**
     * Distance between neighbouring probe points in pulses, used for both X and Y moves.
     */
    private int stepSize;
    /**
     * Number of points probed per row and number of rows, not the number of moves; a value of zero
     * or less gives an empty result.
     */
    private int numXSteps;
    private int numYSteps;
    /**
     * Feed passed to each ProbeZ; retractRate drives RetractZ and the lift after every probe.
     */
    private int plungeRate;
    private int retractRate;
    /**
     * Lift in pulses after each probe; the reference start height is twenty times this.
     */
    private int cruiseHeight;

    /**
     * ZMappingService constructor
     *
     * @param numXSteps number of X steps to map.
     * @param numYSteps number of Y steps to map.
     */
    public ZMappingService(int startX, int startY, int stepSize,
            int numXSteps, int numYSteps,
            int plungeRate, int retractRate,
            int cruiseHeight) {

        // Values are stored as given without checks, so the caller must already express positions
        // and step size in pulses.
        this.startX = startX;
        this.startY = startY;
        this.stepSize = stepSize;
        this.numXSteps = numXSteps;
        this.numYSteps = numYSteps;
        this.plungeRate = plungeRate;
        this.retractRate = retractRate;
        this.cruiseHeight = cruiseHeight;

    }
    
    /**
     * Takes the axis-aligned bounding box of the board rectangle after rotation, so a turned board
     * is still fully covered. Example: first hole at (0,0), width 10, height 5, rotationAngle 90
     * gives corners (0,0), (about 0,10), (-5,0), (-5,10), so the box runs from (-5,0) to (0,10).
     * With mmBtwnPoints 2 this gives numXSteps = ceil(5/2)+1 = 4 and numYSteps = ceil(10/2)+1 = 6.
     * holes must not be empty, and mmBtwnPoints is expected to be positive.
     */
    public ZMappingService(ArrayList<Hole> holes, double height, double width,
            double rotationAngle, double mmBtwnPoints, int plungeRate, 
            int retractRate, int cruiseHeight) {
        // Grid over the board's corners, turned about its origin on the first hole.
        double cos = Math.cos(Math.toRadians(rotationAngle));
        double sin = Math.sin(Math.toRadians(rotationAngle));
        // Minimums start at the largest double and maximums at its negative, so the first corner
        // always replaces them; Double.MIN_VALUE would be wrong here because it is positive.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (double[] corner : new double[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
            double x = holes.get(0).getX() + corner[0] * cos - corner[1] * sin;
            double y = holes.get(0).getY() + corner[0] * sin + corner[1] * cos;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        // Millimetre bounds are turned into whole pulses with rounding, matching the Unit.PULSES
        // moves in the task.
        this.startX = (int) Math.round(minX * Constants.PULSES_PER_MM);
        this.startY = (int) Math.round(minY * Constants.PULSES_PER_MM);
        this.stepSize = (int) Math.round(mmBtwnPoints * Constants.PULSES_PER_MM);
        // ceil plus one adds a final column at or past maxX, so the far edge of the box is always
        // sampled.
        this.numXSteps = (int) Math.ceil((maxX - minX) / mmBtwnPoints) + 1;
        this.numYSteps = (int) Math.ceil((maxY - minY) / mmBtwnPoints) + 1;
        this.plungeRate = plungeRate;
        this.retractRate = retractRate;
        this.cruiseHeight = cruiseHeight;
    }

    @Override
    protected Task<ArrayList<Point3D>> createTask() {
        return new Task<ArrayList<Point3D>>() {
            @Override
            protected ArrayList<Point3D> call() throws Exception {

                ArrayList<Point3D> probePoints = new ArrayList<>();

                Board machine = new Board();

                // The confirmation dialog must run on the FX thread, so it is wrapped in a
                // FutureTask and posted with runLater; get() then blocks this worker thread until
                // the user answers.
                FutureTask<ButtonBar.ButtonData> probingAlertTask
                        = new FutureTask<> (new ZProbeAlert());
                Platform.runLater(probingAlertTask);
                ButtonBar.ButtonData buttonData = probingAlertTask.get();
                // Only the NEXT_FORWARD button lets probing go ahead. Any other answer skips all
                // motion, and an empty list is returned.
                boolean isContinue = (buttonData == ButtonBar.ButtonData.NEXT_FORWARD);
                             
                // Height to lift to after the reference probe; the first grid probe's travel is
                // measured from here.
                int startHeight = 20 * cruiseHeight;

                try {
                    // A false result falls through to the empty return, and the finally block
                    // still runs.
                    boolean isConnected = machine.openUSBConnection();

                    if (isConnected && isContinue) {

                        // Probe and lift commands are built once and reused at every grid point.
                        ProbeZ probeZCmd = new ProbeZ(plungeRate);
                        Line liftProbeCmd = new Line(Unit.PULSES, 0, 0,
                                cruiseHeight, retractRate);
                        EnergizeCoils coilsOffCmd = new EnergizeCoils(false);

                        // SET UP
                        // ------
                        machine.executeCommand(new Microstep((byte) 4));
                        // Retract Z axis to 'safe' cruise height:
                        machine.executeCommand(new RetractZ(
                                retractRate));
                        machine.executeCommand(new Microstep((byte) 4));
                        // Home X & Y axes
                        machine.executeCommand(new HomeXY());

                        machine.executeCommand(new HomeXY(800));

                        // Moves 1300 pulses off home in X before the reference probe. The move at
                        // the next grid step subtracts the same 1300, so the head ends at startX
                        // relative to home.
                        machine.executeCommand(new Line(Unit.PULSES, 1300, 0, 0, 12000));

                        // Put top coils back in microstepping mode.
                        machine.executeCommand(new Microstep((byte) 4));
                        // Probe Start Height
                        machine.executeCommand(probeZCmd);

                        // Set Z starting height:
                        machine.executeCommand(new Line(
                                Unit.PULSES, 0, 0, startHeight,
                                retractRate));

                        // Put top coils back in microstepping mode.
                        machine.executeCommand(new Microstep((byte) 4));
                        machine.executeCommand(new Line(
                                Unit.PULSES, startX - 1300, startY - 0,
                                0, 12000));
                        machine.executeCommand(coilsOffCmd);
                        // Snake traversal: even rows move in +X and odd rows in -X, so each row
                        // starts where the last one ended. Example: startX 0, stepSize 100, three
                        // points per row gives X = 0, 100, 200, then 200, 100, 0.
                        int dir = 1;
                        int prevZ = 0;
                        int curX = startX;
                        int curY = startY;
                        for (int y = 0; y < numYSteps; y++) {
                            // Cancellation is checked before every row and every point. On cancel
                            // the method returns null rather than the partial list, and the
                            // finally block still powers down.
                            if (isCancelled()) {
                                return null;
                            }
                            if (y % 2 == 0) {
                                dir = 1;
                            } else {
                                dir = -1;
                            }
                            for (int x = 0; x < numXSteps; x++) {
                                if (isCancelled()) {
                                    return null;
                                }
                                // Do inital move to position.
                                if (x > 0) {
                                    // Put top coils back in microstepping mode.
                                    machine.executeCommand(
                                            new Microstep((byte) 4));
                                    machine.executeCommand(new Line(
                                            Unit.PULSES, stepSize * dir, 0,
                                            0, 12000));
                                    machine.executeCommand(coilsOffCmd);
                                    // curX is kept in step with the commanded moves, so each
                                    // stored point carries the position it was probed at.
                                    curX += dir * stepSize;
                                }
                                // Probe Z axis here:
                                machine.executeCommand(coilsOffCmd);
                                // Put top coils back in microstepping mode.
                                machine.executeCommand(new Microstep((byte) 4));
                                byte[] data = machine.executeCommand(probeZCmd);
                                machine.executeCommand(coilsOffCmd);
                                // Lift probe after executed probe command
                                machine.executeCommand(liftProbeCmd);

                                int zPoint;
                                // Each height is chained from the previous one. The first is
                                // measured against the reference start height; each later one adds
                                // the difference between the cruise lift and the probe travel.
                                // Example: cruiseHeight 100 gives startHeight 2000. A first travel
                                // of 2000 gives z 0, and a next travel of 130 gives z = 0 + (100 -
                                // 130) = -30, a surface 30 pulses lower.
                                if (probePoints.isEmpty()) {
                                    zPoint = startHeight
                                            - ProbeZ.dataToInt(data);
                                } else {
                                    // Now check the surface change relative to cruiseHeight
                                    zPoint = prevZ
                                            + (cruiseHeight 
                                            - ProbeZ.dataToInt(data));
                                }
                                prevZ = zPoint;
                                probePoints.add(new Point3D(curX, curY, zPoint));

                            }

                            // Put top coils back in microstepping mode.
                            machine.executeCommand(new Microstep((byte) 4));
                            // No Y move after the last row, so the head stays on the final probed
                            // point.
                            if (y < numYSteps - 1) {
                                machine.executeCommand(new Line(
                                        Unit.PULSES, 0, stepSize, 0,
                                        12000));
                                machine.executeCommand(coilsOffCmd);
                                curY += stepSize;
                            }

                        }

                    }

                } catch (Exception ex) {
                    // The message is printed and the exception rethrown, so the Service ends in
                    // the failed state instead of returning a list.
                    System.out.println("Please connect Prometheus via USB and "
                            + "ensure power is on.");
                    throw ex;
                } finally {
                    // Runs after success, cancel, decline or error alike, leaving coils off,
                    // microstepping set and the USB link closed.
                    machine.executeCommand(new EnergizeCoils(false));
                    machine.executeCommand(new Microstep((byte) 4));
                    machine.closeUSBConnection();
                }

                System.out.println("Finished sending commands.");
                // The list is empty when the user declined or the board did not connect.
                return probePoints;
            }

        };
    }
}
