package com.ibm.tivoli.maximo.fdmbo;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureObject;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.util.MXException;

/**
 * Evaluates script (JavaScript) conditions of JSON maps, as ExpressionEvaluator evaluates
 * expressions; a condition holds when its value is true in the script's sense.
 */
public class JSConditionEvaluator
{
	private static final JSConditionEvaluator instance = new JSConditionEvaluator();

	private final ExpressionEvaluator evaluator = new ExpressionEvaluator();

	private JSConditionEvaluator()
	{
	}

	/**
	 * Returns the evaluator.
	 */
	public static JSConditionEvaluator getInstance()
	{
		return instance;
	}

	/**
	 * Forgets the parsed JSON texts and compiled conditions.
	 */
	public void clear()
	{
		evaluator.clear();
	}

	/**
	 * Evaluates a condition over a JSON text.
	 */
	public boolean evaluateCondition(String condition, String jsonData) throws MXException
	{
		return isTrue(evaluator.evaluateExpression(condition, jsonData));
	}

	/**
	 * Evaluates a condition over the attributes of an object of a message.
	 */
	public boolean evaluateCondition(String condition, StructureObject object, MboSetInfo msi) throws MXException
	{
		return isTrue(evaluator.evaluateExpression(condition, object, msi));
	}

	/**
	 * Evaluates a condition over the attributes of a record.
	 */
	public boolean evaluateCondition(String condition, MboRemote mbo) throws MXException, RemoteException
	{
		return isTrue(evaluator.evaluateExpression(condition, mbo));
	}

	private static boolean isTrue(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0 && !Double.isNaN(((Number) value).doubleValue());
		if (value instanceof String)
			return !((String) value).isEmpty();
		return value != null;
	}
}
