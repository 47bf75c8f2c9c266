// Stand-in for the Nokia UI API's DirectGraphics: only the image drawing with a flip that
// SpriteSheet calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_VERTICAL = 16384;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
