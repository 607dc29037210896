package app.textfield;

import android.widget.AutoCompleteTextView;

/**
 * A dropdown field: its text view, whether its end icon shows as checked, and whether its popup needs a refresh.
 */
public final class DropdownFieldState {
    public final AutoCompleteTextView autoCompleteTextView;
    public boolean endIconChecked;
    public boolean popupDirty;

    public DropdownFieldState(AutoCompleteTextView autoCompleteTextView) {
        this.autoCompleteTextView = autoCompleteTextView;
    }

    public void setEndIconChecked(boolean checked) {
        endIconChecked = checked;
    }
}
