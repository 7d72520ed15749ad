/*
 * Runs the inbound web-service response exit on a sample service response and checks its output,
 * byte for byte, against a stored expected XML. The setup matches the request test, with one
 * addition: the InteractionInfo also gets a response object structure name, and the exit's
 * setDataIn is called instead of setDataOut. The interaction name and every resource path come
 * from ActionsUtil properties. Each resource is loaded through a local helper that turns any read
 * failure into an MXSystemException.
 */
package com.ibm.tivoli.maximo.interaction.process.unittest;

import com.ibm.tivoli.maximo.interaction.process.InteractionInfo;
import com.ibm.tivoli.maximo.interaction.process.WSIOResponseExit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.junit.Assert;
import org.junit.Test;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.iface.util.XMLUtils;
import psdi.unittest.ActionsUtil;
import psdi.unittest.UnitTestService;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class TestWSIOResponseExit {
	
	@Test
	public void testRequestExit()
	{
		try {
			// The interaction name and the three resource paths must be configured as properties
			// for the test to run.
			String interactionName = ActionsUtil.getProperty("interactionName");
			byte[] obpBytes = readResourceToBytes(ActionsUtil.getProperty("obpXml"));
			// The context has to exist before getCurrentContext is used to attach the properties
			// the exit reads.
			IntegrationContext.createCurrentContext();
			IntegrationContext.getCurrentContext().setProperty("INTERACTION", interactionName);
			// Only the name, the obpXml bytes, the structure name MXPOInterface and the final 1
			// carry values; every other argument is an empty string or zero.
			InteractionInfo intrInfo = new InteractionInfo(interactionName,
		                "",
		                "",
		                0,
		                "",
		                "", 
		                obpBytes,
		                "MXPOInterface",
		                "",
		                "",
		                "",
		                "", 
		                "", 
		                "",		               
		                0,
		                0,
		                0,
		                1);
			// The response exit also needs the response structure name, formed by appending RESOS;
			// an interaction named MYINT gives MYINTRESOS.
			intrInfo.setResponseOSName(interactionName+"RESOS");
			IntegrationContext.getCurrentContext().setProperty("INTERACTIONINFO", intrInfo);
			
			// Here requestInvokeBytes holds the raw response from the service, which setDataIn
			// maps back into the response structure.
			byte[] requestInvokeBytes = readResourceToBytes(ActionsUtil.getProperty("responseXmlFromService"));
			Document reqDoc = XMLUtils.convertBytesToDocument(requestInvokeBytes);
			StructureData struct = new StructureData(reqDoc);
			WSIOResponseExit exit = new WSIOResponseExit();
			StructureData result = exit.setDataIn(struct);
			Document generatedResponeDoc = result.getData();
			// Both documents are compared as UTF-8 strings, so formatting differences such as
			// whitespace or the XML declaration fail the test.
			String generatedString = new String(XMLUtils.convertDocumentToBytes(generatedResponeDoc), "utf-8");
			byte[] preDefByte = readResourceToBytes(ActionsUtil.getProperty("predefinedMappedRespXml"));
			String predefinedString = new String(preDefByte, "utf-8");
			// A failed assertEquals throws AssertionError, which bypasses the Exception handler
			// below; only setup and exit errors reach Assert.fail.
			Assert.assertEquals(predefinedString, generatedString);
		} catch (Exception e) {
			e.printStackTrace();
			UnitTestService.UTLOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		}
	}
	
	private byte[] readResourceToBytes(String filepath) throws MXException
	{
		InputStream is = null;
		byte[] byteData = null;
		// A missing resource gives a null stream, so readAllBytes throws NullPointerException,
		// which the general handler rethrows as system/major.
		try {
			is = TestWSIOResponseExit.class.getResourceAsStream(filepath);
			byteData = is.readAllBytes();
			is.close();
		}catch (FileNotFoundException ex){
            MicUtil.INTEGRATIONLOGGER.error("File is not found: "+filepath,ex);
            throw new MXSystemException("iface","nofile",ex);
        }
		catch(IOException iox){
            MicUtil.INTEGRATIONLOGGER.error("IO Exception Reading file: " + filepath, iox);
            throw new MXSystemException("iface","ioerror",iox);            
        }
        catch(Exception ex){
            MicUtil.INTEGRATIONLOGGER.error("Exception Reading file: " + filepath, ex);
            throw new MXSystemException("system","major",ex);            
        }
		finally {
            // Closing again after the try block's close has no effect under the Closeable
            // contract.
            try {
                if(is!=null) {
                    is.close();
                }
            } catch (Exception e1) {
                throw new MXSystemException("system","major",e1);
            }
        }
        return byteData;
	}
}
