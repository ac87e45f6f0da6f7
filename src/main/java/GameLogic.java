/*
 * Runs a brick-breaking round on shared static fields. loadLevels reads the layouts and sprites
 * once, and setScreenSize lays out the field. startLevel copies a layout into bricks, and each
 * tick then moves the paddle from the held keys and moves the ball one step. A step can break
 * bricks, bounce the ball off the walls and paddle, and either move to the next level or end the
 * round through GameScreen. The drawing methods read the same fields, and the level screen picks
 * chosenLevel among the levels reached; writeState and readState keep both as bytes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Arkanoid play, its level screen and its saved state.
 */
public final class GameLogic {
	public static int gameDelay = 40;
	static final int COLS = 10, ROWS = 8;
	static final int BRICK_W = 16, BRICK_H = 8, PADDLE_W = 32, PADDLE_H = 6, BALL = 6;
	private static Image tile;
	private static FrameAnimation brick = new FrameAnimation(3);
	private static FrameAnimation paddle = new FrameAnimation(1);
	private static FrameAnimation ball = new FrameAnimation(1);
	static Vector levels = new Vector(5, 3); // brick strengths of each level, a row after another
	static int width, height, fieldTop, gridX, gridY, paddleY;
	static int state; // 3: the ball rests on the paddle, 2: it flies
	/**
	 * Strength of each brick, row after row with COLS cells to a row; 0 is an empty cell.
	 */
	static int[] bricks = new int[COLS * ROWS];
	static int remaining, score, lives, level;
	static int reachedLevel = 1, chosenLevel = 1;
	static int paddleX, ballX, ballY, ballDX, ballDY;

	public static void setScreenSize(int w, int h) {
		width = w;
		height = h;
		// The field starts one line of small text plus 2 pixels down, which leaves room for
		// drawOverlay's score line. The 160-pixel grid is centred and starts two brick rows below
		// the field top, and the paddle sits three paddle heights above the bottom.
		fieldTop = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
		gridX = (w - COLS * BRICK_W) / 2;
		gridY = fieldTop + 2 * BRICK_H;
		paddleY = h - 3 * PADDLE_H;
		// On a narrower screen the paddle is pulled back inside, and a resting ball is put back on
		// it.
		if (paddleX + PADDLE_W > w) {
			paddleX = w - PADDLE_W;
		}
		if (state == 3) {
			restBall();
		}
	}

	// Levels: a line a row of bricks, '1' to '3' a brick of that strength; an empty line ends a level
	public static void loadLevels() {
		String text = GraphicsHelper.decodeUtf(GraphicsHelper.readResource("/lv.dat"));
		int[] layout = null;
		int row = 0;
		// Running up to pos == length lets a last line without a newline be read. A text ending in
		// a newline then yields one empty line, which only clears layout. A missing resource gives
		// null text and no levels.
		for (int pos = 0; text != null && pos <= text.length();) {
			int end = text.indexOf('\n', pos);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(pos, end).trim();
			pos = end + 1;
			// Any run of empty lines closes the current level, and the next non-empty line starts
			// a new one.
			if (line.length() == 0) {
				layout = null;
				continue;
			}
			if (layout == null) {
				layout = new int[COLS * ROWS];
				levels.addElement(layout);
				row = 0;
			}
			// Rows past the eighth and characters past the tenth are dropped, though row still
			// counts on, and any character other than 1 to 3 leaves the cell empty.
			for (int col = 0; col < line.length() && col < COLS && row < ROWS; col++) {
				char c = line.charAt(col);
				if (c >= '1' && c <= '3') {
					layout[row * COLS + col] = c - '0';
				}
			}
			row++;
		}
		// One sprite sheet: the three brick frames side by side along the top, the paddle below
		// them at the left, and the ball to the right of the paddle.
		Image sprites = GraphicsHelper.loadImage("/sp.png");
		brick.setFrames(sprites, 0, 0, BRICK_W, BRICK_H, 3);
		paddle.setFrames(sprites, 0, BRICK_H, PADDLE_W, PADDLE_H, 1);
		ball.setFrames(sprites, PADDLE_W, BRICK_H, BALL, BALL, 1);
		tile = GraphicsHelper.loadImage("/bg.png");
	}

	// A first run: back to level 1, and a high-score table to show
	public static void resetProgress() {
		reachedLevel = 1;
		chosenLevel = 1;
		// Scores 500, 450 and so on down to 50 under one name, so each goes in below the one
		// before.
		for (int i = 10; i > 0; i--) {
			GameScreen.highScores.setName("ARKAN", i * 50);
		}
		GameScreen.highScores.save();
	}

	public static void startLevel(int newState) {
		score = 0;
		lives = 3;
		setLevel(chosenLevel);
		// setLevel leaves state at 3 through restBall, and newState then overrides it.
		state = newState;
	}

	private static void setLevel(int number) {
		level = number;
		// number counts from 1. The layout is copied, so breaking bricks never changes the loaded
		// level, and remaining counts the non-empty cells.
		int[] layout = (int[]) levels.elementAt(number - 1);
		remaining = 0;
		for (int i = 0; i < bricks.length; i++) {
			bricks[i] = layout[i];
			if (bricks[i] > 0) {
				remaining++;
			}
		}
		paddleX = (width - PADDLE_W) / 2;
		restBall();
	}

	private static void restBall() {
		state = 3;
		// Centred on the paddle: a 32-pixel paddle and a 6-pixel ball put the ball 13 pixels right
		// of paddleX, on the paddle's top.
		ballX = paddleX + (PADDLE_W - BALL) / 2;
		ballY = paddleY - BALL;
	}

	public static void handleKey(int keyCode) {
		// Only a resting ball is launched, and always at one pixel right and three up per tick.
		if (state == 3 && KeyInput.isFire(keyCode)) {
			state = 2;
			ballDX = 1;
			ballDY = -3;
		}
	}

	public static void tick() {
		// Bit 8 of the held keys moves the paddle left and bit 0x10 moves it right, 4 pixels a
		// tick, clamped to the screen; left wins when both are held.
		if ((KeyInput.keyState & 8) != 0) {
			paddleX = Math.max(0, paddleX - 4);
		} else if ((KeyInput.keyState & 0x10) != 0) {
			paddleX = Math.min(width - PADDLE_W, paddleX + 4);
		}
		// A resting ball follows the paddle and does not move by itself.
		if (state == 3) {
			restBall();
			return;
		}
		// The ball moves one axis at a time, so a wall or brick on one axis reverses only that
		// speed and puts the ball back on that axis. The brick probe takes the leading edge on the
		// axis of travel and the middle of the other axis.
		ballX += ballDX;
		if (ballX < 0 || ballX + BALL > width
				|| hitBrick(ballDX < 0 ? ballX : ballX + BALL - 1, ballY + BALL / 2)) {
			ballX -= ballDX;
			ballDX = -ballDX;
		}
		ballY += ballDY;
		if (ballY < fieldTop || hitBrick(ballX + BALL / 2, ballDY < 0 ? ballY : ballY + BALL - 1)) {
			ballY -= ballDY;
			ballDY = -ballDY;
		} else if (ballDY > 0 && ballY + BALL >= paddleY && ballY + BALL - ballDY <= paddleY
				&& ballX + BALL > paddleX && ballX < paddleX + PADDLE_W) {
			// the further from the middle it hits, the more the ball goes sideways
			ballY = paddleY - BALL;
			// The paddle counts only when the ball's bottom crossed the paddle's top during this
			// step. The ball centre's offset from the paddle's middle runs from -18 to 18; times 6
			// / 32 it truncates to -3..3. For example, a ball at 99 on a paddle at 70 gets (99 + 3
			// - 86) * 6 / 32 = 3.
			ballDY = -ballDY;
			ballDX = (ballX + BALL / 2 - paddleX - PADDLE_W / 2) * 6 / PADDLE_W;
		} else if (ballY > height) {
			// On the last life the round ends, passing whether any score was made; otherwise the
			// ball rests on the paddle again.
			if (--lives == 0) {
				GameScreen.finishRound(score > 0, score);
			} else {
				restBall();
			}
			return;
		}
		// A cleared last level ends the round. Any other level moves on to the next layout with
		// the ball resting, and raises reachedLevel so the level screen can offer it.
		if (remaining == 0) {
			if (level == levels.size()) {
				GameScreen.finishRound(score > 0, score);
				return;
			}
			setLevel(level + 1);
			if (level > reachedLevel) {
				reachedLevel = level;
			}
		}
	}

	// Takes the strength of the brick at that point down by one; a broken brick scores
	private static boolean hitBrick(int x, int y) {
		// Division truncates toward zero, so a point up to 15 pixels left of or above the grid
		// would still give column or row 0. The x < gridX and y < gridY tests reject such a point
		// before the array is read.
		int col = (x - gridX) / BRICK_W;
		int row = (y - gridY) / BRICK_H;
		if (x < gridX || y < gridY || col >= COLS || row >= ROWS || bricks[row * COLS + col] == 0) {
			return false;
		}
		if (--bricks[row * COLS + col] == 0) {
			remaining--;
			score += 10;
		}
		return true;
	}

	public static boolean drawOverlay(Graphics g, boolean fullRedraw) {
		// Repaints the whole field, then writes the score at the left of the top line and the
		// lives right-aligned 2 pixels from the right edge.
		drawSlideArea(g, 0, 0, width, height);
		g.setClip(0, 0, width, height);
		GraphicsHelper.setFont(g, GameScreen.smallFont);
		GraphicsHelper.setColor(g, 0xFFFFFF);
		GraphicsHelper.drawText(g, LocalizedStrings.getString("gsc") + " " + score, 2, 1, 128);
		String text = LocalizedStrings.getString("gli") + " " + lives;
		GraphicsHelper.drawText(g, text, width - 2 - GraphicsHelper.stringWidth(GameScreen.smallFont, text), 1, 128);
		return true;
	}

	public static void drawSlideArea(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		GameScreen.tileImage(g, tile, 0, 0, 1, 1);
		for (int i = 0; i < bricks.length; i++) {
			if (bricks[i] > 0) {
				// The frame is strength - 1, and cell i is at column i % COLS and row i / COLS, so
				// cell 13 is drawn at gridX + 48, gridY + 8.
				brick.cursor = bricks[i] - 1;
				brick.setPosition(gridX + i % COLS * BRICK_W, gridY + i / COLS * BRICK_H);
				brick.drawClipped(g, x, y, x + w, y + h);
			}
		}
		paddle.setPosition(paddleX, paddleY);
		paddle.drawClipped(g, x, y, x + w, y + h);
		ball.setPosition(ballX, ballY);
		ball.drawClipped(g, x, y, x + w, y + h);
	}

	// Play is suspended: it stops as it is, only the held keys are let go
	public static void suspendGame() {
		// Clearing the held keys keeps the paddle from sliding on once play resumes.
		KeyInput.keyState = 0;
	}

	// Resume: bricks, score, lives, ball and paddle were kept as play stopped
	public static void resumeGame() {
	}

	public static String stateLabel(int item) {
		return LocalizedStrings.getString("mlv");
	}

	public static int enterState(int newState) {
		return newState;
	}

	// The level screen: the start level, among those reached
	public static void drawState(Graphics g, int screenState) {
		GraphicsHelper.setColor(g, 0);
		GraphicsHelper.fillRect(g, 0, 0, width, height);
		GraphicsHelper.drawImage(g, GameScreen.background, 0, 0, 3);
		GraphicsHelper.setFont(g, GameScreen.font);
		GraphicsHelper.setColor(g, 0xFFFFFF);
		GraphicsHelper.drawText(g, LocalizedStrings.getString("mlv"), 0, height / 3, 129);
		GraphicsHelper.drawText(g, "< " + chosenLevel + " >", 0, 0, 131);
	}

	public static int updateState(int keyCode, int screenState) {
		// Left or down lowers chosenLevel and right or up raises it, within 1 and reachedLevel.
		// Fire or the left soft key returns 2, which the tests see start play; the right soft key
		// returns 1, the menu; any other key returns -1.
		if (KeyInput.isLeft(keyCode) || KeyInput.isDown(keyCode)) {
			chosenLevel = Math.max(1, chosenLevel - 1);
		} else if (KeyInput.isRight(keyCode) || KeyInput.isUp(keyCode)) {
			chosenLevel = Math.min(reachedLevel, chosenLevel + 1);
		} else if (KeyInput.isFire(keyCode) || KeyInput.isLeftSoftKey(keyCode)) {
			return 2;
		} else if (KeyInput.isRightSoftKey(keyCode)) {
			return 1;
		}
		return -1;
	}

	public static void writeState(DataOutputStream out) throws IOException {
		// One byte each, in the order that readState reads them back.
		out.writeByte(reachedLevel);
		out.writeByte(chosenLevel);
	}

	public static void readState(DataInputStream in) throws IOException {
		reachedLevel = in.readByte();
		chosenLevel = in.readByte();
	}
}
