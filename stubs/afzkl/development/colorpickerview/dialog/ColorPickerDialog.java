/*
 * Stand-in for the ColorPickerView library's dialog (the library is not served): the user types
 * the colour as #RRGGBB and getColor() returns it, or the initial colour while the text is not one.
 */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

public class ColorPickerDialog extends AlertDialog {
    private final int initialColor;
    private final EditText colorText;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        this.initialColor = initialColor;
        colorText = new EditText(context);
        colorText.setText(String.format("#%06X", initialColor & 0xFFFFFF));
        setView(colorText);
    }

    public int getColor() {
        try {
            return Color.parseColor(colorText.getText().toString().trim());
        } catch (IllegalArgumentException e) {
            return initialColor;
        }
    }
}
