package com.ibm.tivoli.maximo.interaction.wsdl;

import java.util.List;

/**
 * A service of a WSDL document with its ports.
 */
public class ServiceInfo
{
	private final List<PortInfo> ports;

	ServiceInfo(List<PortInfo> ports)
	{
		this.ports = ports;
	}

	/**
	 * The ports of the service.
	 */
	public List<PortInfo> getPorts()
	{
		return ports;
	}
}
