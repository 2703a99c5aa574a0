/*
 * Starts the JavaFX window. It loads the bottom copper from the first argument and the drill holes
 * from the second, then stacks the workspace, toolbar and control panel under the calibration
 * popup and the hole-locating panel. Static fields and getters let other views reach the
 * workspace, hole panel and selection message once start has run.
 */
package procam;

import excellon.ExcellonReader;

import gerber.GerberReader;
import gerber.graphicsobjects.cam.LayerName;

import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import model.machineControl.MachineControl;

import view.LocateHolePanel;
import view.Workspace;
import view.controlpanel.ControlPanel;
import view.popup.CalibratePopup;

/**
 * ProCam: mills a board on Prometheus. Started with the Gerber bottom copper
 * layer and the Excellon drill file of the board.
 */
public class ProCam extends Application {

    /**
     * Set in start; null until the window is built.
     */
    private static Workspace workspace;
    private static LocateHolePanel locateHolePanel;
    private static Label selectionHoleMsg;

    @Override
    public void start(Stage stage) throws Exception {
        // Index 0 is the Gerber file and index 1 the Excellon file; with fewer arguments, get
        // throws.
        List<String> files = getParameters().getRaw();
        // Stored as MachineControl's bottom-layer copper, which mill program generation and board
        // bounds read.
        MachineControl.setCopper(LayerName.BOTTOM, GerberReader.read(Path.of(files.get(0))));
        workspace = new Workspace(ExcellonReader.read(Path.of(files.get(1))));
        locateHolePanel = new LocateHolePanel();
        CalibratePopup calibratePopup = new CalibratePopup();

        Button calibrateB = new Button("Calibrate");
        calibrateB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                calibratePopup.getPopup().show();
            }
        });
        selectionHoleMsg = new Label("Click two holes for front-to-back registration.");
        // Hidden at first; showSelectionHoleMsg toggles it.
        selectionHoleMsg.setVisible(false);
        HBox topHB = new HBox(10, calibrateB, selectionHoleMsg);
        topHB.setPadding(new Insets(10));

        BorderPane mainPane = new BorderPane(workspace, topHB, null, null, new ControlPanel());
        // StackPane draws later children on top, so the popup and the hole panel lie over the main
        // pane.
        StackPane root = new StackPane(mainPane, calibratePopup.getPopup(), locateHolePanel.getStackpane());
        stage.setScene(new Scene(root, 1280, 800));
        stage.setTitle("ProCam");
        stage.show();
    }

    public static Workspace getWorkspace() {
        return workspace;
    }

    public static LocateHolePanel getLocateHolePanel() {
        return locateHolePanel;
    }

    /**
     * Works only after start has created the label.
     */
    public static void showSelectionHoleMsg(boolean show) {
        selectionHoleMsg.setVisible(show);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
