/*
 * Shows a two-button choice dialog. The constructor wraps the message into a text box, caps its
 * height and places the button row below it. paintContent adds the two items, and onTick draws the
 * frame, the text and both buttons from one strip image, making the selected button blink.
 * Choosing an item, or backing out, switches to the screen id stored for that choice.
 */
import javax.microedition.lcdui.Image;

public class ChoiceMenu extends MenuList
{
    public Label titleBox = new Label(width - 10, height);
    public TextBox textBox;

    public Image icon;

    public static final int
        ID_FIRST = 10000,
        ID_SECOND = 10001;

    public ChoiceMenu(String message)
    {
        textBox = new TextBox(width - 20, height, GameCanvas.graphics.getFont(), false);

        textBox.setColor(100, 50, 0);
        textBox.anchor = 32;
        textBox.setText(message, 2);

        // Text height is the line count times the line height, capped at height - 20 so a long
        // message cannot push the buttons off screen.
        int h = textBox.lineCount * textBox.lineHeight();
        if (h > height - 20) {
            h = height - 20;
        }
        
        // titleBox.y holds the boxed area's full height: the text plus 30 pixels for the button
        // row.
        titleBox.y = h + 30;
        textBox.textHeight = h;
        
        icon = WarOfMoon.loadImage(145);

        firstItemId = ID_FIRST;
        secondItemId = ID_SECOND;
    }

    public void paintContent()
    {
        addItem(null, 0, ID_FIRST);

        addItem(null, 0, ID_SECOND);
    }

    public int tick2;

    public void onTick()
    {
        ++tick2;

        // Centers the box vertically; for example, height 200 and titleBox.y 90 give top 55.
        int top = (height - titleBox.y) / 2;
        titleBox.draw(GameCanvas.graphics, 5, top);
        textBox.draw(GameCanvas.graphics, 10, top + 5);

        // Buttons are 31 pixels wide and 35 apart, so starting 34 left of center keeps the
        // 66-pixel pair nearly centered.
        int x = centerX - 34;
        int y = top + titleBox.y - 16;
        
        for (MenuItem i = first; i != null; i = i.next) {
            int e = 0;

            // blink the selected button
            if (i == selected && (tick2 % 4) <= 1) {
                // Offset 31 selects the alternate frame, which shows on two of every four ticks.
                e = 31;
            }

            switch (i.value)
            {
            case ID_FIRST:
                GameCanvas.drawImageClipped(GameCanvas.graphics,
                                            x, y, icon, e, 0, 31, 15);
                break;

            case ID_SECOND:
                GameCanvas.drawImageClipped(GameCanvas.graphics,
                                            x, y, icon,  62 + e, 0, 31, 15);
                break;

            default:
                break;
            }
            x += 35;
        }
    }

    public void onItemSelected(MenuItem item)
    {
        // onTick increments tick2 before drawing, so the new selection's first frame has tick2 1
        // and shows highlighted.
        tick2 = 0;
    }

    public void onItemAction(MenuItem item, int code)
    {
        // Any code other than ID_FIRST leads to secondItemId.
        if (code == ID_FIRST) {
            setScreenId(firstItemId, true);
        } else {
            setScreenId(secondItemId, true);
        }
    }

    public int firstItemId;
    public int secondItemId;

    public void onBack()
    {
        setScreenId(secondItemId, true);
    }
}
