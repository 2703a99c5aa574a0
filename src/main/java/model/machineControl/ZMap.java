package model.machineControl;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.Unit;

import java.util.ArrayList;

import javafx.geometry.Point3D;

/**
 * The probed board surface, and the tracking of it in a program.
 */
public class ZMap {

    public enum Side {
        BOTTOM
    }

    private static ArrayList<Point3D> botMap = new ArrayList<>();

    public static void setBotMap(ArrayList<Point3D> map) {
        botMap = map;
    }

    /**
     * Adds to each move's z the change of surface height between its start
     * and end; pure downward moves get the plunge feed. A program is left as
     * it is while the map is empty.
     */
    public static ArrayList<Command> addSurfaceTrackingToProgram(ArrayList<Command> cmds, Side side, int plunge) {
        if (botMap.isEmpty()) {
            return cmds;
        }
        ArrayList<Command> tracked = new ArrayList<>();
        double x = 0;
        double y = 0;
        double height = heightAt(x, y);
        for (Command cmd : cmds) {
            if (cmd instanceof HomeXY) {
                x = 0;
                y = 0;
                height = heightAt(x, y);
            } else if (cmd instanceof Line) {
                Line line = (Line) cmd;
                x += line.getX();
                y += line.getY();
                double start = height;
                height = heightAt(x, y);
                double rise = height - start;
                boolean down = line.getX() == 0 && line.getY() == 0 && line.getZ() < 0;
                cmd = new Line(Unit.PULSES, line.getX(), line.getY(), line.getZ() + rise,
                        down ? plunge : line.getFeedRate());
            }
            tracked.add(cmd);
        }
        return tracked;
    }

    /** Surface height at (x, y), weighting each probed point by its inverse squared distance. */
    private static double heightAt(double x, double y) {
        double weights = 0;
        double sum = 0;
        for (Point3D point : botMap) {
            double distance2 = (point.getX() - x) * (point.getX() - x) + (point.getY() - y) * (point.getY() - y);
            if (distance2 == 0) {
                return point.getZ();
            }
            weights += 1 / distance2;
            sum += point.getZ() / distance2;
        }
        return sum / weights;
    }
}
