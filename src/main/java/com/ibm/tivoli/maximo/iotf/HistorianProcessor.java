package com.ibm.tivoli.maximo.iotf;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The base of the classes that read a historian of device data; IOTFHISTORIAN.processor names the
 * class of each historian.
 */
public abstract class HistorianProcessor
{
	public HistorianProcessor()
	{
	}

	/**
	 * Checks that the historian can be reached: true when it answers, false when this processor's
	 * historian is not the one in use.
	 */
	public abstract boolean pingHistorian(IoTFService srv) throws RemoteException, MXException;
}
