/*
 * Calls the private LocalizedStrings parsers and ScrollingText.parseText directly on short texts,
 * after Phone.start has loaded the resources.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the game reads its language list, its texts and the marks in the help text. */
public class TextsTest {

	@BeforeClass
	public static void startForTheResources() {
		Phone.start();
	}

	@Test
	public void aLanguageLineWithOnlyItsNameLeavesTheNextLineWhole() {
		int count = LocalizedStrings.getCount();
		// Two names on two lines add two languages, and the second name stays whole.
		Phone.call(LocalizedStrings.class, "parseIndex", "English\nDeutsch");
		assertEquals(count + 2, LocalizedStrings.getCount());
		assertEquals("Deutsch", LocalizedStrings.getNames().lastElement());
	}

	@Test
	public void anEmptyTextIsSkippedAndATrailingBackslashKept() {
		Phone.call(LocalizedStrings.class, "parseProperties", "a=\nb=B\\");
		assertEquals("B\\", LocalizedStrings.getString("b"));
	}

	@Test
	public void aHelpTextMayEndWithAPercentSign() {
		// The test passes if parsing does not throw.
		new ScrollingText().parseText("Speed 100%");
	}
}
