/*
 * Draws digit strings from bitmap cells 5 pixels wide and 8 high, advancing 4 pixels per glyph so
 * neighbours overlap by one column; drawNumber only formats the int and passes it to drawText.
 */
import javax.microedition.lcdui.Graphics;

public class NumberFont {
	public static NumberFont instance = new NumberFont();

	public static final int GLYPH_WIDTH = 5;
	public static final int GLYPH_HEIGHT = 8;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_CENTER = 3;

	public void drawNumber(Graphics p_g, int p_x, int p_y, int p_align, int p_value) {
		drawText(p_g, p_x, p_y, p_align, String.valueOf(p_value));
	}

	public void drawText(Graphics p_g, int p_x, int p_y, int p_align, String p_s) {
		int offset = 0;
		if (p_align == ALIGN_RIGHT) {
			offset = offset - 4 * p_s.length();
		} else if (p_align == ALIGN_CENTER) {
			// 4 * length is taken before the division by 2, so "125" starts 6 pixels left of p_x.
			offset = offset - 4 * p_s.length() / 2;
		}
		for (int i = 0; i < p_s.length(); i++) {
			char ch = p_s.charAt(i);
			if (ch == '/') {
				GameCanvas.drawImageClipped(GameCanvas.graphics, p_x + offset, p_y, CommonImages.imgButton, 0, 0, GLYPH_WIDTH, GLYPH_HEIGHT);
			} else {
				// Digit cells sit side by side in imgLogo, so '7' is cut from x 35.
				GameCanvas.drawImageClipped(GameCanvas.graphics, p_x + offset, p_y, CommonImages.imgLogo, (ch - '0') * GLYPH_WIDTH, 0, GLYPH_WIDTH, GLYPH_HEIGHT);
			}
			offset += GLYPH_WIDTH - 1;
		}
	}
}
