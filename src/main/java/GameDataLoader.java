/*
 * Lazily loads unit tables and missions from numbered resource files into static caches, sharing
 * decoded images between them through a third cache keyed by image key. getUnit and getMission
 * take 1-based indexes and call loadUnit or loadMission on a cache miss. Both loaders read their
 * animation records with readSlot. clearCache empties all three caches, so the next lookups reread
 * the files.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameDataLoader {
    //@formatter:off
    public static Image[] images = new Image[0xb2];
    public static UnitTable[] units = new UnitTable[0xe];
    public static UnitStats[] missions = new UnitStats[6];
    //@formatter:on

    public static void clearCache() {
        int i;
        for (i = 0; i < 0xe; ++i) {
            units[i] = null;
        }
        for (i = 0; i < 6; ++i) {
            missions[i] = null;
        }
        for (i = 0; i < 0xb2; ++i) {
            images[i] = null;
        }
        // Asks the VM to collect the released objects now that no cache refers to them.
        System.gc();
    }

    /**
     * Reads one animation record of big-endian ints. A full record is 9 ints plus one per frame
     * entry, so 3 frame entries make 12 ints, or 48 bytes.
     */
    public static void readSlot(Cell slot, DataInputStream dis) throws IOException {
        slot.imageKey = dis.readInt();
        slot.imageOffset = dis.readInt();
        // An imageKey of zero or less marks an empty slot whose record is only these two ints,
        // so reading stops here.
        if (slot.imageKey <= 0) {
            return;
        }
        // imageKey is the image cache key and imageOffset the resource offset, so slots with
        // the same imageKey share the first image loaded. imageKey must be below 178.
        if (images[slot.imageKey] != null) {
            slot.image = images[slot.imageKey];
        } else {
            images[slot.imageKey] = ResourceLoader.loadImage("unitMis", slot.imageOffset);
            slot.image = images[slot.imageKey];
        }
        slot.frameCount = dis.readInt();
        slot.frameWidth = dis.readInt();
        slot.frameHeight = dis.readInt();
        // With a count of zero or less, frames keeps whatever it held before and no entries are
        // read.
        int n2 = dis.readInt();
        if (n2 > 0) {
            slot.frames = new int[n2];
            for (int i = 0; i < slot.frames.length; ++i) {
                slot.frames[i] = dis.readInt();
            }
        }
        slot.ticksPerFrame = dis.readInt();
        slot.originX = dis.readInt();
        slot.originY = dis.readInt();
        slot.hitFrame = dis.readInt();
    }

    public static void loadUnit(int index) {
        DataInputStream dis = ResourceLoader.instance.openResource("/data/unit_" + index + ".dat");
        if (dis != null) {
            try {
                // The level count comes first and sizes the table; the loop below reads one block
                // of eight stats per level.
                int levelCount = dis.readInt();
                UnitTable table = new UnitTable(levelCount);
                table.unitId = dis.readInt();
                table.cost = dis.readInt();
                table.population = dis.readInt();
                table.buildTicks = dis.readInt();
                table.damageClass = dis.readInt();
                table.radius = dis.readInt();
                table.maxHp = dis.readInt();
                table.speed = dis.readInt();
                table.capturesSlots = dis.readBoolean();
                table.markerHeight = dis.readInt();
                table.requiredBits = dis.readInt();
                for (int i = 0; i < table.levelStats.length; i++) {
                    table.levelStats[i].kind = dis.readInt();
                    table.levelStats[i].retryTicks = dis.readInt();
                    table.levelStats[i].attack = dis.readInt();
                    table.levelStats[i].cooldown = dis.readInt();
                    table.levelStats[i].reach = dis.readInt();
                    table.levelStats[i].missionId = dis.readInt();
                    table.levelStats[i].cost = dis.readInt();
                    table.levelStats[i].soundId = dis.readInt();
                }
                // Move, death and then each skill animation follow in this fixed order, which must
                // match the file layout.
                GameDataLoader.readSlot(table.moveAnim, dis);
                GameDataLoader.readSlot(table.deathAnim, dis);
                for (int i = 0; i < table.skillAnims.length; i++) {
                    GameDataLoader.readSlot(table.skillAnims[i], dis);
                }
                // The table is cached only after every read succeeds. After an IOException the
                // entry stays null, getUnit returns null and the next call retries.
                units[index] = table;
            } catch (IOException e) {
            }
            // The stream is closed on both success and failure.
            ResourceLoader.instance.closeQuietly(dis);
        } else {
            System.out.println("dis = null");
        }
    }

    public static void loadMission(int index) {
        DataInputStream dis = ResourceLoader.instance.openResource("/data/mis_" + index + ".dat");
        if (dis != null) {
            try {
                UnitStats mission = new UnitStats();
                mission.kind = dis.readInt();
                mission.reach = dis.readInt();
                mission.speed = dis.readInt();
                mission.lifetime = dis.readInt();
                GameDataLoader.readSlot(mission.attack, dis);
                GameDataLoader.readSlot(mission.defense, dis);
                // As with units, a mission is cached only after both animation records have been
                // read.
                missions[index] = mission;
            } catch (IOException e) {
            }
            ResourceLoader.instance.closeQuietly(dis);
        }
    }

    public static UnitTable getUnit(int index) {
        // Indexes are 1-based: getUnit(1) uses units[0] and /data/unit_0.dat, so valid indexes run
        // from 1 to 14.
        int i = index - 1;
        if (units[i] == null) {
            GameDataLoader.loadUnit(i);
        }
        return units[i];
    }

    public static UnitStats getMission(int index) {
        // Same 1-based mapping, so valid mission indexes run from 1 to 6.
        int i = index - 1;
        if (missions[i] == null) {
            GameDataLoader.loadMission(i);
        }
        return missions[i];
    }
}
