/**
 * A soldier launched by a unit, advanced one step by each update call. In STATE_MOVING it counts
 * down its lifetime, moves posX by stats.speed and strikes its target, or in reverse mode the
 * opposing castle taken from game.sides. In STATE_DONE stepCount runs the end animation until
 * arrived is set, after which update does nothing. prevSibling and nextSibling link it to
 * neighbouring soldiers, and clear drops its object references.
 */
public class Soldier {
    public static final int STATE_MOVING = 1;
    public static final int STATE_DONE = 2;
    public BattleState game;
    public Soldier nextSibling;
    public Soldier prevSibling;
    public Unit from;
    public Unit target;
    public UnitStats stats;
    public int state;
    /**
     * 0 moves toward larger posX; any other value moves toward smaller posX.
     */
    public int direction;
    /**
     * Indexes from.type.levelStats to pick the attack value used for damage; initialize fills it
     * from laneIndex.
     */
    public int skillIndex;
    public int lane;
    public int posX;
    public int posY;
    /**
     * Derived from posY by setPosition.
     */
    public int screenY;
    public int ticks;
    public boolean arrived;
    /**
     * Reset to 0 on each phase change; in the end phase it measures the animation's length.
     */
    public int stepCount;
    /**
     * When true, the soldier heads for the opposing castle instead of a target unit.
     */
    public boolean inReverse;
    
    public Soldier(BattleState owner) {
        game = owner;
        state = 1;
        // Stays -1, meaning no lifetime limit, until initialize copies stats.lifetime.
        ticks = -1;
    }
    
    /**
     * stats.lifetime is the lifetime in updates. A value of -1 disables the limit, and 0 ends
     * movement on the first update. Always returns true.
     */
    public boolean initialize(Unit source, int direction, int laneIndex, UnitStats stats, boolean reverse, Unit target) {
        from = source;
        this.stats = stats;
        this.direction = direction;
        this.skillIndex = laneIndex;
        inReverse = reverse;
        this.target = target;
        ticks = stats.lifetime;
        return true;
    }
    
    public void clear() {
        game = null;
        nextSibling = null;
        prevSibling = null;
        from = null;
        stats = null;
        // Only references are dropped; numeric fields and flags keep their values.
        target = null;
    }
    
    public void update() {
        if(arrived) {
            return;
        }
        // When the shooter or the target has captured a slot or finished, the soldier skips to the
        // end phase.
        if(from.captured || from.finished) {
            state = 2;
            stepCount = 0;
            target = null;
            return;
        }
        // The target may be null here, as it is in reverse mode.
        if(target != null && (target.captured || target.finished)) {
            state = 2;
            stepCount = 0;
            target = null;
            return;
        }
        // Length of the end animation in steps: frame count times ticksPerFrame, so 4 frames
        // with ticksPerFrame 2 give 8. Without an image it ends on the first end-phase update.
        int stepCap;
        if(stats.defense.frames != null) {
            stepCap = stats.defense.frames.length;
        } else {
            stepCap = stats.defense.frameCount;
        }
        
        // The check runs before the increment, so with a cap of 8 arrived is set on the update
        // where stepCount is already 8, which is the ninth end-phase update.
        if(state == STATE_DONE) {
            if(stats.defense.image == null) {
                arrived = true;
            }
            else if(stepCount >= stepCap * stats.defense.ticksPerFrame) {
                arrived = true;
            }
            stepCount++;
        }
        else if(state == STATE_MOVING) { // Movement phase
            // With lifetime 3 the counter goes 2, 1, 0, so the soldier moves on two updates and
            // switches to the end phase on the third without moving.
            if(ticks != -1) {
                ticks--;
                if(ticks <= 0) {
                    state = STATE_DONE;
                    stepCount = 0;
                    target = null;
                    return;
                }
            }
            
            if(!inReverse) {
                int distance = 0;
                // With direction 0 the target is ahead at a larger x.
                if(direction == 0)
                    distance = target.posX - posX;
                else
                    distance = posX - target.posX;
                // The target's type radius plus stats.reach is the reach. With a target at 100,
                // the soldier at 80 and a reach of 15, 5 remains and it keeps moving.
                distance -= (target.type.radius + stats.reach);
                if(distance <= 0) {
                    // A dead target in reach takes no damage, but the soldier still ends, or
                    // chains on if it is special.
                    if(!target.dead) {
                        UnitTable.LevelStats po = from.type.levelStats[skillIndex];
                        int damage = 0;
                        // The special kind passes 5 as the last argument to applyDamage; every
                        // other kind passes 0.
                        if(stats.kind == UnitStats.KIND_SPECIAL) {
                            damage = 5;
                        }
                        from.applyDamage(po.attack, true, target, damage);
                        
                        if(stats.kind == UnitStats.KIND_MAGIC) {
                            target.addEffect(1);
                        }
                        else if(stats.kind == UnitStats.KIND_SIEGE) {
                            target.addEffect(8);
                        }
                    }
                    // The special kind chains to the next unit in the lane, and once the lane runs
                    // out it switches to reverse mode and heads for the castle.
                    if(stats.kind == UnitStats.KIND_SPECIAL) {
                        this.target = this.target.nextInLane;
                        if(this.target == null) {
                            inReverse = true;
                        }
                    } else {
                        state = 2;
                        stepCount = 0;
                        this.target = null;
                    }
                }
            } else {
                WaveState wave = null;
                // Direction 0 aims at side 1's castle; any other direction aims at side 0's.
                if(direction == 0) {
                    wave = game.sides[1].castle;
                } else {
                    wave = game.sides[0].castle;
                }
                if(wave != null) {
                    int dist = 0;
                    if(direction == 0) {
                        dist = wave.x - posX;
                    } else {
                        dist = posX - wave.x;
                    }
                    // Unlike a unit target, the castle adds no radius, only stats.reach.
                    dist -= stats.reach;
                    if(dist <= 0) {
                        UnitTable.LevelStats po = from.type.levelStats[skillIndex];
                        from.applyDamage(po.attack, true, null, 0);
                        state = STATE_DONE;
                        stepCount = 0;
                    }
                }
            }
            // Movement also runs on the update that strikes, so the soldier advances one more step
            // that update.
            if(direction == 0)
                posX += stats.speed;
            else
                posX -= stats.speed;
            stepCount++;
        }
    }
    
    public void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        // With posY 500, screenY is 70 and lane is 2.
        screenY = (posY * 8) / 100 + 30;
        lane = posY / 200;
    }
}
