/*
 * Turns a WSDL operation into two WSIO trees by walking the XML Schema from the element named by
 * the first part of its input and output messages. Complex types are expanded through their
 * extension base, their particles (sequence, choice, all, group references) and their attributes.
 * A set of the complex types on the current path stops types that contain themselves. The optimize
 * methods then strip object names from levels that hold only other levels. toBytes and parse map
 * the plan to and from nested wsio elements under an obp root.
 */
package com.ibm.tivoli.maximo.interaction.obp;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.jdom.Document;
import org.jdom.Element;

import com.ibm.tivoli.maximo.interaction.wsdl.WSDLInfo;

import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Makes the binding plan (OBP) of a document/literal web-service operation from its WSDL, and
 * writes and reads it as XML. A complex element becomes a level, a simple element (or, unless
 * ignored, an XML attribute) a leaf; levels and leaves are first named by their upper-cased
 * element names (the object and attribute they carry), the interaction's configuration may name
 * others in the stored plan.
 */
public class OBPGenerator
{
	private final String interactionName;
	private final boolean ignoreAttributes;
	/**
	 * Set by create and read by every walking method to resolve references to elements, types,
	 * groups and attributes.
	 */
	private XmlSchemaCollection schemas;

	/**
	 * A generator for an interaction; with ignoreAttributes the XML attributes of the schema are left out.
	 */
	public OBPGenerator(String interactionName, boolean ignoreAttributes)
	{
		this.interactionName = interactionName;
		this.ignoreAttributes = ignoreAttributes;
	}

	/**
	 * The plan of an operation of a port of a service.
	 */
	public OBPInfo create(WSDLInfo wsdlInfo, String serviceName, String portName, String operationName) throws MXException
	{
		// A missing service leaves port null, so a missing service and a missing port both end in
		// the wsdlnoport error.
		Service service = wsdlInfo.getService(serviceName);
		Port port = service == null ? null : service.getPort(portName);
		if (port == null)
			throw new MXApplicationException("iface", "wsdlnoport", new String[] { serviceName, portName });
		// No input or output names are given, so the operation is found by its name.
		BindingOperation operation = port.getBinding().getBindingOperation(operationName, null, null);
		if (operation == null)
			throw new MXApplicationException("iface", "wsdlnooperation", new String[] { operationName });
		String soapAction = null;
		// When several SOAP operation elements are present the last one sets the action; with none
		// it stays null.
		for (Object ext : operation.getExtensibilityElements())
			if (ext instanceof SOAPOperation)
				soapAction = ((SOAPOperation) ext).getSoapActionURI();
			else if (ext instanceof SOAP12Operation)
				soapAction = ((SOAP12Operation) ext).getSoapActionURI();
		// Must be set before the message walks below, which resolve every reference through it.
		schemas = wsdlInfo.getSchemas();
		// An operation without an input gives a null request; one without an output (one-way)
		// gives a null response.
		WSIO request = message(operation.getOperation().getInput() == null ? null : operation.getOperation().getInput().getMessage());
		WSIO response = message(operation.getOperation().getOutput() == null ? null : operation.getOperation().getOutput().getMessage());
		return new OBPInfo(interactionName, serviceName, portName, operationName, soapAction, WSDLInfo.getBindingType(port.getBinding()), request, response);
	}

	/**
	 * The plan with the request's levels that carry no values of their own made wrappers.
	 */
	public OBPInfo optimizeRequest(OBPInfo obpInfo)
	{
		optimize(obpInfo.getRequest());
		return obpInfo;
	}

	/**
	 * The plan with the response's levels that carry no values of their own made wrappers.
	 */
	public OBPInfo optimizeResponse(OBPInfo obpInfo)
	{
		optimize(obpInfo.getResponse());
		return obpInfo;
	}

	/**
	 * A level keeps its object name only when at least one direct child is a leaf. Example:
	 * Envelope holding only Order, and Order holding leaves id and date: Order keeps ORDER, while
	 * Envelope's object becomes null, so it only wraps.
	 */
	private void optimize(WSIO level)
	{
		// Leaves return here, so their attribute names are never touched.
		if (level == null || level.getChildren().isEmpty())
			return;
		boolean values = false;
		for (WSIO child : level.getChildren())
		{
			// Every child is recursed into, whatever earlier children showed, so the whole subtree
			// is optimized; XML attribute children count as leaves.
			values |= child.getChildren().isEmpty();
			optimize(child);
		}
		if (!values)
			level.setObjectName(null);
	}

	/**
	 * The tree of a message: its (first) part, which names an element.
	 */
	private WSIO message(Message message) throws MXException
	{
		// A missing message or one without parts gives no tree; parts after the first are not
		// read.
		if (message == null || message.getOrderedParts(null).isEmpty())
			return null;
		Part part = (Part) message.getOrderedParts(null).get(0);
		XmlSchemaElement element = part.getElementName() == null ? null : schemas.getElementByQName(part.getElementName());
		// A part that names a type rather than an element has no element name and ends here with
		// wsdlnoelement.
		if (element == null)
			throw new MXApplicationException("iface", "wsdlnoelement", new String[] { part.getName() });
		// Each message starts with an empty path of types.
		return element(element, new HashSet<XmlSchemaType>());
	}

	/**
	 * The tree of an element; null for an element of a type that contains itself.
	 */
	private WSIO element(XmlSchemaElement use, Set<XmlSchemaType> path)
	{
		// For a reference the name and type come from the referenced global element, while the
		// occurrence bounds come from the local use.
		XmlSchemaElement element = use.isRef() ? schemas.getElementByQName(use.getRef().getTargetQName()) : use;
		QName name = element.getWireName();
		// Long.MAX_VALUE (maxOccurs="unbounded") becomes -1; other bounds are cast to int, so
		// maxOccurs="5" gives 5.
		WSIO wsio = new WSIO(name.getLocalPart(), name.getNamespaceURI(), (int) use.getMinOccurs(), use.getMaxOccurs() == Long.MAX_VALUE ? -1 : (int) use.getMaxOccurs(), false);
		// An inline type, or an element with no type name, uses getSchemaType directly; otherwise
		// the type is looked up by name. An element with neither ends with a null type and becomes
		// a leaf.
		XmlSchemaType type = element.getSchemaType() != null || element.getSchemaTypeName() == null ? element.getSchemaType() : schemas.getTypeByQName(element.getSchemaTypeName());
		if (type instanceof XmlSchemaComplexType)
		{
			// add fails when the type is already on the path from the root, so a type containing
			// itself yields null here and the caller drops that child. Removing it afterwards
			// still lets sibling elements of the same type expand.
			if (!path.add(type))
				return null;
			complexType((XmlSchemaComplexType) type, wsio, path);
			path.remove(type);
		}
		// A node with no children becomes a leaf named by its upper-cased local name (orderLine
		// gives ORDERLINE); otherwise it becomes a level with that object name. This includes
		// simple types and complex types whose content adds nothing.
		if (wsio.getChildren().isEmpty())
			wsio.setAttributeName(name.getLocalPart().toUpperCase());
		else
			wsio.setObjectName(name.getLocalPart().toUpperCase());
		return wsio;
	}

	private void complexType(XmlSchemaComplexType type, WSIO wsio, Set<XmlSchemaType> path)
	{
		// A null content model means the particle and attributes sit on the type itself. Simple
		// content matches no branch and adds nothing, so such an element becomes a leaf.
		XmlSchemaContent content = type.getContentModel() == null ? null : type.getContentModel().getContent();
		if (content instanceof XmlSchemaComplexContentExtension)
		{
			XmlSchemaComplexContentExtension extension = (XmlSchemaComplexContentExtension) content;
			// The base's content is added before the extension's own, matching the order in which
			// an extension lays out its elements; a base that is not complex adds nothing.
			XmlSchemaType base = schemas.getTypeByQName(extension.getBaseTypeName());
			if (base instanceof XmlSchemaComplexType)
				complexType((XmlSchemaComplexType) base, wsio, path);
			particle(extension.getParticle(), wsio, path);
			attributes(extension.getAttributes(), wsio);
		}
		else if (content instanceof XmlSchemaComplexContentRestriction)
		{
			// For a restriction only its own particle and attributes are used; the base is not
			// consulted.
			particle(((XmlSchemaComplexContentRestriction) content).getParticle(), wsio, path);
			attributes(((XmlSchemaComplexContentRestriction) content).getAttributes(), wsio);
		}
		else if (content == null)
		{
			particle(type.getParticle(), wsio, path);
			attributes(type.getAttributes(), wsio);
		}
	}

	private void particle(XmlSchemaParticle particle, WSIO wsio, Set<XmlSchemaType> path)
	{
		// A particle that is itself an element becomes one child, unless the cycle check dropped
		// it.
		if (particle instanceof XmlSchemaElement)
		{
			WSIO child = element((XmlSchemaElement) particle, path);
			if (child != null)
				wsio.getChildren().add(child);
			return;
		}
		// Any other particle kind keeps this empty list and adds nothing. Every choice alternative
		// becomes a child, and a group reference walks the named group's particle.
		List<?> items = Collections.emptyList();
		if (particle instanceof XmlSchemaSequence)
			items = ((XmlSchemaSequence) particle).getItems();
		else if (particle instanceof XmlSchemaChoice)
			items = ((XmlSchemaChoice) particle).getItems();
		else if (particle instanceof XmlSchemaAll)
			items = ((XmlSchemaAll) particle).getItems();
		else if (particle instanceof XmlSchemaGroupRef)
			items = Collections.singletonList(schemas.getGroupByQName(((XmlSchemaGroupRef) particle).getRefName()).getParticle());
		// Items that are not particles are skipped.
		for (Object item : items)
			if (item instanceof XmlSchemaParticle)
				particle((XmlSchemaParticle) item, wsio, path);
	}

	private void attributes(List<XmlSchemaAttributeOrGroupRef> attributes, WSIO wsio)
	{
		// With ignoreAttributes no XML attribute leaves are made.
		if (ignoreAttributes)
			return;
		for (XmlSchemaAttributeOrGroupRef item : attributes)
		{
			// Attribute group references are skipped, so attributes reached only through a group
			// do not appear.
			if (!(item instanceof XmlSchemaAttribute))
				continue;
			XmlSchemaAttribute use = (XmlSchemaAttribute) item;
			// A referenced attribute is resolved to its global declaration for its name, while the
			// required flag comes from the local use.
			XmlSchemaAttribute attribute = use.isRef() ? schemas.getAttributeByQName(use.getRef().getTargetQName()) : use;
			// XML attributes get an empty namespace, a minimum of 1 only when required (else 0)
			// and a maximum of 1.
			WSIO child = new WSIO(attribute.getName(), "", use.getUse() == XmlSchemaUse.REQUIRED ? 1 : 0, 1, true);
			child.setAttributeName(attribute.getName().toUpperCase());
			wsio.getChildren().add(child);
		}
	}

	/**
	 * The plan as XML.
	 */
	public static byte[] toBytes(OBPInfo obpInfo) throws MXException
	{
		// Null header values are left out by set, and the request and response wrappers are
		// written only when their tree exists.
		Element root = new Element("obp");
		set(root, "interaction", obpInfo.interactionName);
		set(root, "service", obpInfo.serviceName);
		set(root, "port", obpInfo.portName);
		set(root, "operation", obpInfo.operationName);
		set(root, "soapaction", obpInfo.soapAction);
		set(root, "soapversion", obpInfo.soapVersion);
		if (obpInfo.request != null)
			root.addContent(new Element("request").addContent(toElement(obpInfo.request)));
		if (obpInfo.response != null)
			root.addContent(new Element("response").addContent(toElement(obpInfo.response)));
		return XMLUtils.convertDocumentToBytes(new Document(root));
	}

	/**
	 * Leaving an attribute out rather than writing an empty one lets parse read it back as null.
	 */
	private static void set(Element element, String name, String value)
	{
		if (value != null)
			element.setAttribute(name, value);
	}

	private static Element toElement(WSIO wsio)
	{
		// An empty namespace is written as no attribute; parse then reads null, which WSIO turns
		// back into "". xmlattribute is written only as 1.
		Element element = new Element("wsio");
		element.setAttribute("name", wsio.getName());
		set(element, "namespace", wsio.getNamespace().length() == 0 ? null : wsio.getNamespace());
		set(element, "object", wsio.getObjectName());
		set(element, "attribute", wsio.getAttributeName());
		// min and max are always written, max as -1 when there is no limit, because fromElement
		// parses both as integers.
		element.setAttribute("min", String.valueOf(wsio.getMinOccurs()));
		element.setAttribute("max", String.valueOf(wsio.getMaxOccurs()));
		set(element, "xmlattribute", wsio.isXmlAttribute() ? "1" : null);
		for (WSIO child : wsio.getChildren())
			element.addContent(toElement(child));
		return element;
	}

	/**
	 * A plan read from its XML.
	 */
	public static OBPInfo parse(byte[] obp) throws MXException
	{
		// A missing request or response element gives a null tree, and missing header attributes
		// read as null.
		Element root = XMLUtils.convertBytesToDocument(obp).getRootElement();
		Element request = root.getChild("request");
		Element response = root.getChild("response");
		return new OBPInfo(root.getAttributeValue("interaction"), root.getAttributeValue("service"), root.getAttributeValue("port"),
			root.getAttributeValue("operation"), root.getAttributeValue("soapaction"), root.getAttributeValue("soapversion"),
			request == null ? null : fromElement(request.getChild("wsio")), response == null ? null : fromElement(response.getChild("wsio")));
	}

	/**
	 * A wsio element without min or max makes Integer.parseInt throw NumberFormatException.
	 */
	private static WSIO fromElement(Element element)
	{
		WSIO wsio = new WSIO(element.getAttributeValue("name"), element.getAttributeValue("namespace"), Integer.parseInt(element.getAttributeValue("min")),
			Integer.parseInt(element.getAttributeValue("max")), "1".equals(element.getAttributeValue("xmlattribute")));
		// Object and attribute names come back as stored, including names set by configuration,
		// and absent ones come back as null.
		wsio.setObjectName(element.getAttributeValue("object"));
		wsio.setAttributeName(element.getAttributeValue("attribute"));
		// Children are read in document order, the order toElement wrote them.
		for (Object child : element.getChildren("wsio"))
			wsio.getChildren().add(fromElement((Element) child));
		return wsio;
	}
}
