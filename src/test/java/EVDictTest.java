/*
 * Runs EVDict end to end inside MicroEmulator's headless host and checks what the user would see.
 * Each test starts a fresh MIDlet and waits for the splash canvas to give way to the search form.
 * It then sets the search field, calls the MIDlet's commandAction or the canvases' keyPressed as
 * the device would, and polls Display.getCurrent until the expected screen appears. Meaning
 * screens are checked by painting the canvas into Screen, a Graphics that records each string with
 * its y and colour. The helpers depend on order: toSearchForm comes before search, and search
 * comes before back or paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts EVDict in MicroEmulator's headless host for each test and drives it as the phone does:
 * its own commands on the shown screen, and the device's key codes on the canvases.
 */
public class EVDictTest
{
    /**
     * The first row the meaning canvas draws for "apple", and also the text the history list shows
     * for it, so both are compared against this one value.
     */
    private static final String APPLE = "apple /'æpl/";

    private EVDict midlet;

    /**
     * This runs once for the class, so every test shares one record store directory, and words
     * stored by one test stay for later ones. The history tests therefore check contents and
     * positions rather than assuming an empty list.
     */
    @BeforeClass
    public static void freshHome() throws Exception
    {
        // MicroEmulator keeps record stores under user.home, so the history starts empty.
        System.setProperty("user.home", Files.createTempDirectory("evdict").toString());
    }

    @Before
    public void start()
    {
        // The system class loader makes the MIDlet instance's class the same EVDict class this
        // test links against, which lets the cast on the next line succeed.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "EVDict" });
        // This field is reassigned by every call to start, including the restarts in the exit
        // test.
        midlet = (EVDict) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startShowsTheSplashThenTheSearchFormByItself() throws Exception
    {
        waitForSplash();
        // No key is pressed, so the search form must replace the splash on its own within the 5 s
        // that waitFor allows.
        waitFor(midlet.searchForm);
    }

    @Test
    public void aKeyOrATapDismissesTheSplashAtOnce() throws Exception
    {
        // A fixed half-second sleep, rather than waitFor, requires the dismissal to happen within
        // 0.5 s.
        waitForSplash().keyPressed(Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertSame(midlet.searchForm, Display.getDisplay(midlet).getCurrent());

        // The test expects that constructing a SplashCanvas makes it current, so it waits for that
        // before tapping it.
        SplashCanvas splash = new SplashCanvas(Display.getDisplay(midlet), midlet.searchForm, true);
        waitFor(splash);
        splash.pointerPressed(10, 10);
        Thread.sleep(500);
        assertSame(midlet.searchForm, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void searchShowsTheMeaningOfTheTypedWord() throws Exception
    {
        toSearchForm();
        // The padded, capitalised input must still find the entry, and its header shows the
        // lowercase word.
        Screen screen = search("  Apple ");
        assertEquals(APPLE, screen.text(0));
        assertEquals("*  danh từ", screen.text(1));
        assertEquals("- quả táo", screen.text(2));
    }

    @Test
    public void meaningLinesTakeTheColourOfTheirMarker() throws Exception
    {
        toSearchForm();
        Screen screen = search("apple");
        // Rows 3 and 4 expect an example line and its wrapped continuation to take the same colour
        // as the meaning above them.
        assertEquals(0xFFC080, screen.color(1)); // * word class
        assertEquals(0x000080, screen.color(2)); // - meaning
        assertEquals(0x000080, screen.color(3)); // = example, under a meaning
        assertEquals(0x000080, screen.color(4)); // its wrapped rest
        assertEquals(0x400080, screen.color(7)); // ! idiom
    }

    /**
     * Each of the four searches can spend up to 5 s in waitFor, and the timeout bounds the whole
     * run.
     */
    @Test(timeout = 20000)
    public void missingEntriesAndEmptyInputGiveTheirMessages() throws Exception
    {
        toSearchForm();
        assertEquals("Không tìm thấy [gone] trong từ điển",
            search("gone").body());
        back();
        assertEquals("Không tìm thấy [zz] trong từ điển",
            search("zz").body());
        back();
        // body() skips row 0, so each message is read from the second drawn string onward.
        assertEquals("Ban chua nhap tu can tra", search("").body());
        back();
        // A word wider than the screen is broken where it reaches the edge.
        String word = "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz";
        // The long word wraps mid-word and body() rejoins rows with a space. Removing every space
        // from both sides compares the text wherever the break falls; for example, "zz" and "zz"
        // on two rows rejoin as "zz zz", which becomes "zzzz".
        assertEquals(("Không tìm thấy [" + word + "] trong từ điển").replace(" ", ""),
            search(word).body().replace(" ", ""));
    }

    @Test
    public void lastEntryOfAFileAndOneLetterWordsAreFound() throws Exception
    {
        toSearchForm();
        // "application" checks the last entry of a file, and "a" checks a one-letter word.
        assertEquals("application /,æpli'keiʃn/", search("application").text(0));
        back();
        assertEquals("a /ei, ə/", search("a").text(0));
    }

    @Test
    public void upAndDownScrollOneLineAndLeftGoesBack() throws Exception
    {
        toSearchForm();
        MeaningCanvas canvas = midlet.meaningCanvas;
        // getKeyCode maps the game action to this device's key code. After one DOWN, row 1 shifts
        // up by one line; two UPs then leave it where it started, so scrolling stops at the top.
        assertEquals("*  danh từ, số nhiều goes", search("go").text(1));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        // paint() draws straight into a new Screen, so no repaint has to be awaited.
        assertEquals("- sự đi", paint().text(1));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals("*  danh từ, số nhiều goes", paint().text(1));
        back();
    }

    @Test
    public void theLastLineOfALongMeaningIsWhollyOnScreen() throws Exception
    {
        toSearchForm();
        search("go");
        MeaningCanvas canvas = midlet.meaningCanvas;

        // One hundred DOWN presses are far more than this entry has rows, so scrolling reaches its
        // end.
        for (int i = 0; i < 100; i++)
        {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }

        Screen screen = paint();
        int last = screen.texts.size() - 1;
        assertEquals("nhịn", screen.text(last));
        // Each drawn y is treated as the top of its row, so the last row plus one font height must
        // fit within the canvas.
        assertTrue(screen.y(last) + Font.getDefaultFont().getHeight() <= canvas.getHeight());
    }

    @Test
    public void historyLooksUpAStoredWordAgain() throws Exception
    {
        toSearchForm();
        search("apple");
        back();
        // The list rows hold the header text, so the entry is located by APPLE rather than by the
        // bare word.
        int apple = history().indexOf(APPLE);
        midlet.historyList.setSelectedIndex(apple, true);
        choose(midlet.historySearchCommand, midlet.historyList);
        waitFor(midlet.meaningCanvas);
        assertEquals(APPLE, paint().text(0));
        back();
        history();
        // history() leaves the list showing, and Back must return to the search form.
        choose(midlet.historyBackCommand, midlet.historyList);
        waitFor(midlet.searchForm);
    }

    @Test
    public void historyKeepsFoundWordsOnce() throws Exception
    {
        toSearchForm();
        search("apple");
        back();
        history();
        // This returns to the search form, because search works from there.
        choose(midlet.historyBackCommand, midlet.historyList);
        search("apple");
        back();
        search("gone");
        back();
        Vector words = history();
        // Equal first and last positions mean a single copy, even if earlier tests also stored
        // "apple". "gone" is not found, so it must never be stored.
        assertEquals(words.indexOf(APPLE), words.lastIndexOf(APPLE));
        assertTrue(words.contains(APPLE));
        assertFalse(words.contains("gone"));
    }

    @Test
    public void historyKeepsTheNewestFifty() throws Exception
    {
        toSearchForm();

        for (int i = 0; i < 60; i++)
        {
            // addHistory is called directly, bypassing search. Of 60 words, the 10 oldest, w0 to
            // w9, should be dropped, leaving w10 to w59.
            midlet.addHistory("w" + i);
        }

        Vector words = history();
        assertEquals(50, words.size());
        assertTrue(words.contains("w10"));
        assertTrue(words.contains("w59"));
        assertFalse(words.contains("w9"));
    }

    @Test
    public void helpShowsItsTextAndLeadsBackOrToHistory() throws Exception
    {
        toSearchForm();
        choose(midlet.helpCommand, midlet.searchForm);
        waitFor(midlet.helpForm);
        assertTrue(midlet.helpText.getText().startsWith("- Tra từ"));
        choose(midlet.helpBackCommand, midlet.helpForm);
        waitFor(midlet.searchForm);
        choose(midlet.helpCommand, midlet.searchForm);
        // No waitFor is needed first, because choose already waited until the search form gave way
        // to help.
        choose(midlet.helpHistoryCommand, midlet.helpForm);
        waitFor(midlet.historyList);
    }

    @Test
    public void aboutShowsItsTextAndLeadsBackOrToHistory() throws Exception
    {
        toSearchForm();
        choose(midlet.aboutCommand, midlet.searchForm);
        waitFor(midlet.aboutForm);
        assertTrue(midlet.aboutText.getText().startsWith("Từ điển EV"));
        choose(midlet.aboutBackCommand, midlet.aboutForm);
        waitFor(midlet.searchForm);
        choose(midlet.aboutCommand, midlet.searchForm);
        choose(midlet.aboutHistoryCommand, midlet.aboutForm);
        waitFor(midlet.historyList);
    }

    @Test
    public void exitEndsTheMidletFromSearchHelpAndAbout() throws Exception
    {
        toSearchForm();
        // The command is called directly, since no new screen is expected. A null context shows
        // the MIDlet was destroyed.
        midlet.commandAction(midlet.exitCommand, midlet.searchForm);
        assertNull(MIDletBridge.getMIDletContext(midlet));

        // start launches a new instance and replaces midlet.
        start();
        toSearchForm();
        choose(midlet.helpCommand, midlet.searchForm);
        waitFor(midlet.helpForm);
        midlet.commandAction(midlet.helpExitCommand, midlet.helpForm);
        assertNull(MIDletBridge.getMIDletContext(midlet));

        start();
        toSearchForm();
        choose(midlet.aboutCommand, midlet.searchForm);
        waitFor(midlet.aboutForm);
        midlet.commandAction(midlet.aboutExitCommand, midlet.aboutForm);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    /** Waits for the splash, then presses a key on it. */
    private void toSearchForm() throws InterruptedException
    {
        waitForSplash().keyPressed(Canvas.KEY_NUM5);
        waitFor(midlet.searchForm);
    }

    private SplashCanvas waitForSplash() throws InterruptedException
    {
        Display display = Display.getDisplay(midlet);

        // This polls at most 100 times at 20 ms, about 2 s, before the assertion decides.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof SplashCanvas); i++)
        {
            Thread.sleep(20);
        }

        assertTrue(display.getCurrent() instanceof SplashCanvas);

        return (SplashCanvas) display.getCurrent();
    }

    /** Waits up to 5 s, longer than the splash shows, for the screen to be current. */
    private void waitFor(Displayable expected) throws InterruptedException
    {
        Display display = Display.getDisplay(midlet);

        // Screens are compared by identity, and the deadline is wall-clock time.
        for (long end = System.currentTimeMillis() + 5000;
             display.getCurrent() != expected && System.currentTimeMillis() < end;)
        {
            Thread.sleep(20);
        }

        assertSame(expected, display.getCurrent());
    }

    /** Chooses the command on the shown screen and waits until that screen gives way. */
    private void choose(Command command, Displayable shown) throws InterruptedException
    {
        midlet.commandAction(command, shown);

        // This waits at most 250 × 20 ms, about 5 s, and asserts nothing. Callers follow with
        // waitFor or read the result. A command that leaves the same screen showing costs the full
        // wait.
        for (int i = 0; i < 250 && Display.getDisplay(midlet).getCurrent() == shown; i++)
        {
            Thread.sleep(20);
        }
    }

    /** Types the word, chooses Search and returns what the meaning screen shows. */
    private Screen search(String word) throws InterruptedException
    {
        // The text goes straight into the field, as if typed, before Search is chosen from the
        // search form.
        midlet.searchField.setString(word);
        choose(midlet.searchCommand, midlet.searchForm);
        waitFor(midlet.meaningCanvas);

        return paint();
    }

    /** LEFT on the meaning screen. */
    private void back() throws InterruptedException
    {
        midlet.meaningCanvas.keyPressed(midlet.meaningCanvas.getKeyCode(Canvas.LEFT));
        waitFor(midlet.searchForm);
    }

    /** View History, and the words it lists. */
    private Vector history() throws InterruptedException
    {
        // This must be called while the search form is current, and it leaves the history list
        // showing.
        choose(midlet.viewHistoryCommand, midlet.searchForm);
        waitFor(midlet.historyList);
        Vector words = new Vector();

        for (int i = 0; i < midlet.historyList.size(); i++)
        {
            words.addElement(midlet.historyList.getString(i));
        }

        return words;
    }

    private Screen paint()
    {
        Screen screen = new Screen();
        // paint is called on the test thread with the recording Graphics, independent of the
        // emulator's own repaints.
        midlet.meaningCanvas.paint(screen);

        return screen;
    }

    /** Graphics that keeps each drawn string with its row and colour. */
    private static final class Screen extends Graphics
    {
        /**
         * These three parallel vectors hold one entry per drawString at the same index.
         */
        final Vector texts = new Vector();
        final Vector rows = new Vector();
        final Vector colors = new Vector();
        int color;

        /**
         * The colour is only stored here, and the next drawString records it with its text.
         */
        public void setColor(int rgb)
        {
            color = rgb;
        }

        /**
         * Fonts and fills are not recorded, so only strings, rows and colours are checked.
         */
        public void setFont(Font font)
        {
        }

        public void fillRect(int x, int y, int width, int height)
        {
        }

        public void drawString(String text, int x, int y, int anchor)
        {
            texts.addElement(text);
            rows.addElement(new Integer(y));
            colors.addElement(new Integer(color));
        }

        String text(int i)
        {
            return (String) texts.elementAt(i);
        }

        int y(int i)
        {
            return ((Integer) rows.elementAt(i)).intValue();
        }

        int color(int i)
        {
            return ((Integer) colors.elementAt(i)).intValue();
        }

        /** The body rows joined as one text. */
        String body()
        {
            StringBuffer body = new StringBuffer();

            // Joining starts at index 1, skipping the first drawn string, and adds one space
            // between rows. For example, rows "A", "B", "C" give "B C".
            for (int i = 1; i < texts.size(); i++)
            {
                body.append(i > 1 ? " " : "").append(text(i));
            }

            return body.toString();
        }
    }
}
