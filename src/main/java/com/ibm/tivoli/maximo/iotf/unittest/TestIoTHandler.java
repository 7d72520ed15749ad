/*
 * Test double of IoTCloudantHTTPHandler: invoke answers each HTTP call with a small JSON body and
 * uses JUnit assertions to check the URL and, for some calls, the body. Expected database names
 * are built from the current clock's year and month. The two counters run a cycle of three calls
 * each, state for GET, PUT and POST and deleteState for DELETE. The first call expects this
 * month's database, the second the next month's, and the third the configuration database, after
 * which the counter resets to 0. URLs containing UTTEMP_TEMP-F are handed to processUTTEMP, which
 * runs the same cycle but expects POST rather than PUT for saving the design document.
 */
package com.ibm.tivoli.maximo.iotf.unittest;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.iotf.IoTCloudantHTTPHandler;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Assert;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.util.MXException;

public class TestIoTHandler extends IoTCloudantHTTPHandler {
	/**
	 * Position 0, 1 or 2 in the three-call cycle for GET, PUT and POST design-document calls; the
	 * field is shared by invoke and processUTTEMP.
	 */
	int state = 0;
	/**
	 * Position 0, 1 or 2 in the three-call cycle for DELETE calls, kept apart so deletes do not
	 * disturb the save cycle.
	 */
	int deleteState = 0;

	public TestIoTHandler(MaxEndPointInfo endPointInfo) {
		super(endPointInfo);
		
	}
	
	public TestIoTHandler(){
		
	}
	
	

	public byte[] invoke(Map metaData, byte[] data) throws MXException {
		// The month shift below happens before the UTTEMP dispatch and only for PUT, GET and
		// DELETE, so a POST with state 1 still expects the current month.
		Calendar date = new GregorianCalendar();
		date.setTime(new Date());
		if (metaData.get("HTTPMETHOD").equals("PUT")) {
			if (state == 1) {
				date.add(Calendar.MONTH, 1);
			}
		}
		if(metaData.get("HTTPMETHOD").equals("GET")){
			if (state == 1) {
				date.add(Calendar.MONTH, 1);
			}
		}
		if(metaData.get("HTTPMETHOD").equals("DELETE")){
			if (deleteState == 1) {
				date.add(Calendar.MONTH, 1);
			}
		}
		
		int year = date.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so April gives 3+1=4 and mm "04"; the year is read after
		// the shift, so December plus one month yields January of the next year.
		int month = date.get(Calendar.MONTH) + 1;
		String mm = String.valueOf(month);
		if (month < 10) {
			mm = "0" + mm;
		}

		JSONObject jo = new JSONObject();
		String url = (String) metaData.get("URL");

		// UTTEMP URLs have their own expectations, so they bypass all checks below.
		if (url.contains("UTTEMP_TEMP-F")) {
			return processUTTEMP(metaData, data, year, mm);
		}
		 

		if (metaData.get("HTTPMETHOD").equals("GET")) {
			// These lookups only need a revision; 1_11111 is the value the DELETE assertions
			// expect after ?rev=.
			if (url.contains("PUMP_VIBRATIONH") || url.contains("default_bydevice")) {
				jo.put("_rev", "1_11111");
				return OslcUtils.jsonToBytes(jo);
			}
			// A URL not ending in the design-document name is a view query, expected with reduce,
			// group_level=5 and a fixed start_key.
			if (!url.endsWith("PUMP_RUNHOURS")) {
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm
						+ "/_design/PUMP_RUNHOURS/_view/PUMP_RUNHOURS?reduce=true&group_level=5&start_key=[2016,4,10,5,0]", url);
			} else {
				// First and second calls expect monthly databases; the third expects the
				// configuration database and restarts the cycle.
				if (state == 0||state == 1) {
					state++;
					Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/PUMP_RUNHOURS", url);
					jo.put("_rev", "1_11111");
				} else if (state == 2) {
					state = 0;
					Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/PUMP_RUNHOURS", url);
					jo.put("_rev", "1_11111");
				}
			}
		} else if (metaData.get("HTTPMETHOD").equals("PUT")) {
			
				// For default_bydevice only the URL is checked; the request body is not.
				if (url.contains("default_bydevice")) {
					if (state == 0||state == 1) {
						state++;
						Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/default_bydevice", url);
					} else if (state == 2) {
						state = 0;
						Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/default_bydevice", url);
					}
					return OslcUtils.jsonToBytes(jo);
				}
			
			
			if(url.contains("PUMP_VIBRATIONH")){
				return OslcUtils.jsonToBytes(jo);
			}
			
			// The whole generated view definition must match character for character, so any
			// change to the emitted map function text fails here.
			Assert.assertEquals(
					"{\"views\":{\"PUMP_RUNHOURS\":{\"map\":\"function(doc) {if (doc && doc.deviceType && doc.deviceType === \\\"PUMP\\\" && doc.timestamp && doc.data && doc.data.d.runhours && typeof(doc.data.d.runhours) !== \\\"string\\\")  {var ts = new Date(Date.parse(doc.timestamp)); "
							+ " emit([ts.getFullYear(), ts.getMonth(), ts.getDate(), ts.getHours(), doc.deviceId], [doc.data.d.runhours]);} }\",\"reduce\":\"_stats\"}}}",
					new String(data));
			if (state == 0||state == 1) {
				state++;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/PUMP_RUNHOURS", (String) metaData.get("URL"));
			} else if (state == 2) {
				state = 0;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/PUMP_RUNHOURS", (String) metaData.get("URL"));
			}
		} else if (metaData.get("HTTPMETHOD").equals("DELETE")) {
			if(url.contains("PUMP_VIBRATIONH")){
				return OslcUtils.jsonToBytes(jo);
			}
			if (url.contains("default_bydevice")) {
				if (deleteState == 0||deleteState == 1) {
					deleteState++;
					Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/default_bydevice?rev=1_11111", url);
				} else if (deleteState == 2) {
					deleteState = 0;
					Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/default_bydevice?rev=1_11111", url);
				}
				return OslcUtils.jsonToBytes(jo);
			}

			if (deleteState == 0 || deleteState == 1) {
				deleteState++;
				Assert.assertEquals(
						"https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/PUMP_RUNHOURS?rev=1_11111",
						url);
			} else if (deleteState == 2) {
				deleteState = 0;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/PUMP_RUNHOURS?rev=1_11111", url);
			}
		}
		// Returns an empty JSON object unless a branch above set _rev; an unrecognised method
		// falls through to here too.
		return OslcUtils.jsonToBytes(jo);
	}

	public byte[] processUTTEMP(Map metaData, byte[] data, int year, String mm) throws MXException {
		JSONObject jo = new JSONObject();
		if (metaData.get("HTTPMETHOD").equals("GET")) {
			String url = (String) metaData.get("URL");
			// Same view-query versus design-document split as in invoke, but for the UTTEMP_TEMP-F
			// design document.
			if (!url.endsWith("UTTEMP_TEMP-F")) {
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm
						+ "/_design/UTTEMP_TEMP-F/_view/UTTEMP_TEMP-F?reduce=true&group_level=5&start_key=[2016,4,10,5,0]", url);
			} else {
				if (state == 0||state == 1) {
					state++;
					Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/UTTEMP_TEMP-F", url);
					jo.put("_rev", "1_11111");
				} else if (state == 2) {
					state = 0;
					Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/UTTEMP_TEMP-F", url);
					jo.put("_rev", "1_11111");
				}
			}
		} else if (metaData.get("HTTPMETHOD").equals("POST")) {
			Assert.assertEquals(
					"{\"views\":{\"UTTEMP_TEMP-F\":{\"map\":\"function(doc) {if (doc && doc.deviceType && doc.deviceType === \\\"UTTEMP\\\" && doc.timestamp && doc.data && doc.data.d.temperature && typeof(doc.data.d.runhours) !== \\\"string\\\")  {var ts = new Date(Date.parse(doc.timestamp)); "
							+ " emit([ts.getFullYear(), ts.getMonth(), ts.getDate(), ts.getHours(), doc.deviceId], [doc.data.d.temperature]);} }\",\"reduce\":\"_stats\"}}}",
					new String(data));
			if (state == 0||state == 1) {
				state++;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/UTTEMP_TEMP-F", (String) metaData.get("URL"));
			} else {
				state = 0;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/UTTEMP_TEMP-F", (String) metaData.get("URL"));
			}
		} else if (metaData.get("HTTPMETHOD").equals("DELETE")) {
			String url = (String) metaData.get("URL");
			if (deleteState == 0 || deleteState == 1) {
				deleteState++;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_" + year + "-" + mm + "/_design/UTTEMP_TEMP-F?rev=1_11111",
						url);
			} else {
				deleteState = 0;
				Assert.assertEquals("https://ut.cloudant.com/iotp_UTORG_maximo_configuration/_design/UTTEMP_TEMP-F?rev=1_11111", url);
			}
		}
		return OslcUtils.jsonToBytes(jo);
	}

}
