/*
 * Platform stand-in: a field class whose valid values are the rows of a domain in table ALNDOMAIN.
 */
package psdi.mbo;

public class ALNDomain extends MAXTableDomain
{
	public ALNDomain(MboValue mbv)
	{
		super(mbv);
	}

	/**
	 * The domain of the valid values.
	 */
	public void setDomainId(String domainId)
	{
		String domain = SqlFormat.quote(domainId);
		setRelationship("ALNDOMAIN", "domainid = " + domain + " and value = :" + getMboValue().getName());
		setListCriteria("domainid = " + domain);
	}
}
