package psdi.iface.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A client of a UDDI (version 2) registry that publishes the WSDL of a web service as a tModel of
 * type wsdlSpec, named by the WSDL's namespace. It speaks the registry's SOAP API over HTTP:
 * find_tModel on the inquiry URL; get_authToken, save_tModel, delete_tModel and discard_authToken
 * on the publish URL.
 */
public class JAXRClient
{
	private static final Namespace SOAP = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
	private static final Namespace UDDI = Namespace.getNamespace("urn:uddi-org:api_v2");
	/** The tModel of the uddi-org:types taxonomy. */
	private static final String TYPES_TMODEL = "uuid:C1ACF26D-9672-4404-9D70-39B756E62AB4";

	private final String inquiryUrl;
	private final String publishUrl;
	private final String userName;
	private final String password;
	private String authInfo;

	/**
	 * @param inquiryUrl the registry's inquiry URL
	 * @param publishUrl the registry's publish URL
	 * @param userName the publisher (may be null)
	 * @param password the publisher's password
	 */
	public JAXRClient(String inquiryUrl, String publishUrl, String userName, String password)
	{
		this.inquiryUrl = inquiryUrl;
		this.publishUrl = publishUrl;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Publishes a tModel for a WSDL.
	 * 
	 * @param nsUri the WSDL's namespace, the tModel's name
	 * @param description the service's description
	 * @param wsdlUrl where the WSDL is read
	 * @param overviewDesc the description of the WSDL document
	 * @return the registry's key of the tModel
	 */
	public String createTModel(String nsUri, String description, String wsdlUrl, String overviewDesc) throws MXException
	{
		Element tModel = uddi("tModel").setAttribute("tModelKey", "");
		tModel.addContent(uddi("name").setText(nsUri));
		if (description != null && !description.isEmpty())
			tModel.addContent(uddi("description").setText(description));
		Element overview = uddi("overviewDoc");
		overview.addContent(uddi("description").setText(overviewDesc));
		overview.addContent(uddi("overviewURL").setText(wsdlUrl));
		tModel.addContent(overview);
		Element category = uddi("categoryBag");
		category.addContent(uddi("keyedReference").setAttribute("tModelKey", TYPES_TMODEL).setAttribute("keyName", "uddi-org:types")
			.setAttribute("keyValue", "wsdlSpec"));
		tModel.addContent(category);
		Element save = publishRequest("save_tModel").addContent(tModel);
		Element detail = call(publishUrl, save);
		Element saved = detail.getChild("tModel", UDDI);
		return saved == null ? null : saved.getAttributeValue("tModelKey");
	}

	/**
	 * Deletes the tModels named by a WSDL's namespace.
	 * 
	 * @return how many were deleted
	 */
	public int deleteTModel(String nsUri) throws MXException
	{
		Element find = uddi("find_tModel").setAttribute("generic", "2.0").addContent(uddi("name").setText(nsUri));
		Element infos = call(inquiryUrl, find).getChild("tModelInfos", UDDI);
		List<String> keys = new ArrayList<String>();
		if (infos != null)
			for (Object o : infos.getChildren("tModelInfo", UDDI))
				if (nsUri.equals(((Element) o).getChildText("name", UDDI)))
					keys.add(((Element) o).getAttributeValue("tModelKey"));
		if (keys.isEmpty())
			return 0;
		Element delete = publishRequest("delete_tModel");
		for (String key : keys)
			delete.addContent(uddi("tModelKey").setText(key));
		call(publishUrl, delete);
		return keys.size();
	}

	/**
	 * Discards the publisher's token, if one was taken.
	 */
	public void releaseResources() throws MXException
	{
		if (authInfo != null)
		{
			Element discard = uddi("discard_authToken").setAttribute("generic", "2.0").addContent(uddi("authInfo").setText(authInfo));
			authInfo = null;
			call(publishUrl, discard);
		}
	}

	/**
	 * A publish request carrying the publisher's token (taken on first use).
	 */
	private Element publishRequest(String name) throws MXException
	{
		if (authInfo == null && userName != null && !userName.isEmpty())
		{
			Element get = uddi("get_authToken").setAttribute("generic", "2.0").setAttribute("userID", userName)
				.setAttribute("cred", password == null ? "" : password);
			authInfo = call(publishUrl, get).getChildText("authInfo", UDDI);
		}
		Element request = uddi(name).setAttribute("generic", "2.0");
		if (authInfo != null)
			request.addContent(uddi("authInfo").setText(authInfo));
		return request;
	}

	private static Element uddi(String name)
	{
		return new Element(name, UDDI);
	}

	/**
	 * Posts a request in a SOAP envelope and returns the body's reply element; a fault becomes
	 * iface/uddierror with the fault's text.
	 */
	private Element call(String url, Element request) throws MXException
	{
		Element envelope = new Element("Envelope", SOAP);
		envelope.addContent(new Element("Body", SOAP).addContent(request));
		byte[] data = XMLUtils.convertDocumentToBytes(new Document(envelope));
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(data);
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
				throw new MXApplicationException("iface", "uddierror", new String[] { "HTTP " + status });
			byte[] reply;
			try (InputStream body = in)
			{
				reply = body.readAllBytes();
			}
			Element replyBody = XMLUtils.convertBytesToDocument(reply).getRootElement().getChild("Body", SOAP);
			Element result = replyBody == null || replyBody.getChildren().isEmpty() ? null : (Element) replyBody.getChildren().get(0);
			if (result == null || result.getName().equals("Fault"))
			{
				String fault = result == null ? "HTTP " + status : result.getChildText("faultstring");
				MicUtil.INTEGRATIONLOGGER.error("UDDI registry " + url + " refused " + request.getName() + ": " + fault);
				throw new MXApplicationException("iface", "uddierror", new String[] { fault });
			}
			return result;
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "uddierror", new Object[] { url }, e);
		}
	}
}
