/*
 * Platform stand-in for automation scripts: runs the source of a script in the Nashorn JavaScript
 * engine. The caller's variables are the script's global variables; afterwards every global
 * variable (those the script set included) is written back to the caller's map.
 */
package com.ibm.tivoli.maximo.script;

import java.rmi.RemoteException;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ScriptDriver
{
	private final ScriptEngine engine;

	ScriptDriver(ScriptEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * Runs a script with the variables of a map, each run in a fresh global scope. An MXException
	 * raised in the script is thrown as it is; an exception of a Java call made by the script comes
	 * through as the engine gives it (a RuntimeException with the exception as cause); other script
	 * errors become script/scripterror.
	 */
	public void runScript(String scriptName, Map<String, Object> context) throws MXException, RemoteException
	{
		ScriptInfo info = ScriptCache.getInstance().getScriptInfo(scriptName);
		if (info == null)
			throw new MXApplicationException("script", "noscript", new String[] { scriptName });
		Bindings vars = engine.createBindings();
		vars.putAll(context);
		try
		{
			engine.eval(info.getSource(), vars);
		}
		catch (ScriptException e)
		{
			for (Throwable t = e.getCause(); t != null; t = t.getCause())
				if (t instanceof MXException)
					throw (MXException) t;
			throw new MXApplicationException("script", "scripterror", new String[] { scriptName, e.getMessage() }, e);
		}
		context.putAll(vars);
	}
}
