import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Handles text layout and scrolling within a rectangular area.
 * Supports word wrapping, alignment, and inline formatting.
 */
public final class ScrollingText {

    /** List of all text segments (text runs with formatting). */
    private Vector segments = new Vector(5, 3);

    /** List of wrapped lines calculated from segments. */
    private Vector wrappedLines = new Vector(5, 3);

    // -- Font properties --
    private int fontSize;           // Font size (small, medium, large)
    private int fontFace;           // Font face (proportional, monospace, etc.)
    public int lineHeight;          // Height of one line in pixels

    // -- Scrolling --
    public int scrollOffset;        // Number of lines currently scrolled

    // -- Text box dimensions --
    public int lineCount;           // Total number of wrapped lines
    public int visibleLines;        // Number of lines visible at once

    // -- Layout rectangle --
    private int left, top, right, bottom; // Text area coordinates
    private int topPadding;               // Extra padding at top for centering

    // -- Custom offset for manual adjustments --
    public int offsetX, offsetY;    // Manual pixel offset

    /** Internal structure for a text segment with formatting. */
    private static final class Segment {
        /**
         * The text is a word or chunk as parsed; after layout, one piece of a wrapped line.
         */
        String text;   // Word or text chunk
        int style;     // Font style (bit flags)
        /**
         * Sum of the character widths of the text; filled only for wrapped pieces.
         */
        int width;     // Width in pixels
        int line;      // Line number after wrapping
    }

    /** Creates a new segment and adds it to the segments list. */
    private final void addSegment(String str, int style) {
        if (str == null) { return; }

        Segment s = new Segment();
        s.text = str;
        // Keeps the font style bits and the 0x80 "continues current line" flag
        s.style = style & (Font.STYLE_UNDERLINED | Font.STYLE_ITALIC | Font.STYLE_BOLD | 0x80);
        s.width = 0;
        s.line = 0;

        segments.addElement(s);
    }

    /**
     * Parses a string with simple formatting codes into segments.
     * Supported codes: %b (bold), %i (italic), %u (underline), %% (literal %)
     */
    public final void parseText(String str) {
        // Codes toggle a style, so "%bx%b" makes "x" bold. After the first committed run the 0x80
        // flag is set, so later runs join the current line. "a%bb%b" gives "a" (plain, starts a
        // line) and "b" (bold, continues it).
        int currentStyle = 0;
        int lastStyle = 0;
        boolean newlineFlag = false;
        StringBuffer buffer = new StringBuffer();

        if (str == null) { return; }

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\n') {
                newlineFlag = true;
            }
            else if (c == '%' && i + 1 < str.length()) {
                i++;
                char fmt = str.charAt(i);
                switch (fmt) {
                case 'b': currentStyle ^= Font.STYLE_BOLD; break;
                case 'i': currentStyle ^= Font.STYLE_ITALIC; break;
                case 'u': currentStyle ^= Font.STYLE_UNDERLINED; break;
                case '%': buffer.append('%'); break;
                default:
                    buffer.append('%');
                    buffer.append(fmt);
                    break;
                }
            }
            else { buffer.append(c); }

            // Commit buffered text when style changes or newline occurs
            if (currentStyle != lastStyle || newlineFlag) {
                if (buffer.length() > 0) {
                    addSegment(buffer.toString(), lastStyle);
                    buffer.setLength(0);
                    currentStyle |= 0x80; // following segments continue the current line
                }
                lastStyle = currentStyle;
            }

            if (newlineFlag) {
                // The newline segment itself advances the line in layout; the text after it
                // carries 0x80 and continues that new line.
                addSegment("\n", 0);
                newlineFlag = false;
            }
        }

        if (buffer.length() > 0) { addSegment(buffer.toString(), currentStyle); }
    }

    /** Clears all segments and wrapped lines. */
    public final void reset() {
        offsetX = 0;
        offsetY = 0;
        segments.removeAllElements();
        wrappedLines.removeAllElements();
    }

    /**
     * Calculates layout of text within the given rectangle.
     * Splits text into lines based on width.
     */
    public final void layout(int x1, int y1, int x2, int y2, int fontFlags) {
        int w = x2 - x1;
        int h = y2 - y1;

        // Bit 0x100 disables word wrapping at spaces
           boolean wordWrap = true;
        if ((fontFlags & 0x100) != 0) { wordWrap = false; }

        left = x1;
        top = y1;
        right = x2;
        bottom = y2;
        scrollOffset = 0;

        // Determine font face safely (proportional, monospace, or system)
        fontFace = fontFlags & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL);
        // Setting both face bits is no valid face, so it falls back to the system face. The size
        // check below does the same and falls back to medium.
        if (fontFace != Font.FACE_SYSTEM &&
            fontFace != Font.FACE_MONOSPACE &&
            fontFace != Font.FACE_PROPORTIONAL) {
            fontFace = Font.FACE_SYSTEM;
        }

        // Determine font size safely (small, medium, large)
        fontSize = fontFlags & (Font.SIZE_SMALL | Font.SIZE_LARGE);
        if (fontSize != Font.SIZE_SMALL && fontSize != Font.SIZE_MEDIUM && fontSize != Font.SIZE_LARGE) {
            fontSize = Font.SIZE_MEDIUM;
        }

        // Create font and compute metrics
        Font f = GraphicsHelper.createFont(fontFace, Font.STYLE_PLAIN, fontSize);
        int lastStyle = Font.STYLE_PLAIN;

        lineHeight = GraphicsHelper.getFontHeight(f);
        // Worked example: h=100 and lineHeight=14 give 7 visible lines and topPadding (100-98)/2 =
        // 1.
        visibleLines = h / lineHeight;

        // Center text vertically if possible
        topPadding = (bottom - top - visibleLines * lineHeight) / 2;

        wrappedLines.removeAllElements();

        int lineNum = -1;
        int lineWidth = 0;

        // Perform word-by-word line wrapping
        for (int s = 0; s < segments.size(); s++) {
            String text = ((Segment)segments.elementAt(s)).text;
            int style = ((Segment)segments.elementAt(s)).style;

            if (text.compareTo("\n") == 0) {
                lineWidth = 0;
                lineNum++;
                continue;
            }

            // Check if new line needed
            if ((style & 0x80) == 0) {
                lineWidth = 0;
                lineNum++;
            } else {
                style &= ~0x80; // clear continuation flag
            }

            // Update font if style changed
            if (lastStyle != style) {
                f = GraphicsHelper.createFont(fontFace, style, fontSize);
                lastStyle = style;
            }

            int pieceWidth = 0;
            int wrapIdx = 0;
            int wrapWidth = 0;
            int lineStart = 0;

            // Split text into characters and wrap words if enabled
            int ch = 0;
            for (ch = 0; ch < text.length(); ch++) {
                if (wordWrap) {
                    if (text.charAt(ch) == ' ') {
                        wrapIdx = ch;
                        // wrapWidth is the width before that space, so a piece ending at the space
                        // excludes it.
                        wrapWidth = pieceWidth;
                    }
                }

                int charWidth = 0;
                if (text.charAt(ch) != '\n') {
                    charWidth = GraphicsHelper.charWidth(f, text.charAt(ch));
                }

                // Wrap line if it exceeds width
                if (lineWidth + charWidth > w) {
                    // The wrap backs up to the last space only if it lies after the piece start.
                    // wrapIdx is not reset after a wrap, so an old index is ignored. Without such
                    // a space the word is cut at the overflowing character.
                    if ((wordWrap) && (wrapIdx > lineStart)) {
                        ch = wrapIdx;
                        pieceWidth = wrapWidth;
                    }

                    Segment seg = new Segment();

                    // If earlier segments already filled the line, this can be an empty piece,
                    // which closes the line and moves the whole segment down.
                    seg.text = text.substring(lineStart, ch);
                    seg.style = style;
                    seg.width = pieceWidth;
                    seg.line = lineNum++;

                    wrappedLines.addElement(seg);

                    pieceWidth = 0;
                    lineStart = ch;
                    lineWidth = 0;

                    // Skip leading space after wrap
                    if (text.charAt(ch) == ' ') {
                        lineStart++;
                        // The space is dropped and its width is never added to the new line.
                        continue;
                    }
                }

                lineWidth += charWidth;
                pieceWidth += charWidth;
            }

            // Add remaining part of segment
            if (lineStart < ch) {
                Segment seg = new Segment();
                seg.text = text.substring(lineStart, ch);
                seg.style = style;
                seg.width = pieceWidth;
                seg.line = lineNum;
                wrappedLines.addElement(seg);
            }
        }

        // No segments give lineNum -1, so lineCount 0.
        lineCount = lineNum + 1;

        // Fix leading/trailing spaces at line boundaries
        int currentLine = 0;
        // At each line change one trailing space of the previous piece and one leading space of
        // the new piece are removed; single-character pieces are left untouched.
        for (int i = 0; i < wrappedLines.size(); i++) {
            if (((Segment)wrappedLines.elementAt(i)).line != currentLine) {
                if (i > 0) {
                    Segment prev = (Segment)wrappedLines.elementAt(i - 1);
                    if (prev.text.length() > 1 && prev.text.charAt(prev.text.length() - 1) == ' ') {
                        prev.text = prev.text.substring(0, prev.text.length() - 1);
                        wrappedLines.setElementAt(prev, i - 1);
                    }
                }

                Segment curr = (Segment)wrappedLines.elementAt(i);
                currentLine = curr.line;
                if (curr.text.length() > 1 && curr.text.charAt(0) == ' ') {
                    curr.text = curr.text.substring(1, curr.text.length());
                    wrappedLines.setElementAt(curr, i);
                }
            }
        }
    }

    /** Scrolls the text by a given number of lines. */
    public final void scrollBy(int by) {
        // A step of 0 jumps to the top rather than doing nothing.
        if (by == 0) { scrollOffset = 0; }
        else { scrollOffset += by; }

        if (scrollOffset > lineCount - visibleLines) {
            scrollOffset = lineCount - visibleLines;
        }
        // This runs after the upper clamp, so text shorter than the view (negative upper bound)
        // still ends at 0.
        if (scrollOffset < 0) { scrollOffset = 0; }
    }

    /** Resets scroll to top. */
    public final void scrollToTop() { scrollOffset = 0; }

    /** Scrolls down by one page (visible lines). */
    public final void pageDown() { scrollBy(visibleLines); }

    /** Scrolls up by one page (visible lines). */
    public final void pageUp() { scrollBy(-visibleLines); }

    /** Returns true if the view is at the end of the text. */
    public final boolean isAtEnd() {
        return (scrollOffset + visibleLines >= lineCount);
    }

    /** Renders the text and optional scrollbar to the graphics context. */
    public final void paint(Graphics g, boolean centered, boolean scrollbar) {
        int lastStyle;
        int lineNum, prevLine, shift, lineSpacing, thumbY, thumbHeight;
        int xPos, textWidth;
        Segment seg;
        Font oldFont, newFont;

        lastStyle = -1;
        seg = null;

        oldFont = GraphicsHelper.getFont(g);

        // Find first visible line
        int startIndex = 0;
        for (startIndex = 0; startIndex < wrappedLines.size(); startIndex++) {
            if (((Segment)wrappedLines.elementAt(startIndex)).line >= scrollOffset) { break; }
        }
        if (startIndex == wrappedLines.size()) { return; } // nothing visible

        shift = 0;
        if (lineCount < visibleLines) {
            // Spreads spare space when the text is short. Example: visibleLines 7, lineCount 3,
            // lineHeight 14 give shift 4*14/4 = 14 and spacing 28, so lines are drawn at 14, 42
            // and 70.
            shift = (visibleLines - lineCount) * lineHeight / (lineCount + 1);
        }

        lineSpacing = lineHeight + shift;

        prevLine = -1;

        // Draw lines segment by segment
        xPos = 0;
        lineNum = scrollOffset;
        for (int i = startIndex; i < wrappedLines.size(); i++) {
            seg = (Segment)wrappedLines.elementAt(i);

            // Stop at the first line below the visible area
            if (prevLine != seg.line) {
                // Only the first piece of a line is checked; drawing stops at the first line below
                // the view.
                if (seg.line - lineNum >= visibleLines) { break; }
                prevLine = seg.line;

                if (centered) {
                    textWidth = seg.width;
                    // Sums the widths of all later pieces on the same line so the whole line is
                    // centered.
                    for (int k = i + 1; k < wrappedLines.size(); k++) {
                        if (((Segment)wrappedLines.elementAt(k)).line == prevLine) {
                            textWidth += ((Segment)wrappedLines.elementAt(k)).width;
                        }
                    }
                    xPos = (right - this.left - textWidth) / 2;
                    // Adds 3 pixels when a scrollbar was requested but is not drawn, because all
                    // lines fit.
                    if (scrollbar && visibleLines >= lineCount) { xPos += 3; }
                } else { xPos = 0; }
            }

            // Update font if style changed
            if (seg.style != lastStyle) {
                lastStyle = seg.style;
                newFont = GraphicsHelper.createFont(fontFace, lastStyle, fontSize);
                GraphicsHelper.setFont(g, newFont);
            }

            if (seg.text.length() != 1 || seg.text.charAt(0) != '\n') {
                GraphicsHelper.drawText(g, seg.text,
                    offsetX + this.left + xPos,
                    offsetY + top + topPadding + (seg.line - lineNum) * lineSpacing + shift, 0);
                xPos += seg.width;
            }
        }

        // Restores the caller's font, which segment styles replaced.
        GraphicsHelper.setFont(g, oldFont);

        // Draw vertical scrollbar if needed
        if (scrollbar && visibleLines < lineCount) {
            GraphicsHelper.drawRect(g, right + 1, top, 5, bottom - top);
            // The thumb is proportional. Example: inner height 98, 7 of 20 lines and offset 13
            // give thumbHeight 34 and thumbY 63.
            thumbHeight = (bottom - top - 2) * visibleLines / lineCount;
            thumbY = (bottom - top - 2) * scrollOffset / lineCount;
            // Clamps the thumb so it ends inside the frame.
            if (thumbHeight + top + 2 + thumbY >= bottom - 1) {
                thumbHeight = bottom - 1 - top - 2 - thumbY;
            }
            GraphicsHelper.fillRect(g, right + 3, top + 2 + thumbY, 2, thumbHeight);
        }
    }
}
