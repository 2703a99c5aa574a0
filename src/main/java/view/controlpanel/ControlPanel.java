/*
 * Keeps the milling steps as sub-panels and shows one at a time, switching when a step's arrow
 * buttons report a new step number.
 */
package view.controlpanel;

import java.util.ArrayList;

import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import model.machineControl.Bit;

/**
 * Shows one milling step at a time; here the bottom layer step.
 */
public class ControlPanel extends StackPane {

    private final ArrayList<SubPanel> steps = new ArrayList<>();

    public ControlPanel() {
        setStyle("-fx-background-color: #333333");
        BotSubPanel botSubPanel = new BotSubPanel(new Callback<Integer, Void>() {
            @Override
            public Void call(Integer step) {
                // Step numbers are 1-based, so with one step an arrow's 0 or 2 is ignored and the
                // panel stays.
                if (step >= 1 && step <= steps.size()) {
                    getChildren().setAll(steps.get(step - 1));
                }
                return null;
            }
        });
        botSubPanel.setBit(Bit.BOT_ISOLATION);
        steps.add(botSubPanel);
        getChildren().add(botSubPanel);
    }
}
