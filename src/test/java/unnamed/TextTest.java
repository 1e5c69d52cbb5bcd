/*
 * Checks language switching and the text layout the pages use: the options language page, message
 * wrapping by font width, paragraph breaks, unknown ids, time and place-holder formatting, and the
 * help page's scroll limits. Laid-out text lands in the manager's lines vector, which the tests
 * read by name and compare with TextUtil strings. Language and scroll changes go through key
 * presses on the emulated loop.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The language switch and the text rules the pages rest on: wrapping, paragraph breaks, line
 * counts, time and place-holder formatting, the scrolling limits of the help page.
 */
public class TextTest {
	@Test
	public void choosingALanguageInTheOptionsChangesTheTextsAndIsKept() throws Exception {
		ResourceManager rm = Emulator.mainMenu();
		assertEquals("Main menu", TextUtil.getString(19));
		// Options (23), then item 49, opens the language page in state 11; DOWN only moves the
		// selection, and the left soft key applies language 1 and returns to options.
		Emulator.choose(rm, 23);
		Emulator.runToState(rm, 10, 200);
		Emulator.choose(rm, 49);
		Emulator.runToState(rm, 11, 200);
		Emulator.press(rm, Emulator.DOWN);
		assertEquals(1, TextUtil.getSelection());
		assertEquals("moving the cursor changes nothing yet", "Main menu", TextUtil.getString(19));
		Emulator.press(rm, Emulator.SOFT_LEFT);
		Emulator.runToState(rm, 10, 200);
		assertEquals("Hauptmenü", TextUtil.getString(19));

		// restart(false) reloads the stored language index 1, and its strings with it.
		rm = Emulator.restart(false);
		assertEquals("a later launch keeps the language", 1, rm.getLanguage());
		assertEquals("Hauptmenü", TextUtil.getString(19));
	}

	@Test
	public void messagesWrapToTheWidthWithParagraphBreaks() throws Exception {
		ResourceManager rm = Emulator.start();
		// Each line must measure at most 60 pixels in the default font, and the lines joined with
		// single spaces must give back text 27, so wrapping breaks only at spaces.
		int width = 60;
		rm.setMessage(27, width);
		int lines = rm.getTextLineCount();
		assertTrue(lines > 2);
		java.util.Vector laidOut = (java.util.Vector) Emulator.get(rm, "lines");
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines; i++) {
			String line = (String) laidOut.elementAt(i);
			assertTrue(line, ResourceManager.defaultFont.stringWidth(line) <= width);
			joined.append(i > 0 ? " " : "").append(line);
		}
		assertEquals(TextUtil.getString(27), joined.toString());

		// Appending "||" adds a paragraph break, stored as an empty line at index lines, and text
		// 112 follows after it.
		rm.appendMessage("||", width);
		rm.appendMessageText(112, width);
		assertEquals("", laidOut.elementAt(lines));
		assertTrue(rm.getTextLineCount() > lines + 1);

		// With id 1000 nothing is laid out, and the line count drops to 0.
		rm.setMessage(1000, width);
		assertEquals("an unknown id lays out nothing", 0, rm.getTextLineCount());
	}

	@Test
	public void timesAndPlaceHoldersAreFormatted() {
		// formatTime takes milliseconds and drops the remainder: 61000 gives 1 minute 1 second and
		// 9999 gives 0:09; a % in a label is replaced by the format argument.
		assertEquals("1:01", ResourceManager.formatTime(61000).toString());
		assertEquals("0:09", ResourceManager.formatTime(9999).toString());
		assertEquals("Level 3", TextLabel.fromString("Level %", 0).format("3").toString());
		assertEquals("Level 3", TextUtil.getText(74, null).format("3").toString());
	}

	@Test
	public void helpAndAboutPagesScrollBetweenTheirEndsAndGoBack() throws Exception {
		ResourceManager rm = Emulator.mainMenu();
		Emulator.choose(rm, 24);
		Emulator.runToState(rm, 12, 200);
		java.util.Vector lines = (java.util.Vector) Emulator.get(rm, "lines");
		assertTrue("Help shows the help text", TextUtil.getString(42).startsWith((String) lines.elementAt(0)));
		// Holding DOWN for 20000 ms must stop at scrollMax, and holding UP must stop at 0, so the
		// offset is clamped at both ends.
		rm.keyPressed(Emulator.DOWN);
		Emulator.run(rm, 20000);
		rm.keyReleased(Emulator.DOWN);
		int max = Emulator.getInt(rm, "scrollMax");
		assertTrue("the help text is longer than its page", max > 0);
		assertEquals(max, Emulator.getInt(rm, "scrollOffset"));
		rm.keyPressed(Emulator.UP);
		Emulator.run(rm, 20000);
		rm.keyReleased(Emulator.UP);
		assertEquals(0, Emulator.getInt(rm, "scrollOffset"));
		Emulator.press(rm, Emulator.SOFT_RIGHT);
		Emulator.runToState(rm, 9, 200);

		// Item 22 opens the about page in state 13; the same lines vector then starts with text
		// 43.
		Emulator.choose(rm, 22);
		Emulator.runToState(rm, 13, 200);
		assertTrue("About shows the about text", TextUtil.getString(43).startsWith((String) lines.elementAt(0)));
	}
}
