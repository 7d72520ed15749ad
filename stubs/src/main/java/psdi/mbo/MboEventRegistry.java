/*
 * Platform stand-in: the platform's event hook on record saves. Listeners register for an object
 * name; a set tells them of each of its records to be added, updated or deleted, before the rows
 * are written, inside the saving transaction.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import psdi.util.MXException;

public final class MboEventRegistry
{
	public static final int ADD = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;

	/**
	 * Told of a record of its object that is about to be written; an error undoes the save.
	 */
	public interface Listener
	{
		void eventAction(MboRemote mbo, int kind) throws MXException, RemoteException;
	}

	private static final Map<String, CopyOnWriteArrayList<Listener>> listeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<Listener>>();

	private MboEventRegistry()
	{
	}

	/**
	 * Registers a listener for the saves of an object (any case).
	 */
	public static void addListener(String objectName, Listener listener)
	{
		listeners.computeIfAbsent(objectName.toUpperCase(), k -> new CopyOnWriteArrayList<Listener>()).addIfAbsent(listener);
	}

	/**
	 * Unregisters a listener of an object.
	 */
	public static void removeListener(String objectName, Listener listener)
	{
		List<Listener> list = listeners.get(objectName.toUpperCase());
		if (list != null)
			list.remove(listener);
	}

	/**
	 * Tells the listeners of the object of a record to be written whether it is added, updated or deleted.
	 */
	static void fire(String objectName, Mbo mbo) throws MXException, RemoteException
	{
		List<Listener> list = listeners.get(objectName.toUpperCase());
		if (list == null || !mbo.toBeSaved() || mbo.toBeAdded() && mbo.toBeDeleted())
			return;
		int kind = mbo.toBeDeleted() ? DELETE : mbo.toBeAdded() ? ADD : UPDATE;
		for (Listener listener : list)
			listener.eventAction(mbo, kind);
	}
}
