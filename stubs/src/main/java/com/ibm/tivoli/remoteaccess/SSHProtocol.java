/*
 * Platform stand-in for remote access: an SSH client session (password sign-in) that runs commands
 * on a remote host, handing on to JSch (com.github.mwiede:jsch). Host keys are not checked.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class SSHProtocol
{
	private final String user;
	private final byte[] password;
	private final String host;
	private int port = 22;
	private int timeout;
	private String currentDirectory;
	private Session session;

	public SSHProtocol(String user, byte[] password, String host)
	{
		this.user = user;
		this.password = password;
		this.host = host;
	}

	/**
	 * The time to wait for the connection, in milliseconds (0: no limit).
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setPortNumber(int port)
	{
		this.port = port;
	}

	/**
	 * Connects and signs in; a refused connection throws ConnectException.
	 */
	public void beginSession() throws JSchException, ConnectException
	{
		session = new JSch().getSession(user, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		try
		{
			session.connect(timeout);
		}
		catch (JSchException e)
		{
			if (e.getCause() instanceof ConnectException)
				throw (ConnectException) e.getCause();
			throw e;
		}
	}

	/**
	 * The directory later commands run in; it must exist on the remote host.
	 */
	public void setCurrentDirectory(String directory) throws JSchException, IOException, InterruptedException
	{
		ProgramOutput output = run("cd " + quote(directory), timeout);
		if (output.isTimeoutExpired() || output.getReturnCode() != 0)
			throw new IOException("Cannot change to directory " + directory + ": " + output.getStderr());
		currentDirectory = directory;
	}

	/**
	 * Runs a command and waits for it at most timeout milliseconds (0: no limit); after that the
	 * command is left and its output says the time expired.
	 */
	public ProgramOutput run(String command, int timeout) throws JSchException, IOException, InterruptedException
	{
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(currentDirectory == null ? command : "cd " + quote(currentDirectory) + " && " + command);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		InputStream stdout = channel.getInputStream();
		InputStream stderr = channel.getErrStream();
		long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		boolean expired = false;
		channel.connect();
		try
		{
			while (true)
			{
				out.write(stdout.readNBytes(stdout.available()));
				err.write(stderr.readNBytes(stderr.available()));
				if (channel.isClosed() && stdout.available() == 0 && stderr.available() == 0)
					break;
				if (System.currentTimeMillis() > deadline)
				{
					expired = true;
					break;
				}
				Thread.sleep(20);
			}
		}
		finally
		{
			channel.disconnect();
		}
		return new ProgramOutput(expired ? -1 : channel.getExitStatus(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8), expired);
	}

	/**
	 * Disconnects.
	 */
	public void endSession()
	{
		if (session != null)
			session.disconnect();
		session = null;
	}

	private static String quote(String text)
	{
		return "'" + text.replace("'", "'\\''") + "'";
	}
}
