/*
 * Dialog bean for creating interface tables from rows the user selects. initialize fills the
 * MAXIFACETBDATA set from the parent record. createconfirm checks the selection, endpoints and
 * alias conflicts, and returns 2 only when every check passes. confirmok runs table creation as a
 * long operation and then execute saves and refreshes the application bean. When the long
 * operation completes, it closes the dialog and shows a completion message unless the "errored"
 * flag was set.
 */
package psdi.webclient.beans.extsystem;

import java.rmi.RemoteException;

import psdi.iface.app.extsystem.MaxIfaceTbData;
import psdi.iface.app.extsystem.MaxIfaceTbDataSet;
import psdi.iface.app.extsystem.MaxIfaceTbDataSetRemote;
import psdi.iface.mic.InterTablesCache;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class CreateIntTabDialogBean extends DataBean
{

    public CreateIntTabDialogBean()
    {
    }

    protected void initialize()
        throws MXException, RemoteException
    {
        try
        {
            // The rows are built from the parent bean's current record by populateMboSet.
            MaxIfaceTbDataSetRemote maxIfaceTbDataSet = (MaxIfaceTbDataSetRemote)parent.getMbo().getMboSet("MAXIFACETBDATA");
            maxIfaceTbDataSet.populateMboSet(parent.getMbo());
        }
        catch(Exception ee)
        {
            // MXExceptions pass through unchanged; any other failure is wrapped as
            // "ifacetblistcrerr".
            if(ee instanceof MXException)
                throw (MXException)ee;
            else
                throw new MXApplicationException("iface", "ifacetblistcrerr", ee);
        }
        finally
        {
            // super.initialize runs in the finally block, so the bean is initialised even when
            // population fails; the exception still propagates afterwards.
            super.initialize();
        }
        return;
    }

    public int createconfirm()
        throws MXException, RemoteException
    {
        int returnValue = 1;
        String aliasConflictString = null;
        // A dialog with no current row cannot be confirmed.
        if(getMbo() == null)
            throw new MXApplicationException("iface", "createlistforinttab");
        MboSetRemote maxIfaceTbDataMboSet = getMbo().getThisMboSet();
        MboRemote maxIfaceTbDataMbo = null;
        boolean interfaceSelected = false;
        // Walks the set by index until getMbo returns null, so every row is visited.
        for(int xx = 0; (maxIfaceTbDataMbo = maxIfaceTbDataMboSet.getMbo(xx)) != null; xx++)
            if(maxIfaceTbDataMbo.isSelected())
            {
                interfaceSelected = true;
                String endPointName = maxIfaceTbDataMbo.getString("endpointname");
                // Each selected row must name an endpoint that passes validateEndPoint; the first
                // row that fails throws at once.
                if(endPointName == null || endPointName.length() <= 0)
                    throw new MXApplicationException("iface", "selectendptforinttab");
                if(!((MaxIfaceTbData)maxIfaceTbDataMbo).validateEndPoint(endPointName))
                    throw new MXApplicationException("iface", "selectendptofinttabtype");
                String ifaceTbName = maxIfaceTbDataMbo.getString("ifacetbname");
                String mosName = InterTablesCache.getInstance().getMosNameForTable(ifaceTbName);
                // Alias conflicts are collected over all selected rows before failing, e.g. tables
                // A on structure X and B on Y give the parameter "A:X, B:Y".
                if(ObjectStructureCache.getInstance().getMosInfo(mosName).hasAliasConflict())
                    if(aliasConflictString == null)
                        aliasConflictString = ifaceTbName + ":" + mosName;
                    else
                        aliasConflictString = aliasConflictString + ", " + ifaceTbName + ":" + mosName;
            }

        // Fails when no row was selected, even if the set has rows.
        if(!interfaceSelected)
            throw new MXApplicationException("iface", "selectifaceforinttab");
        if(aliasConflictString != null)
        {
            String params[] = {
                aliasConflictString
            };
            throw new MXApplicationException("iface", "inttabaliasconflictonmos", params);
        } else
        {
            // 2 is returned only after all selected rows passed endpoint checks and no conflict
            // was found.
            returnValue = 2;
            return returnValue;
        }
    }

    public int execute()
        throws MXException, RemoteException
    {
        super.save();
        DataBean appBean = app.getAppBean();
        // The row index is taken before reset and reapplied after it, so the application bean
        // returns to the same position.
        int row = appBean.getCurrentRow();
        appBean.reset();
        appBean.setCurrentRow(row);
        return 1;
    }

    public int confirmok()
        throws MXException, RemoteException
    {
        // The row comes from the triggering event only before the long operation starts; later
        // calls keep the row already set.
        if(!app.getWebClientSession().hasLongOpStarted())
        {
            WebClientEvent event = app.getWebClientSession().getCurrentEvent();
            int row = getRowIndexFromEvent(event);
            setCurrentRow(row);
        }
        // The body runs only when runLongOp returns true; an MXException there is shown and
        // recorded as "errored" so the completion step skips the success message.
        if(app.getWebClientSession().runLongOp(this, "confirmok"))
            try
            {
                MaxIfaceTbDataSet maxIfaceTbDataSet = (MaxIfaceTbDataSet)getMbo().getThisMboSet();
                maxIfaceTbDataSet.createTable();
                execute();
            }
            catch(MXException e)
            {
                app.put("errored", "1");
                app.getWebClientSession().showMessageBox(e);
            }
        if(app.getWebClientSession().hasLongOpCompleted())
        {
            WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
            // The condition reduces to "errored" not being "1"; the flag is then removed so the
            // next run starts clear.
            if(app.get("errored") == null || app.get("errored") != null && !((String)app.get("errored")).equals("1"))
                app.getWebClientSession().showMessageBox(clientSession.getCurrentEvent(), "iface", "inttbcomplete", null);
            if(app.get("errored") != null)
                app.remove("errored");
        }
        return 1;
    }
}
