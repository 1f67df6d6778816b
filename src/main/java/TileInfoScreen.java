/*
 * A widget showing the tile under a cursor in the selected unit's slot row, with the tile's
 * building name and cost, and letting the player remove the building. onKey moves the cursor,
 * opens help, or asks for confirmation and hides the widget. onAction with code 10000 adds the
 * building's cost to the gold panel's stock and removes the building, then shows the widget again.
 * onTick draws the info panel each tick and blinks the cursor icon.
 */
import javax.microedition.lcdui.Image;

public class TileInfoScreen extends Widget {
    public CastleMenu context;
    /**
     * Cursor positions below slotCount() address slot flags; positions at or above it address
     * nodes at cursor minus slotCount().
     */
    public int cursor;
    public Image cursorIcon;
    /**
     * Counts ticks and drives the cursor blink.
     */
    public int frame;

    public TileInfoScreen(CastleMenu context) {
        this.context = context;
        cursorIcon = WarOfMoon.loadImage(0x80);
    }
    
    public void onAction(int action) {
        // Only code 10000 changes anything; any other action just redraws and shows the widget
        // again.
        if(action == 10000) {
            UnitData unitData = UnitData.units[context.game.selectedIndex];
            GameData gameData = context.game.goldPanel;
            int flag = unitData.flagAt(cursor);
            if(flag != 0) {
                // For example, with slotCount 3 and cursor 4, node 1 is removed.
                if(cursor < unitData.slotCount()) {
                    gameData.addStock(UnitData.costOf(flag));
                    unitData.clearFlag(flag);
                }
                else {
                    gameData.addStock(UnitData.costOf(flag));
                    unitData.removeNode(cursor - unitData.slotCount());
                }
            }
        }
        // Runs for every action, so the widget hidden when confirmation was asked becomes visible
        // again.
        context.game.needsRedraw = true;
        visible = true;
    }

    public void onTick() {
        frame++;
        int fontHeight = GameCanvas.graphics.getFont().getHeight();
        // The panel is 12 pixels taller than the font, so a 14-pixel font gives 26.
        int infoHeight = fontHeight + 12;
        DrawUtil.panelHeight(infoHeight);
        int infoY = 60;
        int infoWidth = 80;
        String buildingName;
        int flag = UnitData.units[context.game.selectedIndex].flagAt(cursor);
        if(flag == 0) {
            // A flag of 0 is an empty tile, labelled empty land; its cost is still drawn using
            // costOf(0).
            buildingName = "空地";
        }
        else {
            buildingName = UnitData.buildingName(flag);
        }
        DrawUtil.setStyle(2);
        DrawUtil.drawPanel(0, buildingName, centerX, infoY, infoWidth, infoHeight, 3, GameCanvas.graphics);
        GameCanvas.graphics.drawImage(context.game.infoImage, centerX - 14, infoY + fontHeight + 5, 20);
        NumberFont.instance.drawNumber(GameCanvas.graphics, centerX + 2, infoY + fontHeight + 6, 1, UnitData.costOf(flag));
        if(dirty) {
            // Slots are 34 pixels apart from x 7, so cursor 2 draws at x 75, 25 pixels above the
            // bottom.
            int x = cursor * 34 + 7;
            int y = height - 25;
            // blink the cursor
            if(frame % 4 < 2) {
                GameCanvas.graphics.drawImage(cursorIcon, x, y, 20);
            }
        }
    }

    public void onKey(int key) {
        UnitData unitData = UnitData.units[context.game.selectedIndex];
        switch(key) {
            case -7:
                setScreenId(0, true);
                break;
                
            case 2048: {
                HelpScreen helpScreen = new HelpScreen(height);
                helpScreen.loadText("hmh4");
                helpScreen.scrollTo(0);
                setScreen(helpScreen, true);
                break;
            }

            case 0x10000000:
                // Clamped at 0; the cursor does not wrap.
                cursor--;
                if(cursor < 0)
                    cursor = 0;
                break;

            case 16777216: {
                int buildingId = unitData.flagAt(cursor);
                if(buildingId != 0) {
                    String buildingName = UnitData.buildingName(buildingId);
                    String message = buildingName + " 拆除";
                    Widget messageBox = new ChoiceMenu(message);
                    messageBox.enabled = false;
                    setScreen(messageBox, true);
                    // Hidden while the confirmation is shown; onAction makes it visible again.
                    visible = false;
                } else {
                    // An empty tile shows a "no building" message 15 pixels above centre, and this
                    // widget stays visible.
                    int messageY = centerY - 15;
                    Widget messageBox = new MessagePanel("没有建筑物", messageY);
                    messageBox.enabled = false;
                    setScreen(messageBox, true);
                }
                break;
            }

            case 0x20000000: {
                // Stops at the last slot index, maxSlots() minus 1.
                if(cursor < unitData.maxSlots() - 1)
                    cursor++;
                break;
            }

            default:
                break;
        }
    }
}
