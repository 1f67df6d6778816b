/*
 * Tests TextBox and the dialogs built on it directly, on one MIDlet started once for the class. It
 * covers wrapping Chinese text by character, scrolling and the end-of-text result of onKey,
 * loading paragraphs from a stream, sizing dialogs to their text, and a dialog that closes only
 * once its last line is shown. Code that creates or draws screens goes through onScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The wrapping, scrolling and end-of-text rules that the dialogs and help pages rest on. */
public class TextRulesTest {
	private static Game game;
	private static Font font;

	@BeforeClass
	public static void start() {
		game = Game.start();
		font = Font.getDefaultFont();
	}

	/** Runs code as a screen would, on the game's thread with a Graphics to draw on. */
	private static void onScreen(Runnable code) {
		game.run(() -> {
			GameCanvas.graphics = Image.createImage(176, 220).getGraphics();
			try {
				code.run();
			} finally {
				// Cleared in finally so that a failing check does not leave the image behind as
				// the drawing target for later frames.
				GameCanvas.graphics = null;
			}
		});
	}

	@Test
	public void chineseTextWrapsByCharacterToTheBoxWidth() {
		TextBox box = new TextBox(font.stringWidth("一二三"), 100, font, false);
		// Three characters fill the width, so seven wrap into three lines, and the empty line adds
		// a fourth.
		box.addLine("一二三四五六七", 2);
		box.addLine("", 2);
		assertEquals(4, box.lineCount);
		assertEquals("一二三四五六七", Game.text(box));
		box.setText("八九", 0x102);
		assertEquals(1, box.lineCount);
	}

	@Test
	public void aScrollingBoxMovesForwardUntilItsLastLineShowsAndBackToItsFirst() {
		TextBox box = new TextBox(200, 2 * font.getHeight(), font, true);
		for (int i = 0; i < 5; i++) {
			box.addLine("行" + i, 2);
		}
		// Two lines show at once. The test expects 2 for the first forward step, 1 once only the
		// last line is left to bring in, and 0 for key 1 at the end; after scroll(9), a forward
		// step gives 2 again.
		assertEquals(2, box.onKey(2));
		assertEquals("only up to the last line", 1, box.onKey(2));
		assertEquals("the end of the text", 0, box.onKey(1));
		box.scroll(9);
		assertEquals(2, box.onKey(2));

		TextBox fixed = new TextBox(200, font.getHeight(), font, false);
		fixed.addLine("一", 2);
		fixed.addLine("二", 2);
		assertEquals("a fixed box shows every line", 0, fixed.onKey(1));
	}

	@Test
	public void loadReadsTheRestOfAStreamAsParagraphsAndAMissingFileAddsNothing() throws Exception {
		byte[] text = "一\n二三\n".getBytes("UTF-8");
		byte[] file = new byte[4 + text.length];
		// The big-endian int 2 fills the first four bytes and the rest is UTF-8 text, so after
		// readInt, load sees only the two paragraphs.
		file[3] = 2;
		System.arraycopy(text, 0, file, 4, text.length);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(file));
		assertEquals(2, stream.readInt());
		TextBox box = new TextBox(200, 100, font, true);
		box.load(stream);
		assertEquals(2, box.lineCount);
		box.load("/text/missing.txt");
		assertEquals(2, box.lineCount);
	}

	@Test
	public void boxesAreSizedToTheirText() {
		onScreen(() -> {
			ChoiceMenu question = new ChoiceMenu("要进入教学模式吗?");
			int lineHeight = question.textBox.lineHeight();
			assertEquals("the frame fits one line and the buttons", lineHeight + 30, question.titleBox.y);

			HelpScreen help = new HelpScreen(179);
			for (int i = 0; i < 30; i++) {
				help.textBox.addLine("行", 2);
			}
			help.scrollTo(0);
			// With 179 passed in, thirty lines are clamped to 159 and the cursor sits at 179.
			assertEquals("clamped to the screen", 179 - 20, help.textBox.textHeight);
			assertEquals(179, help.cursor.y);

			PortraitDialog dialog = new PortraitDialog();
			assertEquals("three lines", 3 * lineHeight, dialog.detailPanel.textHeight);
		});
	}

	@Test
	public void aDialogClosesOnFireOnlyAtTheEndOfItsText() {
		onScreen(() -> {
			PortraitDialog dialog = new PortraitDialog();
			for (int i = 0; i < 5; i++) {
				dialog.detailPanel.addLine("行", 2);
			}
			// The dialog is put on top from the game's thread, and it stays open through two fires
			// while its five lines scroll into view.
			game.top().setScreen(dialog, true);
		});
		PortraitDialog dialog = game.await(PortraitDialog.class);
		game.press(Game.FIRE);
		assertTrue(game.top() == dialog);
		game.press(Game.FIRE);
		assertTrue("the last line shows", game.top() == dialog);
		game.press(Game.FIRE);
		game.await(() -> game.top() != dialog, "the dialog to close");
	}
}
