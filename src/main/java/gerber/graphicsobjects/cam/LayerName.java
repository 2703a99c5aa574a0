package gerber.graphicsobjects.cam;

/**
 * The layers of a board that ProCam mills.
 */
public enum LayerName {
    BOTTOM
}
