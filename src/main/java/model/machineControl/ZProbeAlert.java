/*
 * Shows a blocking confirmation dialog and returns the kind of button that ended it; showAndWait
 * needs the JavaFX application thread.
 */
package model.machineControl;

import java.util.concurrent.Callable;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Asks the user to attach the Z probe: Continue answers NEXT_FORWARD, Cancel
 * answers CANCEL_CLOSE.
 */
public class ZProbeAlert implements Callable<ButtonBar.ButtonData> {

    @Override
    public ButtonBar.ButtonData call() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Attach the Z probe, then press Continue to probe the board.",
                new ButtonType("Continue", ButtonBar.ButtonData.NEXT_FORWARD), ButtonType.CANCEL);
        alert.setHeaderText("Attach the Z probe");
        // Closing the dialog without a button counts as Cancel, so the caller sees only
        // NEXT_FORWARD or CANCEL_CLOSE.
        return alert.showAndWait().orElse(ButtonType.CANCEL).getButtonData();
    }
}
