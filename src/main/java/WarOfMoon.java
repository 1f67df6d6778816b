/*
 * MIDlet entry point plus shared static helpers. On first launch startApp loads the saved
 * settings, creates the GameCanvas and starts a thread; later calls resume the canvas. pauseApp
 * and destroyApp pass to the canvas. run sleeps for the canvas's frame delay, repaints, and
 * requeues itself with callSerially, so after the first pass the frame loop continues on the
 * display's event thread. Sound, vibration, speed and volume settings live in static fields stored
 * in a record named "config".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class WarOfMoon extends MIDlet implements Runnable
{
    public Thread thread;
    public GameCanvas canvas;
    public Display display;
    
    /**
     * Loads "/img/<res>.png", so 128 gives "/img/128.png"; returns null when loading fails.
     */
    public static Image loadImage(int res) {
        Image image = null;
        try {
            image = Image.createImage("/img/" + res + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    public static final int SCREEN_WIDTH = 178;
    public static final int SCREEN_HEIGHT = 208;
    
    /**
     * Colour is restored afterwards, but the clip is reset to the full 178 by 208 screen rather
     * than to its previous value.
     */
    public static void fillClippedRoundRect(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.setClip(x, y, w, h);
        g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(oldColor);
    }
    
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int gameSpeed = 2;
    
    /**
     * Field order boolean, boolean, int, int must match loadConfig; an IOException is swallowed
     * and nothing is saved.
     */
    public static void saveConfig() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.writeInt(gameSpeed);
            dos.writeInt(volume);
            byte[] data = baos.toByteArray();
            dos.close();
            ResourceLoader.instance.saveRecord("config", data);
        } catch (IOException ex) {
        }
    }
    
    public static void loadConfig() {
        DataInputStream dis = ResourceLoader.instance.loadRecord("config");
        // With no record, the default values stay; a short read keeps the values read before it.
        if(dis != null) {
            try {
                soundEnabled = dis.readBoolean();
                vibrationEnabled = dis.readBoolean();
                gameSpeed = dis.readInt();
                volume = dis.readInt();
            } catch (IOException ex) {
            }
            ResourceLoader.instance.closeQuietly(dis);
        }
    }
    
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_PLAYING = 5;
    public static void resetTimers() {
    }
    
    public static int volume = 3;
    
    public static int nextPositiveInt(Random random) {
        int i = random.nextInt();
        // Negative values are negated, so -7 becomes 7.
        return i < 0 ? -i : i;
    }
    
    public static void resetInput() {
    }
    
    public void startApp()
    {
        loadConfig();
        display = Display.getDisplay(this);
        // The canvas and thread are created only once; a later startApp after a pause only resumes
        // the canvas.
        if(canvas == null) {
            canvas = new GameCanvas(this);
            thread = new Thread(this);
            thread.start();
            display.setCurrent(canvas);
        }
        else {
            canvas.resume();
        }
        canvas.repaint();
        onActivate();
    }
    
    private void onActivate() {
    }
    
    public void pauseApp()
    {
        if(canvas != null)
            canvas.pause();
    }
    
    public void refresh() {
        onActivate();
        if(canvas != null)
            canvas.resume();
        canvas.repaint();
    }
    
    public void destroyApp(boolean flag)
    {
        if(canvas != null)
            canvas.dispose();
    }
    
    public void run()
    {
        try {
            // An interrupt only cuts the wait short.
            Thread.sleep(canvas.frameSleep);
        }
        catch(InterruptedException _ex) { }
        canvas.repaintPanel();
        // Queues run on the event thread after pending repaints, so each frame schedules the next
        // one.
        display.callSerially(this);
    }
}
