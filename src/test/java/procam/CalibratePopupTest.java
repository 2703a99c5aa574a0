/*
 * Drives the calibration popup through the running app and checks the mill head that head() reads
 * back from the Board's last printed position. Helpers find buttons and value rows by their
 * visible text. After each click, the test waits for the jog box to be enabled again before it
 * reads the head. The tests cover closing the popup, jogging, going to a setpoint, and storing a
 * point that a newly built popup still shows.
 */
package procam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zippyRobotics.zippyTalk.Board;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import view.popup.CalibratePopup;

class CalibratePopupTest extends ProCamTest {

    @BeforeEach
    void openPopup() {
        clickOn("Calibrate");
    }

    /** Clicks, then waits until the popup has sent its commands. */
    void click(Node node) throws Exception {
        clickOn(node);
        // If head() were read before this wait, it could return the position from before the
        // click's commands ran.
        waitUntil(() -> !lookup("MOVE TOOL X/Y").query().isDisabled());
    }

    /** The labeled node with that text inside the box titled box (a popup's "TOP" or "BOTTOM"). */
    static Labeled find(Node root, String box, String text) {
        // Going up from the box title to its parent keeps the search inside one box, because the
        // same text, such as "Go To Point 1 Setpt.", appears under both TOP and BOTTOM.
        return labeled(labeled(root, box).getParent(), text);
    }

    static Labeled labeled(Node root, String text) {
        // Searches every descendant and takes the first exact text match; get() throws
        // NoSuchElementException when nothing matches.
        return (Labeled) root.lookupAll("*").stream()
                .filter(n -> n instanceof Labeled && text.equals(((Labeled) n).getText())).findFirst().get();
    }

    /** The jog button in the box titled box, showing image turned by rotate degrees. */
    Button jog(String box, String image, double rotate) {
        // Matches the end of the image URL and the exact rotate angle, so one arrow image at 90
        // and at 270 gives two different buttons.
        return from(lookup(box).query().getParent()).lookup((Button b) -> b.getGraphic() instanceof ImageView
                && ((ImageView) b.getGraphic()).getImage().getUrl().endsWith(image)
                && b.getGraphic().getRotate() == rotate).query();
    }

    String current(String axis) {
        HBox row = (HBox) lookup("Current x: ").query().getParent();
        // Index 1 of the row holds the x value and index 3 the y value; any axis other than "x"
        // gives y.
        return ((Label) row.getChildren().get(axis.equals("x") ? 1 : 3)).getText();
    }

    /** The x and y values shown for point n in the box titled box. */
    static String[] setpoint(Node root, String box, int n) {
        HBox row = (HBox) find(root, box, "point " + n + " setpoint x:").getParent();
        return new String[] {((Label) row.getChildren().get(1)).getText(), ((Label) row.getChildren().get(3)).getText()};
    }

    @Test
    void opensFromMainWindowAndCloses() {
        assertTrue(lookup("Calibration and Settings").query().isVisible());
        clickOn("Close");
        assertFalse(lookup("Calibration and Settings").query().getParent().getParent().isVisible());
    }

    @Test
    void jogsMoveTheMillAndCurrentPosition() throws Exception {
        Node popup = lookup("Calibration and Settings").query().getParent();
        click(find(popup, "TOP", "Go To Point 1 Setpt."));
        double[] start = head();
        click(jog("MOVE TOOL X/Y", "three_arrow.png", 90));
        click(jog("MOVE TOOL X/Y", "two_arrow.png", 90));
        click(jog("MOVE TOOL X/Y", "one_arrow.png", 270));
        click(jog("MOVE TOOL X/Y", "three_arrow.png", 180));
        click(jog("MOVE TOOL X/Y", "two_arrow.png", 0));
        click(jog("MOVE TOOL X/Y", "one_arrow.png", 0));
        click(jog("MOVE TOOL Z", "one_arrow.png", 0));
        click(jog("MOVE TOOL Z", "two_arrow.png", 180));
        double[] moved = head();
        // The totals fit X/Y steps of 800, 80 and 8 pulses, with 90 adding and 270 subtracting on
        // x and 0 adding and 180 subtracting on y. That gives 800 + 80 - 8 = 872 on x and -800 +
        // 80 + 8 = -712 on y, while Z adds 24 and then takes 240 off.
        assertArrayEquals(new double[] {start[0] + 872, start[1] - 712, start[2] + 24 - 240}, moved);
        // The row shows whole pulses, so the head's double is cut to an int before the compare.
        assertEquals(String.valueOf((int) moved[0]), current("x"));
        assertEquals(String.valueOf((int) moved[1]), current("y"));
        Button retract = (Button) labeled(lookup("Current x: ").query().getParent(), "Retract Spindle");
        // Board.executeCommand locks Board.class, so holding the lock keeps this Z jog from
        // finishing. Plain clickOn is used here because click would wait for a move that cannot
        // run while the lock is held.
        synchronized (Board.class) {
            clickOn(jog("MOVE TOOL Z", "one_arrow.png", 180));
            assertTrue(retract.isDisabled());
        }
        waitUntil(() -> !retract.isDisabled());
        click(retract);
        // 12000 is the height the Board sets on RetractZ.
        assertEquals(12000, head()[2]);
    }

    @Test
    void goToPointHomesAndMovesToTheSetpoint() throws Exception {
        Node popup = lookup("Calibration and Settings").query().getParent();
        click(find(popup, "BOTTOM", "Go To Point 2 Setpt."));
        assertArrayEquals(setpoint(popup, "BOTTOM", 2), new String[] {current("x"), current("y")});
        assertEquals(Double.parseDouble(current("x")), head()[0]);
        assertEquals(Double.parseDouble(current("y")), head()[1]);
    }

    @Test
    void storedPointIsKeptAfterRestart() throws Exception {
        Node popup = lookup("Calibration and Settings").query().getParent();
        click(find(popup, "BOTTOM", "Go To Point 1 Setpt."));
        click(jog("MOVE TOOL X/Y", "two_arrow.png", 90));
        click(find(popup, "BOTTOM", "Store current location as Point 3"));
        String[] stored = {current("x"), current("y")};
        assertArrayEquals(stored, setpoint(popup, "BOTTOM", 3));
        // A newly built CalibratePopup shows the same point 3, so the value outlives the popup
        // that stored it.
        assertArrayEquals(stored, setpoint(new CalibratePopup().getPopup(), "BOTTOM", 3));
    }
}
