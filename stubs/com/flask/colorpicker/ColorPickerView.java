// Stand-in for the colour-picker library's view (the library comes only from a repository these
// machines don't reach): a row of colour swatches, written from SettingActivity.showColorPicker.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE { CIRCLE }

    private int selectedColor;
    private final Integer[] allColors;

    /**
     * Shows the initial colour first, then density hues around the colour circle, then white and
     * black. A tap selects that swatch's colour and tells the listener.
     */
    public ColorPickerView(Context context, int initialColor, int density, OnColorSelectedListener listener) {
        super(context);
        selectedColor = initialColor;
        allColors = new Integer[density + 3];
        allColors[0] = initialColor;
        for (int i = 0; i < density; i++) {
            allColors[i + 1] = Color.HSVToColor(new float[]{360f * i / density, 1f, 1f});
        }
        allColors[density + 1] = Color.WHITE;
        allColors[density + 2] = Color.BLACK;
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        for (Integer color : allColors) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                selectedColor = color;
                if (listener != null) listener.onColorSelected(color);
            });
            addView(swatch, new LayoutParams(0, size, 1f));
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getAllColors() {
        return allColors;
    }
}
