package psdi.iface.app.intobject;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface for MaxIntObjectColsSet
 * 
 * 
 */
public interface MaxIntObjectColsSetRemote extends MboSetRemote {
}
