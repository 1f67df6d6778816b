/**
 * Holds one shared player record of wins, losses and draws for left and right, a rating that
 * starts at 1000 and a duel flag, and keeps it as the "profile" record through ResourceLoader.
 * save encodes the fields with DataOutputStream into a byte array; load reads them back in the
 * same order; reset clears the counts and rating, then saves.
 */
public class Profile {
    public static Profile INSTANCE = new Profile();
	public int leftWins;
	public int rightWins;
	public int leftLosses;
	public int rightLosses;
	public int leftDraws;
	public int rightDraws;
	public int rating = BASE_RATING;
    public boolean duelUnlocked;
    public static final int BASE_RATING = 1000;
    public static final int SAVE_VERSION = 5;
	
    /**
     * Field order is the record layout, and load() reads the same order: six ints, the rating,
     * then the duel flag.
     */
    public void save() {
        // An IOException while encoding skips saveRecord.
        try {
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);
            out.writeInt(leftWins);
            out.writeInt(rightWins);
            out.writeInt(leftLosses);
            out.writeInt(rightLosses);
            out.writeInt(leftDraws);
            out.writeInt(rightDraws);
            out.writeInt(rating);
            out.writeBoolean(duelUnlocked);
            // The record is 29 bytes: seven 4-byte ints and one boolean byte.
            byte[] data = buffer.toByteArray();
            out.close();
            ResourceLoader.instance.saveRecord("profile", data);
        } catch (java.io.IOException e) {
        }
    }

    public void load() {
        java.io.DataInputStream stream = ResourceLoader.instance.loadRecord("profile");
        // When loadRecord returns null, the fields keep their current values.
        if (stream != null) {
            // A read that fails partway leaves the fields read so far updated and the rest
            // unchanged; the stream is closed either way.
            try {
                leftWins = stream.readInt();
                rightWins = stream.readInt();
                leftLosses = stream.readInt();
                rightLosses = stream.readInt();
                leftDraws = stream.readInt();
                rightDraws = stream.readInt();
                rating = stream.readInt();
                duelUnlocked = stream.readBoolean();
            } catch (java.io.IOException e) {
            }
            ResourceLoader.instance.closeQuietly(stream);
        }
    }

	/**
	 * duelUnlocked is left unchanged; the reset values are saved at once.
	 */
	public void reset() {
		rightWins = 0;
		leftWins = 0;
		rightLosses = 0;
		leftLosses = 0;
		rightDraws = 0;
		leftDraws = 0;
		rating = BASE_RATING;
		save();
	}
}
