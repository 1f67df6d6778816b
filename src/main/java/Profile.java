/**
 * Player progress stored as one record named "profile".
 */
public class Profile {
    public static Profile INSTANCE = new Profile();
	public int level;
	public int gold;
	public int wins;
	public int losses;
	public int rank;
	public int unlocked;
	public int soundVolume = 1000;
    public boolean soundOn;
    public static final int MAX_VOLUME = 1000;
    public static final int SAVE_VERSION = 5;
	
    /**
     * Field order is the record layout, and load() reads the same order: six ints, the volume,
     * then the sound flag.
     */
    public void save() {
        try {
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);
            out.writeInt(level);
            out.writeInt(gold);
            out.writeInt(wins);
            out.writeInt(losses);
            out.writeInt(rank);
            out.writeInt(unlocked);
            out.writeInt(soundVolume);
            out.writeBoolean(soundOn);
            byte[] data = buffer.toByteArray();
            out.close();
            ResourceLoader.instance.saveRecord("profile", data);
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Without a record the fields keep their values. If a read fails partway, the fields after
     * that point keep their old values, and the stream is closed either way.
     */
    public void load() {
        java.io.DataInputStream stream = ResourceLoader.instance.loadRecord("profile");
        if (stream != null) {
            try {
                level = stream.readInt();
                gold = stream.readInt();
                wins = stream.readInt();
                losses = stream.readInt();
                rank = stream.readInt();
                unlocked = stream.readInt();
                soundVolume = stream.readInt();
                soundOn = stream.readBoolean();
            } catch (java.io.IOException e) {
            }
            ResourceLoader.instance.closeQuietly(stream);
        }
    }

	/**
	 * soundOn is left unchanged; the reset values are saved at once.
	 */
	public void reset() {
		gold = 0;
		level = 0;
		losses = 0;
		wins = 0;
		unlocked = 0;
		rank = 0;
		soundVolume = MAX_VOLUME;
		save();
	}
}
