package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.iface.mos.MosDefinitionImpl;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.Translator;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * The default outbound definition class of publish channels. It keeps the records written that
 * carry a SENDERSYSID, so that the channel can mark them as sent by this system. With a merged
 * event the record written is a copy whose owner is the record of the event; the action is then
 * the owner's.
 */
public class MicSetOut extends MosDefinitionImpl
{
	protected static final MXLogger INTEGRATIONLOGGER = MicUtil.INTEGRATIONLOGGER;

	private String publishChannelName;
	private boolean merged;
	private final List<MboId> updateSenderSysIdList = new ArrayList<MboId>();

	public MicSetOut() throws MXException, RemoteException
	{
	}

	/**
	 * Sets the publish channel the message is for.
	 */
	public void setPublishChannelName(String publishChannelName)
	{
		this.publishChannelName = publishChannelName;
	}

	/**
	 * The publish channel the message is for.
	 */
	public String getPublishChannelName()
	{
		return publishChannelName;
	}

	/**
	 * Tells whether the records written are copies of the event's records.
	 */
	public void setMerged(boolean merged)
	{
		this.merged = merged;
	}

	@Override
	public String getAction(MboRemote mbo) throws MXException, RemoteException
	{
		return super.getAction(merged && mbo.getOwner() != null ? mbo.getOwner() : mbo);
	}

	/**
	 * Whether the record (of the event) is being added.
	 */
	public boolean isActionInsert(MboRemote mbo) throws MXException, RemoteException
	{
		return (merged && mbo.getOwner() != null ? mbo.getOwner() : mbo).toBeAdded();
	}

	/**
	 * Whether the record (of the event) is being changed: neither added nor deleted.
	 */
	public boolean isActionUpdate(MboRemote mbo) throws MXException, RemoteException
	{
		MboRemote target = merged && mbo.getOwner() != null ? mbo.getOwner() : mbo;
		return !target.toBeAdded() && !target.toBeDeleted();
	}

	/**
	 * Whether an external value of a synonym domain stands for an internal value.
	 */
	public boolean isValueEQ(String domainId, String internalValue, String value) throws MXException, RemoteException
	{
		return internalValue.equals(getTranslator().toInternalString(domainId, value));
	}

	/**
	 * The translator of synonym domain values.
	 */
	public Translator getTranslator() throws RemoteException
	{
		return MXServer.getMXServer().getMaximoDD().getTranslator();
	}

	@Override
	public void mboSerialized(MboRemote mbo, MosDetailInfo mosDetInfo) throws MXException, RemoteException
	{
		if (mbo.getThisMboSet().getMboSetInfo().getMboValueInfo("SENDERSYSID") != null)
			updateSenderSysIdList.add(new MboId(mosDetInfo.getObjectName(), mbo.getUniqueIDValue()));
	}

	/**
	 * The records written that carry a SENDERSYSID.
	 */
	public List<MboId> getUpdateSenderSysIdList()
	{
		return updateSenderSysIdList;
	}

	/**
	 * A record by its object name and unique id.
	 */
	public static class MboId
	{
		private final String name;
		private final long id;

		public MboId(String name, long id)
		{
			this.name = name;
			this.id = id;
		}

		public String getName()
		{
			return name;
		}

		public long getId()
		{
			return id;
		}
	}
}
