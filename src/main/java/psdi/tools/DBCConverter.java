/*
 * Command-line tool that turns arguments into a single MIC call. Each argument is read as a
 * two-character flag followed by its value, and the values fill a set of string options with
 * defaults. It then connects an MXSession to the host with the given user, password and optional
 * tenant. It looks up the MIC service and calls tryObjectStructure with "DBC" and a
 * semicolon-joined string whose fields and order depend on the -s source. It exits with 0 on
 * success and 1 on error. A SKIP_TRANSACTION error prints a hint and returns without calling exit.
 */
package psdi.tools;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicServiceRemote;
import psdi.util.MXException;
import psdi.util.MXSession;

public class DBCConverter
{
	public static void main(String argv[])
	{

		String source = null;
		// Flags are kept as "0"/"1" text because they are concatenated straight into the request
		// string.
		String name = "0";
		String whereClause = null;
		String user = null;
		String password = null;
		String hostName = "localhost";
		String addHeader ="1";
		String useDefaultDate ="1";
		String entService = "0";
		String pubChannel = "0";
		String extSystem = "0";
		String addDelete="0";
		String addResourceType="1";
		String skipLangCode = "0";
        String fileName = null;
        String grantApp = null;
        String tenantCode = null;
        String workCenter = null;
        String auth = null;
        String groupName = null;
        String description = null;
        String appType = null;
        String osUsed = null;
        String userId = null;
        String skipTables = null;
		try
		{
			for (int i = 0; i < argv.length; i++)
			{
				// For example, "-fout.dbc" splits into "-f" and "out.dbc". Flags compare
				// case-insensitively, so "-F" also works.
				String paramName = argv[i].substring(0, 2);
				String paramValue = argv[i].substring(2);
				// substring never returns null, so this only turns an empty value into "".
				if (paramValue == null || !(paramValue.length() > 0))
					paramValue = "";

				// Only the value "0" turns the header off; any other value keeps "1". The -d and
				// -r flags follow the same rule.
				if (paramName.equalsIgnoreCase("-a"))
					if (!paramValue.equals("") && paramValue.equals("0"))
						addHeader = "0";

				if (paramName.equalsIgnoreCase("-b"))
					if (!paramValue.equals(""))
						workCenter = paramValue;

				if (paramName.equalsIgnoreCase("-c"))
					if (!paramValue.equals(""))
						pubChannel = paramValue;

				if (paramName.equalsIgnoreCase("-d"))
					if (!paramValue.equals(""))
						if (paramValue.equals("0"))
							useDefaultDate = "0";
				
				if (paramName.equalsIgnoreCase("-e"))
					if (!paramValue.equals(""))
						entService = paramValue;

				if (paramName.equalsIgnoreCase("-f"))
					if (paramValue.equals(""))
						throw new Exception("-f parameter was specified but no file name was given.");
					else
                    {
                            fileName = paramValue;
                            // The extension is the text after the last dot, checked
                            // case-insensitively. For example, "a.b.SQL" yields "SQL" and is
                            // accepted, while "script" has no dot and is rejected.
                            if (fileName.indexOf(".") != -1)
                            {
                                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                if (!extension.equalsIgnoreCase("dbc") && !extension.equalsIgnoreCase("sql") &&
                                    !extension.equalsIgnoreCase("db2") && !extension.equalsIgnoreCase("ora") && !extension.equalsIgnoreCase("sqs"))
                                        throw new Exception ("File Extension has to be ora, dbc, sql, db2, sqs");
                            }
                            else throw new Exception("No file Extension is specified");
                    }

				if (paramName.equalsIgnoreCase("-g"))
					if (!paramValue.equals(""))
						grantApp = paramValue;

				if (paramName.equalsIgnoreCase("-h"))
					if (!paramValue.equals(""))
						hostName = paramValue;
				
				if (paramName.equalsIgnoreCase("-i"))
					if (!paramValue.equals(""))
						auth = paramValue;
				
				if (paramName.equalsIgnoreCase("-j"))
					if (!paramValue.equals(""))
						skipTables = paramValue;
				
				if (paramName.equalsIgnoreCase("-k"))
					if (!paramValue.equals(""))
						groupName = paramValue;
				
				if (paramName.equalsIgnoreCase("-l"))
					if (!paramValue.equals(""))
						description = paramValue;
				
				if (paramName.equalsIgnoreCase("-m"))
					if (!paramValue.equals(""))
						appType = paramValue;
				
				if (paramName.equalsIgnoreCase("-n"))
				{
					// An empty name is rejected only when the source parsed so far is INT, OS or
					// BYOS. In any other case the empty value replaces the default "0".
					if (paramValue.equals(""))
						if (source.equals("INT") || source.equals("OS") || source.equals("BYOS"))
								throw new Exception("-n parameter was specified but no name was given.");
					name = paramValue;
				}
				
				if (paramName.equalsIgnoreCase("-o"))
					if (!paramValue.equals(""))
						osUsed = paramValue;

				// The -p, -s, -t and -u flags require a value. An empty value throws a plain
				// Exception, whose message alone is printed.
				if (paramName.equalsIgnoreCase("-p"))
					if (paramValue.equals(""))
						throw new Exception("-p parameter was specified but no password.");
					else
						password = paramValue;

				if (paramName.equalsIgnoreCase("-r"))
					if (!paramValue.equals(""))
						   if(paramValue.equals("0"))
							   addResourceType = "0";

				if (paramName.equalsIgnoreCase("-s"))
					if (paramValue.equals(""))
						throw new Exception("-s parameter was specified but no source.");
					else
						source = paramValue;

                if (paramName.equalsIgnoreCase("-t"))
                    if (paramValue.equals(""))
                        throw new Exception("-t parameter was specified but no tenant code.");
                	else
                		tenantCode = paramValue;

                if (paramName.equalsIgnoreCase("-u"))
					if (paramValue.equals(""))
						throw new Exception("-u parameter was specified but no user name.");
					else
						user = paramValue;
				
				if (paramName.equalsIgnoreCase("-v"))
					if (!paramValue.equals(""))
						userId = paramValue;

				// The value is stored even when empty, so a bare "-w" gives "" rather than null.
				if (paramName.equalsIgnoreCase("-w"))
					whereClause = paramValue;
				
				if (paramName.equalsIgnoreCase("-x"))
					if (!paramValue.equals(""))
						extSystem = paramValue;
				
				if (paramName.equalsIgnoreCase("-y"))
					if (!paramValue.equals(""))
						addDelete = paramValue;
				
				if (paramName.equalsIgnoreCase("-z"))
					if (!paramValue.equals(""))
						skipLangCode = paramValue;
			}

			// Only source and file are required. The user and password may stay null when they
			// reach the session.
			if (source == null || fileName == null)
				throw new Exception("Usage: DBCConverter -s<source> -f<file>.<dbc|sql|ora|db2|sqs> -u<user> -p<password> [-h<host>] [-n<name>] [-w<where>] ...");
			MXSession s = MXSession.getSession();
			s.setHost(hostName);
			s.setUserName(user);
			s.setPassword(password);
			if (tenantCode != null)
			{
				s.setTenant(tenantCode);
			}
			// The host, credentials and optional tenant must be set before connect.
			s.connect();
			// Options that were never given appear as the text "null". For example, -sTABLE
			// -fx.dbc sends "TABLE;0;0;0;null;1;null;x.dbc". In every layout the source, addDelete
			// and skipLangCode lead and the file name comes last.
			if(source.equals("INT"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC","INT"+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+addHeader+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("JSONRES"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				// Same layout as INT, except that addResourceType takes the place of addHeader.
				mic.tryObjectStructure("DBC","JSONRES"+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+addResourceType+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("JSONMAP"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC","JSONMAP"+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("TABLE"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC",source+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+whereClause+";"+useDefaultDate+";"+grantApp+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("START"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC",source+ ";" + addDelete + ";" + skipLangCode + ";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("END"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				// END carries useDefaultDate and skipTables, but no name.
				mic.tryObjectStructure("DBC",source+ ";" + addDelete + ";" + skipLangCode + ";"+useDefaultDate+";"+skipTables+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("BYOS"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC","BYOS"+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+whereClause+";"+useDefaultDate+";"+grantApp+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("TENANT"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC","TENANT"+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+whereClause+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("MEA"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				mic.tryObjectStructure("DBC","MEA"+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+entService+";"+pubChannel+";"+extSystem+";"+grantApp+";"+fileName,s.getUserInfo());	
			}
			else if(source.equals("WC"))
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				// WC leaves out the name and sends the work-centre fields in this fixed order.
				mic.tryObjectStructure("DBC","WC"+ ";" + addDelete + ";" + skipLangCode + ";" + workCenter +";" + description +";" + appType +";" + osUsed +";" + groupName + ";" + auth + ";" + userId +";"+fileName,s.getUserInfo());	
			}
			else
			{
				MicServiceRemote mic = (MicServiceRemote) s.lookup("MIC");
				// Any other source, OS included, uses this general layout.
				mic.tryObjectStructure("DBC",source+ ";" + addDelete + ";" + skipLangCode + ";"+ name+";"+extSystem+";"+grantApp+";"+workCenter+";"+auth+";"+groupName+";"+fileName,s.getUserInfo());	
			}
			
		}
		catch (Exception e)
		{
			// The session reports SKIP_TRANSACTION when no rowstamp has been loaded. The return
			// skips exit(0), but the finally block still runs.
			if(e instanceof MXException && ((MXException)e).getErrorKey().equals("SKIP_TRANSACTION"))
			{
				System.out.println("Rowstamp was never loaded. Run convert with START first to start processing");
				return;
			}
			// Argument errors are thrown as the exact Exception class and print only their
			// message. Any other exception prints a full stack trace.
			if (e.getClass() == Exception.class)
				System.out.println(e.getMessage());
			else
				e.printStackTrace();
			System.exit(1);
		}finally
		{
			// Runs on success and on the SKIP_TRANSACTION return. The System.exit(1) call above
			// stops the JVM before this block is reached.
			IntegrationContext.destroyCurrentContext();
		}
		System.exit(0);
	}
}
