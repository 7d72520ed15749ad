/*
 * Loads object structure definitions from inbound integration messages and adjusts how their
 * column and alias rows are handled. createMboSet keeps one MAXINTOBJCOLS set per parent object
 * name in objMap, so a second block for the same object reuses that set. It sets colsExist on
 * reuse, and checkBusinessRules then answers KEEP_OTHERS. When the mxe.int.checkdupalias property
 * is on, setAdditionalData deletes a stored alias with the same structure and alias name and
 * records that name in deletedAliasSet. afterReplace then skips the base handling for the recorded
 * aliases, and checkBusinessRules answers REPLACE_ALL for alias tables.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import psdi.iface.mic.MicSetIn;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class MaxIntObjectProcess extends MicSetIn
{

    /**
     * Maps a parent's objectname to the MAXINTOBJCOLS set built for it, so later blocks for the
     * same object share one set until cleanup.
     */
    private Map objMap;
    /**
     * Reflects only the latest createMboSet call, which clears it first and sets it only when a
     * cached column set is returned.
     */
    private boolean colsExist;
    /**
     * Alias names removed by setAdditionalData, which afterReplace checks; cleanup does not empty
     * it.
     */
    protected HashSet deletedAliasSet;

    public MaxIntObjectProcess() throws MXException, RemoteException
    {
        super();
        objMap = new HashMap();
        colsExist = false;
        deletedAliasSet = new HashSet();
    }

    public int checkBusinessRules(MboSetRemote mboSet, String tableName) throws MXException, RemoteException
    {
        if (INTEGRATIONLOGGER.isDebugEnabled())
            INTEGRATIONLOGGER.debug("Entering checkBusinessRules " + tableName);
        // Because colsExist comes from the most recent createMboSet, a reused column set keeps its
        // other rows rather than getting the base rule.
        if (tableName.equals("MAXINTOBJCOLS") && colsExist)
            return KEEP_OTHERS;
        // The property is read on every call with false as default, so alias tables get
        // REPLACE_ALL only while it is set.
        if (tableName.equals("MAXINTOBJALIAS") && MicUtil.getBooleanProperty("mxe.int.checkdupalias", false))
            return REPLACE_ALL;
        INTEGRATIONLOGGER.debug("Leaving checkBusinessRules ");
        return super.checkBusinessRules(mboSet, tableName);
    }

    public MboSetRemote createMboSet(boolean primaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable)
        throws MXException, RemoteException
    {
        if (INTEGRATIONLOGGER.isDebugEnabled())
            INTEGRATIONLOGGER.debug("Entering createMboSet " + mdi.getObjectName());
        colsExist = false;
        if (processTable.equalsIgnoreCase("MAXINTOBJCOLS") && parentMbo != null)
        {
            // Example: two MAXINTOBJCOLS blocks under parents whose objectname is ASSET; the first
            // builds and stores a set, the second gets that same set back.
            if (!objMap.isEmpty() && objMap.containsKey(parentMbo.getString("objectname")))
            {
                colsExist = true;
                return (MboSetRemote)objMap.get(parentMbo.getString("objectname"));
            } else
            {
                MboSetRemote colSet = super.createMboSet(primaryMbo, parentMbo, mdi, processTable);
                objMap.put(parentMbo.getString("objectname"), colSet);
                return colSet;
            }
        } else
        {
            return super.createMboSet(primaryMbo, parentMbo, mdi, processTable);
        }
    }

    public void setAdditionalData(MboSetRemote mboSet, String objectName)
        throws MXException, RemoteException
    {
        if (INTEGRATIONLOGGER.isDebugEnabled())
            INTEGRATIONLOGGER.debug("Entering setAdditionalData  " + objectName);
        // HIERARCHYPATH is copied from the message only onto detail rows being added and only when
        // the message carries it.
        if (objectName.equals("MAXINTOBJDETAIL") && mbo.toBeAdded() && 
                struc.isInCurrentData("HIERARCHYPATH"))
            mbo.setValue("HIERARCHYPATH", struc.getCurrentData("HIERARCHYPATH"), 38L);
        if (objectName.equals("MAXINTOBJALIAS") && MicUtil.getBooleanProperty("mxe.int.checkdupalias", false))
        {
            MboSetRemote aliasSet = getMboServer().getMboSet("MAXINTOBJALIAS", getUserInfo());
            SqlFormat sqf = null;
            // For Change or AddChange any row with the same structure and alias name matches; for
            // other actions, including none, the incoming row's own objectid is excluded.
            if (struc.getAction() != null && (struc.getAction().equals("Change") || struc.getAction().equals("AddChange")))
            {
                sqf = new SqlFormat(getUserInfo(), "intobjectname = :1 and aliasname = :2");
                sqf.setObject(1, "MAXINTOBJALIAS", "INTOBJECTNAME", mbo.getString("intobjectname"));
                sqf.setObject(2, "MAXINTOBJALIAS", "ALIASNAME", mbo.getString("aliasname"));
            } else
            {
                sqf = new SqlFormat(getUserInfo(), "intobjectname = :1 and aliasname = :2 and objectid != :3");
                sqf.setObject(1, "MAXINTOBJALIAS", "INTOBJECTNAME", mbo.getString("intobjectname"));
                sqf.setObject(2, "MAXINTOBJALIAS", "ALIASNAME", mbo.getString("aliasname"));
                sqf.setInt(3, mbo.getInt("objectid"));
            }
            aliasSet.setWhere(sqf.format());
            // Only the first matching row is deleted, even if the where clause matches more.
            MboRemote originalMbo = aliasSet.getMbo(0);
            if (originalMbo != null)
            {
                originalMbo.delete(MboConstants.NOACCESSCHECK);
                deletedAliasSet.add(mbo.getString("aliasname"));
                // Saving the alias set's own transaction commits the delete right away, before the
                // base setAdditionalData runs.
                aliasSet.getMXTransaction().save();
            }
            aliasSet.close();
        }
        super.setAdditionalData(mboSet, objectName);
        if (INTEGRATIONLOGGER.isDebugEnabled())
            INTEGRATIONLOGGER.debug("Leaving setAdditionalData  " + objectName);
    }

    public void cleanup()
        throws MXException, RemoteException
    {
        super.cleanup();
        // Emptying the cache keeps column sets from one message from being reused in the next.
        objMap.clear();
        colsExist = false;
    }

    public void afterReplace(MboRemote child)
        throws MXException, RemoteException
    {
        // The base afterReplace is skipped only when all three hold: the child is an alias, its
        // name was deleted earlier, and the property is on.
        if (!child.getName().equals("MAXINTOBJALIAS") || !deletedAliasSet.contains(child.getString("aliasname")) || !MicUtil.getBooleanProperty("mxe.int.checkdupalias", false))
            super.afterReplace(child);
    }
}
