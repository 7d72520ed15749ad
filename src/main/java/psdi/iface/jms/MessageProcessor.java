package psdi.iface.jms;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Handles one message read from a queue. Implementations are named by class in the configuration
 * (cron task parameter MESSAGEPROCESSOR, message-driven bean environment) and made with their
 * no-argument constructor.
 */
public interface MessageProcessor
{
	/**
	 * Processes a message: its properties, its body, the transaction of the caller (null: the
	 * processing makes its own) and the user it runs for.
	 */
	void processMessage(Map<String, String> header, byte[] data, MXTransaction tx, UserInfo userInfo) throws MXException, RemoteException;
}
