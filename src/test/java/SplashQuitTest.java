/*
 * Pressing the right soft key on the splash screen (0) is expected to end the game thread while
 * the screen stays at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SplashQuitTest {

	@Test
	public void rightSoftKeyOnTheSplashQuits() throws Exception {
		Phone.start(0);
		Phone.display().keyPressed(Phone.RIGHT_SOFT);
		GameScreen.gameThread.join(10000);
		assertFalse(GameScreen.gameThread.isAlive());
		assertEquals(0, Phone.state());
	}
}
