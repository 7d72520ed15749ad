package psdi.iface.router;

import com.ibm.tivoli.remoteaccess.ProgramOutput;

import psdi.util.MXException;

/**
 * Tells the SSH handler what to run for a message and makes the reply from the command's output.
 */
public interface SSHExit
{
	/**
	 * The folder to run in, or null.
	 */
	String getWorkingDir(byte[] data) throws MXException;

	/**
	 * A command that prepares the environment, or null.
	 */
	String getEnvSetupCmd(byte[] data) throws MXException;

	/**
	 * The command that calls the service.
	 */
	String getServiceInvokeCmd(byte[] data) throws MXException;

	/**
	 * The reply of the handler.
	 */
	byte[] createResponse(ProgramOutput output) throws MXException;
}
