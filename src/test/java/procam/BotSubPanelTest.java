/*
 * Drives the bottom-side panel through the UI and checks the commands recorded in the board log.
 * Each helper notes the log size before clicking, waits for the UI to settle, then reads only the
 * lines logged since that mark. The tests cover four things: the checklist gating, whether the
 * probe points cover the board, whether milling cuts at the chosen depth along the probed surface,
 * and what each abort leaves behind.
 */
package procam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zippyRobotics.zippyTalk.Board;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.ImageView;

import model.machineControl.Transform;

import org.junit.jupiter.api.Test;

class BotSubPanelTest extends ProCamTest {

    static final String[] CHECKLIST = {"Board is secure, over sacrificial layer.",
        "Install a 1/32\" end mill for bottom isolation", "Wear safety glasses and hearing protection."};

    void tickChecklist() {
        for (String check : CHECKLIST) {
            clickOn(check);
        }
    }

    boolean disabled(String button) {
        return lookup(button).query().isDisabled();
    }

    boolean checkmarkShown() {
        return lookup((ImageView v) -> v.getImage().getUrl().endsWith("checkmark.png")).query().getParent().isVisible();
    }

    double depth() {
        return (Double) ((ChoiceBox<?>) lookup(".choice-box").query()).getValue();
    }

    /** Probes, answering the alert; gives where each probe touched the surface. */
    List<double[]> probe(String answer) throws Exception {
        // Lines logged before this mark belong to earlier actions and are left out.
        int mark = board.size();
        clickOn("Probe");
        answerProbeAlert(answer);
        // Waits until Probe is enabled again before reading the probe lines.
        waitUntil(() -> !disabled("Probe"));
        return since(mark).stream().filter(l -> l.startsWith("Board: ProbeZ"))
                .map(ProCamTest::position).collect(Collectors.toList());
    }

    List<String> mill() throws Exception {
        int mark = board.size();
        clickOn("Mill Bottom");
        waitUntil(this::checkmarkShown);
        return since(mark);
    }

    /** Starts milling while the mill is busy, aborts, and gives what the mill got after. */
    List<String> millAndAbort(String abort, String lastCommand) throws Exception {
        int mark = board.size();
        synchronized (Board.class) {
            clickOn("Mill Bottom");
            clickOn(abort);
        }
        // Waits for the command that should end the abort sequence.
        waitUntil(() -> since(mark).stream().anyMatch(l -> l.contains(lastCommand)));
        // Gives any later commands time to reach the log, so the size checks would catch them.
        Thread.sleep(300);
        return since(mark);
    }

    /** Height of the plane through three probed points. */
    static double surface(List<double[]> probed, double x, double y) {
        // Uses probe points 1, 2 and the last one; their x, y must not be collinear, or nz is
        // zero.
        double[] a = probed.get(1);
        double[] b = probed.get(2);
        double[] c = probed.get(probed.size() - 1);
        // (nx, ny, nz) is the cross product of b − a and c − a, the normal of the plane. For
        // example, with a = (0,0,0), b = (1,0,0) and c = (0,1,1), the normal is (0, −1, 1), so the
        // height at (0, 1) is 1.
        double nx = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
        double ny = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
        double nz = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        return a[2] - (nx * (x - a[0]) + ny * (y - a[1])) / nz;
    }

    @Test
    void probeAndMillWaitForTheChecklist() {
        for (String check : CHECKLIST) {
            assertTrue(disabled("Probe") && disabled("Mill Bottom"));
            clickOn(check);
        }
        assertFalse(disabled("Probe") || disabled("Mill Bottom"));
    }

    @Test
    void probeCoversTheBoardAndCancelProbesNothing() throws Exception {
        tickChecklist();
        // Cancelling the alert must send no ProbeZ at all.
        assertTrue(probe("Cancel").isEmpty());
        List<double[]> probed = probe("Continue").subList(1, 13);
        // These are the corners of the 26 × 18 mm board. Some probe must lie at or below-left of
        // each corner's machine position, and some at or above-right of it.
        for (double[] corner : new double[][] {{0, 0}, {26, 0}, {0, 18}, {26, 18}}) {
            Point2D at = Transform.toMachine(corner[0], corner[1]);
            assertTrue(probed.stream().anyMatch(p -> p[0] <= at.getX() && p[1] <= at.getY()));
            assertTrue(probed.stream().anyMatch(p -> p[0] >= at.getX() && p[1] >= at.getY()));
        }
    }

    @Test
    void millCutsRoundEveryFeatureAtDepthFollowingTheSurface() throws Exception {
        tickChecklist();
        List<double[]> probed = probe("Continue");
        // The depth in pulses, at 240 per mm; for example 0.1 mm gives 24, so each plunge is
        // −424.0.
        long depth = Math.round(depth() * 240);
        Point2D origin = Transform.toMachine(0, 0);
        List<String> sent = mill();
        // The third line is the move to the design origin, after the two homing commands.
        assertEquals(Math.round(origin.getX()), position(sent.get(2))[0]);
        assertEquals(Math.round(origin.getY()), position(sent.get(2))[1]);
        // There is one plunge per contour, so the design must give exactly three contours.
        assertEquals(3, sent.stream().filter(l -> l.startsWith("Board: Line(0.0, 0.0, -" + (400 + depth) + ".0,")).count());
        double[] depths = sent.stream().map(ProCamTest::position)
                .mapToDouble(p -> surface(probed, p[0], p[1]) - p[2]).filter(d -> d > 0).toArray();
        assertTrue(depths.length > 100);
        double mean = Arrays.stream(depths).average().getAsDouble();
        // The mean depth must be near the chosen depth, and every cut near the mean, so the
        // cutting follows the surface.
        assertEquals(depth, mean, 8);
        for (double cut : depths) {
            assertEquals(mean, cut, 3);
        }
    }

    @Test
    void abortsStopTheMilling() throws Exception {
        tickChecklist();
        List<String> sent = millAndAbort("Abort: Bit Broke", "EnergizeCoils");
        // The broken-bit abort must stop the milling within a few commands, end homed at 0, 0, and
        // raise the spindle.
        assertTrue(sent.size() <= 5);
        assertEquals(List.of(0.0, 0.0), List.of(head()[0], head()[1]));
        assertTrue(sent.stream().anyMatch(l -> l.startsWith("Board: RetractZ")));

        double shallow = depth();
        assertTrue(millAndAbort("Abort: Cut Too Shallow", "EnergizeCoils").size() <= 3);
        // The next deeper depth arrives after the abort, so the test waits for the choice box to
        // show it.
        waitUntil(() -> depth() > shallow);
        long deeper = Math.round(depth() * 240);
        // The next milling plunges by the new, deeper depth.
        assertEquals(3, mill().stream().filter(l -> l.startsWith("Board: Line(0.0, 0.0, -" + (400 + deeper) + ".0,")).count());

        sent = millAndAbort("Abort", "HomeXY");
        // A plain abort must let only the first homing command through and must not show the
        // finished checkmark.
        assertEquals(1, sent.size());
        assertFalse(checkmarkShown());
    }

    @Test
    void retractSpindleRaisesTheSpindle() throws Exception {
        int mark = board.size();
        clickOn("Retract Spindle");
        // Retract Spindle logs two lines, and the first must be RetractZ.
        waitUntil(() -> since(mark).size() == 2);
        assertTrue(since(mark).get(0).startsWith("Board: RetractZ"));
    }
}
