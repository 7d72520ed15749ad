/*
 * Platform stand-in: a field class whose valid values are the rows of a domain in table SYNONYMDOMAIN.
 */
package psdi.mbo;

public class SynonymDomain extends MAXTableDomain
{
	public SynonymDomain(MboValue mbv)
	{
		super(mbv);
	}

	/**
	 * The domain of the valid values.
	 */
	public void setDomainId(String domainId)
	{
		String domain = SqlFormat.quote(domainId);
		setRelationship("SYNONYMDOMAIN", "domainid = " + domain + " and value = :" + getMboValue().getName());
		setListCriteria("domainid = " + domain);
	}
}
