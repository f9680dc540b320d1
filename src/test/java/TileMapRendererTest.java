import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Sprites drawn into the renderer's backdrop cache, blitted, then wiped from the backdrop. */
public class TileMapRendererTest
{
    @Test
    public void anEightBitSpriteUsesPaletteIndexesAbove127AndIsWipedAfterTheBlit()
    {
        TileMapRenderer r = new TileMapRenderer();
        r.allocateBuffers(2, 2);
        r.mapCols = 4;
        r.mapTiles = new short[16];
        r.simpleTileData = new byte[1];
        r.palettes = new short[2][256];
        r.palettes[1][1] = 0x0F0;
        r.palettes[1][200] = 0xF00;
        // Mode 1 (8 bits a pixel), 2 x 1 pixels at offset (0, 0): colours 1 and 200.
        r.tileInfo = new byte[][] { { 1, 2, 1, 0, 0, 1, (byte) 200 } };
        r.addSprite(0, 0, 0, 1, 0);

        short[] blitted = new short[2];
        r.render((pixels, transparency, offset, scanlength, x, y, width, height, manipulation, format) ->
                System.arraycopy(pixels, 0, blitted, 0, 2), 0, 0);

        assertArrayEquals(new short[] { 0x0F0, 0xF00 }, blitted);
        assertArrayEquals(new short[] { 0, 0 }, new short[] { r.pixels[0], r.pixels[1] });
    }
}
