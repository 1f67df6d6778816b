/**
 * Draws message in a one-line framed panel on every tick, placed horizontally at centerX; any key
 * press asks the parent for screen 0.
 */
public class MessagePanel extends Widget {
	public String message;
	public int color;

	public MessagePanel(String p_s, int p_color) {
		message = p_s;
		color = p_color;
	}

	public void onTick() {
		int x = centerX;
		int y = color;
		DrawUtil.setStyle(1);
		DrawUtil.drawPanel(1, message, x, y, width, GameCanvas.graphics.getFont().getHeight(), 3, GameCanvas.graphics);
	}

	public void onKey(int p_key) {
		setScreenId(0, true);
	}
}
