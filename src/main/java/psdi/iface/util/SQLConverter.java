/*
 * Exports configuration rows from the database as SQL script, CSV or DBC XML files that can be
 * loaded into another system. convert turns request parameters into a semicolon-separated command.
 * convertData parses the command's type, two flags and target file, then hands the rest to one
 * converter per type. Each converter dumps its tables through SQLConverterUtil.writeDumpTable,
 * adding to a shared line counter, print stream and element list. convertData then saves the
 * buffered text, or builds a DBC file from the collected elements, and runs follow-up writers for
 * interactions and object structures. START and END bracket a recording: START stores each table's
 * highest rowstamp, and END dumps the rows changed since.
 */
package psdi.iface.util;

import com.ibm.tivoli.maximo.cos.COSApi;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;
import com.ibm.tivoli.maximo.interaction.obp.OBPGenerator;
import com.ibm.tivoli.maximo.interaction.obp.WSIO;
import com.ibm.tivoli.maximo.interaction.process.InteractionCache;
import com.ibm.tivoli.maximo.interaction.process.InteractionInfo;
import com.ibm.tivoli.maximo.interaction.process.InteractionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

import psdi.iface.mic.InvokeChannelCache;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboSetInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Keeps per-conversion state in instance fields that convertData resets and every converter reads
 * and updates, so two conversions running on one instance at the same time would mix their output.
 */
public class SQLConverter
         {
         /**
          * Running count of written lines or rows, passed into and returned from each
          * writeDumpTable call; convertData checks it to decide whether to append a commit.
          */
         int numLines=0;
         /**
          * Print stream over the fo buffer in UTF-8. Several writers replace both with a fresh
          * pair before writing a side file, so a later read of fo sees only what was printed after
          * the swap.
          */
         PrintStream out=null;
         ByteArrayOutputStream fo=null;
         /**
          * Created for each conversion over the given connection. Its dbOut value selects the SQL
          * dialect, and it names and writes every output file.
          */
         SQLConverterUtil util = null;
         /**
          * User whose connection key supplies the database connection; writeDBCObjects also passes
          * it to the domain lookup.
          */
         UserInfo ui = null;
         /**
          * Command type, the text before the first semicolon, such as TABLE, OS or WC; it is also
          * passed to buildDBCFile.
          */
         String type = null;
         /**
          * 1 means DBC XML built from allData and 2 means CSV, both chosen from the file extension
          * in convertData; 0 is SQL script output, for which a commit line is added.
          */
         int fileType = 0;
         /**
          * True when the command's second field is 1; passed to every dump call and, for TENANT,
          * also switches on the object storage export.
          */
         boolean addDelete = false;
         /**
          * True when the command's third field is 1; passed to every dump call, and for TENANT it
          * turns the export into row counts only.
          */
         boolean skipLangCode = false;
         /**
          * Target file name without its extension; side files take their names from it by adding
          * suffixes such as _wc, _auth, _group, _user and _obp.
          */
         String fileName = null;
         /**
          * Text after the last dot of the target file, which selects the file type and dialect and
          * becomes the extension of the written files.
          */
         String extension = null;
         /**
          * Artifact name read by the converters. convertTable joins several table names with
          * underscores, e.g. ASSET then LOCATIONS gives ASSET_LOCATIONS when it starts null.
          */
         String name=null;
         /**
          * DBC elements collected by every dump call and by the work center writer; convertData
          * hands the whole list to buildDBCFile when fileType is 1.
          */
         List<Element> allData = new ArrayList<Element>();
	/**
	 * Output subdirectory names returned by the converters and given to util.getFileName or
	 * buildDBCFile as the folder of the written files.
	 */
	public static final String OS_DIR = "os";
  	public static final String WORKCENTER_DIR = "workcenter";
  	public static final String MEA_DIR = "mea";
  	public static final String TABLE_DIR = "table";
  	public static final String PUBLISH_CHANNEL_DIR = "publish";
  	public static final String SCRIPT_DIR = "script";
  	public static final String INVOKE_CHANNEL_DIR = "invoke";
  	public static final String ENTERPRICE_SERVICE_DIR = "eservice";
  	public static final String END_POINT_DIR = "endpoint";
  	public static final String WS_REGISTRY_DIR = "ws";
  	public static final String EXTERNAL_SYSTEM_DIR = "extsystem";
  	public static final String OSLC_RESOURCE_DIR = "oslcresource";
        public static final String JSON_RESOURCE_DIR = "jsonresource";
        public static final String JSON_MAP_DIR = "jsonmap";

         public static final String RECORD_DIR = "record";
         public static final String TENANT_DIR = "tenant";
         
         /**
          * Builds the command for convertData from query parameters, reading only the first value
          * of each. Example: source=table, name=ASSET, filename=a.dbc and no other parameters give
          * TABLE;0;0;ASSET;1=1;0;N;a.dbc.
          */
         public byte[] convert(Map<String, String[]> queryParams, UserInfo userInfo)
          throws MXException, RemoteException
                 {
                 // The source parameter is required and is matched without regard to case, because
                 // it is upper-cased below.
                 if (!queryParams.containsKey("source"))
                
                    throw new MXApplicationException("oslc","missingsource");
                 String source =   queryParams.get("source")[0].toUpperCase();
                 // GLDIR only reports the MEA global directory path with a trailing separator, as
                 // bytes; no export takes place.
                 if (source.equals("GLDIR"))
                     {
                     String fileName = MicUtil.getMeaGlobalDir(false)+File.separator;
                     return fileName.getBytes();
                     }
                 
                // Boolean parameters become 1 only for the exact text true; any other text,
                // including TRUE, gives 0, because convertData compares its flags with 1.
                String addHeader = "0";
                if (queryParams.containsKey("addheader"))
                         {
                         addHeader =   queryParams.get("addheader")[0];
                         if (addHeader.equals("true"))
                             addHeader = "1";
                         else
                            addHeader = "0";
                         }              
                 
                  // The default is the text null, which the work center writers treat the same as
                  // a missing value.
                  String workCenter = "null";
                 if (queryParams.containsKey("workcenter"))
                     workCenter =   queryParams.get("workcenter")[0];
                 
                 String pubChannel = "";
                 if (queryParams.containsKey("pubchannel"))
                     pubChannel =   queryParams.get("pubchannel")[0];
                 
                 String useDefaultDate = "0";
                 if (queryParams.containsKey("usedefaultdate"))
                         {
                         useDefaultDate =   queryParams.get("usedefaultdate")[0];
                         if (useDefaultDate.equals("true"))
                             useDefaultDate = "1";
                         else
                            useDefaultDate = "0";
                         }
                
                 String entService = "";
                 if (queryParams.containsKey("entservice"))
                     entService =   queryParams.get("entservice")[0];
                 
                 String fileName = null;
                 // Every source except START needs a file name that contains a dot, because
                 // convertData splits the last field at its last dot into name and extension.
                 if (!source.equals("START"))
                    {
                     
                     if (!queryParams.containsKey("filename"))
                        throw new MXApplicationException("oslc","missingfilename");     
                     fileName = queryParams.get("filename")[0];
                     // A name without a dot is rejected here, before convertData would fail on it
                     // with a less specific error.
                     if (fileName.indexOf(".")== -1)
                         throw new MXApplicationException("oslc","missingextension");   
                    }
                 
                 String grantApp = "N";
                 if (queryParams.containsKey("grantapp"))
                     grantApp =   queryParams.get("grantapp")[0];
                 
                 String auth = "ALL";
                 if (queryParams.containsKey("auth"))
                     auth =   queryParams.get("auth")[0];
                 
                 // The text null here also stands for no group, which the work center writers
                 // replace with the work center name.
                 String groupName = "null";
                 if (queryParams.containsKey("groupname"))
                     groupName =   queryParams.get("groupname")[0];
                 
                 String description = "";
                 if (queryParams.containsKey("description"))
                     description =   queryParams.get("description")[0];
                 
                 String appType = "null";
                 if (queryParams.containsKey("apptype"))
                     appType =   queryParams.get("apptype")[0];
                 
                 String name = null;
                 if (queryParams.containsKey("name"))
                     name =   queryParams.get("name")[0];
                
                 String osUsed = "";
                 if (queryParams.containsKey("osused"))
                     osUsed =   queryParams.get("osused")[0];
                 
                 // Comma-separated table names that END leaves out of the recording; empty means
                 // no table is skipped.
                 String skipTables = "";
                 if (queryParams.containsKey("skiptables"))
                     skipTables =   queryParams.get("skiptables")[0];
                 
                 String addResourceType = "0";
                 if (queryParams.containsKey("addresourcetype"))
                         {
                         addResourceType =   queryParams.get("addresourcetype")[0];
                         if (addResourceType.equals("true"))
                             addResourceType = "1";
                         else
                            addResourceType = "0";
                         }
                 
                 String userId = "";
                 if (queryParams.containsKey("userid"))
                     userId =   queryParams.get("userid")[0];
                 
                 
                 String extSystem = "0";
                 if (queryParams.containsKey("extsystem"))
                     extSystem =   queryParams.get("extsystem")[0];
                 
        
                 String addDelete = "0";
                 if (queryParams.containsKey("adddelete"))
                         {
                         addDelete =   queryParams.get("adddelete")[0];
                         if (addDelete.equals("true"))
                             addDelete = "1";
                         else
                            addDelete = "0";
                         }
                 
                 String skipLangCode = "0";
                 if (queryParams.containsKey("skiplangcode"))
                         {
                         skipLangCode =   queryParams.get("skiplangcode")[0];
                         if (skipLangCode.equals("true"))
                             skipLangCode = "1";
                         else
                            skipLangCode = "0";
                         }
                 
                 // The default 1=1 makes the dumps select every row of the chosen tables.
                 String whereClause = "1=1";
                 if (queryParams.containsKey("where"))
                     whereClause =   queryParams.get("where")[0];
                
                 
                 // Each branch lays out its fields in the order its converter reads them, after
                 // the common type;addDelete;skipLangCode prefix. START uses a fixed text.dbc only
                 // so that the file parsing succeeds; nothing is written for it.
                 if (source.equals("START"))
                     {
                     return convertData(source+";0;0;text.dbc",userInfo);
                     }
                 else if (source.equals("END"))
                     {
                     // For example useDefaultDate 1 and skipTables ASSET give
                     // END;0;0;1;ASSET;rec.sql for a file rec.sql.
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+useDefaultDate+";"+skipTables+";"+fileName,userInfo);
                     }
                 else if (source.equals("INT"))
                     {
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+addHeader+";"+fileName,userInfo);
                     }
                 else if (source.equals("JSONRES"))
                     {
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+addResourceType+";"+fileName,userInfo);
                     }
                 else if (source.equals("JSONMAP"))
                     {
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+fileName,userInfo);
                     }
                 else if (source.equals("TABLE"))
                    return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+whereClause+";"+useDefaultDate+";"+grantApp+";"+fileName,userInfo);
                 else if (source.equals("BYOS"))
                    return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+whereClause+";"+useDefaultDate+";"+fileName,userInfo);
                 else if (source.equals("MEA"))
                     {
                     // Empty service or channel names stay empty fields here; convertMEAArtifacts
                     // splits with a limit that keeps them in place, and an empty name yields no
                     // items.
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+entService+";"+pubChannel+";"+extSystem+";"+grantApp+";"+fileName,userInfo);
                     }
                 else if (source.equals("WC"))
                     {
                     // Empty description, object structure or user id fields keep their positions
                     // because writeDBCWorkCenter also splits with limit -1.
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+workCenter+";"+description+";"+appType+";"+osUsed+";"+groupName+";"+auth+";"+userId+";"+fileName,userInfo);
                     }
                 else
                     return convertData(source+";"+addDelete+";"+skipLangCode+";"+name+";"+extSystem+";"+grantApp+";"+workCenter+";"+auth+";"+groupName+";"+fileName,userInfo);
                 }
         
         /**
          * Runs a conversion as the user info that the MIC service creates; the service is looked
          * up from the server by name.
          */
         public byte[] convertData(String data) throws MXException, RemoteException
           {
                MicService srv =  (MicService) MXServer.getMXServer().lookup("MIC");
                return convertData(data,srv.getNewUserInfo());
           }
         
         /**
          * Falls back to the system user info when none is given. The ui field set here is also
          * read later by writeDBCObjects.
          */
         public byte[] convertData(String data, UserInfo userInfo) throws MXException, RemoteException
           {
         
            if (userInfo != null)
               ui = userInfo;
            else
               ui = MXServer.getMXServer().getSystemUserInfo();
            try
                {
                // The connection is taken by the user's connection key and freed with the same key
                // in finally, whether the conversion returns or throws. The schema owner comes
                // from mxe.db.schemaowner, with MAXIMO as the default.
                return convertData(data, MXServer.getMXServer().getDBManager().getConnection(ui.getConnectionKey()), MXServer.getMXServer().getProperty("mxe.db.schemaowner", "MAXIMO"));
                }
            finally 
                {
                MXServer.getMXServer().getDBManager().freeConnection(ui.getConnectionKey());
                }
            }
    
         /**
          * Example: TABLE;1;0;ASSET;1=1;1;N;assets.dbc gives type TABLE, fileName assets,
          * extension dbc, fileType 1 and dbOut 1, sets addDelete true and skipLangCode false, and
          * passes ASSET;1=1;1;N;assets.dbc to convertTable.
          */
         public byte[] convertData(String data, Connection con, String schemaOwner) throws MXException, RemoteException
                 {
                 String dir=null;  
                 
                 try
                    {
                    // Each call starts a new counter, a new UTF-8 buffer and a new utility bound
                    // to the given connection and schema owner.
                    numLines=0;
                    fo = new ByteArrayOutputStream();
                    out = new PrintStream(fo,true,"UTF8");
                    util = new SQLConverterUtil(con, null, schemaOwner);
                  
                    // The command needs a semicolon and a dot in its last field. Otherwise indexOf
                    // returns -1, substring throws, and the catch below turns this into a system
                    // major error.
                    type = data.substring(0,data.indexOf(";"));
                    String rest = data.substring(data.indexOf(";")+1);
                    String file = data.substring(data.lastIndexOf(";")+1);
                    fileName = file.substring(0,file.lastIndexOf("."));
                    extension =  file.substring(file.lastIndexOf(".")+1);
                    
                    if (extension.equalsIgnoreCase("dbc"))
                        fileType = 1;
                    
                    if (extension.equalsIgnoreCase("csv"))
                        fileType = 2;
                    
                    // dbOut selects the SQL dialect for the utility: 3 for db2, 2 for sqs and 1
                    // for anything else, including dbc and csv.
                    if (extension.equalsIgnoreCase("db2"))
                        util.dbOut = 3;
                    else if (extension.equalsIgnoreCase("sqs"))
                        util.dbOut = 2;
                    else
                        util.dbOut = 1;
                    
                     // add the delete yes/no flag
                    addDelete = rest.substring(0,rest.indexOf(";")).equals("1");
                    rest = rest.substring(rest.indexOf(";")+1);
                    
                    // skip langcode yes/no flag
                     skipLangCode = rest.substring(0,rest.indexOf(";")).equals("1");
                    rest = rest.substring(rest.indexOf(";")+1);
                    
                    // START only takes the rowstamp snapshot and returns an empty array, skipping
                    // the commit and the file write below.
                    if (type.equals("START"))
                        {
                        recordStart();
                        return new String().getBytes();
                        }
                    else if (type.equals("END"))
                        dir = recordEnd(rest);
                    else if (type.equals("INT"))
                        dir = convertInteraction(rest);
                    else if (type.equals("JSONRES"))
                        dir = convertJSONResource(rest);
                    else if (type.equals("JSONMAP"))
                        dir = convertJSONMap(rest);
                    else if (type.equals("TABLE"))
                        dir = convertTable(rest);
		    else if (type.equals("MEA"))
                        dir = convertMEAArtifacts(rest);
                    else  if (type.equals("BYOS"))
                        dir = convertBYOSArtifacts(rest);
                    else if (type.equals("TENANT"))
                       {   
                       // convertTenant writes its own per-table files and zips, so TENANT returns
                       // null instead of bytes.
                       dir = convertTenant(rest);
                       return null;
                       }
                    else if (type.equals("WC"))  
                        dir = writeDBCWorkCenter(rest);
                    else
                        dir = convertArtifacts(rest);
                    
                   
                  System.out.println("Number of lines " + numLines);
                  
                  // A commit statement ends SQL output only when something was written; DBC and
                  // CSV output gets none.
                  if (numLines > 0 && fileType == 0)
                     {
                      String stmt = "commit";
                      stmt = stmt + "\r\n;\r\n";
                      out.println(stmt);  
                     }
                  
                  byte[] reternData=null;
                  
                  // For SQL and CSV the buffer is both saved in the returned directory and
                  // returned. For DBC the bytes come from buildDBCFile over allData, with the
                  // command type passed along.
                  if (fileType != 1)
                     {
                     reternData = fo.toByteArray();
                     XMLUtils.writeBytesToXMLFile(reternData, util.getFileName(dir,fileName,extension));
                     }
                  else
                     reternData = util.buildDBCFile(fileName, dir, allData,type, false);
                  

                  // close the output and stream since we recording in memory
                  out.close();
                  out.flush();

                  // These follow-ups run after the main output has been taken and write their own
                  // side files. writeDBCInteraction uses the name set by convertInteraction, and
                  // writeDBCOSWorkCenter parses rest again for the work center fields.
                  if (type.equals("INT"))
                      writeDBCInteraction(out, util, 0, name);
                  
                  if (type.equals("OS"))
                      writeDBCOSWorkCenter(rest);
                 
                  return reternData;
                  }
                 catch (Exception e)
                    {
                    // MXExceptions pass through unchanged. Anything else is printed and replaced
                    // by a generic system major error that does not carry the original cause.
                    if (e instanceof MXException)
                       throw (MXException)e;
                    e.printStackTrace();
                    throw new MXApplicationException("system", "major");
                    }
                }
    
        /**
         * Reads the name and the header flag, looks up the cached interaction, then writes what it
         * depends on in this order: objects and domains, menu and options, the request and
         * response object structures, the invoke channel, its end point, and the mapping rows.
         */
        public String convertInteraction(String data) throws Exception
           {
          
           boolean addHeader = true;
           // extract out 
            StringTokenizer tokenizer = new StringTokenizer(data, ";");
            int i = 0;
            while (tokenizer.hasMoreElements())
                {
                // Tokens after the second, such as the file name, are read and ignored.
                if (i==0)
                    name = tokenizer.nextToken();
                else if (i == 1)
                    addHeader = MXFormat.stringToBoolean(tokenizer.nextToken()); 
		 else 
                    tokenizer.nextToken();
                i++;
                }           
           
           InteractionInfo interactionInfo = InteractionCache.getInstance().getInteractionInfo(name);
           // write the objects
           writeDBCObjects(out, util,numLines, interactionInfo);
            
           // write the UI
           writeDBCUI(out, util,numLines, interactionInfo, addHeader);
           
           // write the os structure
           String intObjectWhere = "intobjectname = '" + interactionInfo.getRequestOSName() + "' or intobjectname = '" + interactionInfo.getResponseOSName() + "'";
           
           writeDBCObjectStructure(out, util,numLines, intObjectWhere, null);
           
           // write the invoke channel
           writeDBCInvokeChannel(out, util,numLines, interactionInfo.getChannelName()); 
           
           // write the end point   
           String endPointName = InvokeChannelCache.getInstance().getInvokeInfo(interactionInfo.getChannelName()).getEndPointName();  
           writeDBCEndPoint(out, util,numLines, endPointName);    
           
           writeDBCInteractionMap(out, util,numLines, interactionInfo); 
          
           // The returned name is the output directory of the main file.
           return "interaction";
           }
	
	 /**
	  * Exports a JSON resource: the MAXOBJECT rows of every object in its object map, the
	  * relationships that link them, an end point with the same name, and the resource rows, plus
	  * the resource type rows when a type is given.
	  */
	 public String convertJSONResource(String data) throws Exception
            {
            
           
            String resourceType = null;
             StringTokenizer tokenizer = new StringTokenizer(data, ";");
            int i = 0;
            while (tokenizer.hasMoreElements())
                {
                if (i==0)
                    name = tokenizer.nextToken();
                else if (i == 1)
                    resourceType = tokenizer.nextToken(); 
		 else 
                    tokenizer.nextToken();
                i++;
                }           
            
            // The resource name is quoted as given here, while the jsonobjectmap query below
            // upper-cases it.
            String whereClause = "resourcename = '"+name+"'";
	   	    
            Statement s = null;
            ResultSet rs = null;
	     StringBuffer buf = new StringBuffer();
            try
               {
               s = util.createStatement();
            
               // Distinct object and parent pairs are read, so an object mapped under two parents
               // is dumped once for each pair.
               String sql = "select distinct objectname, parentobjectname from jsonobjectmap where resourcename = \'" + name.toUpperCase() + "\' order by parentobjectname desc";
               
               rs = s.executeQuery(sql);
		
	        while(rs.next())
                   {
		   String objectName = rs.getString(1);  
		   
                   // add the objects
                  
                    numLines = util.writeDumpTable("MAXOBJECT", null, out, 0, numLines, null, false, "objectname = '"+objectName+"'", false , true, true, addDelete, skipLangCode, fileType, null, allData);
		      
		   String parent = rs.getString(2);
		   // wasNull refers to column 2, the parent. A row without a parent adds a test on the
		   // resource name as child; every other row adds a name and parent pair.
		   if (rs.wasNull() )
                      {
		      buf.append("(child='");
                      buf.append(name);
		      buf.append("')");
		      }
                   else
		      {
		      // Example: a root row, then LOC under ASSET for resource R, gives (child='R') or
		      // (name='LOC' and parent='ASSET').
		      buf.append(" or ");
                      buf.append("(name='");
		      buf.append(objectName);
		      buf.append("' and parent='");
	      		buf.append(parent);
		      buf.append("')");
		    }
               	}
                
		// MAXRELATIONSHIP is dumped only when at least one row was read, and here addDelete is
		// passed as false, unlike in the other dumps.
		if (!buf.toString().equals(""))
		   numLines = util.writeDumpTable("MAXRELATIONSHIP", null, out, 0, numLines, null, false, buf.toString(), false , true, true, false, skipLangCode, fileType, null, allData);
                }
            finally
               {
               // Under JDBC rules, closing the statement also closes its result set.
               if (s != null) s.close();
               }
           
            // add the end point
             numLines = writeDBCEndPoint(out, util, numLines, name); 

            // write the restype
       	    if (resourceType != null)
	      	   numLines = writeDBCJSONResource(out, util, numLines, whereClause, resourceType);
		else
		   numLines = writeDBCJSONResource(out, util, numLines, whereClause, null);
                
               //commit the SQL
               String stmt = "commit";
               stmt = stmt + "\r\n;\r\n";
               if (fileType == 0 && numLines == 0)
                  out.println(stmt);  

               return "jsonresource";
            }
	    
 		  /**
 		   * Reads only the map name into the name field, then dumps the four JSON mapping tables
 		   * through writeDBCJSONMap, which reads that field.
 		   */
 		  public String convertJSONMap(String data) throws Exception
            {
            

             StringTokenizer tokenizer = new StringTokenizer(data, ";");
            int i = 0;
            while (tokenizer.hasMoreElements())
                {
                if (i==0)
                    name = tokenizer.nextToken();
		 else 
                    tokenizer.nextToken();
                i++;
                }           
            
            numLines = writeDBCJSONMap(out, util, numLines); 
		
	    //commit the SQL
            String stmt = "commit";
            stmt = stmt + "\r\n;\r\n";
            if (fileType == 0 && numLines == 0)
               out.println(stmt);  

            return "jsonmap";
		}		   
	    
         /**
          * Handles the exports that cover a single kind of artifact, chosen by type. Each
          * comma-separated name in the first field is dumped on its own, and the returned
          * directory names the output folder. Any other type falls through to OS_DIR with nothing
          * written.
          */
         public String convertArtifacts(String data) throws MXException
          {
          String extSystem = null;
          String grantApp = null;
          
          // The fields are parsed with StringTokenizer, which drops empty fields, so they need
          // non-empty values to keep their positions; convert supplies 0 and N as defaults.
          StringTokenizer tokenizer = new StringTokenizer(data, ";");
            int i = 0;
            while (tokenizer.hasMoreElements())
                {
                if (i==0)
                    name = tokenizer.nextToken();
                else if (i == 1)
                    extSystem = tokenizer.nextToken();
		else if (i == 2)
                    grantApp = tokenizer.nextToken(); 
                else 
                    tokenizer.nextToken();
                i++;
                }           
                 
          try
             {
             if (type.equals("OS"))
                {
                // Example: name MXASSET,MXWO writes two object structures, with where
                // intobjectname = 'MXASSET' and then intobjectname = 'MXWO', and grantApp applied
                // to their signature option rows.
                StringTokenizer st = new StringTokenizer(name, ",", false);
                while (st.hasMoreTokens())
                    {
                    String osName = st.nextToken();
                          
                     // write the objectstructure & its childs
                    String intObjectWhere = "intobjectname = '" + osName + "'";
                    numLines = writeDBCObjectStructure(out, util,numLines, intObjectWhere, grantApp);         

                    if (name.startsWith("DM")) {}
                    }
                return OS_DIR;
                }
            else if (type.equals("OSLCRES"))
              {
              // Each OSLC resource is selected by its object structure name, with the same
              // intobjectname clause as an object structure export.
              StringTokenizer st = new StringTokenizer(name, ",", false);
              while (st.hasMoreTokens())
                  {
                  String osName = st.nextToken();
                  String intObjectWhere = "intobjectname = '" + osName + "'";
                  numLines = writeDBCOslcResource(out, util,numLines, intObjectWhere);
                  }
              return OSLC_RESOURCE_DIR;
              }
            else if (type.equals("SCRIPT"))
                {
                StringTokenizer st = new StringTokenizer(name, ",", false);
                while (st.hasMoreTokens())
                    {     
                    String scriptName = st.nextToken();
                    // Example: name S1,S2 dumps the script tables twice, with where autoscript =
                    // 'S1' and then autoscript = 'S2'.
                    String where = "autoscript = '"+scriptName+"'";
                    numLines =writeDBCScript(out, util,numLines,where); 
                    }
                return SCRIPT_DIR;
                }
            else if (type.equals("ES"))
                {
                // The writer splits the name list itself; an extSystem of 0 makes it use EXTSYS1
                // for the external system rows.
                numLines = writeDBCEnterpriseService(out, util, numLines,name, extSystem);
                return ENTERPRICE_SERVICE_DIR;
                }
            else if (type.equals("PC"))
                {
                numLines = writeDBCPublishChannel(out, util,numLines,name, extSystem);
                return PUBLISH_CHANNEL_DIR;
                }
            else if (type.equals("IC"))
                {
                numLines = writeDBCInvokeChannel(out, util,numLines, name); 
                return INVOKE_CHANNEL_DIR;
                }
            else if (type.equals("EP"))
                {
                numLines = writeDBCEndPoint(out, util,numLines, name); 
                return END_POINT_DIR;
                }
            else if (type.equals("WS"))
                {
                numLines = writeDBCWSRegistry(out, util,numLines, name); 
                return WS_REGISTRY_DIR;
                }
             else if (type.equals("EX"))
                 {
                  numLines = writeDBCExternalSystem(out, util,numLines, name); 
                  return EXTERNAL_SYSTEM_DIR;
                 }
                    
              return OS_DIR;
              }
          catch (Exception e)
             {
             e.printStackTrace();
             throw new MXSystemException("system", "major", e);
             }
        }
         
         /**
          * Splits with limit -1 so that empty fields keep their positions: name, enterprise
          * service, publish channel, external system and grant option. A value of 0 in any of the
          * first three skips that part, and an empty service or channel name writes nothing,
          * because tokenizing an empty string yields no names.
          */
         public String convertMEAArtifacts(String data) throws Exception
             {
            String esName = null;
            String phName = null;
            String extSystem = null;
            String grantApp = null;


            String[] tokens = data.split(";", -1);
            int i = 0;
            while (i < tokens.length)
                {
                if (i==0)
                    name = tokens[i];
                else if (i == 1)
                    esName = tokens[i];
                else if (i == 2)
                    phName = tokens[i];
                else if (i == 3)
                    extSystem = tokens[i];
                else if (i == 4)
                    grantApp = tokens[i];
                i++;
                }           

            // Object structures are written first, then publish channels, then enterprise
            // services, all into the same output.
            if (!name.equals("0"))
                {
                StringTokenizer st = new StringTokenizer(name, ",", false);
                while (st.hasMoreTokens())
                    {
                    String osName = st.nextToken();
                    String intObjectWhere = "intobjectname = '" + osName + "'";
                    numLines = writeDBCObjectStructure(out, util,numLines, intObjectWhere, grantApp); 
                  }
                }
           
            if (!phName .equals("0"))
                numLines = writeDBCPublishChannel(out, util, numLines, phName, extSystem);
            
            if (!esName .equals("0"))
                numLines = writeDBCEnterpriseService(out, util, numLines, esName, extSystem);
                                            

           return MEA_DIR;
            }
         
         
            /**
             * Reads the table list, where clause, default-date flag and grant option, then dumps
             * each comma-separated table, upper-cased, with the same where clause, and builds name
             * from the table names.
             */
            public String convertTable(String data) throws Exception
                {
                String tbname = null;
                String whereClause = null;
                String grantApp = null;
                boolean useDefault = true;

                StringTokenizer tokenizer = new StringTokenizer(data, ";");
                int i = 0;
                while (tokenizer.hasMoreElements())
                    {
                    if (i==0)
                        tbname = tokenizer.nextToken();
                     else if (i == 1)
                        whereClause = tokenizer.nextToken();
                    else if (i == 2)
                        useDefault = MXFormat.stringToBoolean(tokenizer.nextToken());
                    else if (i == 3)
                        grantApp = tokenizer.nextToken();
                    else 
                        tokenizer.nextToken();

                        i++;
                    }           

                   // A where clause such as status = 'ACTIVE' is applied to every listed table, so
                   // it may use only columns that all of them have.
                   StringTokenizer st = new StringTokenizer(tbname, ",", false);
                   while (st.hasMoreTokens())
                      {
                      String tableName = st.nextToken().toUpperCase();
                    
                      // useDefault is passed where the other writers pass true, and grantApp where
                      // they pass null.
                      numLines = util.writeDumpTable(tableName, null, out, 0, numLines, null, false, whereClause, false , true, useDefault, addDelete, skipLangCode, fileType, grantApp, allData);
                      
                      if (name == null)
                           name = tableName;
                      else
                           name = name+"_"+tableName;
		      }
                    
                  
                return TABLE_DIR;
                }
          
  
        /**
         * Builds one objectname in (...) clause from the objects in the request and response of
         * the interaction's OBP. It dumps the domains those objects' attributes use, then the
         * object, attribute and config rows, then the request and response relationships.
         */
        public int writeDBCObjects(PrintStream out, SQLConverterUtil util,int numLines, InteractionInfo interactionInfo) throws Exception
               {
               
               // use the obp to get maxobjectconfig
               WSIO request = OBPGenerator.parse(interactionInfo.getObp()).getRequest();
               WSIO response = OBPGenerator.parse(interactionInfo.getObp()).getResponse();  
               StringBuffer objectWhereClsBuf = new StringBuffer();  
               objectWhereClsBuf.append("objectname in (");
               objectWhereClsBuf = InteractionUtil.getObjectsWhere(request, objectWhereClsBuf);
               // The response is optional; when present, its objects follow a comma inside the
               // same list, after the request objects.
               if (response != null && !response.equals(""))
               {
               objectWhereClsBuf.append(","); 
               objectWhereClsBuf = InteractionUtil.getObjectsWhere(response, objectWhereClsBuf); 
               }
               objectWhereClsBuf.append(")");

               // get the domain ids of all the attributes of all the objects
               Set<String> domIdSet= InteractionUtil.getMaxAttrDomainIds(new StringBuffer(objectWhereClsBuf), ui);
               // fetch all the domains from maxdomain/alndomain/numericdomain
               StringBuffer domainBuf = InteractionUtil.getDomainsWhere(domIdSet);

               // The three domain tables are skipped when getDomainsWhere returns null.
               if(domainBuf != null)
                  {
                  numLines = util.writeDumpTable("MAXDOMAIN", null, out, 0, numLines, null, false, domainBuf.toString(), false, true ,true, addDelete, skipLangCode, fileType, null, allData);
                  numLines = util.writeDumpTable("ALNDOMAIN", null, out, 0, numLines, null, false, domainBuf.toString(), false ,true ,true, addDelete, skipLangCode, fileType, null, allData);
                  numLines = util.writeDumpTable("NUMERICDOMAIN", null, out, 0, numLines, null, false, domainBuf.toString(), false ,true ,true, addDelete, skipLangCode, fileType, null, allData);
                  }

               // add the objects
               numLines = util.writeDumpTable("MAXOBJECT", null, out, 0, numLines, null, false, objectWhereClsBuf.toString(), false , true, true, addDelete, skipLangCode, fileType, null, allData);
               // add the objects config
               numLines = util.writeDumpTable("MAXOBJECTCFG", null, out, 0, numLines, null, false, objectWhereClsBuf.toString(), false, true, true, addDelete, skipLangCode, fileType, null, allData);
               // add the attributes 
               numLines = util.writeDumpTable("MAXATTRIBUTE", null, out, 0, numLines, null, false, objectWhereClsBuf.toString(), false ,true, true, addDelete, skipLangCode, fileType, null, allData);
               // add the attributes config
               numLines = util.writeDumpTable("MAXATTRIBUTECFG", null, out, 0, numLines, null, false, objectWhereClsBuf.toString(), false ,true, true, addDelete, skipLangCode, fileType, null, allData);

               // add the relationships
               StringBuffer reqRelationBuffer = InteractionUtil.getIntrRelationsWhere(request, interactionInfo, true);
               // Relationships are the request clause or the response clause; the true and false
               // arguments select the side.
               StringBuffer respRelationBuffer = InteractionUtil.getIntrRelationsWhere(response, interactionInfo, false);
               reqRelationBuffer.append(" or ");
               reqRelationBuffer.append(respRelationBuffer);

               numLines = util.writeDumpTable("MAXRELATIONSHIP", null, out, 0, numLines, null, false, reqRelationBuffer.toString(), false , true, true, addDelete, skipLangCode, fileType, null, allData);
               

               return numLines;
               }
           
       
        /**
         * Dumps the application auth and signature option rows of the interaction's mapping
         * option, then its menu rows. With addHeader the menu query also takes two further fixed
         * key values.
         */
        public int writeDBCUI(PrintStream out, SQLConverterUtil util,int numLines, InteractionInfo interactionInfo, boolean addHeader) throws Exception
          {
               // add the app resource
               numLines = util.writeDumpTable("APPLICATIONAUTH", null, out, 0, numLines, null, false, "app='"+interactionInfo.getAppName() +"' and optionname='"+interactionInfo.getMapOption()+"'", false ,true, true, addDelete, skipLangCode, fileType, null, allData);
               // signature options 
               numLines = util.writeDumpTable("SIGOPTION", null, out, 0, numLines, null, false, "app='"+interactionInfo.getAppName() +"' and optionname='"+interactionInfo.getMapOption()+"'", false ,true, true, addDelete, skipLangCode, fileType, null, allData);

               // application menu
               if (addHeader)
                  numLines = util.writeDumpTable("MAXMENU", null, out, 0, numLines, null, false, "moduleapp='"+interactionInfo.getAppName() +"' and (keyvalue='"+interactionInfo.getMapOption()+"' or keyvalue = 'AM5980' or keyvalue = 'SM5981')", false ,true, true, addDelete, skipLangCode, fileType, null, allData);
               else
                  numLines = util.writeDumpTable("MAXMENU", null, out, 0, numLines, null, false, "moduleapp='"+interactionInfo.getAppName() +"' and keyvalue='"+interactionInfo.getMapOption()+"'", false ,true, true, addDelete, skipLangCode, fileType, null, allData);

               return numLines;
               }
       
       /**
        * For each comma-separated channel it writes the channel and its control rows, its rules
        * with usewith PUBLISHCHANNEL, then the external system link. Example: PC1 with extSystem 0
        * uses ifacename = 'PC1' and extsysname = 'EXTSYS1' for MAXEXTIFACEOUT.
        */
       public int writeDBCPublishChannel(PrintStream out, SQLConverterUtil util,int numLines,String name, String extSystem) throws Exception
          {
           StringTokenizer st = new StringTokenizer(name, ",", false);
           while (st.hasMoreTokens())
             {
             String phName = st.nextToken();
             String whereClause = "ifacename = '"+phName+"'";
             
             // add the publish channel
             numLines = util.writeDumpTable("MAXIFACEOUT", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
             
             // add the publish channel cntl
             numLines = util.writeDumpTable("MAXIFACEOUTCNTL", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
              
             // add the publish channel rules
             numLines = writeDBCRules(out, util,numLines, phName, "PUBLISHCHANNEL");                         
             
           // extSystem is reassigned, so once it has been replaced the later channels also use
           // EXTSYS1.
           if (extSystem.equals("0"))
                extSystem = "EXTSYS1";   
            
            
            whereClause = whereClause + " and extsysname = '"+extSystem+"'";
             // add the external system publish channel
             numLines = util.writeDumpTable("MAXEXTIFACEOUT", null, out, 0, numLines, null, false, whereClause, false ,true ,true, addDelete, skipLangCode, fileType, null, allData);
             
             }
                return numLines;
           }
       
        /**
         * Follows the same pattern for inbound services: service, detail, property and control
         * rows, rules for usewith ESOBJECT and ESOBJECTSTRUCTURE, then the external system link,
         * where extSystem 0 means EXTSYS1.
         */
        public int writeDBCEnterpriseService(PrintStream out, SQLConverterUtil util,int numLines, String name, String extSystem) throws Exception
           {
            StringTokenizer st = new StringTokenizer(name, ",", false);
            while (st.hasMoreTokens())
              {
              String esName = st.nextToken();
              String whereClause = "ifacename = '"+esName+"'";
              
              // add the enterprise services
              numLines = util.writeDumpTable("MAXIFACEIN", null, out, 0, numLines, null, false, whereClause, false , true, true, addDelete, skipLangCode, fileType, null, allData);
              
              // add the enterprise service details
              numLines = util.writeDumpTable("MAXIFACEINDETAIL", null, out, 0, numLines, null, false, whereClause, false , true,true,addDelete, skipLangCode, fileType, null, allData);
              
              // add the properties
              numLines = util.writeDumpTable("MAXIFACETYPEPROP", null, out, 0, numLines, null, false, whereClause, false , true,true, addDelete, skipLangCode, fileType, null, allData);
              
              // add the enterprise service cntl
              numLines = util.writeDumpTable("MAXIFACEINCNTL", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
              
              numLines = writeDBCRules(out, util,numLines, esName, "ESOBJECT"); 
              // add the rules for the object structure
              numLines = writeDBCRules(out, util,numLines, esName, "ESOBJECTSTRUCTURE");

              if (extSystem.equals("0"))
                   extSystem = "EXTSYS1";
              
              // Example: service ES1 with extSystem SYS2 selects ifacename = 'ES1' and extsysname
              // = 'SYS2'.
              whereClause = whereClause + " and extsysname = '"+extSystem+"'";
              // add the external system enterprise service
              numLines = util.writeDumpTable("MAXEXTIFACEIN", null, out, 0, numLines, null, false, whereClause, false , true,true, addDelete, skipLangCode, fileType, null, allData);
              }
               return numLines;
          }
        
        /**
         * All six rule tables share one clause, e.g. name PC1 and useWith PUBLISHCHANNEL give
         * ifacename = 'PC1' and usewith = 'PUBLISHCHANNEL'.
         */
        public int writeDBCRules(PrintStream out, SQLConverterUtil util, int numLines,String name,String useWith) throws Exception
            {
                String whereClause = "ifacename = '"+name+"' and usewith = '"+useWith+"'";
                numLines = util.writeDumpTable("MAXIFACEPROC", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
                numLines = util.writeDumpTable("MAXREPLACEPROC", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
                 // add the transformer rule setup
                numLines = util.writeDumpTable("MAXTRANSFORMPROC", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
                numLines = util.writeDumpTable("MAXPROCCOLS", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
                // add the rules
                numLines = util.writeDumpTable("MAXIFACECOND", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
                numLines = util.writeDumpTable("MAXCONDDETAIL", null, out, 0, numLines, null, false, whereClause, false ,true, true, addDelete, skipLangCode, fileType, null, allData);
                return numLines;
                }
       
        /**
         * Each comma-separated end point gets its header and detail rows; an empty name writes
         * nothing.
         */
        public int writeDBCEndPoint(PrintStream out, SQLConverterUtil util,int numLines,String name) throws Exception
          {

          StringTokenizer st = new StringTokenizer(name, ",", false);
          while (st.hasMoreTokens())
            {
            String epName = st.nextToken();

            numLines = util.writeDumpTable("MAXENDPOINT", null, out, 0, numLines, null, false, "endpointname = '"+epName+"'", false , true, true, addDelete, skipLangCode, fileType, null, allData);
            numLines = util.writeDumpTable("MAXENDPOINTDTL", null, out, 0, numLines, null, false, "endpointname = '"+epName+"'", false , true, true, addDelete, skipLangCode, fileType, null, allData);
            }

           return numLines;
          }                                                                                  
        
        /**
         * Each comma-separated invoke channel adds its MAXIFACEINVOKE rows to the shared counter.
         */
        public int writeDBCInvokeChannel(PrintStream out, SQLConverterUtil util,int numLines,String name) throws Exception
           {
           StringTokenizer st = new StringTokenizer(name, ",", false);
           while (st.hasMoreTokens())
            {
              String icName = st.nextToken();
              numLines = util.writeDumpTable("MAXIFACEINVOKE", null, out, 0, numLines, null, false, "ifacename='"+icName+"'", false , true, true, addDelete, skipLangCode, fileType, null, allData);
             }
            return numLines;
           }
          
        /**
         * Each comma-separated external system adds its MAXEXTSYSTEM rows.
         */
        public int writeDBCExternalSystem(PrintStream out, SQLConverterUtil util,int numLines,String name) throws Exception
            {
            StringTokenizer st = new StringTokenizer(name, ",", false);
            while (st.hasMoreTokens())
             {
                String exName = st.nextToken();
                numLines = util.writeDumpTable("MAXEXTSYSTEM", null, out, 0, numLines, null, false, "extsysname='"+exName+"'", false , true, true, addDelete, skipLangCode, fileType, null, allData);
             }
             return numLines;
            }
          
       
        /**
         * Each comma-separated web service adds its registry rows.
         */
        public int writeDBCWSRegistry(PrintStream out, SQLConverterUtil util,int numLines,String name) throws Exception
           {
            StringTokenizer st = new StringTokenizer(name, ",", false);
            while (st.hasMoreTokens())
              {
              String wsName = st.nextToken();
              numLines = util.writeDumpTable("MAXWSREGISTRY", null, out, 0, numLines, null, false, "wsname='"+wsName+"'", false , true, true, addDelete, skipLangCode, fileType, null, allData);
                }
              return numLines;
            }
          
         
        /**
         * Dumps the object structure tables for the given clause, then reuses the clause for
         * MAXAPPS and SIGOPTION by renaming intobjectname to app, so the application and options
         * of the same name are exported too.
         */
        public int writeDBCObjectStructure(PrintStream out, SQLConverterUtil util,int numLines,String whereClause,String grantApp) throws Exception
             {
             // add the objectstructures
             numLines = util.writeDumpTable("MAXINTOBJECT", null, out, 0, numLines, null, false, whereClause, false , true, true, addDelete, skipLangCode, fileType, null, allData);
             numLines = util.writeDumpTable("MAXINTOBJDETAIL", null, out, 0, numLines, null, false, whereClause, false , true,true, addDelete, skipLangCode, fileType, null, allData);
             numLines = util.writeDumpTable("MAXINTOBJAPP", null, out, 0, numLines, null, false, whereClause, false , true,true, addDelete, skipLangCode, fileType, null, allData);
             numLines = util.writeDumpTable("MAXINTOBJCOLS", null, out, 0, numLines, null, false, whereClause, false , true,true, addDelete, skipLangCode, fileType, null, allData);
             numLines = util.writeDumpTable("MAXINTOBJALIAS", null, out, 0, numLines, null, false, whereClause, false , true, true, addDelete, skipLangCode, fileType, null, allData);
	    numLines = util.writeDumpTable("OSLCQUERY", null, out, 0, numLines, null, false, whereClause, false , true, true, addDelete, skipLangCode, fileType, null, allData);
             numLines = util.writeDumpTable("OSOSLCACTION", null, out, 0, numLines, null, false, whereClause, false , true, true, addDelete, skipLangCode, fileType, null, allData);
             // add the apps
             if (whereClause.indexOf("intobjectname") > -1)
                 whereClause = whereClause.replaceAll("intobjectname", "app");
             numLines = util.writeDumpTable("MAXAPPS", null, out, 0, numLines, null, false, whereClause, false , true, true, addDelete, skipLangCode, fileType, null, allData);
             // add the signature options
                List<Element> sigData = new ArrayList<Element>();
                numLines = util.writeDumpTable("SIGOPTION", null, out, 0, numLines, null, false, whereClause, false , true,true, addDelete, skipLangCode, fileType, grantApp, sigData);
                allData.addAll(sigData);
             return numLines;
            }
         
       
        /**
         * Dumps the OSLC resource, its details and its object structure map for the intobjectname
         * clause built by convertArtifacts.
         */
        public int writeDBCOslcResource(PrintStream out, SQLConverterUtil util,int numLines,String whereClause) throws Exception
              {
              // add the osresource
              numLines = util.writeDumpTable("OSLCRESOURCE", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              numLines = util.writeDumpTable("OSLCRESOURCEDETAIL", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              numLines = util.writeDumpTable("OSOSLCMAP", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              return numLines;
              }
	  
         
          /**
           * The script, its variables, its launch points and their variables are all selected by
           * the same autoscript clause.
           */
          public int writeDBCScript(PrintStream out, SQLConverterUtil util,int numLines, String whereClause) throws Exception
              {
                  // add the script data
                  numLines = util.writeDumpTable("AUTOSCRIPT", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
                  numLines = util.writeDumpTable("AUTOSCRIPTVARS", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
                  // add the launch points
                  numLines = util.writeDumpTable("SCRIPTLAUNCHPOINT", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
                  numLines = util.writeDumpTable("LAUNCHPOINTVARS", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
                  return numLines;
              }
	  
	 /**
	  * A null or 0 resourceType skips the type table; the five resource tables use the
	  * resourcename clause built by convertJSONResource.
	  */
	 public int writeDBCJSONResource(PrintStream out, SQLConverterUtil util,int numLines,String whereClause,String resourceType) throws Exception
              {
              if (resourceType != null && !resourceType.equals("0"))
                  {
                   String resourceTypeWhere = "resourcetype= '"+resourceType+"'"; 
              // add the resource type
                  numLines = util.writeDumpTable("JSONRESOURCETYPE", null, out, 0, numLines, null, false, resourceTypeWhere, false, true, true, addDelete, skipLangCode, fileType, null, allData);
                  } 
              
              // add the JSON resource data
              numLines = util.writeDumpTable("JSONRESOURCE", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              numLines = util.writeDumpTable("JSONOBJECTMAP", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              numLines = util.writeDumpTable("JSONATTRIBUTEMAP", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              numLines = util.writeDumpTable("JSONMERGEOBJECT", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              numLines = util.writeDumpTable("JSONMERGEATTRIBUTE", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
              
              return numLines;
              }
          
           /**
            * Reads the name field for the map name, so convertJSONMap must set it before calling.
            */
           public int writeDBCJSONMap(PrintStream out, SQLConverterUtil util,int numLines) throws Exception
               {
               String whereClause = "mapname = '"+name+"'";
               // add the  JSON Map 
               numLines = util.writeDumpTable("JSONMAPPING", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
               numLines = util.writeDumpTable("JSONMAPDETAIL", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
               numLines = util.writeDumpTable("JSONMAPPROPS", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
               numLines = util.writeDumpTable("JSONMAPPROPVALUES", null, out, 0, numLines, null, false, whereClause, false, true, true, addDelete, skipLangCode, fileType, null, allData);
               
               return numLines;
               }
	  
         
         /**
          * Dumps the rows of every business object in an object structure, each with the caller's
          * where clause, skipping objects whose names start with L_, LONGDESCRIPTION or DOCLINK.
          */
         public String convertBYOSArtifacts(String data) throws Exception
            {
            String osName = null;
            String whereClause = null;
            String grantApp = null;
            boolean useDefault = true;
                
            StringTokenizer tokenizer = new StringTokenizer(data, ";");
                int i = 0;
                while (tokenizer.hasMoreElements())
                    {
                    if (i==0)
                        osName = tokenizer.nextToken();
                     else if (i == 1)
                        whereClause = tokenizer.nextToken();
                    else if (i == 2)
                        useDefault = MXFormat.stringToBoolean(tokenizer.nextToken());
                    else if (i == 3)
                        grantApp = tokenizer.nextToken();
                    else 
                        tokenizer.nextToken();

                        i++;
                    }           
             
            PreparedStatement s = null;
            ResultSet rs = null;
            try
                {
                // A prepared statement binds the upper-cased object structure name, so the name
                // needs no quoting.
                s = util.configCon.prepareStatement("select objectname from maxintobjdetail where intobjectname = ?");
                s.setString(1, osName.toUpperCase());

                rs = s.executeQuery();
                while(rs.next())
                   {
                   String objectName = rs.getString(1);  
                   if (!objectName.startsWith("L_") && !objectName.startsWith("LONGDESCRIPTION") && !objectName.startsWith("DOCLINK"))
                       {
                       // The object name is passed as the table name, so each object must map to a
                       // table the utility can read.
                       numLines = util.writeDumpTable(objectName, null, out, 0, numLines, null, false, whereClause, false , true, useDefault, addDelete, skipLangCode, fileType, grantApp, allData);
                      
                       }
                   }
                }
            finally
                {
                 if (s != null) s.close();
                }
            return OS_DIR;
            }
         
          /**
           * Exports one tenant. It switches the connection's target context, then writes each
           * table chosen from maxtable by the storage clause to its own file, filtered by
           * tenantid. It zips those files, and with addDelete it also zips the tenant's attachment
           * and image buckets from object storage.
           */
          public String convertTenant(String data) throws Exception
            {
            String tenantCode = null;
            int tenantID = -1;
            String whereClause = null;
            String storageWhere = null;
            String attchbucketName = null;
            String imagebucketName = null;
            String cosUrl = null;
            String cosAccessKey = null;
            String cosSecretKey = null;
            StringTokenizer tokenizer = new StringTokenizer(data, ";");
                int i = 0;
                while (tokenizer.hasMoreElements())
                    {
                    if (i==0)
                        tenantCode = tokenizer.nextToken();
                    else if (i==1)
                       {
                       // The second field must be an integer, or new Integer throws; for example
                       // 12 gives the clause tenantid = 12.
                       tenantID = new Integer(tokenizer.nextToken());
                       whereClause = "tenantid = "+ tenantID;
                       }
                    else if (i == 2)
                        storageWhere = tokenizer.nextToken();
                    else if (i == 3)
                        attchbucketName = tokenizer.nextToken();
                    else if (i == 4)
                        imagebucketName = tokenizer.nextToken();
                    else if (i == 5)
                        cosUrl = tokenizer.nextToken();
                    else if (i == 6)
                        cosAccessKey = tokenizer.nextToken();
                    else if (i == 7)
                        cosSecretKey = tokenizer.nextToken();
                    else
                        tokenizer.nextToken();
                     i++;
                   }           
            
            System.out.println("Tenant code is " + tenantCode);
            
            // The cast requires util.configCon to be an MTConnection whenever a tenant code is
            // given.
            if (tenantCode != null)
                {
                ((MTConnection)util.configCon).setTargetContextByName(tenantCode);
                }

            Statement s = null;
            ResultSet rs = null;
              Statement selectS = null;
            ResultSet rs1 = null;
            try
                {
                s = util.createStatement();

                // storageWhere is inserted as SQL text after where, so it must be a valid
                // condition on maxtable.
                String sql = "select tablename from maxtable where " + storageWhere +" order by tablename";

                rs = s.executeQuery(sql);
                while(rs.next())
                   {
                   String tableName = rs.getString(1);  
                   System.out.println("Table name is " + tableName);
                    // with skip langcode set only the row counts are reported
                    if (skipLangCode)
                        {
                        // The previous count statement is closed before a new one is created, so
                        // at most one stays open.
                        if (selectS != null) selectS.close();
                        selectS = util.createStatement();
                        rs1 = selectS.executeQuery("select count(*) from " + tableName.toLowerCase());
                            while(rs1.next())
                            {
                            System.out.println("Count is " + rs1.getInt(1));
                            out.println("Table name is " +tableName + " count is " + rs1.getInt(1));
                            }
                        }
                     else
                        {
                        // Unlike the other dumps, this one passes false for the two flags that the
                        // other writers set to true.
                        numLines = util.writeDumpTable(tableName, null, out, 0, numLines, null, false, whereClause, false , false, false, addDelete, skipLangCode, fileType, null, allData);
                        System.out.println("Number of lines " + numLines);
                        // A table with rows is written to the file util.getFileName gives for
                        // directory tenant_CODE and the table's name, and then the buffer is
                        // replaced, so each file holds one table. numLines is reset so the next
                        // table counts from 0.
                        if (numLines > 0)
                           {
                            byte[]  reternData = fo.toByteArray();
                            XMLUtils.writeBytesToXMLFile(reternData, util.getFileName("tenant_"+tenantCode,tableName, extension));
                            out.close();
                            out.flush();
                            fo = new ByteArrayOutputStream();
                            out = new PrintStream(fo,true,"UTF8");
                           }
                        numLines = 0;
                       }
                   }

                 // Closes the last buffer, then, unless only counting, zips the table files.
                 out.close();
                out.flush();
                if (!skipLangCode)
                 writeTenantData("tenant",tenantCode); 
        	      
                if (addDelete)
                   {
                   // get all the data files
                   try
                        {
                        // Bucket names get the tenant id appended, e.g. attach and 12 give
                        // attach-12.
                        attchbucketName = attchbucketName+"-"+tenantID;
                        imagebucketName = imagebucketName+"-"+tenantID;

                        System.out.println("Bucket name " + attchbucketName);
                        System.out.println("Image Bucket name " + imagebucketName);
                        System.out.println("cosUrl " + cosUrl);
                        System.out.println("cosAccessKey " + cosAccessKey);
                        // The secret key is printed only as asterisks, or as null when it is
                        // missing.
                        System.out.println("cosSecretKey " + (cosSecretKey == null ? null : "********"));

                        COSApi cosAPI = new COSApi(cosUrl, cosAccessKey,cosSecretKey);  

                        List<String> allFiles = cosAPI.getAllFiles(attchbucketName);

                        // Each bucket's zip is written only when the bucket lists at least one
                        // file.
                        if (allFiles != null && !allFiles.isEmpty())
                            writeTenantAttachments(allFiles, attchbucketName, cosAPI, tenantCode, "attachment.zip");

                        List<String> allImages = cosAPI.getAllFiles(imagebucketName);

                        if (allImages != null && !allImages.isEmpty())
                            writeTenantAttachments(allImages, imagebucketName, cosAPI, tenantCode, "images.zip");
                       }
                       catch (Exception e)
                         {
                          e.printStackTrace();
                          throw new MXSystemException("system", "major", e);
                          }
                   }
		  }
                finally
                {
                 if (s != null) s.close();
		if (selectS != null) selectS.close();
                }
	     // The returned directory matches the one the table files were written to.
	     return "tenant_"+tenantCode;
            }
          
         
        /**
         * Both mapping tables are selected by the interaction name from the cached info.
         */
        public int writeDBCInteractionMap(PrintStream out, SQLConverterUtil util,int numLines,InteractionInfo interactionInfo) throws Exception
            {
            numLines = util.writeDumpTable("MAXINTMAPPING", null, out, 0, numLines, null, false, "interaction = '"+interactionInfo.getInteractionName()+"'", false, true, true, addDelete, skipLangCode, fileType, null, allData);
            numLines = util.writeDumpTable("MAXINTMAPPINGDETAIL", null, out, 0, numLines, null, false, "interaction = '"+interactionInfo.getInteractionName()+"'", false, true, true, addDelete, skipLangCode, fileType, null, allData);
            return numLines;
            }
        
          
        /**
         * Writes the MAXINTERACTION row of the named interaction as side files named fileName_obp
         * in the interaction directory. It replaces fo and out, so it must run after convertData
         * has taken the main output.
         */
        public void writeDBCInteraction(PrintStream out, SQLConverterUtil util,int numLines, String name) throws Exception
            {
            fo = new ByteArrayOutputStream();
            out = new PrintStream(fo,true,"UTF8");
            
            // write the interaction as SQL text (file type 0), whatever the script's type
            util.dbOut = 1;
            numLines = util.writeDumpTable("MAXINTERACTION", null, out, 0, numLines, null, false, "interaction = '"+name+"'", false, true, true, addDelete, skipLangCode, 0, null, allData);
            XMLUtils.writeBytesToXMLFile( fo.toByteArray(), util.getFileName("interaction",fileName+"_obp","ora"));
            // The same dialect-1 bytes are saved under two extensions; only the sqs file gets its
            // own dialect, set below.
            XMLUtils.writeBytesToXMLFile( fo.toByteArray(), util.getFileName("interaction",fileName+"_obp","db2"));
            
            // close the output and stream since we recording in memory
            out.close();
            out.flush();
            
            fo = new ByteArrayOutputStream();
            out = new PrintStream(fo,true,"UTF8");
            
            util.dbOut = 2;
            numLines = util.writeDumpTable("MAXINTERACTION", null, out, 0, numLines, null, false, "interaction = '"+name+"'", false, true, true, addDelete, skipLangCode, 0, null, allData);
            XMLUtils.writeBytesToXMLFile( fo.toByteArray(), util.getFileName("interaction",fileName+"_obp","sqs"));
            
            out.close();
            out.flush();
            }
         
        /**
         * Builds DBC elements that create a work center: its MAXAPPS row, long description, READ
         * option, template and template auth rows, and object structure usage. It then creates a
         * group if none exists, optionally a user, and the group's application auth, the last
         * three as side files.
         */
        public String writeDBCWorkCenter(String data) throws Exception
              {
              String workCenter = null;
              String description = null;
              String osUsed = null;
              String appType = null;
              String groupName = null;
              String userId = null;
              // split with limit -1 keeps empty fields, so positions hold: 0 work center, 1
              // description, 2 app type, 3 object structures, 4 group, 5 auth (not read), 6 user
              // id.
              String[] tokens = data.split(";", -1);
              int i = 0;
              while (i < tokens.length)
                 {
                 if (i==0)
                        workCenter = tokens[i];
                 else if (i == 1)
                       description = tokens[i];
                 else if (i == 2)
                       appType = tokens[i];
                 else if (i == 3)
                       osUsed = tokens[i].isEmpty() ? null : tokens[i];
                 else if (i == 4)
                       groupName = tokens[i];
                 else if (i == 6)
                       userId = tokens[i].isEmpty() ? null : tokens[i];
                 i++;
                 }           
         
              Element wc = new Element("insert");
              wc.setAttribute("table","MAXAPPS");
              wc.setAttribute("ignore_duplicates", "true");
              Element wcInsert = new Element("insertrow");
              wc.addContent(wcInsert);
              
              //app
              Element col1 = new Element("columnvalue");
              col1.setAttribute("column", "APP");
              col1.setAttribute("string", workCenter);
              wcInsert.addContent(col1);
              
              //description
              Element col2 = new Element("columnvalue");
              col2.setAttribute("column", "DESCRIPTION");
              col2.setAttribute("string", description);
              wcInsert.addContent(col2);
              
              //apptype
              if (appType ==null || appType.equals("null"))
                  appType = "WC";
              Element col3 = new Element("columnvalue");
              col3.setAttribute("column", "APPTYPE");
              col3.setAttribute("string", appType);
              wcInsert.addContent(col3);
              
              //lockenabled
              Element col4 = new Element("columnvalue");
              col4.setAttribute("column", "LOCKENABLED");
              col4.setAttribute("boolean", "false");
              wcInsert.addContent(col4);
              
              //ismobile
              Element col5 = new Element("columnvalue");
              col5.setAttribute("column", "ISMOBILE");
              col5.setAttribute("boolean", "false");
              wcInsert.addContent(col5);
              
              //hasld
              Element col6 = new Element("columnvalue");
              col6.setAttribute("column", "HASLD");
              col6.setAttribute("boolean", "true");
              wcInsert.addContent(col6);
              
              //langcode
              Element col7 = new Element("columnvalue");
              col7.setAttribute("column", "LANGCODE");
              col7.setAttribute("string", "EN");
              wcInsert.addContent(col7);
              
              allData.add(wc);
                      
               // add description to long description
              Element longDesc = new Element("freeform");
              longDesc.setAttribute("description", "Add long description");
              allData.add(longDesc);
              
              Element longDescSql = new Element("sql");
              longDescSql.setAttribute("target", "all");
              longDesc.addContent(longDescSql);
              // Example: workCenter MYWC and description My Center insert a long description with
              // text 'My Center' for the MAXAPPS row where app='MYWC', with both ids taken from
              // longdescriptionseq. The description is placed inside the quotes as given.
              String ldsql = "insert into longdescription (ldkey,ldownertable,ldownercol,ldtext,langcode,longdescriptionid,contentuid) select maxappsid, 'MAXAPPS', 'DESCRIPTION', '"+description + "', 'EN', longdescriptionseq.nextval, longdescriptionseq.nextval from maxapps where app='"+workCenter+"';";
              longDescSql.setText(ldsql);
              
              // add special signature for workcenter
              Element sigOption = new Element("add_sigoption");
              sigOption.setAttribute("app", workCenter);
              sigOption.setAttribute("optionname", "READ");
              sigOption.setAttribute("esigenabled", "false");
              sigOption.setAttribute("visible", "true");
              // Example: description My Center gives the option description Access to My Center
              // and the template description My Center full access.
              sigOption.setAttribute("description", "Access to "+description);
              sigOption.setAttribute("alsorevokes", "ALL");
              allData.add(sigOption);
              
              //create workcenter template
              Element templ = new Element("insert");
              templ.setAttribute("table","WORKCENTERTEMPLATE");
              templ.setAttribute("ignore_duplicates", "true");
              // Inserts are added to allData before their rows are filled; the list holds
              // references, so rows added later still appear in the built file.
              allData.add(templ);
              
              Element templInsert = new Element("insertrow");
              templ.addContent(templInsert);
              
              //workcenter
              Element col11 = new Element("columnvalue");
              col11.setAttribute("column", "WORKCENTER");
              col11.setAttribute("string", workCenter);
              templInsert.addContent(col11);
              
              //template
              Element col13 = new Element("columnvalue");
              col13.setAttribute("column", "TEMPLATE");
              col13.setAttribute("string", workCenter);
              templInsert.addContent(col13);
              
              //description
              Element col12 = new Element("columnvalue");
              col12.setAttribute("column", "DESCRIPTION");
              col12.setAttribute("string", description + " full access");
              templInsert.addContent(col12);
              
              //userdefined
              Element col15 = new Element("columnvalue");
              col15.setAttribute("column", "USERDEFINED");
              col15.setAttribute("boolean", "false");
              templInsert.addContent(col15);
              
              //hasld
              Element col16 = new Element("columnvalue");
              col16.setAttribute("column", "HASLD");
              col16.setAttribute("boolean", "false");
              templInsert.addContent(col16);
              
              //langcode
              Element col17 = new Element("columnvalue");
              col17.setAttribute("column", "LANGCODE");
              col17.setAttribute("string", "EN");
              templInsert.addContent(col17);
              
              //add WCTEMPLATEAUTH
              Element temlAuth = new Element("insert");
              temlAuth.setAttribute("table","WCTEMPLATEAUTH");
              temlAuth.setAttribute("ignore_duplicates", "true");
              allData.add(temlAuth);

              // The first template auth row grants READ on the work center itself; the loop below
              // adds rows for each object structure.
              Element wctemplInsert0 = new Element("insertrow");
              temlAuth.addContent(wctemplInsert0);
              
              // workcenter 
	        Element col311 = new Element("columnvalue");
              col311.setAttribute("column", "WORKCENTER");
              col311.setAttribute("string", workCenter);
              wctemplInsert0.addContent(col311);
             
              // template 
	        Element col341 = new Element("columnvalue");
              col341.setAttribute("column", "TEMPLATE");
              col341.setAttribute("string", workCenter);
              wctemplInsert0.addContent(col341);
              
               //App for read only
	        Element col321 = new Element("columnvalue");
              col321.setAttribute("column", "APP");
              col321.setAttribute("string", workCenter);
              wctemplInsert0.addContent(col321);
              
	        //option name 
	        Element col331 = new Element("columnvalue");
              col331.setAttribute("column", "OPTIONNAME");
              col331.setAttribute("string", "READ");
              wctemplInsert0.addContent(col331);
                
              // Without a group name, or with the text null, the group takes the work center's
              // name.
              if (groupName == null || groupName.equals("null"))
                  groupName = workCenter; 

              // For each comma-separated object structure, an OSUSED row links it to the work
              // center, and each option that sigoption lists for its upper-cased app becomes a
              // template auth row.
              if (osUsed != null && !osUsed.equals("null"))
                  {
                  Element osu = new Element("insert");
	          osu.setAttribute("table","OSUSED");
	          osu.setAttribute("ignore_duplicates", "true");
                  allData.add(osu);

                  StringTokenizer st = new StringTokenizer(osUsed, ",", false);
                  while (st.hasMoreTokens())
                      {
                      String osName = st.nextToken();

                      Element osInsert = new Element("insertrow");
                      osu.addContent(osInsert);

                      //object name
	              Element col21 = new Element("columnvalue");
	              col21.setAttribute("column", "INTOBJECTNAME");
                      col21.setAttribute("string", osName);
	              osInsert.addContent(col21);

                      //app
                      Element col22 = new Element("columnvalue");
	               col22.setAttribute("column", "APP");
                       col22.setAttribute("string", workCenter);
	               osInsert.addContent(col22);

	              Element col23 = new Element("columnvalue");
	              col23.setAttribute("column", "USERDEFINED");
                      col23.setAttribute("boolean", "false");
	              osInsert.addContent(col23);   

                    
                      Statement s = null;
                      ResultSet rs = null;
                      try
                          {
                          s = util.createStatement();

                          // The option names come from the source database at export time, so the
                          // template reflects the options that exist there.
                          String sql = "select optionname from sigoption where app = \'" + osName.toUpperCase() + "\'";

                          rs = s.executeQuery(sql);
                          while(rs.next())
                              {
                              String optionName = rs.getString(1);  
                              
                              Element wctemplInsert = new Element("insertrow");
                              temlAuth.addContent(wctemplInsert);

                              // workcenter 
	                      Element col31 = new Element("columnvalue");
                              col31.setAttribute("column", "WORKCENTER");
                              col31.setAttribute("string", workCenter);
                              wctemplInsert.addContent(col31);
                              
                              // template 
	                      Element col34 = new Element("columnvalue");
                              col34.setAttribute("column", "TEMPLATE");
                              col34.setAttribute("string", workCenter);
                              wctemplInsert.addContent(col34);

                              //App 
	                     Element col32 = new Element("columnvalue");
                             col32.setAttribute("column", "APP");
                             col32.setAttribute("string", osName);
                             wctemplInsert.addContent(col32);

                             //option name 
	                      Element col33 = new Element("columnvalue");
                              col33.setAttribute("column", "OPTIONNAME");
                              col33.setAttribute("string", optionName);
                              wctemplInsert.addContent(col33);
                             }
                          }
                      finally
                          {
                          if (s != null) s.close();
                          }
                      }
                  }

               // A group is created only when no maxgroup row with this name exists in the source
               // database.
               if (!util.rowFound("select 1 from maxgroup where groupname = \'" + groupName + "\'")) 
                   {
                  //create a global group for the workcenter
                   writeDBCWorkCenterGroup(workCenter, groupName,description);
                   }                   

                   // add the login
                 if (userId != null && !userId.equals("null"))
                    writeDBCWorkCenterUser(workCenter, groupName, userId);                

             // add the osused - global os resource    
             writeDBCOSWorkCenterAuth(osUsed,workCenter, groupName, WORKCENTER_DIR, true);                

             return WORKCENTER_DIR;
              }
                 
          /**
           * After an OS export it optionally links the object structure to a work center and
           * grants its options to a group. The fields come from rest: 0 object structure, 3 work
           * center, 4 auth, 5 group. Nothing is done unless the work center or the group is set to
           * something other than null.
           */
          public void writeDBCOSWorkCenter(String input) throws Exception
             {
              String osName = null;
              String workCenter = null;
              String auth = null;
              String groupName = null;
             
                   
             StringTokenizer tokenizer = new StringTokenizer(input, ";", false);
             int i = 0;
             while (tokenizer.hasMoreElements())
                 {
                 if (i==0)
                    osName = tokenizer.nextToken();
                  else if (i == 3)
                    workCenter = tokenizer.nextToken(); 
                  else if (i == 4)
                    auth = tokenizer.nextToken(); 
                  else if (i == 5)
                    groupName = tokenizer.nextToken();  
                  else 
                    tokenizer.nextToken();
                 i++;
                 } 

            if ((workCenter != null && !workCenter.equals("null")) || (groupName != null && !groupName.equals("null")))
             {
             List<String> options = new ArrayList<String>();
             // An auth of READ limits the grant to READ; any other value takes every option that
             // sigoption lists for the object structure's app.
             if (auth.equals("READ"))
                options.add("READ");
	      else
                {
                 Statement s = null;
                 ResultSet rs = null;
                 try
                     {
                     s = util.createStatement();
                     String sql = "select optionname from sigoption where app = \'" + osName.toUpperCase() + "\'";

                     rs = s.executeQuery(sql);
                     while(rs.next())
                         options.add(rs.getString(1));
                     }
                 finally
                     {
                     if (s != null) s.close();
                     }
                 }

             if (workCenter != null && !workCenter.equals("null"))
                {
                // The work center output is a separate DBC file, fileName_wc under OS_DIR, built
                // from its own element list rather than allData.
                fo = new ByteArrayOutputStream();
                out = new PrintStream(fo,true,"UTF8");
                
                List<Element> wcData = new ArrayList<Element>();
                
                Element osused = new Element("insert");
                osused.setAttribute("table","OSUSED");
                osused.setAttribute("ignore_duplicates", "true");

                Element osusedInsert = new Element("insertrow");
                osused.addContent(osusedInsert);

                //object structure name
                Element col1 = new Element("columnvalue");
                col1.setAttribute("column", "INTOBJECTNAME");
                col1.setAttribute("string", osName);
                osusedInsert.addContent(col1); 

                //workcenter app
                Element col2 = new Element("columnvalue");
                col2.setAttribute("column", "APP");
                col2.setAttribute("string", workCenter);
                osusedInsert.addContent(col2);

                //userdefined
                Element col3 = new Element("columnvalue");
                col3.setAttribute("column", "USERDEFINED");
                col3.setAttribute("boolean", "false");
                osusedInsert.addContent(col3);
                wcData.add(osused);

                Element wcTemplate = new Element("insert");
                wcTemplate.setAttribute("table","WCTEMPLATEAUTH");
                wcTemplate.setAttribute("ignore_duplicates", "true");
                wcData.add(wcTemplate);

                // Each collected option becomes one template auth row that pairs the work center
                // template with the object structure's app.
                for (int optIdx = 0 ; optIdx < options.size(); optIdx++)
                    {
                    String optionName = options.get(optIdx);
                    Element wcTemplateInsert = new Element("insertrow");
                    wcTemplate.addContent(wcTemplateInsert);

                    // workcenter 
	            Element col4 = new Element("columnvalue");
                    col4.setAttribute("column", "WORKCENTER");
                    col4.setAttribute("string", workCenter);
                    wcTemplateInsert.addContent(col4);
                              
                    // template 
	            Element col5 = new Element("columnvalue");
                    col5.setAttribute("column", "TEMPLATE");
                    col5.setAttribute("string", workCenter);
                    wcTemplateInsert.addContent(col5);

                    //object structure app
	           Element col6 = new Element("columnvalue");
                   col6.setAttribute("column", "APP");
                   col6.setAttribute("string", osName);
                   wcTemplateInsert.addContent(col6);

                   //option name 
	           Element col7 = new Element("columnvalue");
                   col7.setAttribute("column", "OPTIONNAME");
                   col7.setAttribute("string", optionName);
                   wcTemplateInsert.addContent(col7);
                     
                   }
        
                util.buildDBCFile(fileName+"_wc", OS_DIR, wcData,type,false);
                }

            // The group grant reads wctemplateauth rows for this work center and object structure,
            // so it depends on those template rows existing in the target.
            if (groupName != null && !groupName.equals("null"))
               {
               out.close();
               out.flush();

               // add the application auth
               writeDBCOSWorkCenterAuth(osName,workCenter, groupName,OS_DIR, false);  
               }
             }
            }
          
          /**
           * Builds APPLICATIONAUTH inserts for a group and writes them as fileName_auth under dir.
           * With addWCAuth the group gets READ on the work center. Each object structure then adds
           * an insert that copies app and optionname from the wctemplateauth rows that match the
           * work center, its template and that app.
           */
          public void writeDBCOSWorkCenterAuth(String osString,String workCenter, String groupName, String dir, boolean addWCAuth) throws Exception
              {
              fo = new ByteArrayOutputStream();
              out = new PrintStream(fo,true,"UTF8");
              List<Element> authData = new ArrayList<Element>();
	
              // add the workcenter auth entry
              if (addWCAuth)
                  {
                  Element authE = new Element("insert");
                  authE.setAttribute("table","APPLICATIONAUTH");
                  authE.setAttribute("ignore_duplicates", "true");
                  authData.add(authE);
                  
                    Element authInsert = new Element("insertrow");
                    authE.addContent(authInsert);

                    // group name
	            Element col4 = new Element("columnvalue");
                    col4.setAttribute("column", "GROUPNAME");
                    col4.setAttribute("string", groupName);
                    authInsert.addContent(col4);
                    
                    //workcenter name
                    Element col6 = new Element("columnvalue");
                    col6.setAttribute("column", "APP");
                    col6.setAttribute("string", workCenter);
                    authInsert.addContent(col6);
			
                    //option name 
	            Element col7 = new Element("columnvalue");
                    col7.setAttribute("column", "OPTIONNAME");
                    col7.setAttribute("string", "READ");
                    authInsert.addContent(col7);
                  }

              if (osString != null && !osString.equals("null"))
                  {
                  List<String> allOS = new ArrayList<String>();

                  // A single name is added directly, while a comma list is split, e.g. A,B gives A
                  // and B.
                  if (osString.indexOf(",") == -1)
                         allOS.add(osString);

                  else
                     {
                     StringTokenizer st = new StringTokenizer(osString, ",", false);
                     while (st.hasMoreTokens())
                           allOS.add(st.nextToken());
                     }

                  for (int i = 0 ; i< allOS.size(); i++)
                      {
                      String osName = allOS.get(i);

                      // grant the template options of this object structure
                      Element authE = new Element("insert");
                      authE.setAttribute("table","APPLICATIONAUTH");
                      authE.setAttribute("ignore_duplicates", "true");
                      authE.setAttribute("selectfrom","wctemplateauth");
                      // Example: workCenter MYWC and object structure MXASSET select the rows
                      // where workcenter = 'MYWC' and template = 'MYWC' and app = 'MXASSET'.
                      authE.setAttribute("selectwhere","where workcenter = '"+workCenter+"' and template = '"+workCenter+"' and app = '"+osName+"'");
                      authData.add(authE);

                      Element authInsert = new Element("insertrow");
                        authE.addContent(authInsert);

                        // group name
	                Element col4 = new Element("columnvalue");
                        col4.setAttribute("column", "GROUPNAME");
                        col4.setAttribute("string", groupName);
                        authInsert.addContent(col4);


                        //application name 
	                Element col6 = new Element("columnvalue");
                        col6.setAttribute("column", "APP");
                        col6.setAttribute("fromcolumn", "app");
                        authInsert.addContent(col6);

                        //option name 
	                Element col7 = new Element("columnvalue");
                        col7.setAttribute("column", "OPTIONNAME");
                        col7.setAttribute("fromcolumn", "optionname");
                        authInsert.addContent(col7);
                      }
                  }
              
              // The file is built even when authData is empty, for example when addWCAuth is false
              // and osString is null.
              util.buildDBCFile(fileName+"_auth", dir, authData, type, true);

              out.close();
              out.flush();
              }
          
         /**
          * Builds a MAXGROUP insert with every authorization flag false except HASLD. It copies
          * the site rows of the SUPERVISOR group into SITEAUTH for the new group, adds the
          * template auth copy, and writes fileName_group under WORKCENTER_DIR.
          */
         public void writeDBCWorkCenterGroup(String workCenter, String groupName,String description) throws Exception
             {
             List<Element> groupData = new ArrayList<Element>();
             
             Element wc = new Element("insert");
             wc.setAttribute("table","MAXGROUP");
             wc.setAttribute("ignore_duplicates", "true");
              
             Element wcInsert = new Element("insertrow");
             wc.addContent(wcInsert);
             
             //group name
             Element col1 = new Element("columnvalue");
             col1.setAttribute("column", "GROUPNAME");
             col1.setAttribute("string", groupName);
             wcInsert.addContent(col1);
             
             //description
             Element col2 = new Element("columnvalue");
             col2.setAttribute("column", "DESCRIPTION");
             col2.setAttribute("string", description);
             wcInsert.addContent(col2);
             
             //authallgls
             Element col3 = new Element("columnvalue");
             col3.setAttribute("column", "AUTHALLGLS");
             col3.setAttribute("boolean", "false");
             wcInsert.addContent(col3);
             
             //independent
             Element col4 = new Element("columnvalue");
             col4.setAttribute("column", "INDEPENDENT");
             col4.setAttribute("boolean", "false");
             wcInsert.addContent(col4);
             
             //authallsites
             Element col5 = new Element("columnvalue");
             col5.setAttribute("column", "AUTHALLSITES");
             col5.setAttribute("boolean", "false");
             wcInsert.addContent(col5);
             
             //hasld
             Element col6 = new Element("columnvalue");
             col6.setAttribute("column", "HASLD");
             col6.setAttribute("boolean", "true");
             wcInsert.addContent(col6);
             
             //langcode
             Element col7 = new Element("columnvalue");
             col7.setAttribute("column", "LANGCODE");
             col7.setAttribute("string", "EN");
             wcInsert.addContent(col7);
             
             Element col8 = new Element("columnvalue");
             col8.setAttribute("column", "AUTHALLSTOREROOMS");
             col8.setAttribute("boolean", "false");
             wcInsert.addContent(col8);
	     
         	     
             Element col9 = new Element("columnvalue");
             col9.setAttribute("column", "AUTHLABORALL");
             col9.setAttribute("boolean", "false");
             wcInsert.addContent(col9);
             
             Element col10 = new Element("columnvalue");
             col10.setAttribute("column", "AUTHLABORCREW");
             col10.setAttribute("boolean", "false");
             wcInsert.addContent(col10);
             
             Element col11 = new Element("columnvalue");
             col11.setAttribute("column", "AUTHLABORSELF");
             col11.setAttribute("boolean", "false");
             wcInsert.addContent(col11);
             
             Element col12 = new Element("columnvalue");
             col12.setAttribute("column", "AUTHLABORSUPER");
             col12.setAttribute("boolean", "false");
             wcInsert.addContent(col12);
             
             
             Element col13 = new Element("columnvalue");
             col13.setAttribute("column", "SIDENAV");
             col13.setAttribute("boolean", "false");
             wcInsert.addContent(col13);
             
             
             Element col14 = new Element("columnvalue");
             col14.setAttribute("column", "AUTHPERSONGROUP");
             col14.setAttribute("boolean", "false");
             wcInsert.addContent(col14);
             
             Element col15 = new Element("columnvalue");
             col15.setAttribute("column", "NULLREPFAC");
             col15.setAttribute("boolean", "false");
             wcInsert.addContent(col15);
             
             Element col16 = new Element("columnvalue");
             col16.setAttribute("column", "AUTHALLREPFACS");
             col16.setAttribute("boolean", "false");
             wcInsert.addContent(col16);
             
             groupData.add(wc);
             
             // selectfrom and selectwhere make the insert take siteid and orgid from each matching
             // siteauth row, so the new group gets the same sites as SUPERVISOR.
             Element siteAuth = new Element("insert");
             siteAuth.setAttribute("table","SITEAUTH");
             siteAuth.setAttribute("ignore_duplicates", "true");
             siteAuth.setAttribute("selectfrom","siteauth");
             siteAuth.setAttribute("selectwhere","where groupname = 'SUPERVISOR'");
             groupData.add(siteAuth);
    
             Element authInsert = new Element("insertrow");
             siteAuth.addContent(authInsert);

              //group name
              col4 = new Element("columnvalue");
              col4.setAttribute("column", "GROUPNAME");
              col4.setAttribute("string", groupName);
              authInsert.addContent(col4);
              
              col6 = new Element("columnvalue");
              col6.setAttribute("column", "SITEID");
              col6.setAttribute("fromcolumn", "siteid");
              authInsert.addContent(col6);
              
              col7 = new Element("columnvalue");
              col7.setAttribute("column", "ORGID");
              col7.setAttribute("fromcolumn", "orgid");
              authInsert.addContent(col7);
              
              // add the auth
              writeDBCWorkCenterAuth(workCenter, groupName, groupData);
             
              // A fresh buffer replaces out before the file is built; buildDBCFile takes the
              // element list directly.
              fo = new ByteArrayOutputStream();
              out = new PrintStream(fo,true,"UTF8");
             
              util.buildDBCFile(fileName+"_group", WORKCENTER_DIR, groupData,type, true);
             }
             
          /**
           * Builds inserts for a login tied to the group: a PERSON with fixed contact values, a
           * primary EMAIL built from the lower-case user id, and a self PERSONANCESTOR at level 0.
           * It adds a MAXUSER row, GROUPUSER rows for the group and EVERYONE, and a
           * GRPREASSIGNAUTH row, then writes fileName_user under WORKCENTER_DIR.
           */
          public void writeDBCWorkCenterUser(String workCenter, String groupName, String userId) throws Exception
              {
              List<Element> userData = new ArrayList<Element>();
              
              Element wc = new Element("insert");
              wc.setAttribute("table","PERSON");
              wc.setAttribute("ignore_duplicates", "true");
              Element wcInsert = new Element("insertrow");
              wc.addContent(wcInsert);
              
              //personid
              Element col = new Element("columnvalue");
              col.setAttribute("column", "PERSONID");
              // Ids are upper-cased, while the display name, login id and email use the lower-case
              // form; e.g. user id Wc1 gives PERSONID WC1 and login wc1.
              col.setAttribute("string",userId.toUpperCase());
              wcInsert.addContent(col);
              
              //status
              col = new Element("columnvalue");
              col.setAttribute("column", "STATUS");
              col.setAttribute("string", "ACTIVE");
              wcInsert.addContent(col);
              
              //displayName
              col = new Element("columnvalue");
              col.setAttribute("column", "DISPLAYNAME");
              col.setAttribute("string", "Max " + userId.toLowerCase());
              wcInsert.addContent(col);
              
              //firstname
              col = new Element("columnvalue");
              col.setAttribute("column", "FIRSTNAME");
              col.setAttribute("string", "Max");
              wcInsert.addContent(col);
              
               //Lastname
              col = new Element("columnvalue");
              col.setAttribute("column", "LASTNAME");
              col.setAttribute("string", userId);
              wcInsert.addContent(col);
              
              //WFMAILELECTION
              col = new Element("columnvalue");
              col.setAttribute("column", "WFMAILELECTION");
              col.setAttribute("string", "PROCESS");
              wcInsert.addContent(col);
              
             //TRANSEMAILELECTION
              col = new Element("columnvalue");
              col.setAttribute("column", "TRANSEMAILELECTION");
              col.setAttribute("string", "NEVER");
              wcInsert.addContent(col);
              
              //ADDRESSLINE1
              col = new Element("columnvalue");
              col.setAttribute("column", "ADDRESSLINE1");
              col.setAttribute("string", "1 Example Street");
              wcInsert.addContent(col);
              
               //CITY
              col = new Element("columnvalue");
              col.setAttribute("column", "CITY");
              col.setAttribute("string", "Exampletown");
              wcInsert.addContent(col);
              
               //STATEPROVINCE
              col = new Element("columnvalue");
              col.setAttribute("column", "STATEPROVINCE");
              col.setAttribute("string", "MA");
              wcInsert.addContent(col);
              
              //COUNTRY
              col = new Element("columnvalue");
              col.setAttribute("column", "COUNTRY");
              col.setAttribute("string", "US");
              wcInsert.addContent(col);
              
              //POSTALCODE
              col = new Element("columnvalue");
              col.setAttribute("column", "POSTALCODE");
              col.setAttribute("string", "00000");
              wcInsert.addContent(col);
              
              //STATUSDATE
              col = new Element("columnvalue");
              col.setAttribute("column", "STATUSDATE");
              col.setAttribute("date", "sysdate");
              wcInsert.addContent(col);
              
               //HASLD
              col = new Element("columnvalue");
              col.setAttribute("column", "HASLD");
              col.setAttribute("boolean", "true");
              wcInsert.addContent(col);
              
              //LANGCODE
              col = new Element("columnvalue");
              col.setAttribute("column", "LANGCODE");
              col.setAttribute("string", "EN");
              wcInsert.addContent(col);
              
              //ACCEPTINGWFMAIL
              col = new Element("columnvalue");
              col.setAttribute("column", "ACCEPTINGWFMAIL");
              col.setAttribute("boolean", "true");
              wcInsert.addContent(col);
              
               //LOCTOSERVREQ
              col = new Element("columnvalue");
              col.setAttribute("column", "LOCTOSERVREQ");
              col.setAttribute("boolean", "true");
              wcInsert.addContent(col);
              
              //DEVICECLASS
              col = new Element("columnvalue");
              col.setAttribute("column", "DEVICECLASS");
              col.setAttribute("number", "2");
              wcInsert.addContent(col);
              
              userData.add(wc);
              
   
              Element email = new Element("insert");
              email.setAttribute("table","EMAIL");
              email.setAttribute("ignore_duplicates", "true");
              userData.add(email);
			  
              Element emailInsert = new Element("insertrow");
              email.addContent(emailInsert);
              
              //personid
              col = new Element("columnvalue");
              col.setAttribute("column", "PERSONID");
              col.setAttribute("string",userId.toUpperCase());
              emailInsert.addContent(col);
              
              //email
              col = new Element("columnvalue");
              col.setAttribute("column", "EMAILADDRESS");
              col.setAttribute("string", userId.toLowerCase() + "@hotmail.com");
              emailInsert.addContent(col);
              
              //IsPrimary
              col = new Element("columnvalue");
              col.setAttribute("column", "ISPRIMARY");
              col.setAttribute("boolean","true");
              emailInsert.addContent(col);
              
			  
              Element anc = new Element("insert");
              anc.setAttribute("table","PERSONANCESTOR");
              anc.setAttribute("ignore_duplicates", "true");
              userData.add(anc);

              Element ancInsert = new Element("insertrow");
              anc.addContent(ancInsert);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "PERSONID");
              col.setAttribute("string",userId.toUpperCase());
              ancInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "ANCESTOR");
              col.setAttribute("string",userId.toUpperCase());
              ancInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "HIERARCHYLEVELS");
              col.setAttribute("number","0");
              ancInsert.addContent(col);

              // The MAXUSER insert selects the MAXADMIN row, so PASSWORD is copied from that row,
              // while the other columns get fixed values.
              Element user = new Element("insert");
              user.setAttribute("table","MAXUSER");
              user.setAttribute("ignore_duplicates", "true");
              user.setAttribute("selectfrom","maxuser");
              user.setAttribute("selectwhere","where userid = 'MAXADMIN'");
              userData.add(user);
              
              Element userInsert = new Element("insertrow");
              user.addContent(userInsert);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "USERID");
              col.setAttribute("string",userId.toUpperCase());
              userInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "PERSONID");
              col.setAttribute("string",userId.toUpperCase());
              userInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "STATUS");
              col.setAttribute("string","ACTIVE");
              userInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "TYPE");
              col.setAttribute("string","TYPE 1");
              userInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "QUERYWITHSITE");
              col.setAttribute("boolean","true");
              userInsert.addContent(col);

              col = new Element("columnvalue");
              col.setAttribute("column", "FORCEEXPIRATION");
              col.setAttribute("boolean","true");
              userInsert.addContent(col);
              
              // The password expiry is set to the load date, together with FORCEEXPIRATION true.
              col = new Element("columnvalue");
              col.setAttribute("column", "PWEXPIRATION");
              col.setAttribute("date","sysdate");
              userInsert.addContent(col);

              col = new Element("columnvalue");
              col.setAttribute("column", "FAILEDLOGINS");
              col.setAttribute("number","0");
              userInsert.addContent(col);

              col = new Element("columnvalue");
              col.setAttribute("column", "PASSWORD");
              col.setAttribute("fromcolumn","password");
              userInsert.addContent(col);
              
              
              col = new Element("columnvalue");
              col.setAttribute("column", "LOGINID");
              col.setAttribute("string",userId.toLowerCase());
              userInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "SYSUSER");
              col.setAttribute("boolean","false");
              userInsert.addContent(col);


              col = new Element("columnvalue");
              col.setAttribute("column", "SCREENREADER");
              col.setAttribute("boolean","false");
              userInsert.addContent(col);

              col = new Element("columnvalue");
              col.setAttribute("column", "INACTIVESITES");
              col.setAttribute("boolean","true");
              userInsert.addContent(col);

              col = new Element("columnvalue");
              col.setAttribute("column", "ISCONSULTANT");
              col.setAttribute("boolean","false");
              userInsert.addContent(col);

              col = new Element("columnvalue");
              col.setAttribute("column", "SIDENAV");
              col.setAttribute("number","0");
              userInsert.addContent(col);

              Element grp = new Element("insert");
              grp.setAttribute("table","GROUPUSER");
              grp.setAttribute("ignore_duplicates", "true");
              userData.add(grp);
              
              Element grpInsert = new Element("insertrow");
              grp.addContent(grpInsert);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "USERID");
              col.setAttribute("string",userId.toUpperCase());
              grpInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "GROUPNAME");
              col.setAttribute("string",groupName.toUpperCase());
              grpInsert.addContent(col);
              
              // A second GROUPUSER row also adds the user to EVERYONE.
              grpInsert = new Element("insertrow");
              grp.addContent(grpInsert);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "USERID");
              col.setAttribute("string",userId.toUpperCase());
              grpInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "GROUPNAME");
              col.setAttribute("string","EVERYONE");
              grpInsert.addContent(col);
              
              Element grpR = new Element("insert");
              grpR.setAttribute("table","GRPREASSIGNAUTH");
              grpR.setAttribute("ignore_duplicates", "true");
              userData.add(grpR);
              
              Element grpRInsert = new Element("insertrow");
              grpR.addContent(grpRInsert);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "USERID");
              col.setAttribute("string",userId.toUpperCase());
              grpRInsert.addContent(col);
              
              col = new Element("columnvalue");
              col.setAttribute("column", "GROUPNAME");
              // Reassign authority is given for the same upper-cased group the user joined.
              col.setAttribute("string",groupName.toUpperCase());
              grpRInsert.addContent(col);
              
              fo = new ByteArrayOutputStream();
              out = new PrintStream(fo,true,"UTF8");
             
              util.buildDBCFile(fileName+"_user", WORKCENTER_DIR, userData, type,true);
              }
          
          /**
           * Adds one APPLICATIONAUTH insert that copies app and optionname from every
           * wctemplateauth row of the work center's template, across all apps, for the given
           * group. It only appends to groupData and writes nothing.
           */
          public void writeDBCWorkCenterAuth(String workCenter, String groupName, List<Element> groupData) throws Exception
              {
              Element authE = new Element("insert");
              authE.setAttribute("table","APPLICATIONAUTH");
              authE.setAttribute("ignore_duplicates", "true");
              authE.setAttribute("selectfrom", "wctemplateauth");
	         authE.setAttribute("selectwhere","where workcenter = '"+workCenter+"' and template = '"+workCenter+"'");

	     
              groupData.add(authE);
              
              Element authInsert = new Element("insertrow");
              authE.addContent(authInsert);

              //group name
              Element col4 = new Element("columnvalue");
              col4.setAttribute("column", "GROUPNAME");
              col4.setAttribute("string", groupName);
              authInsert.addContent(col4);
	      
              Element col6 = new Element("columnvalue");
              col6.setAttribute("column", "APP");
              col6.setAttribute("fromcolumn", "app");
              authInsert.addContent(col6);
                    

              //option name 
              Element col7 = new Element("columnvalue");
              col7.setAttribute("column", "OPTIONNAME");
              col7.setAttribute("fromcolumn", "optionname");
              authInsert.addContent(col7);

              }
	
	/**
	 * Snapshots the highest rowstamp of every table so that recordEnd can dump later changes. It
	 * uses the MIC service's shared map when the server is up; otherwise it fills a new local map,
	 * and a later recordEnd without the server finds its own empty map and throws.
	 */
	public void recordStart() throws Exception
          {
            
          Map<String, Object>  rowstampMap = null;
          if (!util.mxServerIsUp(null))
		   rowstampMap = new HashMap<String, Object>();
	   else
            {
		  MicService srv = (MicService)MXServer.getMXServer().lookup("MIC");
		  rowstampMap = srv.getRowStampMap();
            }

          // clear all the map
          rowstampMap.clear();
          
          // The map is cleared first, so only the latest START counts; the loop walks the data
          // dictionary's object sets, keyed by entity name.
          Iterator itr = MXServer.getMXServer().getMaximoDD().getMboSetsInfo();
          while (itr.hasNext())
                 {
                 MboSetInfo info = (MboSetInfo) itr.next();
                 String tableName = info.getEntityName();
                 
                 if (tableName != null)
                    {
                    // Views and six named tables are left out of the snapshot, so changes to them
                    // are never recorded.
                    if (!info.isView() &&  !tableName.equals("LOGINTRACKING") && !tableName.equals("MAXSESSION") && !tableName.equals("TASKSCHEDULER") && !tableName.equals("SERVERSESSION") && !tableName.equals("AUTOKEY") && !tableName.equals("CRONTASKHISTORY"))
                        {
                        rowstampMap.put(tableName, util.getMaxRowstamp(tableName)); 
                        }
                    }
                  }
          
          }
        
      /**
       * Dumps the rows changed since recordStart captured the max rowstamps.
       */
     public String recordEnd(String rest) throws Exception          
         {
         
           // Needs a snapshot taken by recordStart in the MIC service's map; an empty map raises
           // SKIP_TRANSACTION.
           Map<String, Object>  rowstampMap = null;
           if (!util.mxServerIsUp(null))
		   rowstampMap = new HashMap<String, Object>();
	   else
            {
		  MicService srv = (MicService)MXServer.getMXServer().lookup("MIC");
		  rowstampMap = srv.getRowStampMap();
            }
           if (rowstampMap.isEmpty())
              throw new MXApplicationException("iface", "SKIP_TRANSACTION");

      
            // rest holds defaultDate;skipTables;file. For example 1;;out.dbc gives defaultDate
            // true and empty skipTables, so no table is skipped, while 0;ASSET,WORKORDER;out.sql
            // skips those two.
            String[] tokens = rest.split(";");
            boolean defaultDate = tokens[0].equals("1");
            String skipTables = tokens[1];
            
            Set<String> allSkipTables = null;
            if (skipTables != null && !skipTables.isEmpty())
               allSkipTables = new HashSet<String>(Arrays.asList(skipTables.split(",")));
            
            Iterator itr = rowstampMap.keySet().iterator();
            while (itr.hasNext())
               {
               String tableName = (String) itr.next();
               
               if (allSkipTables != null)
                   {   
                   // Skip names must match the map keys exactly, and those keys are the entity
                   // names from the data dictionary.
                   if (allSkipTables.contains(tableName))
                      continue;
                   }
               
               // The cast requires the snapshot values to be Long.
               long maxRowStamp = (Long) rowstampMap.get(tableName);
               
               String whereClause = util.buildRecordWhere(tableName,maxRowStamp);
               // Rows are dumped only for dialects 1 and 3, so an sqs target gets no data. Tables
               // for which buildRecordWhere returns null or an empty string are passed over.
               if (whereClause != null && !whereClause.equals("") && ((util.dbOut == 1) || (util.dbOut == 3)))
                  {
                  // A txt target lists only the names of the tables that have a clause, one per
                  // line.
                  if (!extension.equals("txt"))
                      numLines = util.writeDumpTable(tableName, null, out, 0, numLines, null, false, whereClause, false, true, defaultDate, addDelete, skipLangCode, fileType, null, allData);
                  else
                      out.println(tableName+"\r");
                  }
                  
               }

            // clear out the rowstampMap since done
            rowstampMap.clear();          
            // The map was cleared above, so each END needs a new START.
            return RECORD_DIR;
            }

     /**
      * Moves the tenant's table files into one zip. It finds their directory from the name
      * util.getFileName gives for tenant_CODE and prepares an empty CODE_zip directory in the
      * working directory. Each regular file becomes an entry of CODE_zip/CODE.zip named after the
      * file and is deleted once added; the directory is deleted at the end.
      */
     private void writeTenantData(String filePath, String tenantCode) throws MXException
          {
          
          ZipOutputStream zip = null;
          InputStream inputStream = null;
          try
              {
              File tenantFiles = new File(util.getFileName(filePath+"_"+tenantCode, tenantCode, "zip")).getParentFile();
              File[] allFiles = tenantFiles.listFiles();
              // An existing CODE_zip directory is emptied first, which also removes zips left by
              // an earlier run.
              File newDir = new File(tenantCode+"_zip");
              if (!newDir.exists())
                  newDir.mkdir();
              else
                  {
                  // delete all the files
                  for (File f : newDir.listFiles())
                      f.delete();
                  }
              
              // With no files no zip is created, but the CODE_zip directory still exists for the
              // attachment zips.
              if (allFiles ==null || allFiles.length == 0)
                  return; 
              
              
              zip = new ZipOutputStream(new FileOutputStream(tenantCode+"_zip"+File.separator + tenantCode + ".zip"));
                  for (File file : allFiles) 
                      {
                      if (file.isFile())
                      {
                      // Subdirectories are not added and not deleted; File.delete on the folder
                      // below succeeds only when it is empty.
                      zip.putNextEntry(new ZipEntry(file.getName()));
                      inputStream = new FileInputStream(file);
                      
                      byte[] data = new byte[inputStream.available()];
                      
                      // Read the file content in byte array
                      inputStream.read(data, 0, inputStream.available());

                      zip.write(data);
                      
                      zip.closeEntry();
                      inputStream.close();
                      
                      //Delete the file
                      file.delete();
                      }
                  } 
              
              // remove the dir
              tenantFiles.delete();
              }
          catch (Exception e)
              {
              e.printStackTrace();
              throw new MXSystemException("system", "major", e);
              }
          
          finally
              {
              // Finishing the zip in finally writes its central directory even after an error;
              // failures while closing are also turned into system major errors.
              try
                  {
                  if (zip != null)
                      {
                      zip.finish();
                      zip.flush();
                      zip.close();
                      }
                  
                  if (inputStream != null)
                       inputStream.close();
                  
                  }
              catch (Exception e)
                  {
                  e.printStackTrace();
                  throw new MXSystemException("system", "major", e);
                  }
              }
          
          
          
          }

    /**
     * Downloads every listed object from the bucket and writes it as an entry of
     * CODE_zip/CODE_<fileExt>; e.g. tenant T1 and images.zip give T1_zip/T1_images.zip. The
     * CODE_zip directory must already exist, and writeTenantData creates it.
     */
    private void writeTenantAttachments(List<String> allFiles,String bucketName, COSApi cosAPI, String tenantCode,String fileExt) throws MXException
           {
           ZipOutputStream zip = null;
           
           try
               {
               zip = new ZipOutputStream(new FileOutputStream(tenantCode+"_zip"+File.separator + tenantCode + "_"+fileExt));
               
               for (int i = 0; i < allFiles.size(); i++)
                   {
                   String fileName = allFiles.get(i); 
                   byte[] data = cosAPI.getFile(bucketName, fileName);
                   
                   // Entry names are the object names from the bucket listing, so two objects with
                   // the same name would clash in the zip.
                   zip.putNextEntry(new ZipEntry(fileName));
                   zip.write(data);
                   zip.closeEntry();
               }
               }
           catch (IOException e)
               {
               e.printStackTrace();
               throw new MXSystemException("system", "major", e);
               }
           finally
               {
               try
                   {
                   if (zip != null)
                       {
                       zip.finish();
                       zip.flush();
                       zip.close();
                       }
                   }
               catch (Exception e)
                   {
                   e.printStackTrace();
                   throw new MXSystemException("system", "major", e);
                   }
               }
           }
      
  }
