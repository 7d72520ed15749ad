package psdi.iface.mic;

/**
 * A publish channel of an external system (a row of MAXEXTIFACEOUT): whether it is enabled and the
 * end point its messages go to.
 */
public class MaxExtIfaceOutInfo
{
	private String extSysName;
	private String ifaceName;
	private boolean enabled;
	private String endPoint;

	public String getExtSysName()
	{
		return extSysName;
	}

	public void setExtSysName(String extSysName)
	{
		this.extSysName = extSysName;
	}

	public String getIfaceName()
	{
		return ifaceName;
	}

	public void setIfaceName(String ifaceName)
	{
		this.ifaceName = ifaceName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(int enabled)
	{
		this.enabled = enabled == 1;
	}

	/**
	 * The end point of the channel for this system, or null (the system's own end point applies).
	 */
	public String getEndPoint()
	{
		return endPoint;
	}

	public void setEndPoint(String endPoint)
	{
		this.endPoint = endPoint;
	}
}
