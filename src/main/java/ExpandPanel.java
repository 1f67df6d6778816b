/*
 * Shows the expand panel, or the cancel-expansion panel when cancelMode is set, for the city
 * selected in owner.game, with two buttons whose item values are ITEM_EXPAND_ID and
 * ITEM_CANCEL_ID. In expand mode onTick draws the city's current and next images with
 * upgradeTime() and stepCount(); in cancel mode it draws the sellBase() refund, and in both it
 * draws the buttons below. onItemAction applies the choice to the same selected unit and
 * goldPanel, then returns to screen 0. animTick drives both the arrow animation and the button
 * blink, and restarts on each selection.
 */
import javax.microedition.lcdui.Image;

public class ExpandPanel extends MenuList {
	/** 扩张按钮 */
	public static final int ITEM_EXPAND_ID = 1000;
	public static final int ITEM_CANCEL_ID = 2000;
	public CastleMenu owner;
	/** 是否为取消扩张模式 */
	public boolean cancelMode;
	public Image expandIcon;
	public int animTick;

	/** 构造扩张菜单的界面和素材 */
	public ExpandPanel(CastleMenu owner, boolean cancelMode) {
		this.owner = owner;
		this.cancelMode = cancelMode;
		// Holds two 7-by-7 animation frames side by side, which onTick alternates between.
		this.expandIcon = WarOfMoon.loadImage(56 + 95);
	}

	/** 绘制扩张界面的视图，包括标题、金币、扩张按钮、取消按钮等 */
	public void onTick() {
		++this.animTick;
		int baseX = 0;
		int fontHeight = GameCanvas.graphics.getFont().getHeight();
		CityMapScreen screen = this.owner.game;
		UnitData unit = UnitData.units[screen.selectedIndex];
		DrawUtil.setStyle(2);
		int px;
		int py;
		if (!this.cancelMode) {
			GameCanvas.graphics.getFont().stringWidth("扩张");
			int panelY = 16;
			DrawUtil.drawPanel(0, "扩张", this.centerX, panelY, 80,
					fontHeight + 51, 3, GameCanvas.graphics);
			// Level 1 shows the small and medium city and level 2 the medium and large; any other
			// level draws neither image.
			switch (unit.level) {
			case 1:
				GameCanvas.graphics.drawImage(screen.smallCityImage,
						this.centerX - 30, panelY + fontHeight + 13, 20);
				GameCanvas.graphics.drawImage(screen.mediumCityImage,
						this.centerX + 9, panelY + fontHeight + 6, 20);
				break;
			case 2:
				GameCanvas.graphics.drawImage(screen.mediumCityImage,
						this.centerX - 35, panelY + fontHeight + 8, 20);
				GameCanvas.graphics.drawImage(screen.largeCityImage,
						this.centerX + 8, panelY + fontHeight + 6, 20);
				break;
			}
			// animTick % 6 / 3 is 0 for ticks 0 to 2 and 1 for ticks 3 to 5, so the clip x
			// alternates between 0 and 7 every three ticks.
			GameCanvas.drawImageClipped(GameCanvas.graphics, this.centerX - 3,
					fontHeight + 36, this.expandIcon,
					this.animTick % 6 / 3 * 7, 0, 7, 7);
			GameCanvas.graphics.drawImage(screen.buttonImage,
					this.centerX - 22, panelY + fontHeight + 44, 20);
			NumberFont.instance.drawNumber(GameCanvas.graphics, this.centerX
					- 11, panelY + fontHeight + 45, 1, unit.upgradeTime());
			GameCanvas.graphics.drawImage(screen.bulletImage,
					this.centerX + 5, panelY + fontHeight + 44, 20);
			NumberFont.instance.drawNumber(GameCanvas.graphics, this.centerX
					+ 16, panelY + fontHeight + 45, 1, unit.stepCount());
			// The buttons start 33 pixels left of centre, and each following button sits 35 pixels
			// to the right.
			px = this.centerX - 33;
			py = panelY + DrawUtil.panelHeight(fontHeight + 51) + 2;
		} else {
			GameCanvas.graphics.getFont().stringWidth("取消扩张");
			int panelY = 36;
			DrawUtil.drawPanel(0, "取消扩张", this.centerX, panelY, 80,
					fontHeight + 12, 3, GameCanvas.graphics);
			GameCanvas.graphics.drawImage(screen.infoImage, this.centerX - 14,
					panelY + fontHeight + 5, 20);
			NumberFont.instance.drawNumber(GameCanvas.graphics,
					this.centerX + 2, panelY + fontHeight + 6, 1,
					unit.sellBase());
			px = this.centerX - 33;
			py = panelY + DrawUtil.panelHeight(fontHeight + 12) + 2;
		}
		for (MenuItem item = this.first; item != null; item = item.next) {
			int offset = 0;
			// For two of every four ticks the selected button clips 31 pixels further left: from 0
			// instead of 31 for expand, and from 62 instead of 93 for cancel.
			if (item == this.selected && this.animTick % 4 <= 1) {
				offset -= 31;
			}
			switch (item.value) {
			case ExpandPanel.ITEM_EXPAND_ID:
				GameCanvas.drawImageClipped(GameCanvas.graphics, px, py,
						screen.markerIcon2, 32 + -1 + offset, 0, 31, 15);
				break;
			case ExpandPanel.ITEM_CANCEL_ID:
				GameCanvas.drawImageClipped(GameCanvas.graphics, px, py,
						screen.markerIcon2, 93 + offset, 0, 31, 15);
				break;
			}
			px += 35;
		}
	}

	public void onItemSelected(MenuItem item) {
		this.animTick = 0;
	}

	/** 处理返回的命令，请求重绘 
	 * @param command 命令 
	 * */
	public void onAction(int command){
		this.owner.game.needsRedraw = true;
	}
	
	/** 处理用户扩张或取消扩张操作的回调函数 
	 * @param item 菜单项 , id 菜单项ID */
	public void onItemAction(MenuItem item, int id) {
		switch (id) {
		case ExpandPanel.ITEM_EXPAND_ID:
			UnitData unit = UnitData.units[this.owner.game.selectedIndex];
			GameData gold = this.owner.game.goldPanel;
			if (!this.cancelMode) {
				// In expand mode upgradeTime() acts as the gold price: it must not exceed the
				// stock, and it is subtracted after activate().
				if (unit.upgradeTime() <= gold.stock) {
					MidiPlayer.INSTANCE.playSound(11, true, true);
					unit.activate();
					gold.stock -= unit.upgradeTime();
					setScreenId(0, true);
					break;
				}
				int msgY = this.centerY - 15;
				Widget message = new MessagePanel("黄金不足", msgY);
				message.enabled = false;
				setScreen(message, true);
				break;
			}
			// Cancel mode adds the sellBase() refund to the stock before reset() runs on the unit.
			gold.addStock(unit.sellBase());
			unit.reset();
			setScreenId(0, true);
			break;
		case ExpandPanel.ITEM_CANCEL_ID:
			setScreenId(0, true);
			break;
		}
	}

	public void onBack() {
		setScreenId(0, true);
	}
}
