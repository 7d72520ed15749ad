package psdi.iface.webservices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

import psdi.iface.util.XMLUtils;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Merges the deployment module that JAXWSDynamicDeployer wrote into a web module's descriptors:
 * the &lt;undeploy&gt; entries are taken out of web.xml and webservices.xml (with their WSDL files),
 * the &lt;deploy&gt; entries replace those of the same name or are added, and the module's WSDL and
 * schema files are copied to the web module's wsdl folder.
 */
public class JAXWSMerge
{
	/** The name element of each kind of entry. */
	private static final Map<String, String> KEYS = new HashMap<String, String>();
	static
	{
		KEYS.put("servlet", "servlet-name");
		KEYS.put("servlet-mapping", "servlet-name");
		KEYS.put("context-param", "param-name");
		KEYS.put("webservice-description", "webservice-description-name");
	}

	public JAXWSMerge()
	{
	}

	/**
	 * Merges depModuleDir/deplmodule.dar into targetDir/web.xml (which must exist) and
	 * targetDir/webservices.xml (made when missing); the WSDL files go to targetDir/wsdl.
	 * 
	 * @param depModuleDir the folder of the deployment module
	 * @param targetDir the web module's WEB-INF folder
	 */
	public void merge(String depModuleDir, String targetDir) throws MXException
	{
		String darPath = depModuleDir + File.separator + "deplmodule.dar";
		File webXml = new File(targetDir, "web.xml");
		File wsXml = new File(targetDir, "webservices.xml");
		File wsdlDir = new File(targetDir, "wsdl");
		try (JarFile dar = new JarFile(darPath))
		{
			Document web = XMLUtils.readXMLFileToDocument(webXml.getPath());
			Document webServices;
			if (wsXml.exists())
				webServices = XMLUtils.readXMLFileToDocument(wsXml.getPath());
			else
			{
				Element root = new Element("webservices", JAXWSDynamicDeployer.JAVAEE);
				root.setAttribute("version", "1.4");
				webServices = new Document(root);
			}
			Document mergeWeb = XMLUtils.convertBytesToDocument(read(dar, "WEB-INF/mergeweb.xml"));
			Document mergeWs = XMLUtils.convertBytesToDocument(read(dar, "WEB-INF/mergewebservices.xml"));
			apply(mergeWeb.getRootElement(), web.getRootElement());
			apply(mergeWs.getRootElement(), webServices.getRootElement());
			Namespace ns = mergeWs.getRootElement().getNamespace();
			for (Object o : mergeWs.getRootElement().getChild("undeploy", ns).getChildren("webservice-description", ns))
				new File(wsdlDir, new File(((Element) o).getChildText("wsdl-file", ns)).getName()).delete();
			for (Enumeration<? extends ZipEntry> e = dar.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				if (entry.getName().startsWith("WEB-INF/wsdl/") && !entry.isDirectory())
					XMLUtils.writeBytesToXMLFile(read(dar, entry.getName()), new File(wsdlDir, entry.getName().substring(13)).getPath());
			}
			XMLUtils.writeBytesToXMLFile(XMLUtils.convertDocumentToBytes(web), webXml.getPath());
			XMLUtils.writeBytesToXMLFile(XMLUtils.convertDocumentToBytes(webServices), wsXml.getPath());
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "io", new Object[] { darPath }, e);
		}
	}

	private static byte[] read(JarFile dar, String name) throws IOException
	{
		ZipEntry entry = dar.getEntry(name);
		if (entry == null)
			throw new IOException(name + " is not in " + dar.getName());
		try (InputStream in = dar.getInputStream(entry))
		{
			return in.readAllBytes();
		}
	}

	/**
	 * Takes out of the target the entries named in the module's undeploy and deploy sections, then
	 * adds the deploy entries in the target's namespace.
	 */
	private static void apply(Element module, Element target)
	{
		Namespace ns = module.getNamespace();
		Element undeploy = module.getChild("undeploy", ns);
		Element deploy = module.getChild("deploy", ns);
		for (Element section : new Element[] { undeploy, deploy })
			for (Object o : section.getChildren())
				remove(target, (Element) o);
		for (Object o : deploy.getChildren())
			target.addContent(inNamespace((Element) o, target.getNamespace()));
	}

	private static void remove(Element target, Element entry)
	{
		String key = KEYS.get(entry.getName());
		if (key == null)
			return;
		String name = entry.getChildText(key, entry.getNamespace());
		List<Element> matches = new ArrayList<Element>();
		for (Object o : target.getChildren(entry.getName(), target.getNamespace()))
		{
			Element e = (Element) o;
			if (name != null && name.equals(e.getChildText(key, target.getNamespace())))
				matches.add(e);
		}
		for (Element e : matches)
			target.removeContent(e);
	}

	/**
	 * A copy of an entry with its elements in the target's namespace.
	 */
	private static Element inNamespace(Element entry, Namespace ns)
	{
		Element copy = (Element) entry.clone();
		copy.setNamespace(ns);
		for (Iterator<?> it = copy.getDescendants(new ElementFilter()); it.hasNext();)
			((Element) it.next()).setNamespace(ns);
		return copy;
	}
}
