/*
 * Platform stand-in for conditions: a condition whose rule is a Java class.
 */
package psdi.common.condition;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface CustomCondition
{
	/**
	 * Whether a record meets the condition.
	 */
	boolean evaluateCondition(MboRemote mbo, Object param) throws MXException, RemoteException;

	/**
	 * The condition as an SQL where clause for a set.
	 */
	String toWhereClause(Object param, MboSetRemote msr) throws MXException, RemoteException;
}
