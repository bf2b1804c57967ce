/*
 * Measures and draws text in six modes, each using either bitmap glyphs cut from font sheet
 * resources or a system Font. loadFonts sets the per-mode metrics from the system fonts. When
 * custom fonts are on and the mode allows them, loadGlyphs replaces those metrics with values from
 * a binary descriptor and builds one glyph Sprite per character. It shares the sprites of another
 * mode that uses the same image and palette. stringWidth and drawString pick the glyph path or the
 * system path by the same flags, and drawString draws nothing in a glyph mode whose sprites were
 * never built.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    /**
     * Per-mode tables: the glyph sprites and, at the same indices, the characters they show.
     */
    private static Sprite[][] glyphs = new Sprite[6][];
    private static char[][] glyphChars = new char[6][];
    /**
     * Extra pixels between glyphs, set only from a font descriptor.
     */
    private static int[] spacing = new int[6];
    public static int[] spaceWidth = new int[6];
    public static int[] lineHeight = new int[6];
    public static int[] baselines = new int[6];
    
    public static void loadFonts() {
    	for (int mode = 0; mode < 6; ++mode) {
    		// fontConfig is read in pairs per mode; the first entry is the system font index.
    		int fontId = GameScreen.fontConfig[(mode << 1) + 0];
    		int topPadding = GameScreen.fontOffsets[(fontId << 1) + 0];
    		int bottomPadding = GameScreen.fontOffsets[(fontId << 1) + 1];
    		// Line height adds the top and bottom padding to the font height, while the baseline
    		// is shifted by the bottom padding only.
    		lineHeight[mode] = GameScreen.fonts[fontId].getHeight() + bottomPadding + topPadding;
    		baselines[mode] = GameScreen.fonts[fontId].getBaselinePosition() + bottomPadding;
    		// The width of W is the space unit; gaps and characters without a glyph use half of
    		// it.
    		spaceWidth[mode] = GameScreen.fonts[fontId].charWidth('W');
    	}
    }
    
    public static void loadGlyphs(int mode) {
    	if (GameScreen.customFonts && GameScreen.fontModes[mode] == 0) {
         	// This mode is already built, so its earlier metrics are kept.
         	if (glyphs[mode] != null) {
         		return;
         	}
         	
         	// Any read or decode failure inside is ignored; if glyphs[mode] was never assigned,
         	// drawString draws nothing in this mode.
         	try {
         		int imageIndex = GameScreen.fontKeys[(mode << 1) + 0];
         		int pal = GameScreen.fontKeys[(mode << 1) + 1];
         		
         		// Reuses the sprites and characters of another mode with the same sheet and
         		// palette key; the descriptor is still read below so that this mode's metrics are
         		// set.
         		for (int i = 0; i < 6; ++i) {
         			if (glyphs[i] != null && imageIndex == GameScreen.fontKeys[(i << 1) + 0] && pal == GameScreen.fontKeys[(i << 1) + 1]) {
         				glyphs[mode] = glyphs[i];
         				glyphChars[mode] = glyphChars[i];
         				break;
         			}
         		}
         		
         		// Descriptor layout: spacing, space width, line height and baseline as signed
         		// bytes, an unsigned glyph count, the characters as a UTF string, then one width
         		// byte and one x,y pair of shorts per glyph.
         		byte[] descriptor = PuzzleGame.loadResource(GameScreen.fontResourceIds[(imageIndex << 1) + 1]);
         		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(descriptor));
         		spacing[mode] = dis.readByte();
         		spaceWidth[mode] = dis.readByte();
         		lineHeight[mode] = dis.readByte();
         		byte baseline = dis.readByte();
         		// The descriptor's baseline is measured up from the bottom; for example line
         		// height 12 and value 3 put the baseline 9 pixels from the top.
         		baselines[mode] = lineHeight[mode] - baseline;
         		int glyphCount = dis.read();
         		String chars = dis.readUTF();
         		
         		if (glyphChars[mode] == null) {
         			glyphChars[mode] = chars.toCharArray();
         		}
         		
         		if (glyphs[mode] == null) {
	                byte[] widths = new byte[glyphCount];
	                short[] positions = new short[glyphCount * 2];
	                
	                for (int i = 0; i < glyphCount; ++i) {
	                	widths[i] = dis.readByte();
	                }
	                
	                for (int i = 0; i < glyphCount * 2; ++i) {
	                	positions[i] = dis.readShort();
	                }
	                
	                byte[] sheet = PuzzleGame.loadResource(GameScreen.fontResourceIds[imageIndex << 1]);
	                Sprite spr;
	                
	                // -1 means the sheet keeps its own palette; otherwise a palette resource is
	                // spliced into the image bytes before decoding.
	                if (pal == -1) {
	                	spr = new Sprite(sheet);
	                } else {
	                	byte[] palette = PuzzleGame.loadResource(pal);
	                	spr = new Sprite(PuzzleGame.replacePaletteChunk(sheet, palette));
	                }
	
	                Sprite[] spriteArray = new Sprite[glyphCount];
	                
	                for (int i = 0; i < spriteArray.length; ++i) {
	                    byte w = widths[i];
	                    short x = positions[i << 1];
	                    short y = positions[(i << 1) + 1];
	                    // Every glyph spans the full line height, so only its width varies.
	                    spriteArray[i] = new Sprite(spr, x, y, w, lineHeight[mode]);
	                }
	
	               glyphs[mode] = spriteArray;
         		}

                dis.close();
         	} catch (Exception e) {
        	}
        }
    }

    private static char toUpper(char c) {
        char upper = Character.toUpperCase(c);
        // Keeps the original character when upper-casing yields 191.
        return upper != 191 ? upper : c;
    }

    /**
     * Linear search of the mode's character list; returns -1 when the character is absent or
     * custom fonts are off.
     */
    private static int indexOfChar(int mode, char c) {
    	if (GameScreen.customFonts) {
    		for (int i = 0; i < glyphChars[mode].length; ++i) {
    			if (c == glyphChars[mode][i]) {
    				return i;
    			}
    		}
    	}
    	return -1;
    }

    public static int stringWidth(int mode, String str) {
        // Modes set to -1 are measured with the default font, even though drawString skips them.
        if (GameScreen.fontModes[mode] == -1) {
        	return Font.getDefaultFont().stringWidth(str);
        }
        
        if (GameScreen.customFonts && GameScreen.fontModes[mode] == 0) {
        	char[] characterArray = str.toCharArray();
        	int totalWidth = 0;
            
            for (int i = 0; i < characterArray.length; ++i) {
            	char character;
            	
            	// Lookup uses the upper-cased character; spaces and characters without a glyph
            	// each add half the space width.
            	if ((character = toUpper(characterArray[i])) == ' ') {
            		totalWidth += spaceWidth[mode] >> 1;
            	} else {
                    int index;
                    
                    if ((index = indexOfChar(mode, character)) == -1) {
                    	totalWidth += spaceWidth[mode] >> 1;
                    } else {
                        totalWidth += glyphs[mode][index].width + spacing[mode];
                    }
            	}
            }
            
            // Removes the spacing after the last glyph; for example spacing 1 with glyph widths 5
            // and 6 gives 6 + 7 - 1 = 12, and an empty string gives -spacing.
            return totalWidth - spacing[mode];
        } else {
	        int sysFontIndex = GameScreen.fontConfig[(mode << 1) + 0];
			return GameScreen.fonts[sysFontIndex].stringWidth(str);
        }
    }

    public static int substringWidth(int mode, String str, int startIndex, int endIndex) {
        return stringWidth(mode, str.substring(startIndex, endIndex));
    }

    public static void drawString(int mode, Graphics g, String s, int x, int y, int anchor) {
    	if (GameScreen.fontModes[mode] == -1) {
    		return;
    	}
    	
        if (GameScreen.customFonts && GameScreen.fontModes[mode] == 0) {
            if (glyphs[mode] == null) {
                return;
            } else {
                int len = s.length();
                char[] characterArray = s.toCharArray();

                int totalWidth = 0;
                // Glyphs are drawn left to right from x, so horizontal anchors are handled by
                // shifting x left by all or half of the measured width.
                if ((anchor & Graphics.HCENTER) > 0) {
                	totalWidth = stringWidth(mode, s);
                	x -= totalWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) > 0) {
                	totalWidth = stringWidth(mode, s);
                	x -= totalWidth;
                }

                // Vertical anchors move y to the top of the line; BOTTOM and BASELINE are tested
                // separately, so when both are set both amounts are subtracted.
                if ((anchor & Graphics.BOTTOM) > 0) {
                	y -= lineHeight[mode];
                }

                if ((anchor & Graphics.BASELINE) > 0) {
                	y -= baselines[mode];
                } else if ((anchor & Graphics.VCENTER) > 0) {
                	y -= lineHeight[mode] >> 1;
                }

                for (int i = 0; i < len; ++i) {
                	char character;
                	
                	if ((character = characterArray[i]) == ' ') {
                		x += spaceWidth[mode] >> 1;
                	} else {
	                    int index;
	                    
	                    if ((index = indexOfChar(mode, toUpper(character))) == -1) {
	                    	// A character without a glyph draws a filled placeholder box half a
	                    	// space wide, and g keeps the colour set here.
	                    	g.setColor(16777215);
	                    	g.fillRect(x + 1, y + 1, (spaceWidth[mode] >> 1) - 1, lineHeight[mode] - 1);
	                    	x += spaceWidth[mode] >> 1;
	                    } else {
		                    Sprite sprite;
		                    (sprite = glyphs[mode][index]).draw(g, x, y);
		                    // Advances by the glyph width plus spacing, the same amount
		                    // stringWidth counts.
		                    x += sprite.width + spacing[mode];
	                    }
                	}
                }

                return;
            }
        } else {
        	int fontId;
			// System path: the same anchor arithmetic, measured with the Font, then drawn with a
			// LEFT|TOP anchor because x and y are already adjusted.
			Font f = GameScreen.fonts[fontId = GameScreen.fontConfig[(mode << 1) + 0]];
            if ((anchor & Graphics.HCENTER) > 0) {
            	x -= f.stringWidth(s) >> 1;
        	} else if ((anchor & Graphics.RIGHT) > 0) {
        		x -= f.stringWidth(s);
        	}
        	
            if ((anchor & Graphics.BOTTOM) > 0) {
            	y -= lineHeight[mode];
            }

            if ((anchor & Graphics.BASELINE) > 0) {
            	y -= baselines[mode];
            } else if ((anchor & Graphics.VCENTER) > 0) {
            	y -= lineHeight[mode] >> 1;
            }
            
            int shadowColor;
			// The second fontConfig entry is the text colour; -1 keeps whatever colour g already
			// has.
			if ((shadowColor = GameScreen.fontConfig[(mode << 1) + 1]) != -1) {
				g.setColor(shadowColor);
        	}
            
            g.setFont(f);
            // Moves the text down by the font's bottom padding from fontOffsets.
            g.drawString(s, x, y + GameScreen.fontOffsets[(fontId << 1) + 1], Graphics.LEFT | Graphics.TOP);
        }
    }
}
