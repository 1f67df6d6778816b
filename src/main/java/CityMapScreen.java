import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Strategic map screen — the main gameplay view.
 *
 * Manages unit selection, city visualization, turn advancement,
 * gold management, and navigation to battle/menu/help screens.
 */
public class CityMapScreen extends Widget {

    // =========================================================================
    // Constants
    // =========================================================================

    public static final int EVENT_RETURN_TO_MAP = 91000;
    public static final int EVENT_GAME_OVER = 91001;

    /** State constants */
    public static final int STATE_NORMAL = 1;
    public static final int STATE_ALT = 2;

    // =========================================================================
    // Fields
    // =========================================================================

    /** Reference to game singleton */
    public WarOfMoon game;

    /** Result of the last battle (2 or 3) */
    public int mode;

    /** Gold stock set after a battle */
    public int baseGold;

    public int enemyGold;

    /** Time added to the game data after a battle */
    public long battleSeconds;

    /** Whether images are loaded */
    public boolean isLoaded;

    // --- Unit/City selection ---
    /** Selected unit A index */
    public int attackerIndex;
    /** Selected unit B index */
    public int targetIndex;
    /** Selected action mode */
    public int actionType;
    /** Selected/cursor unit index */
    public int selectedIndex;
    /** Current view mode (1 = browse, 2 = attack) */
    public int viewMode;

    /** Whether tutorial mode is active */
    public boolean isTutorial;
    /** Tutorial step counter */
    private int tutorialStep;
    /** Whether the saved game still has to be loaded */
    private boolean firstRun;
    /** Flag to settle the turn on return from combat */
    private boolean pendingReset;

    /** Random number generator */
    private Random random;

    /** Random number generator for the enemy attack check */
    private Random aiRandom;

    /** Game data instance */
    public GameData goldPanel;

    // Dimension constants
    public static final int SCREEN_WIDTH = 280;
    public static final int SCREEN_HEIGHT = 157;
    public int panelWidth;
    public int panelHeight;
    public int halfPanelWidth;
    public int halfPanelHeight;
    public int viewWidth;
    /** Height occupied by the bottom info panel (42 or 21) */
    public int bottomBarHeight;

    // Image resources
    public Image offscreenImage;

    // Map data
    public boolean mapReady;
    /** Scroll X position */
    public int scrollX;
    /** Scroll Y position */
    public int scrollY;
    /** Need redraw flag */
    public boolean needsRedraw;

    // Timing
    /** Frame counter */
    public int frameCounter;

    
    // Game constants

    public static final int START_GOLD = 200;
    /** Gold limit per owned city */
    public static final int GOLD_PER_CITY = 2000;

    /** Action type constants */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SELECT = 1;

    /** View mode constants */
    public static final int MODE_BROWSE = 0;

    public static final int MAX_CITIES_SHOWN = 11;

    /** Enemy attack chance steps in percent (5 -> 10 -> 17 -> 35 -> 80) */
    private static final int ALARM_LEVEL_0 = 5;
    private static final int ALARM_LEVEL_1 = 10;
    private static final int ALARM_LEVEL_2 = 17;
    private static final int ALARM_LEVEL_3 = 35;
    private static final int ALARM_LEVEL_4 = 80;

    // Miscellaneous state

    /** Non-zero while an enemy attack has to be defended */
    public int isDefending;
    /** Enemy attack chance percentage per turn (starts at 5) */
    public int alarmChance;
    /** Pending action */
    public int pendingAction;
    /** Next text event key */
    public String nextTextKey;
    /** Text sequence number */
    public int textIndex;
    /** Pending text event key without sequence number */
    public String nextTextName;

    // Image resource handles
    /** Map layout */
    public MapData mapLayout;
    /** Selection cursor image */
    public Image selectorImage;
    /** Cursor attack image */
    public Image attackCursor;
    /** Top frame image */
    public Image frameImage;
    /** City image, level 3 */
    public Image largeCityImage;
    /** City image, level 2 */
    public Image mediumCityImage;
    /** City image, level 1 */
    public Image smallCityImage;
    public Image towerShadow;
    public Image mediumCityShadow;
    public Image smallCityShadow;
    /** Flag image, level 2 */
    public Image mediumFlag;
    /** Flag image, level 1 */
    public Image smallFlag;
    /** Owned city badge, level 3 */
    public Image largeCityBadge;
    /** Owned city badge, level 2 */
    public Image mediumCityBadge;
    /** Owned city badge, level 1 */
    public Image smallCityBadge;
    /** Ownership indicator, level 3 */
    public Image levelStars;
    /** Ownership indicator, levels 1 and 2 */
    public Image statusIcons;
    /** Slot image */
    public Image goldIcon;
    /** Image drawn over unavailable slots */
    public Image emptyIcon;
    public Image levelBadges;
    public Image extraIcon;
    public Image actionIcons;
    public Image selectionFrame;
    public Image markerIcon;
    public Image markerIcon2;
    /** City names strip (49 px per city) */
    public Image menuIcons;
    public Image headerImage;
    public Image buttonImage;
    public Image infoImage;
    public Image bulletImage;

    // Map decoration data arrays
    /** Map placement decoration type array */
    private byte[] mapDecoTypes;
    /** Map placement decoration X coordinate array */
    private short[] mapDecoX;
    /** Map placement decoration Y coordinate array */
    private short[] mapDecoY;
    /** Road placement decoration type array */
    private byte[] roadDecoTypes;
    /** Road placement decoration X coordinate array */
    private short[] roadDecoX;
    /** Road placement decoration Y coordinate array */
    private short[] roadDecoY;

    public static final int ICON_SIZE = 17;

    // Constructor

    /**
     * Construct the strategy map screen.
     * Stores the game singleton, determines tutorial/first-run mode,
     * and initializes random number generators.
     *
     * @param game Game singleton instance
     * @param isTutorial Whether running in tutorial mode
     * @param allowTutorial Whether tutorial is enabled (false = skip tutorial)
     */
    public CityMapScreen(WarOfMoon game, boolean isTutorial, boolean allowTutorial) {
        this.game = game;
        this.isTutorial = isTutorial;
        // firstRun is taken from the requested tutorial flag before the allowTutorial override. A
        // tutorial request with tutorials disabled therefore plays neither the tutorial nor loads
        // the save, and paintContent sets helpShown 255.
        this.firstRun = !this.isTutorial;
        // If tutorial is disabled, force tutorial off
        if (!allowTutorial) {
            this.isTutorial = false;
        }
        // Initialize random number generators
        random = new Random();
        aiRandom = new Random();
    }

    // Screen initialization

    /**
     * Initialize the screen. Resets all game state,
     * creates GameData instance, and either opens a tutorial
     * battle or transitions to LoadingScreen to load map images.
     */
    public void paintContent() {
        isLoaded = false;  // Images not yet loaded
        resetState();
        goldPanel = new GameData();
        goldPanel.reset();
        // helpShown 255 is set only for a full game that does not load the save.
        if (!isTutorial && !firstRun) {
            goldPanel.helpShown = 255;
        }

        if (isTutorial) {
            // Tutorial mode: open combat screen directly
            attackerIndex = 0;
            targetIndex = 1;
            // The tutorial battle is fought between city slots 0 and 1.
            TutorialScene tutorial = new TutorialScene(game, false, 0, 0, 1, 1, true);
            tutorial.setListener(goldPanel);
            setScreen(tutorial, true);
        } else {
            // Full game: transition to loading screen
            openMapScreen();
        }
    }

    // View dimension adjustment

    /**
     * Adjust view dimensions depending on whether the selected city is owned.
     * Owned cities use a 42px bottom panel, other cities a 21px one.
     */
    private void updateLayout() {
        panelWidth = width;
        viewWidth = width;
        // owner == 0 marks a city owned by the player throughout this screen. Owned cities get the
        // taller bottom panel and a shorter map view.
        if (UnitData.units[selectedIndex].owner == 0) {
            // Owned city: 42px bottom panel, remaining height for map
            panelHeight = 138;
            bottomBarHeight = 42;
        } else {
            // Other city: 21px bottom panel
            panelHeight = 157;
            bottomBarHeight = 21;
        }
        halfPanelWidth = panelWidth / 2;
        halfPanelHeight = panelHeight / 2;
    }

    // State initialization

    /**
     * Reset game state to defaults.
     * Sets scroll position, frame counter, selection/action indices
     * and the enemy attack chance.
     */
    public void resetState() {
        mapReady = true;
        scrollX = 0;
        scrollY = 40;
        needsRedraw = true;
        frameCounter = 0;
        attackerIndex = 0;
        targetIndex = 1;
        selectedIndex = 0;
        actionType = 2;
        viewMode = 1;
        pendingReset = false;
        isDefending = 0;
        alarmChance = ALARM_LEVEL_0;
        pendingAction = 0;
    }

    /**
     * Open or play the next text event in the current text key sequence.
     * Builds a resource path of the form /text/{key}_{index}.txt, attempts to
     * open it, and if successful, wraps the result in a PortraitDialog and
     * opens it via setScreen. If the open fails, resets text key and index.
     *
     * @return true if a text event was successfully opened; false otherwise
     */
    public boolean playNextText() {
        if (nextTextKey != null) {
            // The index is incremented before the path is built, so a fresh chain starts at key_1.
            // The first missing file ends the chain and resets the key and index.
            textIndex++;
            String path = new StringBuffer().append("/text/").append(nextTextKey)
                    .append("_").append(textIndex).append(".txt").toString();
            if (ResourceLoader.instance.hasResource(path)) {
                PortraitDialog dialog = new PortraitDialog();
                dialog.loadPortrait(path);
                setScreen(dialog, true);
                return true;
            }
            nextTextKey = null;
            textIndex = 0;
        }
        return false;
    }

    /**
     * Open the pending text event stored in nextTextName (without _index suffix).
     * Builds the resource path and opens a HelpScreen, scrolling to index 0.
     * Clears nextTextName regardless of open success.
     *
     * @return true if the text event was opened; false otherwise
     */
    public boolean playPendingText() {
        if (nextTextName != null) {
            String key = nextTextName;
            // Cleared before the lookup, so a missing file is not retried on the next call.
            nextTextName = null; // Always clear before attempting open
            if (ResourceLoader.instance.hasResource(new StringBuffer().append("/text/").append(key).append(".txt").toString())) {
                HelpScreen help = new HelpScreen(height);
                help.loadText(key);
                help.scrollTo(0);
                setScreen(help, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Open battle canvas for the current attack action.
     * If not isDefending, sets targetIndex = selectedIndex.
     * Clamps gold stock to the gold limit, creates TutorialScene
     * for the battle, and unloads all images.
     */
    public void openCombatScreen() {
        // During an enemy attack targetIndex was already set by advanceTurn. Otherwise the city
        // under the cursor becomes the target.
        if (isDefending == 0) {
            targetIndex = selectedIndex;
        }
        // Clamp treasury to the gold limit
        if (goldPanel.stock > goldPanel.goldLimit) {
            goldPanel.stock = goldPanel.goldLimit;
        }
        TutorialScene tutorial = new TutorialScene(game, false, 0, attackerIndex, targetIndex, actionType, isTutorial);
        tutorial.setListener(goldPanel);
        setScreen(tutorial, false);
        // Images are released while the battle runs. The 92000 result reloads them through
        // openMapScreen.
        unloadImages();
    }

    /**
     * Count the number of cities owned by the player (owner == 0).
     *
     * @return Number of owned cities
     */
    public int countOwnedCities() {
        int count = 0;
        for (int i = 0; i < 13; i++) {
            if (UnitData.units[i] != null && UnitData.units[i].owner == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Advance the turn cycle.
     * Handles captured special cities, random enemy attacks
     * (alarmChance percent), tutorial end and enqueues the
     * appropriate text events.
     *
     * @param processEvents Whether to queue battle result text events
     */
    public void advanceTurn(boolean processEvents) {
        UnitData selected = UnitData.units[selectedIndex];
        isDefending = 0;
        int range = selected.unlocks;

        // A won battle against a special city takes this branch instead of the attack roll. Every
        // unlocks bit is ORed into goldPanel.unlocks and the city's are cleared, so its narration plays
        // only once. When several bits are set, the lowest one (1, then 2, then 4) picks the text.
        if (mode == 2 && processEvents && range != 0) {
            goldPanel.unlocks |= range;
            selected.unlocks = 0;
            if ((range & 1) != 0) {
                nextTextName = "sefa";
                nextTextKey = "sefe";
            } else if ((range & 2) != 0) {
                nextTextName = "sema";
                nextTextKey = "seme";
            } else if ((range & 4) != 0) {
                nextTextName = "seca";
                nextTextKey = "sece";
            }
        } else if (!isTutorial) {
            // Random enemy attack check with probability alarmChance%
            if ((WarOfMoon.nextPositiveInt(aiRandom) % 100) < alarmChance) {
                isDefending = 1;
                alarmChance = ALARM_LEVEL_0;
            }
        }

        // While no attack fires, probability escalates 5% -> 10% -> 17% -> 35% -> 80% (cap)
        if (isDefending == 0 && !isTutorial) {
            if (alarmChance == ALARM_LEVEL_0) {
                alarmChance = ALARM_LEVEL_1;
            } else if (alarmChance == ALARM_LEVEL_1) {
                alarmChance = ALARM_LEVEL_2;
            } else if (alarmChance == ALARM_LEVEL_2) {
                alarmChance = ALARM_LEVEL_3;
            } else if (alarmChance == ALARM_LEVEL_3) {
                alarmChance = ALARM_LEVEL_4;
            }
        }

        if (isDefending != 0) {
            // Enemy attacks: collect all (enemy city, adjacent owned city) pairs
            int[] targets = new int[30];
            int count = 0;
            for (int i = 0; i < 13; i++) {
                UnitData u = UnitData.units[i];
                if (u.owner != 0) // Only enemy cities attack
                {
                    for (int j = 0; j < 4; j++) {
                        if (u.battleNeighbours[j] != -1 && UnitData.units[u.battleNeighbours[j]].owner == 0) {
                            // Each candidate packs the attacking enemy city in the high byte and
                            // the adjacent owned city in the low byte: enemy 3 next to owned city
                            // 7 gives (3 << 8) | 7 = 775. This works because slot indices stay
                            // below 256.
                            targets[count] = (i << 8) | u.battleNeighbours[j];
                            count++;
                        }
                    }
                }
            }
            // With no owned city adjacent to any enemy city, no attack can happen. The early
            // return also skips the victory and defeat text below for this turn.
            if (count <= 0) {
                // No valid defense targets, cancel the defense
                isDefending = 0;
                return;
            }
            // Pick one pair at random
            int idx = WarOfMoon.nextPositiveInt(random) % count;
            // The high byte, the enemy city, becomes targetIndex and the owned city becomes
            // attackerIndex. The cursor then follows the owned city, so the bottom panel shows the
            // city being defended.
            targetIndex = targets[idx] >> 8;
            attackerIndex = targets[idx] & 0xff;
            actionType = 1;
            pendingAction = 11;
            selectedIndex = attackerIndex;
            updateLayout();
            // Enqueue defense text event
            nextTextName = new StringBuffer().append("de").append(attackerIndex).toString();
            // The defence text set is picked by owned city count: up to 4 uses dd1, 5 to 9 uses
            // dd2, 10 or more uses dd3. The suffix is 1..3, so 7 owned cities can give "dd2_3".
            if (isDefending == 1) {
                int nc = countOwnedCities();
                if (nc <= 4) {
                    nextTextKey = new StringBuffer().append("dd1_").append(WarOfMoon.nextPositiveInt(random) % 3 + 1).toString();
                } else if (nc <= 9) {
                    nextTextKey = new StringBuffer().append("dd2_").append(WarOfMoon.nextPositiveInt(random) % 3 + 1).toString();
                } else {
                    nextTextKey = new StringBuffer().append("dd3_").append(WarOfMoon.nextPositiveInt(random) % 3 + 1).toString();
                }
            }
            return;
        }

        // Not defending: handle text events
        if (isTutorial) {
            // The tutorial ends after its first settlement. tutorialStep becomes 1, which makes
            // event 20000 play "fbe" after the current text chain.
            if (mode == 2) {
                nextTextKey = "fv";
            } else if (mode == 3) {
                nextTextKey = "fd";
            }
            // Exit tutorial mode and advance tutorial step
            isTutorial = false;
            tutorialStep++;
        } else if (processEvents) {
            // Plain victory and defeat texts pick one of six variants (1..6). A special-city
            // victory already queued its own key above.
            if (mode == 2 && range == 0) {
                nextTextKey = new StringBuffer().append("v_").append(WarOfMoon.nextPositiveInt(random) % 6 + 1).toString();
            } else if (mode == 3) {
                nextTextKey = new StringBuffer().append("d_").append(WarOfMoon.nextPositiveInt(random) % 6 + 1).toString();
            }
        }
    }

    // Action / event handling

    /**
     * Handle action events from widgets.
     * Dispatches to appropriate handlers for text events, turn end,
     * battle start and battle results.
     *
     * @param eventId Event ID
     */
    public void onAction(int eventId) {
        switch (eventId) {
            case 10000:
                onActionMenu();
                break;
            case 20001:
                nextTextKey = null;
                textIndex = 0;
                tutorialStep = 0;
            // Falls through on purpose. 20001 restarts the text chain and tutorial step, then
            // plays it like 20000.
            case 20000:
                // Text event sequence (chain playback)
                if (!playNextText()) {
                    // Order matters. The tutorial follow-up text plays first, then owning all 13
                    // cities ends the game, and only then does a pending attack open the battle.
                    if (tutorialStep == 1) {
                        nextTextKey = "fbe";
                        playNextText();
                        tutorialStep = 0;
                    } else if (countOwnedCities() >= 13) {
                        setScreenId(91001, true);
                    } else if (pendingAction != 0) {
                        openCombatScreen();
                    }
                }
                break;
            case 50000:
                // Map screen ready
                if (firstRun) {
                    loadGame();
                    firstRun = false;
                }
                updateLayout();
                // pendingReset is set by the battle result (92000). Settlement therefore waits for
                // this map-ready event, after the map screen has been reopened. The turn is
                // settled before saveGame, so the save holds the settled state.
                if (pendingReset) {
                    // Owning all 13 slots wins the game. The end text plays, and the break skips
                    // both settlement and saving.
                    if (countOwnedCities() >= 13) {
                        nextTextKey = "end";
                        playNextText();
                        break;
                    } else {
                        if (countOwnedCities() >= 5) {
                            Profile.INSTANCE.duelUnlocked = true;
                            Profile.INSTANCE.save();
                        }
                        settleTurn(true);
                    }
                    saveGame();
                    pendingReset = false;
                }
                break;
            case 60000:
                playNextText();
                break;
            case 60001:
                if (pendingAction != 0) {
                    WarOfMoon.resetTimers();
                }
                if (!playPendingText()) {
                    playNextText();
                }
                break;
            case 70001:
                if (pendingAction != 0) {
                    openCombatScreen();
                } else {
                    settleTurn(false);
                    saveGame();
                }
                break;
            case 90001:
            case 92001:
                setScreenId(EVENT_RETURN_TO_MAP, true);
                break;
            case 92000:
                UnitData attacker = UnitData.units[attackerIndex];
                UnitData defender = UnitData.units[targetIndex];
                attacker.castleHp = attacker.buildTime();
                defender.castleHp = defender.buildTime();
                switch (mode) {
                    case 2:
                        if (actionType == 0)
                        {
                            // A won attack (mode 2, actionType 0) hands the defender to the
                            // attacker's owner by copying owner. Copying 0 makes the city owned.
                            defender.owner = attacker.owner;  // Capture the city
                        }
                        break;
                    case 3:
                        if (actionType == 1)
                        {
                            // A lost defence (mode 3, actionType 1) gives the owned city to the
                            // enemy. Its buildings, runes and slot size are wiped along with its
                            // item list.
                            attacker.owner = defender.owner;
                            attacker.flags = 0;
                            attacker.runeCount = 0;
                            attacker.mask = 0;
                            attacker.size = 0;
                            // Each node is unlinked as the head advances, so no detached node
                            // keeps a chain. Clearing tail afterwards keeps head and tail both
                            // null for an empty list.
                            while (attacker.head != null) {
                                UnitData.Node next = attacker.head.next;  // Advance to next node
                                attacker.head.next = null;  // Unlink current node
                                attacker.head = next;
                            }
                            attacker.tail = null;
                        }
                        break;
                    default:
                        break;
                }
                // The gold limit is recomputed from ownership after every battle, GOLD_PER_CITY
                // per owned city: 4 cities give 8000.
                int nNewCost = countOwnedCities() * GOLD_PER_CITY;
                goldPanel.goldLimit = nNewCost;
                goldPanel.stock = baseGold;
                // In the tutorial the stock after the battle is raised to at least 1800.
                if (isTutorial && goldPanel.stock < 1800) {
                    goldPanel.stock = 1800;
                }
                goldPanel.playTime += battleSeconds;
                viewMode = 1;
                isDefending = 0;
                pendingAction = 0;
                pendingReset = true;
                openMapScreen();
                break;
        }
        needsRedraw = true;
    }

    // Resource management

    /**
     * Release all image resources.
     * Called after battle or when exiting the screen.
     */
    public void unloadImages() {
        // The isLoaded guard makes repeated calls no-ops.
        if (isLoaded) {
            offscreenImage = null;
            mapLayout = null;
            selectorImage = null;
            attackCursor = null;
            frameImage = null;
            largeCityImage = null;
            mediumCityImage = null;
            smallCityImage = null;
            towerShadow = null;
            mediumCityShadow = null;
            smallCityShadow = null;
            mediumFlag = null;
            smallFlag = null;
            largeCityBadge = null;
            mediumCityBadge = null;
            smallCityBadge = null;
            levelStars = null;
            statusIcons = null;
            goldIcon = null;
            emptyIcon = null;
            levelBadges = null;
            extraIcon = null;
            actionIcons = null;
            selectionFrame = null;
            markerIcon = null;
            markerIcon2 = null;
            menuIcons = null;
            headerImage = null;
            buttonImage = null;
            infoImage = null;
            bulletImage = null;
            mapDecoX = null;
            mapDecoY = null;
            roadDecoTypes = null;
            roadDecoX = null;
            roadDecoY = null;
            System.gc();  // Request immediate garbage collection
            isLoaded = false;
        }
    }

    /**
     * Create offscreen image buffer.
     * Creates a 280x157 offscreen image for map rendering.
     */
    public void createBuffer() {
        try {
            // On failure offscreenImage keeps its previous value.
            offscreenImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        } catch (IllegalArgumentException e) {
            /* Image creation failed */
        }
    }

    /**
     * Open the map screen for full game mode.
     * Sets up LoadingScreen to load the map images.
     */
    public void openMapScreen() {
        if (!isLoaded) {
            setScreen(new LoadingScreen(this, 1), true);
        }
    }

    /**
     * Fill the end-of-turn summary: completed buildings, expanded cities,
     * city income, building upkeep and net income.
     */
    private void showBuildSummary(TextBox textBox, int nSlotDiff, int nDeadDiff, int nTotal, int nUpkeep, int nGold) {
        if (nSlotDiff > 0) {
            String line = new StringBuffer().append(nSlotDiff).append("座建设完成").toString();
            textBox.addLine("\u5efa\u7b51\u7269", 258);
            textBox.addLine(line, 2);
        }
        if (nDeadDiff > 0) {
            String line = new StringBuffer().append(nDeadDiff).append("座扩张完成").toString();
            textBox.addLine("\u57ce", 258);
            textBox.addLine(line, 2);
        }
        String line = new StringBuffer().append("+").append(nTotal).append("  \u9ec4\u91d1").toString();
        textBox.addLine("\u57ce\u6536\u76ca", 258);
        textBox.addLine(line, 2);
        // Upkeep is shown negated: 120 prints "-120", and 0 prints "0".
        String upkeepLine = new StringBuffer().append(-nUpkeep).append(" \u9ec4\u91d1").toString();
        textBox.addLine("\u5efa\u7b51\u7269\u7ef4\u6301\u8d39", 258);
        textBox.addLine(upkeepLine, 2);
        int nNet = nTotal - nUpkeep;
        // Only a positive net gets "+", so 0 prints as "0". Income 300 and upkeep 120 print
        // "+180".
        String netLine = new StringBuffer().append(nNet > 0 ? "+" : "").append(nNet).append(" \u9ec4\u91d1").toString();
        textBox.addLine("\u603b\u6536\u76ca", 258);
        textBox.addLine(netLine, 2);
    }

    // Confirm text generation

    /**
     * Build the confirmation dialog text for attack/defend actions.
     * Appends warning about excess gold if stock > goldLimit,
     * then appends defense/attack/execute prompt.
     *
     * @return Confirmation text string
     */
    public String buildConfirmText() {
        String langText = "";
        if (goldPanel.stock > goldPanel.goldLimit) {
            // Warn that gold above the limit is lost
            langText = new StringBuffer().append(langText).append("超过限定数量的黄金自动流失.").toString();
        }
        // An enemy attack takes precedence over attack mode when choosing the prompt. The gold
        // warning, when present, is prefixed to either.
        if (isDefending != 0) {
            return new StringBuffer().append(langText).append("守城吗?").toString();
        }
        if (viewMode == 2) {
            return new StringBuffer().append(langText).append("攻城吗?").toString();
        }
        return new StringBuffer().append(langText).append("要实行吗?").toString();
    }

    // Turn-end settlement

    /**
     * End-of-turn settlement.
     * Calculates city income/upkeep, updates treasury,
     * clamps gold to the limit, ticks all units,
     * and shows the build summary.
     *
     * @param processEvents Whether to process text events
     */
    public void settleTurn(boolean processEvents) {
        int nSlotDiff = 0;       // Slot count change this turn
        int nDeadDiff = 0;       // Number of cities that became inactive this turn
        int nTotal = 0;          // Total income of owned cities
        int nUpkeep = 0;         // Building maintenance of owned cities

        // Phase 1: Sum income and maintenance for all owned cities
        for (int i = 0; i < 13; i++) {
            UnitData city = UnitData.units[i];
            if (city == null || city.owner != 0) {
                continue; // Skip unowned units
            }
            nTotal += city.rangeBonus();
            nUpkeep += city.flagCost();
        }

        // Phase 2: Update treasury with income/upkeep
        goldPanel.stock -= nUpkeep;     // Deduct building maintenance
        goldPanel.addStock(nTotal);     // Add income
        if (goldPanel.stock > goldPanel.goldLimit) {
            goldPanel.stock = goldPanel.goldLimit;  // Clamp to the limit
        }

        // Phase 3: Tick all units
        for (int i = 0; i < 13; i++) {
            UnitData city = UnitData.units[i];
            if (city == null) {
                continue;
            }
            // The slot delta is measured around tick(), and nDeadDiff counts cities that were
            // active before the tick and inactive after it.
            int oldSlots = city.slotCount();
            boolean wasActive = city.active;
            city.tick();
            nSlotDiff += city.slotCount() - oldSlots;  // Slot change delta
            // Detect city that just became inactive this turn
            if (wasActive && !city.active) {
                nDeadDiff++;
            }
        }

        // Phase 4: Show build summary window
        HelpScreen summary = new HelpScreen(height);
        showBuildSummary(summary.textBox, nSlotDiff, nDeadDiff, nTotal, nUpkeep, goldPanel.stock);
        summary.returnY = 60001;
        summary.cursor.arrows = 4;
        setScreen(summary, true);

        // Phase 5: Advance turn after showing summary
        advanceTurn(processEvents);
    }

    // Frame update

    /**
     * Advance the frame counter and scroll the view towards the
     * selected unit, moving half the remaining distance each frame.
     */
    public void updateScroll() {
        frameCounter++;
        UnitData selected = UnitData.units[selectedIndex];
        int nScrollX = selected.x;
        int nScrollY = selected.y - 6;
        // Clamp scroll position to map bounds
        if (selected.x < halfPanelWidth - 1) {
            nScrollX = halfPanelWidth - 1;
        } else if (selected.x >= SCREEN_WIDTH - halfPanelWidth) {
            nScrollX = SCREEN_WIDTH - halfPanelWidth;
        }
        if (selected.y < halfPanelHeight - 1) {
            nScrollY = halfPanelHeight - 1;
        } else if (selected.y >= SCREEN_HEIGHT - halfPanelHeight) {
            nScrollY = SCREEN_HEIGHT - halfPanelHeight;
        }

        int nOldScrollX = scrollX;
        int nOldScrollY = scrollY;
        // Smooth scroll: move half the distance to target each frame
        scrollX += (nScrollX - (scrollX + panelWidth / 2)) / 2;
        scrollY += (nScrollY - (scrollY + panelHeight / 2)) / 2;
        // Limit max Y scroll to the map bottom
        if (scrollY > SCREEN_HEIGHT - panelHeight) {
            scrollY = SCREEN_HEIGHT - panelHeight;
        }
        if (nOldScrollX != scrollX || nOldScrollY != scrollY) {
            needsRedraw = true;
        }
    }

    // Menu key processing

    /**
     * Handle selection action (SELECT key).
     * Opens CastleMenu for owned cities, or ChoiceMenu for
     * attack confirmation.
     */
    private void onSelectAction() {
        UnitData selected = UnitData.units[selectedIndex];
        if (viewMode == 1) {
            if (selected.owner == 0) {
                // Owned city: CastleMenu
                CastleMenu castleMenu = new CastleMenu(this);
                castleMenu.enabled = false;
                castleMenu.drawScreen();
                setScreen(castleMenu, true);
            } else {
                // Other city: back to the first city
                selectedIndex = 0;
                updateLayout();
            }
        } else if (viewMode == 2) {
            // Attack confirmation
            Widget confirm = new ChoiceMenu(buildConfirmText());
            confirm.enabled = false;
            setScreen(confirm, true);
        }
    }

    /**
     * Execute the confirmed action.
     * Shows the special city narration first if the selected city has one,
     * otherwise opens the battle directly.
     */
    public void onActionMenu() {
        UnitData selected = UnitData.units[selectedIndex];

        // pendingAction marks that a battle follows the narration. When the narration chain ends,
        // event 20000 sees it non-zero and opens the combat screen.
        pendingAction = 11;
        if (pendingAction == 11) {
            if (selected.unlocks != 0) {
                if ((selected.unlocks & 1) != 0) {
                    nextTextKey = "sefs";
                } else if ((selected.unlocks & 2) != 0) {
                    nextTextKey = "sems";
                } else if ((selected.unlocks & 4) != 0) {
                    nextTextKey = "secs";
                }
                playNextText();
            } else {
                openCombatScreen();
            }
        }
    }

    /**
     * Switch to attack mode and select an adjacent enemy unit.
     * Sets attackerIndex from selectedIndex, scans battleNeighbours[] for
     * adjacent non-owned units, and selects the last one found.
     */
    public void selectAttack() {
        attackerIndex = selectedIndex;
        actionType = 0;
        viewMode = 2;
        UnitData attacker = UnitData.units[attackerIndex];
        for (int i = 0; i < 4; i++) {
            int neighbor = attacker.battleNeighbours[i];
            // When several neighbours are enemy cities, the last one in slot order 0..3 stays
            // selected. With none, the cursor stays on the attacking city.
            if (neighbor != -1 && UnitData.units[neighbor].owner != 0) {
                selectedIndex = neighbor;
            }
        }
        updateLayout();
    }

    // Arrow key selection

    /**
     * Move cursor to the adjacent unit in the specified slot.
     * Uses cursorNeighbours[] in browse mode, battleNeighbours[] in attack mode.
     *
     * @param index Neighbour slot (0-3)
     */
    private void selectNeighbor(int index) {
        if (viewMode == 1) // Browse mode: cursorNeighbours
        {
            int neighbor = UnitData.units[selectedIndex].cursorNeighbours[index];
            if (neighbor != -1) {
                selectedIndex = neighbor;  // Adjacent unit exists, move
            }
        } else
        {
            // Attack mode: battleNeighbours
            int neighbor = UnitData.units[attackerIndex].battleNeighbours[index];
            // In attack mode the neighbours are taken from the attacking city, not from the
            // cursor, and only enemy cities can be selected.
            if (neighbor != -1 && UnitData.units[neighbor].owner != 0) {
                selectedIndex = neighbor;  // Adjacent enemy unit exists, move
            }
        }
        updateLayout();
    }

    /**
     * Move cursor LEFT to the adjacent unit to the left.
     */
    private void selectNeighborLeft() {
        selectNeighbor(0);
    }

    /**
     * Move cursor RIGHT to the adjacent unit to the right.
     */
    private void selectNeighborRight() {
        selectNeighbor(1);
    }

    /**
     * Move cursor UP to the adjacent unit above.
     */
    private void selectNeighborUp() {
        selectNeighbor(2);
    }

    /**
     * Move cursor DOWN to the adjacent unit below.
     */
    private void selectNeighborDown() {
        selectNeighbor(3);
    }

    /**
     * Show help screen.
     */
    private void showHelp() {
        HelpScreen help = new HelpScreen(height);
        help.openMenu(1);
        setScreen(help, true);
    }

    // Cancel action

    /**
     * Cancel current action or open game menu.
     * In attack mode returns to browse mode, otherwise opens GameMenu.
     */
    private void cancelAction() {
        if (viewMode == 2)
        {
            // Return to browse mode
            viewMode = 1;
            // Leaving attack mode returns the cursor to the attacking city.
            selectedIndex = attackerIndex;
            updateLayout();
        } else {
            GameMenu mainMenu = new GameMenu(2);
            mainMenu.enabled = false;
            setScreen(mainMenu, true);
        }
    }

    // Save/Load game

    /**
     * Save game state to RMS.
     * GameData + UnitData[13] + scroll position + selection state.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Save GameData
            goldPanel.save(dos);
            // Save UnitData (all 13 slots)
            UnitData.writeAll(dos);
            // Save scroll position
            dos.writeInt(scrollX);
            dos.writeInt(scrollY);
            // Save extended state fields
            dos.writeInt(isDefending);
            dos.writeInt(alarmChance);
            dos.writeInt(attackerIndex);
            dos.writeInt(targetIndex);
            dos.writeInt(selectedIndex);
            dos.writeInt(actionType);
            byte[] data = baos.toByteArray();
            // The bytes are taken before close, so the saved array does not depend on close
            // succeeding.
            dos.close();
            // The record name must match the one loadGame reads.
            ResourceLoader.instance.saveRecord("savefile", data);
        } catch (IOException ex) {
            // Save failed
        }
    }

    /**
     * Load game state from RMS.
     * Restore GameData + UnitData[13] + scroll position + selection state.
     */
    public void loadGame() {
        // Defaults and fresh unit slots are set before reading. A missing record keeps the
        // defaults, and a short read keeps the fields not yet read.
        resetState();
        UnitData.clearAll();
        for (int i = 0; i < 13; i++) {
            UnitData.loadEntry(i);
        }
        DataInputStream dis = ResourceLoader.instance.loadRecord("savefile");
        if (dis != null) {
            try {
                // Restore GameData
                goldPanel.load(dis);
                // Restore UnitData (all 13 slots)
                UnitData.readAll(dis);
                // Restore scroll position
                scrollX = dis.readInt();
                scrollY = dis.readInt();
                // Restore extended state fields
                isDefending = dis.readInt();
                // A saved enemy attack still leads to its battle (events 20000 and 70001).
                pendingAction = isDefending != 0 ? 11 : 0;
                alarmChance = dis.readInt();
                attackerIndex = dis.readInt();
                targetIndex = dis.readInt();
                selectedIndex = dis.readInt();
                actionType = dis.readInt();
            } catch (IOException ex) {
            }
            ResourceLoader.instance.closeQuietly(dis);
        }
    }

    // City panel rendering

    /**
     * Draw the information panel for the selected city.
     * Every city shows its name; owned cities also show the five
     * slots, their buildings and the ranked items.
     */
    public void drawCityPanel() {
        UnitData city = UnitData.units[selectedIndex];

        int headerHeight = 15;
        int rowHeight = 25;
        int left = 0;
        int top = panelHeight;
        Graphics g = GameCanvas.graphics;

        // Name header background
        g.setColor(74, 109, 173);
        if (city.owner != 0) {
            headerHeight = 20;
            g.fillRect(left, top, width, headerHeight);
            // The name strip holds 49 px per city, so city 3 is cut from x 147.
            GameCanvas.drawImageClipped(g, left + 8, top + 3, menuIcons, selectedIndex * 49, 0, 49, 13);
        } else {
            g.fillRect(left, top, width, headerHeight);
            GameCanvas.drawImageClipped(g, left + 8, top, menuIcons, selectedIndex * 49, 0, 49, 13);
        }

        if (city.owner == 0) {
            g.setColor(24, 59, 123);
            g.fillRect(left, top + headerHeight, width, rowHeight);

            // Five slots, unavailable ones covered
            int margin = 7;
            int slotStep = goldIcon.getWidth() + 7;
            if (city.owner == 0) {
                for (int i = 0; i < 5; i++) {
                    g.drawImage(goldIcon, left + margin + i * slotStep, top + 14, 20);
                    // Slots at or beyond maxSlots() are covered: with 3 slots, slots 3 and 4 get
                    // emptyIcon.
                    if (i >= city.maxSlots()) {
                        g.drawImage(emptyIcon, left + margin + i * slotStep, top + 14, 20);
                    }
                }
            }

            int iconX = left + 13;
            int iconY = top + 15;

            // Badges are laid out left to right in bit order 1, 2, 4, 8, then one per rune, then
            // the items, each one slotStep apart.
            if ((city.flags & 1) != 0) {
                drawLevelBadge(1, iconX, iconY, true);
                iconX += slotStep;
            }
            if ((city.flags & 2) != 0) {
                drawLevelBadge(2, iconX, iconY, true);
                iconX += slotStep;
            }
            if ((city.flags & 4) != 0) {
                drawLevelBadge(4, iconX, iconY, true);
                iconX += slotStep;
            }
            if ((city.flags & 8) != 0) {
                drawLevelBadge(8, iconX, iconY, true);
                iconX += slotStep;
            }
            if ((city.flags & 16) != 0) {
                // One icon per rune
                for (int i = 0; i < city.runeCount; i++) {
                    drawLevelBadge(16, iconX, iconY, true);
                    iconX += slotStep;
                }
            }

            // Items with their amount; icon depends on the rank difference
            for (UnitData.Node node = city.head; node != null; node = node.next) {
                // A rank difference of 0 uses the first icon and 1 or 2 the second. Any other
                // difference draws no icon, but the amount is still drawn and the position still
                // advances.
                int rankDiff = UnitData.sizeOf(node.flag) - node.remaining;
                switch (rankDiff) {
                    case 0:
                        GameCanvas.drawImageClipped(g, iconX, iconY, actionIcons, 0, 0, 18, 21);
                        break;
                    case 1:
                    case 2:
                        GameCanvas.drawImageClipped(g, iconX, iconY, actionIcons, 18, 0, 18, 21);
                        break;
                }
                NumberFont.instance.drawNumber(g, iconX + bulletImage.getWidth() + 1, iconY, 1, node.remaining);
                iconX += slotStep;
            }
        }
    }

    // Map decoration data loading

    /**
     * Load map placement decorations and road decorations.
     * Reads from /data/mapdeco.dat with format:
     *   count, then count * (type:byte, x:short, y:short) map decorations
     *   count, then count * (type:byte, x:short, y:short) road decorations
     */
    public void loadDecorations() {
        DataInputStream dis = ResourceLoader.instance.openResource("/data/mapdeco.dat");
        if (dis != null) {
            try {
                // File layout: an int count, then count records of byte type, short x, short y for
                // the map, then the same layout for roads. If the stream ends early, the arrays
                // already allocated keep zeros for unread records.
                int mapLen = dis.readInt();            // Map deco count
                mapDecoTypes = new byte[mapLen];       // Map placement deco type array
                mapDecoX = new short[mapLen];          // Map placement deco X coord array
                mapDecoY = new short[mapLen];          // Map placement deco Y coord array
                for (int i = 0; i < mapLen; i++) {
                    mapDecoTypes[i] = dis.readByte();   // Map deco type byte
                    mapDecoX[i] = dis.readShort();    // Map deco X coord short
                    mapDecoY[i] = dis.readShort();    // Map deco Y coord short
                }
                int roadLen = dis.readInt();        // Road deco count
                roadDecoTypes = new byte[roadLen];  // Road deco type array
                roadDecoX = new short[roadLen];        // Road deco X coord array
                roadDecoY = new short[roadLen];        // Road deco Y coord array
                for (int i = 0; i < roadLen; i++) {
                    roadDecoTypes[i] = dis.readByte();  // Road deco type byte
                    roadDecoX[i] = dis.readShort();   // Road deco X coord short
                    roadDecoY[i] = dis.readShort();   // Road deco Y coord short
                }
            } catch (IOException ex) {
            }
            ResourceLoader.instance.closeQuietly(dis);
        }
    }

    /**
     * Draw small icon: icon 16x20 + optional badge.
     * Coordinate: icon at (x, y), badge at (x+10, y+13).
     *
     * @param nLevel Icon bit (1, 2, 4, 8, 16)
     * @param x Base X position
     * @param y Base Y position
     * @param level Whether to draw the badge
     */
    private void drawLevelBadge(int nLevel, int x, int y, boolean level) {
        int nIdx = 0;
        int tmp = nLevel;
        // Index of the highest set bit
        while (tmp > 1) {
            tmp >>= 1;
            nIdx++;
        }
        GameCanvas.drawImageClipped(GameCanvas.graphics, x, y, levelBadges, nIdx * 16, 0, 16, 20);
        if (level) {
            GameCanvas.graphics.drawImage(extraIcon, x + 10, y + 13, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Map image rendering

    /**
     * Render the full map into the offscreen image.
     * Each tile type is a 20x16 region at (type*20, 0) of the tileset;
     * the map has 9 rows of 14 tiles. Then overlays the 5x5 map
     * decorations and the 17x24 road decorations.
     */
    public void renderMapImage() {
        int nCol = 0, nRow = 0;
        int imageX, imageY;
        // Load map terrain tileset
        Image mapTiles = WarOfMoon.loadImage(122);
        // Load decoration tiles
        Image[] mapdeco = new Image[3];
        mapdeco[0] = WarOfMoon.loadImage(183);
        mapdeco[1] = WarOfMoon.loadImage(184);
        mapdeco[2] = WarOfMoon.loadImage(185);
        Image roadTiles = WarOfMoon.loadImage(15);
        
        // Map dimensions: 9 rows x 14 cols
        int origCol = nCol;
        int origImageX = 0;
        int origImageY = 0;
        imageX = origImageX;
        imageY = origImageY;
        nRow = 0;
        // Use graphics from offscreenImage
        Graphics g = offscreenImage.getGraphics();
        // Draw terrain tiles
        int i = 0;
        do {
            // 9 rows of 14 tiles at 20x16 cover 280x144 of the 280x157 buffer. Tile type n is cut
            // from x = n * 20 of the tileset.
            if (i >= 9) break;
            int j = 0;
            for (nCol = origCol; j < 14; j++) {
                if (nRow >= 9)
                    break;
                // Get type from map array and draw from tileset
                int nType = mapLayout.tiles[nRow][nCol];
                GameCanvas.drawImageClipped(g, imageX, imageY, mapTiles, nType * 20, 0, 20, 16);
                nCol++;
                imageX += 20; // next column in offscreen
            }
            ++nRow;
            i++;
            nCol = origCol;
            imageX = origImageX;
            imageY += 16; // next row in offscreen
        } while (true);
        // Decorations overlay loop
        for (i = 0; i < mapDecoTypes.length; i++) {
            // The decoration type indexes mapdeco, so only types 0..2 have an image.
            GameCanvas.drawImageClipped(g, mapDecoX[i], mapDecoY[i], mapdeco[mapDecoTypes[i]], 0, 0, 5, 5);
        }
        for (i = 0; i < roadDecoTypes.length; i++) {
            // Road tile type t is cut from x = 17 * t of the road strip.
            GameCanvas.drawImageClipped(g, roadDecoX[i], roadDecoY[i], roadTiles, 17 * roadDecoTypes[i], 0, 17, 24);
        }
    }

    // Main rendering

    /**
     * Render the full map view.
     * Blits the scrolled offscreen map, draws the visible cities with
     * their badges, flags and markers, the cursors, the top frame with
     * gold and city count, and the bottom city panel.
     */
    public void paint() {
        int topOffset = 13;        // Top panel height
        UnitData selected = UnitData.units[selectedIndex];

        // Clip to the map area above the bottom panel
        GameCanvas.setClipRect(0, 0, width - 1, height - bottomBarHeight - 1);

        // Blit offscreen map with scroll offset, shifted down 13px for top panel
        GameCanvas.drawImageClipped(GameCanvas.graphics, 0, topOffset, offscreenImage, scrollX, scrollY, panelWidth, panelHeight);

        int nSmallHalf = smallCityImage.getWidth() / 2;
        int nMedHalf = mediumCityImage.getWidth() / 2;
        int nLargeHalf = largeCityImage.getWidth() / 2;

        // Position of the last drawn city's marker badge
        int nLevelImgX = 0, nLevelImgY = 0;

        for (int i = 0; i < 13; i++) {
            UnitData city = UnitData.units[i];
            if (city == null) {
                continue;
            }

            // Visible range culling
            if (city.x - scrollX < -20 || city.x - scrollX > panelWidth + 20) {
                continue;
            }
            if (city.y - scrollY < -10 || city.y - scrollY > panelHeight + 30) {
                continue;
            }

            // frameCounter % 4 / 2 gives 0, 0, 1, 1, so blinking frames switch every two ticks.
            int blink = frameCounter % 4 / 2;

            if (city.level == 1) {
                // Small city
                int cityX = city.x - scrollX - nSmallHalf + 1;
                int cityY = city.y - scrollY - 17 + topOffset;

                nLevelImgX = city.x - scrollX + nSmallHalf;
                nLevelImgY = city.y - scrollY - 14 + topOffset;

                GameCanvas.drawImageClipped(GameCanvas.graphics, cityX, cityY, smallCityImage, 0, 0, 30, 35);

                // Ownership indicator
                if (city.owner == 0) {
                    GameCanvas.graphics.drawImage(smallCityBadge, cityX + 5, cityY + 4, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX + 11, cityY, statusIcons, 5 * blink, 0, 5, 5);
                } else {
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX + 11, cityY, statusIcons, 5 * blink + 10, 0, 5, 5);
                }

                GameCanvas.graphics.drawImage(smallCityShadow, cityX + 11, cityY + 14, Graphics.TOP | Graphics.LEFT);

                // Flag and blinking frame for active cities
                if (city.active) {
                    GameCanvas.graphics.drawImage(smallFlag, cityX - 2, cityY, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX - 4, cityY, selectionFrame, 28 * (frameCounter % 4 / 2), 0, 28, 13);
                }

            } else if (city.level == 2) {
                // Medium city
                int cityX = city.x - scrollX - nMedHalf + 1;
                int cityY = city.y - scrollY - 25 + topOffset;

                nLevelImgX = city.x - scrollX + nMedHalf + 1;
                nLevelImgY = city.y - scrollY - 13 + topOffset;

                GameCanvas.graphics.drawImage(mediumCityImage, cityX, cityY, Graphics.TOP | Graphics.LEFT);

                // Ownership indicator
                if (city.owner == 0) {
                    GameCanvas.graphics.drawImage(mediumCityBadge, cityX + 7, cityY + 5, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX + 13, cityY, statusIcons, 5 * blink, 0, 5, 5);
                } else {
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX + 13, cityY, statusIcons, 5 * blink + 10, 0, 5, 5);
                }

                GameCanvas.graphics.drawImage(mediumCityShadow, cityX + 15, cityY + 22, Graphics.TOP | Graphics.LEFT);

                // Flag and blinking frame for active cities
                if (city.active) {
                    GameCanvas.graphics.drawImage(mediumFlag, cityX - 4, cityY - 3, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX - 2, cityY, selectionFrame, 28 * (frameCounter % 4 / 2), 0, 28, 13);
                }

            } else if (city.level == 3) {
                // Large city
                int cityX = city.x - scrollX - nLargeHalf + 1;
                int cityY = city.y - scrollY - 28 + topOffset;

                nLevelImgX = city.x - scrollX + nLargeHalf + 1;
                nLevelImgY = city.y - scrollY - 13 + topOffset;

                GameCanvas.graphics.drawImage(largeCityImage, cityX, cityY, Graphics.TOP | Graphics.LEFT);

                // Ownership indicator
                if (city.owner == 0) {
                    GameCanvas.graphics.drawImage(largeCityBadge, cityX + 7, cityY + 6, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX + 13, cityY, levelStars, 13 * blink, 0, 13, 10);
                } else {
                    GameCanvas.drawImageClipped(GameCanvas.graphics, cityX + 13, cityY, levelStars, 13 * blink + 26, 0, 13, 10);
                }

                GameCanvas.graphics.drawImage(towerShadow, cityX + 16, cityY + 23, Graphics.TOP | Graphics.LEFT);
            }

            // Special city marker
            int range = city.unlocks;
            if (range != 0) {
                drawLevelBadge(range, nLevelImgX, nLevelImgY, true);
            }
        }

        // Enemy attack: mark attacker and defender
        if (isDefending != 0) {
            // Both cities in an enemy attack get the animated 19x15 cursor, alternating two
            // frames.
            GameCanvas.drawImageClipped(GameCanvas.graphics, UnitData.units[attackerIndex].x - scrollX - 8,
                    UnitData.units[attackerIndex].y - scrollY - 22 + topOffset, attackCursor, 19 * (frameCounter % 4 / 2), 0, 19, 15);
            GameCanvas.drawImageClipped(GameCanvas.graphics, UnitData.units[targetIndex].x - scrollX - 8,
                    UnitData.units[targetIndex].y - scrollY - 22 + topOffset, attackCursor, 19 * (frameCounter % 4 / 2), 0, 19, 15);
        }

        // Selection cursor on the currently selected unit
        if (this.dirty) {
            if (viewMode == 1)
            {
                GameCanvas.graphics.drawImage(selectorImage, selected.x - scrollX + 5, selected.y - scrollY - 2 + topOffset,
                        Graphics.TOP | Graphics.LEFT);
            } else if (viewMode == 2) {
                GameCanvas.drawImageClipped(GameCanvas.graphics, selected.x - scrollX - 8, selected.y - scrollY - 22 + topOffset,
                        attackCursor, 19 * (frameCounter % 4 / 2), 0, 19, 15);
            }
        }

        // Reset clip to full screen for the top frame
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        GameCanvas.graphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Gold stock / limit
        NumberFont.instance.drawText(GameCanvas.graphics, 38, 3, 1, new StringBuffer().append(String.valueOf(goldPanel.stock)).append("/").append(goldPanel.goldLimit).toString());
        // Owned city count
        NumberFont.instance.drawNumber(GameCanvas.graphics, 145, 3, 2, countOwnedCities());

        // City panel at bottom
        GameCanvas.setClipRect(0, 0, width - 1, height - 1);
        drawCityPanel();

        GameCanvas.drawImageClipped(GameCanvas.graphics, 2, height - bottomBarHeight - 15,
                CommonImages.imgEmpty, 60, 0, 35, 13);
    }

    // Game loop

    /**
     * Game loop tick; updates the scroll position and draws the map
     * once the images are loaded.
     */
    public void onTick() {
        // Nothing is updated or drawn until isLoaded is true.
        if (!isLoaded) {
            return;
        }

        // Update scroll position and frame counter
        updateScroll();
        // Render
        paint();
    }

    public void onShow() {
        // Drop all unit data and loaded-map image references
        UnitData.clearAll();
        unloadImages();
    }

    /**
     * handle key press events.
     *
     * @param key The key code of the pressed key
     */
    public void onKey(int key) {
        switch (key) {
            case 268435456:
                selectNeighborLeft();
                break;
            case -2147483648:
                selectNeighborDown();
                break;
            case 536870912:
                selectNeighborRight();
                break;
            case 1073741824:
                selectNeighborUp();
                break;
            case 16777216:
                onSelectAction();
                break;
            case -7:
                cancelAction();
                break;
            case 2048:
                showHelp();
                break;
        }
    }
}
