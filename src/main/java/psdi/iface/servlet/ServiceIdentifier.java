package psdi.iface.servlet;

/**
 * Tells the external system and the enterprise service of a message that names neither in its URL
 * nor in its headers. The implementing class (env-entry SRVICEIDENTIFIERCLASS) has a public
 * constructor (byte[] data, HttpServletRequest request).
 */
public interface ServiceIdentifier
{
	String getSenderName();

	String getServiceName();
}
