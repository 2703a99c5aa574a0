package view;

/**
 * Something whose input fields are cleared when its popup is hidden.
 */
public interface Clearable {

    void clearPopupFields();
}
