/*
 * Drives one running MIDlet through key presses, going from the main menu into each entry and
 * back. After each trip it checks the shared game, score table, text, sound and settings state.
 * The screens used are 1 menu, 2 play, 3 help, 12 languages, 40 score table, 41 name entry and 100
 * level screen. The menu items 4, 5 and 10 are resume, quit and sound. The @After step brings
 * every test back to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the main menu's entries do, each from the menu back to it, on one running MIDlet. */
public class MenuTest {

	@BeforeClass
	public static void startInMenu() {
		Phone.startInMenu();
	}

	@After
	public void backToMenu() {
		// During play the right soft key is pressed to reach the menu; any other screen must
		// already be heading there.
		if (Phone.state() == 2) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.waitState(1);
	}

	static void pickLanguage(int move, int pick) {
		Phone.choose(12);
		Phone.waitState(12);
		Phone.press(move);
		Phone.press(pick);
		Phone.waitState(1);
	}

	@Test
	public void languageFromTheMenuSwitchesTextsAndIsSaved() {
		pickLanguage(Phone.DOWN, Phone.FIRE);
		assertEquals("Deutsch", LocalizedStrings.getCurrentName());
		assertEquals("Beenden", LocalizedStrings.getString("mqu"));
		// Offset 4 of the Cfg record is the low byte of the big-endian int that the other tests
		// read after the first byte, so Deutsch is stored as 1.
		Phone.until("the choice saved", () -> GraphicsHelper.readRecord("Cfg")[4] == 1);
		// Up and then the left soft key pick English again, so that key picks as well.
		pickLanguage(Phone.UP, Phone.LEFT_SOFT);
		assertEquals("English", LocalizedStrings.getCurrentName());
	}

	@Test
	public void menuCursorWrapsAroundAndSkipsResumeWithoutAGame() {
		// With no saved game the test expects resume to be left out, so down from quit (5) wraps
		// round to play (2).
		GameScreen.hasSave = 0;
		Phone.moveTo(5);
		Phone.press(Phone.DOWN);
		assertEquals(2, GameScreen.menuItems[GameScreen.cursor]);
		Phone.press(Phone.DOWN);
		assertEquals(100, GameScreen.menuItems[GameScreen.cursor]);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(5, GameScreen.menuItems[GameScreen.cursor]);
	}

	@Test
	public void playMovesThePaddleLaunchesTheBallAndBreaksBricks() {
		Phone.choose(2);
		Phone.waitState(2);
		assertEquals(3, GameLogic.state);
		int bricks = GameLogic.remaining;
		int paddle = GameLogic.paddleX;
		Phone.hold(Phone.LEFT, 300);
		assertTrue(GameLogic.paddleX < paddle);
		// A resting ball sits 13 pixels right of paddleX, so this holds once the ball has caught
		// up with the moved paddle.
		Phone.until("the ball on the paddle", () -> GameLogic.ballX == GameLogic.paddleX + 13);
		Phone.press(Phone.FIRE);
		Phone.until("a brick broken", () -> GameLogic.score > 0);
		// Each broken brick adds 10 to the score and takes one from remaining, so the two must
		// match.
		assertEquals(bricks - GameLogic.score / 10, GameLogic.remaining);
	}

	@Test
	public void pauseShowsResumeAndResumeGoesOnWherePlayStopped() {
		Phone.choose(2);
		Phone.waitState(2);
		Phone.press(Phone.FIRE);
		Phone.sleep(300);
		// The right soft key leaves play for the menu with the cursor on resume, and the ball then
		// stays put.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(1);
		int[] bricks = (int[]) GameLogic.bricks.clone();
		int ballY = GameLogic.ballY;
		Phone.sleep(300);
		assertEquals(ballY, GameLogic.ballY);
		assertEquals(4, GameScreen.menuItems[GameScreen.cursor]);
		assertEquals("Resume", Phone.call("menuLabel", 4));
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		assertArrayEquals(bricks, GameLogic.bricks);
		assertEquals(3, GameLogic.lives);
		Phone.until("the ball flying on", () -> GameLogic.ballY != ballY);
		// A small move shows that play went on from where it stopped rather than starting over.
		assertTrue(Math.abs(GameLogic.ballY - ballY) < 20);
	}

	@Test
	public void levelScreenStartsAGameAtAReachedLevel() {
		GameLogic.reachedLevel = 2;
		Phone.choose(100);
		Phone.waitState(100);
		Phone.press(Phone.RIGHT);
		// The second right press is held back at reachedLevel 2.
		Phone.press(Phone.RIGHT);
		assertEquals(2, GameLogic.chosenLevel);
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(2, GameLogic.level);
		assertEquals(0, GameLogic.score);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(1);
		Phone.choose(100);
		Phone.waitState(100);
		Phone.press(Phone.LEFT);
		// Leaving with the right soft key keeps the chosen level and puts the cursor back on the
		// level entry.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(1);
		assertEquals(1, GameLogic.chosenLevel);
		assertEquals(100, GameScreen.menuItems[GameScreen.cursor]);
	}

	static void loseLastBall(int score) {
		Phone.choose(2);
		Phone.waitState(2);
		GameScreen.paused = 1;
		GameLogic.score = score;
		GameLogic.lives = 1;
		// The ball is on the bottom edge, moving down, with one life left, so the next tick ends
		// the round with the given score.
		GameLogic.ballX = 0;
		GameLogic.ballDY = 3;
		GameLogic.ballY = GameLogic.height;
		GameLogic.state = 2;
		GameScreen.paused = 0;
	}

	@Test
	public void aGoodScoreIsEnteredWithANameAndKeptInTheTable() {
		loseLastBall(1000);
		Phone.waitState(41);
		Phone.until("the name entry drawn", () -> Phone.get("charset") != null);
		// These keys are expected to turn the name PLAYR into QMAYR: up steps P to Q, right moves
		// to the next letter, and up steps L to M.
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitState(40);
		assertEquals(0, ((Integer) Phone.get("newScoreRow")).intValue());
		assertEquals(1000, GameScreen.highScores.getScore(1));
		assertEquals("QMAYR", GameScreen.highScores.getName(1));
		// A fresh table read from the HiS record shows the entry was saved, in a table still
		// holding 10 entries.
		ScoreTable saved = new ScoreTable("HiS", 10);
		assertEquals(10, saved.getEntryCount());
		assertEquals("QMAYR", saved.getName(1));
		assertEquals(1000, saved.getScore(1));
		Phone.press(Phone.FIRE);
	}

	@Test
	public void aLowScoreShowsTheTableAndCancelLeavesItAsItWas() {
		loseLastBall(10);
		Phone.waitState(40);
		// A score of 10 misses the table, so the table is only shown. A score 10 above the last
		// entry reaches the name entry, where the right soft key cancels without changing the
		// table or its record.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(1);
		int last = GameScreen.highScores.getScore(10);
		loseLastBall(last + 10);
		Phone.waitState(41);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(1);
		assertEquals(last, GameScreen.highScores.getScore(10));
		assertEquals(last, new ScoreTable("HiS", 10).getScore(10));
	}

	@Test
	public void highScoresScrollAndGoBack() {
		Phone.choose(40);
		Phone.waitState(40);
		int y = ((Integer) Phone.get("scrollY")).intValue();
		// The table scrolls by itself, with no key pressed.
		Phone.until("the table scrolling", () -> ((Integer) Phone.get("scrollY")).intValue() != y);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void helpScrollsByLineAndPageAndAnyOtherKeyGoesBack() {
		Phone.choose(3);
		Phone.waitState(3);
		Phone.until("the help laid out", () -> GameScreen.aboutBox.lineCount > 0);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen.aboutBox.scrollOffset);
		Phone.press(Phone.RIGHT);
		// The page step is clamped at the last offset that still fills the view.
		int page = Math.min(1 + GameScreen.aboutBox.visibleLines, GameScreen.aboutBox.lineCount - GameScreen.aboutBox.visibleLines);
		assertEquals(page, GameScreen.aboutBox.scrollOffset);
		Phone.press(Phone.UP);
		assertEquals(page - 1, GameScreen.aboutBox.scrollOffset);
		// 48 is the key code of the 0 key, and it leaves help like any key other than the
		// scrolling ones.
		Phone.press(48);
	}

	@Test
	public void soundEntryMutesAndUnmutesAndIsSaved() throws Exception {
		Phone.choose(10);
		// Choosing the sound entry toggles sound at once and stays on the menu. It saves the
		// setting as the byte after the language int in Cfg, and FIRE then toggles it back.
		assertEquals(1, GameScreen.soundOff);
		assertEquals("Sound off", Phone.call("menuLabel", 10));
		DataInputStream in = Phone.config();
		in.readByte();
		in.readInt();
		assertEquals(1, in.readByte());
		Phone.press(Phone.FIRE);
		assertEquals(0, GameScreen.soundOff);
		assertEquals(1, Phone.state());
	}

	static int playing(SoundPlayer sounds) {
		Player player = (Player) Phone.get(SoundPlayer.class, sounds, "player");
		// Reads SoundPlayer's private player and currentIndex: the index of the sound playing, or
		// -1 when no player has started.
		return player != null && player.getState() == Player.STARTED ? ((Integer) Phone.get(SoundPlayer.class, sounds, "currentIndex")).intValue() : -1;
	}

	@Test
	public void musicAskedForWhileAnotherLoadsIsTheOneThatPlaysAndAStopHolds() {
		SoundPlayer sounds = new SoundPlayer(2);
		int title = sounds.registerSource("/ti.mid");
		int table = sounds.registerSource("/hs.mid");
		sounds.playIfUnmuted(title, 0);
		// The second request arrives while the first is still loading, and the later one is
		// expected to win.
		sounds.playIfUnmuted(table, 0);
		Phone.until("the table's music", () -> playing(sounds) == table);
		sounds.playIfUnmuted(title, 0);
		sounds.stopAll();
		// Once the loading thread is gone, the stop issued during loading still holds and nothing
		// plays.
		Phone.until("the title's music loaded", () -> Phone.get(SoundPlayer.class, sounds, "playerThread") == null);
		assertEquals(-1, playing(sounds));
	}

	@Test
	public void savedSettingsAreReadBackAtStart() {
		GameLogic.reachedLevel = 3;
		GameLogic.chosenLevel = 2;
		Phone.choose(10);
		GameScreen.soundOff = 0;
		GameLogic.reachedLevel = 1;
		GameLogic.chosenLevel = 1;
		// Turning sound off through the menu saved the settings with reached level 3 and chosen
		// level 2, and loadConfig is expected to restore them over the changed fields.
		assertEquals(1, ((Integer) Phone.call("loadConfig")).intValue());
		assertEquals(1, GameScreen.soundOff);
		assertEquals(3, GameLogic.reachedLevel);
		assertEquals(2, GameLogic.chosenLevel);
		// FIRE, with the cursor still on the sound entry, turns sound back on.
		Phone.press(Phone.FIRE);
	}
}
