/*
 * Hosts a tutorial battle. paintContent builds the linked BattleView and BattleState and opens a
 * loading screen, and onAction reacts to codes from child screens. startStage advances the stage
 * and shows text pages /text/tut_<stage>_s_<n>.txt one by one. Once no text is pending, on
 * turnState 1 with the timer running, onTick counts down STEP_FRAMES ticks between help screens
 * and marks the scheduler finished at STAGE_FINISH. Every tick also updates the board and the
 * view.
 */
import java.util.Random;

public class TutorialScene extends Widget
{

    public static final int TUTORIAL_DONE = 92000;
    public static final int TUTORIAL_EXIT = 92001;
    public BattleView hud;

    public BattleState board;

    public WarOfMoon game;

    public boolean isReplay;

    /**
     * Passing side 2 asks for a random side; after construction side is 0 or 1.
     */
    public int side, leftCity, rightCity, mode;
    public boolean showFirstTutorial;

    public GameData listener;

    public boolean loaded;

    public static final int
        STAGE_NONE = -1,
        STAGE_START = 0,
        STAGE_MOVE = 1,
        STAGE_CHOOSE = 2,
        STAGE_ATTACK = 3,
        STAGE_FINISH = 4;
    
    public int stage;

    public static final int
        STEP_FRAMES = 25;

    public int stepCounter;

    public boolean waiting;

    public TutorialScene(WarOfMoon game, boolean isReplay, int side, int leftCity, int rightCity,
                         int mode, boolean showFirstTutorial)
    {
        this.game = game;
        this.isReplay = isReplay;
        this.side = side;
        this.leftCity = leftCity;
        this.rightCity = rightCity;
        this.mode = mode;
        this.showFirstTutorial = showFirstTutorial;
        
        stage = STAGE_NONE;

        // pick a random side
        if (side == 2) {
            // nextInt() % 2 gives -1, 0 or 1, and negating folds -1 into 1; for example, -7 % 2 =
            // -1 becomes side 1.
            int r = (new Random()).nextInt() % 2;
            if (r < 0) r = -r;
            if (r == 0) {
                this.side = 0;
            } else {
                this.side = 1;
            }
        }
    }

    private String textKey;
    private int textPage;

    /**
     * textPage is incremented before the path is built, so key tut_0_s first loads
     * /text/tut_0_s_1.txt. When the next page is missing, textKey is cleared, which onTick reads
     * as no text pending. Returns true only when a page was shown.
     */
    public boolean loadNextPage()
    {
        if (textKey != null) {
            ++textPage;
            String path = "/text/"+textKey+"_"+textPage+".txt";
            if (ResourceLoader.instance.hasResource(path)) {
                PortraitDialog text = new PortraitDialog();
                text.loadPortrait(path);
                setScreen(text, true); return true;
            }
            textKey = null; textPage = 0;
        }
        return false;
    }

    public void setListener(GameData listener)
    {
        this.listener = listener;
    }

    // widget interface

    public void paintContent()
    {
        hud = new BattleView(this);
        board = new BattleState(this);

        // The view and the state refer to each other, and both links are set before the loading
        // screen runs the match.
        hud.setWorld(board);
        board.setPlayer(hud);

        hud.screenWidth = width;
        hud.screenHeight = height;

        hud.posX = centerX;
        hud.posY = centerY;

        // enter match
        setScreen(new LoadingScreen(this, 2), true);
    }

    public void onHide()
    {
        // This is the same turnState in which onTick runs the tutorial steps.
        if (board.turnState == 1) {
            // force end turn
            board.lose(true);
        }
    }

    public void onEnter()
    {
        board.resumeTimer();
    }

    public void onExit()
    {
        board.pauseTimer();
    }

    public void onShow()
    {
        GameDataLoader.clearCache();
    }

    public void onKey(int code)
    {
        if (hud != null) {
            // Errors from the view's key handling are printed, not passed on, so one bad key does
            // not stop the widget.
            try {
                hud.onKey(code);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startStage(int s)
    {
        // stage moves by s, so the first startStage(1) takes STAGE_NONE (-1) to STAGE_START (0).
        stage += s;

        // With the counter at 0, the first countdown tick after the text pages shows a help screen
        // at once.
        stepCounter = 0;

        waiting = false;

        textKey = "tut_" + stage + "_s";
        textPage = 0;

        loadNextPage();
    }

    public void onTick()
    {
        try {
            // Tutorial steps run only while a stage is active and all of its text pages are done.
            if (stage != STAGE_NONE && textKey == null) {
                if (board.turnState == 1 && !board.timerPaused) {
                    if (stage == STAGE_FINISH) {
                        stage = STAGE_NONE;
                        board.scheduler.finished = true;
                    } else if (stepCounter == STEP_FRAMES && stage == STAGE_ATTACK) {
                        startStage(1);
                    } else {
                        // While waiting is set, the countdown is frozen; startStage clears it.
                        if (!waiting) {
                            -- stepCounter;
                        }

                        if (stepCounter <= 0) {
                            HelpScreen screen = new HelpScreen(height);

                            // The phase chooses the help text variant; any other phase shows the
                            // screen with no text loaded.
                            if (board.phase == 2) {
                                screen.loadText("tut_" + stage + "_sm");
                            } else if (board.phase == 1) {
                                screen.loadText("tut_" + stage + "_cm");
                            }

                            screen.scrollTo(0);

                            setScreen(screen, true);

                            // Next help screen comes after another 25 eligible ticks.
                            stepCounter = STEP_FRAMES;
                        }
                    }
                }
            }

            // The board and the view update on every tick, whether or not a tutorial step ran.
            if (board != null) {
                board.update();
            }

            if (hud != null) {
                hud.tick();
                hud.paint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAction(int code)
    {
        board.resumeTimer();

        switch (code) {
        case 20001:
            // clear text
            textKey = null; textPage = 0;
        case 20000:
        case 60000:
            // Sets the low seven bits of hudFlags.
            hud.hudFlags |= 0x7f;
            
            if (board.turnState == 0) {
                // begin turn
                board.beginTurn();
            }

            // On the first pass the tutorial starts at stage 0 and the flag is cleared, so later
            // actions only page through the text.
            if (showFirstTutorial) {
                // begin tutorial
                board.scheduler.finished = false;
                board.phase = 1;
                startStage(1);
                showFirstTutorial = false;
            } else {
                loadNextPage();
            }
            break;

        case 90001:
            if (board.turnState == 1) {
                // force end turn
                board.lose(true);
            }
            setScreenId(code, false);
            break;

        case 50000:
            // Uses the constructor settings and the listener, so setListener must come before this
            // code arrives.
            board.init(isReplay, side, leftCity, rightCity, mode, listener);
            break;

        case 90002:
            // force end turn
            board.lose(true);
            break;

        case 94000:
            if (isReplay) {
                setScreenId(TUTORIAL_DONE, true);
                break; // don't enter the map
            }

            // The child must be a CityMapScreen here, or the cast throws.
            CityMapScreen map = (CityMapScreen) child;
            map.mode = board.turnState;
            BattleState.Side player = board.sides[0];
            BattleState.Side enemy = board.sides[1];
            map.baseGold = player.gold;
            
            // In turnState 2, the upkeep and the queued cost are added back onto the player's
            // gold.
            if (board.turnState == 2) {
                map.baseGold += board.calcUpkeep();
                map.baseGold += board.sumQueueCost();
            } else if (board.turnState == 3 || board.turnState == 4) {
            }

            map.enemyGold = enemy.gold;
            // Converts milliseconds to whole seconds; for example, 125400 becomes 125.
            map.battleSeconds = board.elapsedMs / 1000L;

            setScreenId(TUTORIAL_DONE, false);
            break;

        default:
            break;
        }
    }
}
