import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are equal-size cells cut from one image. Drawing shifts the whole image so the current
 * frame's cell lands at (x,y), then clips to it.
 */
public final class FrameAnimation {
	public Image image; // source image holding all frames
	public int[] srcX, srcY; // crop origin of each frame
	public int cursor; // current position within the play sequence
	public int width, height; // size of every frame
	public int x, y; // drawing position
	private int frameCount; // number of frames requested
	private int[] order; // play sequence
	private int[] sequence; // play sequence currently in effect
	private int loopLength;

	/**
	 * Capacity limits how many frames setFrames can take. Requesting more frames than this
	 * overruns the arrays.
	 */
	public FrameAnimation(int capacity) {
		srcX = new int[capacity];
		srcY = new int[capacity];
		order = new int[capacity];
	}

	// Slice the source image into a number of frames
	public final void setFrames(Image source, 
		int startX, int startY, int cropWidth, int cropHeight, int frames) {

		image = null;
		sequence = null;
		cursor = 0;
		image = source;
		width = cropWidth;
		height = cropHeight;
		frameCount = frames;

		// draw and drawClipped dereference sequence, so setFrames must run before either.
		sequence = order;
		loopLength = frameCount;

		int counted = 0;
		for (int row = startY; row + cropHeight <= source.getHeight() 
										&& counted < frames; 
			row += cropHeight) {
			// Only the first row starts at startX; later rows start at column 0.
			final int from = (row == startY) ? startX : 0;
			for (int col = from; col + cropWidth <= source.getWidth() 
								 && counted < frames; col += cropWidth) {
				srcX[counted] = col;
				srcY[counted] = row;
				// The index is taken before counted++ runs, so order[i] equals i.
				order[counted] = counted++;
			}
		}
	}

	public final void setPosition(int nx, int ny) {
		x = nx;
		y = ny;
	}

	public final void advance() {
		if (++cursor >= loopLength) {
			cursor = 0;
		}
	}

	// Skips drawing when the cursor lies outside the play sequence
	public final void draw(Graphics g) {
		if (cursor < 0) {
			return;
		}
		if (cursor >= sequence.length) {
			return;
		}
		g.setClip(x, y, width, height);
		// Example: a frame with srcX 32 and x 10 draws the image at -22, so image column 32
		// appears at screen x 10.
		g.drawImage(image, x - srcX[sequence[cursor]], y - srcY[sequence[cursor]], 0);
	}

	public final void drawClipped(Graphics g, int clipX, int clipY, 
		int clipRight, int clipBottom) {
		if (cursor < 0) {
			return;
		}
		if (cursor >= sequence.length) {
			return;
		}

		// Intersect the frame box at (x,y) with the clip area; draw
		// nothing if they do not overlap.
		int outX;
		int outW;
		if (clipX <= x) {
			outX = x;
			outW = width;
		} else {
			// Example: x 10, width 20, clipX 14 gives outX 14 and outW 16.
			outW = width + x - clipX;
			outX = clipX;
		}
		int outY;
		int outH;
		if (outX + outW > clipRight) {
			outW = clipRight - outX;
		}
		if (clipY <= y) {
			outY = y;
			outH = height;
		} else {
			outH = height + y - clipY;
			outY = clipY;
		}
		if (outY + outH > clipBottom) {
			outH = clipBottom - outY;
		}
		if (outW > 0 && outH > 0) {
			g.setClip(outX, outY, outW, outH);
			g.drawImage(image, x - srcX[sequence[cursor]], y - srcY[sequence[cursor]], 0);
		}
	}
}
