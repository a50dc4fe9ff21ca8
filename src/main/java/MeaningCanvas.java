/*
 * Shows one Meaning as a full-screen, scrollable page of text. show stores the meaning, and
 * wrapLines splits its text into rows that fit the screen width and resets scrolling to the top.
 * paint draws a title bar, then the rows from scrollTop on, and colours each row by its first
 * character or by the nearest row above that starts with one of the same characters. Keys go
 * through game actions: DOWN and UP scroll one row and beep at either end, while LEFT and the Back
 * command return to the displayable given to the constructor. paint sets linesPerPage, which DOWN
 * reads, so the scroll limit follows the last paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class MeaningCanvas extends Canvas implements CommandListener {
    public final void paint(Graphics g) {
        g.setFont(font);

        int fontHeight = font.getHeight();
        int h = getHeight();
        int w = getWidth();

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);

        //draw title(tu)
        g.setColor(209, 123, 46);
        // The title bar is one font height tall, and text rows start just below it.
        g.fillRect(0, 0, w, fontHeight);
        g.setColor(255, 255, 255);
        g.drawString(meaning.title, w/2, 0, Graphics.TOP | Graphics.HCENTER);

        // A page holds the rows under the title bar: with a 320 px screen and a 16 px font this
        // gives 19 lines. DOWN uses the same count to decide when to stop scrolling.
        linesPerPage = (h - fontHeight) / fontHeight;
        // Clamps the last row to the list size: with 25 rows, scrollTop 10 and 19 rows per page,
        // this gives 25 rather than 29.
        int endIndex = (scrollTop + linesPerPage > lines.size()) ? lines.size() : (scrollTop + linesPerPage);

        char firstCh;
        char c;
        int yPos = 0;
        g.setColor(128, 0, 64);

        for (int i = scrollTop; i < endIndex; i++) {
            try {
                // Trimming lets an indented row still show its leading character.
                firstCh = lines.elementAt(i).toString().trim().charAt(0);

                if (firstCh == '@') {
                    g.setColor(0xFF, 0, 0);
                } else if (firstCh == '-') {
                    g.setColor(0, 0, 128);
                } else if (firstCh == '*') {
                    g.setColor(0xFF, 0xC0, 0x80);
                } else if (firstCh == '+') {
                    g.setColor(0x80, 0, 0x40);
                } else if (firstCh == '!') {
                    g.setColor(0x40, 0, 0x80);
                } else {
                    // A row without its own leading character takes the colour of the nearest row
                    // above that has one, so wrapped rows keep their entry's colour.
                    c = markerAt(i);

                    if (c == '@') {
                        g.setColor(0xFF, 0, 0);
                    } else if (c == '-') {
                        g.setColor(0, 0, 128);
                    } else if (c == '*') {
                        g.setColor(0xFF, 0xC0, 0x80);
                    } else if (c == '+') {
                        g.setColor(0x7D, 0, 0x40);
                    } else if (c == '!') {
                        g.setColor(0x40, 0, 0x80);
                    }
                }
            } catch (Exception e) {
                // empty line: keep the current color
            }

            // yPos counts the rows drawn in this paint, not the row index, so the first visible
            // row always sits right under the title bar.
            g.drawString(lines.elementAt(i).toString().trim().replace('\n', ' '), 1, fontHeight + (yPos++) * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Finds the marker character of the nearest preceding marked line.
     */
    private char markerAt(int i) {
        char c = ' ';
        String s;

        // Scans upward and stops at the first row that starts with one of the five characters.
        for (int j = i - 1; j >= 0; j--) {
            s = lines.elementAt(j).toString().trim();
            c = (s.length() > 0) ? s.charAt(0) : ' ';

            if ((c == '@') || (c == '-') ||
                        (c == '*') || (c == '+') || (c == '!')) {
                break;
            }
        }

        // If no such row exists, c is the first character of row 0, or ' ' when i is 0. Neither
        // matches, so paint keeps the current colour.
        return c;
    }

    public final void keyPressed(int keyCode) {
        // Key presses and repeats both go through handleAction, so holding a key keeps scrolling.
        handleAction(getGameAction(keyCode));
    }

    private void handleAction(int action) {
        switch (action) {
        case Canvas.DOWN:

            // Scrolling stops once the last row is on screen: with 25 rows and 19 per page,
            // scrollTop goes no higher than 6.
            if (scrollTop + linesPerPage < lines.size()) {
                scrollTop++;
                repaint();
            }
            else {// beep at the bottom
                try {
                    Manager.playTone(90, 150, 700);
                } catch (MediaException me) {
                }
            }
            break;

        case Canvas.UP:

            if (scrollTop > 0) {
                scrollTop--;
                repaint();
            }
            else {// beep at the top
                try {
                    Manager.playTone(90, 150, 70);
                } catch (MediaException me) {
                }
            }
            break;

        case Canvas.LEFT:
            // LEFT acts like the Back command.
            display.setCurrent(previous);

            break;
        }
    }

    public final void keyRepeated(int keyCode) {
        handleAction(getGameAction(keyCode));
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            display.setCurrent(previous);
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }
    /**
     * Wrapped rows of the current text, rebuilt by each call to show.
     */
    private Vector lines;

    private Meaning meaning;
    private Command backCommand;
    private Command exitCommand;
    private Display display;
    /**
     * The screen that Back and LEFT return to.
     */
    private Displayable previous;
    private Font font;
    /**
     * Index of the first visible row, reset to 0 by wrapLines.
     */
    private int scrollTop = 0;
    /**
     * Set only in paint, so it stays 0 until the first paint.
     */
    private int linesPerPage;

    public MeaningCanvas(Display display, Displayable current) {
        try {
            setCommandListener(this);
            backCommand = new Command("Back",
                    Command.BACK, 1);
            exitCommand = new Command("Exit",
                    Command.EXIT, 2);

            addCommand(backCommand);
            addCommand(exitCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }

        previous = current;
        this.display = display;
        setFullScreenMode(true);

        lines = new Vector();
        // The same font both measures rows in wrapLines and draws them, so the wrapping matches
        // the drawing.
        font = Font.getDefaultFont();
    }

    /**
     * Must be called before the canvas is painted, since meaning stays null until then.
     */
    public final void show(Meaning m) {
        meaning = m;
        wrapLines();
    }

    private void wrapLines() {
        String str = meaning.text;
        // Drops the text up to the first newline found from index 1. findMean's "\n\n" prefix
        // makes this index 1, so both newlines go; a message with no newline gives -1 + 1 = 0 and
        // is kept whole.
        str = str.substring(str.indexOf('\n', 1)+1);
        lines.removeAllElements();

        int lineWidth = 0;
        int lineStart = 0;
        int length = str.length();
        scrollTop = 0;

        try {
            // The loop stops one character early so that charAt(i + 1) stays in range; the final
            // character is added by the call after the loop.
            for (int i = 0; i < (length - 1); i++) {
                if (str.charAt(i) == '\n') {
                    lines.addElement(str.substring(lineStart, i));
                    lineStart = i + 1;
                    lineWidth = 0;

                    continue;
                }

                lineWidth += font.charWidth(str.charAt(i));

                // Breaks the row when the next character, plus 1 px, would pass the width minus 5.
                if (((lineWidth + 1 + font.charWidth(str.charAt(i + 1)))) > (this.getWidth()-5)) {
                    // break the line at the previous space, or here when the line has none
                    int end = i;
                    // Backs up to the last space in the row, or breaks at the current character
                    // when the row has no space. The next row then starts at that space, which
                    // paint trims.
                    while (str.charAt(i) != ' ' && i > lineStart) {
                        i--;
                    }
                    if (i == lineStart) {
                        i = end;
                    }

                    lines.addElement(str.substring(lineStart, i));

                    lineStart = i;
                    lineWidth = 0;
                    continue;
                }
            }

            // Adds the rest of the text after the last break as the final row.
            lines.addElement(str.substring(lineStart));
        } catch (Exception e) {
            // On an error, the rows built so far are kept.
            System.out.println(e.getMessage());
        }
    }
}
