package psdi.iface.app.intobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.common.condition.MaxCondition;
import psdi.iface.WebApp;
import psdi.iface.app.invoke.MaxIfaceInvokeRemote;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Object structures and channel definitions: sets from the running platform, their field rules.
 */
public class ObjectStructureTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		WebApp.url();
	}

	static MboSetRemote set(String name) throws Exception
	{
		return MXServer.getMXServer().getMboSet(name, MXServer.getMXServer().getUserInfo("maxadmin", "maxadmin"));
	}

	interface Call
	{
		void run() throws Exception;
	}

	/**
	 * The group/key of the message that a call ends with.
	 */
	static String refused(Call call) throws Exception
	{
		try
		{
			call.run();
		}
		catch (MXException e)
		{
			return e.getErrorGroup() + "/" + e.getErrorKey();
		}
		fail("not refused");
		return null;
	}

	@Test
	public void header() throws Exception
	{
		MboSetRemote set = set("MAXINTOBJECT");
		MboRemote os = set.add();
		assertEquals("iface/invalidXMLTagChar", refused(() -> os.setValue("intobjectname", "1BAD NAME")));
		assertEquals("iface/appfound", refused(() -> os.setValue("intobjectname", "ASSET")));
		os.setValue("intobjectname", "TSTOS1");
		os.setValue("description", "Test structure");
		assertEquals("Integration", os.getString("usewithdescription"));
		assertEquals("iface/nomessagetype", refused(() -> os.setValueNull("messagetype")));
		os.setValue("messagetype", "Create");
		assertEquals("system/notvalidvalue", refused(() -> os.setValue("usewith", "NOSUCH")));
		os.setValue("usewith", "REPORTING");
		assertEquals("Reporting", os.getString("usewithdescription"));
		assertEquals("system/readonly", refused(() -> os.setValue("flatsupported", true)));
		os.setValue("usewith", "INTEGRATION");
		assertEquals("common/InvalidAppName", refused(() -> os.setValue("authapp", "NOSUCH")));
		assertEquals("system/notvalidvalue", refused(() -> os.setValue("app", "NOSUCH")));
		assertEquals("system/notvalidvalue", refused(() -> os.setValue("module", "NOSUCH")));
		os.setValue("app", "ASSET");
		MboRemote route = set("APIROUTE").add();
		assertEquals("system/notvalidvalue", refused(() -> route.setValue("app", "NOSUCH")));
		route.setValue("app", "ASSET");
		assertEquals("system/notvalidvalue", refused(() -> route.setValue("optionname", "NOSUCH")));
		MboRemote node = os.getMboSet("MAXINTOBJDETAIL").add();
		node.setValue("objectname", "ASSET");
		os.setValue("flatsupported", true);
		set.save();
		assertEquals("ASSET", WebApp.value("select hierarchypath from maxintobjdetail where intobjectname = ?", "TSTOS1"));
		assertTrue(ObjectStructureCache.getInstance().getMosInfo("TSTOS1") != null);

		MboSetRemote again = set("MAXINTOBJECT");
		again.setWhere("intobjectname = 'TSTOS1'");
		MboRemote saved = again.getMbo(0);
		assertEquals("iface/cannotchange_flatsupported", refused(() -> saved.setValue("flatsupported", false)));
		saved.setValue("useossecurity", true);
		assertEquals("TSTOS1", WebApp.value("select authapp from maxintobject where intobjectname = ?", "TSTOS1"));
		assertEquals("4", WebApp.value("select count(*) from sigoption where app = ?", "TSTOS1"));
		assertEquals("OS", WebApp.value("select apptype from maxapps where app = ?", "TSTOS1"));

		UserInfo user = MXServer.getMXServer().getUserInfo("maxadmin", "maxadmin");
		user.setInteractive(true);
		MboSetRemote asked = MXServer.getMXServer().getMboSet("MAXINTOBJECT", user);
		asked.setWhere("intobjectname = 'TSTOS1'");
		MboRemote os2 = asked.getMbo(0);
		os2.setValue("authapp", "ASSET");
		asked.save();
		MboSetRemote copyFrom = new FldCopyAuthAppName(((Mbo) os2).getMboValue("copyauthapp")).getList();
		assertEquals("TSTOS1", copyFrom.getMbo(0).getString("app"));
		assertEquals("iface/disableossecurity", refused(() -> os2.setValue("useossecurity", false)));
		MXApplicationYesNoCancelException.postUserInput("DisableOSSecurity", 4, user);
		os2.setValue("useossecurity", false);
		assertTrue(os2.getBoolean("useossecurity"));
		MXApplicationYesNoCancelException.postUserInput("DisableOSSecurity", 2, user);
		os2.setValue("useossecurity", false);
		assertEquals("0", WebApp.value("select count(*) from sigoption where app = ?", "TSTOS1"));
		assertEquals("ASSET", WebApp.value("select authapp from maxintobject where intobjectname = ?", "TSTOS1"));
	}

	@Test
	public void queryOnlyStructureMayNotBeUsedByChannels() throws Exception
	{
		MboSetRemote set = set("MAXINTOBJECT");
		set.setWhere("intobjectname = 'MXASSET'");
		assertEquals("iface/mosreferenced", refused(() -> set.getMbo(0).setValue("queryonly", true)));
	}

	@Test
	public void nodes() throws Exception
	{
		MboSetRemote set = set("MAXINTOBJECT");
		MboRemote os = set.add();
		os.setValue("intobjectname", "TSTOS2");
		os.setValue("usewith", "REPORTING");
		os.setValue("app", "ASSET");
		MboSetRemote nodes = os.getMboSet("MAXINTOBJDETAIL");
		MboRemote top = nodes.add();
		assertEquals("common/InvalidObjectName", refused(() -> top.setValue("objectname", "NOSUCH")));
		top.setValue("objectname", "ASSET");
		top.setValue("excludebydefault", true);
		assertEquals("common/InvalidConditionName", refused(() -> top.setValue("restrictwhere", "RPTPUBLISH")));
		MboRemote child = nodes.add();
		child.setValue("objectname", "ASSETMETER");
		assertEquals("iface/InvalidTableMosDetail", refused(() -> child.setValue("parentobjname", "WORKORDER")));
		child.setValue("parentobjname", "ASSET");
		assertEquals("ASSET/ASSETMETER", child.getString("hierarchypath"));
		assertEquals("iface/InvalidRelationshipName", refused(() -> child.setValue("relation", "NOSUCH")));
		child.setValue("relation", "ASSETMETER");
		assertEquals("MULTIPLE", child.getString("relationcardinality"));
		child.setValue("relationcardinality", "UNIQUE");
		set.save();
		assertEquals("UNIQUE", WebApp.value("select cardinality from maxrelationship where parent = 'ASSET' and name = 'ASSETMETER'"));
		assertEquals("2", WebApp.value("select processorder from maxintobjdetail where intobjectname = 'TSTOS2' and objectname = 'ASSETMETER'"));
		assertEquals("EXCLUDE", WebApp.value("select intobjfldtype from maxintobjcols where intobjectname = 'TSTOS2' and name = 'ASSETNUM'"));
		MaxIntObjectDetailSet tree = (MaxIntObjectDetailSet) set("MAXINTOBJDETAIL");
		tree.setWhere("intobjectname = 'TSTOS2'");
		tree.setOriginatingMosName("TSTOS2");
		String[] attrs = { "maxintobjdetailid", "objectname" };
		MboValueData[][] tops = tree.getTop(attrs, 10);
		assertEquals("ASSET", tops[0][1].asString());
		assertEquals("ASSETMETER", tree.getChildren("MAXINTOBJDETAIL", tops[0][0].asString(), attrs, 10)[0][1].asString());
		WebApp.update("update maxrelationship set cardinality = 'MULTIPLE' where parent = 'ASSET' and name = 'ASSETMETER'");
	}

	@Test
	public void aNodeNameMayBeCleared() throws Exception
	{
		MboRemote node = set("MAXINTOBJECT").add().getMboSet("MAXINTOBJDETAIL").add();
		node.setValue("objectname", "ASSET");
		node.setValueNull("objectname");
		assertTrue(node.isNull("hierarchypath"));
	}

	@Test
	public void columnsAliasesAndApplicationLinks() throws Exception
	{
		MboSetRemote set = set("MAXINTOBJECT");
		MboRemote os = set.add();
		os.setValue("intobjectname", "TSTOS3");
		os.getMboSet("MAXINTOBJDETAIL").add().setValue("objectname", "ASSET");
		os.setValue("flatsupported", true);
		set.save();
		MaxIntObjectDetail node = (MaxIntObjectDetail) os.getMboSet("MAXINTOBJDETAIL").getMbo(0);
		node.npTOpFillUp("ASSET");
		node.getMboSet("MAXINTOBJALIASNP").getMbo(0).setValue("aliasname", "ASSETID");
		node.getMboSet("EXCLUDENP").getMbo(0).setValue("selected", true);
		((MaxIntObject) os).handleAliasNP();
		((MaxIntObject) os).handleIncludeExcludeNP();
		MboRemote export = os.getMboSet("MAXINTOBJAPPEXPORT").add();
		assertEquals("ASSET", export.getString("app"));
		assertEquals("iface/flatorxmlonly", refused(() -> export.setValue("filetype", "CSV")));
		export.setValue("filetype", "FLAT");
		assertEquals("system/notvalidvalue", refused(() -> export.setValue("endpointname", "NOSUCH")));
		assertEquals("iface/onlyfilesupported", refused(() -> export.setValue("endpointname", "MXHTTP")));
		export.setValue("endpointname", "MXFLATFILE");
		os.getMboSet("MAXINTOBJAPPIMPORT").add().setValue("filetype", "XML");
		set.save();
		assertEquals("ASSETID", WebApp.value("select aliasname from maxintobjalias where intobjectname = 'TSTOS3'"));
		assertEquals("EXCLUDE", WebApp.value("select intobjfldtype from maxintobjcols where intobjectname = 'TSTOS3'"));
		assertEquals("2", WebApp.value("select count(*) from sigoption where app = 'ASSET' and optionname in ('IFEXPORT', 'IFIMPORT')"));
		assertEquals("2", WebApp.value("select count(*) from maxmenu where moduleapp = 'ASSET' and keyvalue in ('IFEXPORT', 'IFIMPORT')"));

		WebApp.update("update maxintobject set authapp = 'ASSET' where intobjectname = 'TSTOS3'");
		MboSetRemote auths = set("MAXOBJECTAPPAUTH");
		MboRemote auth = auths.add();
		assertEquals("common/InvalidObjectName", refused(() -> auth.setValue("objectname", "NOSUCH")));
		auth.setValue("objectname", "ASSET");
		auth.setValue("authapp", "ASSET");
		auths.save();
		assertEquals("ASSET", ObjectStructureCache.getInstance().getMosInfo("TSTOS3").getAuthApp());
	}

	@Test
	public void columnPicker() throws Exception
	{
		MboSetRemote nodes = set("MAXINTOBJDETAIL");
		nodes.setWhere("intobjectname = 'MXASSET' and objectname = 'ASSET'");
		MboRemote rule = nodes.getMbo(0).getMboSet("MAXIFACEPROC").add();
		rule.setValue("ifacename", "MXASSETInterface");
		rule.setValue("processorder", 1);
		MboSetRemote ruleCols = rule.getMboSet("MAXPROCCOLS");
		ParentObjNameSet picker = (ParentObjNameSet) set("PARENTOBJNAME");
		picker.fillData(ruleCols);
		MboRemote column = picker.getMbo(0);
		assertEquals("ASSET", column.getString("tbname"));
		column.select();
		picker.fillParent(ruleCols);
		assertEquals(column.getString("columnname"), ruleCols.getMbo(0).getString("fieldname"));
	}

	@Test
	public void definitionsLoadThroughTheStructureService() throws Exception
	{
		String os = "<SyncMXINTOBJECT xmlns=\"urn:integration\"><MXINTOBJECTSet><MAXINTOBJECT><INTOBJECTNAME>TSTOS5</INTOBJECTNAME>"
			+ "<DESCRIPTION>Loaded</DESCRIPTION><USEWITH>INTEGRATION</USEWITH><MAXINTOBJDETAIL><OBJECTNAME>ASSET</OBJECTNAME>"
			+ "<HIERARCHYPATH>ASSET</HIERARCHYPATH><MAXINTOBJCOLS><NAME>DESCRIPTION</NAME><INTOBJFLDTYPE>EXCLUDE</INTOBJFLDTYPE></MAXINTOBJCOLS>"
			+ "<MAXINTOBJALIAS><NAME>ASSETNUM</NAME><ALIASNAME>ASSETID</ALIASNAME></MAXINTOBJALIAS></MAXINTOBJDETAIL></MAXINTOBJECT></MXINTOBJECTSet></SyncMXINTOBJECT>";
		assertEquals(200, WebApp.send("POST", "/os/MXINTOBJECT", os).status);
		assertEquals("ASSET", WebApp.value("select hierarchypath from maxintobjdetail where intobjectname = 'TSTOS5'"));
		assertEquals("EXCLUDE", WebApp.value("select intobjfldtype from maxintobjcols where intobjectname = 'TSTOS5' and name = 'DESCRIPTION'"));
		assertEquals("ASSETID", WebApp.value("select aliasname from maxintobjalias where intobjectname = 'TSTOS5'"));
	}

	static String condition(String... attributes)
	{
		StringBuilder xml = new StringBuilder("<SyncMXIFACECOND xmlns=\"urn:integration\"><MXIFACECONDSet><MAXIFACECOND><IFACENAME>MXASSETInterface</IFACENAME><CONDITION>C1</CONDITION>");
		for (String attribute : attributes)
			xml.append("<MAXCONDDETAIL><ATTRIBUTENAME>").append(attribute).append("</ATTRIBUTENAME><VALUE>1</VALUE></MAXCONDDETAIL>");
		return xml.append("</MAXIFACECOND></MXIFACECONDSet></SyncMXIFACECOND>").toString();
	}

	@Test
	public void ruleDetailsAreReplacedAsAWhole() throws Exception
	{
		assertEquals(200, WebApp.send("POST", "/os/MXIFACECOND", condition("ASSETNUM", "SITEID")).status);
		assertEquals("2", WebApp.value("select count(*) from maxconddetail where condition = 'C1'"));
		assertEquals(200, WebApp.send("POST", "/os/MXIFACECOND", condition("DESCRIPTION")).status);
		assertEquals("DESCRIPTION", WebApp.value("select listagg(attributename) from maxconddetail where condition = 'C1'"));
	}

	@Test
	public void publishConditionHoldsForReportingStructures() throws Exception
	{
		MaxCondition condition = MXServer.getMXServer().getConditionCache().get("RPTPUBLISH");
		MboSetRemote set = set("MAXINTOBJECT");
		set.setWhere("intobjectname = 'MXASSET'");
		assertFalse(condition.evaluateCondition(set.getMbo(0), null));
		MboRemote reporting = set.add();
		reporting.setValue("usewith", "REPORTING");
		assertTrue(condition.evaluateCondition(reporting, null));
		reporting.getUserInfo().setLangCode("DE", MXServer.getMXServer());
		assertFalse(condition.evaluateCondition(reporting, null));
		assertEquals("iface/cannot_use_condition", refused(() -> new PublishCognosCondition().toWhereClause(null, set)));
	}

	@Test
	public void channelsAndServices() throws Exception
	{
		MboSetRemote structures = set("MAXINTOBJECT");
		MboRemote queryOnly = structures.add();
		queryOnly.setValue("intobjectname", "TSTOS7Q");
		queryOnly.setValue("queryonly", true);
		MboRemote reporting = structures.add();
		reporting.setValue("intobjectname", "TSTOS7R");
		reporting.setValue("usewith", "REPORTING");
		reporting.setValue("app", "ASSET");
		structures.save();

		MboRemote service = set("MAXIFACEIN").add();
		service.setValue("ifacename", "TSTSERVICE");
		assertEquals("iface/nomos", refused(() -> service.setValue("intobjectname", "NOSUCH")));
		assertEquals("iface/mosusewith", refused(() -> service.setValue("intobjectname", "TSTOS7R")));
		service.setValue("intobjectname", "TSTOS7Q");
		assertEquals("Query", service.getString("messagetype"));
		service.setValue("intobjectname", "MXASSET");
		assertEquals("iface/invalidmessagetype", refused(() -> service.setValue("messagetype", "Publish")));
		service.setValue("messagetype", "Create");

		MboSetRemote channels = set("MAXIFACEOUT");
		channels.setWhere("ifacename = 'MXASSETPublish'");
		MboRemote channel = channels.getMbo(0);
		assertEquals("system/notvalidvalue", refused(() -> channel.setValue("intobjectname", "TSTOS7Q")));
		assertEquals("iface/invalidmessagetype", refused(() -> channel.setValue("messagetype", "Create")));
		channel.setValue("retainmbos", true);
		WebApp.update("insert into maxifaceproc (maxifaceprocid, ifacename, processtype) values (1101, 'MXASSETPublish', 'MBO')");
		assertEquals("iface/nomborulesallowed", refused(() -> channel.setValue("retainmbos", false)));
		WebApp.update("delete from maxifaceproc where maxifaceprocid = 1101");

		MboSetRemote invokes = set("MAXIFACEINVOKE");
		MboRemote invoke = invokes.add();
		invoke.setValue("ifacename", "TSTINVOKE");
		assertEquals("iface/mosqueryonly", refused(() -> invoke.setValue("intobjectname", "TSTOS7Q")));
		invoke.setValue("intobjectname", "MXASSET");
		invoke.setValue("endpointname", "MXHTTP");
		invoke.setValue("processresponse", true);
		assertEquals("iface/replymosrequired", refused(() -> invokes.save()));
		invoke.setValue("processresponse", false);
		((MaxIfaceInvokeRemote) invoke).createRequestXML();
		assertTrue(invoke.getString("reqxmldata").contains("InvokeMXASSET"));
		invokes.save();
		MboRemote copy = ((MaxIfaceInvokeRemote) invoke).duplicate();
		assertEquals("system/readonly", refused(() -> copy.setValue("replyintobjname", "MXASSET")));
		WebApp.update("insert into maxim (maximid, imname, maxchannelname) values (1101, 'TSTIM', 'TSTINVOKE')");
		assertEquals("iface/imrefnodelete", refused(() -> invoke.delete()));
	}

	@Test
	public void anAnsweredDefaultStructureReplacesTheOther() throws Exception
	{
		WebApp.update("insert into maxintobjapp (maxintobjappid, intobjectname, app, usewith, isdefault) values (1101, 'MXASSET', 'ASSET', 'APPEXPORT', 1)");
		UserInfo user = MXServer.getMXServer().getUserInfo("maxadmin", "maxadmin");
		user.setInteractive(true);
		MboSetRemote set = MXServer.getMXServer().getMboSet("MAXINTOBJECT", user);
		MboRemote os = set.add();
		os.setValue("intobjectname", "TSTOS8");
		MboRemote noApp = set("MAXINTOBJECT").add().getMboSet("MAXINTOBJAPPEXPORT").add();
		assertEquals("iface/missingurl", refused(() -> noApp.setValue("isdefault", true)));
		MboRemote link = os.getMboSet("MAXINTOBJAPPEXPORT").add();
		link.setValue("app", "ASSET");
		MXApplicationYesNoCancelException.postUserInput("HasDefaultOS", 8, user);
		link.setValue("isdefault", true);
		set.save();
		assertEquals("0", WebApp.value("select isdefault from maxintobjapp where maxintobjappid = 1101"));
		assertEquals("1", WebApp.value("select isdefault from maxintobjapp where intobjectname = 'TSTOS8'"));
	}
}
