/**
 * A timed effect in a Unit's list. Unit.update counts timer down and fires the effect when it
 * passes zero; it then fires every period + 1 ticks, repeats + 1 times in all.
 */
public class Effect {
	/**
	 * Keeps one timed effect as a node of a doubly linked list, with timing set from its flag.
	 * Flags without their own case get period 30, and only poison sets repeats. The timer starts
	 * at the full period, so the first firing waits as long as the later ones.
	 */
	public Effect prev;
	public Effect next;
	public int flag;
	public int timer;
	public int period;
	public int repeats;

	/**
	 * Poison (1) drains 2 hit points on each of its six firings; the other flags act while the
	 * effect is in the list: haste 2, heal mark 4, slow 8, weaken 0x10, strengthen 0x20, stun 0x40,
	 * hold 0x80.
	 */
	public Effect(int p_flag) {
		flag = p_flag;
		switch (p_flag) {
		case 1:
			period = 5;
			repeats = 5;
			break;
		case 4:
			period = 10;
			break;
		case 0x40:
			period = 20;
			break;
		case 0x80:
			period = 15;
			break;
		case 0x10:
		case 0x20:
			period = 40;
			break;
		default:
			period = 30;
			break;
		}
		timer = period;
	}
}
