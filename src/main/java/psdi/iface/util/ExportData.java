/*
 * Exports the records of an object structure to a router endpoint in pages, as csv, xml or json.
 * export opens a set on the structure's primary object. When a delta attribute is given,
 * setDeltaWhere narrows that set to rows newer than the stamp stored under uniqueId in the
 * exportdatats set, and getMaxTs reads the highest stamp among the selected rows and puts it on
 * that exportdatats row. Each page is serialized through the OSLC handlers and passed to the
 * endpoint's RouterHandler. The new stamp is saved and committed only after every page has been
 * sent, so a failed run leaves the previous stamp and the next run repeats the same delta.
 */
package psdi.iface.util;

import com.ibm.tivoli.maximo.oslc.provider.OSOslcJsonSerializer;
import com.ibm.tivoli.maximo.oslc.provider.OslcFlatFileHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;
import com.ibm.tivoli.maximo.oslc.provider.OslcXMLFileHandler;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MboSetIterator;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.mbo.Entity;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class ExportData {

	private static MboRemote setDeltaWhere(MboSetRemote mboSet, String datetimeAttr, String uniqueId, MboSetRemote expDataSet)
			throws RemoteException, MXException {
		// QBE filter on timestamp
		boolean byRowstamp = "rowstamp".equalsIgnoreCase(datetimeAttr);
		Long maxExpStamp = null;
		MboRemote mbo = null;
		// Finds the stored row for this export id; if there is none, a new row is added and no
		// filter is set, so the first run exports every row that matches the where.
		expDataSet.setQbe("exportid", "=" + uniqueId);
		mbo = expDataSet.moveFirst();
		
		if(mbo!=null) {
			maxExpStamp = mbo.getLong("exportts");
		}else {
			mbo = expDataSet.add();
			mbo.setValue("exportid", uniqueId);			
		}
		
		if(maxExpStamp != null) {
			// Example: a stored stamp of 5000, where status='A' and platform code 3 give
			// status='A' and (rowstamp>5000); code 1 wraps rowstamp in to_number and other codes
			// cast it to BIGINT. If the entity is null or has no rowstamp, the set stays
			// unfiltered.
			if(byRowstamp) {
				int dbPlatform = MXServer.getMXServer().getDBPlatform();
				Entity entity = mboSet.getMboSetInfo().getEntity();
				if(entity != null) {
					if(entity.hasRowStamp()) {

						String originalWhere = mboSet.getWhere();
						String deltaWhere = "";
						// rowstamp comparison depends on the database platform
						if (dbPlatform == 1) {
							deltaWhere = "(to_number(rowstamp)>" + maxExpStamp + ")";
						} else if (dbPlatform == 3) {
							deltaWhere = "(rowstamp>" + maxExpStamp + ")";
						} else {
							deltaWhere = "(cast(rowstamp as BIGINT)>" + maxExpStamp + ")";
						}

						String newWhere = "";
						if(originalWhere != null && !originalWhere.equals("")) {
							newWhere = originalWhere + " and " + deltaWhere;
						}else {
							newWhere = deltaWhere;
						}

						mboSet.setWhere(newWhere);        			
					}
				}
			}else {//exporting by timestamp column
				// Otherwise the stored value is used as milliseconds for a Date and applied as a
				// ">" QBE, formatted in the set user's locale and time zone.
				mboSet.setQbe(datetimeAttr, ">" + MXFormat.dateTimeToString(new Date(maxExpStamp),
						mboSet.getUserInfo().getLocale(), mboSet.getUserInfo().getTimeZone()));
			}
		}

		return mbo;
	}
	
	public static void export(String osName, String where, String endpoint, String queryTemplate,
			int pageSize, String format, String datetimeAttr, String uniqueId, UserInfo ui) throws MXException, RemoteException {
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		OslcFlatFileHandler ffhandler = null;
		OslcXMLFileHandler xfhandler = null;
		OSOslcJsonSerializer jfhandler = null;
		MboSetRemote msr = MXServer.getMXServer().getMboSet(mosInfo.getPrimaryMosDetailInfo().getObjectName(), ui);
		MboSetRemote expDataSet = null;
		try {
			if (where != null && !where.isEmpty()) {
				msr.setWhere(where);
			}

			if (datetimeAttr != null && !datetimeAttr.isEmpty()) {
				expDataSet = MXServer.getMXServer().getMboSet("exportdatats", msr.getUserInfo());
				MboRemote deltaMbo = setDeltaWhere(msr, datetimeAttr, uniqueId, expDataSet);

				//get max timestamp in mboset
				Long l = getMaxTs(msr, datetimeAttr);
				// Computed after the delta filter, so it covers only the rows in this run; a null
				// or zero result, as from a query error or no rows, leaves the stored stamp
				// unchanged.
				if (l != null && l.longValue() > 0) {
					deltaMbo.setValue("exportts", l.longValue());
				}

			}

			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String[]> queryParams = new HashMap<String, String[]>();

			// lean=1 and the query template go into every page request; any format other than csv
			// or xml falls through to json.
			String[] leanParam = { "1" };
			queryParams.put("lean", leanParam);
			queryParams.put("querytemplate", new String[] { queryTemplate });

			if (format.equals("csv")) {
				ffhandler = new OslcFlatFileHandler(null, msr);
				queryParams.put("_format", new String[] { "csv" });
			} else if (format.equals("xml")) {
				xfhandler = new OslcXMLFileHandler(null, msr);
				queryParams.put("_format", new String[] { "xml" });
			} else {// json
				jfhandler = null;
			}

			int count = msr.count();
			int pageCount = 1;
			// Example: 250 rows with a page size of 100 give (250+99)/100 = 3 pages, each
			// requested by pageno; 100 rows or fewer make one page without oslc.pageSize, and 0
			// rows make no pages, though the stamp row is still saved.
			if (count > pageSize) {
				queryParams.put("oslc.pageSize", new String[] { "" + pageSize });
				pageCount = (count + pageSize - 1) / pageSize;
			} else if (count == 0) {
				pageCount = 0;
			}
			// Taken once before paging so that each fresh set opened for a later page gets the
			// same where string.
			String pageWhere = msr.getCompleteWhere();
			List<String> resPath = new ArrayList<String>();
			resPath.add("os");
			resPath.add(osName.toLowerCase());

			for (int i = 1; i < pageCount + 1; i++) {
				queryParams.put("pageno", new String[] { "" + i });
				OslcRequest request = new OslcRequest(headers, queryParams, "GET", null, null, resPath, null);
				request.setProcessUserInfo(ui);

				OslcResourceResponse resp = null;
				if (ffhandler != null) {
					resp = ffhandler.handleRequest(osName, request);
				} else if (xfhandler != null) {
					resp = xfhandler.handleRequest(osName, request);
				} else {
					// For json, a new serializer is built for each page request and iterates over
					// the current set.
					jfhandler = new OSOslcJsonSerializer(osName, request, null);
					resp = jfhandler.serializeResource(new MboSetIterator(msr));
				}
				RouterHandler handler = Router.getHandler(endpoint);
				handler.invoke(new HashMap<String, String>(), resp.getResourceData());
				// After each page the set is cleaned up and replaced by a new one on pageWhere,
				// with a new csv or xml handler bound to it, so the next page is served from the
				// new set.
				msr.cleanup();
				msr = MXServer.getMXServer().getMboSet(mosInfo.getPrimaryMosDetailInfo().getObjectName(), ui);
				msr.setWhere(pageWhere);
				if (format.equals("csv")) {
					ffhandler = new OslcFlatFileHandler(null, msr);
					queryParams.put("_format", new String[] { "csv" });
				} else if (format.equals("xml")) {
					xfhandler = new OslcXMLFileHandler(null, msr);
					queryParams.put("_format", new String[] { "xml" });
				} else {// json
					jfhandler = null;
				}
			}

			// Save and commit happen only after all pages have been handed to the endpoint.
			if (expDataSet != null) {
				expDataSet.save();
				expDataSet.commit();
			}
		} finally {
			if (expDataSet != null)
				expDataSet.cleanup();
			if (msr != null)
				msr.cleanup();
		}
	}

	private static Long getMaxTs(MboSetRemote msr, String datetimeAttr) throws RemoteException, MXException {
		long ts = 0;
		boolean byRowstamp = "rowstamp".equalsIgnoreCase(datetimeAttr);
		Statement stmt = null;
		try {
			// The rowstamp maximum comes from raw SQL on the user's connection, with the set's
			// complete where added when it is non-blank; if no row comes back, ts stays 0.
			if (byRowstamp) {
				String where = msr.getCompleteWhere();
				String sql = "select max(rowstamp) from " + msr.getName().toLowerCase();
				if (where != null && !where.trim().isEmpty()) {
					sql = sql + " where " + where;
				}

				// query the max rowstamp directly on the user's connection
				Connection conn = MXServer.getMXServer().getDBManager()
						.getConnection(msr.getUserInfo().getConnectionKey());
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					ts = rs.getLong(1);
				}
			} else {
				// Other attributes use the set's max, cast to Double and truncated to long; any
				// exception, a failed cast included, is logged and gives null.
				ts = ((Double) msr.max(datetimeAttr)).longValue();
			}
		} catch (Exception me) {
			MicUtil.INTEGRATIONLOGGER.error(me);
			return null;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				MicUtil.INTEGRATIONLOGGER.error(e);
			}
			// The user's connection key is freed whenever user info exists, on both the rowstamp
			// and the max paths.
			if (msr != null) {
				if (msr.getUserInfo() != null) {
					try {
						MXServer.getMXServer().getDBManager().freeConnection(msr.getUserInfo().getConnectionKey());
					} catch (RemoteException re) {
						re.printStackTrace();
					}
				}
			}
		}

		return ts;
	}

}
