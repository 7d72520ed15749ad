/*
 * Platform stand-in for automation scripts: gives the driver of a script's language; JavaScript
 * (any name the Nashorn engine answers to, e.g. "javascript", "js", "nashorn") is the one here.
 */
package com.ibm.tivoli.maximo.script;

import java.rmi.RemoteException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ScriptDriverFactory
{
	private static final ScriptDriverFactory instance = new ScriptDriverFactory();
	private final NashornScriptEngineFactory engineFactory = new NashornScriptEngineFactory();
	private ScriptDriver driver;

	public static ScriptDriverFactory getInstance()
	{
		return instance;
	}

	/**
	 * The driver that runs a script of AUTOSCRIPT; an unknown script or language is an error.
	 */
	public synchronized ScriptDriver getScriptDriver(String scriptName) throws MXException, RemoteException
	{
		ScriptInfo info = ScriptCache.getInstance().getScriptInfo(scriptName);
		if (info == null)
			throw new MXApplicationException("script", "noscript", new String[] { scriptName });
		String language = info.getScriptLanguage();
		if (language == null || !engineFactory.getNames().stream().anyMatch(language::equalsIgnoreCase))
			throw new MXApplicationException("script", "unsupportedlanguage", new String[] { language, scriptName });
		if (driver == null)
			driver = new ScriptDriver(engineFactory.getScriptEngine());
		return driver;
	}
}
