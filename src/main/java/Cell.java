/*
 * Plain record of one animation: an image, frame size and count, optional frame order, timing and
 * origin.
 */
import javax.microedition.lcdui.Image;

public class Cell {
    public Image image;
    public int originY;
    public int frameCount;
    public int ticksPerFrame;
    /**
     * When non-null, Soldier uses this array's length instead of frameCount as the animation's
     * frame total.
     */
    public int[] frames;
    public int imageKey;
    public int frameWidth;
    public int originX;
    public int hitFrame;
    public int frameHeight;
    public int imageOffset;
}
