import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for an outside component that EVDict.startApp creates and never reads back. It only
 * takes the MIDlet, so the suite builds and starts without the real one.
 */
public class f
{
    public f(MIDlet midlet)
    {
    }
}
