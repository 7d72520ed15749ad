package com.ibm.tivoli.maximo.interaction.process;

import java.rmi.RemoteException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import com.ibm.tivoli.maximo.interaction.obp.OBPGenerator;
import com.ibm.tivoli.maximo.interaction.obp.WSIO;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Response exit of a web-service interaction: makes the response of the interaction's operation
 * (the content of the SOAP body) into the reply message of the interaction's response object
 * structure (Invoke&lt;OS&gt;Response), along the response tree of the interaction's binding plan.
 * Each element of a level that names an object becomes a record of that object; each leaf with an
 * attribute gives the record that attribute's value.
 */
public class WSIOResponseExit extends ExternalExit
{
	/**
	 * The reply message made of the operation's response.
	 */
	@Override
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException
	{
		InteractionInfo info = InteractionUtil.getInteractionInfo();
		WSIO response = OBPGenerator.parse(info.getObp()).getResponse();
		String uri = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
		Namespace ns = uri == null ? Namespace.NO_NAMESPACE : Namespace.getNamespace(uri);
		Element set = new Element(info.getResponseOSName() + "Set", ns);
		Element root = new Element("Invoke" + info.getResponseOSName() + "Response", ns).addContent(set);
		if (response != null)
			map(response, erData.getData().getRootElement(), set, ns);
		return new StructureData(new Document(root));
	}

	/**
	 * Adds to the reply the records and values of a response element of a tree level.
	 */
	private void map(WSIO wsio, Element element, Element target, Namespace ns)
	{
		if (wsio.getChildren().isEmpty())
		{
			if (wsio.getAttributeName() != null)
				target.addContent(new Element(wsio.getAttributeName(), ns).setText(element.getText()));
			return;
		}
		Element level = target;
		if (wsio.getObjectName() != null)
		{
			level = new Element(wsio.getObjectName(), ns);
			target.addContent(level);
		}
		for (WSIO child : wsio.getChildren())
		{
			if (child.isXmlAttribute())
			{
				String value = element.getAttributeValue(child.getName());
				if (value != null && child.getAttributeName() != null)
					level.addContent(new Element(child.getAttributeName(), ns).setText(value));
				continue;
			}
			for (Object e : element.getChildren())
				if (((Element) e).getName().equals(child.getName()))
					map(child, (Element) e, level, ns);
		}
	}
}
