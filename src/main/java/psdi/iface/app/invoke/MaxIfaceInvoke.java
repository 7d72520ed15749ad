/*
 * Business object for an invoke channel record. init and initDuplicate lock fields based on
 * whether the record is new, user-defined and set to process responses. add stamps defaults:
 * user-defined, no response processing, message type Invoke and type MAXIMO. appValidate requires
 * the Invoke message type, and requires a reply object structure whenever responses are processed.
 * canDelete blocks deletion of system records outside integration level 1, and of records
 * referenced by MAXIM or MAXINTERACTION rows. createRequestXML fills sample request and response
 * XML from the object structure schemas.
 */
package psdi.iface.app.invoke;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.webservices.MOSServiceSchemaGenerator;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaxIfaceInvoke extends Mbo implements MaxIfaceInvokeRemote
{

    /**
     * Filled by calling getReadOnlyNoProcResp during field initialization, so a subclass
     * overriding that method changes which reply fields lock when processresponse is false.
     */
    String[] readOnlyNoProcResp = getReadOnlyNoProcResp();
    /**
     * Locked on every record that already exists, whatever its other flags.
     */
    String[] readOnlyAfterSave = { "ifacename", "processresponse", "intobjectname", "replyintobjname" };
    /**
     * Locked only on records that are not user-defined.
     */
    String[] readOnlyUserDefined = { "ifacetype", "processresponse", "description", "intobjectname", "replyintobjname" };
    /**
     * Shared by all instances; the check is a case-sensitive contains against the attribute name,
     * so entries must match that name exactly.
     */
    private static List<String> skipFieldCopy = new ArrayList<String>();

    static {
        skipFieldCopy.add("IFACENAME");
        skipFieldCopy.add("USERDEFINED");
        skipFieldCopy.add("CHANGEBY");
        skipFieldCopy.add("CHANGEDATE");
    }

    public MaxIfaceInvoke(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Consulted for each attribute while copying, so a duplicate gets none of the name,
     * userdefined flag or change-tracking values of its source.
     */
    protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException
    {

        if (skipFieldCopy.contains(mvi.getName()))
        {

            return true;
        }

        return false;
    }

    public String[] getReadOnlyNoProcResp()
    {
        // A new array is built on each call, so callers may change the result without affecting
        // other records.
        String[] readOnlyNoProcResp =
            {
                "replymapname",
                "replyuserexitclass",
                "replyexitclass",
                "replyintobjname"
            };
        return readOnlyNoProcResp;
    }

    public void appValidate() throws RemoteException, MXException
    {
        super.appValidate();

        boolean procResp = getBoolean("processresponse");
        String [] params = new String [] {getString("ifacename")};
        // The message type check runs first: any value other than exactly Invoke is rejected, and
        // the offending value is passed as the message parameter.
        if (!getString("messagetype").equals("Invoke")) {
                String [] params1 = new String [] { getString("messagetype")};
                throw new MXApplicationException("iface", "invalidinvkmsgtype", params1);
        }

        // With processresponse on, a null replyintobjname is rejected, and the error names this
        // channel by ifacename.
        if (procResp && isNull("replyintobjname"))
        {
            throw new MXApplicationException("iface", "replymosrequired", params);
        }


    }

    public void init() throws MXException
    {
        super.init();
        String[] readOnlyAllways =
            {
                "userdefined",
                "messagetype"
            };

        setFieldFlag(readOnlyAllways, MboConstants.READONLY, true);
        // New records keep every field except the two always-locked ones editable until saved. For
        // a saved user-defined record with processresponse false, the after-save list and the
        // reply list are locked, which leaves description and ifacetype editable.
        if (!toBeAdded())
        {
            try
            {
                setFieldFlag(readOnlyAfterSave, MboConstants.READONLY, true);
                if (!getBoolean("userdefined"))
                    setFieldFlag(readOnlyUserDefined, MboConstants.READONLY, true);
                if (!getBoolean("processresponse"))
                    setFieldFlag(readOnlyNoProcResp, MboConstants.READONLY, true);
            }
            catch (RemoteException re)
            {
                // getBoolean can throw RemoteException, but init may only throw MXException, so
                // the error is rethrown as a system exception.
                throw new MXSystemException("system", "unknownobject");
            }

        }

    }

    public void canDelete() throws MXException, RemoteException
    {
        MicUtil.INTEGRATIONLOGGER.debug("in canDelete of MAXIFACEIN");
        super.canDelete();

        // Deletion of a record that is not user-defined is allowed only when the transaction
        // INTLEVEL is exactly "1". The null check keeps a missing INTLEVEL from throwing.
        if (!getBoolean("userdefined") && !(getMXTransaction().getString("INTLEVEL") != null
                        && getMXTransaction().getString("INTLEVEL").equals("1")))
        {
            throw new MXApplicationException("iface", "cannotdeletemap");
        }
        // prevent deletion when references to map exist in mic records
        MboSetRemote imMboSet = getMboSet("$maxim", "MAXIM", "maxchannelname=:ifacename");
        if (!imMboSet.isEmpty())
        {
            String[] params = { getString("ifacename") };
            throw new MXApplicationException("iface", "imrefnodelete", params);
        }
        MboSetRemote interactMboSet = getMboSet("$maxinteraction", "MAXINTERACTION", "channelname=:ifacename");
        if (!interactMboSet.isEmpty())
        {
            String[] params = { getString("ifacename") };
            throw new MXApplicationException("iface", "interactrefnodelete", params);
        }
    }

    public void add() throws MXException, RemoteException
    {
        // New records are user-defined and start without response processing, so a reply object
        // structure is not required until processresponse is set.
        setValue("userdefined", true, MboConstants.NOACCESSCHECK);

        setValue("processresponse", false, MboConstants.NOACCESSCHECK);
        setValue("changedate", MXServer.getMXServer().getDate(), 11L);
        setValue("changeby", getUserName(), 11L);
        setValue("messagetype", "Invoke", MboConstants.NOACCESSCHECK);
        setValue("ifacetype", "MAXIMO", MboConstants.NOACCESSCHECK);

    }

    public void modify() throws MXException, RemoteException
    {
        // Every modification restamps the change date and user, bypassing the usual checks through
        // the same flags that add uses.
        setValue("changedate", MXServer.getMXServer().getDate(), 11L);
        setValue("changeby", getUserName(), 11L);
    }

    public MboRemote duplicate() throws MXException, RemoteException
    {

        MboRemote newInvokeRemote = copy();
        // The copy is always marked user-defined, even when the source record was not, and
        // initDuplicate then sets its flags from the copied values.
        newInvokeRemote.setValue("userdefined", true, 11L);
        ((MaxIfaceInvoke) newInvokeRemote).initDuplicate();
        return newInvokeRemote;
    }
    
    
    public void initDuplicate() throws MXException, RemoteException {
        
        if (!getBoolean("userdefined")) 
                setFieldFlag(readOnlyUserDefined, MboConstants.READONLY, true);
            // The reply fields are locked or explicitly unlocked according to the copied
            // processresponse value, so the copy gets its own flag state either way.
            if (!getBoolean("processresponse"))
                setFieldFlag(readOnlyNoProcResp, MboConstants.READONLY, true);
            else
                setFieldFlag(readOnlyNoProcResp, MboConstants.READONLY, false);
        
        
    }


    /**
     * Generates a sample Invoke request from the intobjectname schema. A response sample is built
     * from replyintobjname only when processresponse is true. Each sample field is set to null
     * when no XML is produced, and any exception is printed and rethrown as an xmlgenerror
     * application error.
     */
    public void createRequestXML() throws MXException, RemoteException
    {

        try
        {
            String mosName = getString("intobjectname");
            MOSServiceSchemaGenerator schemaGen = new MOSServiceSchemaGenerator(mosName);
            String reqXMLData = schemaGen.generateSampleXml("Invoke");
            if (reqXMLData != null)
            {
                setValue("reqxmldata", reqXMLData);
            }
            else
            {
                setValueNull("reqxmldata");
            }

            if (getBoolean("processresponse"))
            {
                String replyMosName = getString("replyintobjname");
                schemaGen = new MOSServiceSchemaGenerator(replyMosName);
                String respXMLData = schemaGen.generateSampleXml("InvokeResponse");

                if (respXMLData != null)
                {
                    setValue("respxmldata", respXMLData);
                }
                else
                {
                    setValueNull("respxmldata");
                }

            }
            else
            {
                setValueNull("respxmldata");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new MXApplicationException("iface", "xmlgenerror", e);
        }

    }

}
