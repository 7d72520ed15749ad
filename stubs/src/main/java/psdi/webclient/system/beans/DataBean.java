/*
 * Platform stand-in for the web client: the data bean. It holds the record set of one part of a
 * screen (the set of a relationship of its parent's current record, the parent's own set, or a
 * set of its own object) and a current row. No screen is drawn: the host (AppInstance,
 * WebClientSession) creates beans and calls their event methods.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.controller.WebClientSession;

public class DataBean
{
	protected AppInstance app;
	protected WebClientSession clientSession;
	protected DataBean parent;
	protected WebClientEvent creatingEvent;
	/** The first row of the page shown. */
	protected int startrow;
	private String dataSource;
	private MboSetRemote mboSet;
	private int currentRow;

	/**
	 * Called by the host when it creates the bean: the bean's data is the relationship dataSource
	 * of the parent's current record (the parent's own set when dataSource is null), or, without a
	 * parent, a set of the object dataSource. Then the bean initializes.
	 */
	public void create(AppInstance app, DataBean parent, String dataSource, WebClientEvent creatingEvent) throws MXException, RemoteException
	{
		this.app = app;
		this.clientSession = app.getWebClientSession();
		this.parent = parent;
		this.dataSource = dataSource;
		this.creatingEvent = creatingEvent;
		start();
	}

	void start() throws MXException, RemoteException
	{
		initialize();
	}

	/**
	 * Reads the bean's data.
	 */
	protected void initialize() throws MXException, RemoteException
	{
		getMboSet();
	}

	/**
	 * The set the bean shows, as its data source gives it.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		if (parent == null)
			return MXServer.getMXServer().getMboSet(dataSource, clientSession.getUserInfo());
		if (dataSource == null)
			return parent.getMboSet();
		MboRemote owner = parent.getMbo();
		return owner == null ? null : owner.getMboSet(dataSource);
	}

	/**
	 * The bean's set, made once by getMboSetRemote.
	 */
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		if (mboSet == null)
			mboSet = getMboSetRemote();
		return mboSet;
	}

	/**
	 * The record of the current row, or null.
	 */
	public MboRemote getMbo() throws MXException, RemoteException
	{
		return getMbo(currentRow);
	}

	/**
	 * The record of a row, or null.
	 */
	public MboRemote getMbo(int row) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? null : set.getMbo(row);
	}

	public int count() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? 0 : set.count();
	}

	public boolean isEmpty() throws MXException, RemoteException
	{
		return count() == 0;
	}

	/**
	 * Writes the changes of the bean's set.
	 */
	public void save() throws MXException, RemoteException
	{
		getMboSet().save();
	}

	/**
	 * Marks the record of the current row to be deleted.
	 */
	public void delete() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo != null)
			mbo.delete();
	}

	/**
	 * Reads the set again on the next access; the current row stays.
	 */
	public void reset() throws MXException, RemoteException
	{
		if (mboSet != null)
			mboSet.reset();
	}

	public int getCurrentRow()
	{
		return currentRow;
	}

	public void setCurrentRow(int row)
	{
		currentRow = row;
	}

	/**
	 * The row an event concerns.
	 */
	public int getRowIndexFromEvent(WebClientEvent event)
	{
		return event.getRow();
	}

	public int getPageStartIndex()
	{
		return startrow;
	}

	public MXSession getMXSession()
	{
		return clientSession.getMXSession();
	}

	public DataBean getParent()
	{
		return parent;
	}

	/**
	 * A value of the current record as text ("" without a record).
	 */
	public String getString(String attribute) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? "" : mbo.getString(attribute);
	}

	/**
	 * The selected records of the set.
	 */
	public Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		return getMboSet().getSelection();
	}

	/**
	 * Sets the where clause of the bean's set.
	 */
	public void setAppWhere(String where) throws MXException, RemoteException
	{
		getMboSet().setWhere(where);
	}

	/**
	 * Tells the screen that the rows changed; no screen is drawn here, so there is nothing to do.
	 */
	public void fireStructureChangedEvent()
	{
	}

	/**
	 * Tells the screen that values changed; no screen is drawn here, so there is nothing to do.
	 */
	public void fireDataChangedEvent()
	{
	}

	/**
	 * Whether the user signed for an action that needs an electronic signature. The stand-in has
	 * no electronic signatures, so every action counts as signed.
	 */
	public boolean checkESigAuthenticated(String option)
	{
		return true;
	}
}
