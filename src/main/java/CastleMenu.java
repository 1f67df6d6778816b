/*
 * Builds and runs the horizontal action menu for the city selected in CityMapScreen.
 * buildActionMenu fills it with attack, expand, build, demolish, end-turn and defend entries, each
 * enabled or disabled from the city's UnitData and the game's defence state, and drawScreen paints
 * them as icon cells. Choosing an enabled entry first shows that action's help page once, tracked
 * in the helpShown bits of the game's GameData. The action index then waits in selectedSlot until
 * onAction rebuilds the menu and replays it. Other choices open sub-screens or switch screen ids.
 */
import javax.microedition.lcdui.Graphics;

public class CastleMenu extends MenuList {
    public static final int SCREEN_MAP = 70000;
    public static final int SCREEN_CITY_MAIN = 70001;
    public CityMapScreen game;

    public static final int NONE = -1;
    /**
     * Index of an action held back while its help page shows, replayed by onAction; NONE when
     * nothing waits.
     */
    public int selectedSlot;
    /**
     * Frames drawn since the selection last changed; drives the cursor blink.
     */
    public int frameTick;

    public static final int ACTION_ATTACK = 0;
    public static final int ACTION_EXPAND = 1;
    public static final int ACTION_EXPAND_CANCEL = 2;
    public static final int ACTION_BUILD = 3;
    public static final int ACTION_DEMOLISH = 4;
    public static final int ACTION_END_TURN = 5;
    public static final int ACTION_DEFEND = 6;

    public CastleMenu(CityMapScreen owner) {
        this.game = owner;
        this.selectedSlot = NONE;
    }

    /**
     * Rebuilds the item list from scratch for the selected city. The second addItem argument is
     * the slot, 0 for enabled and 1 for disabled, and the third is the action id, which drawScreen
     * also uses as the icon column. The previously selected action id is restored afterwards, so
     * the cursor stays on the same action across rebuilds.
     */
    public void buildActionMenu() {
        // Zero doubles as "nothing to restore", so an old selection on ACTION_ATTACK is not
        // re-selected explicitly.
        int selectedIndex = 0;
        if (this.selected != null) {
            selectedIndex = this.selected.value;
        }

        this.removeAll();
        UnitData state = UnitData.units[this.game.selectedIndex];

        // The defending city's menu: only Defend is enabled, while expand, build and demolish are
        // listed disabled.
        if (this.game.attackerIndex == this.game.selectedIndex && this.game.isDefending != 0) {
            this.addItem("守城", 0, ACTION_DEFEND);
            if (state.active) {
                this.addItem("取消扩张", 1, ACTION_EXPAND_CANCEL);
            } else {
                this.addItem("扩张", 1, ACTION_EXPAND);
            }
            this.addItem("建设", 1, ACTION_BUILD);
            this.addItem("拆除", 1, ACTION_DEMOLISH);
        } else {
            boolean hasAttack = false;
            // Attack is enabled only outside defence and only when one of the four neighbour
            // entries is not -1 and that city has a non-zero owner.
            if (this.game.isDefending == 0) {
                for (int i = 0; i < 4; i++) {
                    int targetIdx = state.battleNeighbours[i];
                    if (targetIdx != -1 && !hasAttack) {
                        if (UnitData.units[targetIdx].owner != 0) {
                            hasAttack = true;
                            break;
                        }
                    }
                }
            }

            if (hasAttack) {
                this.addItem("攻城", 0, ACTION_ATTACK);
            } else {
                this.addItem("攻城", 1, ACTION_ATTACK);
            }

            // Expansion is offered only below level 3; while an expansion is active, the same
            // entry becomes its cancel action.
            if (state.level < 3) {
                if (state.active) {
                    this.addItem("取消扩张", 0, ACTION_EXPAND_CANCEL);
                } else {
                    this.addItem("扩张", 0, ACTION_EXPAND);
                }
            } else {
                this.addItem("扩张", 1, ACTION_EXPAND);
            }

            // Build is disabled on a full city and demolish on an empty one, as reported by
            // UnitData.
            if (!state.isFull()) {
                this.addItem("建设", 0, ACTION_BUILD);
            } else {
                this.addItem("建设", 1, ACTION_BUILD);
            }

            if (!state.isEmpty()) {
                this.addItem("拆除", 0, ACTION_DEMOLISH);
            } else {
                this.addItem("拆除", 1, ACTION_DEMOLISH);
            }
        }

        // While defending, end turn is disabled, which leaves Defend as the only enabled entry in
        // the defending branch.
        if (this.game.isDefending != 0) {
            this.addItem("回合结束", 1, ACTION_END_TURN);
        } else {
            this.addItem("回合结束", 0, ACTION_END_TURN);
        }

        if (selectedIndex != 0) {
            this.selectById(selectedIndex);
        }
    }

    /**
     * Draws the row of action icons centred on screen, with the selected item's label above it.
     */
    public void drawScreen() {
        this.frameTick++;
        int imgFrameW = CommonImages.imgFrame.getWidth();
        int imgFrameH = CommonImages.imgFrame.getHeight();
        // Centres the row: with width 240, 5 items and 24-pixel frames, the first cell starts at
        // (240 - 120) / 2 = 60, and the row sits 2 pixels above the vertical centre.
        int endX = (this.width - this.count * imgFrameW) / 2;
        int endY = (this.height - imgFrameH) / 2 - 2;

        if (this.selected != null) {
            DrawUtil.setStyle(2);
            // The label sits above the row, one text panel height plus 2 pixels higher.
            DrawUtil.drawText(this.selected.label, this.centerX, endY - DrawUtil.panelHeight(GameCanvas.graphics.getFont().getHeight()) - 2, 3, GameCanvas.graphics);
        }

        MenuItem currentMenu = this.first;
        while (currentMenu != null) {
            GameCanvas.graphics.drawImage(CommonImages.imgFrame, endX, endY, Graphics.TOP|Graphics.LEFT);
            // Each action's icon is a 20 by 26 cell of markerIcon picked by the item's action id,
            // so id 3 reads from x = 60.
            GameCanvas.drawImageClipped(GameCanvas.graphics, endX, endY, this.game.markerIcon,
                    currentMenu.value * 20, 0, 20, 26);
            // Overlay marks a disabled item.
            if ((currentMenu.slot & 1) != 0) {
                GameCanvas.graphics.drawImage(this.game.headerImage, endX + 1, endY + 1, Graphics.TOP|Graphics.LEFT);
            }

            if (this.dirty && currentMenu == this.selected) {
                // The cursor shows on two of every four frames. onItemSelected resets frameTick
                // and drawScreen increments it first, so a new selection starts visible at tick 1.
                boolean pulse = (this.frameTick % 4 <= 1);
                if (pulse) {
                    GameCanvas.graphics.drawImage(CommonImages.imgCursor, endX, endY, Graphics.TOP|Graphics.LEFT);
                }
            }

            endX += imgFrameW;
            currentMenu = currentMenu.next;
        }
    }

    /**
     * Rebuilding on each paint keeps enabled states in step with the city and gold data.
     */
    public void paintContent() {
        this.buildActionMenu();
    }

    public void onTick() {
        this.drawScreen();
    }

    public void onItemSelected(MenuItem item) {
        // Restarts the blink so the cursor appears at once on the new item.
        this.frameTick = 0;
    }

    public void onItemAction(MenuItem item, int index) {
        // Disabled entries do nothing.
        if ((item.slot & 1) != 0) {
            return;
        }

        // The first use of an action shows its help page and records the bit; later uses run the action.
        GameData state = this.game.goldPanel;
        int bit = 1 << index;
        if ((state.helpShown & bit) == 0) {
            this.onItemFire(item, index);
            state.helpShown |= bit;
            // The action waits in selectedSlot until onAction is next called with a code other
            // than 10000, which replays it.
            this.selectedSlot = index;
            this.visible = false;
            return;
        }

        switch (index) {
            case ACTION_ATTACK -> {
                // Attacking needs at least 200 gold: 199 shows a message and keeps the menu, while
                // exactly 200 proceeds.
                if (this.game.goldPanel.stock < 200) {
                    int msgY = this.centerY - 15;
                    Widget dlg = new MessagePanel("200G 以上必需", msgY);
                    dlg.enabled = false;
                    this.setScreen(dlg, true);
                    break;
                }
                this.game.selectAttack();
                this.setScreenId(0, true);
            }
            case ACTION_EXPAND -> {
                // ExpandPanel's second argument separates expanding (false) from cancelling an
                // expansion (true). Both get the same two items, with values 1000 and 2000.
                ExpandPanel menu = new ExpandPanel(this, false);
                menu.enabled = false;
                menu.addItem(null, 0, 1000);
                menu.addItem(null, 0, 2000);
                this.setScreen(menu, true);
                this.visible = false;
            }
            case ACTION_EXPAND_CANCEL -> {
                ExpandPanel menu = new ExpandPanel(this, true);
                menu.enabled = false;
                menu.addItem(null, 0, 1000);
                menu.addItem(null, 0, 2000);
                this.setScreen(menu, true);
                this.visible = false;
            }
            case ACTION_BUILD -> {
                BuildMenu menu = new BuildMenu(this);
                menu.enabled = false;
                // Bits 0..4 of unlocks open the five buildings in list order. A locked building is
                // added disabled.
                int unlocks = this.game.goldPanel.unlocks;
                menu.addItem("饲养场", (unlocks & 1) != 0 ? 0 : 1, 0);
                menu.addItem("魔法研究所", (unlocks & 2) != 0 ? 0 : 1, 1);
                menu.addItem("大教堂", (unlocks & 4) != 0 ? 0 : 1, 2);
                menu.addItem("战斗研究所", (unlocks & 8) != 0 ? 0 : 1, 3);
                menu.addItem("粮仓", (unlocks & 0x10) != 0 ? 0 : 1, 4);
                this.setScreen(menu, true);
                this.visible = false;
            }
            case ACTION_DEMOLISH -> {
                Widget menu = new TileInfoScreen(this);
                menu.enabled = false;
                this.setScreen(menu, true);
                this.visible = false;
            }
            case ACTION_END_TURN, ACTION_DEFEND -> {
                // ACTION_DEFEND always asks for confirmation. End turn asks only when stock exceeds
                // goldLimit, and otherwise leaves directly.
                if (index == ACTION_DEFEND || this.game.goldPanel.stock > this.game.goldPanel.goldLimit) {
                    Widget menu = new ChoiceMenu(this.game.buildConfirmText());
                    menu.enabled = false;
                    this.setScreen(menu, true);
                    this.visible = false;
                } else {
                    // Stock at or below goldLimit, for example 500 with a limit of 500, ends the
                    // turn without a prompt.
                    this.setScreenId(SCREEN_CITY_MAIN, true);
                }
            }
        }

    }

    public void onItemFire(MenuItem item, int index) {
        HelpScreen dlg = new HelpScreen(this.height);
        // Help text is chosen by action index, so build's page loads as hmh3; scrolling to 0 opens
        // it at the top.
        dlg.loadText("hmh" + index);
        dlg.scrollTo(0);
        this.setScreen(dlg, true);
    }

    public void onBack() {
        // Back leaves to screen id 0, the same target used after an attack is chosen.
        this.setScreenId(0, true);
    }

    /**
     * Called with a result code. 10000 returns to the city screen, and any other code rebuilds the
     * menu and requests a map redraw.
     */
    public void onAction(int action) {
        switch (action) {
            case 10000 -> {
                this.setScreenId(SCREEN_CITY_MAIN, true);
            }
            default -> {
                this.buildActionMenu();
                this.game.needsRedraw = true;
                // A deferred action is replayed with its help bit now set, so it runs, but it
                // still returns early if the restored selection is disabled. Without a deferred
                // action, the menu is simply shown again.
                if (this.selectedSlot != NONE) {
                    this.onItemAction(this.selected, this.selectedSlot);
                    this.selectedSlot = NONE;
                } else {
                    this.visible = true;
                }
            }
        }
    }
}
