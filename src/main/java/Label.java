/*
 * Paints a paper frame at a given spot and overlays up to four 7x7 icon marks picked by bits of
 * arrows. Bits 1 and 2 are centred at the bottom and top, 4 sits at bottom right and 8 at bottom
 * left.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A framed paper box that screens draw behind their text. y is the box's height. The bits of
 * arrows add marks from CommonImages.imgIcon, four 7x7 cells side by side: 1 more text below, 2
 * more above, 4 a "continue" mark and 8 a "skip" mark.
 */
public class Label {
	public int width;
	public int y;
	public int arrows;

	public Label(int p_width, int p_height) {
		width = p_width;
		y = p_height;
	}

	public void draw(Graphics p_g, int p_x, int p_y) {
		DrawUtil.frame(p_g, p_x, p_y, width, y, DrawUtil.PAPER);
		// Bottom marks sit 9 pixels up: 7 for the icon and 2 for the frame edges.
		int bottom = p_y + y - 9;
		drawMark(p_g, 1, p_x + (width - 7) / 2, bottom);
		drawMark(p_g, 2, p_x + (width - 7) / 2, p_y + 2);
		drawMark(p_g, 4, p_x + width - 9, bottom);
		drawMark(p_g, 8, p_x + 2, bottom);
	}

	/**
	 * Bit 1 is the first cell, 2 the second, 4 the third and 8 the fourth.
	 */
	private void drawMark(Graphics p_g, int p_bit, int p_x, int p_y) {
		if ((arrows & p_bit) != 0) {
			// The cell number times 7 gives the source x inside imgIcon.
			int cell = p_bit == 1 ? 0 : p_bit == 2 ? 1 : p_bit == 4 ? 2 : 3;
			GameCanvas.drawImageClipped(p_g, p_x, p_y, CommonImages.imgIcon, cell * 7, 0, 7, 7);
		}
	}
}
