/*
 * Scheduled task that reads two instance parameters and hands them to AMOCAlertsProcessor,
 * together with the task's last run date; the processor pulls alerts and writes meter readings.
 * setCrontaskInstance records crontaskname.instancename, which is used only in log lines and reads
 * null until that call. start delegates to cronAction. Failures are logged to the
 * maximo.integration logger and are not thrown out of start.
 */
package com.ibm.tivoli.maximo.iotf;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class AMOCAlertsCronTask extends SimpleCronTask {
	
	boolean stopOnError = true;
	/**
	 * This array is shared by all instances and returned unchanged by getParameters; its two names
	 * are the keys cronAction reads.
	 */
	private static CrontaskParamInfo[] params = null;
	private String qualifiedInstanceName = null;
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");
	
	static{
		
		params = new CrontaskParamInfo[2];
		
		params[0]=new CrontaskParamInfo();
		params[0].setName("ASSETS_TO_PROCESS_CONDITION");
		
		params[1]=new CrontaskParamInfo();
		params[1].setName("AMOC_ATTRIBUTE_TO_METERNAME");

	}
	
	
	
	@Override
	public void start() {
		try {
			cronAction();
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error( e.getMessage(),e);
		} 
	}
	
	
	public void cronAction() {
		try {
			integrationLogger.info( "cronAction start for AMOC Alerts crontask " + qualifiedInstanceName + " for server " + MXServer.getMXServer().getName());
			// The value is a semicolon-separated list of pairs; for example
			// "temp=TEMPERATURE;rpm=SPEED" splits into two entries, which the processor later
			// splits on '='.
			String amocToMetername  = getParamAsString("AMOC_ATTRIBUTE_TO_METERNAME");
			
			// A blank mapping skips processing entirely, whereas a blank condition is passed on
			// and the processor falls back to its default asset filter.
			if (amocToMetername == null || amocToMetername.trim().equals("")) {
				integrationLogger.info( "cronAction AMOC Alerts crontask missing paramater value for AMOC_ATTRIBUTE_TO_METERNAME " + qualifiedInstanceName + " for server " + MXServer.getMXServer().getName());
			}
			else {
				String[] amocMeterNameItems = amocToMetername.split(";");
				List<String>  amocToMeterName = new ArrayList<String>(Arrays.asList(amocMeterNameItems));
			
				String condition = getParamAsString("ASSETS_TO_PROCESS_CONDITION");
				AMOCAlertsProcessor processor = new AMOCAlertsProcessor();
				// The last run date limits alerts to those since the previous run; a null date
				// makes the processor drop the since filter from the URL.
				processor.processAMOCAlerts(condition, amocToMeterName, this.getLastRunDate());
			}
		} catch(Exception e) {
			integrationLogger.error( e.getMessage(),e);
		} finally {
			try {
				integrationLogger.info( "cronAction end for AMOC Alerts crontask " + qualifiedInstanceName + " for server " + MXServer.getMXServer().getName());
			} catch (RemoteException e) {
				integrationLogger.error( e.getMessage(),e);
			}
		}
		
	}


	@Override
	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException {
		return params;
	}
	
	@Override
	public void setCrontaskInstance(CrontaskInstanceRemote inst) {
		try {
			super.setCrontaskInstance(inst);
			// Failures here are only logged, so a bad instance leaves qualifiedInstanceName null
			// in later log lines.
			qualifiedInstanceName =  inst.getString("crontaskname") +"."+ inst.getString("instancename");
		}catch (Exception e) {
			integrationLogger.error( e.getMessage(),e);
		}
    }
	public MboRemote getParameterValidationMbo(CrontaskInstanceRemote instance) throws MXException, RemoteException {
		return null;
	}

}
