/*
 * Draws framed text panels in one of two colour styles held in a shared static setting. drawPanel
 * works out the box's left edge, has frame paint the border and fill, then has drawText write the
 * text inset inside. Because every later call reads the style, callers set it before drawing.
 * Style 1 fills black and writes white, and any other value uses paper and ink.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static text panels. Style 1 is light text on a dark panel, style 2 (the default) dark text on
 * the light paper that Label frames also use.
 */
public class DrawUtil {
	public static final int PAPER = 0xDBDBAA;
	private static final int INK = 0x643200;
	private static int style = 2;

	public static void setStyle(int p_style) {
		style = p_style;
	}

	/**
	 * The frame takes two pixels on each side, so an inside of 14 gives 18.
	 */
	public static int panelHeight(int p_h) {
		return p_h + 4;
	}

	/**
	 * Draws a w wide frame around an inside h high, with the text at its top. For align 3, x is
	 * the centre of the box and of the text; otherwise x is its left edge. The first argument is
	 * not used here.
	 */
	public static void drawPanel(int p_kind, String p_text, int p_x, int p_y, int p_w, int p_h, int p_align, Graphics p_g) {
		// For align 3, x 120 and w 110, the box spans 65 to 174.
		int left = p_align == 3 ? p_x - p_w / 2 : p_x;
		frame(p_g, left, p_y, p_w, panelHeight(p_h), style == 1 ? 0 : PAPER);
		// Left-aligned text starts 4 pixels in, clear of the two border lines; centred text keeps
		// x.
		drawText(p_text, p_align == 3 ? p_x : left + 4, p_y + 2, p_align, p_g);
	}

	/**
	 * The text gets a one-pixel shadow in the panel colour so it reads on any background.
	 */
	public static void drawText(String p_text, int p_x, int p_y, int p_align, Graphics p_g) {
		int anchor = p_align == 3 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
		p_g.setColor(style == 1 ? 0 : PAPER);
		// The shadow is drawn first, so the main colour lands on top of it, offset up and left.
		p_g.drawString(p_text, p_x + 1, p_y + 1, anchor);
		p_g.setColor(style == 1 ? 0xFFFFFF : INK);
		p_g.drawString(p_text, p_x, p_y, anchor);
	}

	/**
	 * A w by h box: a dark orange edge, a yellow inner edge and the fill colour inside.
	 */
	static void frame(Graphics p_g, int p_x, int p_y, int p_w, int p_h, int p_fill) {
		p_g.setColor(0xB56D00);
		// drawRect covers width plus one pixel, so w - 1 keeps the outer edge exactly w wide.
		p_g.drawRect(p_x, p_y, p_w - 1, p_h - 1);
		p_g.setColor(0xFFDB55);
		p_g.drawRect(p_x + 1, p_y + 1, p_w - 3, p_h - 3);
		p_g.setColor(p_fill);
		p_g.fillRect(p_x + 2, p_y + 2, p_w - 4, p_h - 4);
	}
}
