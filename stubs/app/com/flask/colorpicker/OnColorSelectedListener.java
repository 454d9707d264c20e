// Stand-in for the colour-picker library's selection callback (that library is not served here).
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
