// Stand-in for the colour-picker library's positive-button listener (the library comes only from a
// repository these machines don't reach); written from SettingActivity.showColorPicker.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
