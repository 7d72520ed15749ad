package psdi.iface.app.interror;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.load.ErrorExtractor;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.util.XMLUtils;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A file import whose failing documents are extracted (a row of MAXINTERROREXTRACT, written by
 * psdi.iface.load.FileLoaderProcess): the source file, service, external system, file format and
 * counts. Its messages that fail on their queue are kept with status EXTRACT and the message
 * property extractfileid.
 */
public class MaxIntErrorExtract extends Mbo implements MaxIntErrorExtractRemote
{
	public MaxIntErrorExtract(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Writes the failed messages of this import, each record with its error in a MAXINTERRORMSG
	 * element, into an extract file of the import's format (see ErrorExtractor) and gives the
	 * file name. The error count becomes the number of messages written.
	 */
	public String extracterrors() throws MXException, RemoteException
	{
		EnterpriseServiceInfo service = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(getString("ifacename"));
		String mosName = service.getMosName();
		String operation = service.getMessageType();
		Namespace ns = Namespace.getNamespace(MXServer.getMXServer().getProperty("mxe.int.xmlnamespace"));
		Element top = new Element(operation + mosName, ns);
		top.addContent(new Element(mosName + "Set", ns));
		Document masterDoc = new Document(top);
		MboSetRemote errors = getMboSet("$EXTRACTERRORS", "MAXINTERROR", "extsysname = :extsysname and ifacename = :ifacename"
			+ " and status in (select value from synonymdomain where domainid = 'INTERRORSTATUS' and maxvalue = 'EXTRACT')");
		errors.reset();
		int count = 0;
		MboRemote error;
		for (int i = 0; (error = errors.getMbo(i)) != null; i++)
		{
			if (!getString("extractfileid").equals(((MaxIntError) error).getMessageProperties().get("extractfileid")))
				continue;
			MboRemote message = error.getMboSet("MAXINTERRORMSG").getMbo(0);
			Document doc = XMLUtils.convertBytesToDocument(message.getString("errordata").getBytes(StandardCharsets.UTF_8));
			Element record = (Element) doc.getRootElement().getChild(mosName + "Set", ns).getChildren().get(0);
			Element errorMessage = new Element("MAXINTERRORMSG", ns);
			errorMessage.setText(message.getString("errmsg"));
			record.addContent(errorMessage);
			ErrorExtractor.addToMasterDoc(masterDoc, (Element) record.detach(), mosName, operation);
			count++;
		}
		setValue("errorcount", count, MboConstants.NOACCESSCHECK);
		getThisMboSet().save();
		return ErrorExtractor.writeExtractData(masterDoc, getString("extsysname"), getString("ifacename"), getString("fileformat"),
			getString("sourcefile"), getString("delimiter"), getString("textqualifier"), getString("fileattributes"), MXServer.getMXServer().getDate(), false);
	}
}
