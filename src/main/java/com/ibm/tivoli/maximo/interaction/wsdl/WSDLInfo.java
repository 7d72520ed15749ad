package com.ibm.tivoli.maximo.interaction.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

import org.apache.ws.commons.schema.XmlSchemaCollection;

import psdi.iface.webservices.JAXWSClient;

/**
 * A parsed WSDL document with the schemas of its types.
 */
public class WSDLInfo
{
	private final Definition definition;
	private final XmlSchemaCollection schemas;

	WSDLInfo(Definition definition, XmlSchemaCollection schemas)
	{
		this.definition = definition;
		this.schemas = schemas;
	}

	/**
	 * The schemas of the document's types.
	 */
	public XmlSchemaCollection getSchemas()
	{
		return schemas;
	}

	/**
	 * The service of a local name (imported documents included), or null.
	 */
	public Service getService(String serviceName)
	{
		for (Object service : definition.getAllServices().values())
			if (((Service) service).getQName().getLocalPart().equals(serviceName))
				return (Service) service;
		return null;
	}

	/**
	 * The service of a local name with its ports, or null.
	 */
	public ServiceInfo getServiceInfo(String serviceName)
	{
		Service service = getService(serviceName);
		if (service == null)
			return null;
		List<PortInfo> ports = new ArrayList<PortInfo>();
		for (Object p : service.getPorts().values())
		{
			Port port = (Port) p;
			String address = null;
			for (Object ext : port.getExtensibilityElements())
				if (ext instanceof SOAPAddress)
					address = ((SOAPAddress) ext).getLocationURI();
				else if (ext instanceof SOAP12Address)
					address = ((SOAP12Address) ext).getLocationURI();
				else if (ext instanceof HTTPAddress)
					address = ((HTTPAddress) ext).getLocationURI();
			ports.add(new PortInfo(port.getBinding().getQName().getLocalPart(), getBindingType(port.getBinding()), address));
		}
		return new ServiceInfo(ports);
	}

	/**
	 * The protocol of a binding: SOAP11, SOAP12, HTTP, or null for another one.
	 */
	public static String getBindingType(Binding binding)
	{
		for (Object ext : binding.getExtensibilityElements())
		{
			String ns = ((ExtensibilityElement) ext).getElementType().getNamespaceURI();
			if (ns.equals("http://schemas.xmlsoap.org/wsdl/soap/"))
				return JAXWSClient.SOAP11;
			if (ns.equals("http://schemas.xmlsoap.org/wsdl/soap12/"))
				return JAXWSClient.SOAP12;
			if (ns.equals("http://schemas.xmlsoap.org/wsdl/http/"))
				return "HTTP";
		}
		return null;
	}
}
