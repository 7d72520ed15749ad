package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Where the documents of attachment records are kept (class named by mxe.oslc.attachmentstorage).
 */
public interface AttachmentStorage
{
	/**
	 * Removes the document of a deleted attachment record.
	 */
	void deleteAttachment(MboRemote mbo) throws MXException, RemoteException;
}
