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
        // Drops every cached reference first so the images can be reclaimed.
        System.gc();
    }

    public static void readSlot(Cell slot, DataInputStream dis) throws IOException {
        slot.costGold = dis.readInt();
        slot.buildTime = dis.readInt();
        // A costGold of zero or less marks an empty slot whose record is only these two ints,
        // so reading stops here.
        if (slot.costGold <= 0) {
            return;
        }
        // costGold is the image cache key and buildTime the resource id, so slots with the
        // same costGold share the first image loaded. costGold must be below 178.
        if (images[slot.costGold] != null) {
            slot.image = images[slot.costGold];
        } else {
            images[slot.costGold] = ResourceLoader.loadImage("unitMis", slot.buildTime);
            slot.image = images[slot.costGold];
        }
        slot.level = dis.readInt();
        slot.typeIndex = dis.readInt();
        slot.rewardGold = dis.readInt();
        int n2 = dis.readInt();
        // A count of zero or less leaves frames untouched and reads no values.
        if (n2 > 0) {
            slot.frames = new int[n2];
            for (int i = 0; i < slot.frames.length; ++i) {
                slot.frames[i] = dis.readInt();
            }
        }
        slot.maxCount = dis.readInt();
        slot.count = dis.readInt();
        slot.capacity = dis.readInt();
        slot.damage = dis.readInt();
    }

    public static void loadUnit(int index) {
        DataInputStream dis = ResourceLoader.instance.openResource("/data/unit_" + index + ".dat");
        if (dis != null) {
            try {
                // Fields are read strictly in file order. Any reordering misreads every later
                // value.
                int levelCount = dis.readInt();
                UnitTable table = new UnitTable(levelCount);
                table.unitId = dis.readInt();
                table.cost = dis.readInt();
                table.maxHp = dis.readInt();
                table.hp = dis.readInt();
                table.posX = dis.readInt();
                table.posY = dis.readInt();
                table.row = dis.readInt();
                table.col = dis.readInt();
                table.alive = dis.readBoolean();
                table.turn = dis.readInt();
                table.level = dis.readInt();
                for (int i = 0; i < table.levelStats.length; i++) {
                    table.levelStats[i].level = dis.readInt();
                    table.levelStats[i].speed = dis.readInt();
                    table.levelStats[i].attack = dis.readInt();
                    table.levelStats[i].defense = dis.readInt();
                    table.levelStats[i].hp = dis.readInt();
                    table.levelStats[i].range = dis.readInt();
                    table.levelStats[i].cost = dis.readInt();
                    table.levelStats[i].upkeep = dis.readInt();
                }
                GameDataLoader.readSlot(table.noneStats, dis);
                GameDataLoader.readSlot(table.defaultStats, dis);
                for (int i = 0; i < table.unitStats.length; i++) {
                    GameDataLoader.readSlot(table.unitStats[i], dis);
                }
                // Stored only after a full read, so a failed load leaves null and the next getUnit
                // tries again.
                units[index] = table;
            } catch (IOException e) {
            }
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
                mission.range = dis.readInt();
                mission.cooldown = dis.readInt();
                mission.speed = dis.readInt();
                mission.damage = dis.readInt();
                GameDataLoader.readSlot(mission.attack, dis);
                GameDataLoader.readSlot(mission.defense, dis);
                missions[index] = mission;
            } catch (IOException e) {
            }
            ResourceLoader.instance.closeQuietly(dis);
        }
    }

    public static UnitTable getUnit(int index) {
        // The index is 1-based: getUnit(1) uses slot 0 and reads /data/unit_0.dat. Valid range is
        // 1..14.
        int i = index - 1;
        if (units[i] == null) {
            GameDataLoader.loadUnit(i);
        }
        return units[i];
    }

    public static UnitStats getMission(int index) {
        // The index is 1-based. Valid range is 1..6, and a failed load returns null.
        int i = index - 1;
        if (missions[i] == null) {
            GameDataLoader.loadMission(i);
        }
        return missions[i];
    }
}
