import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Puts the soft-key commands on the game canvas; GameScreen turns them into key codes.
 */
public final class Menu {

	public Menu(Display display) {
		Displayable canvas;
		while ((canvas = display.getCurrent()) == null) {
			Thread.yield();
		}
		GameScreen.okCommand = new Command("OK", Command.OK, 1);
		GameScreen.backCommand = new Command("Back", Command.BACK, 1);
		canvas.addCommand(GameScreen.okCommand);
		canvas.addCommand(GameScreen.backCommand);
	}
}
