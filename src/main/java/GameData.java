/*
 * Keeps the player's saved progress: a gold limit, a stock amount, an unlock value, a help-shown
 * value and total play time. reset sets starting values. save writes the five fields in a fixed
 * order and load reads them back in the same order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameData
{
    public static final int START_STOCK = 1800;
    public static final int MAX_GOLD_LIMIT = 99999;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTYTWO = 32;
    public static final int FLAG_SIXTYFOUR = 64;
    public static final int FLAG_ONETWENTYEIGHT = 128;
    /**
     * 255 is all eight single-bit flags above ORed together.
     */
    public static final int FLAG_ALL = 255;
    public int goldLimit;
    public int stock;
    public int unlocks;
    public int helpShown;
    public long playTime;
    
    public GameData() {
    }

    public void reset() {
        goldLimit = CityMapScreen.GOLD_PER_CITY;
        stock = START_STOCK;
        // 24 is FLAG_EIGHT plus FLAG_SIXTEEN.
        unlocks = 24;
        helpShown = 0;
        playTime = 0L;
    }

    public void load(DataInputStream dis) {
        // A short or failed read is swallowed: fields read before the failure keep their new
        // values, later ones keep their old values.
        try {
            goldLimit = dis.readInt();
            stock = dis.readInt();
            unlocks = dis.readInt();
            helpShown = dis.readInt();
            playTime = dis.readLong();
        } catch (IOException ex) {
        }
    }

    public void save(DataOutputStream dos) throws IOException {
        dos.writeInt(goldLimit);
        dos.writeInt(stock);
        dos.writeInt(unlocks);
        dos.writeInt(helpShown);
        dos.writeLong(playTime);
    }
    
    public void addStock(int amount) {
        stock += amount;
    }
}
