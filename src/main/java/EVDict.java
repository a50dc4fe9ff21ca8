import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet behind the dictionary screens. Each screen and command is built lazily by a private
 * accessor, and one listener routes commands by the shown screen, then by command identity.
 */
public class EVDict extends MIDlet implements CommandListener
{
    public MeaningCanvas meaningCanvas;
    public Form searchForm;
    public TextField searchField;
    public Command searchCommand;
    public Command viewHistoryCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command exitCommand;
    public List historyList;
    public Command historyBackCommand;
    public Command historySearchCommand;
    public Command helpBackCommand;
    public Command helpExitCommand;
    public Command helpHistoryCommand;
    public Command aboutBackCommand;
    public Command aboutExitCommand;
    public Command aboutHistoryCommand;
    public Form aboutForm;
    public Form helpForm;
    public StringItem helpText;
    public StringItem aboutText;
    public ImageItem imageItem;
    public Image logoImage;

    public void startApp()
    {
        new f(this);

        // startApp runs again when a paused MIDlet resumes: the screens are built already and the
        // one shown stays.
        if (meaningCanvas != null)
        {
            return;
        }

        // The splash makes itself current in its constructor and later switches to the search
        // form, so the form is built here, before the splash needs it.
        new SplashCanvas(Display.getDisplay(this), searchForm(), true);
        // The canvas keeps the search form as the screen it returns to on Back or the LEFT key.
        meaningCanvas = new MeaningCanvas(Display.getDisplay(this), searchForm());

        // The accessors create the string items on first use, so setting text here does not depend
        // on whether the forms exist yet.
        aboutText().setText("Từ điển EV dictionary là bộ từ điển rất tiện dụng, giao diện đẹp. \nBao gồm trên 110.000 từ. Với mỗi từ đều được giải thích đầy đủ nghĩa và kèm theo các câu mẫu, rất tiện học cho việc học tập, nghiên cứu tài liệu Tiếng Anh.\nChương trình sử dụng cơ sở dữ liệu từ điển của anh Lê Quang Bảo (www.dictdata.example/).\nMọi chi tiết xin liên hệ: Trần Văn Hải - Công Ty Mẫu - Số 10 Đường Mẫu, TP Mẫu. DD: 0900000000 Email: lienhe@evdict.example");
        helpText().setText("- Tra từ: nhập từ cần tra vào ô, sau đó chọn OK.\n- Từ màn hình kết quả chọn [Back] để trở về màn hình tra từ.\n- Từ màn hình tra từ chọn [Help] để xem hướng dẫn\n- Từ màn hình tra từ chọn [About] để xem giới thiệu về phần mềm");
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void pauseApp()
    {
    }

    /**
     * Commands are matched by object identity, so the two commands labelled "Search" stay
     * distinct. A command not matched for the shown screen does nothing.
     */
    public void commandAction(Command cmd, Displayable displayable)
    {
        if (displayable == aboutForm)
        {
            if (cmd == aboutBackCommand)
            {
                Display.getDisplay(this).setCurrent(searchForm());

                return;
            }

            if (cmd == aboutExitCommand)
            {
                Display.getDisplay(this).setCurrent(null);
                // notifyDestroyed does not call destroyApp, so it is called explicitly first.
                destroyApp(true);
                notifyDestroyed();

                return;
            }

            if (cmd == aboutHistoryCommand)
            {
                // The list is rebuilt from the record store on every visit, so it picks up words
                // added by lookups since the last view.
                reloadHistory();
                Display.getDisplay(this).setCurrent(historyList());

                return;
            }
        }
        else if (displayable == helpForm)
        {
            if (cmd == helpBackCommand)
            {
                Display.getDisplay(this).setCurrent(searchForm());

                return;
            }

            if (cmd == helpExitCommand)
            {
                Display.getDisplay(this).setCurrent(null);
                destroyApp(true);
                notifyDestroyed();

                return;
            }

            if (cmd == helpHistoryCommand)
            {
                reloadHistory();
                Display.getDisplay(this).setCurrent(historyList());

                return;
            }
        }
        else if (displayable == searchForm)
        {
            if (cmd == aboutCommand)
            {
                Display.getDisplay(this).setCurrent(aboutForm());

                return;
            }

            if (cmd == exitCommand)
            {
                Display.getDisplay(this).setCurrent(null);
                destroyApp(true);
                notifyDestroyed();

                return;
            }

            if (cmd == helpCommand)
            {
                Display.getDisplay(this).setCurrent(helpForm());

                return;
            }

            if (cmd == viewHistoryCommand)
            {
                reloadHistory();
                Display.getDisplay(this).setCurrent(historyList());

                return;
            }

            if (cmd == searchCommand)
            {
                doOk();

                return;
            }
        }
        else if (displayable == historyList)
        {
            if (cmd == historyBackCommand)
            {
                Display.getDisplay(this).setCurrent(searchForm());

                return;
            }

            if (cmd == historySearchCommand)
            {
                historyDoOk();
            }
        }
    }

    /**
     * Returns an initiliazed instance of searchForm component.
     * @return the initialized component instance
     */
    private Form searchForm()
    {
        if (searchForm == null)
        {
            searchForm = new Form(null, new Item[] { searchField(), imageItem() });
            searchForm.addCommand(searchCommand());
            searchForm.addCommand(viewHistoryCommand());
            searchForm.addCommand(helpCommand());
            searchForm.addCommand(aboutCommand());
            searchForm.addCommand(exitCommand());
            searchForm.setCommandListener(this);
        }

        return searchForm;
    }

    /**
     * Returns an initiliazed instance of searchField component.
     * @return the initialized component instance
     */
    private TextField searchField()
    {
        if (searchField == null)
        {
            // Accepts at most 120 characters of any kind.
            searchField = new TextField("Input word to search", "", 120, TextField.ANY);
        }

        return searchField;
    }

    /**
     * Returns an initiliazed instance of searchCommand component.
     * @return the initialized component instance
     */
    private Command searchCommand()
    {
        if (searchCommand == null)
        {
            searchCommand = new Command("Search", Command.OK, 1);
        }

        return searchCommand;
    }

    /**
     * Returns an initiliazed instance of viewHistoryCommand component.
     * @return the initialized component instance
     */
    private Command viewHistoryCommand()
    {
        if (viewHistoryCommand == null)
        {
            viewHistoryCommand = new Command("View History", Command.SCREEN, 1);
        }

        return viewHistoryCommand;
    }

    /**
     * Returns an initiliazed instance of helpCommand component.
     * @return the initialized component instance
     */
    private Command helpCommand()
    {
        if (helpCommand == null)
        {
            helpCommand = new Command("Help", Command.HELP, 1);
        }

        return helpCommand;
    }

    /**
     * Returns an initiliazed instance of aboutCommand component.
     * @return the initialized component instance
     */
    private Command aboutCommand()
    {
        if (aboutCommand == null)
        {
            aboutCommand = new Command("About EVDict", Command.SCREEN, 1);
        }

        return aboutCommand;
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    private Command exitCommand()
    {
        if (exitCommand == null)
        {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }

        return exitCommand;
    }
    /**
     * Returns an initiliazed instance of historyList component.
     * @return the initialized component instance
     */
    private List historyList()
    {
        if (historyList == null)
        {
            // The list starts with no entries; reloadHistory fills it before it is shown.
            historyList = new List("History", List.IMPLICIT, new String[0], new Image[0]);
            historyList.addCommand(historyBackCommand());
            historyList.addCommand(historySearchCommand());
            historyList.setCommandListener(this);
            // A zero-length flags array matches the zero entries the list has at this point.
            historyList.setSelectedFlags(new boolean[0]);
        }

        return historyList;
    }

    /**
     * Returns an initiliazed instance of historyBackCommand component.
     * @return the initialized component instance
     */
    private Command historyBackCommand()
    {
        if (historyBackCommand == null)
        {
            historyBackCommand = new Command("Back", Command.BACK, 1);
        }

        return historyBackCommand;
    }

    /**
     * Returns an initiliazed instance of historySearchCommand component.
     * @return the initialized component instance
     */
    private Command historySearchCommand()
    {
        if (historySearchCommand == null)
        {
            historySearchCommand = new Command("Search", Command.OK, 1);
        }

        return historySearchCommand;
    }

    /**
     * Returns an initiliazed instance of helpBackCommand component.
     * @return the initialized component instance
     */
    private Command helpBackCommand()
    {
        if (helpBackCommand == null)
        {
            helpBackCommand = new Command("Back", Command.BACK, 1);
        }

        return helpBackCommand;
    }

    /**
     * Returns an initiliazed instance of helpExitCommand component.
     * @return the initialized component instance
     */
    private Command helpExitCommand()
    {
        if (helpExitCommand == null)
        {
            helpExitCommand = new Command("Exit", Command.EXIT, 1);
        }

        return helpExitCommand;
    }

    /**
     * Returns an initiliazed instance of helpHistoryCommand component.
     * @return the initialized component instance
     */
    private Command helpHistoryCommand()
    {
        if (helpHistoryCommand == null)
        {
            helpHistoryCommand = new Command("History", Command.SCREEN, 1);
        }

        return helpHistoryCommand;
    }

    /**
     * Returns an initiliazed instance of aboutBackCommand component.
     * @return the initialized component instance
     */
    private Command aboutBackCommand()
    {
        if (aboutBackCommand == null)
        {
            aboutBackCommand = new Command("Back", Command.BACK, 1);
        }

        return aboutBackCommand;
    }

    /**
     * Returns an initiliazed instance of aboutExitCommand component.
     * @return the initialized component instance
     */
    private Command aboutExitCommand()
    {
        if (aboutExitCommand == null)
        {
            aboutExitCommand = new Command("Exit", Command.EXIT, 1);
        }

        return aboutExitCommand;
    }

    /**
     * Returns an initiliazed instance of aboutHistoryCommand component.
     * @return the initialized component instance
     */
    private Command aboutHistoryCommand()
    {
        if (aboutHistoryCommand == null)
        {
            aboutHistoryCommand = new Command("History", Command.SCREEN, 1);
        }

        return aboutHistoryCommand;
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    private Form aboutForm()
    {
        if (aboutForm == null)
        {
            aboutForm = new Form("ABOUT", new Item[] { aboutText() });
            aboutForm.addCommand(aboutExitCommand());
            aboutForm.addCommand(aboutBackCommand());
            aboutForm.addCommand(aboutHistoryCommand());
            aboutForm.setCommandListener(this);
        }

        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of helpForm component.
     * @return the initialized component instance
     */
    private Form helpForm()
    {
        if (helpForm == null)
        {
            helpForm = new Form("HELP", new Item[] { helpText() });
            helpForm.addCommand(helpBackCommand());
            helpForm.addCommand(helpExitCommand());
            helpForm.addCommand(helpHistoryCommand());
            helpForm.setCommandListener(this);
        }

        return helpForm;
    }

    /**
     * Returns an initiliazed instance of helpText component.
     * @return the initialized component instance
     */
    private StringItem helpText()
    {
        if (helpText == null)
        {
            helpText = new StringItem("", "");
        }

        return helpText;
    }

    /**
     * Returns an initiliazed instance of aboutText component.
     * @return the initialized component instance
     */
    private StringItem aboutText()
    {
        if (aboutText == null)
        {
            aboutText = new StringItem("", "");
        }

        return aboutText;
    }

    /**
     * Returns an initiliazed instance of imageItem component.
     * @return the initialized component instance
     */
    private ImageItem imageItem()
    {
        if (imageItem == null)
        {
            // No alternate text is given.
            imageItem = new ImageItem("", logoImage(), ImageItem.LAYOUT_DEFAULT, null);
        }

        return imageItem;
    }

    /**
     * Returns an initiliazed instance of logoImage component.
     * @return the initialized component instance
     */
    private Image logoImage()
    {
        if (logoImage == null)
        {
            try
            {
                // If loading fails, logoImage stays null and the next call tries again. The image
                // item is then built without an image.
                logoImage = Image.createImage("/images/sp.png");
            }
            catch (IOException ex)
            {
            }
        }

        return logoImage;
    }

    public void doOk()
    {
        // Input is trimmed and lowercased before lookup, so "  Apple " is searched as "apple".
        // An empty word goes on too: findMean answers it with its message.
        String word = searchField().getString().trim().toLowerCase();

        searchField().setString("Searching....");
        // show() wraps the text before the canvas is made current, so the first paint already
        // has lines to draw.
        meaningCanvas.show(findMean(word));
        Display.getDisplay(this).setCurrent(meaningCanvas);

        meaningCanvas.repaint();
        // The field is cleared after the result screen is up, so the next search starts empty.
        searchField().setString("");
    }

    public void historyDoOk()
    {
        int index = historyList().getSelectedIndex();

        // nothing selected (empty history)
        if (index < 0)
        {
            return;
        }

        // History entries hold the titles stored by findMean. findMean lowercases them again
        // before looking them up.
        String word = historyList().getString(index);

        if (word != "")
        {
            meaningCanvas.show(findMean(word));
            Display.getDisplay(this).setCurrent(meaningCanvas);
        }
    }

    /**
     * Looks a word up in the bundled data files. The first one or two characters pick the file:
     * "apple" reads data/ev_ap.txt and "a" reads data/ev_a.txt. The relative name resolves against
     * this class's package.
     */
    public Meaning findMean(String word)
    {
        word = word.toLowerCase();
        String notFound = "Kh"+"\u00f4"+"ng t"+"\u00ec"+"m th"+"\u1ea5"+"y [" + word +
            "] trong t"+"\u1eeb"+" "+"\u0111"+"i"+"\u1ec3"+"n";

        // Blank input returns a message without opening any file. It does not touch the history.
        if (word.trim().equals(""))
        {
            return new Meaning(word, "Ban chua nhap tu can tra");
        }

        String s = "";

        try
        {
            InputStream in;

            if (word.length() == 1)
            {
                in = getClass().getResourceAsStream("data/ev_" + word.charAt(0) + ".txt");
            }
            else
            {
                in =
                    getClass().getResourceAsStream("data/ev_" + word.charAt(0) + word.charAt(1) + ".txt");
            }

            // no data file for this prefix
            if (in == null)
            {
                return new Meaning(word, notFound);
            }

            // available() is only an estimate and a read may return part of what is asked, so
            // the file is read to its end, and the stream is closed either way.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            try
            {
                for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                {
                    bytes.write(buffer, 0, n);
                }
            }
            finally
            {
                in.close();
            }

            // The whole prefix file is decoded as UTF-8 into one string. Entries are separated by
            // '@'.
            s = new String(bytes.toByteArray(), "UTF-8");
        }
        catch (IOException ex)
        {
            return new Meaning(word, notFound);
        }

        // The search is a prefix match on text after '@'. The first entry whose headword starts
        // with the word wins, so "@app" can hit "@apple" if that comes first.
        int startIndx = s.indexOf("@" + word);

        if (startIndx == -1)
        {
            return new Meaning(word, notFound);
        }

        // An entry ends at the next '@'. The last entry of a file runs to its end.
        int endIndx = s.indexOf("@", startIndx + 1);

        if (endIndx == -1)
        {
            endIndx = s.length();
        }

        String content = s.substring(startIndx, endIndx);
        int firstEndLine = content.indexOf('\n');
        // The title drops the leading '@' and the last character before the first line break.
        String title = content.substring(1, firstEndLine - 1);
        String text = content.substring(firstEndLine + 1);
        // Only words that were found reach the history, and they are stored by title rather than
        // by the typed text.
        addHistory(title);

        // The two leading newlines are what MeaningCanvas.wrapLines strips off. It cuts through
        // the newline at or after index 1, so "\n\nabc" becomes "abc".
        return new Meaning(title, "\n\n" + text);
    }

    /**
     * Stores a word in the history record store, keeping at most 50 entries.
     */
    public final void addHistory(String word)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("HISTORY", true);

            // The cap is checked before the duplicate test, so with 50 entries a word already
            // stored still evicts the oldest.
            if (rs.getNumRecords() >= 50)
            {
                // drop the oldest entry; record ids are never reused
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Safe to take one id without a hasNext check, because this branch runs only when
                // at least 50 records exist.
                int oldestId = re.nextRecordId();

                while (re.hasNextElement())
                {
                    int id = re.nextRecordId();

                    if (id < oldestId)
                    {
                        oldestId = id;
                    }
                }

                // Record ids grow as records are added, so the smallest id is the oldest entry.
                rs.deleteRecord(oldestId);
            }

            // historyContains opens the same store again and closes once. Open and close calls
            // must pair up before the store really closes.
            if (!historyContains(word))
            {
                // Written with the platform default encoding. The readers decode with the same
                // default, so the text round-trips.
                byte[] data = word.getBytes();
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Tells whether the word is already stored in the history.
     */
    public final boolean historyContains(String word)
    {
        try
        {
            // createIfNecessary is false: before the first addHistory there is no store, the open
            // throws, and the answer is false.
            RecordStore rs = RecordStore.openRecordStore("HISTORY", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
                if (word.equals(new String(re.nextRecord())))
                {
                    rs.closeRecordStore();

                    return true;
                }
            }

            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    /**
     * Fills the history list from the record store.
     */
    public final void reloadHistory()
    {
        try
        {
            // The list is cleared before the store is opened. If there is no history yet, the list
            // ends up empty.
            historyList().deleteAll();

            RecordStore rs = RecordStore.openRecordStore("HISTORY", false);
            // With no comparator, enumeration order is not defined, so list order is not
            // guaranteed to follow insertion.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
                historyList().append(new String(re.nextRecord()), null);
            }

            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

       public void startAppBackup(EVDict midlet)
    {
        new SplashCanvas(Display.getDisplay(this), searchForm(), true);
        meaningCanvas = new MeaningCanvas(Display.getDisplay(this), searchForm());
            
        aboutText().setText("Từ điển EV dictionary là bộ từ điển rất tiện dụng, giao diện đẹp. \nBao gồm trên 110.000 từ. Với mỗi từ đều được giải thích đầy đủ nghĩa và kèm theo các câu mẫu, rất tiện học cho việc học tập, nghiên cứu tài liệu Tiếng Anh.\nChương trình sử dụng cơ sở dữ liệu từ điển của anh Lê Quang Bảo (www.dictdata.example/).\nMọi chi tiết xin liên hệ: Trần Văn Hải - Công Ty Mẫu - Số 10 Đường Mẫu, TP Mẫu. DD: 0900000000 Email: lienhe@evdict.example");
        helpText().setText("- Tra từ: nhập từ cần tra vào ô, sau đó chọn OK.\n- Từ màn hình kết quả chọn [Back] để trở về màn hình tra từ.\n- Từ màn hình tra từ chọn [Help] để xem hướng dẫn\n- Từ màn hình tra từ chọn [About] để xem giới thiệu về phần mềm");
    }
    
    
}
