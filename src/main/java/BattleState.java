/**
 * Per-battle state: two sides, five lanes of units kept in doubly linked lists, capturable slots
 * per lane, the battle clock and the turn outcome. turnState is 0 before beginTurn, 1 while
 * running, and 2, 3 or 4 once win, lose or draw has ended it.
 */
public class BattleState
{
    public static final int LANE_COUNT = 5;
    public static final int PRIMARY_MAX = 254;
    public static final int BYTE_MASK = 255;
    /**
     * Lane centres sit at lane * 200 + 100, so lane 0 is at 100 and lane 4 at 900. queueUnit and
     * queueTask write the literal 200.
     */
    public static final int LANE_SPACING = 200;
    public static final int BOARD_TICKS = 3600;
    public static final int MS_PER_SEC = 1000;
    public static final int PHASE_NONE = 0;
    public static final int PHASE_PREP = 1;
    public static final int PHASE_BATTLE = 2;
    /**
     * SIDE_LEFT also serves as the plain value 0 in loop starts and counter resets throughout this
     * class. SIDE_NONE marks a slot that no side holds.
     */
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_NONE = 2;
    /**
     * turnState 2 means won and has no named constant.
     */
    public static final int STATE_LOST = 3;
    public static final int STATE_DRAW = 4;
    /**
     * Ticks that a newly taken slot waits before its first payout. Later payouts reset the
     * cooldown with the literal 10.
     */
    public static final int COOLDOWN_TICKS = 10;
    /**
     * Caps each slot payout. DEFAULT_INCOME + STEP_SIZE, that is 10, is the floor for a
     * non-negative calcIncome result.
     */
    public static final int DEFAULT_INCOME = 8;
    /**
     * Used as the multiplier and divisor in calcIncome and as the number of sides in update's
     * production loop.
     */
    public static final int STEP_SIZE = 2;
    public static final int HALF_PERCENT = 50;
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int MODE_ATTACK = 0;
    public static final int MODE_DEFEND = 1;
    public static final int MODE_MOVE = 2;
    public TutorialScene game;
    public BattleView player;
    public Side[] sides;
    public Side mySide;
    public Side enemySide;
    public boolean reversed;
    /**
     * Updated once per tick, before production, units and slots.
     */
    public AiController scheduler;
    /**
     * For each lane, the two ends of one doubly linked list that holds both sides' live units.
     * Left units enter at the head and right units at the tail, and following prevInLane from the
     * head walks the whole lane to the tail.
     */
    public Unit[] unitHeads;
    public Unit[] unitTails;
    /**
     * For each lane, the most recently added dead unit. Older dead units are reached through
     * prevInLane, and each keeps updating until it reports finished.
     */
    public Unit[] pendingUnits;
    /**
     * For each lane, the newest Soldier. The rest follow through nextSibling.
     */
    public Soldier[] taskHeads;
    public boolean isLocal;
    public int localSide;
    public int mode;
    public SaveData path;
    /**
     * Battle time summed over every running stretch. startTime marks the start of the current
     * stretch.
     */
    public long elapsedMs;
    public long startTime;
    public long nowTime;
    /**
     * Counted in removeFromQueue when a unit dies: queuedDone for local-side units and
     * pendingCount for units of the other side.
     */
    public int queuedDone;
    public int pendingCount;
    /**
     * Net gold the local side has paid for production. tryAddUnit raises it and refundUnit lowers
     * it.
     */
    public int spent;
    public int tickCount;
    public int bonus;
    /**
     * Slot gold paid to the local side.
     */
    public int extraIncome;
    /**
     * Sums half the cost, by integer division, of each dead unit not on the local side.
     */
    public int costSum;
    /**
     * Capture state for each lane and slot, parallel to path.slotX.
     */
    public SlotState[][] slotStates;
    public int phase;
    /**
     * Selected lane, 0 to 4, used for production and refunds. init starts it at the middle lane,
     * 2.
     */
    public int cursor;
    public int turnState;
    public boolean attacking;
    public boolean timerPaused;
    public boolean needsUpdate;
    private static final int COST_PERCENT = 70;
    
    public BattleState(TutorialScene game) {
        this.game = game;
    }
    
    public void setPlayer(BattleView player) {
        this.player = player;
    }
    
    /**
     * setPlayer must run first, because path is read from player.stage. MODE_ATTACK sets the
     * local flag only for the left side, MODE_DEFEND only for the right, and MODE_MOVE for
     * neither.
     */
    public void init(boolean isLocal, int localSide, int leftRace, int rightRace, int mode, GameData data) {
        unitHeads = new Unit[LANE_COUNT];
        unitTails = new Unit[LANE_COUNT];
        pendingUnits = new Unit[LANE_COUNT];
        taskHeads = new Soldier[LANE_COUNT];
        boolean firstLocal = false;
        boolean secondLocal = false;
        if (mode == MODE_ATTACK) {
            firstLocal = true;
        }
        else if (mode == MODE_DEFEND) {
            secondLocal = true;
        }
        sides = new Side[2];
        sides[SIDE_LEFT] = new Side(this, SIDE_LEFT, leftRace, firstLocal);
        sides[SIDE_RIGHT] = new Side(this, SIDE_RIGHT, rightRace, secondLocal);
        // localSide picks which board side is mine. It is separate from the mode-based local flags
        // passed to each Side.
        if (localSide == SIDE_LEFT) {
            mySide = sides[SIDE_LEFT];
            enemySide = sides[SIDE_RIGHT];
        }
        else {
            mySide = sides[SIDE_RIGHT];
            enemySide = sides[SIDE_LEFT];
        }
        this.isLocal = isLocal;
        this.localSide = localSide;
        this.mode = mode;
        reversed = false;
        // Both branches set reversed exactly when leftRace is greater than rightRace.
        if (mode == MODE_DEFEND) {
            if (rightRace < leftRace) {
                reversed = true;
            }
        }
        else if (leftRace > rightRace) {
            reversed = true;
        }
        path = player.stage;
        phase = PHASE_NONE;
        cursor = 2;
        turnState = 0;
        attacking = false;
        timerPaused = false;
        needsUpdate = false;
        // The local side starts with the stock from data, and the other side with its race's
        // startGold.
        mySide.gold = data.stock;
        enemySide.gold = UnitData.units[enemySide.side].startGold;
        slotStates = new SlotState[LANE_COUNT][];
        // Lanes whose slotX is null or empty keep a null slot array, and update skips them.
        for (int lane = SIDE_LEFT; lane < LANE_COUNT; ++lane) {
            if (path.slotX[lane] != null) {
                final int length = path.slotX[lane].length;
                if (length > 0) {
                    slotStates[lane] = new SlotState[length];
                    for (int slot = SIDE_LEFT; slot < length; ++slot) {
                        slotStates[lane][slot] = new SlotState();
                        slotStates[lane][slot].state = SIDE_NONE;
                        slotStates[lane][slot].cooldown = SIDE_LEFT;
                        // Each slot's gold pool comes from path.slotGold, which needs at least as
                        // many entries per lane as slotX.
                        slotStates[lane][slot].remaining = path.slotGold[lane][slot];
                    }
                }
            }
        }
        pendingCount = SIDE_LEFT;
        queuedDone = SIDE_LEFT;
        spent = SIDE_LEFT;
        tickCount = SIDE_LEFT;
        bonus = SIDE_LEFT;
        extraIncome = SIDE_LEFT;
        costSum = SIDE_LEFT;
        // Created last, after sides and slots exist.
        scheduler = new AiController(this);
    }
    
    /**
     * Plays the sound only when x lies in [scrollX - margin, scrollX + 1770 + margin). Example:
     * scrollX 0 and margin 100 accept x from -100 up to 1869.
     */
    public void notifyNearby(final int x, final int margin, final int soundId, final boolean looping, final boolean force) {
        if (x < player.scrollX - margin || x >= player.scrollX + 1770 + margin) {
            return;
        }
        MidiPlayer.INSTANCE.playSound(soundId, looping, force);
    }

    /**
     * Sets turnState to 1, which update, handleInput and win, lose and draw all require.
     */
    public void beginTurn() {
        phase = PHASE_BATTLE;
        turnState = 1;
        elapsedMs = 0L;
        startTime = System.currentTimeMillis();
    }

    /**
     * Adds the time since startTime without moving startTime, so a second call before startTime is
     * reset would count the same span twice. pauseTimer's guard and resumeTimer's reset keep each
     * span counted once.
     */
    public void accumulateTime() {
        nowTime = System.currentTimeMillis();
        elapsedMs += nowTime - startTime;
    }

    public void pauseTimer() {
        if (!timerPaused) {
            accumulateTime();
            timerPaused = true;
        }
    }

    public void resumeTimer() {
        if (timerPaused) {
            startTime = System.currentTimeMillis();
            timerPaused = false;
        }
        // Set even when the timer was not paused.
        player.hudFlags = 127;
    }

    /**
     * Example: extraIncome 40, bonus 10 and spent 30 give 20 while the turn is not won. After a
     * win, queue cost and upkeep are added first.
     */
    public int calcPending() {
        int total = extraIncome + bonus;
        // Queue cost and upkeep count only after win has set turnState to 2.
        if (turnState == 2) {
            total = total + sumQueueCost() + calcUpkeep();
        }
        return total - spent;
    }

    public void commitTurn() {
        // Pausing and then resuming folds the running stretch into elapsedMs. No tick runs
        // afterwards, because turnState is no longer 1.
        pauseTimer();
        resumeTimer();
        // Population is clamped at zero because removals and refunds subtract from it.
        if (sides[SIDE_LEFT].population < SIDE_LEFT) {
            sides[SIDE_LEFT].population = SIDE_LEFT;
        }
        if (sides[SIDE_RIGHT].population < SIDE_LEFT) {
            sides[SIDE_RIGHT].population = SIDE_LEFT;
        }
        // Outcome counters and rating change only in local games, but the profile is saved in
        // every case.
        if (isLocal) {
            if (turnState == 2) {
                if (localSide == SIDE_LEFT) {
                    Profile.INSTANCE.leftWins++;
                }
                else if (localSide == SIDE_RIGHT) {
                    Profile.INSTANCE.rightWins++;
                }
            }
            else if (turnState == STATE_LOST) {
                if (localSide == SIDE_LEFT) {
                    Profile.INSTANCE.leftLosses++;
                }
                else if (localSide == SIDE_RIGHT) {
                    Profile.INSTANCE.rightLosses++;
                }
            }
            else if (turnState == STATE_DRAW) {
                if (localSide == SIDE_LEFT) {
                    Profile.INSTANCE.leftDraws++;
                }
                else if (localSide == SIDE_RIGHT) {
                    Profile.INSTANCE.rightDraws++;
                }
            }
            Profile.INSTANCE.rating += calcIncome();
        }
        Profile.INSTANCE.save();
        player.frameCount = SIDE_LEFT;
        // Makes the next update call player.prepareResult once.
        needsUpdate = true;
    }

    public void win(final boolean attacking) {
        // win, lose and draw act only while turnState is 1, so the first one to fire decides
        // the outcome and later calls are ignored.
        if (turnState == 1) {
            this.attacking = attacking;
            turnState = 2;
            commitTurn();
        }
    }
    
    public void lose(final boolean attacking) {
        if (turnState == 1) {
            this.attacking = attacking;
            turnState = STATE_LOST;
            commitTurn();
        }
    }

    public void draw() {
        if (turnState == 1) {
            turnState = STATE_DRAW;
            commitTurn();
        }
    }

    /**
     * A neutral slot is taken by newState with cooldown 10. A slot held by the other side drops
     * back to neutral, so a takeover needs two calls. A slot already held by newState is left
     * unchanged.
     */
    public void updateSlot(final int newState, final int lane, final int slot) {
        if (slotStates[lane][slot].state == SIDE_NONE) {
            slotStates[lane][slot].state = newState;
            slotStates[lane][slot].cooldown = COOLDOWN_TICKS;
        }
        else if (slotStates[lane][slot].state != newState) {
            slotStates[lane][slot].state = SIDE_NONE;
            slotStates[lane][slot].cooldown = SIDE_LEFT;
        }
    }

    public int getState() {
        return phase;
    }

    /**
     * Each live local unit and each queued local unit adds 70% of its cost by integer division.
     * Example: cost 15 adds 1050 / 100 = 10.
     */
    public int sumQueueCost() {
        int sum = SIDE_LEFT;
        for (int lane = SIDE_LEFT; lane < LANE_COUNT; ++lane) {
            for (Unit unit = unitHeads[lane]; unit != null; unit = unit.prevInLane) {
                if (unit.side == localSide && !unit.dead) {
                    sum += unit.type.cost * COST_PERCENT / 100;
                }
            }
            if (mySide.queued[lane] != 0) {
                sum += GameDataLoader.getUnit(mySide.queued[lane]).cost * COST_PERCENT / 100;
            }
        }
        return sum;
    }

    /**
     * Example win with pendingCount 3, queuedDone 2 and extraIncome 2500: diff = 3*2 - 2 = 4,
     * income = 4/2 + 2 = 4, raised to the floor of 10. Example loss with the same values: diff =
     * 2*2 - 3 = 1, income = 0 + 2 = 2, result -(1 + 5) = -6. A draw gives -(income/3 + 3).
     */
    public int calcIncome() {
        final long seconds = elapsedMs / 1000L;
        int diff;
        if (turnState == STATE_LOST || turnState == STATE_DRAW) {
            diff = queuedDone * STEP_SIZE - pendingCount;
        }
        else {
            diff = pendingCount * STEP_SIZE - queuedDone;
        }
        int income = ((diff < 0) ? 0 : diff) / STEP_SIZE + extraIncome / 1000;
        if (turnState == STATE_LOST) {
            return -(income / STEP_SIZE + 5);
        }
        if (turnState == STATE_DRAW) {
            return -(income / 3 + 3);
        }
        if (income < DEFAULT_INCOME + STEP_SIZE) {
            income = DEFAULT_INCOME + STEP_SIZE;
        }
        return income;
    }
    
    /**
     * Example: costSum 300 and race level 3 give 300 / 3 = 100, plus pendingCount + queuedDone.
     */
    public int calcUpkeep() {
        return costSum / (6 - UnitData.units[mySide.side].level) + (pendingCount + queuedDone);
    }
    
    public void update() {
        // update returns unless game.loaded is set.
        if (!game.loaded) {
            return;
        }
        if (timerPaused) {
            return;
        }
        if (turnState != 1) {
            if (needsUpdate) {
                player.prepareResult();
                needsUpdate = false;
            }
            return;
        }
        // Order per tick: AI, production timers, army ticks, then per lane dead units, live units
        // and tasks, then slot payouts, and last the end checks.
        ++tickCount;
        scheduler.update();
        int allClear = 1;
        // Iterates both sides. When a lane's timer has run out, cancelUnit tries to spawn the
        // unit. If the entrance is blocked, queued stays set and the attempt repeats every tick.
        for (int side = SIDE_LEFT; side < STEP_SIZE; ++side) {
            final Side s = sides[side];
            for (int lane = SIDE_LEFT; lane < LANE_COUNT; ++lane) {
                if (s.queued[lane] != 0) {
                    if (s.timers[lane] <= 0) {
                        cancelUnit(s.queued[lane], s.index, lane);
                    }
                    else {
                        --s.timers[lane];
                        if (phase == PHASE_BATTLE && localSide == s.index && cursor == lane) {
                            player.hudFlags |= 0x10;
                        }
                    }
                }
            }
        }
        sides[SIDE_LEFT].army.tick();
        sides[SIDE_RIGHT].army.tick();
        for (int lane = SIDE_LEFT; lane < LANE_COUNT; ++lane) {
            Unit nextPending;
            // The next link is read before detach or update.
            for (Unit pending = pendingUnits[lane]; pending != null; pending = nextPending) {
                if (pending.finished) {
                    nextPending = pending.prevInLane;
                    detach(pending);
                }
                else {
                    pending.update();
                    nextPending = pending.prevInLane;
                }
            }
            Unit nextUnit;
            // nextUnit is read before removeFromQueue, because that call clears the unit's links.
            for (Unit u = unitHeads[lane]; u != null; u = nextUnit) {
                // Units that captured a slot leave the lane. Dead units move to the pending list so
                // they keep updating until finished.
                if (u.captured) {
                    nextUnit = u.prevInLane;
                    removeFromQueue(u, false);
                }
                else if (u.dead) {
                    nextUnit = u.prevInLane;
                    removeFromQueue(u, true);
                }
                else {
                    u.update();
                    nextUnit = u.prevInLane;
                }
            }
            Soldier nextTask;
            // nextTask is read before removeTask unlinks the task.
            for (Soldier task = taskHeads[lane]; task != null; task = nextTask) {
                if (task.arrived) {
                    nextTask = task.nextSibling;
                    removeTask(task);
                }
                else {
                    task.update();
                    nextTask = task.nextSibling;
                }
            }
        }
        for (int lane = SIDE_LEFT; lane < LANE_COUNT; ++lane) {
            final SlotState[] slots = slotStates[lane];
            if (slots != null) {
                for (int s = SIDE_LEFT; s < slots.length; ++s) {
                    final int state = slots[s].state;
                    if (state == enemySide.index) {
                        // Any slot held by the enemy blocks the non-local win check below.
                        allClear = 0;
                    }
                    if (state != SIDE_NONE) {
                        --slots[s].cooldown;
                        if (slots[s].cooldown <= 0) {
                            // A payout is 8, or the remaining gold when less. Example: a 20-gold
                            // slot pays 8, then 8, then 4, and then becomes neutral.
                            int amount = DEFAULT_INCOME;
                            if (slots[s].remaining < DEFAULT_INCOME) {
                                amount = slots[s].remaining;
                            }
                            if (isLocal && state != localSide) {
                                // In local games a side other than the local one gets rating-based
                                // extra gold, by integer division truncated toward zero. Example:
                                // BASE_RATING + 500 adds 2, and BASE_RATING - 300 adds -1.
                                amount += (Profile.INSTANCE.rating - Profile.BASE_RATING) / 250;
                            }
                            sides[state].gold += amount;
                            slots[s].remaining -= amount;
                            if (localSide == state) {
                                extraIncome += amount;
                                player.hudFlags |= 2;
                            }
                            // An exhausted slot turns neutral. The rating adjustment can push
                            // remaining below zero, which also ends the slot.
                            if (slots[s].remaining <= 0) {
                                slots[s].state = SIDE_NONE;
                            }
                            else {
                                slots[s].cooldown = 10;
                            }
                        }
                    }
                }
            }
        }
        // Checked before the win test, so once a draw fires turnState is 4 and the win call is
        // ignored.
        if (mySide.unitCount == 0 && enemySide.unitCount == 0 && mySide.gold < 100 && enemySide.gold < 100) {
            draw();
        }
        // In non-local games the local side wins when the enemy holds no slot, has under 150 gold
        // and has no units, while the local side has at least one unit.
        if (!isLocal && allClear == 1 && enemySide.gold < 150 && enemySide.unitCount <= 0 && mySide.unitCount > 0) {
            win(true);
        }
    }
    
    /**
     * Undoes tryAddUnit's charges for the unit queued in the lane: population, gold, unit count
     * and, for the local side, spent. Returns false when the lane has nothing queued.
     */
    public boolean refundUnit(final int side, final int lane) {
        final Side s = sides[side];
        if (s.queued[lane] != 0) {
            final UnitTable info = GameDataLoader.getUnit(s.queued[lane]);
            s.population -= info.population;
            s.gold += info.cost;
            --s.unitCount;
            s.queued[lane] = 0;
            if (localSide == side) {
                spent -= info.cost;
                player.hudFlags |= 1;
                player.hudFlags |= 0x10;
                player.hudFlags |= 2;
                player.hudFlags |= 4;
            }
            return true;
        }
        return false;
    }

    /**
     * Each side queues at most one unit per lane. The checks run in order: lane free, required
     * bits (non-local games only), population cap from calcDelay, then gold. Only the local side
     * gets a message on failure.
     */
    public boolean tryAddUnit(final int unitId, final int side, final int lane) {
        final Side s = sides[side];
        final UnitTable info = GameDataLoader.getUnit(unitId);
        final UnitData race = UnitData.units[s.side];
        if (s.queued[lane] == 0) {
            if (!isLocal) {
                if (side == SIDE_LEFT) {
                    // In non-local games, every bit of info.requiredBits must be present in the race's
                    // flags (left side) or enemyUnitBits (right side).
                    if ((race.flags & info.requiredBits) != info.requiredBits) {
                        if (side == localSide) {
                            player.message = "\u9700\u8981\u5efa\u7b51\u7269";
                            player.messageTimer = 10;
                        }
                        return false;
                    }
                }
                else if ((race.enemyUnitBits & info.requiredBits) != info.requiredBits) {
                    return false;
                }
            }
            // Example: population 8, a unit needing 3 and a cap of 10 give 11 > 10, so it is
            // rejected.
            if (s.population + info.population > race.calcDelay(isLocal)) {
                if (side == localSide) {
                    player.message = "\u4eba\u53e3\u8d85\u6807";
                    player.messageTimer = 10;
                }
                return false;
            }
            if (s.gold < info.cost) {
                if (side == localSide) {
                    player.message = "\u9ec4\u91d1\u4e0d\u8db3";
                    player.messageTimer = 10;
                }
                return false;
            }
            s.population += info.population;
            s.gold -= info.cost;
            ++s.unitCount;
            if (localSide == side) {
                spent += info.cost;
                player.hudFlags |= 2;
                player.hudFlags |= 4;
            }
            s.queued[lane] = unitId;
            // The production time in ticks comes from info.buildTicks; update counts it down.
            s.timers[lane] = info.buildTicks;
            if (phase == PHASE_BATTLE && lane == cursor && localSide == side) {
                player.hudFlags |= 1;
            }
            return true;
        }

        if (side == localSide) {
            player.message = "\u751f\u4ea7\u4e2d";
            player.messageTimer = 10;
        }

        return false;
    }
    
    /**
     * Spawns the queued unit through queueUnit and clears the lane's queue only on success. On
     * failure nothing changes.
     */
    public void cancelUnit(final int unitId, final int side, final int lane) {
        if (queueUnit(unitId, side, lane)) {
            sides[side].queued[lane] = 0;
            if (phase == PHASE_BATTLE && lane == cursor && localSide == side) {
                player.hudFlags |= 1;
                player.hudFlags |= 0x10;
            }
            if (localSide == side) {
                if (side == SIDE_LEFT) {
                    // The sound plays only when the view sits at scrollX 0 for the left side or
                    // 1830 for the right.
                    if (player.scrollX == 0) {
                        MidiPlayer.INSTANCE.playSound(5, true, true);
                    }
                }
                else if (player.scrollX == 1830) {
                    MidiPlayer.INSTANCE.playSound(5, true, true);
                }
            }
            // During the tutorial's choose stage, a spawn advances the tutorial.
            if (game.stage == TutorialScene.STAGE_CHOOSE) {
                game.startStage(1);
            }
        }
    }
    
    // Spawns a unit at its side's base; fails while the lane entrance is still occupied.
    public boolean queueUnit(final int unitId, final int side, final int lane) {
        final UnitTable info = GameDataLoader.getUnit(unitId);
        // Example of the entrance check below: a left head at posX 500, with both radii 20, leaves
        // 500 - 450 - 40 = 10 and is allowed. At posX 480 the gap is -10 and the spawn is refused.
        final int spawnX = (side == SIDE_LEFT) ? 450 : 3149;
        switch (side) {
            case SIDE_LEFT: {
                // The gap between the spawn point and the nearest unit, less both units' radius,
                // must not be negative.
                if (unitHeads[lane] != null && unitHeads[lane].posX - spawnX - unitHeads[lane].type.radius - info.radius < 0) {
                    return false;
                }
                break;
            }
            case SIDE_RIGHT: {
                if (unitTails[lane] != null && spawnX - unitTails[lane].posX - unitTails[lane].type.radius - info.radius < 0) {
                    return false;
                }
                break;
            }
        }
        final Unit unit = new Unit(this);
        unit.init(side, info);
        switch (side) {
            case SIDE_LEFT: {
                // The new left unit becomes the head, and the old head's nextInLane points to it.
                if (unitHeads[lane] != null) {
                    unitHeads[lane].nextInLane = unit;
                    unit.prevInLane = unitHeads[lane];
                    unitHeads[lane] = unit;
                    break;
                }
                unitHeads[lane] = unit;
                unitTails[lane] = unit;
                break;
            }
                
            case SIDE_RIGHT: {
                // The new right unit becomes the tail, and the old tail's prevInLane points to it.
                if (unitTails[lane] != null) {
                    unitTails[lane].prevInLane = unit;
                    unit.nextInLane = unitTails[lane];
                    unitTails[lane] = unit;
                    break;
                }
                unitHeads[lane] = unit;
                unitTails[lane] = unit;
                break;
            }
        }
        // y is the lane centre. Example: lane 2 gives 500.
        unit.setPosition(spawnX, lane * 200 + 100);
        return true;
    }
    
    /**
     * flag is true for deaths: the unit moves to the pending list and the death counters change.
     * Captured units pass false and are only dropped from the lane. Population and unit count fall
     * in both cases.
     */
    public void removeFromQueue(final Unit unit, final boolean flag) {
        if (unit.prevInLane != null) {
            unit.prevInLane.nextInLane = unit.nextInLane;
        }
        if (unit.nextInLane != null) {
            unit.nextInLane.prevInLane = unit.prevInLane;
        }
        // Head and tail move inward when the removed unit sat at an end. An emptied lane ends with
        // both set to null.
        if (unitHeads[unit.lane] == unit) {
            unitHeads[unit.lane] = unit.prevInLane;
        }
        if (unitTails[unit.lane] == unit) {
            unitTails[unit.lane] = unit.nextInLane;
        }
        // Links are cleared before any pending push, so the unit sits in the pending list only.
        unit.prevInLane = null;
        unit.nextInLane = null;
        if (flag) {
            if (pendingUnits[unit.lane] != null) {
                pendingUnits[unit.lane].nextInLane = unit;
                unit.prevInLane = pendingUnits[unit.lane];
                pendingUnits[unit.lane] = unit;
            }
            else {
                pendingUnits[unit.lane] = unit;
            }
        }
        final Side s = sides[unit.side];
        s.population -= unit.type.population;
        --s.unitCount;
        if (localSide == unit.side) {
            player.hudFlags |= 4;
        }
        if (flag) {
            if (unit.side == localSide) {
                ++queuedDone;
            }
            else {
                ++pendingCount;
                costSum += unit.type.cost * HALF_PERCENT / 100;
            }
        }
    }
    
    /**
     * Unlinks a finished unit from the pending list, moves pendingUnits to the older neighbour
     * when needed, then releases it.
     */
    public void detach(final Unit unit) {
        if (unit.prevInLane != null) {
            unit.prevInLane.nextInLane = unit.nextInLane;
        }
        if (unit.nextInLane != null) {
            unit.nextInLane.prevInLane = unit.prevInLane;
        }
        if (pendingUnits[unit.lane] == unit) {
            pendingUnits[unit.lane] = unit.prevInLane;
        }
        unit.release();
    }
    
    /**
     * Prepends a new Soldier to the lane's task list and places it at the unit's x on the lane
     * centre.
     */
    public void queueTask(final Unit unit, final int missionId, final int direction, final int skillIndex, final int lane, final boolean flag, final Unit target) {
        final Soldier soldier = new Soldier(this);
        soldier.initialize(unit, direction, skillIndex, GameDataLoader.getMission(missionId), flag, target);
        if (taskHeads[lane] != null) {
            taskHeads[lane].prevSibling = soldier;
            soldier.nextSibling = taskHeads[lane];
            taskHeads[lane] = soldier;
        }
        else {
            taskHeads[lane] = soldier;
        }
        soldier.setPosition(unit.posX, lane * 200 + 100);
    }
    
    public void removeTask(final Soldier soldier) {
        if (soldier.nextSibling != null) {
            soldier.nextSibling.prevSibling = soldier.prevSibling;
        }
        if (soldier.prevSibling != null) {
            soldier.prevSibling.nextSibling = soldier.nextSibling;
        }
        // The head is found through soldier.lane, which must therefore equal the lane the
        // task was queued on.
        if (taskHeads[soldier.lane] == soldier) {
            taskHeads[soldier.lane] = soldier.nextSibling;
        }
        soldier.clear();
    }
    
    // Keys 1-7 select unit ids 1-7 on the left side and 8-14 on the right side.
    private void handleKey(final int key) {
        if (phase == PHASE_BATTLE) {
            int unitId;
            if (localSide == SIDE_LEFT) {
                unitId = key;
            }
            else {
                // Example: key 3 on the right side gives unit id 10.
                unitId = key - 1 + 8;
            }
            if (unitId >= 1 && unitId <= 14 && this.tryAddUnit(unitId, localSide, cursor) && game.stage == TutorialScene.STAGE_CHOOSE) {
                // During the tutorial's choose stage, a successful order sets game.waiting.
                game.waiting = true;
            }
        }
    }
    
    /**
     * In battle phase this refunds the cursor lane. In prep phase it resets a charging army to
     * ready with its counters cleared.
     */
    private void handleAction() {
        if (phase == PHASE_BATTLE) {
            if (this.refundUnit(localSide, cursor) && game.stage == TutorialScene.STAGE_CHOOSE) {
                game.waiting = false;
            }
        }
        else if (phase == PHASE_PREP && mySide.army.state == Spell.STATE_CHARGING) {
            mySide.army.state = Spell.STATE_READY;
            mySide.army.stateTicks = SIDE_LEFT;
            mySide.army.charge = SIDE_LEFT;
            player.hudFlags |= 0x10;
        }
    }
    
    /**
     * Tutorial stage 0 only resets stepCounter. Stage 1 restarts stage 1 and then still toggles.
     * phase flips between prep and battle unless it is PHASE_NONE, and leaving prep cancels a
     * charge.
     */
    private void toggleMode() {
        if (game.stage == 0) {
            game.stepCounter = SIDE_LEFT;
            return;
        }
        if (game.stage == 1) {
            game.startStage(1);
        }
        if (phase != 0) {
            if (phase == PHASE_PREP) {
                if (mySide.army.state == Spell.STATE_CHARGING) {
                    mySide.army.state = Spell.STATE_READY;
                    mySide.army.stateTicks = SIDE_LEFT;
                    mySide.army.charge = SIDE_LEFT;
                }
                phase = PHASE_BATTLE;
            }
            else {
                phase = PHASE_PREP;
            }
            player.hudFlags |= 1;
            player.hudFlags |= 0x10;
        }
    }
    
    private void moveLeft() {
        if (phase == PHASE_PREP) {
            // In prep phase the arrows change the army state, bounded by place above 0 or below
            // 20. In battle phase they move the cursor within lanes 0 to 4.
            if (mySide.army.state == Spell.STATE_READY && mySide.army.place > 0) {
                mySide.army.state = Spell.STATE_UP;
                player.hudFlags |= 1;
            }
        }
        else if (phase == PHASE_BATTLE && cursor > 0) {
            player.hudFlags |= 1;
            player.hudFlags |= 0x10;
            --cursor;
        }
    }
    
    private void moveRight() {
        if (phase == PHASE_PREP) {
            if (mySide.army.state == Spell.STATE_READY && mySide.army.place < 20) {
                mySide.army.state = Spell.STATE_DOWN;
                player.hudFlags |= 1;
            }
        }
        else if (phase == PHASE_BATTLE && cursor < 4) {
            player.hudFlags |= 1;
            player.hudFlags |= 0x10;
            ++cursor;
        }
    }
    
    /**
     * In prep phase this starts a charge from ready when not flying, or moves a charging army to
     * cooldown.
     */
    private void handleCollect() {
        if (phase == PHASE_PREP) {
            if (mySide.army.state == Spell.STATE_READY && !mySide.army.flying) {
                mySide.army.beginCharge();
            }
            else if (mySide.army.state == Spell.STATE_CHARGING) {
                mySide.army.startCooldown();
            }
        }
    }
    
    /**
     * Opens the pause menu disabled and pauses the clock.
     */
    public void openMenu() {
        final Widget menu = new GameMenu(GameMenu.MODE_PAUSE);
        menu.enabled = false;
        game.setScreen(menu, true);
        pauseTimer();
    }

    /**
     * Input acts only while the turn is running. Codes not listed are ignored.
     */
    public void handleInput(final int i) {
        if (turnState == 1) {
            switch (i) {
                case -7: {
                    openMenu();
                    break;
                }

                case 0x10: {
                    toggleMode();
                    break;
                }

                case 0x800: {
                    HelpScreen helpScreen = new HelpScreen(game.height);
                    helpScreen.openMenu(1);
                    game.setScreen(helpScreen, true);
                    pauseTimer();
                    break;
                }

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    handleKey(i);
                    break;

                case 0x9:
                    handleAction();
                    break;

                case 0x1000000:
                    handleCollect();
                    break;

                case 0x40000000:
                    moveLeft();
                    break;

                case 0x80000000:
                    moveRight();
                    break;
            }
        }
    }

    /**
     * state holds the owning side's index or SIDE_NONE, cooldown counts ticks to the next payout,
     * and remaining is the slot's gold left.
     */
    public class SlotState {
        int state;
        int cooldown;
        int remaining;
    }

    public class Side {
        /**
         * side holds the race passed in and indexes UnitData.units; index is the board position, 0
         * or 1.
         */
        int side;
        int index;
        int gold;
        int population;
        int unitCount;
        /**
         * queued holds a unit id per lane, with 0 meaning empty. timers holds the ticks left until
         * that unit spawns.
         */
        int[] queued;
        int[] timers;
        WaveState castle;
        Spell army;

        /**
         * Starts the castle and army with the board index, the local flag and the race, and starts
         * every lane empty.
         */
        public Side(BattleState battle, int index, int race, boolean isLocal) {
            this.side = race;
            this.index = index;
            this.population = 0;
            this.gold = 0;
            this.unitCount = 0;
            this.castle = new WaveState(battle);
            this.army = new Spell(battle);
            this.castle.start(this.index, isLocal, this.side);
            this.army.activate(this.index, isLocal);
            this.queued = new int[LANE_COUNT];
            this.timers = new int[LANE_COUNT];
            for (int i = SIDE_LEFT; i < LANE_COUNT; ++i) {
                this.queued[i] = 0;
                this.timers[i] = 0;
            }
        }
    }
}
