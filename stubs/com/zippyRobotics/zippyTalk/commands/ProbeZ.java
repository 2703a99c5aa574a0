// Stand-in for the maker's zippyTalk library (not available here): lowers Z until the probe touches.
package com.zippyRobotics.zippyTalk.commands;

import java.nio.ByteBuffer;

public class ProbeZ extends Command {

    public ProbeZ(int plungeRate) {
    }

    /** The pulses travelled down, as the board answers them. */
    public static int dataToInt(byte[] data) {
        return ByteBuffer.wrap(data).getInt();
    }
}
