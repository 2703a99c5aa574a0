// Stand-in for the maker's zippyTalk library (not available here): the unit of a move.
package com.zippyRobotics.zippyTalk.commands;

public enum Unit {
    PULSES
}
