/*
 * Platform stand-in: a meter definition (a row of table METER: name and type).
 */
package psdi.app.asset;

import java.io.Serializable;

public class Meter implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String meterName;
	private final String meterType;

	public Meter(String meterName, String meterType)
	{
		this.meterName = meterName;
		this.meterType = meterType;
	}

	public String getMeterName()
	{
		return meterName;
	}

	/**
	 * Whether the meter counts on (type CONTINUOUS), like an odometer.
	 */
	public boolean isContinuous()
	{
		return "CONTINUOUS".equalsIgnoreCase(meterType);
	}
}
