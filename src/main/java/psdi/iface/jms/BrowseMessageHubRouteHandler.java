/*
 * Serves a REST browse request that reads one page of messages from a message hub topic and
 * returns them as a JSON array without consuming them. handleRequest takes the provider and topic
 * from the request path and builds the browser configuration from query parameters. It then walks
 * the returned messages, dropping any partition and offset pair already seen. Each remaining
 * message goes through messageToJMSData to unwrap its JSON envelope into a body and a property
 * map, which become one JSON object. The browser is closed in a finally block whether or not
 * browsing succeeds.
 */
package psdi.iface.jms;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.messagehub.IMHBrowser;
import com.ibm.tivoli.maximo.messagehub.IMHProviderFactory;
import com.ibm.tivoli.maximo.messagehub.IMHUtil;
import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.oslc.provider.AbstractRouteHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class BrowseMessageHubRouteHandler extends AbstractRouteHandler
{
	public BrowseMessageHubRouteHandler() {}
	
    @Override
    public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException {
    	// Segment 1 of the path is the provider and segment 2 the topic, so fewer than three
    	// segments leaves nothing to browse.
    	if(resPath.size() < 3) {
    		throw new MXApplicationException("oslc", "providerandtopic");
    	}
    	
        // get any param name/value pairs
        String groupId = request.getQueryParam("groupid");
    	String provider = resPath.get(1);
    	String topic = resPath.get(2);
    	Integer pageSize = request.getIntegerQueryParam("oslc.pageSize");
    	Integer partition= request.getIntegerQueryParam("partition");
    	
    	if (pageSize == null) {
    		pageSize = 100;
    	}
    	
        // The browser reads maxCount messages and discards the first skipCount. For example,
        // pageno=3 with pageSize=100 gives maxCount 300 and skipCount 200, which is records 201 to
        // 300. With no pageno, or pageno of 0 or less, the first pageSize messages are returned.
        long maxCount = pageSize.intValue();
        long skipCount = 0L;
    	
    	Integer pageNum = request.getIntegerQueryParam("pageno");
    	if (pageNum != null && pageNum.intValue() > 0) {
    		maxCount = pageNum.intValue() * pageSize.intValue();
    		skipCount = ((pageNum.intValue() - 1) * pageSize.intValue());
    	}    	
    	
    	Map<String, String> configs = new HashMap<String, String>();
    	
    	configs.put("topic", topic);
    	if (partition != null) {
    		configs.put("partition", partition.intValue()+"");
    	}
    	
    	if(groupId == null || groupId.isEmpty()){
    		//default to using -browse suffix
    		configs.put("group.id", topic.trim() + "-browse");
    	}   
    	else
    		configs.put("group.id", groupId);
    	// The client id is always derived from the topic, while the group id can come from the
    	// request.
    	configs.put("client.id", topic + "-mb");
    	
        IMHBrowser browser = null;
        try {

            IMHProviderFactory factory = IMHProviderFactory.getInstance(provider);
            browser = factory.getMessageHubBrowser(configs);
            
            // The browser is only closed after this point, so any exception thrown here or in the
            // loop below still releases it.
            List<Message> messages = browser.browseMessages(maxCount, skipCount);
            
            JSONArray ja = new JSONArray();
            
            // there can be duplicates
            Set<String> uniqueOffset = new HashSet<String>();
            
            for (Message msg : messages) {
            	String offset = (String)msg.getMetaData("offset");
            	String tpartS = (String)msg.getMetaData("partition");
           
            	// skip dups
            	if (uniqueOffset.contains(tpartS + "~" + offset)) {
            		MicUtil.INTEGRATIONLOGGER.info("skipping offset "+offset+" while browsing topic "+topic+" partition "+tpartS+" as it was processed earlier");
            		continue;
            	}
            	
            	// The key joins the partition and offset with '~', so the same offset in two
            	// different partitions is kept as two distinct messages.
            	uniqueOffset.add(tpartS + "~" + offset);
            	
            	JSONObject jo = new JSONObject();
            	ja.add(jo);
            	
            	JMSData jmsData = null;
            	
            	try {
            		jmsData = messageToJMSData(msg, provider);
            	} catch (IOException e1) {
            		e1.printStackTrace();
            		continue;
            	}
            	
            	Map<String, String> map = jmsData.getMessageProperties();     
            	
            	byte[] data = jmsData.getMessageBody();
            	
            	String msgBody = null;
            	try {
            		msgBody = new String(data, "utf-8");
            	} catch (UnsupportedEncodingException e) {
            		e.printStackTrace();
            	}
            	
            	// Properties are written after the body, so a property named "payload" would
            	// replace the body in the JSON output.
            	jo.put("payload", msgBody);  	
            	
            	Set<Map.Entry<String, String>> headers = map.entrySet();
                for (Map.Entry<String, String> entry : headers){
                	jo.put(entry.getKey(), entry.getValue());
                }
            }

            return okJSONResponse(ja);
            
        }        
        finally {
            if (browser != null) {
            	browser.close();
            }
        }
    }
    
    /**
     * Rebuilds the body and properties from the JSON envelope that a stored message carries. The
     * envelope's "payload" field is removed and Base64-decoded, and it is uncompressed when
     * "compressed" is "1". Every other envelope field is merged into the message metadata map, and
     * each value is cast to String.
     */
    private JMSData messageToJMSData(Message msg, String provider) throws IOException, MXException
    {
        byte[] data = msg.getData();

        String tpartS = (String)msg.getMetaData("partition");
        String offset = (String)msg.getMetaData("offset");
        String origQueueName = (String)msg.getMetaData("destjndiname");
        
        // replicate ID used by consumer to use for reprocessing
        String msgHubProvider = provider;
        // The result has the form provider~queue~partition~offset, for example "p~q~0~42".
        String id = msgHubProvider + "~" + origQueueName + "~" + tpartS + "~" + offset;
        
        // unwrap the json payload
        JSONObject payload = IMHUtil.resurrectJSONPayload(data);
        
        // replace the data with the payload contents        
        data = DatatypeConverter.parseBase64Binary((String)payload.remove("payload"));
                
        if ("1".equals(payload.get("compressed"))) {
        	data = IMHUtil.uncompressData(data);
        }
                
        Map<String, String> map = msg.getMetaData();
                
        // all remaining stuff in the json object are properties
        Set<Map.Entry<String, Object>> set = payload.entrySet();        
        for (Map.Entry<String, Object> entry : set)
        {
        	map.put(entry.getKey(), (String)entry.getValue());
        }
        
        String curId = map.get("MEAMessageID");
        // An existing id is kept only if it has a '~' after its first character. "a~b" is kept,
        // while "abc" or "~b" is replaced with the built id.
        if (curId == null || curId.indexOf('~') <= 0) {
            map.put("MEAMessageID", id);
        }
        
        return new JMSData(data, map, false);
    }    
}
