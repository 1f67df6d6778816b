import javax.microedition.lcdui.Image;

/**
 * Plain data holder; every field stays zero or null until assigned.
 */
public class Cell {
    public Image image;
    public int capacity;
    public int level;
    public int maxCount;
    public int[] frames;
    public int costGold;
    public int typeIndex;
    public int count;
    public int damage;
    public int rewardGold;
    public int buildTime;
}
