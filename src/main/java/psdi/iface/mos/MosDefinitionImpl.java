package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The outbound definition of an object structure: decides, record by record, what the
 * serializer (MOSStAXStructure) writes into a message of the structure. Subclasses are named as
 * the structure's definition class and built by reflection (public no-argument constructor).
 */
public class MosDefinitionImpl
{
	/** checkBusinessRules: write the record. */
	public static final int PROCESS = 1;
	/** checkBusinessRules: leave the record (and its child records) out. */
	public static final int SKIP = 2;

	protected String mosName;
	protected boolean event;

	/**
	 * Sets the name of the object structure.
	 */
	public void setMosName(String mosName)
	{
		this.mosName = mosName;
	}

	/**
	 * The name of the object structure.
	 */
	public String getMosName()
	{
		return mosName;
	}

	/**
	 * Tells whether the message comes from an event (a record being saved).
	 */
	public void setEvent(boolean event)
	{
		this.event = event;
	}

	/**
	 * Decides whether a record of a node is written (PROCESS) or left out (SKIP); values put in
	 * ovrdColValueMap (attribute name to value) are written instead of the record's.
	 */
	public int checkBusinessRules(MboRemote mbo, MosDetailInfo mosDetInfo, Map<String, Object> ovrdColValueMap) throws MXException, RemoteException
	{
		return PROCESS;
	}

	/**
	 * The action of a record in an event message (Add, Delete, or Replace for a changed record);
	 * null outside events.
	 */
	public String getAction(MboRemote mbo) throws MXException, RemoteException
	{
		if (!event)
			return null;
		if (mbo.toBeAdded())
			return "Add";
		return mbo.toBeDeleted() ? "Delete" : "Replace";
	}

	/**
	 * Called after a record of a node has been written.
	 */
	public void mboSerialized(MboRemote mbo, MosDetailInfo mosDetInfo) throws MXException, RemoteException
	{
	}
}
