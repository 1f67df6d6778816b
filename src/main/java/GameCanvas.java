/*
 * Runs the game's display: each paint shows a timed splash while loading and redraws a backdrop
 * around a centered 177 by 179 panel when asked. It then drains key presses queued by keyPressed,
 * carries out a queued screen push or pop, feeds the keys to the top screen and updates it.
 * Screens form a stack linked through Widget.child; setScreen and setScreenId only record a
 * request, which the next paint carries out. The static graphics field holds paint's Graphics only
 * while paint runs, and paint ends by setting frameSleep from gameSpeed less the time the frame
 * took.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas {
    /**
     * The play panel is centered on the screen; on the 176 by 220 screen set in the constructor
     * its origin is (0, 20), since (176 - 177) / 2 truncates to 0 and (220 - 179) / 2 is 20.
     */
    public static final int PANEL_WIDTH = 177;
    public static final int PANEL_HEIGHT = 179;
    /**
     * Set at the start of paint and nulled at its end, so setClipRect works only when called
     * during paint.
     */
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public boolean repaintPending;
    public long frameSleep;
    public Widget screen;
    private Widget nextScreen;
    private boolean replacing;
	private int pendingScreenId;
	private boolean active;
	private boolean updatesEnabled;
	public static long gameSpeed;
    /**
     * keyQueue is a ring of this many slots indexed by keyReadIndex and keyWriteIndex modulo 3.
     * The indices only grow, and their difference is the number of unread keys, at most 3.
     */
    private static final int KEY_BUFFER_SIZE = 3;
    private int[] keyQueue;
    private int keyReadIndex;
	private int keyWriteIndex;
    /**
     * Holds the keys drained in one paint; at most 3 are unread, and pendingKeyCount is zeroed at
     * the end of each paint, so they fit its 3 slots.
     */
    private int[] pendingKeys;
	private int pendingKeyCount;
    private Image[] images;
	private boolean loading = false;
	protected static int splashFrame;
    public WarOfMoon game;


    public GameCanvas(WarOfMoon game) {
        this.game = game;
        active = true;
		updatesEnabled = true;
        keyQueue = new int[KEY_BUFFER_SIZE];
        // Equal indices mean the queue starts empty; only their difference matters.
        keyReadIndex = 1;
		keyWriteIndex = 1;
        pendingKeys = new int[KEY_BUFFER_SIZE];
        screenWidth = 176;
        screenHeight = 220;
        gameSpeed = WarOfMoon.gameSpeed;
        loading = true;
        loadImages();
        setFullScreenMode(true);
    }

    /**
     * Whichever of setScreen and setScreenId is called last decides the next transition, since
     * each clears the other's request. If called from a screen's onKey during paint, zeroing
     * pendingKeyCount also ends that paint's key loop, so the frame's remaining keys are dropped.
     */
    public void setScreen(Widget screen, boolean updatesEnabled) {
        nextScreen = screen;
		replacing = false;
		this.updatesEnabled = updatesEnabled;
        pendingKeyCount = 0;
    }

    public void setScreenId(int screenId, boolean updatesEnabled) {
		replacing = true;
        pendingScreenId = screenId;
		nextScreen = null;
		this.updatesEnabled = updatesEnabled;
        pendingKeyCount = 0;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private void loadImages() {
        images = new Image[3];
        for (int i = 0; i < 3; i++) {
            // Loads resource ids 201 to 203, the three images drawSplash shows.
            images[i] = WarOfMoon.loadImage(201 + i);
        }
        MidiPlayer.INSTANCE.setState(1);
    }

    /**
     * paint raises splashFrame once per call while loading. Frame 1 is blank white, frames 2 to 14
     * show images[0] centered, and frames 15 to 24 show images[1] at the top left under images[2]
     * centered. Frame 24 also frees the images, ends loading and pushes a StoryScreen.
     */
    private void drawSplash() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Each splash frame requests a full repaint, which brings the next paint and the next
        // splashFrame.
        repaint(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (splashFrame == 1) {
        	graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (splashFrame > 1 && splashFrame < 15) {
            graphics.drawImage(images[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (splashFrame > 14 && splashFrame < 25) {
        	graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (splashFrame == 24) {
            	releaseImages();
                loading = false;
                // paint checks repaintPending right after drawSplash, so this same paint draws the
                // backdrop, and the StoryScreen set below is installed later in it too.
                repaintPending = true;
                setScreen(new StoryScreen(game), true);
            }
        }
    }

	public void releaseImages() {
		for (int i = 0; i < 3; i++) {
			images[i] = null;
		}
	}

    /**
     * Fills the screen black, then tiles image 192 in a strip above the panel and another below
     * it. With y0 20 the top row ends at y 20 and the bottom row starts at y 199; each row starts
     * half a tile left of x0 and repeats until past x0 + 177.
     */
    private void drawBackdrop() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        repaint(0, 0, screenWidth, screenHeight);
        Image backdrop = WarOfMoon.loadImage(192);
        int x0 = (screenWidth  - PANEL_WIDTH) / 2;
        int y0 = (screenHeight - PANEL_HEIGHT) / 2;
        graphics.setClip(x0, y0 - backdrop.getHeight(), 176, backdrop.getHeight() - 1);
        int xs = x0 - backdrop.getWidth() / 2;
        int ys = y0;
        while (xs <= x0 + PANEL_WIDTH) {
            graphics.drawImage(backdrop, xs, ys, Graphics.LEFT | Graphics.BOTTOM);
            xs += backdrop.getWidth();
        }
        repaint(x0, y0 - backdrop.getHeight(), PANEL_WIDTH, PANEL_HEIGHT);
        int bottomY = y0 + PANEL_HEIGHT;
        graphics.setClip(x0, bottomY, 176, backdrop.getHeight() - 1);
        int xb = x0 - backdrop.getWidth() / 2;
        int yb = bottomY;
        while (xb <= x0 + PANEL_WIDTH) {
            graphics.drawImage(backdrop, xb, yb, Graphics.TOP | Graphics.LEFT);
            xb += backdrop.getWidth();
        }
        repaint(x0, bottomY, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Requests a repaint of just the panel rectangle, here x 0 to 176 and y 20 to 198.
     */
    public void repaintPanel() {
        repaint((screenWidth - PANEL_WIDTH) / 2,
                (screenHeight - PANEL_HEIGHT) / 2,
                PANEL_WIDTH, PANEL_HEIGHT);
    }

    public void paint(Graphics g) {
        graphics = g;
        if (loading) {
            splashFrame++;
            drawSplash();
        }
        if (repaintPending) {
            drawBackdrop();
            repaintPending = false;
        }

        // Timing starts after the splash and backdrop drawing, so their cost is not taken off the
        // frame delay.
        long startMillis = System.currentTimeMillis();

        while (keyReadIndex < keyWriteIndex) {
            pendingKeys[pendingKeyCount] = keyQueue[keyReadIndex % KEY_BUFFER_SIZE];
            keyReadIndex++;
			pendingKeyCount++;
        }

        // A pop needs a current screen; with none, replacing stays set and the pop waits for a
        // later paint, while the push branch below is skipped.
        if (replacing) {
            if (screen != null) {
				Widget old = screen;
				// The child below becomes the top screen. onShow runs on the removed one, and the
				// new top gets pendingScreenId through drawAt and is marked dirty.
				screen = screen.child;
				replacing = false;
				active = updatesEnabled;
				old.onShow();

				if (screen != null) {
					screen.drawAt(pendingScreenId);
					screen.dirty = true;
				}
				pendingKeyCount = 0;
            }
        } else if (nextScreen != null) {
			// The new screen keeps the old top as its child, so a later pop returns to it; the old
			// top is marked not dirty and only the new one is dirty.
			nextScreen.child = screen;
			nextScreen.parent = this;

			if (screen != null) {
				screen.dirty = false;
			}
			screen = nextScreen;
			screen.dirty = true;

			nextScreen = null;
			active = updatesEnabled;
			screen.draw();
			pendingKeyCount = 0;
        }

        if (active && screen != null) {
			for (int i = 0; i < pendingKeyCount; i++) {
				int key = pendingKeys[i];
				screen.onKey(key);

				// After the screen sees each key, code 1048576 calls adjustVolume(false), 2097152
				// calls adjustVolume(true), and code 8 asks for garbage collection.
				if (key == 1048576) {
					MidiPlayer.INSTANCE.adjustVolume(false);
				} else if (key == 2097152) {
					MidiPlayer.INSTANCE.adjustVolume(true);
				} else if (key == 8) {
					System.gc();
				}
			}
			screen.update();
		}

		pendingKeyCount = 0;
        long endMillis = System.currentTimeMillis();
        // The target frame length is 1000 / (3 * gameSpeed + 6) ms less the time spent: gameSpeed
        // 2 gives 83 ms, and a 20 ms frame leaves 63. The result is at least 1, and exactly 1
        // while updates are off.
        long delay = (1000L / (gameSpeed * 3L + 6L)) - (endMillis - startMillis);
        if (delay < 1L || !active) {
            delay = 1L;
        }
        frameSleep = delay;
        graphics = null;
    }

    protected void keyPressed(int key) {
        // A press that arrives while 3 keys are still unread is dropped.
        if (keyWriteIndex - keyReadIndex < KEY_BUFFER_SIZE) {
            keyQueue[keyWriteIndex % KEY_BUFFER_SIZE] = KeyCodes.toInternalKey(this, key);
			keyWriteIndex++;
        }
    }

    /**
     * Shows the w by h region at srcX, srcY of image at x, y by clipping to the target box and
     * shifting the image back by the source offset; with srcX 16 the image is drawn at x - 16, so
     * its column 16 lands on x. The clip is then reset to 0, 0, 177, 179, the panel size at the
     * origin.
     */
    public static void drawImageClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
    }

    public void pause() {
        if (active && screen != null) {
            screen.onExit();
        }
    }

    public void resume() {
        MidiPlayer.INSTANCE.stopSound();
        repaintPending = true;

        if (active && screen != null) {
            screen.onEnter();
        }
    }

    /**
     * Does what resume does and also requests a repaint, so the backdrop redraw happens on the
     * next paint.
     */
    public void showNotify() {
        MidiPlayer.INSTANCE.stopSound();
        repaintPending = true;

        if (active && screen != null) {
            screen.onEnter();
        }
        repaint();
    }

    public void dispose() {
        if (screen != null) {
            screen.refresh();
        }
    }
}
