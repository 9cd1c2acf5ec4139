// Stand-in for the colour-picker library's listener (the library comes only from a repository
// these machines don't reach); written from SettingActivity.showColorPicker, its only caller.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
