package psdi.iface.app.intobject;

import psdi.mbo.MboSetRemote;

/**
 * Names three child tables of an object structure, each paired with a where clause that selects
 * rows by the :intobjectname bind value.
 */
public interface MaxIntObjectSetRemote extends MboSetRemote
{
    public static final String MAXINTOBJDETAIL = "MAXINTOBJDETAIL";
    public static final String MAXINTOBJDETAIL_WHERECLAUSE = "intobjectname=:intobjectname";
    public static final String MAXINTOBJAPP = "MAXINTOBJAPP";
    public static final String MAXINTOBJAPP_WHERECLAUSE = "intobjectname=:intobjectname";
    public static final String MAXINTOBJCOLS = "MAXINTOBJCOLS";
    public static final String MAXINTOBJCOLS_WHERECLAUSE = "intobjectname=:intobjectname";
}
