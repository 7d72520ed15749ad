/*
 * Domain for a field holding an application name. It checks the value against MAXAPPS and offers a
 * lookup sorted by app.
 */
package psdi.iface.app.intobject;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class FldApiRouteApp extends MAXTableDomain {

  private static final MXLogger integrationLogger = MXLoggerFactory
                        .getLogger("maximo.integration");

  /**
   * Constructor
   */
  public FldApiRouteApp(MboValue mbv) throws MXException
  {
    super(mbv);
    // The :app bind takes the owning record's app attribute, so the value is valid only when a
    // matching MAXAPPS row exists.
    setRelationship("MAXAPPS", "app = :app");
    setListOrderBy("app asc");
    // Picking a lookup row copies its app into this field.
    setLookupKeyMapInOrder(new String[] { getMboValue().getName() },
        new String[] { "app" });
  }

  /**
   * pop up can be launched from this field
   */
  @Override
  public boolean hasList() {
    // Always true, so the field always offers the lookup.
    return true;
  }

}
