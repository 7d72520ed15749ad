/*
 * Tracks one inbound message and then checks what the tracker stored. trackMessage builds message
 * properties with tracking and message storing switched on, and passes the asset test payload to
 * the tracker. checkTracking depends on it and reads the MAXINTMSGTRK row back by the shared id
 * 123456789. It checks the mode, interface, status, the stored XML root and the first detail row.
 * The two tests share state only through the database.
 */
package psdi.iface.app.interror.unittest;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.junit.Assert;
import org.junit.Test;

import psdi.iface.app.intmsgtrk.MaxIntMsgTrk;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.unittest.ActionsUtil;
import psdi.unittest.AssertionsUtil;
import psdi.unittest.Depends;
import psdi.util.MXException;

public class MessageTrackingUnitTest {

	@Test
	public void trackMessage() {

		byte[] data;
		Map<String, String> msgProperties = new HashMap<String, String>();

		try {
			data = ActionsUtil.getTestDataAsBytes(ActionsUtil.getProperty("addasset"));

			msgProperties.put("deliverycount", "0");
			// checkTracking finds the record by meamsgid, so this id must match the one in its
			// where clause.
			msgProperties.put("MEAMessageID", "123456789");
			msgProperties.put("deliverycount", "0");
			msgProperties.put("destjndiname", "jms/maximo/int/queues/sqin");
			msgProperties.put("SENDER", "EXTSYS1");
			msgProperties.put("INTERFACE", "MXASSETInterface");
			msgProperties.put("interfacetype", "MAXIMO");
			msgProperties.put("MSG_TRK_EXTSYS", "EXTSYS1");
			msgProperties.put("MSG_TRK_ENABLED", "1");
			msgProperties.put("MSG_TRK_STORE_MSG", "1");
			// checkTracking later expects MSG_OP_MODE back as integrationmode, INTERFACE as
			// ifacename and msgstatus as status.
			msgProperties.put("msgoperation", "Sync");
			msgProperties.put("MSG_OP_MODE", "MXJMS");
			msgProperties.put("msgstatus", "RECEIVED");

			try {
				MsgTrackerFactory.getMsgTracker().trackMessage(msgProperties, data);
			} finally {
				// Runs in finally so the context is torn down even when trackMessage throws, and
				// later tests don't start with it still set.
				IntegrationContext.destroyCurrentContext();
			}
		} catch (Exception e) {
			// Any exception becomes a test failure carrying its message, instead of an error.
			Assert.fail(e.getMessage());
		}

	}

	@Test
	@Depends("trackMessage")
	public void checkTracking() throws RemoteException, MXException {

		try {

			MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXINTMSGTRK", ActionsUtil.getUserInfo());
			msr.setWhere("meamsgid='123456789'");
			MboRemote mbo = msr.moveFirst();

			Assert.assertNotNull("Message Tracking record is missing ", mbo);
			AssertionsUtil.assertMboAttrEquals(mbo, "integrationmode", "MXJMS");
			
			AssertionsUtil.assertMboAttrEquals(mbo, "ifacename", "MXASSETInterface");
			AssertionsUtil.assertMboAttrEquals(mbo, "status", "RECEIVED");

			// test displaying of the tracked message
			((MaxIntMsgTrk) mbo).displayMsg();

			// test that the BO data is set correctly
			String errorData = mbo.getString("origmsg");
			Document doc = XMLUtils.convertBytesToDocument(errorData.getBytes());
			// This holds only if origmsg stored the addasset test data, whose root the test
			// expects to be SyncMXASSET.
			Assert.assertEquals(doc.getRootElement().getName(), "SyncMXASSET");

			// The detail rows come through the MAXINTMSGTRKDTL relationship, and only the first
			// one is checked.
			MboSetRemote msgSet = mbo.getMboSet("MAXINTMSGTRKDTL");
			MboRemote msgMbo = msgSet.moveFirst();

			Assert.assertNotNull("Message Tracking Detail is missing ", msgMbo);
			AssertionsUtil.assertMboAttrEquals(msgMbo, "status", "RECEIVED");

		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

	}

}
