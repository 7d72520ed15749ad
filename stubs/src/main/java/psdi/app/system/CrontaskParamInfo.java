/*
 * Platform stand-in: a parameter that a cron task declares, with its default value.
 */
package psdi.app.system;

public class CrontaskParamInfo
{
	private String name;
	private String defaultValue;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDefault()
	{
		return defaultValue;
	}

	public void setDefault(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
}
