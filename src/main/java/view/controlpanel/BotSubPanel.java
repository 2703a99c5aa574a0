/*
 * Bottom-layer step of the control panel, built on widgets inherited from SubPanel. A safety
 * checklist gates the probe and mill buttons. Probing runs a SurfaceProbingService and stores its
 * points as the bottom ZMap. Milling builds a bottom-layer program, transforms it, adds surface
 * tracking from that map, corrects feed rates and sends it through a PrometheusControlService.
 * Three abort buttons cancel the running job, and two of them start a follow-up service. A
 * hole-select toggle and a locate button handle picking and measuring two registration holes.
 */
package view.controlpanel;

import com.zippyRobotics.zippyTalk.commands.Command;

import gerber.graphicsobjects.cam.LayerName;

import java.util.ArrayList;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import model.machineControl.Bit;
import model.machineControl.BrokenBitService;
import model.machineControl.DepthAdjustService;
import model.machineControl.MachineControl;
import model.machineControl.PrometheusControlService;
import model.machineControl.SurfaceProbingService;
import model.machineControl.Transform;
import model.machineControl.ZMap;

import procam.ProCam;

import view.SelectionHole;

/**
 * A subpanel shown when the bottom layer is selected, including a probe button 
 * and a mill action button.
 * 
 */
public class BotSubPanel extends SubPanel {

    private final CheckBox botBoardSecureCheck;
    private final CheckBox botVacCheck;
    private final CheckBox botBitCheck;
    private final CheckBox botSafetyCheck;
    /**
     * Set through setBit and read by the mill action for program generation and plunge rate, so it
     * must be set before Mill Bottom is pressed.
     */
    private Bit botBit;
    private final Callback<Integer, Void> arrowCallback;
    /**
     * Replaced on every mill run; the abort handlers cancel whichever instance was started last.
     */
    PrometheusControlService prometheusControlService;
    private final ToggleButton holeSelectB;
    private Separator horizSep;
    /**
     * Static so that disableLocateB can reach it without an instance; it refers to the button of
     * the most recently constructed panel.
     */
    private static Button holeLocateB;

    public BotSubPanel(Callback<Integer, Void> arrowCallback) {
        // Update super ui elements:
        super(arrowCallback);
        this.arrowCallback = arrowCallback;
        // Milling stays unavailable until a checklist tick or a finished probe re-enables it.
        startB.setDisable(true);
        titleL.setText("Current Step: Bottom Layer");

        probeB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The probe button is disabled for the run and re-enabled by the success and
                // failure handlers below.
                probeB.setDisable(true);
                SurfaceProbingService probingService
                        = new SurfaceProbingService(2400, 
                                2400, 400);
                
                SurfaceProbingService.createTransformedProbeListBottom();
                
                probingService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent event) {
                        // The points become the bottom map, which the mill action later reads
                        // through addSurfaceTrackingToProgram with Side.BOTTOM.
                        ArrayList<Point3D> probePoints = probingService.getValue();
                        ZMap.setBotMap(probePoints);
                        probeB.setDisable(false);
                        // isBotRequirementsComplete always returns true, so a successful probe
                        // always enables milling.
                        startB.setDisable(!isBotRequirementsComplete());
                    }
                });
                probingService.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent event) {
                        probeB.setDisable(false);
                    }
                });
                probingService.start();
            }
        });

        startB.setText("Mill Bottom");
        startB.getStyleClass().add("orange-button");
        startB.setDisable(true);
        startB.setGraphic(new ImageView("/resources/endmill-icon.png"));
        startB.setGraphicTextGap(20);
        startB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Both run buttons are locked and any old checkmark is hidden while a program
                // runs.
                startB.setDisable(true);
                probeB.setDisable(true);
                showCheckmark(false);
                // The program is built in machine order: generate for the bottom layer, transform
                // it for the bottom side, then add Z tracking that uses the bit's plunge rate.
                ArrayList<Command> commands
                        = MachineControl.generateMillProgram(LayerName.BOTTOM,
                                botBit, false);
                commands = Transform.transformMillProgram(commands,
                        LayerName.BOTTOM);
                ArrayList<Command> trackedProgram =
                        ZMap.addSurfaceTrackingToProgram(commands,
                                ZMap.Side.BOTTOM,
                                botBit.getPlunge());

                // correct feedrate after commands have been transformed
                trackedProgram = Transform.correctFeedRate(trackedProgram);

                prometheusControlService
                        = new PrometheusControlService(trackedProgram);
                
                prometheusControlService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle (WorkerStateEvent event) {
                        // The checkmark appears only when the service reports true. The start
                        // button is re-enabled and the aborts disabled whatever the result.
                        if (event.getEventType().
                                equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
                            if (prometheusControlService.getValue()) {
                                showCheckmark(true);
                            }

                            startB.setDisable(false);
                            abortBreakageB.setDisable(true);
                            abortShallowB.setDisable(true);
                            abortGeneralB.setDisable(true);
                        }
                    }

                });

                // Abort buttons are enabled only once a mill run has been set up, so each handler
                // has a service to cancel.
                abortBreakageB.setDisable(false);
                abortShallowB.setDisable(false);
                abortGeneralB.setDisable(false);

                prometheusControlService.start();
            }
        });

        // set the action for the abort button
        abortBreakageB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                System.out.println("Trying to abort thread.");
                // Cancels the mill job, resets the buttons at once, then runs BrokenBitService,
                // whose success handler applies the same button state again.
                prometheusControlService.cancel();

                startB.setDisable(false);
                abortBreakageB.setDisable(true);
                abortShallowB.setDisable(true);
                abortGeneralB.setDisable(true);
                BrokenBitService brokenBitService = new BrokenBitService();

                brokenBitService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle (WorkerStateEvent event) {
                        startB.setDisable(false);
                        abortBreakageB.setDisable(true);
                        abortShallowB.setDisable(true);
                        abortGeneralB.setDisable(true);
                    }
                });

                brokenBitService.start();
            }
        });

        // set the action for the shallow cut button
        abortShallowB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                System.out.println("Trying to abort thread.");
                prometheusControlService.cancel();
                startB.setDisable(false);
                abortBreakageB.setDisable(true);
                abortShallowB.setDisable(true);
                abortGeneralB.setDisable(true);

                final DepthAdjustService depthAdjustService = new DepthAdjustService();
                depthAdjustService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle (WorkerStateEvent event) {
                        startB.setDisable(false);
                        abortBreakageB.setDisable(true);
                        abortShallowB.setDisable(true);
                        abortGeneralB.setDisable(true);
                        // The depth returned by DepthAdjustService becomes the selected entry in
                        // the inherited depth choice box.
                        depthChoiceBox.getSelectionModel().select(depthAdjustService.getValue());
                    }
                });
                depthAdjustService.start();
            }
        });

        // set the action for the general abort button
        abortGeneralB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Plain abort: it cancels the job and resets the buttons with no follow-up
                // service.
                prometheusControlService.cancel();
                startB.setDisable(false);
                abortBreakageB.setDisable(true);
                abortShallowB.setDisable(true);
                abortGeneralB.setDisable(true);
            }
        });

        //Add the check elements:
        botBoardSecureCheck = new CheckBox("Board is secure, over sacrificial "
                + "layer.");
        botBoardSecureCheck.setTextFill(Color.WHITE);
        // Every checklist box re-evaluates both the start and probe buttons, so unticking any
        // required box disables them again.
        botBoardSecureCheck.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startB.setDisable(
                        !isBotChecklistComplete());
                probeB.setDisable(
                        !isBotChecklistComplete());
            }
        });
        botVacCheck = new CheckBox("Vacuum is on and board is secure.");
        botVacCheck.setTextFill(Color.WHITE);
        // isBotChecklistComplete does not read this box, so ticking it only reapplies the result
        // of the other three.
        botVacCheck.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startB.setDisable(
                        !isBotChecklistComplete());
                probeB.setDisable(
                        !isBotChecklistComplete());
            }
        });

        // Created without text; setBit fills in the label with the chosen bit.
        botBitCheck = new CheckBox();
        botBitCheck.setTextFill(Color.WHITE);
        botBitCheck.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startB.setDisable(
                        !isBotChecklistComplete());
                probeB.setDisable(
                        !isBotChecklistComplete());
            }
        });

        botSafetyCheck = new CheckBox("Wear safety glasses and "
                + "hearing protection.");
        botSafetyCheck.setTextFill(Color.WHITE);
        botSafetyCheck.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startB.setDisable(
                        !isBotChecklistComplete());
                probeB.setDisable(
                        !isBotChecklistComplete());
            }
        });

        horizSep = new Separator(Orientation.HORIZONTAL);
        horizSep.setPadding(new Insets(20, 0, 20, 0));

        // create a button to select fiducials
        holeSelectB = new ToggleButton("Hole Select Mode");
        holeSelectB.setTooltip(new Tooltip("Use this to select two holes for"
                + " front-to-back registration"));
        holeSelectB.getStyleClass().add("orange-button");

        holeSelectB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Entering select mode clears any earlier selection, so each session starts from
                // no holes chosen.
                if (holeSelectB.isSelected()) {
                    SelectionHole.setSelectable(true);
                    ProCam.getWorkspace().setHoleSelectionMode(true);
                    setCursor(Cursor.CROSSHAIR);
                    ProCam.showSelectionHoleMsg(true);
                    SelectionHole.clearSelectedList();
                } else {
                    SelectionHole.setSelectable(false);
                    ProCam.getWorkspace().setHoleSelectionMode(false);
                    setCursor(Cursor.DEFAULT);
                    ProCam.showSelectionHoleMsg(false);

                    // Locating needs exactly two selected holes, and any other count leaves the
                    // button disabled.
                    if (SelectionHole.getSelectedlist().size() == 2) {
                        holeLocateB.setDisable(false);
                    } else {
                        holeLocateB.setDisable(true);
                    }
                }
            }
        });

        // create a button to do fine location of fiducials
        holeLocateB = new Button("Locate Holes");
        holeLocateB.getStyleClass().add("orange-button");
        holeLocateB.setTooltip(new Tooltip("Locate holes with Prometheus to "
                + "make real measurements of their actual locations."));

        holeLocateB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ProCam.getLocateHolePanel().getStackpane().setVisible(true);
            }
        });

        //Create the checkmark
        ImageView checkIV = new ImageView("/resources/checkmark.png");
        // Hidden until showCheckmark(true) is called after a successful mill run.
        checkHB = new HBox(checkIV);
        checkHB.setPadding(new Insets(20, 0, 0, 0));
        checkHB.setAlignment(Pos.CENTER);
        checkHB.setVisible(false);

        // create the bottom box containing the left/right arrow buttons
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox prevNextArrowBox = new HBox(leftArrow, spacer);
        // The forward arrow is added only when this is not the last step.
        if (super.stepNum != super.totalNumSteps) {
            prevNextArrowBox.getChildren().add(rightArrow);
        }
        prevNextArrowBox.setPadding(new Insets(20, 0, 20, 0));
        prevNextArrowBox.setAlignment(Pos.CENTER);

        //Add all of them to the vbox:
        getChildren().addAll(
                titleL,
                depthHB,
                retractSpindleB,
                horizSep,
                holeSelectB,
                holeLocateB,
                botBoardSecureCheck,
                botBitCheck,
                botSafetyCheck,
                probeB,
                buttonStepBox,
                abortGeneralB,
                checkHB,
                prevNextArrowBox
        );

    }

    /**
     * True only when the board, bit and safety boxes are all ticked.
     */
    private boolean isBotChecklistComplete() {
        if (botBoardSecureCheck.isSelected()
                && botBitCheck.isSelected()
                && botSafetyCheck.isSelected()) {
            return true;
        }
        return false;
    }

    private boolean isBotRequirementsComplete() {
        return true;
    }

    @Override
    public void showCheckmark(boolean show) {
        checkHB.setVisible(show);
        // The right arrow is made visible whenever this is not the last step, even when the
        // checkmark is being hidden.
        if (super.stepNum != super.totalNumSteps) {
            rightArrow.setVisible(true);
        }
    }

    /**
     * bit must not be null, since its toString is used for the checkbox label.
     */
    void setBit(Bit bit) {
        botBit = bit;
        botBitCheck.setText("Install a " + bit.toString());
    }

    /**
     * Acts on the button of the last constructed panel and fails with a NullPointerException if no
     * panel has been built yet.
     */
    public static void disableLocateB() {
        holeLocateB.setDisable(true);
    }
}
