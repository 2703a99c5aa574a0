/*
 * Builds the controls shared by every milling step panel: a title, a cut-depth chooser tied to the
 * global cut depth in MachineControl, machine buttons and left/right arrows. The constructor wires
 * these controls but adds none of them to the panel itself, so a subclass must place them. The
 * arrows only report stepNum minus or plus one to the owner's callback, which decides whether the
 * step changes.
 */
package view.controlpanel;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.EnergizeCoils;
import com.zippyRobotics.zippyTalk.commands.RetractZ;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import model.machineControl.MachineControl;
import model.machineControl.PrometheusControlService;

/**
 * The parts that every step of the control panel shares.
 */
public abstract class SubPanel extends VBox {

    protected Label titleL = new Label();
    protected ChoiceBox<Double> depthChoiceBox
            = new ChoiceBox<>(FXCollections.observableArrayList(MachineControl.getDepths()));
    protected HBox depthHB = new HBox(10, new Label("Cut depth (mm):"), depthChoiceBox);
    protected Button retractSpindleB = new Button("Retract Spindle");
    protected Button probeB = new Button("Probe");
    protected Button startB = new Button();
    protected Button abortBreakageB = new Button("Abort: Bit Broke");
    protected Button abortShallowB = new Button("Abort: Cut Too Shallow");
    protected Button abortGeneralB = new Button("Abort");
    protected HBox buttonStepBox = new HBox(10, startB, abortBreakageB, abortShallowB);
    protected HBox checkHB;
    protected Button leftArrow = new Button("<");
    protected Button rightArrow = new Button(">");
    /**
     * 1-based position of this panel among the steps; the arrow buttons subtract or add one to it.
     */
    protected int stepNum = 1;
    protected int totalNumSteps = 1;

    public SubPanel(Callback<Integer, Void> arrowCallback) {
        super(10);
        setPadding(new Insets(15));
        titleL.setTextFill(Color.WHITE);
        ((Label) depthHB.getChildren().get(0)).setTextFill(Color.WHITE);
        // Preselects the current global depth before the listener is attached, so this selection
        // does not call setCutDepth back.
        depthChoiceBox.getSelectionModel().select(MachineControl.getCutDepth());
        depthChoiceBox.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldDepth, Double depth) {
                // Every later change in the box is pushed to the static MachineControl setting, so
                // all step panels share one depth.
                MachineControl.setCutDepth(depth);
            }
        });

        retractSpindleB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Retracts Z first and then turns the coils off, sent in that order as one batch
                // to a new service.
                ArrayList<Command> cmds = new ArrayList<>();
                cmds.add(new RetractZ());
                cmds.add(new EnergizeCoils(false));
                new PrometheusControlService(cmds).start();
            }
        });

        // The probe and abort buttons start disabled; nothing in this constructor enables them.
        probeB.setDisable(true);
        abortBreakageB.setDisable(true);
        abortShallowB.setDisable(true);
        abortGeneralB.setDisable(true);

        leftArrow.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // With stepNum 1 this sends 0, which the callback must reject because steps are
                // 1-based.
                arrowCallback.call(stepNum - 1);
            }
        });
        rightArrow.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                arrowCallback.call(stepNum + 1);
            }
        });
        rightArrow.setVisible(false);
    }

    /**
     * Each concrete step panel implements this to show or hide its own checkmark.
     */
    public abstract void showCheckmark(boolean show);
}
