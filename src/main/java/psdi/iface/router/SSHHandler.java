/*
 * Runs a remote command over SSH as an integration router handler: invoke opens a session with
 * retries, lets a pluggable SSHExit supply a working directory, an optional environment setup
 * command and a required service command, runs them in that order, and has the exit turn the
 * service command's output into the response bytes. Endpoint settings come from the properties
 * declared in the static list and are read through the getters. Timeouts and the retry interval
 * are given in seconds. The session lives in the sshConnectionObj field from getConnection until
 * the disconnect in invoke's finally block, so concurrent calls on one instance would share that
 * field.
 */
package psdi.iface.router;

import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.SSHProtocol;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import psdi.iface.app.common.CommandLineConstants;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class SSHHandler extends BaseRouterHandler implements CommandLineConstants {
	public static final MXLogger INTEGRATIONLOGGER = MicUtil.INTEGRATIONLOGGER;
	public SSHProtocol sshConnectionObj;

	/**
	 * Property names shared by every instance; getProperties hands out this same list, not a copy.
	 */
	private static List<RouterPropsInfo> props = new ArrayList<RouterPropsInfo>();
	static {
		props.add(new RouterPropsInfo("SSHEXIT"));
		props.add(new RouterPropsInfo("MAXRETRY"));
		props.add(new RouterPropsInfo("RETRYINTERVAL"));
		props.add(new RouterPropsInfo("IGNORESETUPERR"));
		props.add(new RouterPropsInfo("PORTNO"));
		props.add(new RouterPropsInfo("HOST"));
		props.add(new RouterPropsInfo("PASSWORD", true));
		props.add(new RouterPropsInfo("USERNAME"));
		props.add(new RouterPropsInfo("CONNTIMEOUT"));
		props.add(new RouterPropsInfo("CMDTIMEOUT"));
	}

	public SSHHandler() {
	}

	public SSHHandler(MaxEndPointInfo endPointInfo) {
		super(endPointInfo);
	}

	@Override
	public List<RouterPropsInfo> getProperties() {
		return props;
	}

	public String getUserId() {
		return getPropertyValue("USERNAME");
	}

	private String getPassword() {
		return getPropertyValue("PASSWORD");
	}

	public String getHost() {
		return getPropertyValue("HOST");
	}

	/**
	 * A PORTNO of 0 falls back to the standard SSH port, so 0 gives 22 and 2222 gives 2222.
	 */
	public int getPort() {
		return getIntPropertyValue("PORTNO") == 0 ? 22
				: getIntPropertyValue("PORTNO");
	}

	public int getRetryInterval() {
		return getIntPropertyValue("RETRYINTERVAL");
	}

	public int getMaxRetry() {
		return getIntPropertyValue("MAXRETRY");
	}

	public boolean getIgnoreSetupErr() {
		return getBooleanPropertyValue("IGNORESETUPERR");
	}

	public String getSshExitName() {
		return getPropertyValue("SSHEXIT");
	}

	public int getConnTimeOut() {
		return getIntPropertyValue("CONNTIMEOUT");
	}

	public int getCmdTimeOut() {
		return getIntPropertyValue("CMDTIMEOUT");
	}

	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data)
			throws MXException {
		// The base handler's result replaces the payload, so every exit method below sees that
		// processed data.
		data = super.invoke(metaData, data);
		byte[] response = null;
		try {
			// The exit is resolved before connecting, so a bad exit class name fails without
			// opening a session.
			SSHExit exit = getExitInstance();
			String userId = getUserId();
			String password = getPassword();
			String hostName = getHost();
			int portNo = getPort();
			int connTimeout = getConnTimeOut();
			int connRetryCnt = 0;
			long connTime = 0;
			int connRetryInt = getRetryInterval();
			int connMaxRetry = getMaxRetry();
			INTEGRATIONLOGGER
					.info("Attempting to connect remote host. Userid:" + userId
							+ ", hostname:" + hostName + ", portno : " + portNo);
			int connStatusCode = 0;
			// Up to MAXRETRY+1 attempts are made: with MAXRETRY 2, counts 0, 1 and 2 run.
			// getConnection returns 1 or throws, so the status stays 0 only after a caught
			// ConnectException.
			while (connStatusCode == 0 && connRetryCnt <= connMaxRetry) {
				INTEGRATIONLOGGER.info("Attempting for remote connection. Cnt :"
						+ connRetryCnt);
				connTime = System.currentTimeMillis();
				try {
					connStatusCode = getConnection(userId, password, hostName,
							portNo, connTimeout);
				} catch (Exception e) {
					// Any failure other than ConnectException aborts at once; a ConnectException
					// is retried unless this was the last allowed attempt.
					if (!(e instanceof ConnectException)) {
						throw new MXSystemException("iface", "SSHError", e);
					} else if (connRetryCnt == connMaxRetry) {
						throw new MXSystemException("iface", "SSHError", e);
					}
				}
				if (connStatusCode == 1) {
					break;
				}
				connRetryCnt++;
				// Wait until the retry interval has passed since the last attempt.
				long reTryTime = connTime + (connRetryInt * 1000);
				long currTime = System.currentTimeMillis();
				if (reTryTime > currTime) {
					try {
						Thread.sleep(reTryTime - currTime);
					} catch (Exception e) {
					}
				}
			}

			// With a negative MAXRETRY the loop never runs and this error is raised.
			if (connStatusCode == 0) {
				throw new MXSystemException("iface",
						"CouldNotEstablishConnection");
			}
			INTEGRATIONLOGGER.info("Connection established to remote host.");
			String workingDir = exit.getWorkingDir(data);
			INTEGRATIONLOGGER.info("workingDir :" + workingDir);
			if (workingDir != null && workingDir.length() > 0) {
				// SETUP WORKING SPACE
				try {
					// A failed directory change is tolerated only when IGNORESETUPERR is set; the
					// thrown error does not carry the original exception.
					sshConnectionObj.setCurrentDirectory(workingDir);
				} catch (Exception e) {
					if (!getIgnoreSetupErr()) {
						throw new MXSystemException("iface", "WorkingDirErr");
					}
				}
			}

			String envSetupCmd = exit.getEnvSetupCmd(data);
			INTEGRATIONLOGGER.info("envSetupCmd :" + envSetupCmd);
			if (envSetupCmd != null && envSetupCmd.length() > 0) {
				// Invoke ENV setup command
				// Check for timeout in executing this command. If timeout
				// expired throw exception
				ProgramOutput setupResponse = sshConnectionObj.run(envSetupCmd,
						getCmdTimeOut() * 1000);
				// A timeout is fatal even with IGNORESETUPERR; only a nonzero return code can be
				// ignored. CMDTIMEOUT is in seconds, so 30 becomes 30000 ms.
				if (setupResponse.isTimeoutExpired()) {
					throw new MXSystemException("iface", "CmdTimeOutErr",
							new String[] { "Env. Setup Command", envSetupCmd });
				} else {
					if (setupResponse.getReturnCode() != 0
							&& !getIgnoreSetupErr()) {
						throw new MXSystemException("iface", "EnvSetupCmdErr");
					}
				}
			}
			String serviceInvokeCmd = exit.getServiceInvokeCmd(data);
			INTEGRATIONLOGGER.info("serviceInvokeCmd :" + serviceInvokeCmd);
			// Unlike the setup steps, the service command is required, and a null or empty value
			// aborts before it would run.
			if (serviceInvokeCmd == null || serviceInvokeCmd.length() == 0) {
				throw new MXSystemException("iface", "SerInvokeCmdEmpty");
			}
			ProgramOutput serviceResponse = sshConnectionObj.run(
					serviceInvokeCmd, getCmdTimeOut() * 1000);
			if (serviceResponse.isTimeoutExpired()) {
				throw new MXSystemException("iface", "CmdTimeOutErr",
						new String[] { "Service Invoke Command",
								serviceInvokeCmd });
			} else {
				// The service command's return code is not checked here; the exit decides how its
				// output becomes response bytes.
				response = exit.createResponse(serviceResponse);
			}
		} catch (Exception e) {
			// MXExceptions raised above pass through unchanged. Anything else, including a
			// ClassCastException from an exit class that is not an SSHExit, is wrapped as
			// SSHError.
			if (e instanceof MXException) {
				throw (MXException) e;
			}
			throw new MXSystemException("iface", "SSHError", e);
		} finally {
			// Runs on success and on failure, ending whatever session the field holds.
			disconnect();
		}
		return response;
	}

	private int getConnection(String userId, String password, String hostName,
			int portNo, int connTimeout) throws Exception {
		// Each attempt replaces the field with a new SSHProtocol, so disconnect ends only the most
		// recent one. The password string is turned into bytes with the platform default charset.
		sshConnectionObj = new SSHProtocol(userId, password.getBytes(),
				hostName);
		// CONNTIMEOUT is converted from seconds to milliseconds. The port is set only when it
		// differs from the default 22.
		sshConnectionObj.setTimeout(connTimeout * 1000);
		if (portNo != 22) {
			sshConnectionObj.setPortNumber(portNo);
		}
		sshConnectionObj.beginSession();
		return 1;
	}

	private void disconnect() {
		if (sshConnectionObj != null) {
			sshConnectionObj.endSession();
			INTEGRATIONLOGGER.info("Disconnected from remote host.");
		}
	}

	private SSHExit getExitInstance() throws MXException {
		String sshResponseExit = getSshExitName();
		// Only a null name falls back to the default exit. The named class needs a public
		// no-argument constructor.
		if (sshResponseExit == null) {
			sshResponseExit = "psdi.iface.router.DefaultSSHExit";
		}
		Object objExit = null;
		INTEGRATIONLOGGER.info("sshResponseExit :" + sshResponseExit);
		try {

			Class exitClass = Class.forName(sshResponseExit);
			objExit = exitClass.newInstance();

		} catch (IllegalAccessException iae) {
			throw new MXSystemException("system", "access");
		} catch (ClassNotFoundException ce) {
			throw new MXSystemException("iface", "cmdline_resp_class_not_found",
					ce);
		} catch (InstantiationException ie) {
			throw new MXSystemException("iface",
					"could_not_instantiate_cmdline_resp_class", ie);
		}

		return (SSHExit) objExit;
	}

}
