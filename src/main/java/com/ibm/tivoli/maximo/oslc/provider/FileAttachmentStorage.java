package com.ibm.tivoli.maximo.oslc.provider;

import java.io.File;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Attachment documents kept as files: the record's URLNAME is the file's path.
 */
public class FileAttachmentStorage implements AttachmentStorage
{
	public void deleteAttachment(MboRemote mbo) throws MXException, RemoteException
	{
		if (!mbo.isNull("urlname"))
			new File(mbo.getString("urlname")).delete();
	}
}
