/*
 * Delivers one queued notification, with routing values in the header map and the message body in
 * the byte payload. If the header names an endpoint, the whole message goes to that endpoint's
 * router handler. Otherwise the person named in the header is looked up, and the user notification
 * option picks e-mail, SMS, a push through the PUSHNOTIFICATION service, or a push to the user's
 * active Android device. Failures reach the caller only as MXException types, because everything
 * else is wrapped.
 */
package com.ibm.tivoli.maximo.notification;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.iface.jms.MessageProcessor;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.Router;
import psdi.iface.router.TwilioHandler;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class NotificationMessageProcessor implements MessageProcessor {
	
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");
	
	public static final String USERTONOTIFY = "usertonotify";

	@Override
	public void processMessage(Map<String, String> header, byte[] data, MXTransaction transaction, UserInfo ui) throws MXException, RemoteException {
		
		// Every routing value is read from the header, and any of them may be missing, in which
		// case it is null.
		String epName = header.get("endpoint");
		String personId = header.get("persontonotify");
		String userid = header.get(USERTONOTIFY);
		String userNotfType = header.get("usernotfoption");
		String eventName = header.get("eventname");
		String osName = header.get("eventosname");
		String maxPushProjectName = header.get("maxpushprojectname");
		
		if(MicUtil.INTEGRATIONLOGGER.isInfoEnabled()){
			MicUtil.INTEGRATIONLOGGER.info("got notification message from queue "+header.get("destjndiname"));
		}
		if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled()){
			MicUtil.INTEGRATIONLOGGER.debug("person : "+header.get("persontonotify")+" for endpoint "+epName);
		}
		
		try{
			// A non-empty endpoint wins and skips the person lookup entirely; the header and
			// payload go to the handler unchanged.
			if( epName != null && !epName.isEmpty()) {
				Router.getHandler(epName).invoke(header, data);
			}else {
				MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON", ui);
				try {
				personSet.setQbeExactMatch(true);
				personSet.setQbe("personid", personId);
				MboRemote personMbo = personSet.moveFirst();
				
				// With no endpoint and no matching person there is no recipient, so the message is
				// logged as a warning and dropped without an exception.
				if( personMbo == null){
					MicUtil.INTEGRATIONLOGGER.warn("Dropping Notification message as no endpoint and no person defined as subscriber for it "+" even name ="+eventName);
					return;
				}
				if(OSSubscriptionCache.getInstance().isEmail(userNotfType) ){
					String primaryEmail = personMbo.getString("primaryemail");
					MboSetRemote eventSet = MXServer.getMXServer().getMboSet("osevent", ui);
					try {
					// The event record is found by event name and object structure name, and its
					// description becomes the subject; the payload decoded as UTF-8 is the body,
					// and mxe.adminEmail is the sender.
					eventSet.setQbe("eventname", "="+eventName);
					eventSet.setQbe("INTOBJECTNAME","="+osName);
					MXServer.sendEMail(primaryEmail, MicUtil.getProperty("mxe.adminEmail"), eventSet.moveFirst().getString("description"), new String(data, "utf-8"));
					} finally {
						eventSet.close();
					}
				}else if(OSSubscriptionCache.getInstance().isSMS(userNotfType) ) {
					String primarySMS = personMbo.getString("primarysms");
					// A person with no primarysms value is texted at primaryphone instead.
					if (personMbo.isNull("primarysms")){
						primarySMS = personMbo.getString("primaryphone");
					}
					String smsMessage=  new String(data, "utf-8");
					TwilioHandler twilioSMSHandler = (TwilioHandler)Router.getHandler("TWILIOSMS");
					twilioSMSHandler.setTo(primarySMS);
					
					// The recipient was already given to the handler through setTo, so an empty
					// metadata map is passed with the payload.
					Map<String, Object> metaData = new HashMap<String,Object>();
					twilioSMSHandler.invoke(metaData, data);
				}else if (OSSubscriptionCache.getInstance().isPushNotification(userNotfType)){
					AppService pushNotifService = (AppService) MXServer.getMXServer().lookup("PUSHNOTIFICATION");
					String notifMessage = new String(data, "utf-8");
					JSONObject jo = new JSONObject();
					// If no PUSHNOTIFICATION service is registered, nothing is sent and no error
					// is raised.
					if (pushNotifService != null){
						String notifMessageJsonStr = new String(data, "utf-8");
						try {
							// The display text joins the values of all keys except
							// notificationmeta, _rowstamp, href and rdf:about with " | ". For
							// example, {"wonum":"1001","description":"Pump","href":"x"} gives
							// "1001 | Pump". If no value remains, the raw payload text is kept.
							jo = JSONObject.parse(notifMessage);
							StringBuffer output = new StringBuffer();
							Iterator joIterator = jo.entrySet().iterator();
							while(joIterator.hasNext()) {
								Map.Entry joEntry = (Map.Entry)joIterator.next();
								String joKey = joEntry.getKey().toString();
								if (!joKey.equalsIgnoreCase("notificationmeta") && !joKey.equalsIgnoreCase("_rowstamp") && 
										!joKey.equalsIgnoreCase("href") && !joKey.equalsIgnoreCase("rdf:about")){
									if (output.length() > 0) {
										output.append(" | ");
									}
									
									output.append(String.valueOf(joEntry.getValue()));
								}
							}
							if (output.length() > 0) {
								notifMessage = output.toString();
							}
						} catch (IOException ioException) {
							// When parsing fails, the JSON string passed on is emptied, while the
							// message text stays the raw payload.
							notifMessageJsonStr = "";
						}
						
						// The method is found by name and six parameter types at run time. It
						// receives the header user ID, or the person ID when no user ID was given.
						Method sendMessageAPI = pushNotifService.getClass().getMethod("sendMessageforUserId", UserInfo.class, String.class, String.class, String.class, String.class, String.class);
						sendMessageAPI.invoke(pushNotifService, ui, notifMessageJsonStr, (userid != null ? userid : personId), notifMessage, eventName, maxPushProjectName);
					}
					
				}else{
					// get user's devices
					DeviceInfo userDevice = UserDeviceCache.getInstance().getActiveDeviceForUser(personId);
					// if user has no devices - transaction succeeded
					
					if(userDevice != null && userDevice.getType().equalsIgnoreCase("Android")){
						
						// A push goes out only for an active Android device; with no device or
						// another device type, nothing is sent and the call still succeeds.
						AndroidPushNotificationHandler pushHandler = new AndroidPushNotificationHandler();
						Map<String,Object> metaData = new HashMap<String,Object>();
						metaData.put("DEVICEID",userDevice.getDeviceId());
					
						pushHandler.invoke(metaData, data);
					}
				}
				} finally {
					personSet.close();
				}
			}
			
		}catch(Exception e1){
			// MXExceptions pass through unchanged, and any other exception becomes an iface
			// could_not_send system error with the cause attached.
			if(e1 instanceof MXException){
				throw (MXException)e1;
			}
			throw new MXSystemException("iface","could_not_send",e1);
		}
		
		// Only the successful paths reach this point, because a dropped message has already
		// returned.
		if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled()){
			integrationLogger.debug("sent message to ="+epName + " for user ="+personId);
		}
		
	}

}
