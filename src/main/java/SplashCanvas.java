import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An utility MIDP splash screen containing only single image.
 */
public final class SplashCanvas extends Canvas
{
    /**
     * One timer per splash. dismiss() cancels it, and a cancelled Timer accepts no further tasks.
     */
    private Timer timer = new Timer();
    private Display display;
    private Displayable next;

    /**
     * Creates a new SplashCanvas instance with given display and next
     * displayable, and shows it.
     * @param display device display
     * @param next next displayable
     * @param voiceUI unused
     */
    public SplashCanvas(Display display, Displayable next, boolean voiceUI)
    {
        this.display = display;
        this.next = next;

        setFullScreenMode(true);
        // The constructor shows the splash itself; callers must not set it current again.
        display.setCurrent(this);
    }

    /**
     * Paints the graphical components on to graphics.
     * @param g Graphics destination
     */
    public final void paint(Graphics g)
    {
        // Fill background with blue color.
        g.setColor(87,128,174);
        g.fillRect(0, 0, getWidth(), getHeight());

        try
        {
            // The logo is reloaded on every paint. If it is missing, only the blue background
            // shows.
            Image icon = Image.createImage("/images/sp.png");

            g.drawImage(icon, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
            

        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Called when a key is pressed.
     * @param keyCode key code
     */
    public final void keyPressed(int keyCode)
    {
        dismiss();
    }

    /**
     * Called when the pointer is pressed.
     * @param x x coordinate of the pointer
     * @param y y coordinate of the pointer
     */
    public final void pointerPressed(int x, int y)
    {
        dismiss();
    }

    /**
     * Called just before the Canvas is made visible; starts the timeout.
     */
    public final void showNotify()
    {
        // The 3-second timeout starts when the splash becomes visible, not when it is built.
        timer.schedule(new TimeoutTimerTask(this), 3000/*ms*/);
    }

    /**
     * Shows the next displayable; called on key, pointer or timeout.
     */
    private void dismiss()
    {
        // Cancelling first keeps a pending timeout from switching screens a second time after a
        // key or tap.
        timer.cancel();
        display.setCurrent(next);
    }

    private final static class TimeoutTimerTask extends TimerTask
    {
        private final SplashCanvas canvas;

        private TimeoutTimerTask(SplashCanvas canvas)
        {
            this.canvas = canvas;
        }

        public final void run()
        {
            // Runs on the timer thread. Display.setCurrent may be called from any thread.
            canvas.dismiss();
        }
    }
}
