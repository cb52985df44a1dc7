// Stand-in for the phone's Nokia UI API (not served by any registry): the extra drawing calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    void setARGBColor(int argb);
}
