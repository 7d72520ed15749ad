/*
 * Platform stand-in for automation scripts: one script of table AUTOSCRIPT.
 */
package com.ibm.tivoli.maximo.script;

public class ScriptInfo
{
	private final String name;
	private final String language;
	private final String source;
	private final boolean active;

	ScriptInfo(String name, String language, String source, boolean active)
	{
		this.name = name;
		this.language = language;
		this.source = source;
		this.active = active;
	}

	/**
	 * Whether the script is switched on (AUTOSCRIPT.ACTIVE).
	 */
	public boolean isActive()
	{
		return active;
	}

	String getName()
	{
		return name;
	}

	String getScriptLanguage()
	{
		return language;
	}

	String getSource()
	{
		return source;
	}
}
