package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * Signs in the user of a REST request.
 */
public interface MaximoAuthenticator
{
	/**
	 * Signs in the request's user and keeps it in the request's REST session; gives the web client
	 * session the user came with, or null. A request without credentials leaves the user unset.
	 */
	MXSession authenticateRequest(OslcRequest request) throws MXException, RemoteException;
}
