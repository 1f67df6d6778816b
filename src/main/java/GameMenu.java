/**
 * The options (mode 1), map (mode 2) and battle pause (mode 3) menus. Callers push it with
 * enabled false over the screen below; index is the top of its box. Up and down move, fire
 * chooses and the right soft key continues. Each option change is saved with
 * WarOfMoon.saveConfig.
 */
public class GameMenu extends MenuList {
	/**
	 * Builds a centred menu box whose items depend on the mode, draws it each tick over the screen
	 * beneath, and acts on the chosen item. Option items change WarOfMoon settings in place and
	 * leave the menu open, while the others leave through setScreenId. index, inherited from
	 * MenuList, holds the box top worked out once in the constructor, and onTick lays the rows out
	 * below the title from it.
	 */
	public static final int MODE_OPTIONS = 1;
	public static final int MODE_MAP = 2;
	public static final int MODE_PAUSE = 3;
	public static final int ITEM_CONTINUE = 0;
	public static final int ITEM_TITLE = 1;
	public static final int ITEM_SURRENDER = 2;
	public static final int ITEM_SOUND = 3;
	public static final int ITEM_SPEED = 4;
	public static final int ITEM_VOLUME_UP = 5;
	public static final int ITEM_VOLUME_DOWN = 6;
	public static final int ROW_HEIGHT = 16;
	public static final int BOX_WIDTH = 110;
	private int mode;
	private int insideHeight;

	/**
	 * The box is centred: its inside holds the title and one row per item.
	 */
	public GameMenu(int p_mode) {
		mode = p_mode;
		if (mode == MODE_OPTIONS) {
			addItem("声音", 0, ITEM_SOUND);
			addItem("速度", 0, ITEM_SPEED);
			addItem("音量+", 0, ITEM_VOLUME_UP);
			addItem("音量-", 0, ITEM_VOLUME_DOWN);
			addItem("返回", 0, ITEM_CONTINUE);
		} else {
			addItem("继续游戏", 0, ITEM_CONTINUE);
			if (mode == MODE_PAUSE) {
				addItem("投降", 0, ITEM_SURRENDER);
			}
			addItem("返回标题", 0, ITEM_TITLE);
		}
		// This is one row for the title plus one per item, and four spare pixels. The pause menu's
		// three items give 4 * 16 + 4 = 68, which is a 72-pixel panel.
		insideHeight = (count + 1) * ROW_HEIGHT + 4;
		// For example, a height of 240 gives (240 - 72) / 2 = 84.
		index = (height - DrawUtil.panelHeight(insideHeight)) / 2;
	}

	public void onTick() {
		String title = mode == MODE_OPTIONS ? "设置" : mode == MODE_MAP ? "菜单" : "暂停";
		DrawUtil.setStyle(2);
		DrawUtil.drawPanel(0, title, centerX, index, BOX_WIDTH, insideHeight, 3, GameCanvas.graphics);
		// Rows start below the two-pixel frame, the title row and two more pixels.
		int y = index + 2 + ROW_HEIGHT + 2;
		for (MenuItem item = first; item != null; item = item.next) {
			if (item == selected) {
				GameCanvas.graphics.setColor(0xFFDB55);
				// The highlight spans the box less four pixels on each side, which covers the
				// frame.
				GameCanvas.graphics.fillRect(centerX - BOX_WIDTH / 2 + 4, y, BOX_WIDTH - 8, ROW_HEIGHT);
			}
			DrawUtil.drawText(item.label + valueText(item.value), centerX, y + 1, 3, GameCanvas.graphics);
			y += ROW_HEIGHT;
		}
	}

	private String valueText(int p_item) {
		switch (p_item) {
		case ITEM_SOUND:
			return WarOfMoon.soundEnabled ? " 开" : " 关";
		case ITEM_SPEED:
			return " " + WarOfMoon.gameSpeed;
		// Only the volume-up row shows the level, so it appears once in the list.
		case ITEM_VOLUME_UP:
			return " " + WarOfMoon.volume;
		default:
			return "";
		}
	}

	/**
	 * Sound toggles, speed cycles 0, 1, 2 and the volume steps within 0..5. Continue returns
	 * 90000 to the title, 0 to the map and 60000 to the battle; surrender returns 90002 and back
	 * to title 90001.
	 */
	public void onItemAction(MenuItem p_item, int p_id) {
		switch (p_id) {
		case ITEM_SOUND:
			WarOfMoon.soundEnabled = !WarOfMoon.soundEnabled;
			if (!WarOfMoon.soundEnabled) {
				// Turning sound off stops playback at once, but turning it on does not start
				// anything here.
				MidiPlayer.INSTANCE.stopSound();
			}
			WarOfMoon.saveConfig();
			break;
		case ITEM_SPEED:
			// Speed 2 wraps back to 0. The value is copied to GameCanvas so the running game
			// follows it.
			WarOfMoon.gameSpeed = (WarOfMoon.gameSpeed + 1) % 3;
			GameCanvas.gameSpeed = WarOfMoon.gameSpeed;
			WarOfMoon.saveConfig();
			break;
		case ITEM_VOLUME_UP:
			// The volume items pass false for up and true for down. Unlike sound and speed, they
			// do not call saveConfig here.
			MidiPlayer.INSTANCE.adjustVolume(false);
			break;
		case ITEM_VOLUME_DOWN:
			MidiPlayer.INSTANCE.adjustVolume(true);
			break;
		case ITEM_SURRENDER:
			setScreenId(90002, true);
			break;
		case ITEM_TITLE:
			setScreenId(90001, true);
			break;
		// Continue, and any id not listed, leaves the same way as the right soft key.
		default:
			onBack();
			break;
		}
	}

	public void onBack() {
		setScreenId(mode == MODE_OPTIONS ? 90000 : mode == MODE_MAP ? 0 : 60000, true);
	}
}
