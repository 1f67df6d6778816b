/*
 * Models one combatant in a five-lane battle, and each update call advances it one tick. Units of
 * both sides share per-lane lists through prevInLane and nextInLane; the movement and targeting
 * code reads prevInLane as the unit ahead for side 0 and nextInLane for side 1. update first runs
 * timed effects, then a state machine. In it the unit picks the first skill whose cooldown is
 * zero, finds targets along its lane or within a circle over neighbouring lanes, and plays the
 * skill animation. On the hit frame it applies the result through applyDamage, addEffect or
 * BattleState; with no skill ready it walks or halts. update reads type, targets, lane and posX,
 * so init and setPosition must run first.
 */
import java.util.Random;

public class Unit {
    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_ATTACKING = 2;
    /**
     * state takes these values: 0 standing, 1 walking a step per tick, 2 playing a skill
     * animation, 3 stunned for stateCountdown ticks, and 4 dying. stateTicks counts ticks spent in
     * the current state.
     */
    public static final int STATE_CODE_0 = 0;
    public static final int STATE_CODE_1 = 1;
    public static final int STATE_CODE_2 = 2;
    public static final int STATE_CODE_3 = 3;
    public static final int STATE_CODE_4 = 4;
    /**
     * Size of targets, and the most units one area skill collects across all lanes.
     */
    public static final int MAX_TARGETS = 5;
    /**
     * stepTimer counts down from this and effectCursor moves when it drops below zero, so the
     * cursor steps every 6 ticks.
     */
    public static final int STEP_INTERVAL = 5;
    public BattleState battle;
    public Unit nextInLane;
    public Unit prevInLane;
    public UnitTable type;
    public int[] skillCooldowns;
    public int side;
    public int lane;
    public int posX;
    public int posY;
    public int screenY;
    public boolean dead;
    public boolean finished;
    /**
     * Set when a walking unit reaches an open slot; kind 1 single hits and kind 7, 8 and 11 hits
     * skip captured units.
     */
    public boolean captured;
    public boolean active;
    public int state;
    public int stateTicks;
    public int stateCountdown;
    public int skillIndex;
    public boolean skillPending;
    public int hp;
    public Unit[] targets;
    public int targetCount;
    /**
     * Effects form a doubly linked list with at most one effect per flag, since addEffect ignores
     * a flag already set in effectFlags. effectCursor points at one of them, or is null once the
     * list is empty.
     */
    public Effect effectHead;
    public Effect effectTail;
    public Effect effectCursor;
    /**
     * Bits of the listed effects. Read here: 0x2 adds 3 to the step and 0x8 cuts it to 60%; 0x20
     * and 0x10 raise and lower the damage this unit deals; 0x40 stops skill choice and walking;
     * 0x80 stops walking. Flag 1 drains hp.
     */
    public int effectFlags;
    public int stepTimer;
    public Random random;

    public Unit(BattleState battle) {
        this.battle = battle;
        active = true;
        state = 0;
        stepTimer = STEP_INTERVAL;
        random = new Random();
    }

    /**
     * skillCooldowns stays null when the type has no levelStats, and the attacking and
     * skill-choice code then must not run for this unit. hp starts at type.maxHp, which the heal
     * also treats as the maximum.
     */
    public boolean init(int side, UnitTable unitType) {
        type = unitType;
        if (type.levelStats != null) {
            int levels = type.levelStats.length;
            skillCooldowns = new int[levels];
            for (int i = 0; i < levels; i++) {
                skillCooldowns[i] = 0;
            }
        }
        targets = new Unit[MAX_TARGETS];
        this.side = side;
        hp = unitType.maxHp;
        return true;
    }

    /**
     * Drops references to the battle, neighbours and tables and empties the effect list; update
     * reads battle and type, so it must not run after this.
     */
    public void release() {
        battle = null;
        prevInLane = null;
        nextInLane = null;
        skillCooldowns = null;
        type = null;
        targets = null;
        clearEffects();
    }

    /**
     * The new effect goes at the tail and the cursor jumps to it, restarting its 6-tick step.
     */
    public void addEffect(int flag) {
        if ((effectFlags & flag) != 0) {
            return;
        }
        Effect effect = new Effect(flag);
        effect.prev = null;
        effect.next = null;
        if (effectTail != null) {
            effect.prev = effectTail;
            effectTail.next = effect;
            effectTail = effect;
        } else {
            effectTail = effect;
            effectHead = effect;
        }
        effectCursor = effect;
        effectFlags |= flag;
        stepTimer = STEP_INTERVAL;
    }

    /**
     * Unlinks effect, which must be in this unit's list, and clears its flag bit. A cursor on it
     * moves to the following effect, else the preceding one.
     */
    public void removeEffect(Effect effect) {
        if (effect.next != null) {
            effect.next.prev = effect.prev;
        }
        if (effect.prev != null) {
            effect.prev.next = effect.next;
        }
        if (effectHead == effect) {
            effectHead = effect.next;
        }
        if (effectTail == effect) {
            effectTail = effect.prev;
        }
        if (effectCursor == effect) {
            effectCursor = effect.next;
            if (effectCursor == null) {
                effectCursor = effect.prev;
            }
            stepTimer = STEP_INTERVAL;
        }
        effectFlags &= ~effect.flag;
    }

    /**
     * Removing the head each time empties the list, leaving the cursor null and the listed flags
     * cleared.
     */
    public void clearEffects() {
        while (effectHead != null) {
            removeEffect(effectHead);
        }
    }

    /**
     * this is the attacker. Scaling reads UnitStatTable.stats by the attacker's damageClass and
     * the target's, with 8 for buildings, as a percentage; the 0x20 and 0x10 changes come from the
     * attacker's own effects. Amount 40 with a table value of 150 gives 60; 0x20 makes it 72, and
     * 0x10 as well gives 72 - 18 = 54.
     */
    public void applyDamage(int amount, boolean scaled, Unit target, int stunTicks) {
        int dmg = amount;
        if (scaled) {
            int defenseType = 8;
            if (target != null) {
                defenseType = target.type.damageClass;
            }
            dmg = dmg * UnitStatTable.stats[type.damageClass][defenseType] / 100;
        }
        if ((effectFlags & 0x20) != 0) {
            dmg += dmg * 20 / 100;
        }
        if ((effectFlags & 0x10) != 0) {
            dmg -= dmg * 25 / 100;
        }
        if (target != null) {
            target.hp -= dmg;
            // A kill only sets dead; the check at the end of the target's own update moves it to
            // state 4. A surviving target with stunTicks > 0 is stunned, even in the middle of a
            // skill.
            if (target.hp <= 0) {
                target.dead = true;
            } else if (stunTicks > 0) {
                target.state = STATE_CODE_3;
                target.stateTicks = 0;
                target.stateCountdown = stunTicks;
            }
        } else {
            WaveState enemyCastle = null;
            // Side 0 hits sides[1]'s buildings and side 1 hits sides[0]'s; hp is their
            // remaining hit points.
            if (side == 0) {
                enemyCastle = battle.sides[1].castle;
            } else {
                enemyCastle = battle.sides[0].castle;
            }
            enemyCastle.hp -= dmg;
            // The phase change happens only while turnState is 1; which phase depends on whether
            // sideIndex equals battle.localSide.
            if (enemyCastle.hp <= 0 && battle.turnState == 1) {
                if (battle.localSide != enemyCastle.sideIndex) {
                    battle.win(false);
                } else {
                    battle.lose(false);
                }
            }
            // The HUD flag marks which side's buildings were hit, on every such hit whatever the
            // remaining hp.
            if (enemyCastle.sideIndex == 0) {
                battle.player.hudFlags |= 0x20;
            } else {
                battle.player.hudFlags |= 0x40;
            }
        }
    }

    public void update() {
        if (finished) {
            return;
        }
        // side 0 measures its walk and reach to sides[1].castle.x and side 1 to sides[0].castle.x,
        // the same buildings applyDamage hits.
        BattleState.Side enemyInfo = battle.sides[0];
        BattleState.Side ownInfo = battle.sides[1];

        if (!dead) {
            // next is read first so the walk survives removal of eff. Each expiry below zero
            // lowers repeats; the effect is removed once repeats is negative, otherwise its timer
            // restarts at period. With repeats 2 it expires three times, so flag 1 costs 6 hp in
            // all.
            for (Effect eff = effectHead; eff != null; ) {
                Effect next = eff.next;
                eff.timer--;
                if (eff.timer < 0) {
                    eff.repeats--;
                    if (eff.flag == 1) {
                        hp -= 2;
                        // A kill by flag 1 enters state 4 at once and returns, skipping the rest
                        // of this tick.
                        if (hp <= 0) {
                            dead = true;
                            state = STATE_CODE_4;
                            stateTicks = 0;
                            return;
                        }
                    }
                    if (eff.repeats < 0) {
                        removeEffect(eff);
                    } else {
                        eff.timer = eff.period;
                    }
                }
                eff = next;
            }
        }

        // The cursor walks the list backwards, wrapping from the head to the tail.
        if (effectCursor != null) {
            stepTimer--;
            if (stepTimer < 0) {
                if (effectCursor.prev != null) {
                    effectCursor = effectCursor.prev;
                } else {
                    effectCursor = effectTail;
                }
                stepTimer = STEP_INTERVAL;
            }
        }

        // Dying lasts 40 ticks, except for unitId 9, which follows its death animation with
        // deathAnim.ticksPerFrame as ticks per frame.
        if (state == STATE_CODE_4) {
            stateTicks++;
            int totalFrames;
            if (type.deathAnim.frames != null) {
                totalFrames = type.deathAnim.frames.length;
            } else {
                totalFrames = type.deathAnim.frameCount;
            }

            if (type.unitId == 9) {
                // On its last frame unitId 9 deals 25 unscaled damage with a 5-tick stun to every
                // non-dying unit not on side 1 within e.type.radius + 300 of its x. With 4 frames of
                // 3 ticks this is tick 9, and the unit finishes at tick 11.
                if (stateTicks == (totalFrames - 1) * type.deathAnim.ticksPerFrame) {
                    // The scan starts at unitTails[lane], follows nextInLane and skips side-1 and
                    // dying units. It stops at the first checked unit out of range, so units past
                    // it are not checked. The damage goes through this unit's applyDamage and so
                    // picks up its own 0x20 and 0x10 effects.
                    for (Unit e = battle.unitTails[lane]; e != null; e = e.nextInLane) {
                        if (e.side != 1 && e.state != STATE_CODE_4) {
                            int dist = posX - e.posX;
                            if (dist < 0) {
                                dist = -dist;
                            }
                            int maxRange = e.type.radius + 300;
                            dist -= maxRange;
                            if (dist > 0) {
                                break;
                            }
                            applyDamage(25, false, e, 5);
                        }
                    }
                }
                if (stateTicks == totalFrames * type.deathAnim.ticksPerFrame - 1) {
                    finished = true;
                }
            } else if (stateTicks == 40) {
                finished = true;
            }
        } else if (state == STATE_CODE_3) {
            // stunTicks 5 gives five ticks in state 3; cooldowns do not tick while stunned.
            stateTicks++;
            stateCountdown--;
            if (stateCountdown <= 0) {
                state = STATE_CODE_0;
                stateTicks = 0;
            }
        } else if (state == STATE_CODE_2) {
            // The skill lands on animation frame skillAnims[skillIndex].hitFrame, with
            // skillAnims[skillIndex].ticksPerFrame as ticks per frame. That frame lasts a few ticks, so
            // targetCount and skillPending are cleared after the hit to stop it landing twice.
            if ((targetCount > 0 || skillPending)
                    && type.skillAnims[skillIndex].hitFrame == stateTicks / type.skillAnims[skillIndex].ticksPerFrame) {
                UnitTable.LevelStats skill = type.levelStats[skillIndex];
                battle.notifyNearby(posX, type.radius, skill.soundId, false, false);
                if (skill.kind == 1) {
                    if (!skillPending) {
                        // skillPending means the hit goes to the enemy buildings instead of
                        // targets[0]. A target that has died or captured a slot since it was picked
                        // is spared.
                        if (!targets[0].dead && !targets[0].captured) {
                            applyDamage(skill.attack, true, targets[0], 0);
                        }
                    } else {
                        applyDamage(skill.attack, true, null, 0);
                    }
                } else if (skill.kind == 2) {
                    // Kind 2 passes the skill's missionId and targets[0] to battle.queueTask;
                    // targets[0] is null when the skill is aimed at the buildings.
                    battle.queueTask(this, type.levelStats[skillIndex].missionId, side, skillIndex, lane, skillPending,
                            targets[0]);
                } else if (skill.kind == 3) {
                    // Kind 3 heals each target by 30% of its maxHp, at most 40, capped at maxHp:
                    // maxHp 100 heals 30, maxHp 200 heals 40, and hp 190 of 200 becomes 200. Kinds
                    // 3 to 6 do not check dead or captured.
                    for (int i = 0; i < targetCount; i++) {
                        targets[i].addEffect(0x4);
                        int maxHp = targets[i].type.maxHp;
                        int heal = maxHp * 30 / 100;
                        if (heal > 40) {
                            heal = 40;
                        }
                        targets[i].hp += heal;
                        if (targets[i].hp > maxHp) {
                            targets[i].hp = maxHp;
                        }
                    }
                } else if (skill.kind == 4) {
                    // Kinds 4, 5 and 6 add 0x2, 0x20 and 0x10, which change the targets' step and
                    // the damage they deal.
                    for (int i = 0; i < targetCount; i++) {
                        targets[i].addEffect(0x2);
                    }
                } else if (skill.kind == 5) {
                    for (int i = 0; i < targetCount; i++) {
                        targets[i].addEffect(0x20);
                    }
                } else if (skill.kind == 6) {
                    for (int i = 0; i < targetCount; i++) {
                        targets[i].addEffect(0x10);
                    }
                } else if (skill.kind == 10) {
                    // Only targets[0] gets 0x40; until that effect ends it neither picks skills
                    // nor walks. Aimed at the enemy buildings, it holds no one.
                    if (!skillPending) {
                        targets[0].addEffect(0x40);
                    }
                } else if (skill.kind == 7 || skill.kind == 11 || skill.kind == 8) {
                    // Kinds 7, 8 and 11 hit each live, uncaptured target with a 5-tick stun and
                    // call addNode with type 1, 2 or 3 at its x and lane; kind 11 also adds 0x80,
                    // which stops the target walking.
                    for (int i = 0; i < targetCount; i++) {
                        if (!targets[i].dead && !targets[i].captured) {
                            applyDamage(skill.attack, true, targets[i], 5);
                            if (skill.kind == 11) {
                                targets[i].addEffect(0x80);
                            }
                            if (skill.kind == 7) {
                                battle.player.addNode(1, targets[i].posX, targets[i].lane);
                            } else if (skill.kind == 11) {
                                battle.player.addNode(3, targets[i].posX, targets[i].lane);
                            } else if (skill.kind == 8) {
                                battle.player.addNode(2, targets[i].posX, targets[i].lane);
                            }
                        }
                    }
                }
                targetCount = 0;
                targets[0] = null;
                skillPending = false;
                // After a hit the wait is levelStats.cooldown; a skill that finds nothing waits
                // skill.retryTicks instead.
                skillCooldowns[skillIndex] = type.levelStats[skillIndex].cooldown;
            }
            stateTicks++;
            // During the animation the other skills' cooldowns tick down but the running skill's
            // does not, so its cooldown counts only after the animation ends.
            for (int i = 0; i < type.levelStats.length; i++) {
                if (i != skillIndex && skillCooldowns[i] > 0) {
                    skillCooldowns[i]--;
                }
            }
            int totalFrames;
            if (type.skillAnims[skillIndex].frames != null) {
                totalFrames = type.skillAnims[skillIndex].frames.length;
            } else {
                totalFrames = type.skillAnims[skillIndex].frameCount;
            }
            // With hitFrame 2, 3 ticks per frame and 4 frames, the hit lands when stateTicks is 6,
            // and the unit returns to state 0 once stateTicks reaches 12.
            if (totalFrames == stateTicks / type.skillAnims[skillIndex].ticksPerFrame) {
                state = STATE_CODE_0;
                stateTicks = 0;
            }
        } else if ((effectFlags & 0x40) == 0) {
            stateTicks++;
            int chosen = -1;
            if (type.levelStats != null) {
                // The lowest-index skill with cooldown 0 is chosen, and every other positive
                // cooldown ticks down, including those after it. Types without levelStats never
                // choose a skill and only walk or halt.
                for (int s = 0; s < type.levelStats.length; s++) {
                    if (skillCooldowns[s] == 0) {
                        if (chosen == -1) {
                            chosen = s;
                        }
                    } else if (skillCooldowns[s] > 0) {
                        skillCooldowns[s]--;
                    }
                }
            }
            if (chosen == -1) {
                Unit neighbor;
                // With no skill ready, the unit halts or walks by the unit ahead, ally or enemy,
                // or by the enemy buildings when none is ahead.
                if ( side == 0) {
                    neighbor = prevInLane;
                } else {
                    neighbor = nextInLane;
                }
                if (neighbor != null) {
                    int dist;
                    int speed = side == 0 ? neighbor.posX - posX : posX - neighbor.posX;
                    // type.radius is the body radius and type.speed the step length, so the unit
                    // halts when one more step would overlap. Gap 30, radii 10 and 12, step 5
                    // leaves 3, so it walks.
                    int radius = neighbor.type.radius + type.radius + type.speed;
                    dist = speed - radius;
                    if (dist <= 0) {
                        if (state != STATE_CODE_0) {
                            state = STATE_CODE_0;
                            stateTicks = 0;
                        }
                    } else if (state != STATE_CODE_1) {
                        state = STATE_CODE_1;
                        stateTicks = 0;
                    }
                } else {
                    // For side 0 with castle x 3500, posX 3480, radius 10 and step 5, 20 - 15
                    // leaves 5, so it walks.
                    int dist = side == 0 ? ownInfo.castle.x - posX : posX - enemyInfo.castle.x;
                    int radius = type.radius + type.speed;
                    int d = dist - radius;
                    if (d <= 0) {
                        if (state != STATE_CODE_0) {
                            state = STATE_CODE_0;
                            stateTicks = 0;
                        }
                    } else if (state != STATE_CODE_1) {
                        state = STATE_CODE_1;
                        stateTicks = 0;
                    }
                }
            } else {
                // Old targets are cleared before the search. Kinds in neither list below collect
                // nothing, so they never reach state 2 and only wait retryTicks.
                targetCount = 0;
                targets[0] = null;
                skillPending = false;
                UnitTable.LevelStats skill = type.levelStats[chosen];
                // unitId 10 swaps a kind-1 skill for skill 1 with a 10% chance when nextInLane
                // exists; unitId 7 uses skill 2 for kind 8 when prevInLane is null. These indices
                // need that many levelStats entries, and the swapped-in skill's cooldown is not
                // checked.
                if (type.unitId == 10) {
                    if (skill.kind == 1 && nextInLane != null
                            && WarOfMoon.nextPositiveInt(random) % 100 < 10) {
                        chosen = 1;
                        skill = type.levelStats[chosen];
                    }
                } else if (type.unitId == 7 && skill.kind == 8 && prevInLane == null) {
                    chosen = 2;
                    skill = type.levelStats[chosen];
                }

                // Single-target skills scan along the lane. Only the first ally met is checked,
                // for blocking; the first enemy within both radii plus skill.reach becomes
                // targets[0].
                if (skill.kind == 1 || skill.kind == 2 || skill.kind == 10) {
                    // blockedByAlly marks the first ally ahead as within one step. The scan still
                    // goes past that ally, so a blocked unit can hit an enemy within reach beyond
                    // it. An enemy out of reach starts a walk only if the unit is neither walking
                    // nor blocked; otherwise the scan continues.
                    boolean checkUnits = true;
                    boolean blockedByAlly = false;
                    Unit check = this;
                    while (true) {
                        if (side == 0) {
                            check = check.prevInLane;
                        } else {
                            check = check.nextInLane;
                        }
                        if (check == null) {
                            break;
                        }
                        if (check.side == side) {
                            if (checkUnits) {
                                int dist = side == 0 ? check.posX - posX : posX - check.posX;
                                int radius = check.type.radius + type.radius + type.speed;
                                dist -= radius;
                                if (dist <= 0) {
                                    if (state != STATE_CODE_0) { state = STATE_CODE_0;
                                        stateTicks = 0;
                                    }
                                    blockedByAlly = true;
                                }
                                checkUnits = false;
                            }
                        } else {
                            int dist;
                            int radius;
                            dist = side == 0 ? check.posX - posX : posX - check.posX;
                            radius = check.type.radius + type.radius + skill.reach;
                            dist -= radius;
                            if (dist <= 0) {
                                skillPending = false;
                                targets[0] = check;
                                targetCount = 1;
                                state = STATE_CODE_2;
                                stateTicks = 0;
                                break;
                            }
                            if (state != STATE_CODE_1 && !blockedByAlly) {
                                state = STATE_CODE_1;
                                stateTicks = 0;
                                break;
                            }
                        }
                    }
                    // check is null only when the scan ran off the lane without targeting or
                    // starting a walk; the buildings are then tried with skill.reach alone.
                    if (check == null) {
                        int dist = side == 0 ? ownInfo.castle.x - posX : posX - enemyInfo.castle.x;
                        int radius = type.radius + skill.reach;
                        dist -= radius;
                        if (dist <= 0) {
                            skillPending = true;
                            targetCount = 0;
                            state = STATE_CODE_2;
                            stateTicks = 0;
                        } else if (state != STATE_CODE_1 && !blockedByAlly) {
                            state = STATE_CODE_1;
                            stateTicks = 0;
                        }
                    }
                } else if (skill.kind == 3 || skill.kind == 4 || skill.kind == 7 || skill.kind == 8
                        || skill.kind == 5 || skill.kind == 6 || skill.kind == 11) {
                    // Scans this lane and whichever neighbouring lanes lie within 0 to 4, from
                    // unitHeads via prevInLane for side 0 and from unitTails via nextInLane for
                    // side 1.
                    for (int lane2 = lane - 1; lane2 <= lane + 1; lane2++) {
                        if (lane2 < 0 || lane2 >= 5) {
                            continue;
                        }
                        Unit other;
                        if (side == 0) {
                            other = battle.unitHeads[lane2];
                        } else {
                            other = battle.unitTails[lane2];
                        }
                        while (other != null) {
                            // Kinds 3 and 4 stop a lane at the first side-1 unit and kind 5 at
                            // the first side-0 unit; other kinds scan the whole lane.
                            if (skill.kind != 3 && skill.kind != 4) {
                                if (skill.kind == 5 && other.side == 0) {
                                    break;
                                }
                            } else if (other.side == 1) {
                                break;
                            }
                            // Kind 3 skips units at full hp; kinds 7, 8 and 11 skip this unit's
                            // side; kind 6 also skips units at greater x. Nothing here excludes
                            // this unit itself.
                            int check = 1;
                            if (skill.kind == 3) {
                                if (other.hp >= other.type.maxHp) {
                                    check = 0;
                                }
                            } else if (skill.kind == 7 || skill.kind == 11 || skill.kind == 8) {
                                if (other.side == side) {
                                    check = 0;
                                }
                            } else if (skill.kind == 6) {
                                if (other.side == side) {
                                    check = 0;
                                }
                                if (posX - other.posX < 0) {
                                    check = 0;
                                }
                            }
                            // The range test is a circle over posX and posY, so units in
                            // neighbouring lanes count only if close enough in y. With radii 10
                            // and 12 and reach 30 the limit is 52: dx 40 and dy 30 give 2500 <
                            // 2704, a hit.
                            if (check == 1
                                    && (posX - other.posX) * (posX - other.posX) + (posY - other.posY) * (posY - other.posY) < (type.radius
                                            + skill.reach + other.type.radius) * (type.radius + skill.reach + other.type.radius)) {
                                // Once 5 targets are held, the search ends in this lane and in all
                                // later ones.
                                if (targetCount >= MAX_TARGETS) {
                                    break;
                                }
                                targets[targetCount] = other;
                                targetCount++;
                            }
                            if (side == 0) {
                                other = other.prevInLane;
                            } else {
                                other = other.nextInLane;
                            }
                        }
                        if (targetCount >= MAX_TARGETS) {
                            break;
                        }
                    }
                    if (targetCount > 0) {
                        skillPending = false;
                        state = STATE_CODE_2;
                        stateTicks = 0;
                    }
                }
                // A skill that found no target waits skill.retryTicks ticks before it is tried again.
                if (state != STATE_CODE_2) {
                    skillCooldowns[chosen] = skill.retryTicks;
                } else {
                    // skillIndex changes only when a skill starts; the hit and the animation in
                    // state 2 read it.
                    skillIndex = chosen;
                }
            }
            // Walking runs in the same tick as skill choice, so a unit that has just started
            // walking steps at once.
            if (state == STATE_CODE_1) {
                if ((effectFlags & 0x80) != 0) {
                    state = STATE_CODE_0;
                    stateTicks = 0;
                } else {
                    // Step is type.speed, cut to 60% by 0x8, then +3 with 0x2: speed 5 gives 3, or 6
                    // with both.
                    int speed = type.speed;
                    if ((effectFlags & 0x8) != 0) {
                        speed = speed * 60 / 100;
                    }
                    if ((effectFlags & 0x2) != 0) {
                        speed += 3;
                    }
                    // Side 0 moves toward larger x and side 1 toward smaller x.
                    if (side == 0) {
                        posX += speed;
                    } else {
                        posX -= speed;
                    }
                    if (type.capturesSlots && !dead) {
                        // In reversed battles slot x is mirrored about 3600. A slot with remaining
                        // > 0 whose state differs from side goes to battle.updateSlot once the
                        // unit is within type.radius + 1 of it, and the unit is marked captured, which
                        // spares it from skill hits that check that flag.
                        int[] timings = battle.path.slotX[lane];
                        BattleState.SlotState[] slots = battle.slotStates[lane];
                        if (slots != null) {
                            for (int s = 0; s < slots.length; s++) {
                                int spawnTime;
                                if (!battle.reversed) {
                                    spawnTime = timings[s];
                                } else {
                                    spawnTime = 3600 - timings[s];
                                }
                                if (spawnTime > 0 && slots[s].remaining > 0 && slots[s].state != side) {
                                    // The slot distance is measured from the position after this
                                    // tick's step.
                                    int dist = spawnTime - posX;
                                    if (dist < 0) {
                                        dist = -dist;
                                    }
                                    dist -= type.radius;
                                    if (dist < 2) {
                                        battle.updateSlot(side, lane, s);
                                        captured = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A unit that applyDamage marked dead enters state 4 here, at the end of its own update.
        if (state != STATE_CODE_4 && dead) {
            state = STATE_CODE_4;
            stateTicks = 0;
        }
    }

    /**
     * screenY = posY * 8 / 100 + 30 and lanes are 200 units tall: posY 450 gives screenY 66 and
     * lane 2. posY must stay below 1000 for lanes 0 to 4.
     */
    public void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        screenY = this.posY * 8 / 100 + 30;
        lane = this.posY / 200;
    }
}
