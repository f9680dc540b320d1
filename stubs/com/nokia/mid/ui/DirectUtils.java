// Stands in for the Nokia UI API (com.nokia.mid.ui), written from the game's callers only:
// hands out a DirectGraphics that draws through the given Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            private int[] argb = new int[0];

            // Only format 444 with no manipulation is called: one short per pixel, 4 bits each
            // of red, green and blue in the low 12 bits. The caller always passes
            // transparency false, so every pixel is drawn opaque.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format)
            {
                if (argb.length < width * height)
                    argb = new int[width * height];
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++)
                    {
                        int p = pixels[offset + row * scanlength + col];
                        int rgb = (p & 0xf00) << 12 | (p & 0x0f0) << 8 | (p & 0x00f) << 4;
                        argb[row * width + col] = 0xff000000 | rgb | rgb >> 4;
                    }
                // An image and drawImage, because drawRGB does not clip and the caller draws
                // at negative x.
                g.drawImage(Image.createRGBImage(argb, width, height, false), x, y,
                            Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
