package view;

import excellon.Hole;

import java.util.List;

import javafx.scene.Group;
import javafx.scene.layout.StackPane;

/**
 * Shows the loaded drill holes; clicks reach them only in hole selection mode.
 */
public class Workspace extends StackPane {

    /** Pixels per mm. */
    private static final double SCALE = 10;

    public Workspace(List<Hole> holes) {
        Group holeGroup = new Group();
        for (Hole hole : holes) {
            holeGroup.getChildren().add(new SelectionHole(hole, SCALE));
        }
        getChildren().add(holeGroup);
        setHoleSelectionMode(false);
    }

    public void setHoleSelectionMode(boolean isSelecting) {
        setMouseTransparent(!isSelecting);
    }
}
