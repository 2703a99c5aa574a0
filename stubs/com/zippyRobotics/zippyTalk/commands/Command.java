// Stand-in for the maker's zippyTalk library (not available here): a command sent to the mill.
package com.zippyRobotics.zippyTalk.commands;

public abstract class Command {

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
