package psdi.iface.mic;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import com.ibm.tivoli.maximo.fdmbo.ExpressionEvaluator;
import com.ibm.tivoli.maximo.fdmbo.JSONPathEvaluator;

import psdi.iface.stax.MXStAXParser;
import psdi.iface.stax.XPathExpression;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Helpers of inbound processing: the message-tracking properties of an enterprise service's message.
 */
public class EntMicUtil
{
	/**
	 * Adds the tracking properties of the message's enterprise service (property INTERFACE) when the
	 * service tracks its messages: the operation, the status RECEIVED and the values of the
	 * service's message-id and search fields (XPath for XML, an expression for JSON).
	 */
	public static void prepareEntSrvMsgTrkInfo(Map<String, String> properties, byte[] data) throws MXException
	{
		EnterpriseServiceInfo info = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(properties.get("INTERFACE"));
		if (info == null || !info.isTxnTrkEnabled())
			return;
		properties.put("MSG_TRK_ENABLED", MXFormat.booleanToString(true));
		properties.put("MSG_TRK_STORE_MSG", MXFormat.booleanToString(info.isStoreMsg()));
		properties.put("msgoperation", info.getMessageType());
		properties.put("msgstatus", "RECEIVED");
		boolean json = "application/json".equals(properties.get("mimetype"));
		if (info.getExtMsgIDField() != null)
			properties.put("msgkeyval", fieldValue(info.getExtMsgIDField(), data, json, "EXTMSGIDFIELDDATA"));
		if (info.getSearchField() != null)
			properties.put("searchfieldval", fieldValue(info.getSearchField(), data, json, "SEARCHFIELDDATA"));
	}

	private static String fieldValue(String field, byte[] data, boolean json, String trackColumn) throws MXException
	{
		if (json)
			return evaluateJSONForSrvMsgTrk(field, data);
		XPathBuilder path = new XPathBuilder(field);
		List<String> values = MXStAXParser.getInstance().evaluateXPath(data, new XPathExpression(path.getPath(), path.getNamespaces()));
		try
		{
			int length = MXServer.getMXServer().getMaximoDD().getMboSetInfo("MAXINTMSGTRK").getMboValueInfo(trackColumn).getLength();
			return MicUtil.getConcatenatedValuesList(values, ',', length);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * The value of an expression over a JSON message, as text (null when it has none).
	 */
	public static String evaluateJSONForSrvMsgTrk(String expression, byte[] data) throws MXException
	{
		return JSONPathEvaluator.objectToString(ExpressionEvaluator.getInstance().evaluateExpression(expression, new String(data, StandardCharsets.UTF_8)));
	}
}
