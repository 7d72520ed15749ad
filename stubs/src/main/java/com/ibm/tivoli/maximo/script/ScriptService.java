/*
 * Platform stand-in for automation scripts: the object that a running script finds as variable
 * "service", to reach the record it runs for and to raise an error (e.g. iface/SKIP_TRANSACTION).
 */
package com.ibm.tivoli.maximo.script;

import psdi.mbo.Mbo;
import psdi.util.MXApplicationException;

public class ScriptService
{
	private final String scriptName;
	private final Mbo mbo;

	/**
	 * The service of a script run for a record (or none); launch points do not exist here, callers
	 * pass null for it.
	 */
	public ScriptService(String scriptName, String launchPointName, Mbo mbo)
	{
		this.scriptName = scriptName;
		this.mbo = mbo;
	}

	/**
	 * The record the script runs for, or null.
	 */
	public Mbo getMbo()
	{
		return mbo;
	}

	/**
	 * Stops the script with an error of a message group and key.
	 */
	public void error(String group, String key, String... params) throws MXApplicationException
	{
		throw new MXApplicationException(group, key, params);
	}
}
