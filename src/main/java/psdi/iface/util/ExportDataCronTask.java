/*
 * Scheduled task that runs ExportData.export using its seven parameters: query template, where,
 * endpoint (default MXXMLFILE), page size (default 100), object structure name, format (default
 * csv) and delta attribute. setCrontaskInstance records the qualified name
 * crontaskname.instancename. Each cronAction re-reads the parameters, derives the export id from
 * them and runs the export as the task's run-as user. Errors are logged rather than thrown.
 */
package psdi.iface.util;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class ExportDataCronTask extends SimpleCronTask{

	
	private static CrontaskParamInfo params[] = null;
	static{
		params = new CrontaskParamInfo[7];
		
		params[0] = new CrontaskParamInfo();
		params[0].setName("QUERYTEMPLATE");
		params[1] = new CrontaskParamInfo();
		params[1].setName("WHERE");
		params[2] = new CrontaskParamInfo();
		params[2].setName("ENDPOINT");
		params[2].setDefault("MXXMLFILE");
		params[3] = new CrontaskParamInfo();
		params[3].setName("PAGESIZE");
		params[3].setDefault("100");
		params[4] = new CrontaskParamInfo();
		params[4].setName("OSNAME");
		params[5] = new CrontaskParamInfo();
		params[5].setName("FORMAT");
		params[5].setDefault("csv");
		params[6] = new CrontaskParamInfo();
		params[6].setName("DELTAATTR");
	}
	
	private String qualifiedInstanceName = null;
	
	private String qt = null;
	private String where = null;
	private String osName = null;
	private String endPointName = null;
	private int pageSize = 100;
	private String format = null;
	private String deltaAttr = null;
	
    protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

	@Override
	public void start(){
		try {
			super.setSleepTime(0L);
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(),e);
			}
		}
	}
	
	private void refreshSettings(){

		try{
			qt = super.getParamAsString("QUERYTEMPLATE");
			where = super.getParamAsString("WHERE");
			osName = super.getParamAsString("OSNAME");
			endPointName = super.getParamAsString("ENDPOINT");
			
			// All values are read before parsing; a PAGESIZE that is empty or not a number leaves
			// pageSize at its previous value, 100 on a first run, and a parse failure is only
			// logged.
			String ps = super.getParamAsString("PAGESIZE");
			format = super.getParamAsString("FORMAT");
			deltaAttr = super.getParamAsString("DELTAATTR");
			if(ps != null && !ps.isEmpty()) {
				pageSize = Integer.parseInt(ps);
			}
		}catch(Exception e){	
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(),e);
			}
		}
	}
	
	
	public void cronAction() {
		try {
			integrationLogger.info("cronAction start for export crontask " + qualifiedInstanceName);
			refreshSettings();
			// The export id is the hash code of structure name, where and instance name; for
			// example, ASSETOS with no where and EXPORT.INST1 hashes "ASSETOSEXPORT.INST1".
			// Changing the where or the instance name gives a new id, so no stored stamp is found
			// and the next run exports everything.
			String uniqueId = osName + (where == null ? "" : where) + qualifiedInstanceName;
			ExportData.export(osName, where, endPointName, qt, pageSize,format, deltaAttr, uniqueId.hashCode()+"", this.getRunasUserInfo());
		}catch (RemoteException | MXException e) {
			integrationLogger.error(e.getMessage(), e);
		}finally{
			integrationLogger.info("cronAction end for Integration crontask " + qualifiedInstanceName);
		}
	}
	
	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException {
		return params;
	}
	
	@Override
	public void setCrontaskInstance(CrontaskInstanceRemote inst) {
		
		try {
			super.setCrontaskInstance(inst);
			// A failure here is only logged and leaves qualifiedInstanceName null, which then
			// shows up as "null" inside the export id.
			qualifiedInstanceName= inst.getString("crontaskname")+"."+inst.getString("instancename");
		} catch (Exception e) {
			integrationLogger.error(e.getMessage(), e);
		
		} 
	}
	
}
