import java.io.DataInputStream;
import java.io.IOException;

/**
 * Per-level data for five levels. An entry stays null when the file marks that level absent or has
 * no such file.
 */
public class SaveData {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_THREE = 3;
    public int version;
    public int magic;
    public int[][] levelData;
    public int[][] unitData;
    public int[][] unitExtra;

    public SaveData() {
        this.version = 1;
        this.magic = 1234;
        this.levelData = new int[5][];
        this.unitData = new int[5][];
        this.unitExtra = new int[5][];
    }

    /**
     * Layout: version int, magic int, then five optional int lists for levelData. After those come
     * five optional lists of int pairs, read into unitData and unitExtra together. Each list
     * starts with a presence boolean and a count.
     */
    public static SaveData load(int slot) {
        SaveData data = new SaveData();
        DataInputStream stream = ResourceLoader.instance.openResource(new StringBuffer().append("/data/path/").append(slot).append(".dat").toString());
        if (stream != null) {
            try {
                data.version = stream.readInt();
                data.magic = stream.readInt();
                for (int level = 0; level < 5; level++) {
                    if (stream.readBoolean()) {
                        int count = stream.readInt();
                        data.levelData[level] = new int[count];
                        for (int index = 0; index < data.levelData[level].length; index++) {
                            data.levelData[level][index] = stream.readInt();
                        }
                    }
                }
                for (int level = 0; level < 5; level++) {
                    if (stream.readBoolean()) {
                        int count = stream.readInt();
                        data.unitData[level] = new int[count];
                        data.unitExtra[level] = new int[count];
                        for (int index = 0; index < data.unitData[level].length; index++) {
                            data.unitData[level][index] = stream.readInt();
                            data.unitExtra[level][index] = stream.readInt();
                        }
                    }
                }
            } catch (IOException e) {
            }
            // Closed whether or not parsing finished.
            ResourceLoader.instance.closeQuietly(stream);
        }
        return data;
    }
}
