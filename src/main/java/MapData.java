/*
 * Builds a 9-row by 14-column byte grid when constructed and fills it from /data/map.dat one row
 * at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MapData {
	public static final int ROWS = 20;
	public static final int COLS = 16;

	public static final int VIEW_COLS = 14;

	public static final int VIEW_ROWS = 9;

	public byte[][] tiles = null;

	/**
	 * Reads 9 rows of 14 bytes. A missing resource leaves every tile 0.
	 */
	public MapData() {
		tiles = new byte[VIEW_ROWS][];
		for (int i = 0; i < VIEW_ROWS; i++) {
			tiles[i] = new byte[VIEW_COLS];
		}
		DataInputStream stream = ResourceLoader.instance.openResource("/data/map.dat");
		if (stream != null) {
			try {
				for (int i = 0; i < VIEW_ROWS; i++) {
					// readFully fills the whole row or throws, so a short file ends the loop and
					// leaves the later rows zero.
					stream.readFully(tiles[i]);
				}
			} catch (IOException e) {
			}
			ResourceLoader.instance.closeQuietly(stream);
		}
	}
}
