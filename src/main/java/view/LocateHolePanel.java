/*
 * Lets the user find the two selected holes on the machine by hand and then places the board by
 * them. Go To homes the head and moves it to where Transform currently places hole n. The jog
 * buttons move it in 0.1 mm steps, and Store records the head's position for that hole. currentX
 * and currentY are the panel's own tally of the head's position, changed only by Go To and the
 * jogs. Every move goes through one PrometheusControlService, and the box stays disabled from each
 * send until that service succeeds or fails.
 */
package view;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.EnergizeCoils;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.Unit;

import excellon.Hole;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import model.machineControl.Constants;
import model.machineControl.PrometheusControlService;
import model.machineControl.Transform;

import view.controlpanel.BotSubPanel;

/**
 * Finds the two selected holes on the machine: go to each where Transform
 * places it, jog onto it and store the head's position. Done places the
 * board by the two holes.
 */
public class LocateHolePanel {

    private final StackPane stackpane;
    private final VBox box = new VBox(10);
    private final PrometheusControlService prometheusControlService = new PrometheusControlService(null);
    /**
     * Measured machine positions of hole 1 and hole 2; a slot stays null until its Store button is
     * pressed.
     */
    private final Point2D[] measured = new Point2D[2];
    /** The head's position in pulses. */
    private long currentX;
    private long currentY;

    public LocateHolePanel() {
        Button doneB = new Button("Done");
        doneB.setDisable(true);
        box.setPadding(new Insets(15));
        box.getChildren().add(new Label("Locate the selected holes"));
        for (int i = 0; i < 2; i++) {
            final int n = i;
            Button goToB = new Button("Go To Hole " + (n + 1));
            Button storeB = new Button("Store Hole " + (n + 1));
            Label storedL = new Label("not stored");
            goToB.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Expects at least two selected holes; with fewer, get(n) throws.
                    Hole hole = SelectionHole.getSelectedlist().get(n).hole;
                    Point2D target = Transform.toMachine(hole.getX(), hole.getY());
                    // Rounded because the move is sent in whole pulses.
                    currentX = Math.round(target.getX());
                    currentY = Math.round(target.getY());
                    // The Line is relative, so it reaches (currentX, currentY) from the homed
                    // position that HomeXY leaves.
                    send(new HomeXY(), new HomeXY(800), new Line(Unit.PULSES, currentX, currentY, 0, 12000));
                }
            });
            storeB.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    measured[n] = new Point2D(currentX, currentY);
                    storedL.setText(currentX + ", " + currentY);
                    // Done becomes usable only once both slots hold a position, because Transform
                    // needs two measured holes.
                    doneB.setDisable(measured[0] == null || measured[1] == null);
                }
            });
            box.getChildren().add(new HBox(10, goToB, storeB, storedL));
        }
        HBox jogHB = new HBox(10);
        // Integer division, so one jog step is a tenth of a millimetre.
        int step = Constants.PULSES_PER_MM / 10;
        for (int[] jog : new int[][] {{-step, 0}, {step, 0}, {0, -step}, {0, step}}) {
            // Only one component of each jog is non-zero, so their sum gives the sign; for example
            // {-step, 0} is labelled "-X 0.1 mm".
            Button jogB = new Button((jog[0] + jog[1] < 0 ? "-" : "+") + (jog[0] != 0 ? "X" : "Y") + " 0.1 mm");
            jogB.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The tally moves with each relative jog, so Store records where the jogs have
                    // taken the head.
                    currentX += jog[0];
                    currentY += jog[1];
                    send(new Line(Unit.PULSES, jog[0], jog[1], 0, 12000));
                }
            });
            jogHB.getChildren().add(jogB);
        }
        doneB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                List<SelectionHole> holes = SelectionHole.getSelectedlist();
                // From here on, Transform places the board by these holes instead of by the
                // calibration points.
                Transform.setLocatedHoles(holes.get(0).hole, measured[0], holes.get(1).hole, measured[1]);
                stackpane.setVisible(false);
                BotSubPanel.disableLocateB();
            }
        });
        prometheusControlService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                box.setDisable(false);
                // A Service can be started again only after a reset, so the next send would fail
                // without it.
                prometheusControlService.reset();
            }
        });
        // A failed batch also re-enables the box, so the panel is not locked after an error.
        prometheusControlService.setOnFailed(prometheusControlService.getOnSucceeded());
        box.getChildren().addAll(jogHB, doneB);
        stackpane = new StackPane(box);
        stackpane.setStyle("-fx-background-color: #dddddd");
        stackpane.setVisible(false);
    }

    public StackPane getStackpane() {
        return stackpane;
    }

    private void send(Command... cmds) {
        ArrayList<Command> zippyTalk = new ArrayList<>(List.of(cmds));
        // Each batch ends by turning the coils off.
        zippyTalk.add(new EnergizeCoils(false));
        prometheusControlService.setCmds(zippyTalk);
        box.setDisable(true);
        prometheusControlService.start();
    }
}
