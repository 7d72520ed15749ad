/*
 * Platform stand-in: the application server's JAX-WS hosting of the deployed web services (over
 * Apache CXF), kept in the package of the provider it publishes.
 */
package psdi.iface.webservices;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.action.MAXServiceWSDLGenerator;
import psdi.util.MXException;

/**
 * The SOAP endpoint of the registered web services on the JAX-WS runtime (Apache CXF). Mapped to
 * /services/*, it publishes WASJAXWSWebServiceProvider, which serves each request by the web
 * service that the path names, and it answers GET /services/&lt;web service&gt;?wsdl with the WSDL
 * generated for that deployed web service.
 */
public class WebServiceProviderServlet extends CXFNonSpringServlet
{
	private static final long serialVersionUID = 1L;
	private static final String NS = "http://webservices.iface.psdi/";

	@Override
	protected void loadBus(ServletConfig config)
	{
		super.loadBus(config);
		EndpointImpl endpoint = new EndpointImpl(getBus(), new WASJAXWSWebServiceProvider());
		endpoint.setServiceName(new QName(NS, "jaxws"));
		endpoint.setEndpointName(new QName(NS, "jaxwsPort"));
		try
		{
			endpoint.setWsdlLocation(config.getServletContext().getResource("/WEB-INF/wsdl/wsprovider11.wsdl").toString());
		}
		catch (MalformedURLException e)
		{
			throw new WebServiceException(e);
		}
		// JAX-WS's PATH_INFO is the path after the endpoint's address (the servlet's path info),
		// where the runtime gives the whole path
		endpoint.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE)
		{
			@Override
			public void handleMessage(Message message)
			{
				HttpServletRequest request = (HttpServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST);
				message.put(Message.PATH_INFO, request.getPathInfo());
			}
		});
		endpoint.publish("/");
	}

	@Override
	protected void invoke(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		String wsName = request.getPathInfo() == null ? "" : request.getPathInfo().replace('/', ' ').trim();
		if (!"GET".equals(request.getMethod()) || !"wsdl".equalsIgnoreCase(request.getQueryString()) || wsName.isEmpty())
		{
			super.invoke(request, response);
			return;
		}
		try
		{
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			DefaultWSDLGenerator wsdlGen = info == null || !info.isDeployed() ? null : getWSDLGenerator(info);
			if (wsdlGen == null)
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No deployed web service " + wsName);
				return;
			}
			wsdlGen.generateWsdl();
			response.setContentType("text/xml; charset=UTF-8");
			response.getOutputStream().write(XMLUtils.convertDocumentToBytes(wsdlGen.getWsdlDocument()));
		}
		catch (MXException | IOException e)
		{
			throw new ServletException(e);
		}
	}

	/**
	 * The WSDL generator of a registered web service's source, or null for an unknown source.
	 */
	private static DefaultWSDLGenerator getWSDLGenerator(WSRegistryInfo info) throws MXException, RemoteException
	{
		switch (String.valueOf(info.getSource()))
		{
			case "Enterprise Service":
				return new EnterpriseServiceWSDLGenerator(info.getWsName(), info.getExtSystem(), info.getServiceName(), info.isSynchronous(),
					info.getDescription(), info.getLongDescription(), info.getSoapVersion());
			case "Object Structure Service":
				return new MOSServiceWSDLGenerator(info);
			case "Standard Service":
				return new MAXServiceWSDLGenerator(info);
			default:
				return null;
		}
	}
}
