package model.machineControl;

import com.zippyRobotics.zippyTalk.Board;
import com.zippyRobotics.zippyTalk.commands.EnergizeCoils;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.RetractZ;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * After a broken bit: raises the spindle and homes X/Y so that the bit can be
 * changed, then turns the coils off.
 */
public class BrokenBitService extends Service<Void> {

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() {
                Board machine = new Board();
                machine.openUSBConnection();
                machine.executeCommand(new RetractZ());
                machine.executeCommand(new HomeXY());
                machine.executeCommand(new HomeXY(800));
                machine.executeCommand(new EnergizeCoils(false));
                machine.closeUSBConnection();
                return null;
            }
        };
    }
}
