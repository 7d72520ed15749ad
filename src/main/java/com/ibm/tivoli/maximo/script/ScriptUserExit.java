/*
 * Runs scripts in place of the inherited user exit hooks: outbound before and after the external
 * exit, inbound before and after, and an inbound hook per mbo. Each hook upper-cases the message
 * type and interface name and appends a suffix: USEREXIT.OUT.BEFORE, .OUT.AFTER, .IN.BEFORE,
 * .IN.AFTER or .IN.MBO. If that script is active, the hook binds data and context into a map, runs
 * the script and reads one map entry back as its result. The beforeExtExit flag tells a shared
 * script which stage called it. Script exceptions that wrap an iface SKIP_TRANSACTION MXException
 * are unwrapped and thrown directly.
 */
package com.ibm.tivoli.maximo.script;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.UserExit;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * <b>Script User Exit class.</b>
 * This class is designed to execute application script by wrapping java exit class for user exit extension. If script information
 * was not initialized or deactivated, run default user exit class. Otherwise executes script through script driver.<p>
 */
public class ScriptUserExit extends UserExit {
	@Override
	public StructureData setUserValueOut(StructureData irData, StructureData erData) throws MXException, RemoteException {
		// For example "Sync" and "mxasset" give "SYNC.MXASSET.USEREXIT.OUT.AFTER"; both fields
		// must be non-null here.
		String sOUserExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".USEREXIT.OUT.AFTER";
		if (ScriptCache.getInstance().getScriptInfo(sOUserExitScriptName)!=null &&
				ScriptCache.getInstance().getScriptInfo(sOUserExitScriptName).isActive()) {
			Map<String, Object> runtimeMap = new HashMap<String, Object>();
			try {
				// Both structures are bound, so the script can read the internal data and fill in
				// the external one.
				runtimeMap.put("irData", irData);
				runtimeMap.put("erData", erData);
				runtimeMap.put("ifaceType", ifaceType);
				runtimeMap.put("ifaceName", ifaceName);
				runtimeMap.put("messageType", messageType);
				runtimeMap.put("extSystem", extSystem);
				runtimeMap.put("osName", mosName);
				// false marks this as the stage that runs after the external exit.
				runtimeMap.put("beforeExtExit", false);
				runtimeMap.put("userInfo", userInfo);
				runtimeMap.put("interactive", userInfo.isInteractive());
				runtimeMap.put("conn", conn);
				ScriptService service = new ScriptService(sOUserExitScriptName, null, null);
				runtimeMap.put("service", service);
				runtimeMap.put("scriptName", sOUserExitScriptName);
				try {
					ScriptDriverFactory.getInstance().getScriptDriver(sOUserExitScriptName).runScript(sOUserExitScriptName, runtimeMap);
				} catch (Exception e) {
					// Only a wrapped iface SKIP_TRANSACTION error is unwrapped; every other
					// failure is rethrown unchanged.
					if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
						String errorGroup = ((MXException)e.getCause()).getErrorGroup();
						String errorKey = ((MXException)e.getCause()).getErrorKey();
						if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
							throw (MXException) e.getCause();
					}
					throw e;
				}
				// The result is whatever the script left under erData; if the script did not
				// replace it, the erData passed in comes back.
				return (StructureData)runtimeMap.get("erData");
			} finally {
				// Cleared in finally so the map holds no data, connection or service once the call
				// ends, on success or failure.
				runtimeMap.clear();
			}
		}
		// With no active script, the inherited two-argument outbound exit runs.
		return super.setUserValueOut(irData, erData);
	}

	@Override
	public StructureData setUserValueOut(StructureData erData) throws MXException, RemoteException {
		String sOUserExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".USEREXIT.OUT.BEFORE";
		if (ScriptCache.getInstance().getScriptInfo(sOUserExitScriptName)!=null &&
				ScriptCache.getInstance().getScriptInfo(sOUserExitScriptName).isActive()) {
			Map<String, Object> runtimeMap = new HashMap<String, Object>();
			try {
				// The single structure is bound under the key irData and read back from that key,
				// whatever the parameter is called.
				runtimeMap.put("irData", erData);
				runtimeMap.put("ifaceType", ifaceType);
				runtimeMap.put("ifaceName", ifaceName);
				runtimeMap.put("messageType", messageType);
				runtimeMap.put("extSystem", extSystem);
				runtimeMap.put("osName", mosName);
				// true marks the stage that runs before the external exit.
				runtimeMap.put("beforeExtExit", true);
				runtimeMap.put("userInfo", userInfo);
				runtimeMap.put("interactive", userInfo.isInteractive());
				runtimeMap.put("conn", conn);
				ScriptService service = new ScriptService(sOUserExitScriptName, null, null);
				runtimeMap.put("service", service);
				runtimeMap.put("scriptName", sOUserExitScriptName);
				try {
					ScriptDriverFactory.getInstance().getScriptDriver(sOUserExitScriptName).runScript(sOUserExitScriptName, runtimeMap);
				} catch (Exception e) {
					if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
						String errorGroup = ((MXException)e.getCause()).getErrorGroup();
						String errorKey = ((MXException)e.getCause()).getErrorKey();
						if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
							throw (MXException) e.getCause();
					}
					throw e;
				}
				// Returns the irData entry, so a script can replace the structure by assigning a
				// new one to that name.
				return (StructureData)runtimeMap.get("irData");
			} finally {
				runtimeMap.clear();
			}
		}
		// Falls back to the inherited one-argument outbound exit.
		return super.setUserValueOut(erData);
	}

	@Override
	public StructureData setUserValueIn(StructureData irData) throws MXException, RemoteException {
		String sIUserExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".USEREXIT.IN.BEFORE";
		if (ScriptCache.getInstance().getScriptInfo(sIUserExitScriptName)!=null &&
				ScriptCache.getInstance().getScriptInfo(sIUserExitScriptName).isActive()) {
			Map<String, Object> runtimeMap = new HashMap<String, Object>();
			try {
				// The inbound structure is bound under the key erData and the result is read from
				// that key, the reverse of the outbound before hook.
				runtimeMap.put("erData", irData);
				runtimeMap.put("ifaceType", ifaceType);
				runtimeMap.put("ifaceName", ifaceName);
				runtimeMap.put("messageType", messageType);
				runtimeMap.put("extSystem", extSystem);
				runtimeMap.put("osName", mosName);
				runtimeMap.put("beforeExtExit", true);
				runtimeMap.put("userInfo", userInfo);
				runtimeMap.put("interactive", userInfo.isInteractive());
				runtimeMap.put("conn", conn);
				// No service entry is put in this map, unlike the two outbound hooks.
				runtimeMap.put("scriptName", sIUserExitScriptName);
				try {
					ScriptDriverFactory.getInstance().getScriptDriver(sIUserExitScriptName).runScript(sIUserExitScriptName, runtimeMap);
				} catch (Exception e) {
					if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
						String errorGroup = ((MXException)e.getCause()).getErrorGroup();
						String errorKey = ((MXException)e.getCause()).getErrorKey();
						if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
							throw (MXException) e.getCause();
					}
					throw e;
				}
				// The result is the erData entry, as the script left it.
				return (StructureData)runtimeMap.get("erData");
			} finally {
				runtimeMap.clear();
			}
		}
		// Falls back to the inherited one-argument inbound exit.
		return super.setUserValueIn(irData);
	}

	@Override
	public StructureData setUserValueIn(StructureData irData, StructureData erData) throws MXException, RemoteException {
		String sIUserExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".USEREXIT.IN.AFTER";
		if (ScriptCache.getInstance().getScriptInfo(sIUserExitScriptName)!=null &&
				ScriptCache.getInstance().getScriptInfo(sIUserExitScriptName).isActive()) {
			Map<String, Object> runtimeMap = new HashMap<String, Object>();
			try {
				// Both structures are bound so the script can adjust the internal data using the
				// external data.
				runtimeMap.put("irData", irData);
				runtimeMap.put("erData", erData);
				runtimeMap.put("ifaceType", ifaceType);
				runtimeMap.put("ifaceName", ifaceName);
				runtimeMap.put("messageType", messageType);
				runtimeMap.put("extSystem", extSystem);
				runtimeMap.put("osName", mosName);
				runtimeMap.put("beforeExtExit", false);
				runtimeMap.put("userInfo", userInfo);
				runtimeMap.put("interactive", userInfo.isInteractive());
				runtimeMap.put("conn", conn);
				runtimeMap.put("scriptName", sIUserExitScriptName);
				try {
					ScriptDriverFactory.getInstance().getScriptDriver(sIUserExitScriptName).runScript(sIUserExitScriptName, runtimeMap);
				} catch (Exception e) {
					if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
						String errorGroup = ((MXException)e.getCause()).getErrorGroup();
						String errorKey = ((MXException)e.getCause()).getErrorKey();
						if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
							throw (MXException) e.getCause();
					}
					throw e;
				}
				// The inbound after hook returns the internal structure, the irData entry.
				return (StructureData)runtimeMap.get("irData");
			} finally {
				runtimeMap.clear();
			}
		}
		// With no active script, the inherited two-argument inbound exit runs.
		return super.setUserValueIn(irData, erData);
	}

	@Override
	public void setUserMboIn(MboRemote mbo) throws MXException, RemoteException {
		// Only this hook checks for null message type or interface name; if either is null, the
		// method does nothing.
		if (messageType != null && ifaceName != null) {
			String sIUserExitScriptName = messageType.toUpperCase() + '.' + ifaceName.toUpperCase() + ".USEREXIT.IN.MBO";
			if (ScriptCache.getInstance().getScriptInfo(sIUserExitScriptName)!=null &&
					ScriptCache.getInstance().getScriptInfo(sIUserExitScriptName).isActive()) {
				Map<String, Object> runtimeMap = new HashMap<String, Object>();
				try {
					runtimeMap.put("ifaceType", ifaceType);
					runtimeMap.put("ifaceName", ifaceName);
					runtimeMap.put("messageType", messageType);
					runtimeMap.put("extSystem", extSystem);
					runtimeMap.put("osName", mosName);
					runtimeMap.put("beforeExtExit", false);
					// The user info comes from the mbo, not from the exit's own userInfo field.
					runtimeMap.put("userInfo", mbo.getUserInfo());
					runtimeMap.put("interactive", mbo.getUserInfo().isInteractive());
					runtimeMap.put("conn", conn);
					// No structures are bound; the script works on the mbo itself, so any changes
					// stay on that object.
					runtimeMap.put("mbo", mbo);
					runtimeMap.put("scriptName", sIUserExitScriptName);
					try {
						ScriptDriverFactory.getInstance().getScriptDriver(sIUserExitScriptName).runScript(sIUserExitScriptName, runtimeMap);
					} catch (Exception e) {
						if (!(e instanceof MXException) && e.getCause()!=null && e.getCause() instanceof MXException) {
							String errorGroup = ((MXException)e.getCause()).getErrorGroup();
							String errorKey = ((MXException)e.getCause()).getErrorKey();
							if (errorGroup.equals("iface") && errorKey.equals("SKIP_TRANSACTION"))
								throw (MXException) e.getCause();
						}
						throw e;
					}
				} finally {
					runtimeMap.clear();
				}
				// The method returns after the script; when no active script exists it also
				// returns without calling the superclass.
				return;
			}
		}
	}
}
