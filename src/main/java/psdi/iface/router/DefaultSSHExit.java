package psdi.iface.router;

import com.ibm.tivoli.remoteaccess.ProgramOutput;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import psdi.iface.app.common.CommandLineConstants;
import psdi.iface.util.XMLUtils;
import psdi.util.MXException;

/**
 * The SSH exit used when the end point names none: an XML message gives the working folder, the
 * set-up command and the command in its elements WORKINGDIR, ENVSETUPCMD and SERVICEINVOKECMD;
 * any other message is itself the command. The reply is the command's standard output.
 */
public class DefaultSSHExit implements SSHExit, CommandLineConstants
{
	public String getWorkingDir(byte[] data) throws MXException
	{
		return getElementText(data, WORKINGDIR);
	}

	public String getEnvSetupCmd(byte[] data) throws MXException
	{
		return getElementText(data, ENVSETUPCMD);
	}

	public String getServiceInvokeCmd(byte[] data) throws MXException
	{
		if (data != null && getRoot(data) == null)
			return new String(data, StandardCharsets.UTF_8).trim();
		return getElementText(data, SERVICEINVOKECMD);
	}

	public byte[] createResponse(ProgramOutput output) throws MXException
	{
		String out = output.getStdout();
		return out == null ? null : out.getBytes(StandardCharsets.UTF_8);
	}

	private Element getRoot(byte[] data)
	{
		try
		{
			return XMLUtils.convertBytesToDocument(data).getRootElement();
		}
		catch (MXException e)
		{
			return null;
		}
	}

	/**
	 * The text of the first element of a name in an XML message, or null.
	 */
	private String getElementText(byte[] data, String name)
	{
		Element root = data == null ? null : getRoot(data);
		if (root == null)
			return null;
		if (root.getName().equals(name))
			return root.getTextTrim();
		Iterator<?> it = root.getDescendants(new ElementFilter(name));
		return it.hasNext() ? ((Element) it.next()).getTextTrim() : null;
	}
}
