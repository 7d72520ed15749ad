/*
 * Runs the selected record's error extract as a long operation and opens a download link to the
 * resulting file. It also deletes the selected record as a long operation and reloads the list.
 * Each long-operation method can be entered more than once: the row is taken from the triggering
 * event only before the operation starts, and the work runs only when runLongOp returns true.
 */
package psdi.webclient.beans.interror;

import java.rmi.RemoteException;

import psdi.iface.app.interror.MaxIntErrorExtractRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class ExtractErrorsBean extends DataBean
{
	 /**
	  * Captured only before the long operation starts and read on a later pass, so it must outlive
	  * a single call; null outside an extract.
	  */
	 String baseUrl = null;

    public ExtractErrorsBean()
    {
    }

    public int extracterrors() throws MXException, java.rmi.RemoteException
    {
        if(!app.getWebClientSession().hasLongOpStarted())
        {
        	baseUrl = WebClientRuntime.getMaximoRequestContextURL(clientSession.getRequest());
            WebClientEvent event = app.getWebClientSession().getCurrentEvent();
            int row = getRowIndexFromEvent(event);
            setCurrentRow(row);
        }
        if(app.getWebClientSession().runLongOp(this, "extracterrors"))
        {
            // The extract runs on the row selected on the first pass, and the file name it returns
            // becomes the last part of the URL.
            String fileName = ((MaxIntErrorExtractRemote)getMbo()).extracterrors();           
            
            String type = getMbo().getString("fileformat").toLowerCase();
            String extSysName = getMbo().getString("extsysname");
            
            // Download link for the extracted file, tied to the current UI session
            String url = baseUrl + "/intdownload/" + "errorextract" + "/" + extSysName + "/"+type+"files/" + fileName + "?" + app.getWebClientSession().getUISessionUrlParameter();
            clientSession.getCurrentApp().openURL(url, true);
        }
        if(app.getWebClientSession().hasLongOpCompleted())
        {
        	// Cleared once the operation finishes, so the next extract captures a fresh URL.
        	baseUrl = null;
        }
        return 2;
    }

    @Override
    public void delete()
        throws MXException, RemoteException
    {
        if(!app.getWebClientSession().hasLongOpStarted())
        {
            WebClientEvent event = app.getWebClientSession().getCurrentEvent();
            int row = getRowIndexFromEvent(event);
            setCurrentRow(row);
        }
        if(app.getWebClientSession().runLongOp(this, "delete"))
        {
            super.delete();
        }
        if(app.getWebClientSession().hasLongOpCompleted())
        {          
        }
    }

    public int resetExtractList() throws MXException, java.rmi.RemoteException
    {
        // Reset can move the list back to its first page, so the page start is saved first and
        // restored afterward.
        int listStartRow = getPageStartIndex();
        reset();
        setPageStartIndex(listStartRow);
        return 1;
    }

    public boolean setPageStartIndex(int nRow)
    {
        // Writes the inherited page start directly and always reports success.
        startrow = nRow;
        return true;
    }

}
