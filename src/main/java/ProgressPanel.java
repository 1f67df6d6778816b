/*
 * Animated battle summary for a BattleState: each onTick redraws two opposing count bars, a signed
 * value and the elapsed time, revealing them step by step as tick grows. onTick uses bar and the
 * two icons created in paintContent, so that hook must run before the first onTick.
 */
import javax.microedition.lcdui.Image;

public class ProgressPanel extends Widget {
	public static final int EVENT_CLOSED = 94000;

	private Label bar;
	private Image iconA;
	private Image iconB;
	private int tick = 0;
	private BattleState source;

	public ProgressPanel(BattleState p_source) {
		source = p_source;
	}

	public void paintContent() {
		bar = new Label(width, height);
		bar.arrows = 4;
		iconA = WarOfMoon.loadImage(195);
		iconB = WarOfMoon.loadImage(198);
	}

	public void onKey(int p_key) {
		if (p_key == 16777216 || p_key == -7) {
			setScreenId(EVENT_CLOSED, false);
		}
	}

	public void onTick() {
		++tick;
		bar.draw(GameCanvas.graphics, 0, 0);
		int cx = width / 2;
		// With the default height 179, cy is (179 - 97) / 2 + 3 + 6 = 50.
		int cy = (height - 16 - 81) / 2 + 3;
		cy += 6;
		GameCanvas.graphics.setColor(255, 181, 0);
		GameCanvas.graphics.setClip(cx - 54, cy, 108, 25);
		GameCanvas.graphics.fillRoundRect(cx - 54, cy, 108, 25, 10, 5);
		GameCanvas.graphics.setColor(107, 74, 82);
		GameCanvas.graphics.fillRect(cx - 53, cy + 8, 106, 7);
		GameCanvas.graphics.setColor(107, 0, 82);
		GameCanvas.graphics.fillRect(cx - 35, cy + 9, 34, 5);
		GameCanvas.graphics.setColor(0, 33, 173);
		GameCanvas.graphics.fillRect(cx + 1, cy + 9, 34, 5);
		int done = source.queuedDone;
		int total = source.pendingCount;
		int visible = tick * 7;
		// The bars grow 7 pixels per tick up to the 34-pixel track, which is reached on the fifth
		// tick.
		if (visible > 34) {
			visible = 34;
		}
		// Both bars scale by the larger count, e.g. done 10 and total 20 at full reveal give 17
		// and 34 pixels; when both are zero no bar is drawn.
		int pixels = total > done ? total : done;
		if (pixels > 0) {
			GameCanvas.graphics.setColor(255, 0, 0);
			int leftW = visible * done / pixels;
			// The left bar grows leftward from the centre, so its x moves back by its own width.
			GameCanvas.graphics.fillRect(cx - 1 - leftW, cy + 9, leftW, 5);
			GameCanvas.graphics.setColor(0, 0, 255);
			int rightW = visible * total / pixels;
			GameCanvas.graphics.fillRect(cx + 1, cy + 9, rightW, 5);
		}
		// The shown counts ramp up with the bars, e.g. done 10 at visible 14 shows 4.
		int dv = done * visible / 34;
		NumberFont.instance.drawNumber(GameCanvas.graphics, cx - 2, cy + 16, NumberFont.ALIGN_RIGHT, dv);
		int tv = total * visible / 34;
		NumberFont.instance.drawNumber(GameCanvas.graphics, cx + 1, cy + 16, NumberFont.ALIGN_LEFT, tv);
		GameCanvas.drawImageClipped(GameCanvas.graphics, cx - 20, cy - 7, iconB, 0, 0, 39, 13);
		int diff;
		if (source.isLocal) {
			diff = source.calcIncome();
		} else {
			diff = source.calcPending();
		}
		cy += 33;
		GameCanvas.graphics.setColor(255, 181, 0);
		GameCanvas.graphics.fillRoundRect(cx - 54, cy, 108, 17, 8, 4);
		if (tick > 2) {
			int abs = diff > 0 ? diff : -diff;
			// 4 pixels per digit plus 9 for the icon, so 250 gives w 21 and the icon and number
			// are centred together.
			int w = String.valueOf(abs).length() * 4 + 9;
			int px = (width - w) / 2;
			NumberFont.instance.drawNumber(GameCanvas.graphics, px + 9, cy + 7, NumberFont.ALIGN_LEFT, abs);
			int col = diff < 0 ? 7 : 0;
			GameCanvas.drawImageClipped(GameCanvas.graphics, px, cy + 8, iconA, col, 0, 7, 7);
		}
		int sy = source.isLocal ? 76 : 38;
		GameCanvas.drawImageClipped(GameCanvas.graphics, cx - 20, cy - 7, iconB, sy, 0, 39, 13);
		cy += 25;
		if (tick > 4) {
			// The cast applies before the division; 125000 ms gives 125 seconds, drawn as 2 and 5.
			int sec = (int) source.elapsedMs / 1000;
			int mn = sec / 60;
			int sc = sec % 60;
			NumberFont.instance.drawNumber(GameCanvas.graphics, cx - 9, cy + 7, NumberFont.ALIGN_RIGHT, mn);
			GameCanvas.drawImageClipped(GameCanvas.graphics, cx - 4, cy + 7, CommonImages.imgButton, 0, 0, 39, 13);
			NumberFont.instance.drawNumber(GameCanvas.graphics, cx + 9, cy + 7, NumberFont.ALIGN_RIGHT, sc);
		}
		GameCanvas.drawImageClipped(GameCanvas.graphics, cx - 20, cy - 7, iconB, 114, 0, 39, 13);
	}
}
