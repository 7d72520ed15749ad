package psdi.iface.webservices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Deploys registered web services into the JAX-WS container. Each deploy or undeploy writes the
 * deployment module &lt;global folder&gt;/jaxws/deplmodule.dar: WEB-INF/mergeweb.xml (a servlet, its
 * mapping /services/&lt;web service&gt; and a context parameter JAXWS_&lt;web service&gt; per web
 * service), WEB-INF/mergewebservices.xml (a webservice-description per web service) and, on deploy,
 * WEB-INF/wsdl/ with each web service's WSDL and schema; the entries are under &lt;deploy&gt; or
 * &lt;undeploy&gt;, as JAXWSMerge applies them to a web module. The registry records are marked
 * deployed or not, which is what the provider endpoint (/services/*) serves by.
 */
public class JAXWSDynamicDeployer extends BaseDeployer
{
	static final Namespace JAVAEE = Namespace.getNamespace("http://xmlns.jcp.org/xml/ns/javaee");

	@Override
	protected void processWebService(Vector<MboRemote> allRegisterWebServices, boolean deploy) throws MXException, RemoteException
	{
		Element web = new Element("mergeweb", JAVAEE);
		Element webServices = new Element("mergewebservices", JAVAEE);
		for (String section : new String[] { "deploy", "undeploy" })
		{
			web.addContent(new Element(section, JAVAEE));
			webServices.addContent(new Element(section, JAVAEE));
		}
		Element webSection = web.getChild(deploy ? "deploy" : "undeploy", JAVAEE);
		Element wsSection = webServices.getChild(deploy ? "deploy" : "undeploy", JAVAEE);
		File dar = new File(new File(MicUtil.getMeaGlobalDir(), "jaxws"), "deplmodule.dar");
		dar.getParentFile().mkdirs();
		Set<MboSetRemote> sets = new LinkedHashSet<MboSetRemote>();
		Set<String> entries = new HashSet<String>();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dar)))
		{
			for (MboRemote wsMbo : allRegisterWebServices)
			{
				String wsName = wsMbo.getString("wsname");
				DefaultWSDLGenerator wsdlGen = (DefaultWSDLGenerator) getWSDLGenerator(wsMbo, false);
				if (wsdlGen == null)
				{
					getLogger().error("Web service " + wsName + " has an unknown source: " + wsMbo.getString("source"));
					continue;
				}
				if (deploy)
				{
					wsdlGen.setPersistWSDL(true);
					wsdlGen.generateWsdl();
					putEntry(jar, "WEB-INF/wsdl/" + wsdlGen.getWsdlFileName(), XMLUtils.convertDocumentToBytes(wsdlGen.getWsdlDocument()));
					for (String schemaUrl : wsdlGen.getAllImportSchemaUrl())
					{
						// web services of one object structure share its schema
						File schema = new File(URI.create(schemaUrl));
						if (schema.exists() && entries.add(schema.getName()))
							putEntry(jar, "WEB-INF/wsdl/" + schema.getName(), Files.readAllBytes(schema.toPath()));
					}
				}
				addWebEntries(webSection, wsName, wsMbo.getString("classname"));
				wsSection.addContent(webServiceDescription(wsdlGen));
				processUDDIEntry(wsdlGen, deploy);
				wsMbo.setValue("deployed", deploy, MboConstants.NOACCESSCHECK);
				sets.add(wsMbo.getThisMboSet());
				getLogger().info("Web service " + wsName + (deploy ? " deployed" : " undeployed"));
			}
			putEntry(jar, "WEB-INF/mergeweb.xml", XMLUtils.convertDocumentToBytes(new Document(web)));
			putEntry(jar, "WEB-INF/mergewebservices.xml", XMLUtils.convertDocumentToBytes(new Document(webServices)));
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "io", new Object[] { dar.getPath() }, e);
		}
		for (MboSetRemote set : sets)
			set.save();
		MXServer.getMXServer().reloadMaximoCache(WSRegistryCache.getInstance().getName(), true);
	}

	private static void putEntry(JarOutputStream jar, String name, byte[] data) throws IOException
	{
		jar.putNextEntry(new ZipEntry(name));
		jar.write(data);
		jar.closeEntry();
	}

	/**
	 * The web module's entries of a web service: the provider servlet, its mapping and the context
	 * parameter naming the class that serves the web service.
	 */
	private static void addWebEntries(Element section, String wsName, String className)
	{
		Element servlet = new Element("servlet", JAVAEE);
		servlet.addContent(text("servlet-name", wsName));
		servlet.addContent(text("servlet-class", WASJAXWSWebServiceProvider.class.getName()));
		servlet.addContent(text("load-on-startup", "1"));
		section.addContent(servlet);
		Element mapping = new Element("servlet-mapping", JAVAEE);
		mapping.addContent(text("servlet-name", wsName));
		mapping.addContent(text("url-pattern", "/services/" + wsName));
		section.addContent(mapping);
		Element param = new Element("context-param", JAVAEE);
		param.addContent(text("param-name", "JAXWS_" + wsName));
		param.addContent(text("param-value", className));
		section.addContent(param);
	}

	/**
	 * The webservices.xml description of a web service: its WSDL file and its port, served by its servlet.
	 */
	private static Element webServiceDescription(DefaultWSDLGenerator wsdlGen)
	{
		String wsName = wsdlGen.getServiceName();
		Namespace tns = Namespace.getNamespace("tns", wsdlGen.getWsdlNSUri());
		Element desc = new Element("webservice-description", JAVAEE);
		desc.addContent(text("webservice-description-name", wsName));
		desc.addContent(text("wsdl-file", "WEB-INF/wsdl/" + wsdlGen.getWsdlFileName()));
		Element port = new Element("port-component", JAVAEE);
		port.addContent(text("port-component-name", wsName));
		Element service = text("wsdl-service", "tns:" + wsName);
		service.addNamespaceDeclaration(tns);
		port.addContent(service);
		Element wsdlPort = text("wsdl-port", "tns:" + wsName + wsdlGen.getSoapVersion().toUpperCase() + "Port");
		wsdlPort.addNamespaceDeclaration(tns);
		port.addContent(wsdlPort);
		port.addContent(new Element("service-impl-bean", JAVAEE).addContent(text("servlet-link", wsName)));
		desc.addContent(port);
		return desc;
	}

	private static Element text(String name, String value)
	{
		return new Element(name, JAVAEE).setText(value);
	}
}
