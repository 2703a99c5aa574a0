package view.popup;

import javafx.scene.layout.Pane;

import view.Clearable;

/**
 * A pane laid over the main window, hidden until shown.
 */
public class Popup extends Pane {

	public static Popup create() {
		Popup popup = new Popup();
		popup.getStyleClass().add("popup");
		return popup;
	}

	public void show() {
		setVisible(true);
	}

	public void hide() {
		setVisible(false);
	}

	public void hide(Clearable clearable) {
		clearable.clearPopupFields();
		hide();
	}
}
