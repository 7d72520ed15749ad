package psdi.iface.gateway;

import java.util.Map;

import psdi.util.MXException;

/**
 * Reads the queue properties of an inbound message from its content.
 */
public interface Interpreter
{
	/**
	 * The properties of a message.
	 */
	Map<String, String> interpreteMessage(byte[] data) throws MXException;
}
