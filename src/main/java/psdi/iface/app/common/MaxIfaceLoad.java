package psdi.iface.app.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import psdi.iface.intertables.FlatFileRowSet;
import psdi.iface.intertables.FlatRowSet;
import psdi.iface.intertables.FlatToXMLConverter;
import psdi.iface.load.ErrorExtractor;
import psdi.iface.load.FlatFileParser;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MOSStAXStructure;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The options of a file import or export (object MAXIFACELOAD, kept in memory): filename,
 * filetype (XML, FLAT, JSON), delimiter, textqualifier, ispreview, isfileextract, intobjectname,
 * action, maxcount, and the counts of a run (totaldoc, validdoc, invaliddoc) with its warningmsg.
 */
public class MaxIfaceLoad extends NonPersistentMbo implements MaxIfaceLoadRemote
{
	public MaxIfaceLoad(MboSet ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * A new record takes the default count of records of its set.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		int maxCount = ((MaxIfaceLoadSet) getThisMboSet()).getMaxCount();
		if (maxCount > 0)
			setValue("maxcount", maxCount, MboConstants.NOACCESSCHECK);
	}

	/**
	 * Imports a file into the object structure intobjectname: an XML file is one message (its
	 * message type is its root name less the structure's name); each record of a FLAT file
	 * (delimiter, textqualifier; the first line is not read) is a Sync message with the record's
	 * action. At most maxcount messages are processed, each in its own transaction; with ispreview
	 * each is rolled back. The counts go to totaldoc, validdoc and invaliddoc (without preview,
	 * validdoc is one less than the valid messages, -1 for none, as the REST import action reads it);
	 * each failure is a warning iface/import_mx_processing_error of the user.
	 */
	@Override
	public void importData(InputStream in) throws MXException, RemoteException
	{
		String mosName = getString("intobjectname");
		if (ObjectStructureCache.getInstance().getMosInfo(mosName) == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		String fileType = getString("filetype");
		List<byte[]> messages = new ArrayList<byte[]>();
		String msgType = "Sync";
		try
		{
			if ("XML".equalsIgnoreCase(fileType))
			{
				byte[] data = XMLUtils.readBinaryData(in);
				String root = XMLUtils.convertBytesToDocument(data).getRootElement().getName();
				if (root.endsWith(mosName) && root.length() > mosName.length())
					msgType = root.substring(0, root.length() - mosName.length());
				messages.add(data);
			}
			else if ("FLAT".equalsIgnoreCase(fileType))
			{
				FlatFileParser parser = new FlatFileParser(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), getString("delimiter"),
					getString("textqualifier").charAt(0), 0);
				String action = isNull("action") ? null : getString("action");
				for (List<String[]> record = parser.nextRecord(); record != null; record = parser.nextRecord())
				{
					List<FlatRowSet> rows = Collections.<FlatRowSet> singletonList(new FlatFileRowSet(record.iterator()));
					messages.add(new FlatToXMLConverter(rows, mosName, msgType, action, parser.getTransLanguage()).convert());
				}
			}
			else
				throw new MXApplicationException("iface", "invalidfiletype", new String[] { fileType });
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}

		MicService mic = (MicService) MXServer.getMXServer().lookup("MIC");
		UserInfo userInfo = getUserInfo();
		boolean preview = getBoolean("ispreview");
		int maxCount = isNull("maxcount") ? 0 : getInt("maxcount");
		int total = 0;
		int valid = 0;
		int invalid = 0;
		if (!preview)
			setValue("validdoc", -1, MboConstants.NOACCESSCHECK);
		for (byte[] message : messages)
		{
			if (maxCount > 0 && total == maxCount)
				break;
			setValue("totaldoc", ++total, MboConstants.NOACCESSCHECK);
			MXTransaction trans = preview ? MXServer.getMXServer().createMXTransaction() : null;
			try
			{
				userInfo.setPreview(preview);
				mic.processObjectStructureData(XMLUtils.convertBytesToDocument(message), mosName, msgType, userInfo, trans);
				setValue("validdoc", preview ? ++valid : valid++, MboConstants.NOACCESSCHECK);
			}
			catch (MXException e)
			{
				setValue("invaliddoc", ++invalid, MboConstants.NOACCESSCHECK);
				MXServer.getMXServer().addWarning(
					new MXApplicationException("iface", "import_mx_processing_error", new String[] { String.valueOf(total) }, e),
					userInfo.getConnectionKey());
			}
			finally
			{
				userInfo.setPreview(false);
				if (trans != null)
					trans.rollback();
			}
		}
	}

	/**
	 * Writes the records of a set (at most maxcount) as a Sync message of the object structure
	 * intobjectname into a new file of the folder MicUtil.getAppExportDir(filetype) (under the
	 * global folder with multi-tenancy): XML, or for FLAT a flat file (first line the structure and
	 * the object, then the columns and a line per record, child records repeating their parent's
	 * values). Gives the file name.
	 */
	@Override
	public String exportData(MboSetRemote mboSet, String objectName) throws MXException, RemoteException
	{
		String mosName = getString("intobjectname");
		String fileType = getString("filetype");
		int maxCount = isNull("maxcount") ? Integer.MAX_VALUE : getInt("maxcount");
		byte[] data = new MOSStAXStructure((Map<String, ?>) null, mosName, false, "Sync", false).serializeMboSet(mboSet, 0, maxCount);
		if (data == null)
			throw new MXApplicationException("iface", "nodatatoexport", new String[] { mosName });
		boolean flat = "FLAT".equalsIgnoreCase(fileType);
		if (flat)
		{
			List<?> records = ((Element) XMLUtils.convertBytesToDocument(data).getRootElement().getChildren().get(0)).getChildren();
			data = ErrorExtractor.toFlat(records, mosName, objectName, null, getString("delimiter"), getString("textqualifier"))
				.getBytes(StandardCharsets.UTF_8);
		}
		String dir = MicUtil.getAppExportDir(fileType);
		if (MXServer.isMTEnabled())
			dir = MicUtil.getMeaGlobalDir() + File.separator + dir;
		new File(dir).mkdirs();
		String fileName = objectName + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(MXServer.getMXServer().getDate()) + (flat ? ".txt" : ".xml");
		try (OutputStream out = new FileOutputStream(new File(dir, fileName)))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}
		return fileName;
	}
}
