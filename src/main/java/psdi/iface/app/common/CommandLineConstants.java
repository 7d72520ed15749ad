package psdi.iface.app.common;

/**
 * Element names of a command-line message: the folder to run in, the set-up command and the
 * command that calls the service.
 */
public interface CommandLineConstants
{
	String WORKINGDIR = "WORKINGDIR";
	String ENVSETUPCMD = "ENVSETUPCMD";
	String SERVICEINVOKECMD = "SERVICEINVOKECMD";
}
