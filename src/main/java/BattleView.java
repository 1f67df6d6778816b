/*
 * Renders a side-scrolling lane battle and routes keys to the battle state. setup must run first
 * to load the stage and set the scroll start. Then loadImages, loadExtraImages and buildBackground
 * prepare the sprites and a pre-drawn 360-pixel field buffer. Each frame, paint draws the buffer
 * slice at scrollX / 10, the per-lane world objects, the army bars and then the HUD, whose
 * sections repaint only when their hudFlags bits are set. tick advances frameCount and opens help
 * or progress screens from world.turnState, and prepareResult switches paint over to a result
 * image. World x values are in tenths of a pixel, and the field is 3600 units wide.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleView {
    /**
     * These are assigned from outside this class. scrollRight, drawBar, drawHud and paint all
     * place things from them, so both must be set before the first paint.
     */
    public int screenWidth;
    public int screenHeight;
    public int posX;
    public int posY;
    /**
     * One scroll step in world units, applied by both scrollLeft and scrollRight.
     */
    public static final int PAGE_WIDTH = 620;
    public static final int GRID_ROWS = 10;
    public static final int GRID_COLS = 8;
    /**
     * cellSize is 10, which makes MAP_WIDTH 1770, edgeMargin 20 and rowHeight 30.
     */
    public static final int cellSize = GRID_ROWS;
    /**
     * 1770 is also 3600 - 1830, the distance between the left and right scroll ends that paint
     * checks for.
     */
    public static final int MAP_WIDTH = 177 * cellSize;
    public static final int tickSize = 10;
    public static final int edgeMargin = 2 * cellSize;
    /**
     * paint clips the field to start below this bar, and drawWorld skips any army sprite that
     * would begin inside it.
     */
    public static final int topBarHeight = 13;
    /**
     * The number of rows copied from the 136-row field buffer each frame.
     */
    public static final int panelHeight = 136;
    public static final int rowHeight = 3 * cellSize;
    public static final int pageWidth = 96;
    /**
     * This is added to nearly every field y, so world sprites sit 15 pixels lower than their
     * computed rows.
     */
    public static final int iconSize = 15;
    public static final int iconHalf = iconSize;
    /**
     * The length of a castle meter flash in frames, and also the stateTicks value from which
     * drawBar holds a spell's last frame.
     */
    public static final int blinkPeriod = 3;
    /**
     * The number of lanes. It sizes the node arrays and bounds every per-lane loop.
     */
    public static final int laneTypes = 5;
    /**
     * In drawHud, flagBlink gates the unit box, flagWorld the gold, flagMode the population,
     * flagMenu the progress strip, flagBar the left meter and flagHelp the right meter. A meter
     * also draws while it is flashing.
     */
    public static final int flagBlink = 1;
    public static final int flagWorld = 2;
    public static final int flagMode = 4;
    public static final int flagPause = 8;
    public static final int flagMenu = 0x10;
    public static final int flagBar = 0x20;
    public static final int flagHelp = 0x40;
    /**
     * flagAll is 0x7F, covering every HUD section bit.
     */
    public static final int flagAll = flagBlink | flagWorld | flagMode | flagPause | flagMenu | flagBar | flagHelp;
    /**
     * The set of sections that drawHud repaints on its next call. Both setup and onKey set it to
     * flagAll.
     */
    public int hudFlags;
    private Image coinIcon;
    private Image ringIcon;
    private Image bufferImage;
    public SaveData stage;
    private Image numberImage;
    /**
     * These are draw offsets for decorations in drawWorld. Even positions subtract cellOffsetX and
     * cellOffsetY, and odd positions subtract cellWidth and cellHeightA.
     */
    private int cellWidth;
    private int cellHeightA;
    private int cellOffsetX;
    private int cellOffsetY;
    private Image unitIcon;
    private Image cursorImage;
    private Image bulletImage;
    private Image flagImage;
    private Image levelImage;
    private static final int stateIdle = 0;
    private static final int stateRun = 1;
    private static final int stateWait = 2;
    private static final int stateDone = 3;
    private static final int stateLost = 4;
    private static final int stateWon = 5;
    private static final int stateExit = 6;
    private static final int stateMenu = 7;
    private Image smokeImage;
    private Image timerImage;
    private Image explosionImage;
    private Image gearImage;
    private Image dustImage;
    public Image sheetImage;
    public Image hudLeftImage;
    public Image hudRightImage;
    public Image helpImage;
    public Image digitImage;
    /**
     * True while the seven-slot number strip is on screen. Only onKey sets or clears it.
     */
    public boolean showingMessage;
    public Image resultImage;
    public Image resultFrame;
    public int resultOffset;
    private int localSide;
    private int leftCity;
    private int rightCity;
    /**
     * Selects which ends of the background get structures, and the city order used in the stage
     * id.
     */
    private int battleMode;
    /**
     * Per-lane heads and tails of the effect node lists, linked through parent as the previous
     * node and firstChild as the next. drawWorld reads x as the effect kind, y as world x, width
     * as the lane and height as the node's age.
     */
    private TreeNode[] nodeHeads;
    private TreeNode[] tailHeads;
    /**
     * Frame indices into numberImage for odd and even decoration positions, set from the terrain
     * in loadImages.
     */
    private int animStartA = 0;
    private int animStartB = 0;
    private static final int maxDelta = GRID_ROWS * GRID_ROWS * 2;
    private TutorialScene scene;
    private BattleState world;
    /**
     * The left edge of the view in world units. The scroll methods keep it between 0 and 3600 -
     * screenWidth * 10, and paint and drawHud treat 0 and 1830 as the two ends.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Counts ticks while the scene is loaded. It drives the two-frame bobbing and blinking, and
     * tick and paint compare it against fixed counts.
     */
    public int frameCount;
    /**
     * The number of drawHud calls left until the mini map is redrawn. Zero or less forces a redraw
     * on the next call.
     */
    public int hudTimer;
    public static final int MESSAGE_LINES = 10;
    /**
     * Text drawn under the top bar by drawHud while it is not null. messageTimer is the number of
     * drawHud calls it lasts.
     */
    public String message;
    public int messageTimer;

    public BattleView(TutorialScene scene) {
        this.scene = scene;
    }

    /**
     * This reads stage, so setup must have run first.
     */
    public void loadImages() {
        // numberImage holds the decoration sprites, which drawWorld draws as 17 by 24 frames.
        this.numberImage = WarOfMoon.loadImage(15);
        // Terrains 1 to 3 each select a pair of 17-pixel frames in numberImage. Any other terrain
        // keeps the previous values, which start at 0 and 0.
        if (this.stage.terrain == 1) {
            this.animStartA = 0;
            this.animStartB = 1;
        } else if (this.stage.terrain == 2) {
            this.animStartA = 2;
            this.animStartB = 3;
        } else if (this.stage.terrain == 3) {
            this.animStartA = 4;
            this.animStartB = 5;
        }
        this.cellWidth = 8;
        this.cellHeightA = 24;
        this.cellOffsetX = 6;
        this.cellOffsetY = 13;
        this.unitIcon = WarOfMoon.loadImage(18);
        this.cursorImage = WarOfMoon.loadImage(7);
        this.bulletImage = WarOfMoon.loadImage(26);
        this.flagImage = WarOfMoon.loadImage(27);
        this.levelImage = WarOfMoon.loadImage(17);
        this.smokeImage = WarOfMoon.loadImage(12);
        this.timerImage = WarOfMoon.loadImage(11);
        this.explosionImage = WarOfMoon.loadImage(10);
        this.gearImage = WarOfMoon.loadImage(13);
        this.dustImage = WarOfMoon.loadImage(9);
        this.sheetImage = WarOfMoon.loadImage(5);
        this.coinIcon = WarOfMoon.loadImage(134);
        this.ringIcon = WarOfMoon.loadImage(20);
    }

    public void loadExtraImages() {
        try {
            this.hudLeftImage = WarOfMoon.loadImage(141);
            this.hudRightImage = WarOfMoon.loadImage(138);
            this.helpImage = WarOfMoon.loadImage(139);
            // digitImage depends on localSide, which setup sets. A failed load is swallowed, and any
            // fields not yet reached keep their previous values.
            if (this.localSide == 0) {
                this.digitImage = WarOfMoon.loadImage(136);
            } else {
                this.digitImage = WarOfMoon.loadImage(140);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Paints the static field once into bufferImage: a green fill, then randomly shifted tile
     * rows, then the end structures for battleMode. It must follow setup, and any failure is
     * printed.
     */
    public void buildBackground() {
        try {
            int width = 360;
            int height = this.screenHeight;
            // The 360-pixel width is the 3600-unit field at ten units per pixel, which lets
            // drawBackground copy from scrollX / 10.
            this.bufferImage = Image.createImage(width, 136);
            Graphics graphics = this.bufferImage.getGraphics();
            graphics.setColor(0, 100, 0);
            graphics.fillRect(0, 0, width, 136);
            // Seeding from stage.seed means each stage rebuilds the same tile layout.
            Random random = new Random(this.stage.seed);
            Image tiles = WarOfMoon.loadImage(122);
            int tileBase = 0;
            int tileVariants = 2;
            // tileBase picks the tile pair in the strip. Terrain 2 uses tiles 7 and 8, terrain 3
            // uses tiles 15 and 16, and terrain 1 or any other value uses tiles 0 and 1.
            if (this.stage.terrain == 1) {
                tileBase = 0;
                tileVariants = 2;
            } else if (this.stage.terrain == 2) {
                tileBase = 7;
                tileVariants = 2;
            } else if (this.stage.terrain == 3) {
                tileBase = 15;
                tileVariants = 2;
            }

            // Ten 16-pixel rows make 160 pixels, so rows past 136 fall outside the buffer.
            for (int row = 0; row < 10; ++row) {
                // Each row shifts left by up to 19 pixels. Nineteen 20-pixel columns still cover
                // the 360-pixel buffer, because the last column ends at 380 - shift, which is at
                // least 361.
                int shift = WarOfMoon.nextPositiveInt(random) % 20;

                for (int col = 0; col < 19; ++col) {
                    int tile;
                    // About three tiles in four use the base tile and the rest use its variant.
                    if (WarOfMoon.nextPositiveInt(random) % 4 < 3) {
                        tile = 0 + tileBase;
                    } else {
                        tile = 1 + tileBase;
                    }

                    // The source x is tile * 20, so tile 7 starts at pixel 140 of the strip.
                    GameCanvas.drawImageClipped(graphics, col * 20 - shift, row * 16, tiles, tile * 20, 0, 20, 16);
                }
            }

            // Battle mode 2 draws bases and gates at both ends. Mode 0 draws towers on the left and
            // the base on the right, and any other mode mirrors that.
            if (this.battleMode == 2) {
                try {
                    Image baseImage = WarOfMoon.loadImage(32);
                    // The base sheet holds the left base at x 0 and the right base at x 33, each
                    // 32 by 95.
                    GameCanvas.drawImageClipped(graphics, 0, 18, baseImage, 0, 0, 32, 95);
                    GameCanvas.drawImageClipped(graphics, 328, 18, baseImage, 33, 0, 32, 95);
                    Image gateImage = WarOfMoon.loadImage(8);

                    // Each gate frame is 12 by 14, with the left gate at source x 0 and the right
                    // gate at 12.
                    for (int lane = 0; lane < laneTypes; ++lane) {
                        // Gates sit on the lane rows at 18 + 15 + lane * 16.
                        GameCanvas.drawImageClipped(graphics, 32, lane * 16 + 18 + 15, gateImage, 0, 0, 12, 14);
                        GameCanvas.drawImageClipped(graphics, 316, lane * 16 + 18 + 15, gateImage, 12, 0, 12, 14);
                    }

                    // Returning here skips the one-sided layouts below.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            Image towerImage;
            Image sideImage;
            int lane;
            // Mode 0 puts five towers at x 20, at y 20 + lane * 16, using the left half of the
            // tower sheet.
            if (this.battleMode == 0) {
                towerImage = WarOfMoon.loadImage(4);

                for (lane = 0; lane < laneTypes; ++lane) {
                    GameCanvas.drawImageClipped(graphics, 20, 5 + lane * 16 + 15, towerImage, 0, 0, 20, 28);
                }

                sideImage = WarOfMoon.loadImage(32);
                GameCanvas.drawImageClipped(graphics, 328, 18, sideImage, 33, 0, 32, 95);
                sideImage = WarOfMoon.loadImage(8);

                for (lane = 0; lane < laneTypes; ++lane) {
                    GameCanvas.drawImageClipped(graphics, 316, lane * 16 + 18 + 15, sideImage, 12, 0, 12, 14);
                }

                return;
            }

            // The mirrored layout uses the right half of the tower sheet at x 319, with the left
            // base and left gates.
            towerImage = WarOfMoon.loadImage(4);

            for (lane = 0; lane < laneTypes; ++lane) {
                GameCanvas.drawImageClipped(graphics, 319, 5 + lane * 16 + 15, towerImage, 20, 0, 20, 28);
            }

            sideImage = WarOfMoon.loadImage(32);
            GameCanvas.drawImageClipped(graphics, 0, 18, sideImage, 0, 0, 32, 95);
            sideImage = WarOfMoon.loadImage(8);

            for (lane = 0; lane < laneTypes; ++lane) {
                GameCanvas.drawImageClipped(graphics, 32, lane * 16 + 18 + 15, sideImage, 0, 0, 12, 14);
            }

            return;
        } catch (Exception e) {
            // A failure leaves the buffer holding whatever was drawn before it.
            e.printStackTrace();
        }
    }

    /**
     * This must run before loadImages, loadExtraImages and buildBackground, which read stage and
     * localSide.
     */
    public void setup(int newLocalSide, int newLeftCity, int newRightCity, int newBattleMode) {
        this.localSide = newLocalSide;
        this.leftCity = newLeftCity;
        this.rightCity = newRightCity;
        this.battleMode = newBattleMode;
        // Side 0 starts the view at the left end of the field, and any other side starts it at
        // 1830, the right end.
        if (newLocalSide == 0) {
            this.scrollX = 0;
        } else {
            this.scrollX = 1830;
        }

        this.scrollY = 0;
        this.frameCount = 0;
        this.hudTimer = 0;
        // Every HUD section is marked for repaint at the start of a battle.
        this.hudFlags = flagAll;
        int first;
        int second;
        if (newBattleMode == 1) {
            first = this.rightCity;
            second = this.leftCity;
        } else {
            first = this.leftCity;
            second = this.rightCity;
        }

        // The stage id is first * 13 + second, with the right city first when newBattleMode is 1.
        // Cities 2 and 5 give 31 in mode 0 and 67 in mode 1. Ids stay distinct only while second
        // is below 13.
        this.stage = SaveData.load(first * 13 + second);
        this.nodeHeads = new TreeNode[laneTypes];
        // Fresh arrays drop any nodes left from an earlier battle without walking them.
        this.tailHeads = new TreeNode[laneTypes];
    }

    /**
     * Appending at the tail keeps each lane list in insertion order, and an empty lane gets the
     * node as both head and tail. lane must be in 0..laneTypes-1, and setup must have run so the
     * arrays exist.
     */
    public void addNode(int kind, int position, int lane) {
        TreeNode node = new TreeNode(kind, position, lane);
        // The links are cleared so that a fresh node starts unlinked.
        node.parent = null;
        node.firstChild = null;
        if (this.tailHeads[lane] != null) {
            node.parent = this.tailHeads[lane];
            // The old tail's next link now points at the new node, which becomes the tail.
            this.tailHeads[lane].firstChild = node;
            this.tailHeads[lane] = node;
        } else {
            this.tailHeads[lane] = node;
            this.nodeHeads[lane] = node;
        }

    }

    /**
     * This unlinks a node from its lane's doubly linked list, where parent is the previous node
     * and firstChild the next, and repairs head and tail. The lane comes from node.width, so that
     * field must hold the lane index. The node's own links are left unchanged.
     */
    public void removeNode(TreeNode node) {
        if (node.firstChild != null) {
            node.firstChild.parent = node.parent;
        }

        if (node.parent != null) {
            node.parent.firstChild = node.firstChild;
        }

        if (this.nodeHeads[node.width] == node) {
            this.nodeHeads[node.width] = node.firstChild;
        }

        if (this.tailHeads[node.width] == node) {
            this.tailHeads[node.width] = node.parent;
        }

    }

    /**
     * Each removeNode on the head moves nodeHeads[lane] to its successor, so the loop ends when
     * the lane is empty, with its tail null as well.
     */
    public void clearNodes() {
        for (int lane = 0; lane < laneTypes; ++lane) {
            while (this.nodeHeads[lane] != null) {
                this.removeNode(this.nodeHeads[lane]);
            }
        }

    }

    /**
     * tick, onKey, paint and the drawing helpers all read world, so it must be set before any of
     * them run.
     */
    public void setWorld(BattleState state) {
        this.world = state;
    }

    /**
     * Draws one unit. An active unit gets a ring. The body frame is chosen from unit.state and the
     * unit's animation table, and a living unit with an effectCursor gets a marker above it.
     */
    private void drawUnit(Unit unit) {
        UnitTable table = GameDataLoader.getUnit(unit.type.unitId);
        if (unit.active) {
            int ringFrame = 0;
            // The ring frame is 0 for table.radius 100 or 110 and 27 for 120 or 130. Any other value
            // keeps 0.
            if (table.radius != 100 && table.radius != 110) {
                if (table.radius == 120 || table.radius == 130) {
                    ringFrame = 27;
                }
            } else {
                ringFrame = 0;
            }

            // table.radius is subtracted before the divide, so it shifts the ring in world units.
            GameCanvas.drawImageClipped(GameCanvas.graphics, (unit.posX - this.scrollX - table.radius) / 10, unit.screenY - this.scrollY + iconSize, this.ringIcon, ringFrame, 0, 27, 7);
        }

        int frame = 0;
        Cell cell = null;
        switch (unit.state) {
            // State 0 shows the first frame of the move animation, because frame stays 0.
            case 0:
                cell = table.moveAnim;
                break;
            case 1:
                cell = table.moveAnim;
                if (cell.frames != null) {
                    int length = cell.frames.length;
                    // Each frame holds for ticksPerFrame ticks. With 3 ticks and 4 frames,
                    // stateTicks 10 gives index 3. Both must be nonzero. Without a frames
                    // table, frameCount is the frame count and frames are used in
                    // order.
                    frame = cell.frames[unit.stateTicks / cell.ticksPerFrame % length];
                } else {
                    int level = cell.frameCount;
                    frame = unit.stateTicks / cell.ticksPerFrame % level;
                }
                break;
            case 2:
                // skillIndex must be a valid index into table.skillAnims. The cycle then runs the
                // same way as in state 1.
                cell = table.skillAnims[unit.skillIndex];
                if (cell.frames != null) {
                    int length = cell.frames.length;
                    frame = cell.frames[unit.stateTicks / cell.ticksPerFrame % length];
                } else {
                    int level = cell.frameCount;
                    frame = unit.stateTicks / cell.ticksPerFrame % level;
                }
                break;
            case 3:
                // State 3 always shows the first death frame.
                cell = table.deathAnim;
                frame = cell.frames[0];
                break;
            case 4:
                cell = table.deathAnim;
                int length = cell.frames.length;
                int step = unit.stateTicks / cell.ticksPerFrame;
                // active is cleared one step before the animation runs out, which drops the ring
                // from the next call onward. The last frame is shown only from step length on.
                if (step >= length - 1) {
                    unit.active = false;
                }

                // With 4 frames at 2 ticks each, stateTicks 6 gives step 3, which still shows
                // frame 0. stateTicks 8 gives step 4, which shows the last frame.
                if (step >= length) {
                    frame = cell.frames[length - 1];
                } else {
                    frame = cell.frames[0];
                }
                break;
            default:
                break;
        }

        if (cell != null) {
            // originX and originY anchor the frame on the unit's point, and frame * frameWidth
            // picks the source column.
            GameCanvas.drawImageClipped(GameCanvas.graphics, (unit.posX - this.scrollX) / 10 - cell.originX, unit.screenY - this.scrollY - cell.originY + iconSize, cell.image, frame * cell.frameWidth, 0, cell.frameWidth, cell.frameHeight);
        }

        if (!unit.dead && unit.effectCursor != null) {
            int effectIcon = 0;
            // Each single-bit kind selects a 9-pixel column in timerImage. Any other value,
            // including combined bits, falls back to column 0, the same as kind 4.
            switch (unit.effectCursor.flag) {
                case 1:
                    effectIcon = 5;
                    break;
                case 2:
                    effectIcon = 6;
                    break;
                case 4:
                    effectIcon = 0;
                    break;
                case 8:
                    effectIcon = 2;
                    break;
                case 16:
                    effectIcon = 1;
                    break;
                case 32:
                    effectIcon = 7;
                    break;
                case 64:
                    effectIcon = 4;
                    break;
                case 128:
                    effectIcon = 3;
                    break;
                default:
                    break;
            }

            // The marker pair is placed from the unit's screen point and raised by
            // table.markerHeight.
            int x = (unit.posX - this.scrollX) / 10;
            int y = unit.screenY - this.scrollY;
            // bob the marker up and down
            if (this.frameCount % 4 < 2) {
                y -= 2;
            }

            // Anchor 33 is HCENTER | BOTTOM.
            GameCanvas.graphics.drawImage(this.smokeImage, x, y - table.markerHeight + iconSize, 33);
            // The 9 by 8 effect icon sits 4 pixels left of center and 12 pixels above the smoke's
            // bottom edge.
            GameCanvas.drawImageClipped(GameCanvas.graphics, x - 4, y - table.markerHeight - 12 + iconSize, this.timerImage, effectIcon * 9, 0, 9, 8);
        }

    }

    /**
     * Draws a soldier's attack or defense animation from its mission stats. Any other state draws
     * nothing, and so does a cell with no image.
     */
    private void drawEffect(Soldier soldier) {
        UnitStats stats = GameDataLoader.getMission(soldier.stats.kind);
        int frame = 0;
        Cell cell = null;
        switch (soldier.state) {
            case 1:
                // Attack cycles on stepCount in the same way that unit animations cycle on
                // stateTicks.
                cell = stats.attack;
                if (cell.frames != null) {
                    int length = cell.frames.length;
                    frame = cell.frames[soldier.stepCount / cell.ticksPerFrame % length];
                } else {
                    int level = cell.frameCount;
                    frame = soldier.stepCount / cell.ticksPerFrame % level;
                }
                break;
            case 2:
                cell = stats.defense;
                // A cell without an image is skipped both here and at draw time.
                if (cell.image != null) {
                    if (cell.frames != null) {
                        int length = cell.frames.length;
                        int step = soldier.stepCount / cell.ticksPerFrame;
                        // Defense always shows its final frame, whatever stepCount is.
                        frame = cell.frames[length - 1];
                    } else {
                        int level = cell.frameCount;
                        int step = soldier.stepCount / cell.ticksPerFrame;
                        frame = level - 1;
                    }
                }
                break;
            default:
                break;
        }

        if (cell != null && cell.image != null) {
            GameCanvas.drawImageClipped(GameCanvas.graphics, (soldier.posX - this.scrollX) / 10 - cell.originX, soldier.screenY - this.scrollY - cell.originY + iconSize, cell.image, frame * cell.frameWidth, 0, cell.frameWidth, cell.frameHeight);
        }

    }

    /**
     * When selected, the army is drawn into the HUD box at y 129 plus iconSize. Otherwise it is
     * placed in the field at three pixels per place step, 13 pixels lower when isLocal.
     */
    private void drawBar(Spell spell, boolean selected) {
        int baseY = 1;
        int bodyX = 1;
        int iconX = 2;
        int srcX = 0;
        int cursorX = 8;
        int srcY = 0;
        int bodyY;
        int iconY;
        if (selected) {
            // A selected bar ignores place and isLocal and uses fixed HUD coordinates.
            bodyY = 129;
            iconY = bodyY - 1;
            bodyX = 20;
            iconX = 21;
            if (spell.side == 1) {
                bodyX = 16;
                // Side 1 frames start at x 75, three 25-pixel frames past side 0's.
                srcX = 75;
            }
            // srcY 10 starts the body at source row 10 and moves the destination down by the same
            // amount, so rows stay aligned while the top 10 are skipped.
            srcY = 10;
        } else {
            if (spell.isLocal) {
                baseY = 14;
            }

            if (spell.side == 1) {
                bodyX = this.screenWidth - 26;
                iconX = this.screenWidth - 21;
                srcX = 75;
                cursorX = this.screenWidth - 15;
            }

            // Each place step lowers the body by 3 pixels, so place 4 sits 12 pixels below baseY.
            bodyY = baseY + spell.place * 3;
            iconY = bodyY;
            // The arrow cursors show only in phase 1, and only for the local side's army.
            if (this.world.phase == 1 && this.world.localSide == spell.side) {
                // frameCount % 4 / 2 * 7 alternates between 0 and 7 every two frames, switching
                // between two 7-pixel cursor frames. Adding 14 selects the second pair.
                GameCanvas.drawImageClipped(GameCanvas.graphics, cursorX, 35 + bodyY + iconSize, this.cursorImage, this.frameCount % 4 / 2 * 7 + 14, 0, 7, 7);
                GameCanvas.drawImageClipped(GameCanvas.graphics, cursorX, 6 + bodyY + iconSize, this.cursorImage, this.frameCount % 4 / 2 * 7, 0, 7, 7);
            }
        }

        // States 1 and 4 show the body's first frame, states 2 and 3 show a fixed 19 by 21 icon,
        // and state 5 plays a short animation. Any other state draws nothing.
        switch (spell.state) {
            case 1:
            case 4:
                GameCanvas.drawImageClipped(GameCanvas.graphics, bodyX, bodyY + iconSize + srcY, this.sheetImage, srcX, srcY, 25, 33);
                break;
            case 2:
                GameCanvas.drawImageClipped(GameCanvas.graphics, iconX, 14 + iconY + iconSize, this.sheetImage, 150, 0, 19, 21);
                break;
            case 3:
                GameCanvas.drawImageClipped(GameCanvas.graphics, iconX, 14 + iconY + iconSize, this.sheetImage, 169, 0, 19, 21);
                break;
            case 5:
                int animFrame = spell.stateTicks;
                // stateTicks 0, 1 and 2 play frames 0 to 2. From blinkPeriod (3) on, frame 2 is
                // held.
                if (animFrame >= blinkPeriod) {
                    animFrame = 2;
                }

                GameCanvas.drawImageClipped(GameCanvas.graphics, bodyX, bodyY + iconSize + srcY, this.sheetImage, animFrame * 25 + srcX, srcY, 25, 33);
                break;
            default:
                break;
        }

        // After a selected draw, the clip is left starting at y 15 for the rest of drawHud.
        if (selected) {
            GameCanvas.setClipRect(0, 15, this.screenWidth - 1, this.screenHeight - 1);
        }

    }

    /**
     * frameCount advances only while scene.loaded is set. In turnState 0 the help overlay opens
     * and frameCount is reset. In any state other than 0 and 1, the progress panel opens once, on
     * the tick where frameCount equals 20.
     */
    public void tick() {
        if (this.scene.loaded) {
            ++this.frameCount;
            if (this.world.turnState != 1) {
                if (this.world.turnState == 0) {
                    // The help screen is built with 70 percent of the screen height and scrolled
                    // to its start.
                    HelpScreen helpScreen = new HelpScreen(this.screenHeight * 70 / 100);
                    helpScreen.loadText("md");
                    helpScreen.scrollTo(0);
                    this.scene.setScreen(helpScreen, true);
                    this.frameCount = 0;
                } else if (this.frameCount == 2 * GRID_ROWS) {
                    ProgressPanel progressPanel = new ProgressPanel(this.world);
                    this.scene.setScreen(progressPanel, true);
                }

            }
        }
    }

    /**
     * Every key goes to world.handleInput first. After that, this view handles the three keys it
     * uses itself.
     */
    public void onKey(int key) {
        this.world.handleInput(key);
        switch (key) {
            // handleInput above has already seen this key. Here it toggles the number strip, but
            // opens it only in phase 2.
            case 16777216:
                if (this.showingMessage) {
                    this.showingMessage = false;
                    this.hudFlags = flagAll;
                } else if (this.world.phase == 2) {
                    this.showingMessage = true;
                }
                break;
            // Each of the two scroll keys moves the view by one page.
            case 268435456:
                this.scrollLeft();
                break;
            case 536870912:
                this.scrollRight();
                break;
            default:
                break;
        }

        // Any other key closes the strip and requests a full HUD redraw so the area it covered is
        // repainted.
        if (this.showingMessage && key != 16777216) {
            this.showingMessage = false;
            this.hudFlags = flagAll;
        }

    }

    private void scrollLeft() {
        // Starting from 1830, presses give 1210 and then 590, and the next press reaches -30,
        // which the pin below turns into 0.
        if (this.scrollX > 0) {
            this.scrollX -= PAGE_WIDTH;
        }

        // A page step from a position under 620 goes negative, so it is pinned to the left edge.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

    }

    private void scrollRight() {
        // World x is in tenths of a pixel, so screenWidth * 10 is the view width in world units.
        // One page is 620 units, or 62 pixels.
        if (this.scrollX + this.screenWidth * 10 < 3599) {
            // With screenWidth 177 the view spans 1770 units. From 0, presses give 620, 1240 and
            // then 1860, and 1860 is pulled back to 1830 below.
            this.scrollX += PAGE_WIDTH;
        }

        // This clamps the last page so the view's right edge lands exactly on world x 3600. With
        // screenWidth 177 that leaves scrollX at 1830, the value that setup, paint and the
        // selector test for.
        if (this.scrollX + this.screenWidth * 10 >= 3599) {
            this.scrollX = 3600 - this.screenWidth * 10;
        }

    }

    /**
     * Draws one castle's hp bar in the top bar and runs its flash countdown. color is a packed RGB
     * int.
     */
    private void drawMeter(BattleState.Side meterSide, int flag, int color) {
        // Only the local side's meter is checked for changes here, and only that side's shown
        // value is updated in this method.
        if (meterSide.castle.shownHp != meterSide.castle.hp && meterSide.index == this.world.localSide) {
            // Only a change in hp starts the flash, and shownHp catches up to hp in a single step.
            meterSide.castle.flashTicks = blinkPeriod;
            meterSide.castle.shownHp = meterSide.castle.hp;
        }

        // flashTicks starts at blinkPeriod (3): two frames in white and then one in the normal
        // color. The bar is drawn on all three frames even when its HUD flag is clear.
        if (meterSide.castle.flashTicks > 1) {
            GameCanvas.graphics.setColor(255, 255, 255);
        } else {
            GameCanvas.graphics.setColor(color);
        }

        if ((this.hudFlags & flag) != 0 || meterSide.castle.flashTicks > 0) {
            // A full bar is 79 pixels, so hp 50 of maxHp 100 fills 39. maxHp must not be zero. Side
            // 0 is anchored at x 81 and side 1 at x 95, so both bars grow outward from the gap
            // between them.
            int filled = meterSide.castle.hp * 79 / meterSide.castle.maxHp;
            if (meterSide.index == 0) {
                // For side 0 with hp 50 of 100, filled is 39, so the bar covers x 42 to 80 and the
                // grey part covers x 2 to 41.
                GameCanvas.graphics.fillRect(2 + (79 - filled), 2, filled, 9);
                GameCanvas.graphics.setColor(73, 73, 85);
                GameCanvas.graphics.fillRect(2, 2, 79 - filled, 9);
            } else {
                GameCanvas.graphics.fillRect(95, 2, filled, 9);
                GameCanvas.graphics.setColor(73, 73, 85);
                GameCanvas.graphics.fillRect(95 + filled, 2, 79 - filled, 9);
            }
        }

        if (meterSide.castle.flashTicks > 0) {
            --meterSide.castle.flashTicks;
        }

    }

    /**
     * Paints the top bar meters, the mini map and the bottom panel sections according to the
     * current flags, then clears the flags. An exception is printed, which skips the rest of this
     * frame's HUD.
     */
    private void drawHud() {
        try {
            BattleState.Side mySide = this.world.mySide;
            BattleState.Side leftSide = this.world.sides[0];
            BattleState.Side rightSide = this.world.sides[1];
            // flagAll is the full-redraw case. It redraws the frame and both HUD images, and
            // zeroes hudTimer so the mini map is also redrawn in this same call.
            if (this.hudFlags == flagAll) {
                this.hudTimer = 0;
                GameCanvas.graphics.setColor(73, 73, 85);
                GameCanvas.graphics.drawRect(0, 0, this.screenWidth - 1, topBarHeight - 1);
                GameCanvas.graphics.setColor(0, 0, 0);
                GameCanvas.graphics.drawRect(1, 1, this.screenWidth - 3, topBarHeight - 3);
                // Anchor 20 is TOP | LEFT. hudRightImage is the bottom panel, drawn from y 149.
                GameCanvas.graphics.drawImage(this.hudLeftImage, 81, 0, 20);
                GameCanvas.graphics.drawImage(this.hudRightImage, 0, 149, 20);
            }

            GameCanvas.graphics.setColor(255, 0, 0);
            // Reading each color back gives a packed int that drawMeter and the map can pass to
            // setColor(int).
            int red = GameCanvas.graphics.getColor();
            GameCanvas.graphics.setColor(0, 255, 0);
            int green = GameCanvas.graphics.getColor();
            // The left meter repaints on flagBar in green, and the right meter on flagHelp in red.
            this.drawMeter(leftSide, flagBar, green);
            this.drawMeter(rightSide, flagHelp, red);
            --this.hudTimer;
            // hudTimer is decremented before the test, so once it is set to 5 the mini map is
            // redrawn on every fifth call.
            if (this.hudTimer <= 0) {
                // redraw the mini map
                int mapX = 121;
                int mapY = 4;
                // The 36 by 15 map patch is restored from the panel image before the new dots are
                // drawn, which erases the old dots.
                GameCanvas.drawImageClipped(GameCanvas.graphics, mapX, 149 + mapY, this.hudRightImage, mapX, mapY, 36, 15);
                int originX = mapX - 2;

                for (int lane = 0; lane < laneTypes; ++lane) {
                    int[] positions = this.stage.slotX[lane];
                    BattleState.SlotState[] slots = this.world.slotStates[lane];
                    int rowY = 149 + mapY + lane * 3;
                    // A lane without slot states gets no slot dots, only unit dots.
                    if (slots != null) {
                        for (int slot = 0; slot < slots.length; ++slot) {
                            // Only slots with something remaining appear on the mini map.
                            if (slots[slot].remaining > 0) {
                                int position;
                                if (!this.world.reversed) {
                                    position = positions[slot];
                                } else {
                                    // When the world is reversed, slot positions are mirrored
                                    // across the 3600-unit field.
                                    position = 3600 - positions[slot];
                                }

                                if (position > 0) {
                                    // The mini map uses one pixel per 100 world units, so the
                                    // 3600-unit field spans the 36-pixel patch restored above.
                                    // Each lane gets a 3-pixel row, and the five lanes fill the
                                    // patch's 15 rows.
                                    int dotX = originX + position / 10 / 10;
                                    // Position 1800 lands at originX + 18, the middle of the map,
                                    // as a 3 by 3 dot.
                                    GameCanvas.graphics.setColor(255, 255, 0);
                                    GameCanvas.graphics.fillRect(dotX, rowY, 3, 3);
                                    // State 2 slots stay plain yellow. Other slots get corner
                                    // pixels in the owner's color, green for state 0 and red
                                    // otherwise.
                                    if (slots[slot].state != 2) {
                                        int ownerColor = red;
                                        if (slots[slot].state == 0) {
                                            ownerColor = green;
                                        }

                                        GameCanvas.graphics.setColor(ownerColor);
                                        GameCanvas.graphics.drawLine(dotX, rowY, dotX, rowY);
                                        GameCanvas.graphics.drawLine(dotX + 2, rowY, dotX + 2, rowY);
                                        GameCanvas.graphics.drawLine(dotX, rowY + 2, dotX, rowY + 2);
                                        GameCanvas.graphics.drawLine(dotX + 2, rowY + 2, dotX + 2, rowY + 2);
                                    }
                                }
                            }
                        }
                    }

                    // Units are walked from unitHeads through prevInLane. Only sides 0 and 1
                    // change the color, so a unit on any other side reuses the last color set.
                    for (Unit unit = this.world.unitHeads[lane]; unit != null; unit = unit.prevInLane) {
                        if (unit.side == 0) {
                            GameCanvas.graphics.setColor(green);
                        } else if (unit.side == 1) {
                            GameCanvas.graphics.setColor(red);
                        }

                        GameCanvas.graphics.fillRect(originX + unit.posX / 10 / 10, rowY, 3, 3);
                    }
                }

                this.hudTimer = 5;
            }

            // In phase 1 the unit box shows the army through drawBar. Otherwise it shows the
            // queued unit at the cursor, or coinIcon when that queue entry is 0.
            if ((this.hudFlags & flagBlink) != 0) {
                GameCanvas.graphics.setColor(255, 182, 0);
                GameCanvas.graphics.fillRect(20, 154, 21, 24);
                if (this.world.phase == 1) {
                    this.drawBar(this.world.mySide.army, true);
                } else {
                    UnitTable table = null;
                    // cursor indexes both mySide.queued and mySide.timers.
                    int unitId = mySide.queued[this.world.cursor];
                    if (unitId != 0) {
                        table = GameDataLoader.getUnit(unitId);
                        // The unit's first move frame is centered on x 33, y 166.
                        GameCanvas.drawImageClipped(GameCanvas.graphics, 33 - table.moveAnim.frameWidth / 2, 166 - table.moveAnim.frameHeight / 2, table.moveAnim.image, 0, 0, table.moveAnim.frameWidth, table.moveAnim.frameHeight);
                    } else {
                        GameCanvas.graphics.drawImage(this.coinIcon, 20, 154, 20);
                    }
                }

                // The box border is copied from the panel image over whatever was drawn inside it.
                GameCanvas.drawImageClipped(GameCanvas.graphics, 15, 149, this.hudRightImage, 15, 0, 31, 30);
            }

            if ((this.hudFlags & flagMenu) != 0) {
                int progress = 0;
                if (this.world.phase == 1) {
                    // charge is treated as a percentage and scaled to the 96-pixel bar.
                    progress = 96 * (mySide.army.charge * 100 / 100) / 100;
                } else if (this.world.phase == 2) {
                    UnitTable table = null;
                    int unitId = mySide.queued[this.world.cursor];
                    // An empty queue entry shows an empty bar.
                    if (unitId == 0) {
                        progress = 0;
                    } else {
                        table = GameDataLoader.getUnit(unitId);
                        // table.buildTicks is the full countdown for the queued unit. With 200
                        // and 50 left, 100 - 25 = 75 percent, which is 72 of the 96 pixels. It
                        // must not be zero.
                        progress = 96 * (100 - mySide.timers[this.world.cursor] * 100 / table.buildTicks) / 100;
                    }
                }

                GameCanvas.graphics.setColor(255, 255, 0);
                // The strip is red from x 61 for progress pixels and yellow for the rest of its 96
                // pixels, so charge 50 gives 48 red pixels.
                GameCanvas.graphics.fillRect(61 + progress, 172, 96 - progress, 3);
                GameCanvas.graphics.setColor(255, 0, 0);
                GameCanvas.graphics.fillRect(61, 172, progress, 3);
            }

            if ((this.hudFlags & flagWorld) != 0) {
                GameCanvas.graphics.setColor(74, 73, 82);
                GameCanvas.graphics.fillRect(61, 156, 20, 8);
                // Gold is drawn over a cleared 20 by 8 patch, so a shorter number leaves no old
                // digits behind.
                NumberFont.instance.drawNumber(GameCanvas.graphics, 61, 156, 1, mySide.gold);
            }

            if ((this.hudFlags & flagMode) != 0) {
                GameCanvas.graphics.setColor(74, 73, 82);
                GameCanvas.graphics.fillRect(94, 156, 20, 8);
                // limit comes from calcDelay on the local side's UnitData, so population 3 with
                // limit 10 reads 3/10.
                int limit = UnitData.units[mySide.side].calcDelay(this.world.isLocal);
                int population = mySide.population;
                String populationText = String.valueOf(population) + "/" + String.valueOf(limit);
                NumberFont.instance.drawText(GameCanvas.graphics, 94, 156, 1, populationText);
            }

            // The lane marker draws only while scene.dirty is set and turnState is 1.
            if (this.scene.dirty && this.world.turnState == 1) {
                int markerX = 0;
                if (this.world.localSide == 0) {
                    // When the view is at the local side's end of the field, the marker moves 40
                    // pixels inward.
                    if (this.scrollX == 0) {
                        markerX = 40;
                    } else {
                        markerX = 2;
                    }
                } else if (this.world.localSide == 1) {
                    if (this.scrollX == 1830) {
                        markerX = this.screenWidth - 40 - 16;
                    } else {
                        markerX = this.screenWidth - 16;
                    }
                }

                int drawX = markerX;
                // The marker bobs 2 pixels sideways every two frames.
                if (this.frameCount % 4 < 2) {
                    drawX = markerX + 2;
                }

                int textOffset = 1;
                int srcX;
                // Cursor sheet columns 28 and 40 hold side 0's markers and columns 52 and 64 hold
                // side 1's, with the second of each pair used in phase 2. Side 1's text sits 6
                // pixels in.
                if (this.world.localSide == 0) {
                    srcX = 28;
                    if (this.world.phase == 2) {
                        srcX = 40;
                    }
                } else {
                    srcX = 52;
                    textOffset = 6;
                    if (this.world.phase == 2) {
                        srcX = 64;
                    }
                }

                int markerY;
                int number;
                if (this.world.phase == 2) {
                    // cursor * 200 * 8 / 100 equals cursor * 16, one 16-pixel lane row per cursor
                    // step.
                    markerY = this.world.cursor * 200 * 8 / 100 + 26;
                    number = this.world.cursor + 1;
                } else {
                    // Morale takes five units per lane. Morale 10 gives 200 * 10 * 8 / 100 / 5 =
                    // 32, so the marker sits at 58 and reads 3.
                    markerY = 200 * this.world.mySide.army.place * 8 / 100 / 5 + 26;
                    // Army states 2 and 3 show number 0, which becomes the slash label.
                    if (this.world.mySide.army.state != 3 && this.world.mySide.army.state != 2) {
                        number = this.world.mySide.army.place / 5 + 1;
                    } else {
                        number = 0;
                    }
                }

                String label;
                if (number == 0) {
                    // A zero number is drawn as "/" in the number font.
                    label = "/";
                } else {
                    label = String.valueOf(number);
                }

                GameCanvas.drawImageClipped(GameCanvas.graphics, drawX, markerY + iconSize, this.cursorImage, srcX, 0, 12, 11);
                NumberFont.instance.drawText(GameCanvas.graphics, drawX + textOffset, markerY + 1 + iconSize, 1, label);
            }

            // This 35 by 13 patch is redrawn on every call, whatever the flags are.
            GameCanvas.drawImageClipped(GameCanvas.graphics, 2, 134, CommonImages.imgEmpty, 60, 0, 35, 13);
            if (this.showingMessage) {
                // Seven slots at a 14-pixel pitch cover 98 pixels, and subtracting 99 centers the
                // strip on screen.
                int slotX = (this.screenWidth - 99) / 2;

                // Each slot draws the background, then digit frame slot * 13, then the number slot
                // + 1.
                for (int slot = 0; slot < 7; ++slot) {
                    GameCanvas.graphics.drawImage(this.helpImage, slotX, 0, 20);
                    GameCanvas.drawImageClipped(GameCanvas.graphics, slotX + 1, 3, this.digitImage, slot * 13, 0, 13, 13);
                    NumberFont.instance.drawNumber(GameCanvas.graphics, slotX, 0, 1, slot + 1);
                    slotX += 14;
                }
            }

            if (this.message != null) {
                DrawUtil.setStyle(2);
                DrawUtil.drawText(this.message, this.screenWidth / 2, topBarHeight + 1, 3, GameCanvas.graphics);
                // This counts down once per drawHud call, and the message is dropped when it
                // reaches zero.
                --this.messageTimer;
                if (this.messageTimer <= 0) {
                    this.message = null;
                }
            }

            // Each section above draws only when its bit is set, and all bits are cleared here. A
            // caller must set a flag, or flagAll, to get a section repainted on the next call.
            this.hudFlags = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends the battle view. It paints a last frame and frees the unit data, then chooses the
     * result music, image and frame offset from turnState, and finally starts the music and resets
     * the timers.
     */
    public void prepareResult() {
        this.hudTimer = 0;
        // The final frame is painted first, while GameDataLoader still holds the unit data that
        // drawUnit and drawHud look up. The cache is cleared only afterwards. Zeroing hudTimer
        // makes that paint redraw the mini map.
        this.paint();
        GameDataLoader.clearCache();
        int music = 0;
        int imageOffset = 0;
        // resultOffset picks one of three 46-pixel frames in resultFrame (0, 46 or 92), the width
        // paint draws. For any other turnState, music stays 0 and no player state is set.
        if (this.world.turnState == 2) {
            music = 3;
            this.resultOffset = 0;
            // When attacking, turnState 2 uses its own offset whatever the local side is.
            // Otherwise the two sides use opposite offsets, as they do in turnStates 3 and 4.
            if (this.world.attacking) {
                imageOffset = 1542;
            } else if (this.world.localSide == 0) {
                imageOffset = 0;
            } else {
                imageOffset = 2202;
            }
        } else if (this.world.turnState == 3) {
            music = 4;
            this.resultOffset = 46;
            if (this.world.localSide == 0) {
                imageOffset = 2202;
            } else {
                imageOffset = 0;
            }
        } else if (this.world.turnState == 4) {
            // In turnState 4, music 3 plays when mode is 0 or 1 and differs from localSide, so
            // mode 1 with localSide 0 gives 3. Mode 2, or a mode equal to localSide, gives 4.
            if (this.world.mode != 2 && this.world.localSide != this.world.mode) {
                music = 3;
            } else {
                music = 4;
            }

            this.resultOffset = 92;
            if (this.world.localSide == 0) {
                if (this.world.mode == 1) {
                    imageOffset = 0;
                } else {
                    imageOffset = 2202;
                }
            } else if (this.world.mode == 0) {
                imageOffset = 2202;
            } else {
                imageOffset = 0;
            }
        }

        this.resultImage = ResourceLoader.loadImage("result", imageOffset);
        this.resultFrame = WarOfMoon.loadImage(191);
        // Music 3 maps to player state 5, and music 4 to state 4.
        if (music == 3) {
            MidiPlayer.INSTANCE.setState(5);
        } else if (music == 4) {
            MidiPlayer.INSTANCE.setState(4);
        }

        MidiPlayer.INSTANCE.playSound(music, true, true);
        WarOfMoon.resetTimers();
    }

    /**
     * Does nothing until scene.loaded is set. Once resultImage is set it shows only the result
     * screen, and until then it draws the battlefield and the HUD.
     */
    public void paint() {
        if (this.scene.loaded) {
            if (this.resultImage != null) {
                // With screenHeight 208 this gives (208 - 43) / 2 + 13 = 95.
                int resultY = (this.screenHeight - topBarHeight - 30) / 2 + topBarHeight;
                // Anchor 3 is HCENTER | VCENTER, so the image is centered on this point.
                GameCanvas.graphics.drawImage(this.resultImage, this.screenWidth / 2, resultY, 3);
                // The frame overlay appears only once frameCount, which tick keeps advancing,
                // reaches 8.
                if (this.frameCount >= 8) {
                    // The 46 by 22 frame sits 21 pixels left of center and 9 pixels above the
                    // image's center point.
                    GameCanvas.drawImageClipped(GameCanvas.graphics, this.screenWidth / 2 - 21, resultY - 9, this.resultFrame, this.resultOffset, 0, 46, 22);
                }
            } else {
                GameCanvas.setClipRect(0, topBarHeight, this.screenWidth - 1, 135);
                // Order matters here. Background, world and the army bar are drawn under the
                // play-area clip. The clip is then widened before drawHud so the HUD is not cut
                // off.
                this.drawBackground();

                try {
                    // A failure in the world pass is caught so the bar and HUD still draw this
                    // frame.
                    this.drawWorld();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The army bar is drawn only when the view sits at either end of the field.
                if (this.scrollX == 0) {
                    // At 0 side 0's army is drawn, and at 1830 side 1's army is drawn.
                    this.drawBar(this.world.sides[0].army, false);
                } else if (this.scrollX == 1830) {
                    this.drawBar(this.world.sides[1].army, false);
                }

                GameCanvas.setClipRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                this.drawHud();
            }
        }
    }

    /**
     * Copies a screenWidth-wide slice of the prebuilt buffer starting at x scrollX / 10. With
     * scrollX 1830 and width 177, the slice runs from 183 exactly to the buffer's 360-pixel edge.
     */
    private void drawBackground() {
        GameCanvas.drawImageClipped(GameCanvas.graphics, 0, topBarHeight, this.bufferImage, this.scrollX / 10, 0, this.screenWidth, panelHeight);
    }

    /**
     * Draws each lane in a fixed order: decorations, slots, pending units, active units, armies,
     * soldiers and then effect nodes, so later layers overlap earlier ones. Every object is culled
     * against the same -200 to 1970 window.
     */
    private void drawWorld() {

        for (int lane = 0; lane < laneTypes; ++lane) {
            if (this.stage.decorations[lane] != null) {
                for (int index = 0; index < this.stage.decorations[lane].length; ++index) {
                    int position = this.stage.decorations[lane][index];
                    // Only positions from -200 to 1970 units relative to scrollX are drawn, which
                    // is 20 pixels left of the view to 197 pixels right.
                    if (position - this.scrollX > -200 && position - this.scrollX < 1970) {
                        int offsetX = this.cellOffsetX;
                        int offsetY = this.cellOffsetY;
                        Image image = this.numberImage;
                        int frame = this.animStartB;
                        // odd positions use the other sprite variant
                        if (position % 2 > 0) {
                            offsetX = this.cellWidth;
                            offsetY = this.cellHeightA;
                            frame = this.animStartA;
                        }

                        // With position 1235 and scrollX 620 the odd offsets apply, so x is 61 - 8
                        // = 53.
                        int x = (position - this.scrollX) / 10 - offsetX;
                        // Lane rows are 16 pixels apart, matching the lane spacing in the
                        // background.
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x, 24 + lane * 16 - offsetY + 10 + iconSize, image, frame * 17, 0, 17, 24);
                    }
                }
            }

            int[] positions = this.stage.slotX[lane];
            BattleState.SlotState[] slots = this.world.slotStates[lane];
            if (slots != null) {
                for (int slot = 0; slot < slots.length; ++slot) {
                    int position;
                    if (!this.world.reversed) {
                        position = positions[slot];
                    } else {
                        position = 3600 - positions[slot];
                    }

                    // Here any nonzero position inside the window is drawn, whether or not
                    // anything remains, unlike on the mini map.
                    if (position != 0 && position - this.scrollX > -200 && position - this.scrollX < 1970) {
                        int x = (position - this.scrollX) / 10;
                        int y = 24 + lane * 16 - 19 + iconSize;
                        int srcX = 0;
                        // A slot with nothing remaining uses the second 22-pixel frame.
                        if (slots[slot].remaining <= 0) {
                            srcX = 22;
                        }

                        GameCanvas.drawImageClipped(GameCanvas.graphics, x - 1 - 11, y + iconSize, this.unitIcon, srcX, 0, 22, 17);
                        // Slots not in state 2 also get a bobbing badge whose source column is
                        // state * 10.
                        if (slots[slot].state != 2) {
                            if (this.frameCount % 4 < 2) {
                                y -= 2;
                            }

                            GameCanvas.drawImageClipped(GameCanvas.graphics, x - 5, y - 1 + iconSize, this.levelImage, slots[slot].state * 10, 0, 10, 9);
                        }
                    }
                }
            }

            // Pending units draw before active ones, so active units appear on top. Within a lane,
            // each later layer overlaps the earlier ones.
            for (Unit unit = this.world.pendingUnits[lane]; unit != null; unit = unit.prevInLane) {
                if (unit.posX - this.scrollX > -200 && unit.posX - this.scrollX < 1970) {
                    this.drawUnit(unit);
                }
            }

            for (Unit unit = this.world.unitHeads[lane]; unit != null; unit = unit.prevInLane) {
                if (unit.posX - this.scrollX > -200 && unit.posX - this.scrollX < 1970) {
                    this.drawUnit(unit);
                }
            }

            int frame = 0;
            for (int sideIndex = 0; sideIndex < 2; ++sideIndex) {
                BattleState.Side battleSide = this.world.sides[sideIndex];
                int withRing = 0;
                int srcOffset = 0;
                int shiftX = 0;
                Image image = null;
                int frameWidth = 0;
                int frameHeight = 0;
                // Each side's army is drawn only in the lane that equals army.lane.
                if (battleSide.army.lane == lane) {
                    // A landed army shows its side's 34 by 14 flag. A flying army cycles three
                    // bullet frames on timer and gets a ring below it. If neither applies, image
                    // stays null and nothing is drawn.
                    if (battleSide.army.landed) {
                        shiftX = -iconSize;
                        frame = 0;
                        image = this.flagImage;
                        if (battleSide.index == 0) {
                            srcOffset = 0;
                        } else {
                            srcOffset = 34;
                        }

                        frameWidth = 34;
                        frameHeight = 14;
                    } else if (battleSide.army.flying) {
                        frame = battleSide.army.timer % 3;
                        shiftX = -7;
                        image = this.bulletImage;
                        withRing = 1;
                        frameWidth = 13;
                        frameHeight = 13;
                    }

                    if (image != null && battleSide.army.posX - this.scrollX > -200 && battleSide.army.posX - this.scrollX < 1970) {
                        int x = (battleSide.army.posX - this.scrollX) / 10 + shiftX;
                        // posY uses 200 units per lane, and the 8/100 scale turns that into 16
                        // pixels per lane. height lifts the sprite by height * 45 / 1000 pixels.
                        int y = 24 + battleSide.army.posY * 8 / 100 - battleSide.army.height * 45 / 100 / 10 - 3;
                        // posY 400 with height 200 gives y = 24 + 32 - 9 - 3 = 44 before iconSize
                        // is added.
                        if (withRing == 1) {
                            GameCanvas.drawImageClipped(GameCanvas.graphics, x, 31 + battleSide.army.posY * 8 / 100 - this.scrollY + iconSize, this.ringIcon, 54, 0, 27, 7);
                        }

                        // The sprite is skipped when it would start inside the top bar.
                        if (y + iconSize > topBarHeight) {
                            GameCanvas.drawImageClipped(GameCanvas.graphics, x, y + iconSize, image, frame * frameWidth + srcOffset, 0, frameWidth, frameHeight);
                        }
                    }
                }
            }

            // Soldiers are walked forward through nextSibling, while the units above are walked
            // through prevInLane.
            for (Soldier soldier = this.world.taskHeads[lane]; soldier != null; soldier = soldier.nextSibling) {
                if (soldier.posX - this.scrollX > -200 && soldier.posX - this.scrollX < 1970) {
                    this.drawEffect(soldier);
                }
            }

            TreeNode next;
            for (TreeNode node = this.nodeHeads[lane]; node != null; node = next) {
                // This is read before the switch because removeNode below may unlink this node,
                // and the walk must carry on from the node that followed it.
                next = node.firstChild;
                if (node.y - this.scrollX > -200 && node.y - this.scrollX < 1970) {
                    switch (node.x) {
                        case 1: {
                            // The explosion plays frames 0 to 2, one per pass, and is unlinked on
                            // the fourth pass.
                            int step = node.height;
                            if (step >= 3) {
                                this.removeNode(node);
                                break;
                            }

                            // node.width * 200 * 8 / 100 equals node.width * 16, which is the lane
                            // row.
                            GameCanvas.drawImageClipped(GameCanvas.graphics, (node.y - this.scrollX) / 10 - 7, node.width * 200 * 8 / 100 + 23 + iconSize, this.explosionImage, step * 15, 0, 15, 21);
                            break;
                        }
                        case 2: {
                            // Each frame lasts two passes, and the node is unlinked once height
                            // reaches 4.
                            int step = node.height / 2;
                            if (step >= 2) {
                                this.removeNode(node);
                                break;
                            }

                            // At heights 0 and 1 the beam is 7 pixels wide, with cyan and blue
                            // edge lines. At heights 2 and 3 it is a 1-pixel core with cyan edges,
                            // and the gear frame moves to source x 18.
                            int x = (node.y - this.scrollX) / 10;
                            int bottom = node.width * 200 * 8 / 100 + 34;
                            int halfWidth = 3;
                            if (step == 1) {
                                halfWidth = 0;
                            }

                            int lineX = x;
                            int lineBottom = bottom;
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.fillRect(lineX - halfWidth, 28, 1 + halfWidth * 2, bottom - 13 + 1);
                            GameCanvas.graphics.setColor(36, 219, 255);
                            GameCanvas.graphics.fillRect(lineX - halfWidth - 1, 28, 1, lineBottom - 13 + 1);
                            GameCanvas.graphics.fillRect(lineX + halfWidth + 1, 28, 1, lineBottom - 13 + 1);
                            if (step == 0) {
                                GameCanvas.graphics.setColor(0, 0, 255);
                                GameCanvas.graphics.fillRect(lineX - halfWidth - 2, 28, 1, lineBottom - 13 + 1);
                                GameCanvas.graphics.fillRect(lineX + halfWidth + 2, 28, 1, lineBottom - 13 + 1);
                            }

                            GameCanvas.drawImageClipped(GameCanvas.graphics, x - 8, bottom + 1 + iconSize, this.gearImage, step * 18, 0, 18, 8);
                            break;
                        }
                        case 3: {
                            // Dust shows two 24 by 19 frames for two passes each, and the node is
                            // unlinked once height reaches 4.
                            int step = node.height / 2;
                            if (step >= 2) {
                                this.removeNode(node);
                                break;
                            }

                            GameCanvas.drawImageClipped(GameCanvas.graphics, (node.y - this.scrollX) / 10 - 13, node.width * 200 * 8 / 100 + 25 + iconSize, this.dustImage, step * 24, 0, 24, 19);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Age advances on every pass, visible or not, but the checks above unlink a node
                // only while it is inside the visible window. An off-screen node stays linked
                // until the view reaches it.
                ++node.height;
            }
        }

    }
}
