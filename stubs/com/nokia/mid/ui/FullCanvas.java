// Stand-in for the phone's Nokia UI API (not served by any registry): a full-screen Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
