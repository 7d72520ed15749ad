/*
 * Purges old error records for each configured queue. For each queue with a positive retention
 * time, it deletes the flagged error-message rows and then their parent error rows, committing
 * once per queue. On an SQL failure it rolls back and rethrows the error as an MXSystemException.
 * The statements and the connection are released on every exit path.
 */
package psdi.iface.jms;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class KafkaErrorsCleanUp {

	protected static final MXLogger logger = MXLoggerFactory.getLogger("maximo.crontask.KafkaErrorsCleanup");
	DBManager dbm = null;
	UserInfo landlordUserInfo = null;

	/*
	 * Deletes error messages flagged for deletion that are older than the
	 * retention time (in hours) configured for each queue.
	 */
	public void clearMessageReprocessing(UserInfo userInfo) throws MXException, RemoteException {
		PreparedStatement del = null;
		PreparedStatement del1 = null;
		Connection con = null;
		
		try{
			con = MXServer.getMXServer().getDBManager()
				.getConnection(userInfo.getConnectionKey());

			Map queueCacheMap = MaxQueueCache.getInstance().getQueueConfig();
			Iterator itr = queueCacheMap.keySet().iterator();
			while (itr.hasNext()) {
				String queueName = (String) itr.next();
				QueueConfig config = (QueueConfig)(queueCacheMap.get(queueName));
				if (config.getRetentionTime()<=0) continue;
				// The cutoff is the server time minus the retention hours in milliseconds; for
				// example, 24 hours subtracts 24*3600000 = 86,400,000 ms, so only rows changed
				// more than a day ago match.
				long startTime = MXServer.getMXServer().getDate().getTime() - (config.getRetentionTime()*3600000);

				// The statement from the previous queue is closed before a new one is prepared;
				// the finally block closes the last one.
				if (del != null) del.close();
				// Child rows go first because this subquery finds them through maxinterror rows;
				// deleting those parents first would leave these rows unmatched.
				del = con.prepareStatement("delete from maxinterrormsg where messageid in  (select messageid from maxinterror where queuename = ? and deleteflag = 1 and changedate < ?)");

				del.setString(1, queueName);
				del.setTimestamp(2, new Timestamp(startTime));
				int res = del.executeUpdate();
				System.out.println("result 1 delete "+res);

				if (del1 != null) del1.close();
				del1 = con.prepareStatement("delete from maxinterror where queuename = ? and deleteflag = 1 and changedate < ?");
				
				del1.setString(1, queueName);				
				del1.setTimestamp(2, new Timestamp(startTime));
				int res1 = del1.executeUpdate();
				System.out.println("result 2 delete "+res1);

				// Committing per queue means deletes for earlier queues remain even if a later
				// queue fails; the rollback undoes only the current queue's work.
				con.commit();
			}
		}
		 catch (SQLException e) {
			try{
				if(con != null){
					// If the rollback itself fails, that error is thrown instead and the original
					// exception is never logged.
					con.rollback();
				}
			}
			catch(SQLException se){
				Object[] params = { new Integer(se.getErrorCode()).toString() };
				throw new MXSystemException("system", "sql", params, se);
			}
			if( logger.isErrorEnabled() ) {
				logger.error( e.getMessage(), e );
			}
			Object[] params = { new Integer(e.getErrorCode()).toString() };
			throw new MXSystemException("system", "sql", params, e);

		}
		finally{

			try{
				if (del != null) del.close();
			}
			catch(SQLException e){
				if( logger.isErrorEnabled() ) {
					logger.error(e.getMessage(), e);
				}
			}
			try{
				if (del1 != null) del1.close();
			}
			catch(SQLException e){
				if( logger.isErrorEnabled() ) {
					logger.error(e.getMessage(), e);
				}
			}
			try{
				MXServer.getMXServer().getDBManager()
					.freeConnection(userInfo.getConnectionKey());
			}
			catch(Exception e){
				if( logger.isErrorEnabled() ) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
    
}
