/*
 * Platform stand-in: an asset meter (object ASSETMETER). A new reading is entered in the
 * non-persistent NEWREADING/NEWREADINGDATE; adding it (addReading, or saving the meter) writes a
 * METERREADING row and makes it the meter's LASTREADING/LASTREADINGDATE.
 */
package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class AssetMeter extends Mbo implements AssetMeterRemote
{
	private static final String READINGS = "assetnum = :assetnum and siteid = :siteid and metername = :metername";

	public AssetMeter(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The latest reading of this meter taken before a date, or null.
	 */
	@Override
	public MboRemote getPreviousMeterReading(Date date) throws MXException, RemoteException
	{
		MboSetRemote readings = getMboSet("$PREVREADING", "METERREADING", READINGS);
		readings.setOrderBy("readingdate desc");
		readings.reset();
		for (MboRemote reading = readings.moveFirst(); reading != null; reading = readings.moveNext())
			if (!reading.isNull("readingdate") && reading.getDate("readingdate").before(date))
				return reading;
		return null;
	}

	/**
	 * The meter's definition (table METER), or null when there is none.
	 */
	@Override
	public Meter getTheMeter() throws MXException, RemoteException
	{
		MboRemote meter = getMboSet("$METER", "METER", "metername = :metername").moveFirst();
		return meter == null ? null : new Meter(meter.getString("metername"), meter.getString("metertype"));
	}

	/**
	 * Adds the entered new reading (nothing when there is none): a METERREADING row, and the
	 * meter's last reading; the new reading is then cleared.
	 */
	@Override
	public void addReading() throws MXException, RemoteException
	{
		if (isNull("newreading"))
			return;
		Date date = isNull("newreadingdate") ? MXServer.getMXServer().getDate() : getDate("newreadingdate");
		MboRemote reading = getMboSet("$METERREADING", "METERREADING", READINGS).add();
		reading.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
		reading.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
		reading.setValue("metername", getString("metername"), MboConstants.NOACCESSCHECK);
		reading.setValue("reading", getString("newreading"), MboConstants.NOACCESSCHECK);
		reading.setValue("readingdate", date, MboConstants.NOACCESSCHECK);
		reading.setValue("enterby", getUserName(), MboConstants.NOACCESSCHECK);
		reading.setValue("enterdate", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
		setValue("lastreading", getString("newreading"), MboConstants.NOACCESSCHECK);
		setValue("lastreadingdate", date, MboConstants.NOACCESSCHECK);
		setValueNull("newreading", MboConstants.NOACCESSCHECK);
		setValueNull("newreadingdate", MboConstants.NOACCESSCHECK);
	}

	/**
	 * A new reading still entered is added when the meter is saved.
	 */
	@Override
	public void save() throws MXException, RemoteException
	{
		addReading();
	}
}
