/*
 * Decides whether each outbound general-ledger record should be sent, judging it by the table of
 * the record that owns it. checkBusinessRules returns PROCESS or SKIP from table-specific rules
 * covering cost info, receipt status, inventory transaction type, issue type and labor approval;
 * any table not listed here is processed. Receipt statuses are mapped to internal values through
 * getInternalReceiptStatus before they are compared.
 */
package psdi.iface.app.gl;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.mic.MicSetOut;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MoutGLProcess extends MicSetOut 
{

	/**
	 * Holds the uppercase owner table name from the latest checkBusinessRules call; it is
	 * overwritten on every call.
	 */
	private String inputTable;

	public MoutGLProcess() throws MXException, RemoteException 
	{
	}

	// Returns PROCESS to process the outbound record, SKIP to skip it
	public int checkBusinessRules(MboRemote mbo, MosDetailInfo mosDetInfo,Map<String, Object> ovrdColValueMap) throws MXException,
			RemoteException 
	{

		INTEGRATIONLOGGER.debug("Entering checkBusinessRules ");
		MboRemote parentMbo = mbo.getOwner();
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("Primary Mbo is " + parentMbo);

		// The owner is used because mbo is the outbound data row and the rules depend on the
		// source transaction it belongs to.
		inputTable = parentMbo.getName().toUpperCase();

		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("table is " + inputTable);

		// Receipt rows with costinfo false are skipped. Material receipts are sent only on insert.
		// A service receipt insert or update that matches none of the branches below falls through
		// and is processed.
		if (inputTable.equals("SERVRECTRANS") || inputTable.equals("MATRECTRANS")) {
			if (!parentMbo.getBoolean("COSTINFO")) {
				// Do not Process any MoutData for SRV/MatRecTrans Record with costinfo = N (costinfo = false)
				return SKIP;
			} else {
				if (inputTable.equals("MATRECTRANS")) {
					if (isActionInsert(mbo))
						return PROCESS;
					else
						return SKIP;
				} else if (inputTable.equals("SERVRECTRANS")) {
					String receiptInternalStatus = getInternalReceiptStatus(parentMbo.getString("STATUS"));
					if (isActionInsert(mbo)) {
						if (receiptInternalStatus.equals("COMP"))
							return PROCESS;
						else
							return SKIP;
					} else if (isActionUpdate(mbo)) {
						// An update is sent only when the status moves into COMP. For example,
						// WAPPR→COMP is processed, while COMP→COMP is skipped because it was
						// already sent, and WAPPR→WASSET is skipped.
						String prevStatus = parentMbo.getMboInitialValue("STATUS").toString();
						String prevInternalStatus = getInternalReceiptStatus(prevStatus);
						if ((prevStatus != null && !prevStatus.equals("")
								&& prevInternalStatus.equals("COMP"))
								|| !receiptInternalStatus.equals("COMP"))
							return SKIP;
						else
							return PROCESS;
					}
				}
			}
		}
		// Inventory transactions are sent only when their TRANSTYPE, translated to its internal
		// ITTYPE value, is one of the eight adjustment types listed below; every other type is
		// skipped.
		if (inputTable.equals("INVTRANS")) {
			String extInvTransType = parentMbo.getString("TRANSTYPE");
			String intInvTransType = MXServer
				.getMXServer()
				.getMaximoDD()
				.getTranslator()
				.toInternalString("ITTYPE",
					extInvTransType);

			if (!intInvTransType.equals("AVGCSTADJ")
				&& !intInvTransType.equals("CAPCSTADJ")
				&& !intInvTransType.equals("CURBALADJ")
				&& !intInvTransType.equals("KITCOSTVAR")
				&& !intInvTransType.equals("RECBALADJ")
				&& !intInvTransType.equals("STDCSTADJ")
				&& !intInvTransType.equals("STDRECADJ")
				&& !intInvTransType.equals("PCOUNTADJ"))
				return SKIP;
	
		} else if (inputTable.equals("MATUSETRANS")) {
			if (INTEGRATIONLOGGER.isDebugEnabled())
				INTEGRATIONLOGGER.debug("ISSUETYPE:" + parentMbo.getString("ISSUETYPE"));
			// only take ISSUE and RETURN records
			if (mbo.getString("sourcembo").equalsIgnoreCase("") || mbo.isNull("sourcembo")){
				INTEGRATIONLOGGER.debug("Returning back from checkBusinessRules() due to sourcembo being null");
				return SKIP;
			}else if (isValueEQ("ISSUETYP","INVOICE",parentMbo.getString("ISSUETYPE"))){
				INTEGRATIONLOGGER.debug("Returning back from checkBusinessRules() due to ISSUETYPE = INVOICE.");
				return SKIP;
			}else if (!parentMbo.isNull("PONUM")){
				INTEGRATIONLOGGER.debug("Returning back from checkBusinessRules() due to PONUM is present meaning it is Direct Issue.");
				return SKIP; // skip direct issues
			}else if (isActionUpdate(mbo)){
				if ( isValueEQ("ISSUETYP","ISSUE",parentMbo.getString("ISSUETYPE")) &&  parentMbo.isModified("QTYRETURNED")){
					if (INTEGRATIONLOGGER.isDebugEnabled())
					INTEGRATIONLOGGER.debug("Returning back from checkBusinessRules() due to a RETURN record has already been sent.");
					return SKIP;
				}
			}

		} else if (inputTable.equals("LABTRANS"))
		{
			String prevAppr = parentMbo.getMboInitialValue("GENAPPRSERVRECEIPT").asString();
			if (INTEGRATIONLOGGER.isDebugEnabled())
			{
				INTEGRATIONLOGGER.debug("prev GENAPPRSERVRECEIPT is:" + parentMbo.getMboInitialValue("GENAPPRSERVRECEIPT").asString());
				INTEGRATIONLOGGER.debug("present GENAPPRSERVRECEIPT is:" + parentMbo.getBoolean("GENAPPRSERVRECEIPT"));
			}
			// Labor is sent only on the change into approval. GENAPPRSERVRECEIPT must be true now
			// and must have been blank or false before, so a row that was already approved is not
			// sent again.
			if ( (prevAppr != null && !prevAppr.equals("") && parentMbo.getMboInitialValue("GENAPPRSERVRECEIPT").asBoolean()) 
				|| !parentMbo.getBoolean("GENAPPRSERVRECEIPT"))
			{
				INTEGRATIONLOGGER.debug("Returning back from checkBusinessRules() due to this Labor Transaction is not approved meaning GENAPPRSERVRECEIPT is not YES");
				return SKIP;
			}else
			{
				return PROCESS;
			}
		}
		INTEGRATIONLOGGER.debug("Leaving checkBusinessRules(inputTable)");
		return PROCESS;
	}
	public String getInternalReceiptStatus(String receiptStatus) throws MXException, RemoteException
	{
		// A null or empty status maps to "" without a lookup, so callers can compare against
		// "COMP" without checking for null.
		if (receiptStatus != null && !receiptStatus.equals(""))
			return getTranslator().toInternalString("RECEIPTSTATUS", receiptStatus);
		else
			return "";
	}
}
