/*
 * Platform stand-in for the in-server test harness: assertions on records and faults; a failed
 * one throws AssertionFailedException (an AssertionError).
 */
package psdi.unittest;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class AssertionsUtil
{
	/**
	 * A value of a record equals the expected one, read as the expected value's type (text,
	 * whole number, decimal, yes/no or date).
	 */
	public static void assertMboAttrEquals(MboRemote mbo, String attribute, Object expected) throws MXException, RemoteException
	{
		Object actual;
		if (expected instanceof Long || expected instanceof Integer || expected instanceof Short)
		{
			actual = mbo.getLong(attribute);
			expected = ((Number) expected).longValue();
		}
		else if (expected instanceof Number)
		{
			actual = mbo.getDouble(attribute);
			expected = ((Number) expected).doubleValue();
		}
		else if (expected instanceof Boolean)
			actual = mbo.getBoolean(attribute);
		else if (expected instanceof Date)
			actual = mbo.getDate(attribute);
		else
			actual = mbo.getString(attribute);
		if (expected == null ? !mbo.isNull(attribute) : !expected.equals(actual))
			throw new AssertionFailedException(mbo.getName() + "." + attribute + " is " + actual + ", expected " + expected);
	}

	/**
	 * A value of a record is null.
	 */
	public static void assertMboAttrNull(MboRemote mbo, String attribute) throws MXException, RemoteException
	{
		if (!mbo.isNull(attribute))
			throw new AssertionFailedException(mbo.getName() + "." + attribute + " is " + mbo.getString(attribute) + ", expected null");
	}

	/**
	 * A fault is an MXException of the class (exactly that class when exactClass, else it or a
	 * subclass) with the group and key.
	 */
	public static void assertFault(Exception fault, String className, String group, String key, boolean exactClass)
	{
		boolean classOk;
		try
		{
			classOk = exactClass ? fault.getClass().getName().equals(className) : Class.forName(className).isInstance(fault);
		}
		catch (ClassNotFoundException e)
		{
			classOk = false;
		}
		if (!classOk || !(fault instanceof MXException))
			throw new AssertionFailedException("Fault " + fault + " is not a " + className);
		MXException mxe = (MXException) fault;
		if (!group.equals(mxe.getErrorGroup()) || !key.equals(mxe.getErrorKey()))
			throw new AssertionFailedException("Fault " + mxe.getErrorGroup() + "#" + mxe.getErrorKey() + ", expected " + group + "#" + key);
	}

	/**
	 * The test data of a resource loads without an error (see ActionsUtil.load); gives its record.
	 */
	public static MboRemote assertLoadTestData(String path)
	{
		try
		{
			return ActionsUtil.load(path);
		}
		catch (MXException | RemoteException | TestSetupException e)
		{
			AssertionFailedException failure = new AssertionFailedException("Test data " + path + " did not load: " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}

	/**
	 * The set of a relationship of a record has a number of records.
	 */
	public static void assertMboSetCountEquals(MboRemote mbo, String relationship, int expected) throws MXException, RemoteException
	{
		int count = mbo.getMboSet(relationship).count();
		if (count != expected)
			throw new AssertionFailedException(mbo.getName() + "." + relationship + " has " + count + " records, expected " + expected);
	}
}
