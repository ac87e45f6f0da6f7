/*
 * Drives GameLogic.tick directly on a running game. Each test starts level 1 and empties the field
 * except for one brick in the bottom-right corner. It then places the ball, runs single ticks and
 * checks the ball's position and speed, the score, lives, level or screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameLogic's rules on its own state, while the MIDlet rests in its menu. */
public class GameLogicTest {

	@BeforeClass
	public static void startInMenu() {
		Phone.startInMenu();
	}

	@Before
	public void emptyField() {
		GameLogic.chosenLevel = 1;
		GameLogic.startLevel(3);
		for (int i = 0; i < GameLogic.bricks.length; i++) {
			GameLogic.bricks[i] = 0;
		}
		// The corner brick keeps remaining above zero, so breaking one other brick does not clear
		// the level.
		GameLogic.bricks[GameLogic.bricks.length - 1] = 1;
		GameLogic.remaining = 1;
	}

	static void fly(int x, int y, int dx, int dy) {
		GameLogic.state = 2;
		GameLogic.ballX = x;
		GameLogic.ballY = y;
		GameLogic.ballDX = dx;
		GameLogic.ballDY = dy;
		GameLogic.tick();
	}

	/** Flies the ball up into the brick of row 5, column 0, from just below it. */
	static void hitBrick() {
		// Starting at gridY + 49 and moving up 3 puts the ball's top at gridY + 46, inside row 5
		// (40 to 47), with its centre at gridX + 8 in column 0.
		fly(GameLogic.gridX + 5, GameLogic.gridY + 6 * GameLogic.BRICK_H + 1, 0, -3);
	}

	@Test
	public void ballBouncesOffTheWalls() {
		fly(1, 100, -3, 3);
		assertEquals(1, GameLogic.ballX);
		assertEquals(3, GameLogic.ballDX);
		fly(GameLogic.width - GameLogic.BALL - 1, 100, 3, 3);
		assertEquals(-3, GameLogic.ballDX);
		fly(1, GameLogic.fieldTop + 1, 3, -3);
		assertEquals(3, GameLogic.ballDY);
		assertEquals(GameLogic.fieldTop + 1, GameLogic.ballY);
	}

	@Test
	public void paddleStaysOnScreenAndSendsTheBallBackBySideWhereItHits() {
		GameLogic.paddleX = 2;
		KeyInput.keyState = 8;
		GameLogic.tick();
		KeyInput.keyState = 0;
		assertEquals(0, GameLogic.paddleX);
		// The paddle stops at 0 rather than at -2, and the resting ball follows 13 pixels right of
		// it.
		assertEquals(0 + 13, GameLogic.ballX);
		GameLogic.paddleX = 70;
		// A ball at 99 on a paddle at 70 gives (99 + 3 - 86) * 6 / 32 = 3; one at 67 gives -96 /
		// 32 = -3.
		fly(70 + GameLogic.PADDLE_W - 3, GameLogic.paddleY - GameLogic.BALL - 1, 0, 3);
		assertEquals(-3, GameLogic.ballDY);
		assertEquals(3, GameLogic.ballDX);
		assertEquals(GameLogic.paddleY - GameLogic.BALL, GameLogic.ballY);
		fly(70 - 3, GameLogic.paddleY - GameLogic.BALL - 1, 0, 3);
		assertEquals(-3, GameLogic.ballDX);
	}

	@Test
	public void brickOfStrengthTwoTakesTwoHitsBeforeItScores() {
		GameLogic.bricks[5 * GameLogic.COLS] = 2;
		GameLogic.remaining = 2;
		hitBrick();
		assertEquals(1, GameLogic.bricks[5 * GameLogic.COLS]);
		assertEquals(3, GameLogic.ballDY);
		assertEquals(0, GameLogic.score);
		hitBrick();
		assertEquals(0, GameLogic.bricks[5 * GameLogic.COLS]);
		assertEquals(10, GameLogic.score);
		assertEquals(1, GameLogic.remaining);
	}

	@Test
	public void clearedLevelMovesOnWithTheBallOnThePaddle() {
		GameLogic.reachedLevel = 1;
		GameLogic.bricks[GameLogic.bricks.length - 1] = 0;
		GameLogic.bricks[5 * GameLogic.COLS] = 1;
		hitBrick();
		assertEquals(2, GameLogic.level);
		assertEquals(2, GameLogic.reachedLevel);
		assertEquals(3, GameLogic.state);
		// 28 is the brick count of level 2 in lv.dat, and the score carries over.
		assertEquals(28, GameLogic.remaining);
		assertEquals(10, GameLogic.score);
	}

	@Test
	public void lostBallCostsALifeAndTheLastOneEndsTheGame() {
		// A ball on the bottom edge moving down passes height after one step.
		fly(0, GameLogic.height, 0, 3);
		assertEquals(2, GameLogic.lives);
		assertEquals(3, GameLogic.state);
		assertEquals(GameLogic.paddleY - GameLogic.BALL, GameLogic.ballY);
		GameLogic.lives = 1;
		GameScreen.hasSave = 1;
		fly(0, GameLogic.height, 0, 3);
		assertEquals(0, GameScreen.hasSave);
		// With a score of 0, the test expects the menu (1) and the saved-game flag cleared.
		assertEquals(1, Phone.state());
	}

	@Test
	public void lastLevelClearedEndsTheGameInTheNameEntry() {
		GameLogic.level = GameLogic.levels.size();
		GameLogic.score = 600;
		GameLogic.bricks[GameLogic.bricks.length - 1] = 0;
		GameLogic.bricks[5 * GameLogic.COLS] = 1;
		hitBrick();
		// A score of 600 goes to the name entry (41), and the right soft key cancels it back to
		// the menu.
		assertEquals(41, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(1);
	}
}
