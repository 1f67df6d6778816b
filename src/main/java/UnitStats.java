/**
 * Describes one kind of soldier: its kind code, reach, speed per update, lifetime in updates, and
 * attack and defense animations. Soldier plays defense as its end animation.
 */
public class UnitStats
{
    /**
     * Soldier compares its stats.kind field against these kinds.
     */
    public static final int KIND_MELEE = 1;
    public static final int KIND_RANGED = 2;
    public static final int KIND_SIEGE = 3;
    public static final int KIND_MAGIC = 4;
    public static final int KIND_SPECIAL = 5;
    public static final int KIND_BUILDING = 6;
    /**
     * Equals the highest kind, KIND_BUILDING.
     */
    public static final int KIND_LAST = 6;
    public static final int KIND_NONE = -1;
    
    public Cell attack;
    public Cell defense;
    public int kind;
    public int reach;
    public int speed;
    public int lifetime;
    
    public UnitStats() {
        attack = new Cell();
        defense = new Cell();
    }
}
