package com.ibm.tivoli.maximo.oslc.provider.bus;

/**
 * A bus resource that is plain data (answered as application/octet-stream).
 */
public class UnstructuredBusResource extends BusResource
{
	private byte[] data;

	public UnstructuredBusResource(String uri)
	{
		super(uri);
	}

	/**
	 * The data, null when none was found.
	 */
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
