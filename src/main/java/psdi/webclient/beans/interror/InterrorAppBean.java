/*
 * Drives the integration error list and its actions. At startup it narrows the list to records
 * that are not deleted and are not in the EXTRACT status. Save and refresh requery this list while
 * keeping its page position, and also refresh the extract-errors table bean. Delete and process
 * actions run as long operations. Delete first raises a confirmation message, then runs processAll
 * or processSelected with true on a later call; processing passes false. Once the long operation
 * completes, each action calls REFRESH.
 */
package psdi.webclient.beans.interror;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.iface.app.interror.MaxIntErrorRemote;
import psdi.iface.app.interror.MaxIntErrorSetRemote;
import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class InterrorAppBean extends AppBean {
	public void initializeApp() throws MXException, RemoteException {
		DataBean appBean = app.getAppBean();
		MboSetRemote set = appBean.getMboSet();
		// Only row 0 is used, as a handle to the translator; if the set returns no row, the where
		// clause is left unchanged.
		Mbo mbo = (Mbo) set.getMbo(0);
		if (mbo != null) {
			// Fetches the external value of the internal EXTRACT status, so the filter still works
			// if that synonym is renamed.
			String status = mbo.getTranslator().toExternalDefaultValue("INTERRORSTATUS", "EXTRACT", null, null);
			// The value is escaped for SQL; an external value EXTRACT yields (deleteflag=0) and
			// (status != 'EXTRACT').
			String newAppWhere = "(deleteflag=0) and (status != '" + SqlFormat.getSQLString(status) + "')";
			// An existing where clause is ANDed on, unless it is empty or is just deleteflag=0,
			// which the new clause already covers.
			if (appWhere != null && !appWhere.isEmpty() && !appWhere.equalsIgnoreCase("deleteflag=0"))
				newAppWhere += " and " + appWhere;
			appBean.setAppWhere(newAppWhere);
			// reset() requeries with the new where clause before the parent initialization runs.
			appBean.reset();
		}
		super.initializeApp();
	}
	
    /**
     * Accepts any row index without checking it and always reports success; resetErrorList relies
     * on this to restore the page.
     */
    public boolean setPageStartIndex(int nRow)
    {
    	startrow = nRow;
    	return true;
    }
    
    /**
     * The page start is saved before reset() and written back afterwards, so the list keeps its
     * page position across the requery.
     */
    public int resetErrorList() throws MXException, RemoteException {
		int listStartRow = getPageStartIndex();
		reset();
		setPageStartIndex(listStartRow);
		return 1;
	}
	
    public int SAVE() throws MXException, RemoteException {
		int retValue = super.SAVE();
		resetErrorList();
		fireStructureChangedEvent();
		fireDataChangedEvent();
		
		// The bean under this id must be an ExtractErrorsBean, otherwise the cast fails after this
		// list has already been saved.
		ExtractErrorsBean extractBean = (ExtractErrorsBean) app.getDataBean("select_error_extract_table");
		extractBean.save();
		extractBean.resetExtractList();
		extractBean.fireStructureChangedEvent();
		extractBean.fireDataChangedEvent();
		return retValue;
	}    
    
	public int REFRESH() throws MXException, RemoteException {
		resetErrorList();
		fireStructureChangedEvent();
		fireDataChangedEvent();
		
		ExtractErrorsBean extractBean = (ExtractErrorsBean) app.getDataBean("select_error_extract_table");
		extractBean.resetExtractList();
		extractBean.fireStructureChangedEvent();
		extractBean.fireDataChangedEvent();

		return 1;
	}

	/**
	 * Only checks that rows exist and that some are selected; nothing is changed before returning
	 * 2.
	 */
	public int STATUS() throws MXException, RemoteException {
		if (app.getAppBean().isEmpty())
			throw new MXApplicationException("jspmessages", "table_noselectedrows");
		Vector selected = app.getAppBean().getSelection();
		if (selected.size() == 0)
			throw new MXApplicationException("jspmessages", "table_noselectedrows");

		return 2;
	}

	public int DELETEALL() throws MXException, RemoteException {
		WebClientEvent event = clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		
		//set msgRet == -1 if action already called
		if(msgRet < 0 && !clientSession.hasLongOpStarted()){
			// First pass, with no reply and no long operation running: check the e-signature,
			// refresh, and confirm that rows exist.
			this.checkESigAuthenticated("DELETEALL");
			resetErrorList();
			if (app.getAppBean().isEmpty())
				throw new MXApplicationException("jspmessages", "table_noselectedrows");
			// Throwing ends this call with a confirmation prompt. Deletion runs only on a later
			// call where the reply is 2 and runLongOp succeeds, or where a long operation is still
			// running and not complete.
			throw new psdi.util.MXApplicationException("iface", "ProceedDeleteAll");
		} else 
			if (((msgRet == 2) && (clientSession.runLongOp(this, "DELETEALL")) || 
				(msgRet != 2) && clientSession.hasLongOpStarted() && 
					(!clientSession.hasLongOpCompleted()))){
				((MaxIntErrorSetRemote) app.getAppBean().getMboSet()).processAll(true);
			}
		
		// Both branches return 1; only completion of the long operation triggers a refresh of both
		// lists.
		if (app.getWebClientSession().hasLongOpCompleted()){
			REFRESH();																					
			return 1;
		} else {
			return 1;
		}
	}

	public int DELETE() throws MXException, RemoteException {
		// The selection is captured before any checks so that the same rows are passed to
		// processSelected on the later call.
		Vector selected = app.getAppBean().getSelection();
		WebClientEvent event = clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		
		//set msgRet == -1 if action already called
		if(msgRet < 0 && !clientSession.hasLongOpStarted()){
			this.checkESigAuthenticated("DELETE");
			if (app.getAppBean().isEmpty())
				throw new MXApplicationException("jspmessages", "table_noselectedrows");
			if (selected.size() == 0)
				throw new MXApplicationException("jspmessages", "table_noselectedrows");
			throw new psdi.util.MXApplicationException("iface", "ProceedDelete");
		} else {		
			// The condition matches DELETEALL; the true argument marks a delete, whereas
			// PROCESSSEL passes false for the same selection.
			if (((msgRet == 2) && (clientSession.runLongOp(this, "DELETE")) || 
				(msgRet != 2) && clientSession.hasLongOpStarted() && 
					(!clientSession.hasLongOpCompleted()))){
				((MaxIntErrorSetRemote) app.getAppBean().getMboSet()).processSelected(selected, true);
			}
		}
		
		if (app.getWebClientSession().hasLongOpCompleted()){
			REFRESH();																					
			return 1;
		} else {
			return 1;
		}
	}
	
	public int PROCESSALL() throws MXException, RemoteException { 
		// The completion check comes first, so the call made after the long operation finishes
		// only refreshes and skips the checks.
		if (app.getWebClientSession().hasLongOpCompleted())
		{
			REFRESH();
			return 1;
		}
		if (app.getAppBean().isEmpty())
			throw new MXApplicationException("jspmessages", "table_noselectedrows");
		this.checkESigAuthenticated("PROCESSALL");
		// The list is requeried only before the long operation starts, so repeated calls during
		// the run do not reset it.
		if (!app.getWebClientSession().hasLongOpStarted()) resetErrorList();
		if (app.getWebClientSession().runLongOp(this, "PROCESSALL")) 
		{
			((MaxIntErrorSetRemote) app.getAppBean().getMboSet()).processAll(false);
		}
		return 1;
	}

	public int PROCESSSEL() throws MXException, RemoteException {
		if (app.getWebClientSession().hasLongOpCompleted())
		{
			REFRESH();
			return 1;
		}
		if (app.getAppBean().isEmpty())
			throw new MXApplicationException("jspmessages", "table_noselectedrows");
		Vector selected = app.getAppBean().getSelection();
		// Unlike PROCESSALL, this requires a selection and does not reset the list before the run.
		if (selected.size() == 0) 
			throw new MXApplicationException("jspmessages", "table_noselectedrows");
		this.checkESigAuthenticated("PROCESSSEL");
		if (app.getWebClientSession().runLongOp(this, "PROCESSSEL")) {
			((MaxIntErrorSetRemote) app.getAppBean().getMboSet()).processSelected(selected, false);
		}
		return 1;
	}

	public int detail() throws MXException, RemoteException {
		// The row comes from the clicked event and becomes current before the status is read, so
		// getMbo() refers to that row.
		int row = getRowIndexFromEvent(clientSession.getCurrentEvent());
		setCurrentRow(row);
		fireDataChangedEvent();
		// The stored status is mapped to its internal value; for HOLD, canContinue is called and
		// its result is ignored, and the details event is sent in every case.
		if (MicUtil.getInternalValueList("INTERRORSTATUS", getMbo().getString("status")).equals("HOLD")) {
			((MaxIntErrorRemote) getMbo()).canContinue();
		}
		WebClientRuntime.sendEvent(new WebClientEvent("details", app.getCurrentPageId(), null,
			clientSession));
		return 1;
	}
}
