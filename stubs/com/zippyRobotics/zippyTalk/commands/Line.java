// Stand-in for the maker's zippyTalk library (not available here): a straight move relative to the head.
package com.zippyRobotics.zippyTalk.commands;

public class Line extends Command {

    private final double x;
    private final double y;
    private final double z;
    private final double feedRate;

    public Line(Unit unit, double x, double y, double z, double feedRate) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.feedRate = feedRate;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getFeedRate() {
        return feedRate;
    }

    @Override
    public String toString() {
        return "Line(" + x + ", " + y + ", " + z + ", " + feedRate + ")";
    }
}
