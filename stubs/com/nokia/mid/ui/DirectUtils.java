// Stand-in for the phone's Nokia UI API (not served by any registry). The emulator's Graphics has
// no alpha, so setARGBColor sets the RGB part as the colour of the fills that follow.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
