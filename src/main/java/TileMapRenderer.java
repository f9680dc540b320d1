import com.nokia.mid.ui.DirectGraphics;

// Renderer for scrolling tile based stage backdrops. Provides:
// - Scrolling tilemap backdrop (vertical and horizontal)
// - Wrapping cache buffer for the backdrop
// - Draw list re-initialization to remove dynamic sprites
// - Queue for entities
//
public final class TileMapRenderer
{
	// Buffers for backdrop drawing
	public short pixels[];	// Pixel buffer
	private int cacheCols;	// Cache cols and rows amount
	private int cacheRows;
	 		
	private int cacheWidth;
	private int cacheHeight;

	// Internals for scrolling support
	private int scrollTileX;
	private int scrollTileY;

	public int viewX;
	public int viewY;

	// Drawlist
	public short drawQueue[];
	public int drawCount;
	public short spriteQueue[];
	public int spriteCount;

	// Image data
	public byte pixelTileData[];
	public byte simpleTileData[];
	public byte tileInfo[][];
	public short palettes[][];

	public short mapTiles[];
	public int mapCols;
	public int mapWidthPx;
	public int mapHeightPx;

	// Get width of specific entry - safe against a bad index
	final int getTileWidth(short aID)
	{
		try {
			// Index 1 is width and index 2 height. A bad ID yields 0.
			return tileInfo[aID][1];
		} catch (Exception e) {
			return 0;
			}
	}
	
	// Get height of specific entry - safe against a bad index
	final int getTileHeight(short aID)
	{
		try {
			return tileInfo[aID][2];
		} catch (Exception e) {
			return 0;
			}
	}
		
	// Allocate draw buffers and queues
	public final void allocateBuffers(int aCols, int aRows)
	{
		// Two spare cells per axis, 8 px each. For example, 16 columns give 18 cells and 144 px.
		cacheCols = aCols + 2;
		cacheRows = aRows + 2;
		cacheWidth = (cacheCols) << 3;
		cacheHeight = (cacheRows) << 3;

		pixels = new short[cacheWidth * cacheHeight];
		// Room for 128 drawlist entries of 4 shorts and 102 sprites of 5 shorts.
		drawQueue = new short[512];
		spriteQueue = new short[512];
	}

	// Release buffers and queues
	public final void releaseBuffers()
	{
		pixels = null;
		drawQueue = null;
		spriteQueue = null;
		System.gc();
	}
	
	// Scan our cache and non-cache areas to redraw cells, which have changed contents in the given area
	private final void drawCells(int aSX, int aSY, int aWidth, int aHeight, int aDelta)
	{
		try {
			if(mapTiles != null)
				{
				int y, x, w, h, lh, sx, sy, tx, ty, bx, by, col, row, index, pix, tile;
				
				sx = (scrollTileX >> 3) % cacheCols;
				sy = (scrollTileY >> 3) % cacheRows;
				// Rows of the seam column already updated for the sub-cell scroll. For example,
				// scrollTileX & 7 = 2 with 20 cache rows gives 40 >> 3 = 5 rows.
				tx = ((scrollTileX & 7) * cacheRows) >> 3;
				ty = ((scrollTileY & 7) * cacheCols) >> 3;
				bx = (scrollTileX >> 3) - sx;
				by = (scrollTileY >> 3) - sy;

				y = aSY;
				lh = aHeight;
				
				short palette[] = palettes[0];
				
				while (lh > 0)
					{
					// Height of the current cell row
					if ((h = 8 - (y & 7)) > lh) h = lh;

					x = aSX;
					for (int lw = aWidth; lw > 0; lw -= w)
						{
						// Width of the current cell
						if ((w = 8 - (x & 7)) > lw) w = lw;

						col = bx + (x >> 3);
						row = by + (y >> 3);
						// Cache cells before the scroll start cell hold the next wrap of the map,
						// one cache width further on. In the start column itself, only the first
						// tx cell rows have advanced so far, so the seam moves one row block at a
						// time as the view scrolls by single pixels.
						if (x >> 3 < sx || x >> 3 == sx && y >> 3 < tx) col += cacheCols;
						if (y >> 3 < sy || y >> 3 == sy && x >> 3 < ty) row += cacheRows;
						index = col + row * mapCols;
						tile = mapTiles[index];
						// Check if we need to update
						if(aDelta == 0 || tile != mapTiles[index + aDelta])
							{
							// Calculate here
							index = x + y * cacheWidth;
							
							// The low 15 bits are the tile number and bit 15 is horizontal
							// mirroring. Numbers below simpleTileData.length are single-colour
							// tiles. Higher numbers index 64-byte 8x8 tiles, after subtracting
							// that length.
							if ((pix = tile & 32767) < simpleTileData.length)
							{
								// Draw a single color
								pix = palette[simpleTileData[pix] & 0xFF];
								for (int z=0; z<h; ++z) 
								{
									switch (w)
										{
										// Deliberate fall-through writes exactly w pixels, and w
										// is always 1 to 8.
										case 8:pixels[index++] = (short)pix;
										case 7:pixels[index++] = (short)pix;
										case 6:pixels[index++] = (short)pix;
										case 5:pixels[index++] = (short)pix;
										case 4:pixels[index++] = (short)pix;
										case 3:pixels[index++] = (short)pix;
										case 2:pixels[index++] = (short)pix;
										case 1:pixels[index++] = (short)pix;
										}
									index += cacheWidth - w;
									}
								}
							else
								{
								// Draw a normal tile
								pix -= simpleTileData.length;
								if ((tile & 32768) == 0)
									{
									pix = (x & 7) + ((y & 7) << 3) + (pix << 6);
									for (int z=0; z<h; ++z) 
										{
										switch (w)
											{
											case 8:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 7:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 6:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 5:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 4:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 3:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 2:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											case 1:pixels[index++] = palette[pixelTileData[pix++] & 0xFF];
											}
										pix += 8 - w;
										index += cacheWidth - w;
										}
									}
								else
									{
									// Horizontally mirrored tile
									pix = 7 - (x & 7) + ((y & 7) << 3) + (pix << 6);
									for (int z=0; z<h; ++z) 
										{
										switch (w)
											{
											case 8:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 7:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 6:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 5:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 4:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 3:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 2:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											case 1:pixels[index++] = palette[pixelTileData[pix--] & 0xFF];
											}
										pix += 8 + w;
										index += cacheWidth - w;
										}
									}
								}
							}
						if ((x += w) >= cacheWidth) x -= cacheWidth;
						}
					if ((y += h) >= cacheHeight) y -= cacheHeight;
					lh -= h;
					}
				}
		} catch (Exception e) {}
	}

	// Update a rectangle of area
	public final void drawClipped(int aSX, int aSY, int aWidth, int aHeight)
	{
		// Check for side clipping
		if (aSX < viewX - 16) { aWidth -= viewX - 16 - aSX; aSX = viewX - 16; }
		if (aSX + aWidth > viewX + cacheWidth) aWidth = viewX + cacheWidth - aSX;
		if (aWidth <= 0) return;

		// Check for vertical clipping
		if (aSY < viewY - 16) { aHeight -= viewY - 16 - aSY; aSY = viewY - 16; }
		if (aSY + aHeight > viewY + cacheHeight) aHeight = viewY + cacheHeight - aSY;
		if (aHeight <= 0) return;

		// Draw cells
		drawCells(aSX % cacheWidth, aSY % cacheHeight, aWidth, aHeight, 0);
	}

	// Clamp a value between given range - local
	private final int clampValue(int aSource, int aMin, int aMax)
	{
		if (aSource < aMin) return(aMin);
		else
		if (aSource > aMax) return(aMax);
		else
			return(aSource);
	}

	// Scroll to position and redraw the whole cache
	public final void scrollTo(int aX, int aY)
	{
		// Set new X and Y with range-clamping
		viewX = (short)clampValue(aX, 0, mapWidthPx - cacheWidth + 16);
		viewY = (short)clampValue(aY, 0, mapHeightPx - cacheHeight + 16);
		// The cache starts 8 px before the view, keeping one spare cell on each side. Short casts
		// require positions to fit in 16 bits.
		scrollTileX = (short)clampValue(aX - 8, 0, mapWidthPx - cacheWidth);
		scrollTileY = (short)clampValue(aY - 8, 0, mapHeightPx - cacheHeight);

		drawCells(0, 0, cacheWidth, cacheHeight, 0);
	}

	// Tile-based movement of the view window
	public final void moveView(int aX, int aY)
	{
		int ox, oy, cw, ce;
		// Set new X and Y with range-clamping		
		aX = clampValue(aX, 0, mapWidthPx - cacheWidth + 16);
		while (viewX > aX)
			{
			// Move only in 8 pixel steps
			if ((cw = viewX - ((viewX - 1) & -8)) > (viewX - aX)) cw = viewX - aX;
			viewX -= cw;

			// Are we inside of bounds?
			if (viewX >= 8 && viewX < mapWidthPx - cacheWidth + 8)
				{
				// Yes, redraw the exposed edge of cached area
				scrollTileX -= cw;
				// Pixel rows of the seam column covered by this step. For example, with 20 rows,
				// moving 3 px right from phase 2 gives 40 to 96.
				oy = ((scrollTileX & 7) * cacheRows) & -8;
				cw = (((scrollTileX & 7) + cw) * cacheRows) & -8;
				
				ox = scrollTileX & -8;

				// Draw normal edge
				drawCells(ox % cacheWidth, oy, 8, cw - oy, cacheCols);
				}
			}
		while (viewX < aX)
			{
			// Move only in 8 pixel steps
			if ((cw = ((viewX + 8) & -8) - viewX) > (aX - viewX)) cw = aX - viewX;
			viewX += cw;

			// Are we inside of bounds?
			if (viewX > 8 && viewX <= mapWidthPx - cacheWidth + 8)
				{
				// Yes, redraw the exposed edge of cached area
				oy = ((scrollTileX & 7) * cacheRows) & -8;
				ce = (((scrollTileX & 7) + cw) * cacheRows) & -8;
				ox = scrollTileX;
				scrollTileX += cw;

				// Draw edge after cache
				drawCells((ox & -8) % cacheWidth, oy, 8, ce - oy, -cacheCols);
				}
			}

		aY = clampValue(aY, 0, mapHeightPx - cacheHeight + 16);
		while (viewY > aY)
			{
			// Move only in 8 pixel steps
			if ((cw = viewY - ((viewY - 1) & -8)) > (viewY - aY)) cw = viewY - aY;
			viewY -= cw;

			// Are we inside of bounds?
			if (viewY >= 8 && viewY < mapHeightPx - cacheHeight + 8)
				{
				// Yes, redraw the exposed edge of cached area
				scrollTileY -= cw;
				ox = ((scrollTileY & 7) * cacheCols) & -8;
				cw = (((scrollTileY & 7) + cw) * cacheCols) & -8;
				
				oy = scrollTileY & -8;

				// And draw the normal edge
				drawCells(ox, (oy % cacheHeight), cw - ox, 8, mapCols * cacheRows);
				}
			}
		while (viewY < aY)
			{
			// Move only in 8 pixel steps
			if ((cw = ((viewY + 8) & -8) - viewY) > (aY - viewY)) cw = aY - viewY;
			viewY += cw;

			// Are we inside of bounds?
			if (viewY > 8 && viewY <= mapHeightPx - cacheHeight + 8)
				{
				// Yes, redraw the exposed edge of cached area
				ox = ((scrollTileY & 7) * cacheCols) & -8;
				ce = (((scrollTileY & 7) + cw) * cacheCols) & -8;
				oy = scrollTileY;
				scrollTileY += cw;

				// Draw edge after cache
				drawCells(ox, ((oy & -8)) % cacheHeight, ce - ox, 8, -mapCols * cacheRows);
				}
			}
	}

	// Add sprite to render later
	public final synchronized void addSprite(int aX, int aY, int aInfoIndex, int aPalIndex, int aMode)
	{
		try {
			// Five shorts per sprite. A full queue throws, which is caught and printed.
			spriteQueue[spriteCount++] = (short)aX;
			spriteQueue[spriteCount++] = (short)aY;
			spriteQueue[spriteCount++] = (short)aInfoIndex;
			spriteQueue[spriteCount++] = (short)aPalIndex;
			spriteQueue[spriteCount++] = (short)aMode;
		} catch (Exception e) { 
		System.out.println("Exception e in addSprite " + e.toString() + "index " + spriteCount);	}
	}

	// Remove sprites from queue
	public final synchronized void clearSprites()
	{
		spriteCount = 0;
	}

	// Render list of sprites and update backdrop
	public final synchronized void render(DirectGraphics dg, int aX, int aY)
	{
		if(mapTiles != null)
		{
		int xx = 0, yy = 0;
		int w, ty, x, x2, x3, y, src, srcInc, pixel, xs, ys, y2, ty2, mode;

		// Draw all added sprites to the backbuffer while building the drawlist
		for (int z=0; z<spriteCount; ) 
			try {
				xs = spriteQueue[z++];
				ys = spriteQueue[z++];
				ty = spriteQueue[z++];
				ty2 = spriteQueue[z++];
				mode = spriteQueue[z++];

				byte mArray[] = tileInfo[ty];
				short palette[] = palettes[ty2];

				x = x2 = mArray[1];
				y2 = mArray[2];
				src = 0;
				srcInc = 0;

				// Pixel data address is different depending on flippings	
				switch (mode)
					{
					case 0: xs -= mArray[3];
							src = 0;
							srcInc = 1;
							break;
					case 4: xs -= x - mArray[3];
							src += x - 1;
							srcInc = -1; 
							break;
					}

				ys -= mArray[4];

				// Clip to left bounds
				if (xs < viewX) 
					{ 
					src += (viewX - xs) * srcInc;
					x -= viewX - xs; 
					xs = viewX; 
					}
				// Clip to right bounds
				if (xs + x > viewX + cacheWidth) x = viewX + cacheWidth - xs;
				if (x <= 0) continue;
				// Clip to top bounds
				if (ys < viewY) 
					{
					src += (viewY - ys) * x2;
					y2 -= viewY - ys;
					ys = viewY;
					}
				// Clip to bottom bounds
				if (ys + y2 > viewY + cacheHeight) y2 = viewY + cacheHeight - ys;
				if (y2 <= 0) continue;

				// Blit all pixels
				xs %= cacheWidth;
				ys %= cacheHeight;
				ty = ys;

				// Split the row where it wraps around the cache
				w = 0;
				// A sprite crossing the cache's right edge is split, and the remainder is drawn at
				// the row start.
				if (xs + x > cacheWidth) 
					{
					x3 = cacheWidth - xs;
					w = x - x3;
					}
				else
					x3 = x;
			
				switch (mArray[0])
					{
					// 4 bits per pixel
					case 0:	src += 10;
							for (y=0; y<y2; y++)
								{
								if (ys >= cacheHeight) ys -= cacheHeight;	
								xx = xs + ys * cacheWidth;
								yy = xx + x3;
								while (xx < yy) 
									{
									// Pixel value 0 is transparent.
									if ((pixel = (mArray[src >> 1] >> ((src << 2) & 4)) & 0xF) != 0) pixels[xx] = palette[pixel];
									xx++;
									src += srcInc;
									}
								xx -= cacheWidth;
								yy = xx + w;
								while (xx < yy) 
									{
									if ((pixel = (mArray[src >> 1] >> ((src << 2) & 4)) & 0xF) != 0) pixels[xx] = palette[pixel];
									xx++;
									src += srcInc;
									}
								ys++;
								// Moves to the same visible column of the next source row. For
								// example, width 16 with 10 visible adds 6.
								src += x2 - x * srcInc;
								}
							break;

					// 8 bits per pixel
					case 1:	src += 5;
							for (y=0; y<y2; y++)
								{
								if (ys >= cacheHeight) ys -= cacheHeight;	
								xx = xs + ys * cacheWidth;
								yy = xx + x3;
								while (xx < yy) 
									{
									if ((pixel = mArray[src] & 0xFF) != 0) pixels[xx] = palette[pixel];
									xx++;
									src += srcInc;
									}
								xx -= cacheWidth;
								yy = xx + w;
								while (xx < yy) 
									{
									if ((pixel = mArray[src] & 0xFF) != 0) pixels[xx] = palette[pixel];
									xx++;
									src += srcInc;
									}
								ys++;
								src += x2 - x * srcInc;
								}
							break;
					}

				// Records the area for restoring after the blit, in cache coordinates.
				drawQueue[drawCount++] = (short)y2;
				drawQueue[drawCount++] = (short)x;
				drawQueue[drawCount++] = (short)ty;
				drawQueue[drawCount++] = (short)xs;

			} catch (Exception e) {  }

		// Blit buffer to the screen...
		
		int ox, oy;
		
		// Handle also wrapping cache
		// Handle also wrapping cache left to right
		for (oy = -viewY % cacheHeight; oy < cacheHeight - 16; oy += cacheHeight)
		for (ox = -viewX % cacheWidth; ox < cacheWidth - 16; ox += cacheWidth)
			{
			// 444 is DirectGraphics.TYPE_USHORT_444_RGB, one short per pixel.
			dg.drawPixels(pixels, false, 0, cacheWidth, aX + ox, aY + oy, cacheWidth, cacheHeight,
						0, 444);
			}

		// Now draw the subcells
		while(drawCount > 0)
			{
			// Sprites were drawn straight into the cached backdrop, so after the blit each
			// recorded rectangle is redrawn from the map. This leaves a clean backdrop for the
			// next frame. Entries are popped last-first as (x, y, width, height).
			drawCount -= 4;
			drawCells(drawQueue[drawCount + 3], drawQueue[drawCount + 2], 
						drawQueue[drawCount + 1], drawQueue[drawCount], 0);
			}

		}
	}
}
