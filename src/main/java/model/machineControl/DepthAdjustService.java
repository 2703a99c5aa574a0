package model.machineControl;

import com.zippyRobotics.zippyTalk.Board;
import com.zippyRobotics.zippyTalk.commands.EnergizeCoils;
import com.zippyRobotics.zippyTalk.commands.RetractZ;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * After a cut too shallow: raises the spindle, turns the coils off and
 * answers the next deeper cut depth (the deepest stays).
 */
public class DepthAdjustService extends Service<Double> {

    @Override
    protected Task<Double> createTask() {
        return new Task<Double>() {
            @Override
            protected Double call() {
                Board machine = new Board();
                machine.openUSBConnection();
                machine.executeCommand(new RetractZ());
                machine.executeCommand(new EnergizeCoils(false));
                machine.closeUSBConnection();
                List<Double> depths = MachineControl.getDepths();
                int next = depths.indexOf(MachineControl.getCutDepth()) + 1;
                return depths.get(Math.min(next, depths.size() - 1));
            }
        };
    }
}
