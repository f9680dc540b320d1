// Stands in for the Nokia UI API (com.nokia.mid.ui), written from the game's callers only:
// draws raw pixel arrays.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
