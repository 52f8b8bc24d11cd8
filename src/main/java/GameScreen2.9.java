import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2
{
  Game game;

// flags
  byte mode = 102;
  byte[] fontC;

// controls
  String s1 = "";
  Font font2 = Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_SMALL);
  final StringBuffer drawBuf = new StringBuffer(300);
  String currentString;

// texts
// the main list of dictionary.
  String[] texts = new String[98];

  byte loadingPhase;
  byte lastKey2;
  byte heroLevel;
  byte selection;
  byte subSelection;

// glyph offsets of the bitmap font, one row per glyph page
  short[][] arF;

// size of letters
  byte bitmapFontHeight;
  byte charHeight;

// text of the current row
  String caption;
  byte[] textBytes;
  int textX;
  // right edge a scrolling row starts from, -1 for the right edge of the screen
  int textRight;
  int textY;
  int textOffset;
  int textLength = 0;
  // 0 = row off, 1 = static, 2 = scrolling
  int textMode = 1;
  // 1 and 2 = drawn, 3 = finished scrolling
  int textState = 0;
  byte textStyle;
  boolean textCentered;
  boolean textLoop;
  // take the characters from textBytes instead of caption
  boolean textFromBytes = false;

// drawing state of the rows
  int glyphWidth;
  int penX;
  int rowIndex;
  int charIndex;
  int firstRow;
  int endRow;
  int styleOffsetY;
  byte currentRow = 0;

  final byte[][] rowCodes = new byte[1][70];
  final byte[][] rowPages = new byte[1][70];
  final int[] rowLengths = new int[1];
  final int[] rowWidths = new int[1];
  final int[] rowY = new int[1];
  final int[] rowX = new int[1];
  final int[] rowRight = new int[1];
  final int[] rowScroll = new int[1];
  final int[] rowMode = new int[1];
  final int[] rowState = new int[1];
  final byte[] rowStyle = new byte[1];
  final boolean[] rowCentered = new boolean[1];
  final boolean[] rowLoop = new boolean[1];

// text resource and its layout
  byte[] byteArray1;
  short entryStart;
  short entryLength;
  short textDataSize;
  short headerSize;
  short[] arrOffsDatLetters;
  short countLines;
  short posX;
  short posY;
  short wWidth;
  short sHeight;
  short textIndex;
  short pageCount;
  byte linesForPage;
  byte size;
  boolean bitmapFont = false;
  boolean centerLines;
  boolean canScrollDown = false;
  boolean canScrollUp = false;
  // page to show, -1 to show from newPos on
  int numActions;
  int lineIndex;
  int charPos;
  int firstLine;
  int scrollOffset;

// map
  byte[] mapVertices;
  byte[][] mapPolygons;
  byte[] polygonSizes = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
  byte[] mapLabels = new byte[18];
  byte regionCount = 5;
  byte cursor;
  byte menuItem;
  byte menuTop;
  byte menuCount;
  byte selectedItem;
  byte previousItem;

  // on screen information
  short left;
  short top;
  short width_;
  short height_;
  byte pressedKey;

// character classification
  char currentChar;
  byte charCode;
  byte charPage;

// line breaking
  int lineWidth;
  int rangeEnd;
  int breakPos;
  int scanPos;
  int lineBegin;
  int scanChar;
  int scanCharWidth;
  boolean forcedBreak;

  int textColor = 0;
  int shadowColor = 6710886;
  int newPos;
  char[] vowels = {'A', 'a', 'E', 'e', 'I', 'i', 'O', 'o', 'U', 'u'};

	final void layoutRow()
	{
		try
		{
			rowY[currentRow] = textY;
			rowX[currentRow] = textX;
			rowRight[currentRow] = textRight;

			if (rowRight[currentRow] == -1)
			{
				rowRight[currentRow] = left + width_;
			}

			rowMode[currentRow] = textMode;
			rowState[currentRow] = textState;
			rowLengths[currentRow] = textLength;
			rowWidths[currentRow] = 0;
			rowScroll[currentRow] = 0;
			rowStyle[currentRow] = textStyle;
			rowLoop[currentRow] = textLoop;
			rowCentered[currentRow] = textCentered;

			if (textFromBytes)
			{
				// The length is clamped to the characters left after textOffset.
				if (textOffset + textLength >= textBytes.length)
				{
					rowLengths[currentRow] = textBytes.length - textOffset;
				}
			}
			else if (textOffset + textLength >= caption.length())
			{
				rowLengths[currentRow] = caption.length() - textOffset;
			}

			// The row buffers hold 70 characters.
			for (int i = 0; i < rowLengths[currentRow]; i++)
			{
				if (textFromBytes)
				{
					currentChar = (char)(textBytes[textOffset + i] & 0xff);
				}
				else
				{
					currentChar = caption.charAt(textOffset + i);
				}

				classifyChar();
				rowPages[currentRow][i] = charPage;
				rowCodes[currentRow][i] = charCode;

				// Accent codes add no width to the row.
				if (charCode < 100)
				{
					// The glyph width is the gap between consecutive arF offsets plus 1 px
					// spacing. For example, offsets 10 and 16 give 7.
					rowWidths[currentRow] += arF[rowPages[currentRow][i]][rowCodes[currentRow][i] + 1] - arF[rowPages[currentRow][i]][rowCodes[currentRow][i]] + 1;
				}
			}

			if (rowCentered[currentRow])
			{
				// This shifts the row left by half its width, less 1. For example, a width of 40
				// moves x left by 19.
				rowX[currentRow] -= (rowWidths[currentRow] >> 1) - 1;
			}

			// a scrolling row starts at its right edge
			if (rowMode[currentRow] == 2)
			{
				// The offset is chosen so the first glyph starts at the row's right edge.
				rowScroll[currentRow] = rowRight[currentRow] - rowX[currentRow];
			}
		}
		catch (Exception ex)
		{
		}
	}

	final void drawRow(Graphics g)
	{
		int charOffs = 0;
		try
		{
			// 100 draws all rows
			if (currentRow == 100)
			{
				firstRow = 0;
				endRow = 1;
			}
			else
			{
				firstRow = currentRow;
				endRow = currentRow + 1;
			}

			for (rowIndex = firstRow; rowIndex < endRow; rowIndex++)
			{
				if (rowMode[rowIndex] == 0)
				{
					continue;
				}
				penX = 0;
				// Each style has its own band of the font image, two character heights tall: one
				// glyph page per height.
				styleOffsetY = rowStyle[rowIndex] * charHeight * 2;

				if (rowState[rowIndex] != 1 && rowState[rowIndex] != 2)
				{
					continue;
				}

				// State 1 moves a scrolling row 3 px left on every call. State 2 draws it without
				// moving it.
				if (rowMode[rowIndex] == 2 && rowState[rowIndex] != 2)
				{
					rowScroll[rowIndex] -= 3;
					// Once the row is fully past its x, it either restarts from the right edge or
					// ends in state 3, which is no longer drawn.
					if (rowScroll[rowIndex] + rowWidths[rowIndex] <= 0)
					{
						if (rowLoop[rowIndex])
						{
							rowScroll[rowIndex] = rowRight[rowIndex] - rowX[rowIndex];
						}
						else
						{
							rowState[rowIndex] = 3;
						}
					}
				}

				for (charIndex = 0; charIndex < rowLengths[rowIndex]; charIndex++)
				{
					if (rowCodes[rowIndex][charIndex] < 100)
					{
						glyphWidth = (short)(arF[rowPages[rowIndex][charIndex]][rowCodes[rowIndex][charIndex] + 1] - arF[rowPages[rowIndex][charIndex]][rowCodes[rowIndex][charIndex]]);

						game.drawRegion(g, game.images[64], arF[rowPages[rowIndex][charIndex]][rowCodes[rowIndex][charIndex]], charHeight * rowPages[rowIndex][charIndex] + styleOffsetY, glyphWidth, charHeight, 0, rowScroll[rowIndex] + rowX[rowIndex] + penX, rowY[rowIndex], 20);

						penX += glyphWidth + 1;
						// This remembers the last base glyph's width. Accents are centred on it
						// because penX has already moved past it.
						charOffs = glyphWidth;
					}
					else
					{
						// accent drawn over the previous glyph
						int j = rowCodes[rowIndex][charIndex] - 100;
						// An accent code must follow a base glyph, because it is placed relative
						// to the previous character.
						byte previousCode = rowCodes[rowIndex][charIndex - 1];
						int accentX;

						if (j < 0 && j > 4 && j != 8 && j != 9)
						{
							accentX = charOffs / 2;
						}
						else
						{
							// This centres the accent on the previous glyph. For example, an 8 px
							// glyph with a 4 px accent gives 4 - 2 - 1 = 1.
							accentX = charOffs / 2 - GlyphTable.widths[j] / 2 - 1;
						}

						if (j == 5)
						{
							accentX = -2;
						}

						if (j == 7)
						{
							if (previousCode == 0)
							{
								accentX = charOffs - 2;
							}

							if (previousCode == 4)
							{
								accentX = charOffs / 2 - 2;
							}
						}

						game.drawRegion(g, game.images[64], GlyphTable.srcX[j], GlyphTable.srcY[j] + styleOffsetY, GlyphTable.widths[j], GlyphTable.heights[j], 0, rowScroll[rowIndex] + rowX[rowIndex] + penX - charOffs + accentX, rowY[rowIndex] + GlyphTable.offsetY[j], 20);
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

  final void showText(Graphics graphics, String text, int x, int y, int align, boolean setBg)
  {
	currentRow = 0;
	// layoutRow turns the -1 set below into the screen's right edge.
	textRight = left + width_;
	textMode = 1;
	textState = 1;
	caption = text;
	this.textX = x;
	this.textY = y;
	textStyle = (byte)align;
	textCentered = setBg;
	// When drawing from bytes, the caller has already set textOffset and textLength.
	if (!textFromBytes)
	{
		textOffset = 0;
		textLength = caption.length();
	}

	currentRow = 0;
	textRight = -1;
	textMode = 1;

	layoutRow();
	drawRow(graphics);
	// This switches the row off so that drawing all rows later skips it.
	rowMode[0] = 0;
  }

  // sorts currentChar into a glyph page (charPage) and glyph index (charCode)
  final void classifyChar()
  {
    if (currentChar >= '\u0410' && currentChar <= '\u042f')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '\u0430' && currentChar <= '\u044f')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '0' && currentChar <= '9')
    {
      charPage = 1;
      charCode = (byte)(currentChar - 48);
      return;
    }
    if (currentChar >= 'A' && currentChar <= 'Z')
    {
      // Upper and lower case share codes 0 to 25 on page 0.
      charPage = 0;
      charCode = (byte)(currentChar - 65);
      return;
    }
    if (currentChar >= 'a' && currentChar <= 'z')
    {
      charPage = 0;
      charCode = (byte)(currentChar - 97);
      return;
    }
    if (currentChar >= '\u00c0' && currentChar <= '\u00df')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '\u00e0' && currentChar <= '\u00ff')
    {
      charPage = 0;
      charCode = 0;
      return;
    }
    if (currentChar >= '\u00ae' && currentChar <= '\u00b7')
    {
      charPage = 0;
      // This range maps to codes 100 to 109, for example 0xAE - 74 = 100. Codes of 100 and above
      // are accents, which take no width and draw over the previous glyph.
      charCode = (byte)(currentChar - 74);
      return;
    }

    // Any character not matched below falls back to the glyph on page 1, code 10.
    charPage = 1;
    charCode = 10;
    if (currentChar == ' ')
    {
      charCode = 10;
      return;
    }
    if (currentChar == '.')
    {
      charCode = 11;
      return;
    }
    if (currentChar == ',')
    {
      charCode = 12;
      return;
    }
    if (currentChar == ':')
    {
      charCode = 13;
      return;
    }
    if (currentChar == ';')
    {
      charCode = 14;
      return;
    }
    if (currentChar == '!')
    {
      charCode = 15;
      return;
    }
    if (currentChar == '?')
    {
      charCode = 16;
      return;
    }
    if (currentChar == '%')
    {
      charCode = 17;
      return;
    }
    if (currentChar == '-' || currentChar == '\u0096' || currentChar == '\u0097' || currentChar == '\u00ad')
    {
      charCode = 18;
      return;
    }
    if (currentChar == '+')
    {
      charCode = 19;
      return;
    }
    if (currentChar == '/')
    {
      charCode = 20;
      return;
    }
    if (currentChar == '[')
    {
      charCode = 21;
      return;
    }
    if (currentChar == ']')
    {
      charCode = 22;
      return;
    }
    if (currentChar == '(')
    {
      charCode = 23;
      return;
    }
    if (currentChar == ')')
    {
      charCode = 24;
      return;
    }
    if (currentChar == '\'' || currentChar == '`' || currentChar == '\u0091' || currentChar == '\u0092')
    {
      charCode = 25;
      return;
    }
    if (currentChar == '"')
    {
      charCode = 26;
      return;
    }
    if (currentChar == '\u00b8')
    {
      charPage = 0;
      charCode = 26;
      return;
    }
    if (currentChar == '*')
    {
      charCode = 32;
      return;
    }
    if (currentChar == '#')
    {
      charCode = 33;
      return;
    }
    if (currentChar == '@')
    {
      charCode = 34;
    }
  }

  // splits text entry textIndex of text.dat into lines and counts its pages
  final void layoutText()
  {
    try
    {
      // The header is 3 bytes followed by 4 bytes per entry, and byte 2 holds the entry count. For
      // example, 10 entries give a header of 3 + 40 = 43 bytes.
      headerSize = (short)(3 + ((byteArray1[2] & 0xff) << 2));
      // Each entry stores a big-endian 16-bit offset and then a 16-bit length. The offset counts
      // from the end of the header. The two byte halves never overlap, so ^ works like |. For
      // example, bytes 0x01 0x2C give 300.
      entryStart = (short)(headerSize + ((byteArray1[3 + (textIndex << 2)] & 0xff) << 8 ^ byteArray1[3 + (textIndex << 2) + 1] & 0xff));
      entryLength = (short)((byteArray1[3 + (textIndex << 2) + 2] & 0xff) << 8 ^ byteArray1[3 + (textIndex << 2) + 3] & 0xff);
      countLines = 0;
      breakLines(0, wWidth, entryStart, entryLength);
      // This is an end sentinel, so every line's length is the next start minus its own start.
      // Readers stop at countLines - 1.
      arrOffsDatLetters[countLines] = (short)(entryStart + entryLength);
      countLines++;
      // For example, sHeight 100, charHeight 12 and size 4 give 6 lines per page.
      linesForPage = (byte)(sHeight / (charHeight + size));
      // This is ceiling division over countLines, which includes the sentinel. For example, 13
      // over 6 gives 2, and the remainder makes it 3.
      pageCount = (short)(byte)(countLines / linesForPage);
      if (countLines % linesForPage > 0)
      {
        pageCount++;
      }
      canScrollUp = false;
      // This only sets canScrollDown. With a single page it keeps whatever value it already had.
      if (pageCount > 1)
      {
        canScrollDown = true;
      }
    }
    catch (Exception ex)
    {
    }
  }

  // stores the start of every line of byteArray1[start .. start + length) in arrOffsDatLetters
  private void breakLines(int kind, int maxWidth, int start, int length)
  {
    countLines = 0;
    lineWidth = 0;
    this.scanPos = start;
    breakPos = this.scanPos;
    lineBegin = this.scanPos;
    rangeEnd = start + length;
    forcedBreak = false;
    while (this.scanPos < rangeEnd)
    {
      scanChar = byteArray1[this.scanPos] & 0xff;
      scanCharWidth = measureChar((char)scanChar);
      // Spaces and line ends add their width only after the break test below, so a trailing space
      // never pushes a line over maxWidth.
      if (scanChar != 32 && scanChar != 13 && scanChar != 10)
      {
        lineWidth += scanCharWidth;
      }
      // A line may break after a space, line end, '!', ',', '-', ':', ';' or '?', or at the last
      // byte of the range, but only while the line still fits.
      if (lineWidth <= maxWidth && (scanChar == 32 || scanChar == 10 || scanChar == 13 || scanChar == 33 || scanChar == 44 || scanChar == 45
          || scanChar == 58 || scanChar == 59 || scanChar == 63 || this.scanPos == rangeEnd - 1))
      {
        breakPos = this.scanPos + 1;
        forcedBreak = false;
        if (scanChar == 10 || scanChar == 13)
        {
          forcedBreak = true;
        }
      }
      // On overflow the line closes at the last break point, and scanning rewinds there so the
      // cut-off characters start the next line.
      if (lineWidth > maxWidth || this.scanPos == rangeEnd - 1 || forcedBreak)
      {
        if (breakPos - lineBegin > 0)
        {
          arrOffsDatLetters[countLines] = (short)lineBegin;
          countLines++;
        }
        else if (this.scanPos - lineBegin > 0 && lineBegin == breakPos)
        {
          // a word wider than the line is cut
          breakPos = this.scanPos;
          arrOffsDatLetters[countLines] = (short)lineBegin;
          countLines++;
        }
      }
      this.scanPos++;
      if (lineWidth > maxWidth || forcedBreak)
      {
        lineWidth = 0;
        this.scanPos = breakPos;
        lineBegin = this.scanPos;
        forcedBreak = false;
        // Clearing scanChar keeps the check below from charging the rewound character's width to
        // the new line.
        scanChar = 0;
        scanCharWidth = 0;
      }
      if (scanChar == 32 || scanChar == 13 || scanChar == 10)
      {
        lineWidth += scanCharWidth;
      }
    }
  }

  final void drawPage2(Graphics g)
  {
    try
    {
      textFromBytes = true;
      textBytes = byteArray1;
      g.setFont(font2);

      // With numActions set, a whole page is shown. Otherwise the view starts at line newPos and
      // the scroll flags follow it.
      if (numActions != -1)
      {
        firstLine = numActions * linesForPage;
      }
      else
      {
        linesForPage = (byte)(sHeight / (charHeight + size));
        firstLine = newPos;
        if (newPos != 0) canScrollUp = true;
        else canScrollUp = false;
        if (newPos + linesForPage < countLines - 1) canScrollDown = true;
        else canScrollDown = false;
      }
      // The last entry of arrOffsDatLetters is the end sentinel, not a line.
      for (lineIndex = 0; lineIndex < linesForPage && lineIndex + firstLine < countLines - 1; lineIndex++)
      {
        textY = posY + lineIndex * (charHeight + size);
        textOffset = arrOffsDatLetters[firstLine + lineIndex];
        textLength = arrOffsDatLetters[firstLine + lineIndex + 1] - textOffset;
        if (centerLines)
        {
          textX = posX + (wWidth >> 1);
          textCentered = true;
        }
        else
        {
          textX = posX;
          textCentered = false;
        }
        textState = 1;
        if (bitmapFont)
        {
          // textFromBytes is set, so the characters come from byteArray1 and caption is not used.
          showText(g, caption, textX, textY, textStyle, textCentered);
        }
        else
        {
          currentString = block(byteArray1, null, textOffset, textLength);
          g.setFont(font2);
          if (centerLines)
            scrollOffset = posX + (wWidth >> 1) - (font2.stringWidth(currentString) >> 1);
          else
            scrollOffset = textX;
          text(g, currentString, scrollOffset, textY, 20);
        }
      }
    }
    catch (Exception exception)
    {
    }
    // This runs even after an exception, so later showText calls read caption again.
    textFromBytes = false;
  }

  // turns text data into a string, joining a letter with the accent code after it
  final String block(byte[] byteArray1, String str,
                     int i, int i1)
  {
    this.drawBuf.delete(0, this.drawBuf.length());

    for (charPos = i; charPos < i + i1; charPos++)
    {
      char c = '\0';

      if (str == null)
      {
        c = (char)(byteArray1[charPos] & 0xff);
      }
      else
      {
        c = str.charAt(charPos);
      }

      if (charPos < i + i1 - 1)
      {
        char c1 = '\0';

        if (str == null)
        {
          c1 = (char)(byteArray1[charPos + 1] & 0xff);
        }
        else
        {
          c1 = str.charAt(charPos + 1);
        }

        // Codes 0xAE to 0xB2 combine with the letter before them through a table indexed by accent
        // and vowel. The code byte is consumed.
        if (c1 >= 0xae && c1 <= 0xb2)
        {
          int i3;

          for (i3 = 0; i3 < vowels.length
              && c != vowels[i3]; i3++)
          {
            ;
          }

          c = (char)fontWidths[c1 - 0xae][i3];

          charPos++;
        }
        else if (c1 >= 0xb3 && c1 <= 0xb7)
        {
          if (c1 == 0xb3)
          {
            if (c == 'L')
            {
              c = '\u0141';
            }

            if (c == 'l')
            {
              c = '\u0142';
            }
          }
          else if (c1 == 0xb5)
          {
            if (c == 'A')
            {
              c = '\u0104';
            }

            if (c == 'a')
            {
              c = '\u0105';
            }

            if (c == 'E')
            {
              c = '\u0118';
            }

            if (c == 'e')
            {
              c = '\u0119';
            }
          }
          else if (c1 == 0xb6)
          {
            if (c == 'Z')
            {
              c = '\u017b';
            }

            if (c == 'z')
            {
              c = '\u017c';
            }
          }

          charPos++;
        }
        else
        {
          c = mapChar(c);
        }
      }
      else
      {
        c = mapChar(c);
      }

      // drawString draws a single line, so line ends become spaces.
      if (c == '\n' || c == '\r')
      {
        c = ' ';
      }

      this.drawBuf.append(c);
    }

    return this.drawBuf.toString();
  }

  // draws str with a shadow
  final void text(Graphics g, String str, int x, int y, int align)
  {
    // The shadow goes to the right, below and diagonally, and the text colour is drawn last so it
    // lands on top.
    g.setColor(shadowColor);
    g.drawString(str, x + 1, y + 1, align);
    g.drawString(str, x + 1, y, align);
    g.drawString(str, x, y + 1, align);
    g.setColor(textColor);
    g.drawString(str, x, y, align);
  }

  final void loadText()
  {
    try
    {
      textDataSize = 0;
      try
      {
        InputStream inputstream;
        if ((inputstream = getClass().getResourceAsStream("/text.dat")) != null)
        {
          int i5;
          // Bytes beyond byteArray1.length are dropped. A missing resource leaves textDataSize at
          // 0. byteArray1 must be allocated first.
          while ((i5 = inputstream.read()) != -1 && textDataSize < byteArray1.length)
          {
            byteArray1[textDataSize] = (byte) i5;
            textDataSize++;
          }
          inputstream.close();
        }
      }
      catch (IOException ioexception)
      {
      }
    }
    catch (Exception exception)
    {
    }
  }

  final void updateMetrics()
  {
    if (bitmapFont)
    {
      charHeight = bitmapFontHeight;
      return;
    }
    charHeight = (byte)font2.getHeight();
    font2.charWidth('g');
  }

  final int measureChar(char c)
  {
    if (bitmapFont)
    {
      this.currentChar = c;
      classifyChar();
      if (charCode < 100)
        return arF[charPage][charCode + 1] - arF[charPage][charCode] + 1;
      return 0;
    }
    return font2.charWidth(c);
  }

  final char mapChar(char c)
  {
    if (c == 0xb8)
    {
      // Byte 0xB8 becomes U+00DF. In the bitmap font, classifyChar maps it to page 0, code 26.
      return '\u00df';
    }
    else return c;
  }

  final void loadMaps()
  {
    try
    {
      mapVertices = new byte[316];
      mapPolygons = new byte[15][];
      System.gc();

      for (int b1 = 0; b1 < 15; b1++)
      {
        mapPolygons[b1] = new byte[polygonSizes[b1]];
      }

      // map.dat holds one skipped byte, 316 vertex bytes, 224 polygon index bytes (the sum of
      // polygonSizes) and 18 label bytes: 559 bytes in all.
      DataInputStream ras = new DataInputStream(getClass()
                         .getResourceAsStream("/map.dat"));
      ras.readByte();
      for (int b1 = 0; b1 < 316; b1++)
      {
        mapVertices[b1] = (byte)(ras.readByte() & 0xff);
      }

      for (int b1 = 0; b1 < 15; b1++)
      {
        for (int b2 = 0; b2 < polygonSizes[b1]; b2++)
        {
          mapPolygons[b1][b2] = (byte)(ras.readByte() & 0xff);
        }
      }

      for (int b1 = 0; b1 < 18; b1++)
      {
        mapLabels[b1] = (byte)(ras.readByte() & 0xff);
      }
      ras.close();
      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public final void paintMap(Graphics gr)
  {
    byte level = game.cursorX;
    // A cursorX up to 5 lights the first 5 polygons. A higher value lights the first 9.
    if (level <= 5)
    {
      regionCount = 5;
    }
    else
    {
      regionCount = 9;
    }

    short left = this.left;

    gr.setColor(1556);
    gr.fillRect(this.left, top, this.width_, height_);

    int mapH;
    int mapX;
    // The map is 126, 166 or 220 px wide depending on the screen width, and is centred
    // horizontally.
    if (this.width_ < 176)
    {
      mapH = 70;
      mapX = this.left + (this.width_ - 126 >> 1);
    }
    else if (this.width_ > 230)
    {
      mapH = 118;
      mapX = this.left + (this.width_ - 220 >> 1);
    }
    else
    {
      mapH = 89;
      mapX = this.left + (this.width_ - 166 >> 1);
    }

    int mY = top + height_ / 3 - (mapH >> 1);
    short width_ = this.width_;

    gr.setClip(left, mY, width_, mapH);
    gr.setColor(2596);
    gr.fillRect(left, mY, width_, mapH);
    gr.setColor(3895);

    int columns = width_ / 30;
    int rows = mapH / 30;

    // This draws 15 px stripes every 30 px across the map band.
    for (int b1 = 0; b1 <= columns; b1++)
      gr.drawRect(left + 15 + b1 * 30, mY - 1, 15, mapH + 2);

    for (int b1 = 0; b1 <= rows; b1++)
      gr.drawRect(left - 1, mY + 15 + b1 * 30, width_ + 2, 15);

    for (int b1 = 0; b1 < mapPolygons.length; b1++)
    {
      if (b1 < regionCount)
      {
        gr.setColor(2729983);
      }
      else
      {
        gr.setColor(11564086);
      }

      // each polygon is a strip of vertex indices
      for (int b2 = 0; b2 < mapPolygons[b1].length - 2; b2++)
      {
        // Vertex index n reads x from byte 2n and y from byte 2n+1, both unsigned. A polygon of k
        // indices gives k - 2 triangles.
        gr.fillTriangle(mapX + (mapVertices[(mapPolygons[b1][b2] & 0xff) << 1] & 0xff),
            mY + (mapVertices[((mapPolygons[b1][b2] & 0xff) << 1) + 1] & 0xff),
            mapX + (mapVertices[(mapPolygons[b1][b2 + 1] & 0xff) << 1] & 0xff),
            mY + (mapVertices[((mapPolygons[b1][b2 + 1] & 0xff) << 1) + 1] & 0xff),
            mapX + (mapVertices[(mapPolygons[b1][b2 + 2] & 0xff) << 1] & 0xff),
            mY + (mapVertices[((mapPolygons[b1][b2 + 2] & 0xff) << 1) + 1] & 0xff));
      }
    }

    gr.setColor(0);

    if (regionCount == 5)
    {
      gr.drawString(texts[86], mapX + (mapLabels[12] & 0xff), mY + (mapLabels[13] & 0xff), 17);
    }
    else
    {
      gr.drawString(texts[86], mapX + (mapLabels[16] & 0xff), mY + (mapLabels[17] & 0xff), 17);
    }

    gr.drawString(texts[87], mapX + (mapLabels[14] & 0xff) - 2, mY + (mapLabels[15] & 0xff), 17);

    if (regionCount == 5)
    {
      gr.setColor(16711680);
      // The marker uses the label pair of cursorX. For example, cursorX 5 uses bytes 10 and 11.
      gr.fillRect(mapX + (mapLabels[game.cursorX << 1] & 0xff) - 2, mY + (mapLabels[(game.cursorX << 1) + 1] & 0xff) - 2, 4, 4);
      gr.setColor(13434880);
      gr.drawRect(mapX + (mapLabels[game.cursorX << 1] & 0xff) - 2, mY + (mapLabels[(game.cursorX << 1) + 1] & 0xff) - 2, 4, 4);
    }

    gr.setClip(this.left, top, this.width_, height_);
    gr.setColor(7325695);
    gr.drawLine(left, mY, left + width_, mY);
    gr.drawLine(left, mY + mapH, left + width_, mY + mapH);

    // This leaves bitmapFont on, so later measureChar calls use the bitmap glyph widths.
    bitmapFont = true;
    updateMetrics();

    if (regionCount == 9)
    {
      caption = texts[84];
    }
    else
    {
      caption = texts[game.cursorX + 23];
    }

    showText(gr, caption, this.left + this.width_ / 2, mY + mapH + height_ / 8, 0, true);
  }
}
