/*
 * Remote interface of the object structure record, listing its operations for aliases, XML
 * creation, schema generation, include and exclude handling, advanced configuration and
 * description validation, each able to throw MXException or RemoteException.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MaxIntObjectRemote extends MboRemote {
	public void handleAliasNP() throws MXException, java.rmi.RemoteException;

	public void createXML() throws MXException, java.rmi.RemoteException;

	public void generateSchema() throws MXException,
			java.rmi.RemoteException;

	public void handleIncludeExcludeNP() throws MXException,
			java.rmi.RemoteException;

	public void handleAdvanceCfg() throws MXException,
			java.rmi.RemoteException;
	
	public void validateDescription() throws MXException,java.rmi.RemoteException;
}
