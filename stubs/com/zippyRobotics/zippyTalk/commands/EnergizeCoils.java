// Stand-in for the maker's zippyTalk library (not available here): turns the motor coils on or off.
package com.zippyRobotics.zippyTalk.commands;

public class EnergizeCoils extends Command {

    public EnergizeCoils(boolean on) {
    }
}
