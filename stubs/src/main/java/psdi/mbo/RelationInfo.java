/*
 * Platform stand-in: a relationship of MAXRELATIONSHIP: from a parent object by name to a child
 * object, with a where clause whose :attr binds take the parent record's values.
 */
package psdi.mbo;

public class RelationInfo
{
	private final String name;
	private final String src;
	private final String dest;
	private final String sqlExpr;
	private final String cardinality;
	private final boolean dbJoinReq;

	RelationInfo(String name, String src, String dest, String sqlExpr, String cardinality, boolean dbJoinReq)
	{
		this.name = name;
		this.src = src;
		this.dest = dest;
		this.sqlExpr = sqlExpr;
		this.cardinality = cardinality;
		this.dbJoinReq = dbJoinReq;
	}

	public String getName()
	{
		return name;
	}

	public String getSrc()
	{
		return src;
	}

	public String getDest()
	{
		return dest;
	}

	public String getSqlExpr()
	{
		return sqlExpr;
	}

	public String getCardinality()
	{
		return cardinality;
	}

	public boolean getDbJoinReq()
	{
		return dbJoinReq;
	}
}
