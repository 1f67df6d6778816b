/**
 * A side's hero at its castle. place 0..20 is its place there, five steps a lane. State 1 is
 * ready, 2 and 3 move it up or down to the next lane, 4 charges (charge grows to 100) and 5
 * casts: a shot flies along lane from the castle toward the enemy, farther the higher the
 * charge, and hurts the enemy units where it lands. The spot stays marked (landed) until the
 * hero is ready again.
 */
public class Spell {
	/**
	 * Runs a hero's state machine one tick at a time through tick. beginCharge and startCooldown
	 * start charging and release the shot. A cast launches a shot that fly moves SHOT_SPEED units
	 * each tick, and land resolves it against the lane's unit list in BattleState and posts a mark
	 * through the player. stateTicks restarts at each cast, so CAST_TICKS includes the flight
	 * time.
	 */
	public static final int STATE_READY = 1;
	public static final int STATE_UP = 2;
	public static final int STATE_DOWN = 3;
	public static final int STATE_CHARGING = 4;
	public static final int STATE_CASTING = 5;
	/**
	 * Ticks from the cast until the hero is ready again.
	 */
	public static final int CAST_TICKS = 40;
	public static final int SHOT_SPEED = 100;
	private BattleState battle;
	public int side;
	public boolean isLocal;
	public int state;
	public int stateTicks;
	public int place;
	public int charge;
	public int lane;
	public boolean landed;
	public boolean flying;
	public int timer;
	public int posX;
	public int posY;
	public int height;
	private int startX;
	private int distance;

	public Spell(BattleState p_battle) {
		battle = p_battle;
	}

	/**
	 * The hero starts ready in the middle lane.
	 */
	public void activate(int p_side, boolean p_isLocal) {
		side = p_side;
		isLocal = p_isLocal;
		state = STATE_READY;
		place = 10;
	}

	public void beginCharge() {
		state = STATE_CHARGING;
		stateTicks = 0;
		charge = 0;
	}

	/**
	 * Casts from the castle's spawn x on the hero's lane: a full charge reaches 2800 units, none
	 * 400. The first cast of the local side ends the tutorial's hero lesson.
	 */
	public void startCooldown() {
		state = STATE_CASTING;
		stateTicks = 0;
		// Places 0..4 give lane 0, 5..9 lane 1, and place 20 gives lane 4.
		lane = place / 5;
		startX = side == 0 ? 450 : 3149;
		posX = startX;
		// Each lane is 200 units tall, and the shot runs along its middle.
		posY = lane * 200 + 100;
		// A charge of 50 gives 1600, so the shot lands on its 16th tick of flight.
		distance = 400 + charge * 24;
		timer = 0;
		height = 0;
		landed = false;
		flying = true;
		if (side == battle.localSide && battle.game.stage == TutorialScene.STAGE_START) {
			battle.game.startStage(1);
		}
	}

	public void tick() {
		stateTicks++;
		switch (state) {
		case STATE_UP:
			place--;
			// The move stops on the next multiple of five, so changing lane takes five ticks.
			if (place % 5 == 0) {
				state = STATE_READY;
			}
			break;
		case STATE_DOWN:
			place++;
			if (place % 5 == 0) {
				state = STATE_READY;
			}
			break;
		case STATE_CHARGING:
			if (charge < 100) {
				// The charge rises 5 per tick and reaches 100 after 20 ticks.
				charge += 5;
			}
			break;
		case STATE_CASTING:
			if (flying) {
				fly();
			} else if (stateTicks >= CAST_TICKS) {
				state = STATE_READY;
				landed = false;
				charge = 0;
			}
			break;
		default:
			break;
		}
		// The local hero's box and charge bar are redrawn while it does anything.
		if (state != STATE_READY && side == battle.localSide) {
			battle.player.hudFlags |= 0x11;
		}
	}

	/**
	 * height lifts the shot on an arc that peaks at a quarter of the distance, halfway there.
	 */
	private void fly() {
		timer++;
		int travelled = timer * SHOT_SPEED;
		if (travelled >= distance) {
			land();
			return;
		}
		posX = side == 0 ? startX + travelled : startX - travelled;
		// At 800 of 1600 travelled, height is 800 * 800 / 1600 = 400.
		height = travelled * (distance - travelled) / distance;
	}

	/**
	 * Enemy units of the lane within 150 units plus their radius lose 20 to 60 hit points, more
	 * for a longer charge.
	 */
	private void land() {
		posX = side == 0 ? startX + distance : startX - distance;
		height = 0;
		flying = false;
		landed = true;
		// A charge of 100 gives 60 and a charge of 50 gives 40.
		int damage = 20 + charge * 40 / 100;
		// The lane list is walked from its head through prevInLane, and both sides' units are
		// checked.
		for (Unit unit = battle.unitHeads[lane]; unit != null; unit = unit.prevInLane) {
			int dist = unit.posX - posX;
			if (dist < 0) {
				dist = -dist;
			}
			if (unit.side != side && !unit.dead && dist <= 150 + unit.type.radius) {
				unit.hp -= damage;
				if (unit.hp <= 0) {
					unit.dead = true;
				}
			}
		}
		// The hit is passed to the player's addNode with 1, the landing x and the lane.
		battle.player.addNode(1, posX, lane);
	}
}
