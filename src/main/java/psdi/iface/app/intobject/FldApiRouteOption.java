/*
 * Domain for a signature option name. It checks the value against SIGOPTION by both app and option
 * name, and offers a lookup sorted by option name.
 */
package psdi.iface.app.intobject;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class FldApiRouteOption extends MAXTableDomain {

  private static final MXLogger integrationLogger = MXLoggerFactory
                        .getLogger("maximo.integration");

  /**
   * Constructor
   */
  public FldApiRouteOption(MboValue mbv) throws MXException
  {
    super(mbv);
    // Both app and optionname must match, so changing app alone can leave an existing option
    // invalid.
    setRelationship("SIGOPTION", "app = :app and optionname=:optionname");
    setListOrderBy("optionname asc");
    // Picking a lookup row sets this field from optionname and the app field from app, so the pair
    // stays consistent.
    setLookupKeyMapInOrder(new String[] { getMboValue().getName(), "app" },
        new String[] { "optionname", "app" });
  }

  /**
   * pop up can be launched from this field
   */
  @Override
  public boolean hasList() {
    return true;
  }

}
