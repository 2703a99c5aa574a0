// Stand-in for the maker's zippyTalk library (not available here): raises Z to its top.
package com.zippyRobotics.zippyTalk.commands;

public class RetractZ extends Command {

    public RetractZ() {
    }

    public RetractZ(int rate) {
    }
}
