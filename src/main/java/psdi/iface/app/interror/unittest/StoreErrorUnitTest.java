/*
 * Walks the integration error store through its lifecycle in chains linked by @Depends. storeError
 * hands a duplicate-key failure and the asset payload to MessageErrorHandler. processBefore and
 * checkDeleteFlag inspect the resulting MAXINTERROR row, and processAfter reprocesses it with
 * swapped data. cleanup then reports a successful redelivery, and afterCleanup expects the row to
 * be gone. Every test keys on message id 123456789 and shares state only through the database, so
 * the dependency chains decide what each test can rely on.
 */
package psdi.iface.app.interror.unittest;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.junit.Assert;
import org.junit.Test;

import psdi.iface.app.interror.MaxIntErrorMsg;
import psdi.iface.jms.JMSData;
import psdi.iface.jms.MessageErrorHandler;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.StructureData;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.unittest.ActionsUtil;
import psdi.unittest.AssertionsUtil;
import psdi.unittest.Depends;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class StoreErrorUnitTest {

	@Test
	public void storeError() {

		byte[] data;
		Map<String, String> msgProperties = new HashMap<String, String>();

		try {

			data = ActionsUtil.getTestDataAsBytes(ActionsUtil.getProperty("addasset"));

			msgProperties.put("deliverycount", "0");
			msgProperties.put("MEAMessageID", "123456789");
			msgProperties.put("deliverycount", "0");
			msgProperties.put("destjndiname", "jms/maximo/int/queues/sqin");
			msgProperties.put("SENDER", "EXTSYS1");
			msgProperties.put("INTERFACE", "MXASSETInterface");

			String[] params = { "ASSET" };
			// The exception is built but never thrown; handleError receives it as the failure to
			// record against this message.
			MXApplicationException t = new MXApplicationException("system", "duplicatekey", params);

			try {
				// The payload goes through the current integration context, so the context must
				// exist before setProperty and is destroyed in finally.
				IntegrationContext.createCurrentContext();

				// store data error
				StructureData struc = new StructureData(data);
				// processBefore later expects this payload in the errordata column of the stored
				// message row.
				IntegrationContext.getCurrentContext().setProperty("erdata", struc);

				MessageErrorHandler msg = new MessageErrorHandler("jms/maximo/int/queues/sqin");
				msg.handleError(t, msgProperties);

			} finally {
				IntegrationContext.destroyCurrentContext();
			}

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}

	@Test
	@Depends("storeError")
	public void processBefore() throws RemoteException, MXException {

		try {

			MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXINTERROR", ActionsUtil.getUserInfo());
			msr.setWhere("messageid='123456789'");
			MboRemote errorMbo = msr.moveFirst();

			Assert.assertNotNull("Error record is missing ", errorMbo);

			MboSetRemote msgSet = errorMbo.getMboSet("MAXINTERRORMSG");
			MboRemote msgMbo = msgSet.moveFirst();

			Assert.assertNotNull("Error message record is missing ", msgMbo);
			// Right after storeError the message row is expected to have this msgid, with the
			// payload only in errordata and intmsgdata and intmsglength empty.
			AssertionsUtil.assertMboAttrEquals(msgMbo, "msgid", "BMXAA4129E");
			AssertionsUtil.assertMboAttrNull(msgMbo, "intmsgdata");
			AssertionsUtil.assertMboAttrNull(msgMbo, "intmsglength");

			// test that the BO data is set correctly
			String errorData = msgMbo.getString("errordata");
			Document doc = XMLUtils.convertBytesToDocument(errorData.getBytes());
			Assert.assertEquals(doc.getRootElement().getName(), "SyncMXASSET");

			// set the new data
			byte[] byteData = ActionsUtil.getTestDataAsBytes(ActionsUtil.getProperty("updateasset"));
			// The stored payload is swapped for the updateasset data before reprocessing;
			// processAfter relies on this change being visible.
			msgMbo.setValue("errordata", new String(byteData, "UTF-8"), 11L);

			// If process throws, the fault must be an MXApplicationException with group iface and
			// key reprocess. If it doesn't throw, the test still passes.
			try {
				((MaxIntErrorMsg) msgMbo).process();
			} catch (Exception e) {
				AssertionsUtil.assertFault(e, "psdi.util.MXApplicationException", "iface", "reprocess", true);
			}

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}

	@Test
	@Depends("processBefore")
	public void processAfter() throws RemoteException, MXException {

		try {

			MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXINTERROR", ActionsUtil.getUserInfo());
			msr.setWhere("messageid='123456789'");
			MboRemote errorMbo = msr.moveFirst();

			Assert.assertNotNull("Error record is missing ", errorMbo);

			MboSetRemote msgSet = errorMbo.getMboSet("MAXINTERRORMSG");
			MboRemote msgMbo = msgSet.moveFirst();

			Assert.assertNotNull("Error message record is missing ", msgMbo);
			// These expectations describe the row as processBefore left it: a new msgid and the
			// updateasset payload, whose root must be UpdateMXASSET.
			AssertionsUtil.assertMboAttrEquals(msgMbo, "msgid", "BMXAA5996E");
			AssertionsUtil.assertMboAttrNull(msgMbo, "intmsgdata");
			AssertionsUtil.assertMboAttrNull(msgMbo, "intmsglength");

			// test that the BO data is set correctly
			String errorData = msgMbo.getString("errordata");
			Document doc = XMLUtils.convertBytesToDocument(errorData.getBytes());
			Assert.assertEquals(doc.getRootElement().getName(), "UpdateMXASSET");

			// set the new data
			byte[] byteData = ActionsUtil.getTestDataAsBytes(ActionsUtil.getProperty("addasset"));
			// The original addasset payload is put back and reprocessed, and this time any
			// exception fails the test.
			msgMbo.setValue("errordata", new String(byteData, "UTF-8"), 11L);
			((MaxIntErrorMsg) msgMbo).process();
			// The change is saved through the set that loaded the row, so it persists for later
			// reads.
			msr.save();

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}

	@Test
	@Depends("storeError")
	public void checkDeleteFlag() throws RemoteException, MXException {

		try {

			MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXINTERROR", ActionsUtil.getUserInfo());
			msr.setWhere("messageid='123456789'");
			MboRemote errorMbo = msr.moveFirst();

			Assert.assertNotNull("Error record is missing ", errorMbo);
			// Expects deleteflag to be 2 on the record that storeError created.
			AssertionsUtil.assertMboAttrEquals(errorMbo, "deleteflag", new Long(2));

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}

	@Test
	@Depends("storeError")
	public void cleanup() throws RemoteException, MXException {

		byte[] data;
		Map<String, String> msgProperties = new HashMap<String, String>();

		try {

			data = ActionsUtil.getTestDataAsBytes(ActionsUtil.getProperty("addasset"));

			// The message is marked as redelivered and carries the same id, so success is reported
			// for the stored error.
			msgProperties.put("redelivered", "1");
			msgProperties.put("MEAMessageID", "123456789");
			msgProperties.put("destjndiname", "jms/maximo/int/queues/sqin");
			msgProperties.put("SENDER", "EXTSYS1");
			msgProperties.put("INTERFACE", "MXASSETInterface");

			JMSData jmsData = new JMSData(data, msgProperties);
			MessageErrorHandler msg = new MessageErrorHandler("jms/maximo/int/queues/sqin");
			// afterCleanup expects no MAXINTERROR row with this id once success has been reported.
			msg.success(jmsData);

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}

	@Test
	@Depends("cleanup")
	public void afterCleanup() throws RemoteException, MXException {

		try {

			MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXINTERROR", ActionsUtil.getUserInfo());
			msr.setWhere("messageid='123456789'");
			// An empty set means no error row is left for the message id.
			Assert.assertTrue(msr.isEmpty());

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}
}
