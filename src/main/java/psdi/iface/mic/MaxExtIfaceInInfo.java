package psdi.iface.mic;

import java.util.List;

/**
 * An enterprise service of an external system (a row of MAXEXTIFACEIN).
 */
public class MaxExtIfaceInInfo
{
	private String extSysName;
	private String ifaceName;
	private boolean continuous;
	private boolean enabled;
	private List<EnterpriseServiceInfo> integrationService;

	public String getExtSysName()
	{
		return extSysName;
	}

	public void setExtSysName(String extSysName)
	{
		this.extSysName = extSysName;
	}

	public String getInterface()
	{
		return ifaceName;
	}

	public void setInterface(String ifaceName)
	{
		this.ifaceName = ifaceName;
	}

	/**
	 * Whether the system's messages of the service go to the continuous queue.
	 */
	public boolean isContinuous()
	{
		return continuous;
	}

	public void setIsContinuous(int continuous)
	{
		this.continuous = continuous == 1;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(int enabled)
	{
		this.enabled = enabled == 1;
	}

	public List<EnterpriseServiceInfo> getIntegrationService()
	{
		return integrationService;
	}

	public void setIntegrationService(List<EnterpriseServiceInfo> integrationService)
	{
		this.integrationService = integrationService;
	}
}
