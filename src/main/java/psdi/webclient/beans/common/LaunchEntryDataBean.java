/*
 * Lists the launch-in-context entries for a launch entry name and opens the URL for the chosen
 * one. getMboSetRemote looks up the OMP service, reads the launch entry name from the current
 * event, picks the record to launch against and loads the matching entries. It also leaves
 * ompService, launchEntryName and mainMbo in fields that launchentry later reads. initialize
 * launches right away when there are zero or one entries; with more, it shows the list, and
 * launchselectedentry launches the row the user picks. launchentry gets the URL from the service,
 * decodes only its path part and opens it in the entry's target window.
 */
package psdi.webclient.beans.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;

import psdi.iface.app.omp.OmpRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.omp.MaxLaunchEntryInfo;
import psdi.iface.omp.OmpServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.WorkflowBean;
import psdi.webclient.system.runtime.WebClientRuntime;

public class LaunchEntryDataBean extends DataBean {
	private static final String TARGET_WINDOW_MAGICKEY = "_usecurrent";
    protected OmpServiceRemote ompService;
    protected String launchEntryName;
    protected MboRemote mainMbo;
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;;
    
    public LaunchEntryDataBean() {
        ompService = null;
        launchEntryName = null;
        mainMbo = null;;
    }
    
    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
        ompService = (OmpServiceRemote)this.getMXSession().getMXServerRemote().lookup("OMP");
        // The event value is expected to be an object array whose element at index 1 is the launch
        // entry name.
        final Object[] eventValue =  (Object[]) this.clientSession.getCurrentEvent().getValue();
        launchEntryName = (String)eventValue[1];
        // The parent bean's record is used unless the parent is a WorkflowBean or the event that
        // created this bean targeted the application itself; in those cases, the application
        // bean's record is used.
        if (!((Object) this.getParent() instanceof WorkflowBean) && !this.creatingEvent.getTargetId().equalsIgnoreCase(this.app.getId())) {
            this.mainMbo = this.getParent().getMbo();
        } else {
            this.mainMbo = this.app.getAppBean().getMbo();
        }
        Object ompList = this.ompService.getOMPList(this.launchEntryName, this.mainMbo);
        // When the service returns no list, an OMP set filtered by "0=1" is returned; it matches
        // no rows, so initialize sees a count of 0.
        if (ompList == null) {
            ompList = this.clientSession.getMXSession().getMboSet("OMP");
            ((MboSetRemote)ompList).setWhere("0=1");
        }
        return (MboSetRemote)ompList;
    }
    
    @Override
    public void initialize() throws MXException, RemoteException {
        // With no entries, launchentry gets a null entry, so the URL is built from launchEntryName
        // and mainMbo alone.
        if (this.count() < 1) {
            this.launchentry(null, true);
        }
        else if (this.count() == 1) {
            this.launchentry(this.getMbo(0), true);
        }
        else {
            super.initialize();
        }
    }
    
    /**
     * Launches the row of the current event. It passes false so the page is not removed
     * immediately, unlike the automatic launches from initialize.
     */
    public int launchselectedentry() throws MXException, RemoteException {
        return this.launchentry(this.getMbo(this.clientSession.getCurrentEvent().getRow()), false);
    }
    
    protected int launchentry(final MboRemote launchEntry, final boolean removeImmediately) throws MXException, RemoteException {
        // The current page is popped before the URL is built, so the dialog is closed even if an
        // exception follows.
        this.app.popPage(this.app.getCurrentPage(), removeImmediately);
        String url = this.ompService.getURL(this.launchEntryName, (OmpRemote)launchEntry, this.mainMbo);
        
		if(LaunchEntryDataBean.integrationLogger.isDebugEnabled()) 
		{
			LaunchEntryDataBean.integrationLogger.debug("Launch In Context url before makesafevalue():" + url);
		}
        if (LaunchEntryDataBean.integrationLogger.isDebugEnabled()) {
            LaunchEntryDataBean.integrationLogger.debug("Launch In Context url before makesafevalue():" + url);
        }
        final MaxLaunchEntryInfo mlei = this.ompService.getLaunchEntry(this.launchEntryName);
        
        // An empty URL is rejected before mlei's target window is read.
        if (WebClientRuntime.isNull(url)) 
        {
        	throw new MXApplicationException("iface", "NotValidLaunchEntry");
        }
        final String targetWindow = mlei.getTargetWindow();
        
        // Decode only the path part of the URL; the query string is kept unchanged.
		try {		
			int urlQueryIndex = -1;
			StringBuffer buf2 = new StringBuffer(url);
			urlQueryIndex = buf2.indexOf("?");	
			
			if ( urlQueryIndex > -1)  //query string exist
			{			
				int urlEndIndex = buf2.length()-1;
				String uriToken = buf2.substring(0, urlQueryIndex);  //url path before query string
				String queryToken = ""; 
				
				// If "?" is the last character, the query stays empty and the result still ends in
				// "?".
				if ((urlQueryIndex+1) <= urlEndIndex)
				{
					queryToken = buf2.substring(urlQueryIndex+1, urlEndIndex+1);
				}
				
				// decode percent escapes (e.g. %22) in the uri path
				uriToken = URLDecoder.decode(uriToken, "UTF-8");
				url = uriToken  + "?" + queryToken;
				
			}else
			{
				// decode percent escapes (e.g. %22) in the uri path
				url = URLDecoder.decode(url, "UTF-8");
			}					
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        // The URL opens in a new window unless the entry's target window is "_usecurrent"; the
        // target name is also passed through.
        this.app.openURL(url, !targetWindow.equals("_usecurrent"), targetWindow, "");
        return 1;
    }
  
    /**
     * Keeps ASCII letters, digits and the characters - _ . ! ~ * ' ( ) as they are, and passes
     * every other char separately through URLEncoder with UTF-8. For example, "a b/é" becomes
     * "a+b%2F%C3%A9", because URLEncoder turns a space into "+".
     */
    public String encode(final String url) throws MXException {
        String result = new String();
        final StringBuffer strbuf = new StringBuffer();
        final char[] sChars = url.toCharArray();
        for (int len = sChars.length, i = 0; i < len; ++i) {
            final int ch = sChars[i];
            if (65 <= ch && ch <= 90) {
                strbuf.append((char)ch);
            }
            else if (97 <= ch && ch <= 122) {
                strbuf.append((char)ch);
            }
            else if (48 <= ch && ch <= 57) {
                strbuf.append((char)ch);
            }
            else if (ch == 45 || ch == 95 || ch == 46 || ch == 33 || ch == 126 || ch == 42 || ch == 39 || ch == 40 || ch == 41) {
                strbuf.append((char)ch);
            }
            else {
                try {
                    strbuf.append(URLEncoder.encode(String.valueOf((char)ch), "UTF-8"));
                }
                catch (UnsupportedEncodingException ex) {
                    // An encoding failure is rethrown as the application error url_encoding_error,
                    // with the original exception as its cause.
                    throw new MXApplicationException("iface", "url_encoding_error", (Throwable)ex);
                }
            }
        }
        result = strbuf.toString();
        return result;
    }
}
