/*
 * JUnit tests that load a WSDL from classpath resources named by test properties, parse it and
 * check its ports, then build an OBP for one operation from that parsed WSDL and check that it
 * survives a serialize, parse and serialize round trip. The two tests share state through
 * ActionsUtil test variables: testWSDL stores the parsed WSDLInfo under "wsdlinfo" and
 * testOBPGeneration reads it back, so testWSDL must run first. testOBPGeneration stores its
 * round-tripped OBPInfo under "obpinfo".
 */
package com.ibm.tivoli.maximo.interaction.obp.unittest;

import com.ibm.tivoli.maximo.interaction.obp.OBPGenerator;
import com.ibm.tivoli.maximo.interaction.obp.OBPInfo;
import com.ibm.tivoli.maximo.interaction.wsdl.PortInfo;
import com.ibm.tivoli.maximo.interaction.wsdl.ServiceInfo;
import com.ibm.tivoli.maximo.interaction.wsdl.WSDLInfo;
import com.ibm.tivoli.maximo.interaction.wsdl.WSDLParserFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.InputSource;

import psdi.iface.util.XMLUtils;
import psdi.unittest.ActionsUtil;
import psdi.unittest.UnitTestService;

public class TestOBP {
    
    /**
     * Reads the stream to its end in 4096-byte chunks and returns every byte read; the finally
     * block closes the stream even when a read fails.
     */
    protected byte[] readFileFromStream(InputStream is)
    throws Exception {
    	BufferedInputStream bis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	byte[] buf = new byte[4096];
    	try {
	    	bis = new BufferedInputStream(is);
	    	// Each chunk is written with its actual length len, so a short final read does not
	    	// copy stale bytes left in buf from the previous pass.
	    	for (int len; (len = bis.read(buf, 0, buf.length)) != -1;) {
	    	    baos.write(buf, 0, len);
	    	}
    	} finally {
    		if (bis != null) {
    			bis.close();
    		}
    	}
       return baos.toByteArray();
    }
    

    @Test
    public void testWSDL() {
        String wsdlURL = ActionsUtil.getProperty("wsdlURL");
        String serviceName = ActionsUtil.getProperty("serviceName");
        int portCount = 1;
        try {
            // A failed lookup fails the test, so the default of 1 is never actually used for the
            // port check.
            portCount = ActionsUtil.getIntegerProperty("portCount");
        } catch (Exception e) {
            UnitTestService.UTLOGGER.error(e.getMessage(),e);
            Assert.fail(e.getMessage());
        }
        
        InputStream is = null;
        // A comma-separated list of resources: copy each to a local file, the first one is the root WSDL
        if (wsdlURL.indexOf(',')>0) {
	        StringTokenizer strtk = new StringTokenizer(wsdlURL,",");
	        String rootWSDL = null;
	        while (strtk.hasMoreTokens()) {
	            String resurl = strtk.nextToken();
	            String resName = "";
	            InputStream is1 = TestOBP.class.getResourceAsStream(resurl);
	            // After this loop, resName holds the last path segment; for example
	            // "/wsdl/a/foo.wsdl" gives "foo.wsdl", and each file is written locally under that
	            // bare name.
	            StringTokenizer strtk1 = new StringTokenizer(resurl,"/");
	            while (strtk1.hasMoreTokens()) {
	                resName = strtk1.nextToken();
	            }
	            try {
		            byte[] data = readFileFromStream(is1);
		            // Only the first resource in the list sets rootWSDL; later ones are only
		            // copied.
		            if (rootWSDL == null)
		                rootWSDL = resName;
		            
		            XMLUtils.writeBytesToXMLFile(data,resName);
	            } catch (Exception e) {
	                Assert.fail(e.getMessage());
	            }
	        }
	        // The root WSDL is parsed from its local copy rather than from the classpath stream.
	        try {
	            is = new ByteArrayInputStream(XMLUtils.readXMLFileToBytes(rootWSDL));
	        } catch (Exception e) {
	            Assert.fail(e.getMessage());
	        }
        } else
        	is = TestOBP.class.getResourceAsStream(wsdlURL);
        // This logs the stream object, not the URL string.
        UnitTestService.UTLOGGER.info("wsdlURL is="+is);
        WSDLInfo wsdlInfo = null;
        try {
            // If getResourceAsStream found no resource, is is null here and the parse fails, which
            // fails the test.
            wsdlInfo = WSDLParserFactory.getWSDLParser().parse(new InputSource(is));
            ActionsUtil.setTestVariable("wsdlinfo",wsdlInfo);
        } catch (Exception e) {
            UnitTestService.UTLOGGER.error(e.getMessage(),e);
            Assert.fail(e.getMessage());
        }
        ServiceInfo serviceInfo = wsdlInfo.getServiceInfo(serviceName);
        List<PortInfo> ports = serviceInfo.getPorts();
        // The expected port count comes from the portCount property.
        Assert.assertEquals("Cannot locate port",portCount,ports.size());
        for (PortInfo port: ports) {
            String bindingName = port.getBindingName();
            UnitTestService.UTLOGGER.info("bindingName="+bindingName);
            Assert.assertNotNull("bindingName is null",bindingName);
            String bindingType = port.getBindingType();
            UnitTestService.UTLOGGER.info("bindingType="+bindingType);
            Assert.assertNotNull("bindingType is null",bindingType);
            String epUrl = port.getEndPointUrl();
            UnitTestService.UTLOGGER.info("epUrl="+epUrl);
            Assert.assertNotNull("Endpoint url is null",epUrl);
        }
    }
    
    @Test
    public void testOBPGeneration() {
        String wsdlURL = ActionsUtil.getProperty("wsdlURL");
        UnitTestService.UTLOGGER.info("wsdlURL==="+wsdlURL);
        String interactionName = ActionsUtil.getProperty("interactionName");
        String serviceName = ActionsUtil.getProperty("serviceName");
        String portName = ActionsUtil.getProperty("portName");
        String operationName = ActionsUtil.getProperty("operationName");
        try {
            boolean ignoreAttributes = ActionsUtil.getBooleanProperty("ignoreAttributes");
            boolean verbose = ActionsUtil.getBooleanProperty("verbose");
            
            // This is the WSDLInfo that testWSDL stored; it is null if that test has not run.
            WSDLInfo wsdlInfo = (WSDLInfo)ActionsUtil.getTestVariable("wsdlinfo");
            OBPGenerator obpGen = new OBPGenerator(interactionName,ignoreAttributes);
            OBPInfo obpInfo = obpGen.create(wsdlInfo,serviceName,portName,operationName);
            // In verbose mode the unoptimized OBP is written out so it can be compared with the
            // optimized file written below.
            if (verbose) {
                XMLUtils.writeBytesToXMLFile(OBPGenerator.toBytes(obpInfo),operationName+"_deserialized_obpNO.xml");
            }
            // The request and the response are optimized in turn, and each call's returned OBPInfo
            // replaces the previous one.
            obpInfo = obpGen.optimizeRequest(obpInfo);
            obpInfo = obpGen.optimizeResponse(obpInfo);
            byte[] obpBytes = OBPGenerator.toBytes(obpInfo);
            if (verbose) {
                XMLUtils.writeBytesToXMLFile(obpBytes,operationName+"_obp.xml");
            }
            
            // Round trip: the serialized bytes are parsed back, and the result is stored for later
            // tests and serialized again.
            OBPInfo deserObpInfo = OBPGenerator.parse(obpBytes);
            ActionsUtil.setTestVariable("obpinfo",deserObpInfo);
            byte[] deserObpBytes = OBPGenerator.toBytes(deserObpInfo);
            if (verbose) {
                XMLUtils.writeBytesToXMLFile(OBPGenerator.toBytes(deserObpInfo),operationName+"_deserialized_obp.xml");
            }
            String obp = new String(obpBytes,"utf-8");
            String deserObp = new String(deserObpBytes,"utf-8");
            // The two UTF-8 strings must match exactly, so any field lost or reordered by parse or
            // toBytes fails the test.
            Assert.assertEquals(deserObp,obp);
        } catch (Exception e) {
            UnitTestService.UTLOGGER.error(e.getMessage(),e);
            Assert.fail(e.getMessage());
        }
    }

}
