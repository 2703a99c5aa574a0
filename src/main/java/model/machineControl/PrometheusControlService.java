/*
 * Runs a command list on the machine in a JavaFX background task, over a new USB connection each
 * run, and stops early if the connection fails or the service is cancelled.
 */
package model.machineControl;

import com.zippyRobotics.zippyTalk.Board;
import com.zippyRobotics.zippyTalk.commands.Command;

import java.util.ArrayList;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Sends commands to Prometheus one by one until all are sent or the service
 * is cancelled; answers whether all were sent.
 */
public class PrometheusControlService extends Service<Boolean> {

    private ArrayList<Command> cmds;

    public PrometheusControlService(ArrayList<Command> cmds) {
        this.cmds = cmds;
    }

    public void setCmds(ArrayList<Command> cmds) {
        this.cmds = cmds;
    }

    @Override
    protected Task<Boolean> createTask() {
        // Captured when the task is made, so setCmds changes only later runs, not one in progress.
        final ArrayList<Command> toSend = cmds;
        return new Task<Boolean>() {
            @Override
            protected Boolean call() {
                Board machine = new Board();
                boolean isConnected = machine.openUSBConnection();
                int sent = 0;
                // Cancellation is checked only between commands.
                while (isConnected && sent < toSend.size() && !isCancelled()) {
                    machine.executeCommand(toSend.get(sent++));
                }
                machine.closeUSBConnection();
                // False if the connection failed or cancellation cut the run short; an empty list
                // gives true.
                return sent == toSend.size();
            }
        };
    }
}
