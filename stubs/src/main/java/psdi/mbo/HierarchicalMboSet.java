/*
 * Platform stand-in: a set shown as a tree; its subclass answers the tree's questions.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public abstract class HierarchicalMboSet extends MboSet
{
	public HierarchicalMboSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}
}
