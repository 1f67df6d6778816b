/*
 * Keeps text as wrapped lines for drawing on a MIDP screen. setText, addLine and both load methods
 * break paragraphs into the lines vector, with a parallel centred vector and lineCount kept in
 * step. onKey and scroll move firstLine, and draw paints from firstLine as many lines as
 * visibleLines allows. The same font is used to measure lines when wrapping and to draw them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped by character to the box width. A scrolling box draws only the lines that fit in
 * textHeight, from its first shown line on; a fixed box draws every line. anchor 32
 * (Graphics.BOTTOM) puts the text at the bottom of textHeight instead of the top.
 */
public class TextBox {
	private static final int STYLE_CENTRED = 0x100;
	public int width;
	public int textHeight;
	public int anchor;
	public int lineCount;
	private Font font;
	private boolean scrolling;
	private int color;
	/**
	 * Index of the first line draw paints; clear resets it to 0, and onKey and scroll never take
	 * it below 0.
	 */
	private int firstLine;
	private Vector lines = new Vector();
	private Vector centred = new Vector();

	public TextBox(int p_width, int p_height, Font p_font, boolean p_scrolling) {
		width = p_width;
		textHeight = p_height;
		font = p_font;
		scrolling = p_scrolling;
	}

	public void setColor(int p_r, int p_g, int p_b) {
		// Packs the colour as 0xRRGGBB, so each part must be 0 to 255 or it spills into the next
		// part's bits.
		color = (p_r << 16) | (p_g << 8) | p_b;
	}

	public int lineHeight() {
		return font.getHeight();
	}

	public void clear() {
		lines.removeAllElements();
		centred.removeAllElements();
		lineCount = 0;
		firstLine = 0;
	}

	public void setText(String p_text, int p_style) {
		clear();
		addLine(p_text, p_style);
	}

	/**
	 * Wraps one paragraph into as many lines as it needs; an empty paragraph is one empty line.
	 * Style bit 0x100 centres the lines.
	 */
	public void addLine(String p_text, int p_style) {
		int start = 0;
		do {
			// end starts one past start, so every line takes at least one character, even one
			// wider than width. The loop then adds characters while start..end inclusive still
			// fits. E.g. if three characters fit, "abcdefg" becomes "abc", "def", "g".
			int end = start + 1;
			while (end < p_text.length() && font.substringWidth(p_text, start, end + 1 - start) <= width) {
				end++;
			}
			// Only reached for an empty paragraph, where end is 1 and the length is 0; this yields
			// the single empty line.
			if (end > p_text.length()) {
				end = p_text.length();
			}
			lines.addElement(p_text.substring(start, end));
			// draw compares these by identity with Boolean.TRUE, so only the two Boolean constants
			// may be stored here.
			centred.addElement((p_style & STYLE_CENTRED) != 0 ? Boolean.TRUE : Boolean.FALSE);
			lineCount++;
			start = end;
		} while (start < p_text.length());
	}

	/**
	 * A missing resource adds nothing.
	 */
	public void load(String p_path) {
		DataInputStream stream = ResourceLoader.instance.openResource(p_path);
		if (stream != null) {
			load(stream);
			ResourceLoader.instance.closeQuietly(stream);
		}
	}

	/**
	 * Reads the rest of the stream as UTF-8 and adds each '\n'-separated paragraph as plain text.
	 */
	public void load(DataInputStream p_stream) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole stream is read before any line is added, so an IOException here adds
			// nothing.
			for (int b = p_stream.read(); b != -1; b = p_stream.read()) {
				bytes.write(b);
			}
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				// Style 2 lacks bit 0x100, so loaded lines are never centred. A trailing '\n' adds
				// no empty line, because the loop ends when start reaches the length, but "\n\n"
				// inside the text adds one.
				addLine(text.substring(start, end), 2);
				start = end + 1;
			}
		} catch (IOException e) {
		}
	}

	private int visibleLines() {
		if (!scrolling) {
			return lineCount;
		}
		// E.g. textHeight 50 with a 12-pixel font shows 4 lines; a box shorter than one line still
		// shows 1.
		int visible = textHeight / lineHeight();
		return visible > 0 ? visible : 1;
	}

	/**
	 * Scrolls forward up to p_lines lines and returns how many it moved: 0 once the last line is
	 * shown.
	 */
	public int onKey(int p_lines) {
		// last is the highest firstLine that still fills the box; with fewer lines than fit it is
		// negative, and moved is clamped to 0. E.g. 10 lines, 4 visible, firstLine 5: last is 6,
		// so at most 1 line moves.
		int last = lineCount - visibleLines();
		int moved = last - firstLine;
		if (moved > p_lines) {
			moved = p_lines;
		}
		if (moved < 0) {
			moved = 0;
		}
		firstLine += moved;
		return moved;
	}

	public void scroll(int p_lines) {
		firstLine -= p_lines;
		if (firstLine < 0) {
			firstLine = 0;
		}
	}

	public void draw(Graphics p_g, int p_x, int p_y) {
		int shown = visibleLines();
		// Near the end fewer lines than fit may remain, so the count shrinks to what is left.
		if (shown > lineCount - firstLine) {
			shown = lineCount - firstLine;
		}
		int y = p_y;
		if ((anchor & Graphics.BOTTOM) != 0) {
			// Bottom anchoring shifts the text down by the unused height: with textHeight 60, two
			// 12-pixel lines start 36 pixels down. Only the BOTTOM bit of anchor is read.
			y += textHeight - shown * lineHeight();
		}
		p_g.setFont(font);
		p_g.setColor(color);
		for (int i = firstLine; i < firstLine + shown; i++) {
			String line = (String) lines.elementAt(i);
			int x = p_x;
			if (centred.elementAt(i) == Boolean.TRUE) {
				// Adds half the spare width; a line wider than width gets a negative shift.
				x += (width - font.stringWidth(line)) / 2;
			}
			p_g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight();
		}
	}
}
