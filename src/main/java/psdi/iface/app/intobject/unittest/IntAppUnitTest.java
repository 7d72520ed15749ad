/*
 * JUnit tests that run against a live server and database, each getting its mbo sets from MXServer
 * with the test user from ActionsUtil and its test data from property-named loads. The tenant
 * setup and teardown pair, setDefaultDir and cleanup, returns early unless multitenancy is
 * enabled. addOS loads an object structure with two application usages and checks that each one
 * generated a menu option and a signature option, deleting both afterwards. processImportExport is
 * marked as depending on addOS. It imports an asset from an XML resource, exports it to a flat
 * file, then re-imports that file with a Delete action and checks the asset is gone. Tests share
 * database state, so records one test creates or removes are visible to the others.
 */
package psdi.iface.app.intobject.unittest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;

import org.junit.Assert;
import org.junit.Test;

import psdi.iface.app.common.MaxIfaceLoadRemote;
import psdi.iface.app.common.MaxIfaceLoadSetRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.Util;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.unittest.ActionsUtil;
import psdi.unittest.AssertionsUtil;
import psdi.unittest.Depends;
import psdi.util.MXException;

public class IntAppUnitTest {

    @Test
    public void changeProp() {
        // Returning without asserting makes the test pass without doing anything when multitenancy
        // is off.
        if (!MXServer.isMTEnabled()) {
            return;
        }

        AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("changeprop"));

        try{
        // Only the mail.smtp.host entry of the MAXPROP cache is reloaded, so the running server
        // sees the value just loaded; any failure becomes an assertion failure carrying the
        // exception message.
        MXServer.getMXServer().reloadMaximoCache("MAXPROP", "mail.smtp.host", true);
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }



    @Test
    public void setDefaultDir() throws RemoteException, MXException {
        if (!MXServer.isMTEnabled()) {
            return;
        }

        try{
        MboSetRemote msr = MXServer.getMXServer().getMboSet("TENANTREG", ActionsUtil.getUserInfo());
        // moveFirst returns null when no row matches the hard-coded tenant code, which the
        // assertion turns into a clear failure.
        msr.setWhere("tenantcode='IBMNA'");

        MboRemote tenantMbo = msr.moveFirst();
        Assert.assertNotNull("Tenant record is missing ", tenantMbo);

        MboSetRemote infoSet = tenantMbo.getMboSet("TENANTROINFOREL");
        MboRemote infoMbo = infoSet.moveFirst();
        // The related row is created only when the tenant has none, and its tenantcode is set to
        // tie it to IBMNA.
        if (infoMbo == null) {
            infoMbo = infoSet.add();
            infoMbo.setValue("tenantcode", "IBMNA", 11L);
        }

        // The JVM working directory becomes the tenant default directory.
        infoMbo.setValue("defaultdir", System.getProperty("user.dir"));

        // Saving the owning TENANTREG set also saves the change made through its related set.
        msr.save();
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void addOS(){
        MboRemote mbo = AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("addos"));
        try{
            // The loaded data is expected to produce exactly two usages, one for export and one
            // for import, which the loop below checks.
            AssertionsUtil.assertMboSetCountEquals(mbo, "MAXINTOBJAPP", 2);
            MboSetRemote detailSet = mbo.getMboSet("MAXINTOBJAPP");
            MboRemote det = null;
            // iterate until the set has no more records
            for (int l = 0; (det = detailSet.getMbo(l)) != null; l++){
                // The stored usewith value is translated through the APPINTUSEWITH domain to its
                // internal value, so the checks hold even if the displayed synonym differs.
                String useWith = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("APPINTUSEWITH", det.getString("usewith"));
                // An export usage must use XML files and an import usage must use FLAT files. Each
                // must also have generated its IFEXPORT or IFIMPORT option; any other internal
                // value fails the test.
                if (useWith.equals("APPEXPORT")) {
                    AssertionsUtil.assertMboAttrEquals(det, "filetype", "XML");
                    checkGeneratedArtifacts(det.getString("app"), "IFEXPORT");
                } else if (useWith.equals("APPIMPORT")) {
                    AssertionsUtil.assertMboAttrEquals(det, "filetype", "FLAT");
                    checkGeneratedArtifacts(det.getString("app"), "IFIMPORT");
                } else {
                    Assert.fail("Use with " + useWith + " is invalid");
                }
            }

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }
    }

    @Test
    @Depends("addOS")
    public void processImportExport(){
        String assetURL = ActionsUtil.getProperty("assetURL");
        try{
            // getResourceAsStream returns null when the assetURL resource is missing, which is why
            // the stream is closed only when it is non-null.
            InputStream is = IntAppUnitTest.class.getResourceAsStream(assetURL);
            byte data[];
            try {
                data = Util.getByteArrayFromInputStream(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            MaxIfaceLoadSetRemote importSet = (MaxIfaceLoadSetRemote) MXServer.getMXServer().getMboSet("MAXIFACELOAD", ActionsUtil.getUserInfo());
            importSet.setImportExport("IFIMPORT", "ASSET", "ASSET", false, 100);
            // setup() yields the load record, and its file type and object structure must be set
            // before importData reads the bytes.
            MaxIfaceLoadRemote mbo = (MaxIfaceLoadRemote) importSet.setup();
            mbo.setValue("filetype", "XML");
            mbo.setValue("intobjectname", "MXASSET");
            mbo.importData(new ByteArrayInputStream(data));
            MboSetRemote assetSet = MXServer.getMXServer().getMboSet("ASSET", ActionsUtil.getUserInfo());
            // The values are bound through SqlFormat against the ASSET attributes instead of being
            // concatenated into the where clause.
            SqlFormat sqf2 = new SqlFormat(ActionsUtil.getUserInfo(), "assetnum = :1 and siteid = :2");
            sqf2.setObject(1, "ASSET", "ASSETNUM", "UTASSET1");
            sqf2.setObject(2, "ASSET", "SITEID", "BEDFORD");
            assetSet.setWhere(sqf2.format());
            // The import must have created asset UTASSET1 at site BEDFORD, or the export below has
            // nothing to write.
            if (assetSet.isEmpty()) {
                Assert.fail("Asset was not found");
            }

            MaxIfaceLoadSetRemote exportSet = (MaxIfaceLoadSetRemote) MXServer.getMXServer().getMboSet("MAXIFACELOAD", ActionsUtil.getUserInfo());
            exportSet.setImportExport("IFEXPORT", "ASSET", "ASSET", false, 100);
            MaxIfaceLoadRemote exportMbo = (MaxIfaceLoadRemote) exportSet.setup();

            exportMbo.setValue("intobjectname", "MXASSET");
            exportMbo.setValue("filetype", "FLAT");
            // exportData returns only the file name. The directory comes from the export directory
            // for the FLAT file type, with the global directory prepended when multitenancy is
            // enabled.
            String fileName = exportMbo.exportData(assetSet, "ASSET");
            String fileDir = MicUtil.getAppExportDir(exportMbo.getString("filetype"));
            if (MXServer.isMTEnabled()) {
                fileDir = MicUtil.getMeaGlobalDir() + File.separator + fileDir;
            }
            byte[] exportData = XMLUtils.readXMLFileToBytes(fileDir + File.separator + fileName);
            // A null result means no file could be read at the computed path, so the export is
            // treated as failed.
            if (exportData == null){
                Assert.fail("Asset was not exported and not found in  " + fileDir + File.separator + fileName);
            }

            // A fresh MAXIFACELOAD set and record are used for the second import. With the action
            // set to Delete, loading the exported flat file should remove the asset.
            MaxIfaceLoadSetRemote importSet1 = (MaxIfaceLoadSetRemote) MXServer.getMXServer().getMboSet("MAXIFACELOAD", ActionsUtil.getUserInfo());
            importSet1.setImportExport("IFIMPORT", "ASSET", "ASSET", false, 100);
            MaxIfaceLoadRemote importMbo = (MaxIfaceLoadRemote) importSet1.setup();
            importMbo.setValue("intobjectname", "MXASSET");
            importMbo.setValue("filetype", "FLAT");
            importMbo.setValue("action","Delete");
            importMbo.importData(new ByteArrayInputStream(exportData));
            // A new ASSET set runs the query again after the delete, instead of reusing the
            // earlier set that already held the asset.
            MboSetRemote assetSet1 = MXServer.getMXServer().getMboSet("ASSET", ActionsUtil.getUserInfo());
            SqlFormat sqf3 = new SqlFormat(ActionsUtil.getUserInfo(), "assetnum = :1 and siteid = :2");
            sqf3.setObject(1, "ASSET", "ASSETNUM", "UTASSET1");
            sqf3.setObject(2, "ASSET", "SITEID", "BEDFORD");
            assetSet1.setWhere(sqf3.format());
            if (!assetSet1.isEmpty()) {
                Assert.fail("Asset was found");
            }



        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }


    @Test
    @Depends(value = "addOS", strict = false)
    public void deleteOS(){
        // The deleteos data is expected to leave the object structure with no application usages.
        MboRemote mbo = AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("deleteos"));
        try{
            AssertionsUtil.assertMboSetCountEquals(mbo, "MAXINTOBJAPP", 0);
        } catch (Exception e) {
            // The stack trace is printed before failing, because the assertion message alone
            // carries only the exception text.
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }


    /**
     * Checks that a MAXMENU application-tool option row and a SIGOPTION row exist for the given
     * app and option name, failing if either is missing. Each one found is deleted and saved, so
     * later runs start without these generated records.
     */
    public void checkGeneratedArtifacts(String app, String optionName) throws MXException, RemoteException {
        MboSetRemote checkMenuSet = MXServer.getMXServer().getMboSet("MAXMENU", ActionsUtil.getUserInfo());
        SqlFormat sqf = new SqlFormat(ActionsUtil.getUserInfo(), "moduleapp = :1 and menutype = 'APPTOOL' and elementtype = 'OPTION' and keyvalue = :2");
        sqf.setObject(1, "MAXMENU", "MODULEAPP", app);
        sqf.setObject(2, "MAXMENU", "KEYVALUE", optionName);
        checkMenuSet.setWhere(sqf.format());
        if (checkMenuSet.isEmpty()) {
            Assert.fail("Export MaxMenu was not created for ASSET");
        }
        else {
            //Clean Up
            checkMenuSet.deleteAll();
            checkMenuSet.save();
        }


        MboSetRemote intSet = MXServer.getMXServer().getMboSet("SIGOPTION", ActionsUtil.getUserInfo());
        SqlFormat sqf1 = new SqlFormat(ActionsUtil.getUserInfo(), "app = :1 and optionname = :2");
        sqf1.setObject(1, "SIGOPTION", "APP", app);
        sqf1.setObject(2, "SIGOPTION", "OPTIONNAME", optionName);
        intSet.setWhere(sqf1.format());
        if (intSet.isEmpty()) {
            Assert.fail("Export Sigoption was not created for ASSET");
        }
        else {
            //Clean Up
            intSet.deleteAll();
            intSet.save();
        }

    }

    /**
     * Reverses setDefaultDir by clearing the tenant default directory, again only when
     * multitenancy is enabled.
     */
    @Test
    public void cleanup() throws RemoteException, MXException {
        if (!MXServer.isMTEnabled()) {
            return;
        }

        try{
        MboSetRemote msr = MXServer.getMXServer().getMboSet("TENANTREG", ActionsUtil.getUserInfo());
        msr.setWhere("tenantcode='IBMNA'");

        MboRemote tenantMbo = msr.moveFirst();
        Assert.assertNotNull("Tenant record is missing ", tenantMbo);

        MboSetRemote infoSet = tenantMbo.getMboSet("TENANTROINFOREL");
        // The tenant info row created by setDefaultDir must still exist when cleanup runs.
        Assert.assertFalse(infoSet.isEmpty());

        if (!infoSet.isEmpty()) {
            // Only the first related row is cleared, and the change is saved through the owning
            // TENANTREG set.
            infoSet.moveFirst().setValueNull("defaultdir", 11L);
            msr.save();
        }

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void cleanupProp(){
        // Loads the cleanprop data to undo changeProp; unlike changeProp it runs whether or not
        // multitenancy is enabled.
        AssertionsUtil.assertLoadTestData(ActionsUtil.getProperty("cleanprop"));
    }

}
