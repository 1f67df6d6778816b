/**
 * Fills a shared 8-row by 9-column int table once; later init calls return at once because stats
 * is already non-null. Every row leaves column 7 at 0, and the last row also leaves column 8 at 0.
 */
public class UnitStatTable {
	public static int[][] stats = null;

	public static void init() {
		// stats doubles as the done flag, so setting it back to null makes the next init rebuild
		// the table.
		if (stats != null) {
			return;
		}
		stats = new int[8][];
		for (int i = 0; i < 8; i++) {
			stats[i] = new int[9];
		}
		// Rows 0 to 6 fill columns 0 to 6 and 8 through a local alias, while row 7 fills only
		// columns 0 to 6.
		int[] tier1 = stats[0];
		tier1[0] = 100;
		tier1[1] = 100;
		tier1[2] = 100;
		tier1[3] = 80;
		tier1[4] = 70;
		tier1[5] = 70;
		tier1[6] = 30;
		tier1[8] = 100;
		int[] tier2 = stats[1];
		tier2[0] = 80;
		tier2[1] = 100;
		tier2[2] = 100;
		tier2[3] = 130;
		tier2[4] = 60;
		tier2[5] = 70;
		tier2[6] = 150;
		tier2[8] = 80;
		int[] tier3 = stats[2];
		tier3[0] = 100;
		tier3[1] = 100;
		tier3[2] = 100;
		tier3[3] = 100;
		tier3[4] = 130;
		tier3[5] = 80;
		tier3[6] = 60;
		tier3[8] = 70;
		int[] tier4 = stats[3];
		tier4[0] = 100;
		tier4[1] = 100;
		tier4[2] = 100;
		tier4[3] = 100;
		tier4[4] = 80;
		tier4[5] = 80;
		tier4[6] = 50;
		tier4[8] = 90;
		int[] tier5 = stats[4];
		tier5[0] = 120;
		tier5[1] = 130;
		tier5[2] = 80;
		tier5[3] = 100;
		tier5[4] = 100;
		tier5[5] = 70;
		tier5[6] = 60;
		tier5[8] = 130;
		int[] tier6 = stats[5];
		tier6[0] = 120;
		tier6[1] = 100;
		tier6[2] = 80;
		tier6[3] = 100;
		tier6[4] = 120;
		tier6[5] = 100;
		tier6[6] = 60;
		tier6[8] = 100;
		int[] tier7 = stats[6];
		tier7[0] = 100;
		tier7[1] = 80;
		tier7[2] = 100;
		tier7[3] = 80;
		tier7[4] = 120;
		tier7[5] = 70;
		tier7[6] = 100;
		tier7[8] = 80;
		int[] tier8 = stats[7];
		tier8[0] = 100;
		tier8[1] = 100;
		tier8[2] = 100;
		tier8[3] = 130;
		tier8[4] = 100;
		tier8[5] = 80;
		tier8[6] = 80;
	}
}
