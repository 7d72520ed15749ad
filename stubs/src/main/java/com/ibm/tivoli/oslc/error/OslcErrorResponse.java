/*
 * Platform stand-in for the OSLC layer: an error answer of the REST interface, written as JSON:
 * {"Error": {"statusCode", "message", "reasonCode", "extendedError": {"moreInfo": {"href"}}, ...}}
 * for lean requests, and the same with the oslc:/spi:/rdf: name prefixes otherwise. Values that
 * are not set are left out.
 */
package com.ibm.tivoli.oslc.error;

import com.ibm.json.java.JSONObject;

public class OslcErrorResponse
{
	private final String statusCode;
	private final String message;
	private final String reasonCode;
	private final String extendedErrorURL;
	private final boolean lean;
	private String errorAttr;
	private String errorObject;
	private String correlationId;
	private String yncUserInputId;
	private String yncUserInputSoFar;
	private String changePassURI;

	public OslcErrorResponse(String statusCode, String message, String reasonCode, String extendedErrorURL, boolean lean)
	{
		this.statusCode = statusCode;
		this.message = message;
		this.reasonCode = reasonCode;
		this.extendedErrorURL = extendedErrorURL;
		this.lean = lean;
	}

	public OslcErrorResponse(String statusCode, String message, String reasonCode, boolean lean)
	{
		this(statusCode, message, reasonCode, null, lean);
	}

	/**
	 * The attribute and object the error concerns, and the request's correlation id.
	 */
	public void setErrorMeta(String errorAttr, String errorObject, String correlationId)
	{
		this.errorAttr = errorAttr;
		this.errorObject = errorObject;
		this.correlationId = correlationId;
	}

	/**
	 * The id of the yes/no/cancel question the error asks.
	 */
	public void setYNCUserInputId(String id)
	{
		this.yncUserInputId = id;
	}

	/**
	 * The answers the request already gave to such questions.
	 */
	public void setYNCUserInputSoFar(String soFar)
	{
		this.yncUserInputSoFar = soFar;
	}

	/**
	 * Where an expired password can be changed.
	 */
	public void setChangePassURI(String uri)
	{
		this.changePassURI = uri;
	}

	/**
	 * The error as JSON.
	 */
	public JSONObject toJsonError()
	{
		JSONObject error = new JSONObject();
		put(error, "oslc:", "statusCode", statusCode);
		put(error, "oslc:", "message", message);
		put(error, "spi:", "reasonCode", reasonCode);
		if (extendedErrorURL != null)
		{
			JSONObject moreInfo = new JSONObject();
			put(moreInfo, "rdf:", lean ? "href" : "resource", extendedErrorURL);
			JSONObject extended = new JSONObject();
			put(extended, "oslc:", "moreInfo", moreInfo);
			put(error, "oslc:", "extendedError", extended);
		}
		put(error, "spi:", "errorattrname", errorAttr);
		put(error, "spi:", "errorobjectname", errorObject);
		put(error, "spi:", "correlationid", correlationId);
		put(error, "spi:", "yncuserinputid", yncUserInputId);
		put(error, "spi:", "yncuserinputsofar", yncUserInputSoFar);
		put(error, "spi:", "changepassuri", changePassURI);
		JSONObject json = new JSONObject();
		put(json, "oslc:", "Error", error);
		return json;
	}

	private void put(JSONObject json, String prefix, String name, Object value)
	{
		if (value != null)
			json.put(lean ? name : prefix + name, value);
	}
}
