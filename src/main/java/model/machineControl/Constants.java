/*
 * Holds the pulse scales and reads and writes three calibration points per board side, stored as
 * pulse counts under fixed keys in this package's user Preferences node. Getters fall back to
 * built-in defaults until a point is saved, and they read the store on each call, so the next read
 * sees a saved point.
 */
package model.machineControl;

import java.util.prefs.Preferences;

/**
 * Machine constants, and the calibration points (in pulses from home) that
 * are kept in the user's preferences.
 */
public class Constants {

    /** X and Y pulses per mm. */
    public static final int PULSES_PER_MM = 80;
    /** Z pulses per mm. */
    public static final int Z_PULSES_PER_MM = 240;

    /**
     * One node is shared by every getter and setter; each point and side has an X key and a Y key.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(Constants.class);

    /**
     * The default of 1600 pulses is 20 mm at 80 pulses per mm; the defaults put point 1 at (20,
     * 10) mm, point 2 at (150, 10) mm and point 3 at (10, 50) mm.
     */
    public static int getPoint1XTopInt() {
        return PREFS.getInt("point1XTop", 1600);
    }

    public static int getPoint1YTopInt() {
        return PREFS.getInt("point1YTop", 800);
    }

    public static int getPoint2XTopInt() {
        return PREFS.getInt("point2XTop", 12000);
    }

    public static int getPoint2YTopInt() {
        return PREFS.getInt("point2YTop", 800);
    }

    public static int getPoint3XTopInt() {
        return PREFS.getInt("point3XTop", 800);
    }

    public static int getPoint3YTopInt() {
        return PREFS.getInt("point3YTop", 4000);
    }

    /**
     * Transform takes the line from bottom point 1 to point 2 as a board edge and drops a
     * perpendicular through point 3 to find the corner.
     */
    public static int getPoint1XBotInt() {
        return PREFS.getInt("point1XBot", 1600);
    }

    public static int getPoint1YBotInt() {
        return PREFS.getInt("point1YBot", 800);
    }

    public static int getPoint2XBotInt() {
        return PREFS.getInt("point2XBot", 12000);
    }

    public static int getPoint2YBotInt() {
        return PREFS.getInt("point2YBot", 800);
    }

    public static int getPoint3XBotInt() {
        return PREFS.getInt("point3XBot", 800);
    }

    public static int getPoint3YBotInt() {
        return PREFS.getInt("point3YBot", 4000);
    }

    /**
     * X and Y are written as a pair, under the keys the matching getters read.
     */
    public static void saveCalibrationPoint1TopPrefs(int x, int y) {
        PREFS.putInt("point1XTop", x);
        PREFS.putInt("point1YTop", y);
    }

    public static void saveCalibrationPoint2TopPrefs(int x, int y) {
        PREFS.putInt("point2XTop", x);
        PREFS.putInt("point2YTop", y);
    }

    public static void saveCalibrationPoint3TopPrefs(int x, int y) {
        PREFS.putInt("point3XTop", x);
        PREFS.putInt("point3YTop", y);
    }

    public static void saveCalibrationPoint1BotPrefs(int x, int y) {
        PREFS.putInt("point1XBot", x);
        PREFS.putInt("point1YBot", y);
    }

    public static void saveCalibrationPoint2BotPrefs(int x, int y) {
        PREFS.putInt("point2XBot", x);
        PREFS.putInt("point2YBot", y);
    }

    public static void saveCalibrationPoint3BotPrefs(int x, int y) {
        PREFS.putInt("point3XBot", x);
        PREFS.putInt("point3YBot", y);
    }
}
