// Stand-in for the maker's zippyTalk library (not available here): homes the X and Y axes.
package com.zippyRobotics.zippyTalk.commands;

public class HomeXY extends Command {

    public HomeXY() {
    }

    public HomeXY(int feedRate) {
    }
}
