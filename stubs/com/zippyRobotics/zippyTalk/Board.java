// Stand-in for the maker's zippyTalk Board and the Prometheus mill behind it (neither is available here).
// It simulates one head position, in pulses, for the whole program, and a board surface for ProbeZ.
package com.zippyRobotics.zippyTalk;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.ProbeZ;
import com.zippyRobotics.zippyTalk.commands.RetractZ;

import java.nio.ByteBuffer;

public class Board {

    /** Where RetractZ raises the head to. */
    private static final double Z_TOP = 12000;
    /** The board surface: a fixed, slightly tilted plane z = 2400 + 0.004 x - 0.002 y. */
    private static final double SURFACE_Z = 2400;
    private static final double SLOPE_X = 0.004;
    private static final double SLOPE_Y = -0.002;

    private static double x;
    private static double y;
    private static double z = Z_TOP;

    public boolean openUSBConnection() {
        return true;
    }

    public byte[] executeCommand(Command command) {
        synchronized (Board.class) {
            int travelled = 0;
            if (command instanceof HomeXY) {
                x = 0;
                y = 0;
            } else if (command instanceof RetractZ) {
                z = Z_TOP;
            } else if (command instanceof Line) {
                Line line = (Line) command;
                x += line.getX();
                y += line.getY();
                z += line.getZ();
            } else if (command instanceof ProbeZ) {
                travelled = (int) Math.round(z - (SURFACE_Z + SLOPE_X * x + SLOPE_Y * y));
                z -= travelled;
            }
            System.out.println("Board: " + command + " -> (" + x + ", " + y + ", " + z + ")");
            return ByteBuffer.allocate(4).putInt(travelled).array();
        }
    }

    public void closeUSBConnection() {
    }
}
