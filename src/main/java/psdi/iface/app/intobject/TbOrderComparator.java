/*
 * Orders StructTree nodes ascending by the objectorder value of their wrapped records. Other
 * object types raise ClassCastException, and lookup failures become RuntimeException.
 */
package psdi.iface.app.intobject;

import java.util.Comparator;

public class TbOrderComparator
    implements Comparator
{

    public TbOrderComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
        if (!(o1 instanceof StructTree))
            throw new ClassCastException();
        if (!(o2 instanceof StructTree))
            throw new ClassCastException();
        try
        {
            int order1 = ((StructTree)o1).getStructMbo().getInt("objectorder");
            int order2 = ((StructTree)o2).getStructMbo().getInt("objectorder");
            // Example: orders 1 and 3 give -1, so order 1 comes first; comparing rather than
            // subtracting cannot overflow.
            return order1 > order2 ? 1 : (order1 == order2 ? 0 : -1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
}
