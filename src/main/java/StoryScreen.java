/*
 * Runs the title flow as a state machine on `state`: 2 blinks a start prompt until a key opens the
 * menu (3), 4 and 5 step through timed opening or ending text scenes, and 6 shows numbered story
 * dialogs. Images, the text box and menu items are built lazily by loadResources behind the
 * `loaded` flag. releaseResources clears them when the screen hands over to a game screen. onTick
 * draws the current state, keys arrive through acceptsKey, menu choices arrive through
 * onItemAction and numeric codes through onAction. Music tracks 0, 1 and 2 follow the menu,
 * opening and ending states.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class StoryScreen extends MenuList {
    private static final int initMessage = 1234;
    private static final int STATE_HIDDEN = 1;
    private static final int STATE_PROMPT = 2;
    private static final int STATE_MENU = 3;
    private static final int STATE_OPENING = 4;
    private static final int STATE_ENDING = 5;
    private static final int STATE_STORY = 6;
    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
    private static final int MODE_THREE = 3;
    private static final int MODE_FOUR = 4;
    private static final int MODE_FIVE = 5;
    private static final int MODE_SIX = 6;
    private WarOfMoon midlet;
    private boolean needsInit;
    /**
     * Holds the literal values 1 to 6 that match the STATE_ constants; the methods compare against
     * the literals.
     */
    private int state;
    /**
     * Counts ticks. In the prompt state frame % 20 < 10 shows the start image for 10 ticks out of
     * every 20, which makes it blink.
     */
    private int frame;
    private Random randomA;
    private Random randomB;
    private Random randomC;
    private boolean loaded;
    private Image headerImage;
    private Image titleImage;
    private Image startImage;
    private Image menuSprites;
    private Image footerImage;
    private int titleY;
    /**
     * Number of ticks a text scene line stays up before onTick advances it on its own.
     */
    private static final int SCENE_FRAMES = 15;
    private Image sceneImage;
    private TextBox textView;
    /**
     * sceneIndex and lineIndex are concatenated into the text file name, and sceneTimer counts
     * down to the next automatic advance.
     */
    private int sceneIndex;
    private int lineIndex;
    private int sceneTimer;
    /**
     * Number of the last story text shown. Once it reaches 9, action 20000 asks about the tutorial
     * instead of showing another text.
     */
    private int storyIndex;
    /**
     * Set while an overlay dialog is open so the menu box is not drawn underneath it. Any call to
     * onAction clears it.
     */
    private boolean skipDraw;
    private Image cachedImage;
    private int pendingCount;

    /**
     * Setting loaded to false makes onTick draw nothing and lets the next loadResources rebuild
     * everything, including the menu items dropped by removeAll.
     */
    public void releaseResources() {
        randomA = null;
        randomB = null;
        randomC = null;
        headerImage = null;
        titleImage = null;
        startImage = null;
        menuSprites = null;
        footerImage = null;
        sceneImage = null;
        cachedImage = null;
        textView = null;
        removeAll();
        System.gc();
        loaded = false;
    }

    public void loadResources() {
        if (!loaded) {
            randomA = new Random();
            randomB = new Random();
            randomC = new Random();
            textView = new TextBox(width - 20, height - 20, GameCanvas.graphics.getFont(), false);
            textView.setColor(255, 210, 100);
            headerImage = WarOfMoon.loadImage(66);
            titleImage = WarOfMoon.loadImage(74);
            startImage = WarOfMoon.loadImage(67);
            menuSprites = WarOfMoon.loadImage(68);
            footerImage = WarOfMoon.loadImage(186);
            // The current selection is saved before removeAll so it can be restored after the list
            // is rebuilt. It defaults to item 1 when nothing is selected.
            int savedValue = 1;
            if (selected != null) {
                savedValue = selected.value;
            }
            removeAll();
            // Item 0 is added only when a save record exists.
            if (hasSaveFile()) {
                addItem(null, 0, 0);
            }
            addItem(null, 0, 1);
            addItem(null, 0, 2);
            addItem(null, 0, 3);
            addItem(null, 0, 4);
            addItem(null, 0, 5);
            addItem(null, 0, 6);
            // The saved selection is restored first, then overridden, so item 0 is always selected
            // when a save record exists.
            selectById(savedValue);
            if (hasSaveFile()) {
                selectById(0);
            }
            needsInit = false;
            // For example, a height of 208 and a title height of 40 give (208 - 40 - 59) / 3 = 36.
            titleY = (height - titleImage.getHeight() - 59) / 3;
            MidiPlayer.INSTANCE.setState(1);
            loaded = true;
        }
    }

    public StoryScreen(WarOfMoon midlet) {
        this.midlet = midlet;
        needsInit = true;
    }

    /**
     * Loads the profile, the shared images and this screen's resources, then enters the prompt
     * state with track 0.
     */
    public void paintContent() {
        Profile.INSTANCE.load();
        CommonImages.loadCommonImages();
        loadResources();
        state = 2;
        MidiPlayer.INSTANCE.playSound(0, true, true);
    }

    private boolean loadTextScene(int offset, String prefix) {
        while (true) {
            lineIndex++;
            String path = new StringBuffer().append("/text/").append(prefix).append(sceneIndex).append(lineIndex).append(".txt").toString();
            if (ResourceLoader.instance.hasResource(path)) {
                textView.clear();
                textView.load(path);
                return true;
            }
            if (sceneIndex != 0 && lineIndex == 1) {
                return false;
            }
            sceneIndex++;
            lineIndex = 0;
            int resId = 0;
            // The key is offset plus sceneIndex, so the third opening scene looks up 1003. Keys
            // not listed keep resId 0.
            switch (offset + sceneIndex) {
                case 1001:
                    resId = 4492;
                    break;
                case 1002:
                    resId = 3056;
                    break;
                case 1003:
                    resId = 2321;
                    break;
                case 1004:
                    resId = 1281;
                    break;
                case 2001:
                    resId = 0;
                    break;
                case 2002:
                    resId = 9424;
                    break;
                case 2003:
                    resId = 8160;
                    break;
                case 2004:
                    resId = 8057;
                    break;
                case 2005:
                    resId = 6680;
                    break;
                default:
                    break;
            }
            // The image is replaced as soon as the scene index advances, before the loop checks
            // whether that scene has any text.
            sceneImage = ResourceLoader.loadImage("scene", resId);
        }
    }

    private void drawHeader() {
        // Anchor 20 is Graphics.TOP | LEFT, so the coordinates give the top-left corner. The title
        // is centred horizontally, 10 px above titleY.
        GameCanvas.graphics.drawImage(headerImage, 0, 0, 20);
        GameCanvas.graphics.drawImage(titleImage, (width - titleImage.getWidth()) / 2, titleY - 10, 20);
    }

    public void onTick() {
        // Nothing is drawn until loadResources has run, and nothing is drawn after
        // releaseResources.
        if (!loaded) {
            return;
        }
        frame++;
        switch (state) {
            case 2:
                drawHeader();
                if (frame % 20 < 10) {
                    int y = titleY * 2 + titleImage.getHeight() + 45;
                    GameCanvas.graphics.drawImage(startImage, (width - 73) / 2, y, 20);
                }
                break;
            case 3:
                drawHeader();
                if (!skipDraw) {
                    // Draws three nested boxes, each inset by one pixel: an outer outline, an
                    // inner outline and a black fill. Their height grows by 13 px per item; with 7
                    // items the outer box is 100 px high.
                    int y = titleY * 2 + 14;
                    int x = (width - 67) / 2;
                    GameCanvas.graphics.setColor(181, 109, 0);
                    GameCanvas.graphics.drawRect(x, y, 66, count * 13 + 9);
                    x++;
                    y++;
                    GameCanvas.graphics.setColor(255, 219, 85);
                    GameCanvas.graphics.drawRect(x, y, 64, count * 13 + 7);
                    x++;
                    y++;
                    GameCanvas.graphics.setColor(0, 0, 0);
                    GameCanvas.graphics.fillRect(x, y, 63, count * 13 + 6);
                    x++;
                    y++;
                    for (MenuItem item = first; item != null; item = item.next) {
                        int extra = 0;
                        if (item == selected) {
                            extra += 35;
                        }
                        // Each item is a 35x11 cell of menuSprites taken at column value * 70. The
                        // selected item uses the cell 35 px to the right, and rows are 14 px
                        // apart.
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 13, y, menuSprites, item.value * 70 + extra, 0, 35, 11);
                        y += 14;
                    }
                }
                break;
            case 4:
            case 5:
                int offset = 1000;
                String prefix = "open";
                if (state == 5) {
                    offset = 2000;
                    prefix = "end";
                }
                // In ending scenes 2 and 3 the timer is capped at 1. The decrement below then
                // reaches 0 on this tick, so those scenes advance one line every tick.
                if (state == 5 && sceneIndex >= 2 && sceneIndex <= 3 && sceneTimer > 1) {
                    sceneTimer = 1;
                }
                sceneTimer--;
                if (sceneTimer <= 0) {
                    // When the sequence runs out, the opening continues into the story dialogs and
                    // the ending returns to the menu. Otherwise the new line gets a full
                    // SCENE_FRAMES countdown.
                    if (!loadTextScene(offset, prefix)) {
                        if (state == 4) {
                            startNewGame();
                            break;
                        } else if (state == 5) {
                            showSelectMenu();
                            break;
                        }
                        break;
                    }
                    sceneTimer = 15;
                }
                GameCanvas.graphics.setColor(0, 0, 0);
                GameCanvas.graphics.fillRect(0, 0, width, height);
                // The divider lines, scene image and text are drawn only once a scene image
                // exists. Until then only the black background and the corner cell are drawn.
                if (sceneImage != null) {
                    GameCanvas.graphics.setColor(255, 182, 0);
                    GameCanvas.graphics.fillRect(0, 17, width, 1);
                    GameCanvas.graphics.fillRect(0, 75, width, 1);
                    GameCanvas.graphics.drawImage(sceneImage, (width - sceneImage.getWidth()) / 2, 23, 20);
                    textView.draw(GameCanvas.graphics, 28, 85);
                }
                GameCanvas.drawImageClipped(GameCanvas.graphics, width - 38, height - 16, CommonImages.imgEmpty, 95, 0, 35, 13);
                break;
            case 6:
                GameCanvas.graphics.setColor(0, 0, 0);
                GameCanvas.graphics.fillRect(0, 0, width, height);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches numeric codes. Code 10000 means different things by state: in the menu it starts
     * the opening, and in the story state it starts the game in tutorial mode. skipDraw is cleared
     * after every code so the menu box reappears.
     */
    public void onAction(int action) {
        switch (action) {
            case 1234:
                noop();
                break;
            case 10000:
                if (state == 3) {
                    openGame();
                } else if (state == 6) {
                    startGame(true);
                }
                break;
            case 10001:
                if (state == 6) {
                    startGame(false);
                }
                break;
            case 20000:
                if (storyIndex >= 9) {
                    askTutorial();
                } else {
                    showNextText();
                }
                break;
            case 20001:
                askTutorial();
                break;
            case 90000:
                MidiPlayer.INSTANCE.playSound(0, false, false);
                break;
            // loadResources does nothing when resources are already loaded, and rebuilds them if a
            // game screen released them.
            case 91000:
            case 93000:
                loadResources();
                showSelectMenu();
                break;
            case 91001:
                loadResources();
                showEnding();
                break;
            default:
                break;
        }
        skipDraw = false;
    }

    /**
     * Enters the story state and shows the first text, "/text/new_1.txt", because showNextText
     * increments storyIndex before building the path.
     */
    private void startNewGame() {
        state = 6;
        storyIndex = 0;
        showNextText();
    }

    private void showNextText() {
        storyIndex++;
        String path = new StringBuffer().append("/text/new_").append(storyIndex).append(".txt").toString();
        PortraitDialog portrait = new PortraitDialog();
        portrait.loadPortrait(path);
        portrait.enabled = false;
        setScreen(portrait, true);
    }

    /**
     * Resets the scene position and timer and loads the first line right away, so the first tick
     * already has text to draw. It then switches music to track 1.
     */
    private void openGame() {
        state = 4;
        sceneIndex = 0;
        lineIndex = 0;
        sceneTimer = SCENE_FRAMES;
        loadTextScene(1000, "open");
        MidiPlayer.INSTANCE.stopSound();
        MidiPlayer.INSTANCE.playSound(1, true, true);
    }

    /**
     * Same sequence as openGame, but with offset 2000, prefix "end" and track 2.
     */
    private void showEnding() {
        state = 5;
        sceneIndex = 0;
        lineIndex = 0;
        sceneTimer = SCENE_FRAMES;
        loadTextScene(2000, "end");
        MidiPlayer.INSTANCE.stopSound();
        MidiPlayer.INSTANCE.playSound(2, true, true);
    }

    private void returnToMenu() {
        state = 2;
        MidiPlayer.INSTANCE.playSound(0, true, true);
    }

    private void showSelectMenu() {
        state = 3;
        MidiPlayer.INSTANCE.stopSound();
        MidiPlayer.INSTANCE.playSound(0, true, true);
    }

    private void askTutorial() {
        Widget dialog = new ChoiceMenu("要进入教学模式吗?");
        dialog.enabled = false;
        setScreen(dialog, true);
    }

    /**
     * Hands over to the city map with the tutorial flag, then frees this screen's resources,
     * leaving `loaded` false.
     */
    private void startGame(boolean tutorial) {
        setScreen(new CityMapScreen(midlet, true, tutorial), false);
        releaseResources();
    }

    /**
     * While the duel is locked, a help text is shown over this screen. Once unlocked, the duel map
     * replaces it and resources are freed.
     */
    private void openDuelInfo() {
        if (!Profile.INSTANCE.duelUnlocked) {
            HelpScreen help = new HelpScreen(height);
            help.loadText("duelinfo");
            setScreen(help, true);
        } else {
            setScreen(new DuelMapScene(midlet), true);
            releaseResources();
        }
    }

    private void noop() {
    }

    private void openSupport() {
        HelpScreen help = new HelpScreen(height);
        help.loadText("support");
        setScreen(help, true);
    }

    private void showOptions() {
        // Hides the menu box while the options menu is open, until onAction clears skipDraw.
        skipDraw = true;
        Widget menu = new GameMenu(1);
        menu.enabled = false;
        menu.index += 30;
        setScreen(menu, true);
    }

    /**
     * Only the menu steps back, to the blinking prompt; all other states ignore back.
     */
    public void onBack() {
        if (state == 3) {
            state = 2;
        }
    }

    /**
     * Detects a save by opening the record and closing it immediately; the data is not read.
     */
    private boolean hasSaveFile() {
        DataInputStream stream = ResourceLoader.instance.loadRecord("savefile");
        if (stream != null) {
            ResourceLoader.instance.closeQuietly(stream);
            return true;
        }
        return false;
    }

    /**
     * Restarts the track that belongs to the current state. States 1 and 6 leave the music
     * unchanged.
     */
    public void onEnter() {
        switch (state) {
            case 2:
            case 3:
                MidiPlayer.INSTANCE.playSound(0, true, true);
                break;
            case 4:
                MidiPlayer.INSTANCE.playSound(1, true, true);
                break;
            case 5:
                MidiPlayer.INSTANCE.playSound(2, true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when this screen has consumed the key, and true only for states 3, 6 and any
     * other value, so the list handles the key. In the prompt, any key opens the menu. During
     * scenes, key 1024 skips the whole sequence, and any other key advances one line. Either way
     * the timer resets so the new line gets full time.
     */
    public boolean acceptsKey(int key) {
        if (state == 1) {
            return false;
        }
        if (state == 2) {
            state = 3;
            return false;
        }
        if (state == 4) {
            if (key == 1024) {
                startNewGame();
            } else if (!loadTextScene(1000, "open")) {
                startNewGame();
            }
            sceneTimer = SCENE_FRAMES;
            return false;
        }
        if (state == 5) {
            if (key == 1024) {
                showSelectMenu();
            } else if (!loadTextScene(2000, "end")) {
                showSelectMenu();
            }
            sceneTimer = SCENE_FRAMES;
            return false;
        }
        return true;
    }

    /**
     * Acts only in the menu state, with action being the item's id.
     */
    public void onItemAction(MenuList.MenuItem item, int action) {
        if (state == 3) {
            switch (action) {
                case 0:
                    setScreen(new CityMapScreen(midlet, false, false), false);
                    releaseResources();
                    break;
                case 1:
                    // When a save exists, starting a new game first shows a choice dialog and
                    // hides the menu box. Without a save it goes straight to the opening.
                    if (hasSaveFile()) {
                        skipDraw = true;
                        Widget dialog = new ChoiceMenu("将删除游戏存档.要实行吗?");
                        dialog.enabled = false;
                        dialog.index += 30;
                        setScreen(dialog, true);
                    } else {
                        openGame();
                    }
                    break;
                case 2:
                    HelpScreen help = new HelpScreen(height);
                    help.openMenu(1);
                    setScreen(help, true);
                    break;
                case 3:
                    openDuelInfo();
                    break;
                case 4:
                    showOptions();
                    break;
                case 5:
                    openSupport();
                    break;
                case 6:
                    // Stops music before exiting through the MIDlet's destroyApp and
                    // notifyDestroyed.
                    MidiPlayer.INSTANCE.stopSound();
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        }
    }
}
