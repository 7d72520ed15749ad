package psdi.iface.mic;

/**
 * Gives the message tracker.
 */
public class MsgTrackerFactory
{
	private static final MsgTracker tracker = new MsgTracker();

	/**
	 * The message tracker.
	 */
	public static MsgTracker getMsgTracker()
	{
		return tracker;
	}
}
