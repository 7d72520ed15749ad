/*
 * Backs a dialog over an integration error message record whose owner carries a status. Both
 * handlers act only when that status maps internally to HOLD, and then stamp the change date and
 * person on the record. One handler stores the edited error text as compressed UTF-8 bytes along
 * with its uncompressed length. The other runs the record's own processing. Each saves the set and
 * refreshes the application bean so the list shows the new state.
 */
package psdi.webclient.beans.interror;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import psdi.iface.app.interror.MaxIntErrorMsgRemote;
import psdi.iface.jms.MessageUtil;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class InterrorDetailsBean extends DataBean
{
    
    protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
    }
    
    
    /* handlers */
    public int noprocess() throws MXException
    {
        try
        {
            MboRemote mbo = getMbo();
            // The owner's status is a display value, so it is mapped through the INTERRORSTATUS
            // domain before the comparison; a translated label would not equal HOLD.
            String status = 
                 MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("INTERRORSTATUS",mbo.getOwner().getString("status"));
            if(!status.equals("HOLD"))
            {
               Object[] params = {mbo.getOwner().getString("status")};              
               // Shows the status as the user sees it, then returns without saving or closing the
               // dialog.
               clientSession.showMessageBox(clientSession.getCurrentEvent(), "iface", "holdstatus", params);
               return 1;
            }

            mbo.setValue("changedate", MXServer.getMXServer().getDate(), 512L);
            // Skips access checks and validation, so the person is recorded even where the field
            // is not editable.
            mbo.setValue("changeby", mbo.getUserInfo().getPersonId(), MboConstants.NOACCESSCHECK|MboConstants.NOVALIDATION);

            try
            {
                // The length comes from the UTF-8 bytes before compression, so the text "é" gives
                // a msglength of 2 while msgdata holds the compressed form.
                byte data[] = this.getString("errordata").getBytes("UTF-8");       
                mbo.setValue("msglength", data.length, MboConstants.NOACCESSCHECK);
                mbo.setValue("msgdata", MessageUtil.compressMessage(data), MboConstants.NOACCESSCHECK);
            }
            catch (UnsupportedEncodingException e)
            {
                // Java platforms are required to support UTF-8, so this branch reports a
                // conversion error that names the encoding.
                String[] params = {"UTF-8"};
                throw new MXApplicationException("iface", "bytetostringerror", params);
            }
            getMbo().getThisMboSet().save();
            ((InterrorAppBean)(app.getAppBean())).REFRESH();
        }
        catch (RemoteException re)
        {
            throw new MXApplicationException("system", "unknownerror");
        }
        // Reached only after the save succeeds; an MXException from the save propagates and leaves
        // the dialog open.
        WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", clientSession.getCurrentPageId(), null, clientSession));
        return 1;
    }

    public int process() throws MXException
    {
        try
        {
            MboRemote mbo = getMbo();
            String status =
                 MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("INTERRORSTATUS",mbo.getOwner().getString("status"));
            if (!status.equals("HOLD"))
            {
                Object[] params = {mbo.getOwner().getString("status")};
                clientSession.showMessageBox(clientSession.getCurrentEvent(), "iface", "holdstatus", params);
                return 1;
            }

            mbo.setValue("changedate", MXServer.getMXServer().getDate(), 512L);
            mbo.setValue("changeby", mbo.getUserInfo().getPersonId(), MboConstants.NOACCESSCHECK|MboConstants.NOVALIDATION);


            ((MaxIntErrorMsgRemote)mbo).process();
            // Saving after processing persists the record's new state along with the change stamp.
            getMbo().getThisMboSet().save();
            WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", clientSession.getCurrentPageId(), null, clientSession));
            ((InterrorAppBean)(app.getAppBean())).REFRESH();
            clientSession.showMessageBox("iface", "ProcessSuccess", null);
        }
        catch (RemoteException re)
        {
            throw new MXApplicationException("system", "unknownerror");
        }
        catch (MXException e)
        {
            // keep the error state of the message even though processing failed
            try
            {
                getMbo().getThisMboSet().save();
                ((InterrorAppBean)(app.getAppBean())).REFRESH();
            }
            catch (RemoteException re)
            {
               throw new MXApplicationException("system", "unknownerror");
            }     
            // Rethrowing after the save lets the user see the processing error while the dialog
            // stays open.
            throw e;
        }
        return 1;
    }


}
