/*
 * On a first run the splash leads to the language list, which has two languages and none chosen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunGoesFromTheSplashToTheLanguageList() {
		Phone.start(0);
		Phone.waitState(12);
		assertEquals(2, LocalizedStrings.getCount());
		assertEquals(null, LocalizedStrings.getCurrentName());
	}
}
