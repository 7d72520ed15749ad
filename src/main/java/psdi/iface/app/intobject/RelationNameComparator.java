/*
 * Orders RelationInfo objects by relation name, ignoring case, in descending order because str2 is
 * compared with str1. Other object types raise ClassCastException, and other failures are rethrown
 * as RuntimeException.
 */
package psdi.iface.app.intobject;

import java.util.Comparator;

import psdi.mbo.RelationInfo;

public class RelationNameComparator
    implements Comparator
{

    public RelationNameComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
        if (!(o1 instanceof RelationInfo))
            throw new ClassCastException();
        if (!(o2 instanceof RelationInfo))
            throw new ClassCastException();
        try
        {
            String str1 = ((RelationInfo)o1).getName();
            String str2 = ((RelationInfo)o2).getName();
            // Example: names ASSETSPEC and WORKLOG yield a positive result for o1 ASSETSPEC,
            // placing WORKLOG first.
            return str2.compareToIgnoreCase(str1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
}
