/*
 * Runs ZMappingService against the mill and checks the height grid it returns and the commands
 * printed along the way, including both ways to cancel. probe starts the service on the FX thread,
 * answers its alert and waits up to 20 seconds for the result.
 */
package procam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zippyRobotics.zippyTalk.Board;

import excellon.Hole;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.geometry.Point3D;

import model.machineControl.ZMappingService;

import org.junit.jupiter.api.Test;

class ZMappingServiceTest extends ProCamTest {

    ArrayList<Point3D> probe(ZMappingService service, String answer) throws Exception {
        CompletableFuture<ArrayList<Point3D>> probed = new CompletableFuture<>();
        interact(() -> {
            // The handler is set before start so a quick success cannot be missed.
            service.setOnSucceeded(event -> probed.complete(service.getValue()));
            service.start();
        });
        answerProbeAlert(answer);
        return probed.get(20, TimeUnit.SECONDS);
    }

    @Test
    void continueProbesEachGridPointForItsSurfaceHeight() throws Exception {
        int mark = board.size();
        ArrayList<Point3D> points = probe(new ZMappingService(2000, 1600, 400, 3, 2, 2400, 2400, 400), "Continue");
        List<double[]> probed = since(mark).stream().filter(l -> l.startsWith("Board: ProbeZ"))
                .map(ProCamTest::position).collect(Collectors.toList());
        // There is one ProbeZ for the reference and one for each point of the 3 by 2 grid: 7
        // probes and 6 points.
        assertEquals(7, probed.size());
        assertEquals(6, points.size());
        double[] reference = probed.get(0);
        for (int i = 0; i < points.size(); i++) {
            double[] at = probed.get(i + 1);
            // Each point's z is its probed height minus the reference probe's height.
            assertEquals(new Point3D(at[0], at[1], at[2] - reference[2]), points.get(i));
        }
        assertEquals(new Point3D(2000, 1600, points.get(0).getZ()), points.get(0));
        // Index 3 is (2800, 2000), not (2000, 2000), because the second row runs back from the far
        // end in 400-pulse steps from (2000, 1600).
        assertEquals(new Point3D(2800, 2000, points.get(3).getZ()), points.get(3));
    }

    @Test
    void boardGridCoversTheTurnedBoard() throws Exception {
        ArrayList<Hole> holes = new ArrayList<>(List.of(new Hole(20, 15, 0)));
        ArrayList<Point3D> points = probe(new ZMappingService(holes, 5, 10, 90, 5, 2400, 2400, 400), "Continue");
        Set<String> grid = points.stream().map(p -> p.getX() + "," + p.getY()).collect(Collectors.toSet());
        // The grid is two columns by three rows, 400 pulses apart, starting at (1200, 1200).
        assertEquals(Set.of("1200.0,1200.0", "1600.0,1200.0", "1200.0,1600.0", "1600.0,1600.0",
                "1200.0,2000.0", "1600.0,2000.0"), grid);
    }

    @Test
    void cancelOnTheAlertProbesNothing() throws Exception {
        int mark = board.size();
        assertTrue(probe(new ZMappingService(2000, 1600, 400, 3, 2, 2400, 2400, 400), "Cancel").isEmpty());
        // Cancel on the alert sends neither a move nor a probe.
        assertTrue(since(mark).stream().noneMatch(l -> l.contains("ProbeZ") || l.contains("Line")));
    }

    @Test
    void cancelWhileProbingTurnsTheCoilsOff() throws Exception {
        ZMappingService service = new ZMappingService(2000, 1600, 400, 3, 2, 2400, 2400, 400);
        interact(service::start);
        int mark;
        // Board.executeCommand locks Board.class, so no command can finish until the alert is
        // answered and the cancel is sent.
        synchronized (Board.class) {
            mark = board.size();
            answerProbeAlert("Continue");
            interact(service::cancel);
        }
        waitUntil(() -> since(mark).size() > 12 && board.get(board.size() - 1).startsWith("Board: Microstep"));
        // The run ends with EnergizeCoils and then Microstep as the last two printed commands.
        assertTrue(since(mark).get(since(mark).size() - 2).startsWith("Board: EnergizeCoils"));
    }
}
