/*
 * Checks an authorization application name against MAXAPPS, excluding APP and WC types, and skips
 * the check inside MEA transactions.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.dm.util.DMUtil;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldAuthAppName extends MAXTableDomain {

  public FldAuthAppName(MboValue mbv) {
    super(mbv);
    // The check binds :authapp, while the list criteria apply the same apptype filter to the
    // lookup.
    setRelationship("MAXAPPS","app=:authapp and apptype not in ('APP', 'WC')");
    setListCriteria("apptype not in ('APP', 'WC')");
    setListOrderBy("app asc");
    setErrorMessage("common", "InvalidAppName");
    setLookupKeyMapInOrder(new String[] {getMboValue().getName() }, new String[] {"app"});
  }
  @Override
  public void validate() throws MXException, RemoteException {
    // Inside an MEA transaction the value is accepted without the MAXAPPS check.
    if(!DMUtil.inMEATransaction()){
      super.validate();
    }
  }

}
