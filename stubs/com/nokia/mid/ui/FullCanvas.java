// Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a MIDP 2 Canvas
// that takes the whole screen, which is all GameCanvas asks of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
