/**
 * Shows help content in a TextBox drawn below a Label. The content is one of three kinds: a single
 * text file, a numbered page set loaded as "/text/" + baseName + pageId + ".txt", or a short menu
 * whose lines are added directly. openPages stores the page list and sets loaded, and turnPage
 * then steps pageIndex, recomputes the label arrows and reloads the page. onKey routes input:
 * scroll keys go to the TextBox, page keys go to turnPage, and number keys in menu or sub mode
 * open a new HelpScreen through setScreen. Leaving calls setScreenId(returnY, smooth). The static
 * open methods build a paged screen and push it onto a parent widget.
 */
public class HelpScreen extends Widget
{
    public static final int DEFAULT_POS = 60000;
    public static final int OTHER_POS = 60001;
    public static final int MODE_TEXT = 0;
    public static final int MODE_MENU = 1;
    public static final int MODE_SUB = 2;
    /**
     * Target handed to setScreenId when this screen is left. It starts as DEFAULT_POS.
     */
    public int returnY;
    public boolean smooth;
    public Label cursor;
    public TextBox textBox;
    private int topY;
    private int mode;
    /**
     * True only after openPages, and loadText sets it back to false. It gates page turning, and in
     * onKey it decides whether two of the keys turn pages or fall through to scrolling.
     */
    private boolean loaded;
    private String baseName;
    private int[] pageIds;
    private int pageIndex;
    
    /**
     * Starts in text mode with returnY as the default target for setScreenId.
     */
    public HelpScreen(final int top) {
        returnY = DEFAULT_POS;
        smooth = true;
        topY = top;
        cursor = new Label(width, topY);
        textBox = new TextBox(width - 10, topY - 20, GameCanvas.graphics.getFont(), true);
        textBox.setColor(100, 50, 0);
        textBox.anchor = 32;
        mode = MODE_TEXT;
    }
    
    /**
     * Sets the text height to the lines' total height plus 2*n, capped at height - 20, and places
     * the label 20 below that. Example: 5 lines of height 12 and n = 3 give 60 + 6 = 66, so topY
     * becomes 86.
     */
    public void scrollTo(final int n) {
        int y = textBox.lineCount * textBox.lineHeight() + n * 2;
        if (y > height - 20) {
            y = height - 20;
        }
        topY = y + 20;
        cursor.y = topY;
        textBox.textHeight = y;
    }
    
    public void loadText(final String textFile) {
        loaded = false;
        textBox.load("/text/" + textFile + ".txt");
        cursor.arrows = 4;
        MidiPlayer.INSTANCE.playSound(10, true, true);
    }
    
    /**
     * Starts from bit 4, then adds bit 2 when an earlier page exists and bit 1 when a later one
     * exists. Example: ten pages at index 0 give 4 | 1 = 5.
     */
    private void updateArrows() {
        cursor.arrows = 4;
        if (pageIndex > 0) {
            cursor.arrows |= 0x2;
        }
        if (pageIndex < pageIds.length - 1) {
            cursor.arrows |= 0x1;
        }
    }
    
    public void openPages(final String baseName, final int[] pageIds, final int pageIndex) {
        loaded = true;
        this.pageIds = pageIds;
        this.pageIndex = pageIndex;
        this.baseName = baseName;
        updateArrows();
        showPage();
    }
    
    public void showPage() {
        textBox.clear();
        // The page id is appended to the base name, so "hch" with id 3 loads "/text/hch3.txt".
        // pageIndex must be within pageIds.
        textBox.load("/text/" + baseName + pageIds[pageIndex] + ".txt");
        MidiPlayer.INSTANCE.playSound(10, true, true);
    }
    
    public void openMenu(final int modeValue) {
        mode = modeValue;
        if (modeValue == MODE_MENU) {
            textBox.addLine("\u5e2e\u52a9", 0x102);
            textBox.addLine("1.\u64cd\u4f5c\u65b9\u6cd5", 2);
            textBox.addLine("2.\u6e38\u620f\u65b9\u6cd5", 2);
            textBox.addLine("3.\u5355\u4f4d\u8bf4\u660e", 2);
            textBox.addLine("4.\u529f\u80fd\u8bf4\u660e", 2);
            textBox.addLine("5.\u5efa\u7b51\u7269\u8bf4\u660e", 2);
        }
        else if (modeValue == MODE_SUB) {
            textBox.addLine("\u6e38\u620f\u65b9\u6cd5", 0x102);
            textBox.addLine("1.\u6218\u6597", 2);
            textBox.addLine("2.\u57ce\u5821", 2);
        }
        cursor.arrows = 4;
        MidiPlayer.INSTANCE.playSound(10, true, true);
    }
    
    public void onAction(final int n) {
        MidiPlayer.INSTANCE.playSound(10, true, true);
    }
    
    public void onTick() {
        // Splits the space left below topY evenly, so the label and text are centred vertically.
        final int offsetY = (height - topY) / 2;
        cursor.draw(GameCanvas.graphics, 0, offsetY);
        textBox.draw(GameCanvas.graphics, 5, offsetY + 5);
    }
    
    /**
     * forward = true moves to the previous index and false to the next. It returns false, with
     * nothing changed, when no page set is loaded or the index is already at that end.
     */
    public boolean turnPage(final boolean forward) {
        if (loaded) {
            if (forward) {
                if (pageIndex > 0) {
                    --pageIndex;
                    updateArrows();
                    showPage();
                    return true;
                }
            }
            else if (pageIndex < pageIds.length - 1) {
                ++pageIndex;
                updateArrows();
                showPage();
                return true;
            }
        }
        return false;
    }
    
    public static void openHchPage(final Widget parent) {
        final HelpScreen help = new HelpScreen(parent.height);
        help.openPages("hch", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, 0);
        parent.setScreen(help, true);
    }
    
    public static void openHbhPage(final Widget parent) {
        final HelpScreen help = new HelpScreen(parent.height);
        help.openPages("hbh", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0);
        parent.setScreen(help, true);
    }
    
    public static void openHmbPage(final Widget parent) {
        final HelpScreen help = new HelpScreen(parent.height);
        help.openPages("hmb", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0);
        parent.setScreen(help, true);
    }
    
    public void onKey(final int n) {
        switch (n) {
            // With a page set loaded this turns the page and breaks. Otherwise there is no break,
            // so control falls through into the scroll case below.
            case 268435456: {
                if (loaded) {
                    turnPage(true);
                    break;
                }
            }
            case 1073741824: {
                textBox.scroll(2);
                break;
            }
            // Falls through to the next case in the same way when no page set is loaded.
            case 536870912: {
                if (loaded) {
                    turnPage(false);
                    break;
                }
            }
            case Integer.MIN_VALUE: {
                textBox.onKey(2);
                break;
            }
            case 16777216: {
                // Passes the key to the TextBox first, and leaves the screen only when that
                // returns zero or less and no later page exists.
                if (textBox.onKey(2) <= 0 && !turnPage(false)) {
                    setScreenId(returnY, smooth);
                    break;
                }
                break;
            }
            // Number keys act only in menu or sub mode. Each opens a new HelpScreen, so the
            // current one stays beneath it.
            case 1: {
                if (mode == MODE_MENU) {
                    final HelpScreen help = new HelpScreen(height);
                    help.openPages("hbk", new int[] { 1, 2, 3, 4, 5, 6, 7 }, 0);
                    setScreen(help, true);
                    break;
                }
                if (mode == MODE_SUB) {
                    openHbhPage(this);
                    break;
                }
                break;
            }
            case 2: {
                if (mode == MODE_MENU) {
                    final HelpScreen help = new HelpScreen(height);
                    help.openMenu(2);
                    setScreen(help, true);
                    break;
                }
                if (mode == MODE_SUB) {
                    openHchPage(this);
                    break;
                }
                break;
            }
            case 3: {
                if (mode == MODE_MENU) {
                    final HelpScreen help = new HelpScreen(height);
                    help.openPages("hbp", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, 0);
                    setScreen(help, true);
                    break;
                }
                break;
            }
            case 4: {
                if (mode == MODE_MENU) {
                    final HelpScreen help = new HelpScreen(height);
                    // This page set starts at id 2.
                    help.openPages("hbs", new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, 0);
                    setScreen(help, true);
                    break;
                }
                break;
            }
            case 5: {
                if (mode == MODE_MENU) {
                    openHmbPage(this);
                    break;
                }
                break;
            }
            case -7: {
                setScreenId(returnY, smooth);
                break;
            }
        }
    }
}
