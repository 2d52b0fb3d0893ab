/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no package
 * registry here serves. Only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws image at (x, y); manipulation 8192 mirrors it horizontally. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
