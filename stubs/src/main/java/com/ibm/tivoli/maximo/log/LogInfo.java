/*
 * Platform stand-in for thread logging: a thread-logging setting, the key it is made for (such as
 * "ENTMIF.<user>" or "MDBMIF.<queue>") and the level it asks for.
 */
package com.ibm.tivoli.maximo.log;

public class LogInfo
{
	private final String key;
	private final String level;

	LogInfo(String key, String level)
	{
		this.key = key;
		this.level = level;
	}

	String getKey()
	{
		return key;
	}

	String getLevel()
	{
		return level;
	}
}
