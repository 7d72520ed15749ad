/*
 * Platform stand-in for remote access: what a command run over SSH gave: its exit code, its
 * standard output and error, and whether the wait for it timed out.
 */
package com.ibm.tivoli.remoteaccess;

public class ProgramOutput
{
	private final int returnCode;
	private final String stdout;
	private final String stderr;
	private final boolean timeoutExpired;

	public ProgramOutput(int returnCode, String stdout, String stderr, boolean timeoutExpired)
	{
		this.returnCode = returnCode;
		this.stdout = stdout;
		this.stderr = stderr;
		this.timeoutExpired = timeoutExpired;
	}

	/**
	 * The command's exit code (-1 when the wait timed out).
	 */
	public int getReturnCode()
	{
		return returnCode;
	}

	public String getStdout()
	{
		return stdout;
	}

	public String getStderr()
	{
		return stderr;
	}

	public boolean isTimeoutExpired()
	{
		return timeoutExpired;
	}
}
