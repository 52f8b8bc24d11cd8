// 游戏数据：GameConfig 与 GameSetup 填写的表，initResources 复制的物件表、占地形状表和图片包清单
public final class GameData {
	// filled by GameConfig
	short bodyMargin;
	short textInset;
	short menuWidth;
	short popupHeight;
	byte bitmapFontHeight;
	byte bitmapFontWidth;
	short[][] glyphOffsets;
	byte[] hudX;
	byte[] hudY;
	short[] statusFrameX;
	byte[] statusFrameY;
	byte[] statusFrameWidths;
	byte[] statusFrameHeights;
	short baseX;
	short popupTopY;
	short popupWidth;
	byte[] iconSrcX;
	byte[] iconSrcY;
	byte[] iconWidth;
	byte[] iconHeight;
	short[] trainIconX;
	byte[] trainIconY;
	byte[] statLabelX;
	byte[] statLabelY;
	short[] trainArrowX;
	byte[] trainArrowY;
	short[] buildIconX;
	byte[] buildIconY;
	short[] buildArrowX;
	byte[] buildArrowY;
	short[] popupRectX;
	short[] popupRectY;
	short[] popupRectWidth;
	short[] popupRectHeight;
	byte[] popupButtonSrcX;
	byte[] popupButtonSrcY;
	byte[] popupButtonWidth;
	byte[] popupButtonHeight;
	short[] popupButtonX;
	byte[] popupButtonY;

	// filled by GameSetup
	short[] imageIds;
	byte[] partCounts;
	byte rowHeight;
	short[] partX;
	short[] partY;
	short[] partWidths;
	short[] partHeights;
	short[] partSrcX;
	short[] partSrcY;
	byte[] partSpacing;

	// Object tables that initResources copies to the game; /array_obj.dat then fills the game's
	// own copies (170 entries each for the first seven, 37 for the rest).
	byte[] imageIndex;
	byte[] widths;
	byte[] heights;
	byte[] drawOffsetX;
	byte[] drawOffsetY;
	short[] frameSrcX;
	byte[] frameSrcY;
	byte[] hpBarOffsetY;
	byte[] footprintWidths;
	byte[] footprintHeights;
	byte[] anchorX;
	byte[] anchorY;

	/**
	 * Footprint of each of the 37 object types, read as [type][row][column]; 1 marks an occupied
	 * cell. Each shape is footprintHeights rows by footprintWidths columns of /array_obj.dat, and
	 * the anchor cell sits at column anchorX, row anchorY. Types 0, 8, 9, 10 and 18 are never
	 * placed.
	 */
	byte[][][] cubeTable = {
			{ { 0 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } }, { { 1, 1 }, { 1, 1 }, { 1, 1 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } },
			{ { 1 }, { 1 } }, { { 1, 1 }, { 1, 1 } }, { { 1, 1 }, { 1, 1 } }, { { 1 }, { 1 } },
			{ { 0 } }, { { 0 } }, { { 0 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } },
			{ { 1, 1 }, { 1, 1 }, { 1, 1 } }, { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } }, { { 1 }, { 1 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 } }, { { 1 }, { 1 } }, { { 0 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1 } }, { { 1 }, { 1 } }, { { 1 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1 } }, { { 1 } }, { { 1 } }, { { 1 } },
			{ { 1 } }, { { 1 } }, { { 1 } }, { { 1 } },
			{ { 1 } }, { { 1 } }, { { 1 } }, { { 1, 1 }, { 1, 1 } },
			{ { 1, 1 }, { 1, 1 } }
	};

	/**
	 * Row N lists the sprite slots that the images of /fileN.dat fill, in file order: 0 marks and
	 * effects, 1 ground, overlay and terrain, 2 and 3 the buildings of each side, 4 and 5 the
	 * units of each side.
	 */
	byte[][] fileImages = {
			{ 61, 50, 51, 52, 53, 54, 55, 56 },
			{ 26, 25, 66, 19, 20, 21, 22, 23, 35, 36 },
			{ 1, 2, 3, 4, 5, 6, 7 },
			{ 11, 12, 13, 14, 15, 16, 17 },
			{ 100, 101, 102, 103, 105 },
			{ 106, 107, 108, 109, 111 } };
}
