package com.ibm.tivoli.maximo.interaction.process;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import com.ibm.tivoli.maximo.interaction.obp.OBPGenerator;
import com.ibm.tivoli.maximo.interaction.obp.WSIO;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.util.MXException;

/**
 * Request exit of a web-service interaction: makes the request of the interaction's operation
 * (the content of the SOAP body) of the object-structure message of the record, along the
 * request tree of the interaction's binding plan. A level that names an object gives one element
 * per record of that object below the record data it is reached from; a leaf takes the value of
 * its attribute and is left out when the record has none.
 */
public class WSIORequestExit extends ExternalExit
{
	/**
	 * The operation's request made of the record's message.
	 */
	@Override
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException
	{
		WSIO request = OBPGenerator.parse(InteractionUtil.getInteractionInfo().getObp()).getRequest();
		Element root = irData.getData().getRootElement();
		Element set = root.getChildren().isEmpty() ? root : (Element) root.getChildren().get(0);
		Element body = new Element("Body");
		map(request, set, body);
		if (body.getChildren().isEmpty())
			body.addContent(new Element(request.getName(), Namespace.getNamespace(request.getNamespace())));
		return new StructureData(new Document((Element) ((Element) body.getChildren().get(0)).detach()));
	}

	/**
	 * Adds to a request element the elements of a tree level filled from record data.
	 */
	private void map(WSIO wsio, Element data, Element parent)
	{
		Namespace ns = Namespace.getNamespace(wsio.getNamespace());
		if (wsio.getChildren().isEmpty())
		{
			String value = data == null || wsio.getAttributeName() == null ? null : data.getChildText(wsio.getAttributeName(), data.getNamespace());
			if (value != null && wsio.isXmlAttribute())
				parent.setAttribute(wsio.getName(), value);
			else if (value != null)
				parent.addContent(new Element(wsio.getName(), ns).setText(value));
			return;
		}
		List<?> records = wsio.getObjectName() == null ? Collections.singletonList(data)
			: data == null ? Collections.emptyList() : data.getChildren(wsio.getObjectName(), data.getNamespace());
		int count = wsio.isArray() ? records.size() : Math.min(1, records.size());
		for (int i = 0; i < count; i++)
		{
			Element element = new Element(wsio.getName(), ns);
			for (WSIO child : wsio.getChildren())
				map(child, (Element) records.get(i), element);
			// a wrapper is left out when nothing is below it and it is optional
			if (wsio.getObjectName() != null || element.getContentSize() > 0 || !element.getAttributes().isEmpty() || wsio.getMinOccurs() > 0)
				parent.addContent(element);
		}
	}
}
