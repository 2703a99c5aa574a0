// Stand-in for the maker's zippyTalk library (not available here): sets the microstepping mode.
package com.zippyRobotics.zippyTalk.commands;

public class Microstep extends Command {

    public Microstep(byte mode) {
    }
}
