package app.textfield;

/**
 * Animates a dropdown field's end icon.
 */
public interface DropdownHelper {
    void animateIcon(boolean checked);
}
