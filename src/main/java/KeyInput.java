/*
 * Turns platform key codes into directions, fire, soft keys and a held-key bit mask kept in the
 * static keyState. The constructor must run before the direction checks, since they call
 * getGameAction on the stored canvas. pressKey and releaseKey set and clear the same bits, so a
 * press followed by a release of one code leaves the mask as it was.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Maps key codes to game actions and tracks pressed keys as a bit mask.
 */
public final class KeyInput {
	private static Canvas canvas;
	/**
	 * The defaults of 1000 and 2000 apply until the constructor replaces them with -6 and -7.
	 */
	private static int leftSoftKeyCode = 1000;
	private static int rightSoftKeyCode = 2000;
	public static int keyState = 0;
	
	public KeyInput(Canvas target) throws IllegalArgumentException {
		if (target == null)
			throw new IllegalArgumentException("n");
		canvas = target;
		
		leftSoftKeyCode = -6;
		rightSoftKeyCode = -7;
	}

	public static final boolean isUp(int key) {
		if (key == 0) return false;
		// Codes of 1000 or more skip getGameAction, so only the keypad digit matches them.
		if (key == Canvas.KEY_NUM2 || (key < 1000 && canvas.getGameAction(key) == Canvas.UP))
			return true;
		return false;
	}
	
	public static final boolean isDown(int key) {
		if (key == 0) return false;
		if (key == Canvas.KEY_NUM8 || (key < 1000 && canvas.getGameAction(key) == Canvas.DOWN))
			return true;
		return false;
	}
	
	public static final boolean isLeft(int key) {
		if (key == 0) return false;
		if (key == Canvas.KEY_NUM4 || (key < 1000 && canvas.getGameAction(key) == Canvas.LEFT))
			return true;
		return false;	
	}
	
	public static final boolean isRight(int key) {
		if (key == 0) return false;
		if (key == Canvas.KEY_NUM6 || (key < 1000 && canvas.getGameAction(key) == Canvas.RIGHT))
			return true;
		return false;	
	}
	
	public static final boolean isFire(int key) {
		if (key == 0) return false;
		if (key == Canvas.KEY_NUM5 || (key < 1000 && canvas.getGameAction(key) == Canvas.FIRE))
			return true;
		return false;	
	}
	
	public static final boolean isLeftSoftKey(int key) {
		if (key == 0) return false;
		else {
			if (key == leftSoftKeyCode) {
				return true;
			} else {
				return false;
			}
		}	
	}

	public static final boolean isRightSoftKey(int key) {
		if (key == 0) return false;
		else {
			if (key == rightSoftKeyCode) {
				return true;
			} else {
				return false;
			}
		}	
	}
	
	public static final int getLeftSoftKeyCode() {
		return leftSoftKeyCode;
	}
	
	public static final int getRightSoftKeyCode() {
		return rightSoftKeyCode;
	}
	
	// Bits: digits from 0x40 up, '*' 0x10000, '#' 0x20000, soft keys
	// 0x40000 and 0x80000, up 1, down 2, left 8, right 0x10, fire 0x20.
	public static int pressKey(int keyCode) {
		// The digit bit is 2 << (digit + 5): digit 0 gives 0x40, digit 2 gives 0x100 and digit 9
		// gives 0x8000.
		if (Canvas.KEY_NUM0 <= keyCode && keyCode <= Canvas.KEY_NUM9) {
			keyState |= (2 << (keyCode - Canvas.KEY_NUM0 + 5));
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState |= 0x10000;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState |= 0x20000;
		} else if (keyCode == leftSoftKeyCode) {
			keyState |= 0x40000;
		} else if (keyCode == rightSoftKeyCode) {
			keyState |= 0x80000;
		}
		// The second chain runs as well, so one code can set two bits, e.g. KEY_NUM5 sets 0x200
		// and fire 0x20; fire is checked first and at most one direction bit is set.
		if (isFire(keyCode)) {
			keyState |= 0x20;
		} else if (isLeft(keyCode)) {
			keyState |= 8;
		} else if (isRight(keyCode)) {
			keyState |= 0x10;
		} else if (isUp(keyCode)) {
			keyState |= 1;
		} else if (isDown(keyCode)) {
			keyState |= 2;
		}
		return keyState;
	}
	
	public static int releaseKey(int keyCode) {
		if (Canvas.KEY_NUM0 <= keyCode && keyCode <= Canvas.KEY_NUM9) {
			// Clears exactly the bits pressKey set for the same code, so key repeats or double
			// releases leave the mask unchanged.
			keyState &= ~(2 << (keyCode - Canvas.KEY_NUM0 + 5));
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState &= ~0x10000;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState &= ~0x20000;
		} else if (keyCode == leftSoftKeyCode) {
			keyState &= ~0x40000;
		} else if (keyCode == rightSoftKeyCode) {
			keyState &= ~0x80000;
		}		
		if (isFire(keyCode)) {
			keyState &= ~0x20;
		} else if (isLeft(keyCode)) {
			keyState &= ~8;
		} else if (isRight(keyCode)) {
			keyState &= ~0x10;
		} else if (isUp(keyCode)) {
			keyState &= ~1;
		} else if (isDown(keyCode)) {
			keyState &= ~2;
		}
		return keyState;
	}
	
}
