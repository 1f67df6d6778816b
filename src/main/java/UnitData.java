/*
 * Keeps a shared table of 13 entries, each read once from its own resource, plus a per-entry build
 * queue and upgrade timer that tick() advances. A queued Node counts down its remaining ticks, and
 * at zero its bit moves from mask into flags. Capacity checks count built and queued bits together
 * against the level's slot limit. writeAll and readAll save and restore a subset of the fields, so
 * the entries must be loaded before readAll.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UnitData {

	/**
	 * Queue entry: flag is the single bit being built and remaining the ticks left before tick()
	 * completes it.
	 */
	public class Node {
		int flag;
		int remaining;
		Node next;
	}

	public static final int NONE = -1;

	public static final int ID_ZERO = 0;
	public static final int ID_ONE = 1;

	public int x;
	public int y;
	public int level;
	public int owner;
	public int[] battleNeighbours = new int[4];
	public int[] cursorNeighbours = new int[4];
	public int unlocks;
	public int castleHp;
	public int enemyUnitBits;
	public int startGold;
	public int aiSkipPercent;
	public int upgradeCost;
	public int aiInterval;
	/**
	 * Number of nodes in the queue; addNode, removeNode and tick keep it in step with the list.
	 */
	public int size;
	/**
	 * OR of the queued bits, which hasFlag checks so that a second copy of a bit is not queued.
	 */
	public int mask;
	/**
	 * Built bits 0x01 to 0x10; the 0x10 bit is paired with runeCount, which counts its copies.
	 */
	public int flags;
	public int runeCount;

	public static final int LEVEL_1 = 1;

	public static final int LIMIT_TEN = 10;
	public static final int DELAY_BASE = 29;
	public static final int DELAY_ALT = 37;

	public static final int DELAY_PER_RUNE = 5;

	public static final int TIER_1 = 1;
	public static final int SLOTS_LEVEL_1 = 2;
	public static final int SLOTS_LEVEL_2 = 3;
	public static final int SLOTS_LEVEL_3 = 5;
	public static final int ONE = 1;
	public static final int NO_FLAGS = 0;
	public static final int TIER_2 = 2;
	public static final int TIER_3 = 3;
	public static final int TIER_4 = 4;

	public static final int UNIT_COUNT = 13;

	/**
	 * Indexed 0 to 12; a slot stays null until loadEntry fills it and goes back to null after
	 * clearAll.
	 */
	public static UnitData[] units = new UnitData[UNIT_COUNT];

	/**
	 * Reads a slot only while it is null. A missing resource leaves the slot null, but the entry
	 * is stored before reading, so a failed read keeps a partly filled entry.
	 */
	public static void loadEntry(int p_idx) {
		if (units[p_idx] == null) {
			DataInputStream stream = ResourceLoader.instance.openResource("/data/c/" + p_idx + ".dat");
			if (stream != null) {
				try {
					units[p_idx] = new UnitData();
					// Read order must match the file layout: four ints, four battleNeighbours, four cursorNeighbours,
					// then seven ints, 76 bytes in all.
					units[p_idx].x = stream.readInt();
					units[p_idx].y = stream.readInt();
					units[p_idx].level = stream.readInt();
					units[p_idx].owner = stream.readInt();
					for (int i = 0; i < 4; i++) {
						units[p_idx].battleNeighbours[i] = stream.readInt();
					}
					for (int i = 0; i < 4; i++) {
						units[p_idx].cursorNeighbours[i] = stream.readInt();
					}
					units[p_idx].unlocks = stream.readInt();
					units[p_idx].castleHp = stream.readInt();
					units[p_idx].enemyUnitBits = stream.readInt();
					units[p_idx].startGold = stream.readInt();
					units[p_idx].aiSkipPercent = stream.readInt();
					units[p_idx].upgradeCost = stream.readInt();
					units[p_idx].aiInterval = stream.readInt();
				} catch (IOException e) {
				}
				ResourceLoader.instance.closeQuietly(stream);
			}
		}
	}

	public int rangeBonus() {
		switch (level) {
			case 2:
				return 100;
			case 3:
				return 140;
			case 1:
				return 70;
		}
		return 0;
	}

	/**
	 * Adds a fixed amount per built bit, with 0x10 scaled by runeCount, e.g. flags 0x11 with 2
	 * runes gives 37 + 46 = 83.
	 */
	public int flagCost() {
		int total = 0;
		if ((flags & 0x01) != 0) total += 37;
		if ((flags & 0x02) != 0) total += 42;
		if ((flags & 0x04) != 0) total += 40;
		if ((flags & 0x08) != 0) total += 35;
		if ((flags & 0x10) != 0) total += 23 * runeCount;
		return total;
	}

	public static final int FLAG_ONE = 0x01;
	public static final int FLAG_TWO = 0x02;
	public static final int FLAG_FOUR = 0x04;
	public static final int FLAG_EIGHT = 0x08;
	public static final int FLAG_SIXTEEN = 0x10;
	public static final int FLAG_MASK = 0x1F;
	public static final int FLAG_BIT16 = 0x10000;
	public static final int FLAG_BIT17 = 0x20000;
	public static final int FLAG_BIT18 = 0x40000;
	public static final int FLAG_BIT19 = 0x80000;
	public static final int FLAG_BIT20 = 0x100000;
	public static final int FLAG_BIT21 = 0x200000;
	public static final int FLAG_BIT22 = 0x400000;
	public static final int FLAG_EXTRA_ALL = 0x7F0000;

	public static final String BUILDING_FARM = "饲养场";

	public static final String BUILDING_MAGIC = "魔法研究所";

	public static final String BUILDING_TEMPLE = "大教堂";

	public static final String BUILDING_BATTLE = "战斗研究所";

	public static final String BUILDING_GRANARY = "粮仓";

	/**
	 * Expects one bit; a combined mask or an unknown value returns null, and the sibling lookups
	 * return 0 for the same cases.
	 */
	public static String buildingName(int p_type) {
		switch (p_type) {
			case FLAG_EIGHT:
				return BUILDING_BATTLE;
			case FLAG_FOUR:
				return BUILDING_TEMPLE;
			case FLAG_TWO:
				return BUILDING_MAGIC;
			case FLAG_SIXTEEN:
				return BUILDING_GRANARY;
			case FLAG_ONE:
				return BUILDING_FARM;
		}
		return null;
	}

	public static final int TIME_TEMPLE = 400;
	public static final int TIME_BATTLE = 350;
	public static final int TIME_MAGIC = 420;

	public static final int TIME_FARM = 370;

	public static final int TIME_GRANARY = 230;

	public static int timeOf(int p_type) {
		switch (p_type) {
			case FLAG_EIGHT:
				return TIME_BATTLE;
			case FLAG_FOUR:
				return TIME_TEMPLE;
			case FLAG_ONE:
				return TIME_FARM;
			case FLAG_TWO:
				return TIME_MAGIC;
			case FLAG_SIXTEEN:
				return TIME_GRANARY;
		}
		return 0;
	}

	public static final int COST_FARM = 74;

	public static final int COST_GRANARY = 46;

	public static final int COST_MAGIC = 84;

	public static final int COST_TEMPLE = 80;

	public static final int COST_BATTLE = 70;

	public static int costOf(int p_type) {
		switch (p_type) {
			case FLAG_EIGHT:
				return COST_BATTLE;
			case FLAG_TWO:
				return COST_MAGIC;
			case FLAG_FOUR:
				return COST_TEMPLE;
			case FLAG_ONE:
				return COST_FARM;
			case FLAG_SIXTEEN:
				return COST_GRANARY;
		}
		return 0;
	}

	public static final int SIZE_FARM = 2;
	public static final int SIZE_TEMPLE = 2;

	public static final int SIZE_MAGIC = 3;
	public static final int SIZE_BATTLE = 2;

	/**
	 * addNode uses this as a node's starting tick count; the 0x10 bit takes 1.
	 */
	public static int sizeOf(int p_type) {
		switch (p_type) {
			case FLAG_FOUR:
				return SIZE_TEMPLE;
			case FLAG_ONE:
				return SIZE_FARM;
			case FLAG_EIGHT:
				return SIZE_BATTLE;
			case FLAG_SIXTEEN:
				return 1;
			case FLAG_TWO:
				return SIZE_MAGIC;
		}
		return 0;
	}

	/**
	 * Each built bit counts once and each rune counts once more, e.g. flags 0x13 with 2 runes
	 * gives 4.
	 */
	public int slotCount() {
		int count = 0;
		if ((flags & FLAG_FOUR) != 0) ++count;
		if ((flags & FLAG_EIGHT) != 0) ++count;
		if ((flags & FLAG_TWO) != 0) ++count;
		if ((flags & FLAG_ONE) != 0) ++count;
		if ((flags & FLAG_SIXTEEN) != 0) count += runeCount;
		return count;
	}

	/**
	 * Any level other than 1 to 3 gets 0 slots, so isFull is true there whenever the counts are
	 * not negative.
	 */
	public int maxSlots() {
		switch (level) {
			case LEVEL_1:
				return SLOTS_LEVEL_1;
			case 2:
				return SLOTS_LEVEL_2;
			case 3:
				return SLOTS_LEVEL_3;
		}
		return 0;
	}

	public boolean isFull() {
		// Queued nodes take capacity as if built, e.g. level 2 with 2 built and 1 queued is full.
		return slotCount() + size >= maxSlots();
	}

	public boolean isEmpty() {
		return slotCount() + size <= 0;
	}

	public boolean hasFlag(int p_flag) {
		// 0x10 is never reported present, so runes can be built or queued repeatedly; any other
		// bit blocks once it is built or queued.
		return p_flag != FLAG_SIXTEEN && ((mask & p_flag) != 0 || (flags & p_flag) != 0);
	}

	/**
	 * Lists built bits first in the order 0x01, 0x02, 0x04, 0x08, then one 0x10 per rune, then the
	 * queued nodes; e.g. flags 0x05 with one queued 0x08 gives 0x01, 0x04, 0x08, and 0 past the
	 * end.
	 */
	public int flagAt(int p_index) {
		int remaining = p_index;
		if ((flags & FLAG_ONE) != 0) {
			if (remaining == 0) return FLAG_ONE;
			--remaining;
		}
		if ((flags & FLAG_TWO) != 0) {
			if (remaining == 0) return FLAG_TWO;
			--remaining;
		}
		if ((flags & FLAG_FOUR) != 0) {
			if (remaining == 0) return FLAG_FOUR;
			--remaining;
		}
		if ((flags & FLAG_EIGHT) != 0) {
			if (remaining == 0) return FLAG_EIGHT;
			--remaining;
		}
		if ((flags & FLAG_SIXTEEN) != 0) {
			for (int k = 0; k < runeCount; ++k) {
				if (remaining == 0) return FLAG_SIXTEEN;
				--remaining;
			}
		}
		Node node = head;
		while (node != null) {
			if (remaining == 0) {
				return node.flag;
			}
			node = node.next;
			--remaining;
		}
		return 0;
	}

	/**
	 * Appends at the tail so builds finish in queue order. A p_sizeOverride of 0 takes the tick
	 * count from sizeOf, while readAll passes the saved remaining ticks. Returns false when the
	 * node is refused.
	 */
	public boolean addNode(int p_flag, int p_sizeOverride) {
		if (hasFlag(p_flag)) {
			return false;
		}
		if (isFull()) {
			return false;
		}
		Node newNode = new Node();
		newNode.flag = p_flag;
		if (p_sizeOverride == NO_FLAGS) {
			newNode.remaining = sizeOf(p_flag);
		} else {
			newNode.remaining = p_sizeOverride;
		}
		if (tail != null) {
			tail.next = newNode;
			tail = newNode;
		} else {
			head = newNode;
			tail = newNode;
		}
		++size;
		// Recording the bit makes hasFlag reject a duplicate while it is queued.
		mask |= p_flag;
		return true;
	}

	public Node head;
	public Node tail;
	public boolean active;
	public int timer;

	/**
	 * The index counts queue nodes only, not the built bits that flagAt lists first; an index past
	 * the end changes nothing.
	 */
	public void removeNode(int p_index) {
		int remaining = p_index;
		Node prev = null;
		Node node = head;
		while (node != null) {
			if (remaining > 0) {
				prev = node;
				node = node.next;
				--remaining;
				continue;
			}
			--size;
			mask &= ~node.flag;
			if (prev != null) {
				prev.next = node.next;
				if (prev.next == null) {
					tail = prev;
				}
			} else {
				head = node.next;
				if (head == null) {
					tail = null;
				}
			}
			break;
		}
	}

	/**
	 * Each queued node loses one tick. Finished nodes are set through setFlag and unlinked while
	 * prev stays in place, so the walk goes on with the removed node's successor. After that, a
	 * running upgrade counts down and finishes in deactivate.
	 */
	public void tick() {
		Node prev = null;
		Node node = head;
		while (node != null) {
			--node.remaining;
			// <= 0 also completes, on their first tick, nodes restored with zero or negative
			// remaining.
			if (node.remaining <= 0) {
				setFlag(node.flag);
				--size;
				mask &= ~node.flag;
				if (prev != null) {
					prev.next = node.next;
					if (prev.next == null) {
						tail = prev;
					}
				} else {
					head = node.next;
					if (head == null) {
						tail = null;
					}
				}
				node = node.next;
			} else {
				prev = node;
				node = node.next;
			}
		}
		if (active) {
			--timer;
			if (timer <= 0) {
				deactivate();
			}
		}
	}

	/**
	 * Each 0x10 completion adds a rune even when the bit is already set.
	 */
	public void setFlag(int p_flag) {
		if (p_flag == FLAG_SIXTEEN) {
			++runeCount;
			flags |= p_flag;
		} else {
			flags |= p_flag;
		}
	}

	/**
	 * Removes one rune and drops 0x10 only when none remain; with zero runes nothing changes.
	 */
	public void clearFlag(int p_flag) {
		if (p_flag == FLAG_SIXTEEN) {
			if (runeCount > 0) {
				--runeCount;
				if (runeCount == 0) {
					flags &= ~p_flag;
				}
			}
		} else {
			flags &= ~p_flag;
		}
	}

	/**
	 * Levels 1 and 2 have values, and level 3 or any other level gives 0, the same as in sellBase
	 * and stepCount.
	 */
	public int upgradeTime() {
		switch (level) {
			case 1:
				return 600;
			case 2:
				return 850;
		}
		return NO_FLAGS;
	}

	public int sellBase() {
		switch (level) {
			case 1:
				return 200;
			case 2:
				return 300;
		}
		return NO_FLAGS;
	}

	public int stepCount() {
		switch (level) {
			case 1:
				return 3;
			case 2:
				return 4;
		}
		return NO_FLAGS;
	}

	/**
	 * Starts only below level 3 and only when idle. timer comes from stepCount, so level 1 needs 3
	 * tick calls and level 2 needs 4. A level below 1 passes the guard, but the default case
	 * clears active again.
	 */
	public void activate() {
		if (level < 3 && !active) {
			active = true;
			switch (level) {
				case 1:
					timer = stepCount();
					break;
				case 2:
					timer = stepCount();
					break;
				default:
					active = false;
					timer = 0;
					break;
			}
		}
	}

	/**
	 * Finishing promotes the level and takes the new level's build time as castleHp, e.g. level 1
	 * becomes 2 with castleHp 1300.
	 */
	public void deactivate() {
		if (active) {
			switch (level) {
				case 1:
					level = 2;
					break;
				case 2:
					level = 3;
					break;
				// Other levels keep their value, yet castleHp is still reset to their build time
				// below.
				default:
					break;
			}
			active = false;
			timer = 0;
			castleHp = buildTime();
		}
	}

	/**
	 * Cancels a running upgrade without promoting the level or changing castleHp.
	 */
	public void reset() {
		active = false;
		timer = 0;
	}

	/**
	 * Uses DELAY_ALT when p_flag is true and DELAY_BASE otherwise, plus 5 per rune, e.g. 2 runes
	 * and true give 37 + 10 = 47.
	 */
	public int calcDelay(boolean p_flag) {
		int base = DELAY_PER_RUNE * runeCount;
		if (!p_flag) {
			return DELAY_BASE + base;
		}
		return DELAY_ALT + base;
	}

	/**
	 * WaveState.start reads this as the maximum hp.
	 */
	public int buildTime() {
		switch (level) {
			case 1:
				return 1000;
			case 2:
				return 1300;
			case 3:
				return 1800;
		}
		return NO_FLAGS;
	}

	/**
	 * Afterwards readAll and writeAll meet null entries until loadEntry refills them.
	 */
	public static void clearAll() {
		for (int i = 0; i < units.length; i++) {
			units[i] = null;
		}
	}

	/**
	 * Every slot in units must be filled first. The record layout mirrors writeAll(); an
	 * IOException skips to the next entry on the same stream.
	 */
	public static void readAll(DataInputStream stream) {
		for (int i = 0; i < UNIT_COUNT; i++) {
			UnitData entry = units[i];
			try {
				entry.level = stream.readInt();
				entry.owner = stream.readInt();
				entry.unlocks = stream.readInt();
				entry.castleHp = stream.readInt();
				entry.flags = stream.readInt();
				entry.runeCount = stream.readInt();
				int nodeCount = stream.readInt();
				for (int k = 0; k < nodeCount; k++) {
					// Java evaluates arguments left to right, so flag is read before remaining,
					// matching writeAll. Both ints are read even when addNode refuses the node,
					// which keeps the stream aligned.
					entry.addNode(stream.readInt(), stream.readInt());
				}
				entry.active = stream.readBoolean();
				entry.timer = stream.readInt();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes the 13 entries in index order: six ints, then size, a flag and remaining pair per
	 * node, a boolean and timer. A null entry throws NullPointerException, and static values such
	 * as x and y are not saved.
	 */
	public static void writeAll(DataOutputStream stream) throws IOException {
		for (int i = 0; i < UNIT_COUNT; i++) {
			UnitData entry = units[i];
			stream.writeInt(entry.level);
			stream.writeInt(entry.owner);
			stream.writeInt(entry.unlocks);
			stream.writeInt(entry.castleHp);
			stream.writeInt(entry.flags);
			stream.writeInt(entry.runeCount);
			stream.writeInt(entry.size);
			Node node = entry.head;
			while (node != null) {
				stream.writeInt(node.flag);
				stream.writeInt(node.remaining);
				node = node.next;
			}
			stream.writeBoolean(entry.active);
			stream.writeInt(entry.timer);
		}
	}
}
