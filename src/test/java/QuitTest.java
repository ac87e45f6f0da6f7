/*
 * Chooses quit (5) and checks that the game thread ends and that the Cfg record then holds English
 * (0), the name PLAYR and reached level 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class QuitTest {

	@Test
	public void quitSavesTheSettingsAndEndsTheMidlet() throws Exception {
		Phone.startInMenu();
		GameLogic.reachedLevel = 3;
		Phone.choose(5);
		GameScreen.gameThread.join(10000);
		assertFalse(GameScreen.gameThread.isAlive());
		DataInputStream in = Phone.config();
		assertEquals(1, in.readByte());
		assertEquals(0, in.readInt());
		in.readByte();
		in.readByte();
		assertEquals("PLAYR", in.readUTF());
		assertEquals(3, in.readByte());
	}
}
