/*
 * Shows a loading screen while a background thread loads either a city map scene or a battle
 * scene, drawing a random tip, a progress bar and, once loading ends, a blinking image. onTick
 * does the per-frame drawing and relies on the label, text box and image that paintContent
 * creates, so paintContent must run first. On its first tick it loads a tip and starts a thread on
 * run, which bumps the volatile progress after each load step. The bar is drawn from progress over
 * totalSteps. At 100% the screen becomes finished, and a key press then raises EVENT_LOADED.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends Widget implements Runnable {

    public static final int SCENE_MAP = 1;
    public static final int SCENE_BATTLE = 2;
    public static final int EVENT_LOADED = 50000;

    private Widget scene;
    private Thread loaderThread;
    private int sceneType;
    /**
     * Written by the loader thread and read by onTick; volatile makes the new count visible to the
     * drawing thread.
     */
    private volatile int totalSteps;
    private volatile int progress;
    private Label loadingBar;
    private TextBox tipPanel;
    /**
     * True until the first tick has loaded a tip and started the loader thread.
     */
    private boolean needsInit;
    /**
     * Set once the bar reaches 100%; until then onKey ignores keys.
     */
    private boolean finished;
    private boolean redrawNeeded;
    /**
     * Counts ticks after loading ends, driving the logo blink.
     */
    private int blinkTick;
    private Image logoImage;

    public LoadingScreen(Widget parent, int sceneType) {
        this.scene = parent;
        this.sceneType = sceneType;
        // Starting at 1 keeps the division in onTick from dividing by zero before run sets the
        // real count; progress 0 of 1 shows 0%.
        this.totalSteps = 1;
        this.needsInit = true;
    }

    public void paintContent() {
        logoImage = WarOfMoon.loadImage(67);
        loadingBar = new Label(width, height);
        // Inset 10 pixels in width and 20 in height, and drawn at 5,5 in onTick, so it sits inside
        // the screen with room for the bar below.
        tipPanel = new TextBox(width - 10, height - 20, GameCanvas.graphics.getFont(), true);
        tipPanel.setColor(100, 50, 0);
        tipPanel.anchor = 32;
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, width, height);
    }

    /**
     * Each branch sets totalSteps to the exact number of progress increments that follow. A step
     * added or removed without updating the count leaves the bar short of or past 100%. A scene
     * that is already loaded counts as done at once.
     */
    public void run() {
        if (sceneType == SCENE_MAP) {
            CityMapScreen city = (CityMapScreen) this.scene;
            if (city.isLoaded) {
                // totalSteps is still 1 here, so progress 1 of 1 shows 100% on the next tick.
                progress = totalSteps;
                return;
            }
            city.mapLayout = new MapData();
            // 46 = 11 steps before the unit loop, 13 inside it and 22 after it.
            totalSteps = 46;
            MidiPlayer.INSTANCE.setState(MidiPlayer.STATE_2);
            progress++;
            city.createBuffer();
            progress++;
            city.loadDecorations();
            progress++;
            city.selectorImage = WarOfMoon.loadImage(160);
            progress++;
            city.attackCursor = WarOfMoon.loadImage(157);
            progress++;
            city.frameImage = WarOfMoon.loadImage(165);
            progress++;
            city.largeCityImage = WarOfMoon.loadImage(77);
            progress++;
            city.mediumCityImage = WarOfMoon.loadImage(84);
            progress++;
            city.smallCityImage = WarOfMoon.loadImage(88);
            progress++;
            city.towerShadow = WarOfMoon.loadImage(83);
            progress++;
            city.mediumCityShadow = WarOfMoon.loadImage(87);
            progress++;
            // One step per unit entry, 13 in all.
            for (int unitIndex = 0; unitIndex < 13; unitIndex++) {
                UnitData.loadEntry(unitIndex);
                progress++;
            }
            city.smallCityShadow = WarOfMoon.loadImage(91);
            progress++;
            city.mediumFlag = WarOfMoon.loadImage(86);
            progress++;
            city.smallFlag = WarOfMoon.loadImage(90);
            progress++;
            city.largeCityBadge = WarOfMoon.loadImage(80);
            progress++;
            city.mediumCityBadge = WarOfMoon.loadImage(85);
            progress++;
            city.smallCityBadge = WarOfMoon.loadImage(89);
            progress++;
            city.levelStars = WarOfMoon.loadImage(78);
            progress++;
            city.statusIcons = WarOfMoon.loadImage(92);
            progress++;
            city.goldIcon = WarOfMoon.loadImage(163);
            progress++;
            city.emptyIcon = WarOfMoon.loadImage(164);
            progress++;
            city.levelBadges = WarOfMoon.loadImage(125);
            progress++;
            city.extraIcon = WarOfMoon.loadImage(133);
            progress++;
            city.actionIcons = WarOfMoon.loadImage(126);
            progress++;
            city.selectionFrame = WarOfMoon.loadImage(75);
            progress++;
            city.markerIcon = WarOfMoon.loadImage(144);
            progress++;
            city.markerIcon2 = WarOfMoon.loadImage(145);
            progress++;
            city.menuIcons = WarOfMoon.loadImage(159);
            progress++;
            city.headerImage = WarOfMoon.loadImage(170);
            progress++;
            city.buttonImage = WarOfMoon.loadImage(153);
            progress++;
            city.infoImage = WarOfMoon.loadImage(154);
            progress++;
            city.bulletImage = WarOfMoon.loadImage(155);
            progress++;
            city.renderMapImage();
            progress++;
            // Set only after the map image is rendered, so a later run on this scene skips
            // straight to 100%.
            city.isLoaded = true;
        } else if (sceneType == SCENE_BATTLE) {
            TutorialScene tutorial = (TutorialScene) this.scene;
            BattleView hud = tutorial.hud;
            if (tutorial.loaded) {
                progress = totalSteps;
                return;
            }
            // Eight steps; setup and loadImages share the step that follows them.
            totalSteps = 8;
            MidiPlayer.INSTANCE.setState(MidiPlayer.STATE_3);
            progress++;
            UnitStatTable.init();
            progress++;
            UnitData.loadEntry(0);
            progress++;
            UnitData.loadEntry(1);
            progress++;
            hud.setup(tutorial.side, tutorial.leftCity, tutorial.rightCity, tutorial.mode);
            hud.loadImages();
            progress++;
            hud.loadExtraImages();
            progress++;
            hud.buildBackground();
            progress++;
            UnitStatTable.init();
            progress++;
            // Marks the scene so a later run counts as done at once.
            tutorial.loaded = true;
        }
    }

    public void onKey(int i) {
        if (finished) {
            // Only reached after loading has finished, so the event cannot fire while the thread
            // is still filling the scene.
            setScreenId(EVENT_LOADED, true);
        }
    }

    public void onEnter() {
        redrawNeeded = true;
    }

    public void onTick() {
        if (needsInit) {
            // With a non-negative value, % 14 + 1 picks a tip from 1 to 14; e.g. 27 gives 13 + 1 =
            // 14.
            int tipIndex = WarOfMoon.nextPositiveInt(new Random()) % 14 + 1;
            String tipPath = "/text/tip_" + tipIndex + ".txt";
            tipPanel.load(tipPath);
            redrawNeeded = true;
        }
        // Integer percent, e.g. progress 23 of 46 gives 50.
        int percent = (progress * 100) / totalSteps;
        // Once loading is complete the background and tip are repainted every tick, so the
        // blinking logo is cleared between frames.
        if (redrawNeeded || percent >= 100) {
            loadingBar.draw(GameCanvas.graphics, 0, 0);
            tipPanel.draw(GameCanvas.graphics, 5, 5);
            redrawNeeded = false;
        }
        if (percent < 100) {
            int barWidth = 154;
            int barHeight = 5;
            // Centres the bar; on a 240-pixel-wide screen barX is 43, with a grey frame one pixel
            // larger on each side.
            int barX = (width - barWidth) / 2;
            GameCanvas.graphics.setColor(73, 73, 85);
            GameCanvas.graphics.fillRect(barX - 1, height - 10, barWidth + 2, barHeight + 2);
            GameCanvas.graphics.setColor(255, 0, 0);
            // Fill width scales with progress, e.g. 23 of 46 gives 23 * 154 / 46 = 77 pixels.
            GameCanvas.graphics.fillRect(barX, height - 9, (progress * barWidth) / totalSteps, barHeight);
        } else {
            GameCanvas.graphics.setColor(0);
            finished = true;
            // Shows the logo for two ticks and hides it for two: ticks 0 and 1 draw it, 2 and 3 do
            // not.
            if ((blinkTick / 2) % 2 == 0) {
                GameCanvas.graphics.drawImage(logoImage, (width - logoImage.getWidth()) / 2, height - 15, Graphics.TOP | Graphics.LEFT);
            }
            blinkTick++;
        }
        // Starting the loader after the first frame means that frame shows the tip and an empty
        // bar; clearing needsInit stops later ticks from reloading the tip or starting a second
        // thread.
        if (needsInit) {
            loaderThread = new Thread(this);
            loaderThread.start();
            needsInit = false;
        }
    }
}
