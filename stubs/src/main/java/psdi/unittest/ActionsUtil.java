/*
 * Platform stand-in for the in-server test harness: what tests do with the server: the system
 * user, properties (of the server), test data resources (classpath, else file path), loading test
 * data and variables shared between tests.
 */
package psdi.unittest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class ActionsUtil
{
	private static final Map<String, Object> variables = new ConcurrentHashMap<String, Object>();
	private static final Map<String, MboRemote> loaded = new ConcurrentHashMap<String, MboRemote>();

	/**
	 * The system user.
	 */
	public static UserInfo getUserInfo() throws MXException, RemoteException
	{
		return MXServer.getMXServer().getSystemUserInfo();
	}

	/**
	 * A property of the running server, or null.
	 */
	public static String getProperty(String name)
	{
		try
		{
			return MXServer.getMXServer().getProperty(name);
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static int getIntegerProperty(String name)
	{
		return Integer.parseInt(getProperty(name).trim());
	}

	public static boolean getBooleanProperty(String name)
	{
		return MXFormat.stringToBoolean(getProperty(name));
	}

	/**
	 * The bytes of a test data resource: a classpath resource, else a file.
	 */
	public static byte[] getTestDataAsBytes(String path) throws IOException
	{
		if (path == null)
			throw new FileNotFoundException("No test data named");
		InputStream in = ActionsUtil.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		try (InputStream data = in != null ? in : new FileInputStream(path))
		{
			return data.readAllBytes();
		}
	}

	/**
	 * Loads the test data of a resource (see getTestDataAsBytes): an XML document whose root
	 * element is the test data; attribute class names its TestData class (default
	 * psdi.unittest.ESTestData). Gives the record it loaded, kept under the test data id for
	 * later test data.
	 */
	public static MboRemote load(String path) throws MXException, RemoteException, TestSetupException, AssertionFailedException
	{
		TestData testData;
		try
		{
			Element root = new SAXBuilder().build(new ByteArrayInputStream(getTestDataAsBytes(path))).getRootElement();
			String className = root.getAttributeValue("class", "psdi.unittest.ESTestData");
			testData = (TestData) Class.forName(className).getConstructor(Element.class, UserInfo.class, TestDataSource.TestDataSet.class, Map.class)
				.newInstance(root, getUserInfo(), new TestDataSource.TestDataSet(path), loaded);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof TestSetupException)
				throw (TestSetupException) e.getCause();
			if (e.getCause() instanceof AssertionFailedException)
				throw (AssertionFailedException) e.getCause();
			throw new TestSetupException("Test data " + path + " could not be set up", e.getCause());
		}
		catch (IOException | JDOMException | ReflectiveOperationException e)
		{
			throw new TestSetupException("Test data " + path + " could not be read", e);
		}
		MboRemote mbo = testData.load();
		if (mbo != null)
			loaded.put(testData.testDataId, mbo);
		return mbo;
	}

	/**
	 * Keeps a value for later tests.
	 */
	public static void setTestVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	public static Object getTestVariable(String name)
	{
		return variables.get(name);
	}
}
