/*
 * Lets an integration's external exit run as a script instead of the inherited Java logic, in each
 * direction. Each method builds a script name from the upper-cased message type and interface
 * name, and checks the script cache for an active script under that name. If there is one, it puts
 * the data and context into a map, runs the script, and returns whichever structure the script
 * left in the map. Otherwise it defers to the superclass.
 */
package com.ibm.tivoli.maximo.script;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.util.MXException;

/**
 * <b>Script External Exit class.</b>
 * This class is designed to execute application script by wrapping java exit class for external exit extension. If script information
 * was not initialized or deactivated, run default external exit class. Otherwise executes script through script driver.<p>
 */
public class ScriptExternalExit extends ExternalExit {
	@Override
	public StructureData setDataIn(StructureData erData) throws MXException, RemoteException {
		// The message type and interface name must both be set, since toUpperCase is called on
		// each; for example "Sync" and "mxasset" give "SYNC.MXASSET.EXTEXIT.IN".
		String sIExtExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".EXTEXIT.IN";
		// A null cache entry means no script is registered; a registered but inactive script also
		// falls through to the inherited exit.
		if (ScriptCache.getInstance().getScriptInfo(sIExtExitScriptName)!=null &&
				ScriptCache.getInstance().getScriptInfo(sIExtExitScriptName).isActive()) {
			Map<String, Object> runtimeMap = new HashMap<String, Object>();
			try {
				runtimeMap.put("erData", erData);
				// irData starts as null so that a non-null value after the run shows the script
				// produced a converted structure.
				runtimeMap.put("irData", null);
				runtimeMap.put("ifaceType", ifaceType);
				runtimeMap.put("ifaceName", ifaceName);
				runtimeMap.put("messageType", messageType);
				runtimeMap.put("extSystem", extSystem);
				runtimeMap.put("osName", mosName);
				runtimeMap.put("userInfo", userInfo);
				runtimeMap.put("interactive", userInfo.isInteractive());
				runtimeMap.put("conn", conn);
				ScriptService service = new ScriptService(sIExtExitScriptName, null, null);
				runtimeMap.put("service", service);
				runtimeMap.put("scriptName", sIExtExitScriptName);
				try {
					ScriptDriverFactory.getInstance().getScriptDriver(sIExtExitScriptName).runScript(sIExtExitScriptName, runtimeMap);
				} catch (Exception e) {
					// When the driver wraps an MXException whose group is "iface" and key is
					// "SKIP_TRANSACTION", the wrapped exception itself is thrown, so callers see
					// the skip signal rather than the wrapper.
					if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
						String errorGroup = ((MXException)e.getCause()).getErrorGroup();
						String errorKey = ((MXException)e.getCause()).getErrorKey();
						if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
							throw (MXException) e.getCause();
					}
					// Any other failure, including an MXException thrown directly, propagates
					// unchanged.
					throw e;
				}
				// If the script set irData, that is returned; otherwise erData is returned,
				// including any change the script made to it.
				return (runtimeMap.get("irData")==null) ? (StructureData)runtimeMap.get("erData") : (StructureData)runtimeMap.get("irData");
			} finally {
				// Clearing in finally drops the references to data, connection and service whether
				// the script returned or threw.
				runtimeMap.clear();
			}
		}
		return super.setDataIn(erData);
	}
	
	@Override
	public StructureData setDataOut(StructureData irData) throws MXException, RemoteException {
		String sOExtExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".EXTEXIT.OUT";
		if (ScriptCache.getInstance().getScriptInfo(sOExtExitScriptName)!=null &&
				ScriptCache.getInstance().getScriptInfo(sOExtExitScriptName).isActive()) {
			Map<String, Object> runtimeMap = new HashMap<String, Object>();
			try {
				// erData starts as null, mirroring the inbound case, so a non-null value
				// afterwards marks a script-built external structure.
				runtimeMap.put("erData", null);
				runtimeMap.put("irData", irData);
				runtimeMap.put("ifaceType", ifaceType);
				runtimeMap.put("ifaceName", ifaceName);
				runtimeMap.put("messageType", messageType);
				runtimeMap.put("extSystem", extSystem);
				runtimeMap.put("osName", mosName);
				runtimeMap.put("userInfo", userInfo);
				runtimeMap.put("interactive", userInfo.isInteractive());
				runtimeMap.put("conn", conn);
				ScriptService service = new ScriptService(sOExtExitScriptName, null, null);
				runtimeMap.put("service", service);
				runtimeMap.put("scriptName", sOExtExitScriptName);

				try {
					ScriptDriverFactory.getInstance().getScriptDriver(sOExtExitScriptName).runScript(sOExtExitScriptName, runtimeMap);
				} catch (Exception e) {
					if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
						String errorGroup = ((MXException)e.getCause()).getErrorGroup();
						String errorKey = ((MXException)e.getCause()).getErrorKey();
						if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
							throw (MXException) e.getCause();
					}
					throw e;
				}
				// Returns the script's erData when it set one, else the irData entry.
				return (runtimeMap.get("erData")==null) ? (StructureData)runtimeMap.get("irData") : (StructureData)runtimeMap.get("erData");
			} finally {
				runtimeMap.clear();
			}
		}
		return super.setDataOut(irData);
	}
}
