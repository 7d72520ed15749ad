package com.ibm.tivoli.maximo.fdmbo;

import java.rmi.RemoteException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.bind.DatatypeConverter;

import org.jdom.Element;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.iface.mic.StructureData;
import psdi.iface.mic.StructureObject;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Evaluates script (JavaScript) expressions of JSON maps over a JSON text, the current object of
 * an object-structure message or a record. The JSON, or the attribute values, are the variable $,
 * and its properties are variables too ($.assetId or assetId, ASSETNUM); an unknown name is
 * undefined. Objects and arrays come back as JSONObject and JSONArray, undefined as null. The
 * parsed JSON texts and compiled expressions are kept until clear().
 */
public class ExpressionEvaluator
{
	private static final ExpressionEvaluator instance = new ExpressionEvaluator();

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private final ScriptEngine engine;
	private final Bindings scope;
	private final Map<String, CompiledScript> scripts = new HashMap<String, CompiledScript>();
	private final Map<String, Object> jsonObjects = new HashMap<String, Object>();

	ExpressionEvaluator()
	{
		engine = new NashornScriptEngineFactory().getScriptEngine();
		scope = engine.createBindings();
		try
		{
			engine.eval("function __noSuchProperty__(name) { return undefined; }"
				+ " function __toObject(values) { var o = {}; values.forEach(function(k, v) { o[k] = v; }); return o; }", scope);
		}
		catch (ScriptException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the evaluator.
	 */
	public static ExpressionEvaluator getInstance()
	{
		return instance;
	}

	/**
	 * Forgets the parsed JSON texts and compiled expressions.
	 */
	public synchronized void clear()
	{
		scripts.clear();
		jsonObjects.clear();
	}

	/**
	 * Evaluates an expression over a JSON text.
	 */
	public synchronized Object evaluateExpression(String expression, String jsonData) throws MXException
	{
		Object json = jsonObjects.get(jsonData);
		if (json == null)
		{
			try
			{
				json = ((ScriptObjectMirror) scope.get("JSON")).callMember("parse", jsonData);
			}
			catch (RuntimeException e)
			{
				throw new MXApplicationException("fdmbo", "scripterror", new Object[] { expression, e.getMessage() }, e);
			}
			jsonObjects.put(jsonData, json);
		}
		return evaluate(expression, json);
	}

	/**
	 * Evaluates an expression over the attributes of the current object of a message, typed by
	 * the object's definition.
	 */
	public Object evaluateExpression(String expression, StructureData data, MboSetInfo msi) throws MXException
	{
		return evaluateValues(expression, data.getCurrentAttributes(), msi);
	}

	/**
	 * Evaluates an expression over the attributes of an object of a message.
	 */
	Object evaluateExpression(String expression, StructureObject object, MboSetInfo msi) throws MXException
	{
		return evaluateValues(expression, object.getElement().getChildren(), msi);
	}

	/**
	 * Evaluates an expression over the attributes of a record: dates as Date, binary values as
	 * byte[], numbers, yes/no values as Boolean, the rest as text.
	 */
	public Object evaluateExpression(String expression, MboRemote mbo) throws MXException, RemoteException
	{
		MboSetInfo msi = mbo.getThisMboSet().getMboSetInfo();
		Map<String, Object> values = new HashMap<String, Object>();
		Matcher m = NAME.matcher(expression);
		while (m.find())
		{
			String name = m.group();
			MboValueInfo info = msi.getMboValueInfo(name.toUpperCase());
			if (info == null || values.containsKey(name))
				continue;
			int type = info.getTypeAsInt();
			Object value;
			if (mbo.isNull(name))
				value = null;
			else if (ConversionUtil.isMaxTypeDate(type))
				value = mbo.getDate(name);
			else if (ConversionUtil.isMaxTypeLong(type))
				value = mbo.getLong(name);
			else if (ConversionUtil.isMaxTypeDouble(type))
				value = mbo.getDouble(name);
			else if (info.getMaxType().equals("YORN"))
				value = mbo.getBoolean(name);
			else if (info.getMaxType().equals("BLOB"))
				value = mbo.getBytes(name);
			else
				value = mbo.getString(name);
			values.put(name, value);
		}
		return evaluate(expression, values);
	}

	private Object evaluateValues(String expression, List<?> elements, MboSetInfo msi) throws MXException
	{
		Map<String, Object> values = new HashMap<String, Object>();
		for (Object o : elements)
		{
			Element e = (Element) o;
			if (!e.getChildren().isEmpty())
				continue;
			String text = e.getText();
			MboValueInfo info = msi == null ? null : msi.getMboValueInfo(e.getName().toUpperCase());
			values.put(e.getName(), text.isEmpty() ? null : info == null ? text : typed(text, info));
		}
		return evaluate(expression, values);
	}

	private static Object typed(String text, MboValueInfo info)
	{
		int type = info.getTypeAsInt();
		try
		{
			if (ConversionUtil.isMaxTypeDate(type))
				return DatatypeConverter.parseDateTime(text).getTime();
			if (ConversionUtil.isMaxTypeLong(type))
				return Long.valueOf(text.trim());
			if (ConversionUtil.isMaxTypeDouble(type))
				return Double.valueOf(text.trim());
			if (info.getMaxType().equals("YORN"))
				return text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("Y");
			if (info.getMaxType().equals("BLOB"))
				return Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			// not in the form of its type: keep the text
		}
		return text;
	}

	private synchronized Object evaluate(String expression, Object values) throws MXException
	{
		try
		{
			CompiledScript script = scripts.get(expression);
			if (script == null)
			{
				script = ((Compilable) engine).compile("with ($) {\n" + expression + "\n}");
				scripts.put(expression, script);
			}
			if (!(values instanceof ScriptObjectMirror))
				values = ((ScriptObjectMirror) scope.get("__toObject")).call(null, values);
			scope.put("$", values);
			return toJSON(script.eval(scope));
		}
		catch (ScriptException | RuntimeException e)
		{
			throw new MXApplicationException("fdmbo", "scripterror", new Object[] { expression, e.getMessage() }, e);
		}
	}

	private static Object toJSON(Object value)
	{
		if (!(value instanceof ScriptObjectMirror))
			return value;
		ScriptObjectMirror mirror = (ScriptObjectMirror) value;
		if (mirror.isArray())
		{
			JSONArray array = new JSONArray();
			for (Object item : mirror.values())
				array.add(toJSON(item));
			return array;
		}
		JSONObject object = new JSONObject();
		for (String key : mirror.keySet())
			object.put(key, toJSON(mirror.get(key)));
		return object;
	}
}
