/*
 * Plays a campaign attack through the key-driven game harness. With too little gold the attack is
 * refused with a message; with 1800 gold attack mode selects an enemy city. The test then moves to
 * the neighbour on the right, wins the battle and checks that city 1 now belongs to the player. It
 * then takes special city 3 and checks its text keys before and after the battle, the farm unlock
 * bit, and the help and portrait screens that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
	@Test
	public void attackingANeighbourAndWinningCapturesItAndASpecialCityUnlocksItsBuilding() {
		Game game = Game.start();
		CityMapScreen map = game.newGameOnMap();
		game.run(() -> {
			// alarmChance 0, and a stock of 150 makes the first attack try end in the refusal
			// message; the FIRE press after it dismisses that message.
			map.alarmChance = 0;
			map.goldPanel.stock = 150;
		});
		game.press(Game.FIRE);
		CastleMenu castle = game.await(CastleMenu.class);
		game.choose(castle, CastleMenu.ACTION_ATTACK);
		assertEquals("200G 以上必需", game.await(MessagePanel.class).message);
		game.press(Game.FIRE);
		game.run(() -> map.goldPanel.stock = 1800);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_ATTACK);
		game.await(CityMapScreen.class);
		assertEquals("attack mode", 2, map.viewMode);
		// Attack mode opens with a city of another owner selected; owner 0 is the player, as the
		// capture checks below show.
		assertTrue(UnitData.units[map.selectedIndex].owner != 0);
		game.press(Game.RIGHT);
		// RIGHT selects the city stored in slot 1 of city 0's battleNeighbours.
		assertEquals("the enemy neighbour to the right", UnitData.units[0].battleNeighbours[1], map.selectedIndex);
		game.press(Game.FIRE);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);

		TutorialScene battle = game.battle();
		assertEquals(0, battle.board.mySide.side);
		assertEquals(1, battle.board.enemySide.side);
		game.win(battle);
		// turnState 2 is a win; FIRE then leaves the result and loadingDone lets the map's summary
		// appear.
		assertEquals("won", 2, battle.board.turnState);
		game.press(Game.FIRE);
		game.loadingDone();
		HelpScreen summary = game.await(HelpScreen.class);
		assertEquals("captured", 0, UnitData.units[1].owner);
		assertTrue(Game.text(summary.textBox).contains("城收益"));

		// City 3 is special (range 1): its narration plays before the battle, and capturing it
		// unlocks the farm (unlocks bit 1) and plays its texts.
		game.pressUntil(Game.SOFT_RIGHT, () -> game.top() == map);
		// Bit 1 of unlocks is still clear before city 3 is taken.
		assertEquals(0, map.goldPanel.unlocks & 1);
		assertEquals("the cursor stays on the captured city", 1, map.selectedIndex);
		game.press(Game.FIRE);
		game.choose(game.await(CastleMenu.class), CastleMenu.ACTION_ATTACK);
		game.await(CityMapScreen.class);
		// UP moves the selection through the map until it reaches city 3.
		game.pressUntil(Game.UP, () -> map.selectedIndex == 3);
		game.press(Game.FIRE);
		game.await(ChoiceMenu.class);
		game.press(Game.FIRE);
		assertEquals("sefs", map.nextTextKey);
		// FIRE steps through the narration until the battle starts loading.
		game.pressUntil(Game.FIRE, () -> game.top() instanceof LoadingScreen);
		game.win(game.battle());
		game.press(Game.FIRE);
		game.loadingDone();
		game.await(HelpScreen.class);
		assertEquals(0, UnitData.units[3].owner);
		assertEquals("the farm is unlocked", 1, map.goldPanel.unlocks & 1);
		assertEquals("sefe", map.nextTextKey);
		game.press(Game.SOFT_RIGHT);
		HelpScreen unlocked = game.await(HelpScreen.class);
		assertTrue(Game.text(unlocked.textBox).contains("饲养场"));
		game.press(Game.SOFT_RIGHT);
		game.await(PortraitDialog.class);
	}
}
