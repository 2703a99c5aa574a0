package procam;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import model.machineControl.Constants;

import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Starts ProCam on the sample board, and reads what the stand-in Board prints for each command. */
abstract class ProCamTest extends FxRobot {

    /**
     * Synchronized because the Board prints from service threads while tests read.
     */
    static final List<String> board = Collections.synchronizedList(new ArrayList<>());

    static {
        // Only println(String) is overridden, so other print calls are not recorded.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("Board: ")) {
                    board.add(line);
                }
                super.println(line);
            }
        });
    }

    @BeforeEach
    void startProCam() throws Exception {
        // Cleared so calibration points saved by one test do not carry into the next.
        Preferences.userNodeForPackage(Constants.class).clear();
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(ProCam.class,
                "src/test/resources/sample/bottom.gbr", "src/test/resources/sample/board.drl");
    }

    /** The lines the Board printed since the mark. */
    static List<String> since(int mark) {
        synchronized (board) {
            // Copied under the lock, because a subList view breaks if a line is added while it is
            // read.
            return new ArrayList<>(board.subList(mark, board.size()));
        }
    }

    /** The head's position (x, y, z pulses) that a printed line ends with. */
    static double[] position(String line) {
        // Reads the text between the last '(' and the closing ')'.
        String[] xyz = line.substring(line.lastIndexOf('(') + 1, line.length() - 1).split(", ");
        return new double[] {Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])};
    }

    static double[] head() {
        // The last printed line, so this is only the head's position while nothing else prints
        // after it.
        return position(board.get(board.size() - 1));
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Presses a button of the Z probe alert once it shows. */
    void answerProbeAlert(String button) throws Exception {
        waitUntil(() -> lookup(button).tryQuery().isPresent());
        clickOn(button);
    }
}
