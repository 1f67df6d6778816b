/**
 * Shows a row of build choices for the city selected in owner.game, draws the chosen entry's cost
 * and time, and builds it after confirmation. onItemAction checks the entry against the city and
 * the gold stock, hides this menu, opens a ChoiceMenu and stores the building bit in pendingBuild.
 * onAction with command 10000 then adds that bit to the city and charges its cost. Each entry's
 * value is a bit index, turned into a building flag with 1 << value. Bit 1 of an entry's slot
 * gives it an overlay and makes it ignore actions, and animTick drives the cursor blink and
 * restarts on each selection move.
 */
public class BuildMenu extends MenuList {
	public static final int BUILD_SLOT_0 = 0;
	public static final int BUILD_SLOT_1 = 1;
	public static final int BUILD_SLOT_2 = 2;
	public static final int BUILD_SLOT_3 = 3;
	public static final int BUILD_SLOT_4 = 4;
	public CastleMenu owner;
	public int pendingBuild;
	public int animTick;

	public BuildMenu(CastleMenu owner) {
		this.owner = owner;
	}

	/** 处理命令，根据不同的命令执行不同的操作 */
	public void onAction(int command) {
		// Gold is charged only when addNode accepts the bit. The affordability check was made
		// earlier in onItemAction and is not repeated here.
		if (command == 10000) {
			UnitData unit = UnitData.units[this.owner.game.selectedIndex];
			GameData gold = this.owner.game.goldPanel;
			if (unit.addNode(this.pendingBuild, 0)) {
				MidiPlayer.INSTANCE.playSound(11, true, true);
				gold.stock -= UnitData.costOf(this.pendingBuild);
			}
		}
		// Runs for every command, so the menu hidden by onItemAction or paintContent is shown
		// again and the map repaints even when nothing was built.
		this.owner.game.needsRedraw = true;
		this.visible = true;
	}

	public void paintContent() {
		GameData gold = this.owner.game.goldPanel;
		// Bit 128 of helpShown records that the help page was shown, so it opens only on the first
		// visit.
		if ((gold.helpShown & 128) == 0) {
			HelpScreen.openHmbPage(this);
			gold.helpShown |= 128;
			this.visible = false;
		}
	}

	public void onTick() {
		++this.animTick;
		CityMapScreen screen = this.owner.game;
		int frameWidth = CommonImages.imgFrame.getWidth();
		int frameHeight = CommonImages.imgFrame.getHeight();
		// Centres count frames side by side: with width 176, frame width 20 and count 5, frameX is
		// (176 - 100) / 2 = 38.
		int frameX = (this.width - frameWidth * this.count) / 2;
		int frameY = (this.height - frameHeight) / 2 + 10;
		int iconX = frameX + 2;
		int iconY = frameY + 3;
		int titleWidth = GameCanvas.graphics.getFont().stringWidth("一二三四五");
		int fontHeight = GameCanvas.graphics.getFont().getHeight();
		// The title panel sits just above the frame row, and its width fits five full-width
		// characters.
		int titleY = frameY - (DrawUtil.panelHeight(fontHeight + 12) + 2);
		DrawUtil.setStyle(2);
		DrawUtil.drawPanel(0, this.selected.label, this.centerX, titleY,
				titleWidth, fontHeight + 12, 3, GameCanvas.graphics);
		// The cost and time shown belong to the selected entry, using the same 1 << value flag
		// that onItemAction builds from the item id.
		int buildFlag = 1 << this.selected.value;
		GameCanvas.graphics.drawImage(screen.buttonImage, this.centerX - 22,
				titleY + fontHeight + 5, 20);
		NumberFont.instance.drawNumber(GameCanvas.graphics, this.centerX - 11,
				titleY + fontHeight + 6, 1, UnitData.costOf(buildFlag));
		GameCanvas.graphics.drawImage(screen.bulletImage, this.centerX + 5,
				titleY + fontHeight + 5, 20);
		NumberFont.instance.drawNumber(GameCanvas.graphics, this.centerX + 16,
				titleY + fontHeight + 6, 1, UnitData.timeOf(buildFlag));
		for (MenuItem item = this.first; item != null; item = item.next) {
			GameCanvas.graphics.drawImage(CommonImages.imgFrame, frameX,
					frameY, 20);
			// Each entry's icon is the 16-pixel column of levelBadges picked by its value, so
			// value 3 clips from x 48.
			GameCanvas.drawImageClipped(GameCanvas.graphics, iconX, iconY,
					screen.levelBadges, item.value * 16, 0, 16, 20);
			if ((item.slot & 1) != 0) {
				GameCanvas.graphics.drawImage(screen.headerImage, frameX + 1,
						frameY + 1, 20);
			}
			// The cursor shows for two of every four ticks (animTick % 4 of 0 or 1), and
			// onItemSelected zeroes animTick so it appears at once after a move.
			if (this.dirty && item == this.selected && this.animTick % 4 <= 1) {
				GameCanvas.graphics.drawImage(CommonImages.imgCursor, frameX,
						frameY, 20);
			}
			frameX += frameWidth;
			iconX += frameWidth;
		}
	}

	public void onItemSelected(MenuItem item) {
		this.animTick = 0;
	}

	/** 处理用户选择的菜单项，根据不同的菜单项执行不同的操作
	 * @param item 菜单项
	 * @param id 选定的菜单项ID */
	public void onItemAction(MenuItem item, int id) {
		// Entries with slot bit 1 set, which onTick draws with headerImage on top, do nothing when
		// chosen.
		if ((item.slot & 1) != 0) {
			return;
		}
		UnitData unit = UnitData.units[this.owner.game.selectedIndex];
		GameData gold = this.owner.game.goldPanel;
		int buildFlag = 1 << id;
		if (buildFlag != 0) {
			String message = null;
			// The checks run in order: already built, no free land, then not enough gold. The
			// first that fails becomes the message, and no dialog opens.
			if (unit.hasFlag(buildFlag)) {
				message = "已经存在";
			} else if (unit.isFull()) {
				message = "土地不足";
			} else if (gold.stock < UnitData.costOf(buildFlag)) {
				message = "黄金不足";
			} else {
				Widget dialog = new ChoiceMenu(String.valueOf(UnitData.buildingName(
						buildFlag)).concat(" 建设"));
				dialog.enabled = false;
				this.visible = false;
				setScreen(dialog, true);
				// pendingBuild holds the flag that onAction adds to the city on command 10000.
				this.pendingBuild = buildFlag;
			}
			if (message != null) {
				int msgY = this.centerY - 15;
				Widget panel = new MessagePanel(message, msgY);
				panel.enabled = false;
				setScreen(panel, true);
			}
		}
	}

	public void onItemFire(MenuItem item, int id) {
		HelpScreen.openHmbPage(this);
	}

	public void onBack() {
		setScreenId(0, true);
	}
}
