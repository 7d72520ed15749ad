package psdi.iface.app.interror;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.MessageProcessor;
import psdi.iface.jms.QueueToDestManagerProcessor;
import psdi.iface.jms.QueueToMaximoProcessor;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The error of a failed message (a row of MAXINTERRORMSG): the error (MSGID, ERRMSG) and the
 * message as it was processed (ERRORDATA, which the error application edits; MSGDATA keeps a
 * correction for the queue, compressed).
 */
public class MaxIntErrorMsg extends Mbo implements MaxIntErrorMsgRemote
{
	public MaxIntErrorMsg(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Processes the message (its ERRORDATA as it stands) again at once, as the processor of its
	 * queue does: an inbound message into the system through the MIC service, an outbound one
	 * to its end point. On success the message is tracked as processed and marked handled, so
	 * that its queue drops the copy it may still hold, and the owner's set joins this record's
	 * transaction, so that the caller's save writes both. On failure the new error is saved with
	 * the message and iface/reprocess is thrown.
	 */
	public void process() throws MXException, RemoteException
	{
		MaxIntError error = (MaxIntError) getOwner();
		Map<String, String> properties = error.getMessageProperties();
		MessageProcessor processor = MaxQueueCache.getInstance().getQueueConfig(error.getString("queuename")).isInbound()
			? new QueueToMaximoProcessor() : new QueueToDestManagerProcessor();
		try
		{
			processor.processMessage(properties, getString("errordata").getBytes(StandardCharsets.UTF_8), null, getUserInfo());
		}
		catch (MXException e)
		{
			setValue("msgid", e.getErrorGroup() + "#" + e.getErrorKey(), MboConstants.NOACCESSCHECK);
			setValue("errmsg", e.getMessage(), MboConstants.NOACCESSCHECK);
			getThisMboSet().save();
			throw new MXApplicationException("iface", "reprocess", new Object[] { error.getString("messageid") }, e);
		}
		properties.put("msgstatus", "PROCESSED");
		MsgTrackerFactory.getMsgTracker().trackMessage(properties);
		error.handled();
		getMXTransaction().add((MboSet) error.getThisMboSet());
	}
}
