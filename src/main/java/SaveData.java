/*
 * Reads the data for one slot from a binary resource into a fresh instance and returns it. Fields
 * are read in declaration order, so any part not reached, because the resource is missing or a
 * read fails, keeps its constructor default or stays null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SaveData {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_THREE = 3;
    public int terrain;
    public int seed;
    public int[][] decorations;
    public int[][] slotX;
    public int[][] slotGold;

    public SaveData() {
        // These defaults (terrain 1, seed 1234) are what callers get when the slot's resource
        // cannot be opened.
        this.terrain = 1;
        this.seed = 1234;
        // Each of the five level entries stays null until the stream marks that level present, so
        // readers must null-check every level.
        this.decorations = new int[5][];
        this.slotX = new int[5][];
        this.slotGold = new int[5][];
    }

    /**
     * Layout: terrain int, seed int, then five optional int lists for decorations. After those
     * come five optional lists of int pairs, read into slotX and slotGold together. Each list
     * starts with a presence boolean and a count.
     */
    public static SaveData load(int slot) {
        SaveData data = new SaveData();
        // For slot 3 the path built here is "/data/path/3.dat".
        DataInputStream stream = ResourceLoader.instance.openResource(new StringBuffer().append("/data/path/").append(slot).append(".dat").toString());
        if (stream != null) {
            try {
                data.terrain = stream.readInt();
                data.seed = stream.readInt();
                for (int level = 0; level < 5; level++) {
                    // A false flag leaves this level null, while a true flag with count 0 gives an
                    // empty array, so the two cases differ.
                    if (stream.readBoolean()) {
                        int count = stream.readInt();
                        data.decorations[level] = new int[count];
                        for (int index = 0; index < data.decorations[level].length; index++) {
                            data.decorations[level][index] = stream.readInt();
                        }
                    }
                }
                for (int level = 0; level < 5; level++) {
                    if (stream.readBoolean()) {
                        int count = stream.readInt();
                        data.slotX[level] = new int[count];
                        // Both arrays get the same count, so index i in slotX and slotGold
                        // describes one pair, read in that order.
                        data.slotGold[level] = new int[count];
                        for (int index = 0; index < data.slotX[level].length; index++) {
                            data.slotX[level][index] = stream.readInt();
                            data.slotGold[level][index] = stream.readInt();
                        }
                    }
                }
            } catch (IOException e) {
            }
            // Reached after a swallowed IOException too, so values read before the failure are
            // kept and the stream is still closed.
            ResourceLoader.instance.closeQuietly(stream);
        }
        return data;
    }
}
