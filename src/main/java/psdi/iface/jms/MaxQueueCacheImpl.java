/*
 * Keeps an in-memory map of queue settings read from the maxqueue table, exposed as the cache
 * named QUEUE. init and both reload methods run loadConfig. loadConfig reads every row, or only
 * one tenant's rows, decrypts the stored passwords, builds a QueueConfig per queue, opens a
 * producer pool for each queue and flags the queues that other queues name as their error queue.
 * The new map and error-queue set are built in local variables and then assigned to the volatile
 * fields, so a reader of getQueueConfig sees either the previous map or the new one. reload also
 * refreshes the message error handlers after loading.
 */
package psdi.iface.jms;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MaximoCache;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MaxQueueCacheImpl implements MaximoCache
{
    //map containing all the queue config information
    private volatile Map<String,QueueConfig> queueMap = new HashMap<String,QueueConfig>();
    
    //Set containing all error queue names
    private volatile Set<String> errorQueueNames = new HashSet<String>();

    //The cache name is "QUEUE"
    public static final String NAME = "QUEUE";

    protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

    public MaxQueueCacheImpl()
    {
    }

    //load the queue config
    public void init() throws MXException
    {
        loadConfig();
    }

    //reload the queue config
    @Override
    public void reload() throws MXException
    {
        // Unlike init, reload also refreshes the error handler cache once the new queue map has
        // been assigned.
        loadConfig();
        //refresh the error handler cache
        MessageErrorHandlerFactory.getInstance().refreshErrorHandlers();
    }

    public void reload(String key) throws MXException
    {
        // The key is ignored; every queue is reloaded.
        reload();
    }

    public String getName()
    {
        return NAME;
    }

    //return all the queue configs back to the caller
    public Map getQueueConfig()
    {
        // Returns the map currently held by the field, not a copy; a later reload assigns a new
        // map and leaves this one as it was.
        return queueMap;
    }

    //return  the queue config of the queue with given name
    public QueueConfig getQueueConfig(String queueName)
    {
        // Returns null when no queue with that exact name was loaded.
        return queueMap.get(queueName);
    }

    //load the queue config from the maximo database
    private void loadConfig()
    {
        Map<String,QueueConfig> newQueueMap = new HashMap<String,QueueConfig>();
        Set<String> newErrorQueueNames = new HashSet<String>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        UserInfo systemUserInfo = null;

        try
        {

            SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
            systemUserInfo = secServ.getSystemUserInfo();

            connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());

            // With multitenancy enabled and a tenant context of 2, only rows whose tenantid equals
            // that context are read; otherwise every row is read.
            if (MXServer.isMTEnabled() && MXServer.getTenantContext() == 2)
            {
                ps = connection
                    .prepareStatement("select queuename, isinbound, issequential, qconfactjndiname, inconfactory, providerurl, emailaddr, maxtrycount, userid, password, iscompress, istext, provideruser, providerpassword, provider, retentiontime, errorqueue from maxqueue where tenantid = " + MXServer.getTenantContext());
            }
            else
            {
                ps = connection.prepareStatement(
                    "select queuename, isinbound, issequential, qconfactjndiname, inconfactory, providerurl, emailaddr, maxtrycount, userid, password, iscompress, istext, provideruser, providerpassword, provider, retentiontime, errorqueue from maxqueue");
            }

            rs = ps.executeQuery();
            QueueConfig queueCfg = null;

            // Existing producer pools are closed only after the query has run, so a failure in the
            // lookup, the connection or the query leaves them open; each loaded queue then gets a
            // pool through getInstance below.
            JMSProducerPool.closeAll();
            while (rs.next())
            {
                String queueName = rs.getString(1);
                int inbound = rs.getInt(2);
                int issequential = rs.getInt(3);
                String qConFactory = rs.getString(4);
                String iniConFactory = rs.getString(5);
                String providerUrl = rs.getString(6);
                String emailAddr = rs.getString(7);
                int maxtryCount = rs.getInt(8);
                String userid = rs.getString(9);
                byte[] crypPass = rs.getBytes(10);
                int compress = rs.getInt(11);
                String password = null;

                // A null column leaves the password null; otherwise the bytes are decrypted with
                // the server cipher.
                if (crypPass == null)
                {
                    password = null;
                }
                else
                {
                    password = MXServer.getMXServer().getMXCipher().decData(crypPass);
                }

                int text = rs.getInt(12);
                String providerUser = rs.getString(13);
                
                byte[] provpass = rs.getBytes(14);
                String providerPassword = null;

                // wasNull refers to column 14, just read, so a null provider password is never
                // passed to the cipher.
                if (rs.wasNull())
                {
                    providerPassword = null;
                }
                else
                {
                    providerPassword = MXServer.getMXServer().getMXCipher().decData(provpass);
                }
                String msgprovider = rs.getString(15);
                // A provider value of JMS, in any letter case, is stored as null in the config;
                // any other value, including null, is kept as it is.
                if ("JMS".equalsIgnoreCase(msgprovider))
                {
                    msgprovider = null;
                }
                int retetionTime = rs.getInt(16);
                
                // getInt already yields 0 for NULL; this makes a null retention time explicitly 0.
                if(rs.wasNull())
                {
                	retetionTime = 0 ;
                }
                
                String errorQueueName = rs.getString(17);
                
                // Only non-null error queue names go into the set that is used below to flag error
                // queues.
                if(rs.wasNull())
                {
                	errorQueueName = null;
                }
                else
                {
                	newErrorQueueNames.add(errorQueueName);
                }
                
                // Integer flags become true only when they equal 1, so 0, 2 or NULL (read as 0)
                // all mean false.
                queueCfg = new QueueConfig(queueName, iniConFactory, qConFactory, providerUrl, emailAddr, issequential == 1,
                    inbound == 1, maxtryCount, userid, password, compress == 1, text == 1, providerUser, providerPassword, msgprovider,
                    retetionTime,errorQueueName);
                // A duplicate queue name overwrites the earlier entry.
                newQueueMap.put(queueName, queueCfg);
                JMSProducerPool.getInstance(queueCfg.getConfactName(), queueCfg.getEnv());
            }
            
            //mark every queue used as an error queue with the serves-as-error-queue flag
            for(String qname:newErrorQueueNames)
            {
            	// Example: if queue A names B as its error queue and B is also a row of maxqueue,
            	// B's config is flagged; a name with no matching row is skipped.
            	QueueConfig errQueueCfg = newQueueMap.get(qname);
            	
            	if(errQueueCfg!=null)
            	{
            		errQueueCfg.setServesAsErrorQueue(true);
            	}
            }

        }
        catch (Exception e)
       {
    	   // Any failure is logged and swallowed, so init and reload do not throw when loading
    	   // fails.
    	   if (integrationLogger.isErrorEnabled())
    	   {
    		   integrationLogger.error(e.getMessage(),e);
    	   }
           integrationLogger.warn("unable to load config for Queue:: No consumers will be started");
        }
        finally
        {
            // This assignment runs even after a failure, so the cache then holds only the rows
            // read before it, possibly none.
            queueMap = newQueueMap;
            errorQueueNames = newErrorQueueNames;
            // Cleanup runs only once the system user was obtained, because the connection key
            // comes from it; the connection is freed by that key rather than closed directly.
            if (systemUserInfo != null)
            {
                try
                {
                    if (ps != null)
                        ps.close();
                }
                catch (Exception e)
                {
        		   if (integrationLogger.isErrorEnabled())
        		   {
        			   integrationLogger.error(e.getMessage(),e);
        		   }
                }
                try
                {
                    MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
                }
                catch (RemoteException re)
                {
                    MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
                }
            }
        }
    }
}
