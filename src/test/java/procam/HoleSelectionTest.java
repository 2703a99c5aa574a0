/*
 * Exercises registration holes in the running app. It picks two drill holes in select mode, walks
 * the mill to them through the locate panel and stores their measured positions. It then checks
 * how Transform maps board points to machine pulses.
 */
package procam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zippyRobotics.zippyTalk.commands.Line;

import excellon.Hole;

import gerber.graphicsobjects.cam.LayerName;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.paint.Color;

import model.machineControl.Transform;

import org.junit.jupiter.api.Test;

import view.SelectionHole;

class HoleSelectionTest extends ProCamTest {

    SelectionHole hole(double x, double y) {
        // Hole (x, y) is drawn at (10x, -10y), so hole(5, 5) is the circle centered at (50, -50);
        // centers are compared exactly.
        return lookup((SelectionHole h) -> h.getCenterX() == x * 10 && h.getCenterY() == -y * 10).query();
    }

    /**
     * The mode button toggles, so it is clicked once before the holes and once after.
     */
    void select(double[]... holes) {
        clickOn("Hole Select Mode");
        for (double[] at : holes) {
            clickOn(hole(at[0], at[1]));
        }
        clickOn("Hole Select Mode");
    }

    /** Clicks a button of the locate panel and waits until the mill got its commands. */
    void click(String button) throws Exception {
        clickOn(button);
        waitUntil(() -> !lookup("Done").query().getParent().isDisabled());
    }

    boolean disabled(String button) {
        return lookup(button).query().isDisabled();
    }

    @Test
    void selectModeMarksUpToTwoHolesAndEnablesLocate() {
        Node message = lookup("Click two holes for front-to-back registration.").query();
        clickOn("Hole Select Mode");
        assertTrue(message.isVisible());
        assertEquals(Cursor.CROSSHAIR, lookup("Hole Select Mode").query().getParent().getCursor());
        clickOn(hole(5, 5));
        clickOn("Hole Select Mode");
        assertFalse(message.isVisible());
        // With one selected hole, Locate Holes stays disabled.
        assertTrue(disabled("Locate Holes"));

        select(new double[] {5, 5}, new double[] {25, 15}, new double[] {25, 5});
        // Three clicks mark only two holes: (25, 15) turns orange while (25, 5) stays black.
        assertEquals(Color.ORANGE, hole(25, 15).getFill());
        assertEquals(Color.BLACK, hole(25, 5).getFill());
        assertFalse(disabled("Locate Holes"));
    }

    @Test
    void locatedHolesPlaceTheBoard() throws Exception {
        select(new double[] {5, 5}, new double[] {25, 15});
        clickOn("Locate Holes");
        Node panel = ProCam.getLocateHolePanel().getStackpane();
        assertTrue(panel.isVisible());
        // The machine position of board point (5, 5) before locating is the baseline for the
        // checks below.
        Point2D first = Transform.toMachine(5, 5);
        click("Go To Hole 1");
        assertEquals(Math.round(first.getX()), head()[0]);
        click("+X 0.1 mm");
        click("+Y 0.1 mm");
        click("Store Hole 1");
        click("Go To Hole 2");
        click("-X 0.1 mm");
        click("Store Hole 2");
        clickOn("Done");
        assertFalse(panel.isVisible());
        assertTrue(disabled("Locate Holes"));
        Point2D located = Transform.toMachine(5, 5);
        // Hole 1 was stored after +X and +Y moves of 0.1 mm, which is 8 pulses each, so the same
        // board point now maps 8 pulses further on both axes.
        assertEquals(Math.round(first.getX()) + 8, located.getX(), 1e-6);
        assertEquals(Math.round(first.getY()) + 8, located.getY(), 1e-6);
    }

    @Test
    void twoMeasuredHolesTurnAndShiftTheBoard() {
        // the sample board is 26 mm wide; turned over, then turned 90 degrees and shifted to (5000, 1000)
        Transform.setLocatedHoles(new Hole(5, 5, 1), new Point2D(5000 - 400, 1000 + 1680),
                new Hole(25, 15, 1), new Point2D(5000 - 1200, 1000 + 80));
        // Element 2 comes after the two leading HomeXY commands and is the placing move, which
        // even an empty program gets.
        Line origin = (Line) Transform.transformMillProgram(new ArrayList<>(), LayerName.BOTTOM).get(2);
        assertEquals(5000, origin.getX(), 1e-6);
        // The board width of 26 mm at 80 pulses per mm adds 2080, giving 3080.
        assertEquals(1000 + 26 * 80, origin.getY(), 1e-6);
    }
}
