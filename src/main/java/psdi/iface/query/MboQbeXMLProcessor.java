package psdi.iface.query;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.webservices.SchemaUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Finds records of a business object from query-by-example XML: an element whose child elements
 * are attribute values, each with an optional operator attribute (=, !=, &lt;, &lt;=, &gt;, &gt;=, SW
 * starts with, EW ends with); the element may also hold one element named by the object that holds
 * them. A value without operator is a "contains" match on text attributes (or an exact match when
 * asked for) and an exact match on others; values of the same attribute are alternatives (or),
 * different attributes all apply (and); an empty nil element (xsi:nil="true") asks for no value.
 */
public class MboQbeXMLProcessor
{
	private final String objectName;
	private final UserInfo userInfo;

	public MboQbeXMLProcessor(String objectName, UserInfo userInfo)
	{
		this.objectName = objectName.toUpperCase();
		this.userInfo = userInfo;
	}

	/**
	 * The first record that the criteria select (text values matched as "contains"), or null.
	 */
	public MboRemote getMbo(Element qbe) throws MXException, RemoteException
	{
		return getMbo(qbe, false);
	}

	/**
	 * The first record that the criteria select, or null; exactMatch makes values without operator exact.
	 */
	public MboRemote getMbo(Element qbe, boolean exactMatch) throws MXException, RemoteException
	{
		return getMboSet(qbe, exactMatch).getMbo(0);
	}

	/**
	 * The set of the records that the criteria select.
	 */
	public MboSetRemote getMboSet(Element qbe) throws MXException, RemoteException
	{
		return getMboSet(qbe, false);
	}

	/**
	 * The set of a relationship of the record (of this processor's object) that the criteria
	 * select exactly.
	 */
	public MboSetRemote getMboSetFromOwner(Element qbe, String relation) throws MXException, RemoteException
	{
		MboRemote owner = getMbo(qbe, true);
		if (owner == null)
			throw new MXApplicationException("iface", "doesntexist", new String[] { objectName });
		return owner.getMboSet(relation);
	}

	private MboSetRemote getMboSet(Element qbe, boolean exactMatch) throws MXException, RemoteException
	{
		Element criteria = getChild(qbe, objectName);
		MboSetRemote set = MXServer.getMXServer().getMboSet(objectName, userInfo);
		set.setWhere(buildWhere(objectName, criteria == null ? qbe : criteria, null, exactMatch));
		return set;
	}

	/**
	 * The child element of a name (any case, any namespace), or null.
	 */
	static Element getChild(Element parent, String name)
	{
		for (Object o : parent.getChildren())
			if (((Element) o).getName().equalsIgnoreCase(name))
				return (Element) o;
		return null;
	}

	/**
	 * The where clause of the criteria elements under an element for an object; with a node of an
	 * object structure, element names are its column aliases and elements of child nodes are left
	 * out. Values become SQL literals through SqlFormat.
	 */
	static String buildWhere(String objectName, Element criteria, MosDetailInfo detail, boolean exactMatch) throws MXException, RemoteException
	{
		MboSetInfo setInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		Map<String, List<String>> byAttr = new LinkedHashMap<String, List<String>>();
		List<String[]> values = new ArrayList<String[]>();
		for (Object o : criteria.getChildren())
		{
			Element e = (Element) o;
			String name = e.getName();
			if (!e.getChildren().isEmpty() || name.equalsIgnoreCase(objectName) || (detail != null && detail.getChild(name) != null))
				continue;
			IfaceColumnInfo column = detail == null ? null : detail.getColumnForElement(name);
			String attr = detail == null ? name.toUpperCase() : column == null ? null : column.getName();
			MboValueInfo info = attr == null ? null : setInfo.getMboValueInfo(attr);
			if (info == null || !info.isPersistent())
				throw new MXApplicationException("iface", "qbeinvalidattr", new String[] { name, objectName });
			String condition = condition(info, e.getAttributeValue("operator"), e, exactMatch, values);
			if (condition != null)
				byAttr.computeIfAbsent(attr, k -> new ArrayList<String>()).add(condition);
		}
		List<String> parts = new ArrayList<String>();
		for (List<String> alternatives : byAttr.values())
			parts.add("(" + String.join(" or ", alternatives) + ")");
		SqlFormat sqlf = new SqlFormat(String.join(" and ", parts));
		for (int i = 0; i < values.size(); i++)
		{
			try
			{
				sqlf.setObject(i + 1, objectName, values.get(i)[0], values.get(i)[1]);
			}
			catch (IllegalArgumentException ex)
			{
				throw new MXApplicationException("iface", "qbeinvalidvalue", new String[] { values.get(i)[1], values.get(i)[0] });
			}
		}
		return sqlf.format();
	}

	/**
	 * The condition of one criteria element, its value added to values (attribute, value) for a
	 * placeholder; null for an empty element without nil.
	 */
	private static String condition(MboValueInfo info, String operator, Element e, boolean exactMatch, List<String[]> values) throws MXException
	{
		String attr = info.getName();
		String op = operator == null ? "" : operator.trim().toUpperCase();
		if (SchemaUtil.isNil(e))
			return attr + (op.equals("!=") || op.equals("<>") ? " is not null" : " is null");
		String text = e.getText();
		if (text.isEmpty())
			return null;
		int type = info.getTypeAsInt();
		boolean isText = !ConversionUtil.isMaxTypeDate(type) && !ConversionUtil.isMaxTypeDouble(type) && !ConversionUtil.isMaxTypeLong(type)
			&& !"YORN".equals(info.getMaxType()) && !"BLOB".equals(info.getMaxType());
		String sqlOp;
		String value = text;
		switch (op)
		{
			case "":
				sqlOp = exactMatch || !isText ? "=" : "like";
				value = sqlOp.equals("like") ? "%" + text + "%" : text;
				break;
			case "=":
			case "<":
			case "<=":
			case ">":
			case ">=":
				sqlOp = op;
				break;
			case "!=":
			case "<>":
				sqlOp = "<>";
				break;
			case "SW":
				sqlOp = isText ? "like" : "=";
				value = isText ? text + "%" : text;
				break;
			case "EW":
				sqlOp = isText ? "like" : "=";
				value = isText ? "%" + text : text;
				break;
			default:
				throw new MXApplicationException("iface", "qbeinvalidoperator", new String[] { operator, attr });
		}
		values.add(new String[] { attr, value });
		String placeholder = ":" + values.size();
		return sqlOp.equals("like") ? "upper(" + attr + ") like upper(" + placeholder + ")" : attr + " " + sqlOp + " " + placeholder;
	}
}
