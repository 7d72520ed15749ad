/*
 * JUnit tests drive the web-service life cycle: loading property and web-service test records
 * named by ActionsUtil properties, deploying every registry row with the JAXWSDynamicDeployer,
 * inspecting the generated deplmodule.dar, running JAXWSMerge, and deleting. Each test returns
 * without checking anything when MXServer.isMTEnabled() is true. @Depends fixes part of the order:
 * addAxisWebService follows changeProp, undeployJAXWSWebService and validateDAR follow
 * deployJAXWSWebService, and mergeWebService follows validateDAR. The tests share state through
 * the server: the MAXPROP cache, the deployer held by WSRegistryCache, and files under the jaxws
 * global directory.
 */
package psdi.iface.webservices.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.JAXWSDynamicDeployer;
import psdi.iface.webservices.JAXWSMerge;
import psdi.iface.webservices.WSRegistryCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.unittest.ActionsUtil;
import psdi.unittest.AssertionsUtil;
import psdi.unittest.Depends;
import psdi.unittest.UnitTestService;
import psdi.util.MXApplicationException;

public class JAXWSUnitTest {

	@Test
	public void changeProp() {
		// load the changeprop test data and send for validation
		// bypass test if MT is enabled
		MboRemote mbo = AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("changeprop"));
		try {
			// The test data is already loaded and asserted before this check, so only the value
			// checks are skipped when MT is enabled.
			if (MXServer.isMTEnabled()) {
				return;
			}
			MboSetRemote valueSet = mbo.getMboSet("MAXPROPVALUE");
			// Exactly one MAXPROPVALUE row must hang off the loaded property, so moveFirst below
			// returns that row.
			AssertionsUtil.assertMboSetCountEquals(mbo, "MAXPROPVALUE", 1);

			// assert new value
			MboRemote value = valueSet.moveFirst();
			AssertionsUtil.assertMboAttrEquals(value, "propvalue", "0");

			// Reloads the MAXPROP cache so the changed value is in effect for later tests.
			MXServer.getMXServer().reloadMaximoCache("MAXPROP", true);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	@Test
	public void changeProp1() {
		// load the changeprop1 test data and send for validation
		// bypass test if MT is enabled
		MboRemote mbo = AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("changeprop1"));
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}
			MboSetRemote valueSet = mbo.getMboSet("MAXPROPVALUE");
			AssertionsUtil.assertMboSetCountEquals(mbo, "MAXPROPVALUE", 1);

			// assert new value
			MboRemote value = valueSet.moveFirst();
			// changeProp1 expects propvalue "1", where changeProp and changePropBack expect "0".
			AssertionsUtil.assertMboAttrEquals(value, "propvalue", "1");
			MXServer.getMXServer().reloadMaximoCache("MAXPROP", true);
			// Resets the server deployer held by WSRegistryCache after the reload;
			// deployJAXWSWebService later casts getServerDeployer() to JAXWSDynamicDeployer.
			WSRegistryCache.getInstance().resetServerDeployer();
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	@Test
	public void addJAXWSWebService() {
		// send the addjaxwswebservice test record
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}

			MboRemote mbo = ActionsUtil.load(ActionsUtil.getProperty("addjaxwswebservice"));
			// The created registry row must name OSWebServiceProxy as its class and SOAP11 as its
			// SOAP version.
			AssertionsUtil.assertMboAttrEquals(mbo, "classname",
					"psdi.iface.webservices.OSWebServiceProxy");
			AssertionsUtil.assertMboAttrEquals(mbo, "soapversion", "SOAP11");
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	@Test
	@Depends(value = { "changeProp" })
	public void addAxisWebService() {
		// test to make action to fail
		// send the addaxiswebservice test record
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}

			ActionsUtil.load(ActionsUtil.getProperty("addaxiswebservice"));
			// fail throws an AssertionError, which the catch(Exception) below does not trap, so a
			// load that succeeds fails the test; the expected path is an MXApplicationException
			// with group iface and key InvalidDeplType.
			fail("AXIS Web Service did not fail");
		} catch (Exception e) {
			// This is the expected exeption
			AssertionsUtil.assertFault(e, MXApplicationException.class.getName(), "iface",
					"InvalidDeplType", true);
		}
	}

	@Test
	public void deployJAXWSWebService() {
		// send the deploywebservice test record
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}

			ActionsUtil.load(ActionsUtil.getProperty("deploywebservice"));
			// After the record is loaded, every MAXWSREGISTRY row is selected and passed to the
			// deployer; an empty set deploys nothing, and the set is closed in the finally either
			// way.
			MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXWSREGISTRY", ActionsUtil.getUserInfo());
			try {
				if (!msr.isEmpty()) {

					msr.selectAll();
					JAXWSDynamicDeployer deployer = (JAXWSDynamicDeployer) WSRegistryCache.getInstance()
							.getServerDeployer();
					deployer.deployWebService(msr.getSelection());
				}
			} finally {
				msr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	@Test
	@Depends(value = { "deployJAXWSWebService" })
	public void undeployJAXWSWebService() {
		// send the undeploywebservice test record
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}

			ActionsUtil.load(ActionsUtil.getProperty("undeploywebservice"));
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	@Test
	@Depends(value = { "deployJAXWSWebService" })
	public void validateDAR() {
		JarFile jarFile = null;
		int count = 0;
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}
			// create handle to deplmodule.dar
			String filePath = MicUtil.getMeaGlobalDir() + File.separator + "jaxws" + File.separator
					+ "deplmodule.dar";
			File f = new File(filePath);

			// deplmodule.dar under the global dir's jaxws folder must already exist, having been
			// built by deployJAXWSWebService.
			assertEquals(true, f.exists());

			// open the dar file
			jarFile = new JarFile(filePath);

			// enumerate entries

			Enumeration entries = jarFile.entries();

			ZipEntry zipEntry = null;
			InputStream inputStream = null;

			while (entries.hasMoreElements()) {
				try {
					zipEntry = (ZipEntry) entries.nextElement();

					// Only the two merge descriptors are parsed and checked; WSDL entries are
					// merely counted.
					if (zipEntry.getName().equals("WEB-INF/mergewebservices.xml")) {
						inputStream = jarFile.getInputStream(zipEntry);
						byte[] data = readFileFromStream(inputStream);
						Document doc = XMLUtils.convertBytesToDocument(data);
						processWebServiceXML(doc);
					} else if (zipEntry.getName().equals("WEB-INF/mergeweb.xml")) {
						inputStream = jarFile.getInputStream(zipEntry);
						byte[] data = readFileFromStream(inputStream);
						Document doc = XMLUtils.convertBytesToDocument(data);
						processWebXML(doc);
					} else if (zipEntry.getName().startsWith("WEB-INF/wsdl/")) {
						count = count + 1;
					}
				} catch (Exception e) {
					// A failure on one entry logs its name and the running WSDL count before
					// failing the test.
					UnitTestService.UTLOGGER.error("Entry name is " + zipEntry.getName());
					UnitTestService.UTLOGGER.error("count is " + count);
					fail(e.getMessage());
				}
			}

			// The WSDL count is only logged, never asserted.
			UnitTestService.UTLOGGER.debug("WSDL Count " + count);

		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		} finally {
			try {
				// The jar is closed in the finally; a failure to close also fails the test.
				if (jarFile != null) {
					jarFile.close();
				}

			} catch (Exception e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Checks the deploy section of mergeweb.xml: servlets, servlet-mappings and context-params for
	 * the three test services must each number 3, and the undeploy section must be empty. The
	 * counts are of matching entries, not of distinct names.
	 */
	private void processWebXML(Document doc) {
		Element top = doc.getRootElement();
		Namespace ns = top.getNamespace();

		int servletCount = 0;

		// deploy
		List deployServletList = top.getChild("deploy", ns).getChildren("servlet", ns);
		for (int j = 0; j < deployServletList.size(); j++) {
			Element el = (Element) deployServletList.get(j);
			String wsName = el.getChildText("servlet-name", ns);
			if (wsName.equals("UTMXINVBAL")
					|| wsName.equals("UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("UTASSET")) {
				servletCount = servletCount + 1;
			}
		}
		UnitTestService.UTLOGGER.debug("Process WebXML Count " + servletCount);
		assertEquals(3, servletCount);

		int mapCount = 0;
		List deployServletMappingList = top.getChild("deploy", ns).getChildren("servlet-mapping", ns);
		for (int j = 0; j < deployServletMappingList.size(); j++) {
			Element el = (Element) deployServletMappingList.get(j);
			String wsName = el.getChildText("servlet-name", ns);
			if (wsName.equals("UTMXINVBAL")
					|| wsName.equals("UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("UTASSET")) {
				mapCount = mapCount + 1;
			}
		}

		UnitTestService.UTLOGGER.debug("Process WebXML Count " + servletCount);
		assertEquals(3, mapCount);

		int contextParamCount = 0;
		List deployParamList = top.getChild("deploy", ns).getChildren("context-param", ns);
		for (int j = 0; j < deployParamList.size(); j++) {
			Element el = (Element) deployParamList.get(j);
			String wsName = el.getChildText("param-name", ns);
			// Context parameters carry the service name with a JAXWS_ prefix, e.g. JAXWS_UTASSET
			// for the UTASSET servlet.
			if (wsName.equals("JAXWS_UTMXINVBAL")
					|| wsName.equals("JAXWS_UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("JAXWS_UTASSET")) {
				contextParamCount = contextParamCount + 1;
			}
		}

		assertEquals(3, contextParamCount);

		// undeploy
		List undeployServletList = top.getChild("undeploy", ns).getChildren("servlet", ns);
		// Nothing may be listed for undeploy, since the test only added services.
		assertEquals(0, undeployServletList.size());

		List undeployServletMappingList = top.getChild("undeploy", ns).getChildren("servlet-mapping", ns);
		assertEquals(0, undeployServletMappingList.size());

		List undeployParamList = top.getChild("undeploy", ns).getChildren("context-param", ns);
		assertEquals(0, undeployParamList.size());
	}

	/**
	 * Same check for mergewebservices.xml: 3 matching webservice-description entries under deploy
	 * and none under undeploy.
	 */
	private void processWebServiceXML(Document doc) {
		int count = 0;
		Element top = doc.getRootElement();
		Namespace ns = top.getNamespace();

		// deploy
		List deployList = top.getChild("deploy", ns).getChildren("webservice-description", ns);
		for (int j = 0; j < deployList.size(); j++) {
			Element el = (Element) deployList.get(j);
			String wsName = el.getChildText("webservice-description-name", ns);
			if (wsName.equals("UTMXINVBAL")
					|| wsName.equals("UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("UTASSET")) {
				count = count + 1;
			}
		}

		assertEquals(3, count);

		// undeploy
		List undeployList = top.getChild("undeploy", ns).getChildren("webservice-description", ns);
		assertEquals(0, undeployList.size());

	}

	@Test
	@Depends(value = { "validateDAR" })
	public void mergeWebService() {
		// testmergetool
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}
			// create unit test dir
			String depModuleDir = MicUtil.getMeaGlobalDir() + File.separator + "jaxws";
			String unitTestDir = depModuleDir + File.separator + "unittest";
			File dir = new File(unitTestDir);

			// Creates jaxws/unittest as the merge target when it is missing or is not a directory.
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}

			InputStream is1 = null;
			String webXML = ActionsUtil.getProperty("web");
			// The web.xml template named by the "web" property is read from the classpath and
			// written into the target as the base web.xml.
			is1 = JAXWSUnitTest.class.getResourceAsStream(webXML);

			try {
				byte[] data = readFileFromStream(is1);
				XMLUtils.writeBytesToXMLFile(data, unitTestDir + File.separator + "web.xml");

			} catch (Exception e) {
				fail(e.getMessage());
			}

			// run mergetool
			JAXWSMerge merge = new JAXWSMerge();
			// Merges from the jaxws module directory into unitTestDir; web.xml and webservices.xml
			// are then read back from unitTestDir.
			merge.merge(depModuleDir, unitTestDir);

			// read merged files and validate
			processMergedWebXML(XMLUtils.readXMLFileToDocument(unitTestDir + File.separator + "web.xml"));
			processMergedWebServiceXML(XMLUtils
					.readXMLFileToDocument(unitTestDir + File.separator + "webservices.xml"));

		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	/**
	 * Unlike processWebXML, merged entries sit directly under the root with no deploy or undeploy
	 * sections, so the same three-per-kind counts apply to the root's children.
	 */
	private void processMergedWebXML(Document doc) {
		Element top = doc.getRootElement();
		Namespace ns = top.getNamespace();

		int servletCount = 0;
		List deployServletList = top.getChildren("servlet", ns);
		for (int j = 0; j < deployServletList.size(); j++) {
			Element el = (Element) deployServletList.get(j);
			String wsName = el.getChildText("servlet-name", ns);
			if (wsName.equals("UTMXINVBAL")
					|| wsName.equals("UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("UTASSET")) {
				servletCount = servletCount + 1;
			}
		}

		assertEquals(3, servletCount);

		int mapCount = 0;
		List deployServletMappingList = top.getChildren("servlet-mapping", ns);
		for (int j = 0; j < deployServletMappingList.size(); j++) {
			Element el = (Element) deployServletMappingList.get(j);
			String wsName = el.getChildText("servlet-name", ns);
			if (wsName.equals("UTMXINVBAL")
					|| wsName.equals("UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("UTASSET")) {
				mapCount = mapCount + 1;
			}
		}

		assertEquals(3, mapCount);

		int contextParamCount = 0;
		List deployParamList = top.getChildren("context-param", ns);
		for (int j = 0; j < deployParamList.size(); j++) {
			Element el = (Element) deployParamList.get(j);
			String wsName = el.getChildText("param-name", ns);
			if (wsName.equals("JAXWS_UTMXINVBAL")
					|| wsName.equals("JAXWS_UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("JAXWS_UTASSET")) {
				contextParamCount = contextParamCount + 1;
			}
		}

		assertEquals(3, contextParamCount);
	}

	/**
	 * Expects the three test services as direct webservice-description children of the merged
	 * root.
	 */
	private void processMergedWebServiceXML(Document doc) {
		int count = 0;
		Element top = doc.getRootElement();
		Namespace ns = top.getNamespace();

		// deploy
		List deployList = top.getChildren("webservice-description", ns);
		for (int j = 0; j < deployList.size(); j++) {
			Element el = (Element) deployList.get(j);
			String wsName = el.getChildText("webservice-description-name", ns);
			if (wsName.equals("UTMXINVBAL")
					|| wsName.equals("UTEXTSYS1_MXCOAInterface")
					|| wsName.equals("UTASSET")) {
				count = count + 1;
			}
		}

		assertEquals(3, count);
	}

	/**
	 * Copies the stream in 4096-byte chunks into memory and closes it through the buffered
	 * wrapper; an empty stream gives a zero-length array.
	 */
	protected byte[] readFileFromStream(InputStream is) throws Exception {
		BufferedInputStream inputStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;

		try {
			inputStream = new BufferedInputStream(is);
			while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, len);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}

		}
		return baos.toByteArray();
	}

	// Delete operation
	@Test
	public void deleteJAXWSWebService() {
		// send the deletewebservice test record
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}

			// After the delete record is processed, any leftover deplmodule.dar is removed, and
			// the delete must succeed; if the file is absent, nothing is asserted.
			ActionsUtil.load(ActionsUtil.getProperty("deletewebservice"));
			String depModuleDir = MicUtil.getMeaGlobalDir() + File.separator + "jaxws";
			File file = new File(depModuleDir + File.separator + "deplmodule.dar");

			if (file.exists()) {
				boolean result = file.delete();
				assertEquals(true, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	@Test
	public void changePropBack() {
		// load the changepropback test data and send for validation
		// bypass test if MT is enabled
		MboRemote mbo = AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("changepropback"));
		try {
			if (MXServer.isMTEnabled()) {
				return;
			}
			MboSetRemote valueSet = mbo.getMboSet("MAXPROPVALUE");
			AssertionsUtil.assertMboSetCountEquals(mbo, "MAXPROPVALUE", 1);

			// assert new value
			MboRemote value = valueSet.moveFirst();
			// Restores propvalue "0", reloads MAXPROP and resets the deployer again, undoing
			// changeProp1.
			AssertionsUtil.assertMboAttrEquals(value, "propvalue", "0");

			MXServer.getMXServer().reloadMaximoCache("MAXPROP", true);
			WSRegistryCache.getInstance().resetServerDeployer();
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

}
