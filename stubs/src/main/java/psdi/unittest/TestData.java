/*
 * Platform stand-in for the in-server test harness: one piece of test data, an XML element with an
 * id whose content a subclass loads into the server (for example by sending it to a service).
 * Attributes: id (required), resolvetombos (0/false: load gives no record).
 */
package psdi.unittest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public abstract class TestData
{
	protected Element testDataElem;
	protected UserInfo userInfo;
	protected String testDataId;
	protected TestDataSource.TestDataSet dataSet;
	/** The records that earlier test data loaded, by test data id. */
	protected Map<String, MboRemote> dependsCache;

	public TestData(Element testDataElem, UserInfo userInfo, TestDataSource.TestDataSet dataSet, Map<String, MboRemote> dependsCache) throws TestSetupException, AssertionFailedException
	{
		this.testDataElem = testDataElem;
		this.userInfo = userInfo;
		this.dataSet = dataSet;
		this.dependsCache = dependsCache;
		this.testDataId = testDataElem.getAttributeValue("id");
		if (testDataId == null)
			throw new TestSetupException("Test data " + testDataElem.getName() + " of " + (dataSet == null ? null : dataSet.getName()) + " has no id");
	}

	/**
	 * Loads the test data into the server; gives the record it made or changed, or null.
	 */
	public abstract MboRemote load() throws MXException, RemoteException, TestSetupException;

	/**
	 * A service of the server by name.
	 */
	protected Object lookup(String serviceName) throws MXException, RemoteException
	{
		return MXServer.getMXServer().lookup(serviceName);
	}

	/**
	 * An element as an XML document in UTF-8.
	 */
	protected byte[] elementToBytes(Element element)
	{
		return new XMLOutputter().outputString(element).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * An XML document read from bytes.
	 */
	protected Document bytesToElement(byte[] data) throws MXException
	{
		try
		{
			return new SAXBuilder().build(new ByteArrayInputStream(data));
		}
		catch (JDOMException | IOException e)
		{
			throw new MXApplicationException("unittest", "invalidxml", e);
		}
	}

	/**
	 * Whether load should find the record the data made (attribute resolvetombos, default yes).
	 */
	protected boolean isResolveToMbos()
	{
		String value = testDataElem.getAttributeValue("resolvetombos");
		return value == null || !(value.equals("0") || value.equalsIgnoreCase("false"));
	}
}
