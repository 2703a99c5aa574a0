/*
 * Draws one drill hole as a circle, scaled from mm to view units, and lets the user pick up to two
 * holes for registration. The selectable flag and the selection list are static and shared by all
 * holes.
 */
package view;

import excellon.Hole;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A drill hole drawn in the workspace. While holes are selectable, a click
 * selects and marks it, two at the most.
 */
public class SelectionHole extends Circle {

    private static boolean selectable;
    private static final ArrayList<SelectionHole> selectedList = new ArrayList<>();

    final Hole hole;

    public SelectionHole(Hole hole, double scale) {
        // Y is negated because design y grows upward while screen y grows downward; the radius is
        // half the scaled diameter.
        super(hole.getX() * scale, -hole.getY() * scale, hole.getDiameter() * scale / 2, Color.BLACK);
        this.hole = hole;
        setStroke(Color.ORANGE);
        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Ignored while not selectable, once two holes are picked, or on a hole already
                // picked; the list keeps click order.
                if (selectable && selectedList.size() < 2 && !selectedList.contains(SelectionHole.this)) {
                    selectedList.add(SelectionHole.this);
                    setFill(Color.ORANGE);
                }
            }
        });
    }

    public static void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
    }

    /**
     * Resets each picked hole's fill before emptying the list, so the marks go with the selection.
     */
    public static void clearSelectedList() {
        for (SelectionHole selected : selectedList) {
            selected.setFill(Color.BLACK);
        }
        selectedList.clear();
    }

    /**
     * Returns the live list itself, in click order.
     */
    public static ArrayList<SelectionHole> getSelectedlist() {
        return selectedList;
    }
}
