/*
 * Runs the duel setup screen: it shows the player's rating and win, loss and draw totals, lets the
 * user pick side 0 or 1, and starts a duel against a computer city. enter loads the images and
 * builds the menu once, guarded by loaded, and leave frees them, while onTick draws nothing in
 * between. paintContent creates a fresh GameData in resources, which startDuel fills and hands to
 * the TutorialScene as its listener. startDuel picks a random map pair from duelmap.dat, loads
 * both units, scales the computer city from the rating and switches to the battle scene.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class DuelMapScene extends MenuList {
	public static final int MAIN_SCENE_ID = 93000;
	public WarOfMoon game;
	private int turnCounter;
	private boolean loaded;
	/**
	 * Created anew in paintContent and set to null in onShow; startDuel writes to it, so it must
	 * exist when a duel starts.
	 */
	private GameData resources;
	/**
	 * The player's side, 0 or 1. It picks the unit image drawn in onTick, the toggle item built in
	 * reloadMenu and which city startDuel adjusts as the computer's.
	 */
	private int side;
	private static final int ACTION_SIDE_0 = 0;
	private static final int ACTION_SIDE_1 = 1;
	private static final int ACTION_START = 2;
	private static final int ACTION_EXIT = 4;
	private static final int ACTION_CANCEL = 5;
	private static final int SCENE_DUEL_INFO = 19001;
	/**
	 * A strip of 25-by-11 labels; menu item value v uses the clip at v * 50 normally and v * 50 +
	 * 25 when selected.
	 */
	private Image labelSheet;
	private Image unitImageS2;
	private Image unitImageS3;
	/** 选定的地图编号 */
	private int firstMapId;
	/** 选定的地图编号2 */
	private int secondMapId;

	/** 加载地图资源 */
	public void loadMapData() {
		DataInputStream reader = ResourceLoader.instance
				.openResource("/data/duelmap.dat");
		if (reader != null) {
			try {
				// The file holds 12 pairs of ints read alternately, first map then second, so
				// index i of both arrays forms one pair.
				int[] mapId_firstEnemy = new int[12];
				int[] mapId_secondEnemy = new int[12];
				for (int i = 0; i < mapId_firstEnemy.length; i++) {
					mapId_firstEnemy[i] = reader.readInt();
					mapId_secondEnemy[i] = reader.readInt();
				}
				// A fresh Random taken modulo 12 picks one pair, keeping the two ids matched. If
				// the file is missing or a read fails, both ids keep their previous values, 0
				// before any load.
				int random = WarOfMoon.nextPositiveInt(new Random())
						% mapId_firstEnemy.length;
				this.firstMapId = mapId_firstEnemy[random];
				this.secondMapId = mapId_secondEnemy[random];
			} catch (IOException e) {

			}
			// The reader is closed whether or not the reads succeeded.
			ResourceLoader.instance.closeQuietly(reader);
		}
	}

	/** 构造函数 */
	public DuelMapScene(WarOfMoon game) {
		this.game = game;
		this.side = 0;

	}

	/** 加载图像资源，进入对决场景 */
	public void enter() {
		// The loaded flag turns repeated calls from paintContent and onAction into no-ops until
		// leave clears it.
		if (!this.loaded) {
			this.labelSheet = WarOfMoon.loadImage(56 + 4);
			this.unitImageS2 = ResourceLoader.loadImage("unitMis", 10911L);
			this.unitImageS3 = ResourceLoader.loadImage("unitMis", 1239L);
			MidiPlayer.INSTANCE.setState(1);
			reloadMenu();
			this.loaded = true;
		}
	}

	/** 离开对决场景 */
	public void leave() {
		if (this.loaded) {
			this.labelSheet = null;
			this.unitImageS2 = null;
			this.unitImageS3 = null;
			// Menu items are removed too, and enter rebuilds them through reloadMenu.
			removeAll();
			System.gc();
			this.loaded = false;
		}
	}

	/** 初始化对决场景 */
	public void paintContent() {
		// Each setup pass gets a newly reset GameData, so a duel never inherits the gold values a
		// previous duel wrote into it.
		this.resources = new GameData();
		this.resources.reset();
		enter();
	}

	/** 生成对决场景选单 */
	public void reloadMenu() {
		// Remembers the selected value so the same action stays highlighted after the rebuild.
		// Before any selection it defaults to 1, the toggle item when side is 0.
		int selectedValue = 1;
		if (this.selected != null) {
			selectedValue = this.selected.value;
		}
		removeAll();
		// The first item offers the other side: value 1 (ACTION_SIDE_1) when side is 0 and value 0
		// (ACTION_SIDE_0) when side is 1.
		if (this.side == 0) {
			addItem(null, 0, 1);
		} else {
			addItem(null, 0, 0);
		}
		// Item values serve both as action ids in onItemAction and as label positions in onTick.
		addItem(null, 0, 2);
		addItem(null, 0, 4);
		addItem(null, 0, 5);
		selectById(selectedValue);
	}

	/** 释放内存，重置对决场景 */
	public void onShow() {
		UnitData.clearAll();
		this.resources = null;
	}

	public void onAction(int eventId) {
		switch (eventId) {
		// There is no break, so 10000 resets the profile and then also runs the re-entry and
		// screen fill of the three cases below.
		case 10000:
			Profile.INSTANCE.reset();
		case 10001:
		case 60000:
		case 92000:
			enter();
			GameCanvas.graphics.setColor(219, 219, 170);
			GameCanvas.graphics.fillRect(0, 0, this.width, this.height);
			break;
		case SCENE_DUEL_INFO:
			WarOfMoon.resetInput();
			break;
		case 90001:
		case 92001:
			setScreenId(MAIN_SCENE_ID, true);
			break;
		}
	}

	/** 绘制对决场景界面（包括背景、风景、单位、按钮等） */
	public void onTick() {
		// The images are null before enter and after leave, so nothing is drawn then.
		if (!this.loaded) {
			return;
		}
		int sX = 0;
		int sY = 0;
		int defaultWidth = 40;
		int defaultHeight = 56;
		// Each box is built from layered fills: an outer rectangle, a rectangle inset by 1 pixel
		// in another colour, then an inner fill inset by 3. The boxes are the screen, a box at x
		// 20, a taller box at x 80 and a third box below the first.
		GameCanvas.graphics.setColor(7171413);
		GameCanvas.graphics.fillRect(sX, sY, this.width, this.height - 2);
		GameCanvas.graphics.setColor(14408618);
		GameCanvas.graphics.fillRect(sX + 1, sY + 1, this.width - 2,
				this.height - 4);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(3, 3, this.width - 6, this.height - 8);
		GameCanvas.graphics.setColor(7171413);
		GameCanvas.graphics.fillRect(sX + 20, sY + 15, defaultWidth,
				defaultHeight);
		GameCanvas.graphics.fillRect(sX + 80, sY + 15, defaultWidth + 36,
				defaultHeight + 80);
		GameCanvas.graphics.setColor(14408618);
		GameCanvas.graphics.fillRect(sX + 20 + 1, sY + 15 + 1,
				defaultWidth - 2, defaultHeight - 2);
		GameCanvas.graphics.fillRect(sX + 80 + 1, sY + 15 + 1,
				defaultWidth + 36 - 2, defaultHeight + 80 - 2);
		GameCanvas.graphics.setColor(7162197);
		GameCanvas.graphics.fillRect(sX + 20 + 3, sY + 15 + 3,
				defaultWidth - 6, defaultHeight - 6);
		GameCanvas.graphics.fillRect(sX + 80 + 3, sY + 15 + 3,
				defaultWidth + 36 - 6, defaultHeight + 80 - 6);
		GameCanvas.graphics.setColor(14408618);
		GameCanvas.graphics.fillRect(sX + 20 + 1, sY + 55,
				defaultWidth - 3, 2);
		GameCanvas.graphics.setColor(11889920);
		GameCanvas.graphics.fillRect(sX + 20, sY + 15 + defaultHeight + 9,
				defaultWidth, defaultHeight + 15);
		GameCanvas.graphics.setColor(16767829);
		GameCanvas.graphics.fillRect(sX + 20 + 1, sY + 15 + defaultHeight + 10,
				defaultWidth - 2, defaultHeight + 14);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(sX + 20 + 3, sY + 15 + defaultHeight + 12,
				defaultWidth - 6, defaultHeight + 10);
		// px centres a 126-pixel-wide layout, so with width 176 it is (176 - 126) / 2 = 25.
		int px = (this.width - (50 + 50 + 26)) / 2;
		int drawX = px + 2;
		// Side 0 shows a 26-by-27 clip of the first unit image, and side 1 shows a 28-by-28 clip
		// of the second one pixel higher.
		if (this.side == 0) {
			GameCanvas.drawImageClipped(GameCanvas.graphics, drawX, 24,
					this.unitImageS2, 0, 0, 26, 27);
		} else {
			GameCanvas.drawImageClipped(GameCanvas.graphics, drawX, 23,
					this.unitImageS3, 0, 0, 28, 28);
		}
		NumberFont.instance.drawNumber(GameCanvas.graphics, px + 14, 59, 3,
				Profile.INSTANCE.rating);
		drawX = px + 90;
		GameCanvas.graphics.setColor(16767829);
		GameCanvas.drawImageClipped(GameCanvas.graphics, drawX - 10, 20,
				this.labelSheet, 50, 0, 25, 11);
		GameCanvas.drawImageClipped(GameCanvas.graphics, drawX - 10, 63,
				this.labelSheet, 0, 0, 25, 11);
		GameCanvas.drawImageClipped(GameCanvas.graphics, drawX - 10, 106,
				this.labelSheet, 300, 0, 25, 11);
		// Rows 1 to 3 put three 6-pixel labels at y 35, 44 and 53, shifted down 43 per row, beside
		// the three number lines of each block.
		for (int row = 1; row < 3 + 1; ++row) {
			GameCanvas.drawImageClipped(GameCanvas.graphics, drawX - 15,
					row * 43 - 8, this.labelSheet, 325, 0, 6, 11);
			GameCanvas.drawImageClipped(GameCanvas.graphics, drawX - 15,
					row * 43 + 9 - 8, this.labelSheet, 331, 0, 6, 11);
			GameCanvas.drawImageClipped(GameCanvas.graphics, drawX - 15,
					row * 43 + 18 - 8, this.labelSheet, 337, 0, 6, 11);
		}
		// The first block adds the left and right counts, the second shows the left counts alone
		// and the third the right counts.
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 34, 1,
				Profile.INSTANCE.leftWins + Profile.INSTANCE.rightWins);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 43, 1,
				Profile.INSTANCE.leftLosses + Profile.INSTANCE.rightLosses);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 52, 1,
				Profile.INSTANCE.leftDraws + Profile.INSTANCE.rightDraws);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 77, 1,
				Profile.INSTANCE.leftWins);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 86, 1,
				Profile.INSTANCE.leftLosses);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 95, 1,
				Profile.INSTANCE.leftDraws);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 120, 1,
				Profile.INSTANCE.rightWins);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 129, 1,
				Profile.INSTANCE.rightLosses);
		NumberFont.instance.drawNumber(GameCanvas.graphics, drawX, 138, 1,
				Profile.INSTANCE.rightDraws);
		int rowY = 87;
		for (MenuItem item = this.first; item != null; item = item.next) {
			int offset = 0;
			// The selected item uses the label 25 pixels further right in the strip.
			if (item == this.selected) {
				offset += 25;
			}
			GameCanvas.drawImageClipped(GameCanvas.graphics, px + 2, rowY - 2,
					this.labelSheet, item.value * 50 + offset, 0, 25, 11);
			rowY += 13;
		}
	}

	/** 手动修改资源，开始对决 */
	public void startDuel() {
		// Each duel starts with 900 gold and the maximum gold limit on the GameData made by
		// paintContent.
		this.resources.stock = 900;
		this.resources.goldLimit = GameData.MAX_GOLD_LIMIT;
		// The map ids must be chosen first, because each id is passed to loadEntry and then used
		// to index UnitData.units.
		loadMapData();
		UnitData.clearAll();
		UnitData.loadEntry(this.firstMapId);
		UnitData.loadEntry(this.secondMapId);
		UnitData unitA = UnitData.units[this.firstMapId];
		UnitData unitB = UnitData.units[this.secondMapId];
		// Only the unit of the side not chosen gets the rating-based stats below. Side 0 adjusts
		// the second map's unit.
		UnitData computerCity = this.side == 0 ? unitB : unitA;
		// Both cities start at level 1 with castleHp taken from buildTime(). Only the first gets
		// flags 31, bits 0 to 4 set, and only the second gets enemyUnitBits.
		unitA.level = 1;
		unitA.castleHp = unitA.buildTime();
		unitA.flags = 31;
		unitB.level = 1;
		unitB.castleHp = unitB.buildTime();
		unitB.enemyUnitBits = 8323072;
		// Integer division truncates toward zero. A rating of 1200 gives startGold 1000, aiSkipPercent
		// 27, upgradeCost 25 and aiInterval 25, while values below 1000 raise them.
		computerCity.startGold = 900 + (Profile.INSTANCE.rating - Profile.BASE_RATING) / 2;
		computerCity.aiSkipPercent = 35 - (Profile.INSTANCE.rating - Profile.BASE_RATING) / 25;
		if (computerCity.aiSkipPercent < 0) {
			computerCity.aiSkipPercent = 0;
		}
		computerCity.upgradeCost = 30 - (Profile.INSTANCE.rating - Profile.BASE_RATING) / 35;
		if (computerCity.upgradeCost < 0) {
			computerCity.upgradeCost = 0;
		}
		computerCity.aiInterval = 30 - (Profile.INSTANCE.rating - Profile.BASE_RATING) / 40;
		// aiInterval is floored at 1, while aiSkipPercent and upgradeCost are floored at 0.
		if (computerCity.aiInterval <= 0) {
			computerCity.aiInterval = 1;
		}
		TutorialScene scene = new TutorialScene(this.game, true, this.side,
				this.firstMapId, this.secondMapId, 2, false);
		// resources becomes the scene's listener, so the gold values set above go with it into the
		// duel.
		scene.setListener(this.resources);
		setScreen(scene, true);
		// leave runs after the new screen is set, freeing this scene's images and menu, and a
		// later paintContent or onAction call reloads them through enter.
		leave();
	}

	public void onItemAction(MenuItem item, int id) {
		switch (id) {
		case ACTION_SIDE_0:
			// Changing side rebuilds the menu so the toggle item offers the opposite side.
			this.side = 0;
			reloadMenu();
			break;
		case ACTION_SIDE_1:
			this.side = 1;
			reloadMenu();
			break;
		case ACTION_START:
			startDuel();
			break;
		case ACTION_EXIT:
			// Asks for confirmation before the infinite-mode and ranking data are initialised,
			// rather than resetting them directly.
			Widget dialog = new ChoiceMenu("无限模式信息与排名信息要进行初期化吗?");
			dialog.enabled = false;
			setScreen(dialog, true);
			break;
		case ACTION_CANCEL:
			setScreenId(MAIN_SCENE_ID, true);
			break;
		}
	}

	public void onBack() {
		setScreenId(MAIN_SCENE_ID, true);
	}
}
