/*
 * Exports the rows of a table in one of several script forms: SQL insert statements (optionally
 * preceded by a delete), a delimiter-separated "psFormat" stream, CSV lines, or JDOM elements for
 * a DBC XML script. writeDumpTable drives the export. It reads column metadata through
 * getObjectMeta and builds a select with buildSelectStatement. For each result row it then calls
 * buildInsertValuesStatement, buildCSVfile, buildInsertElementDBC, or the relationship, sigoption
 * and table-definition builders, depending on fileType and table name. DBC elements collect in a
 * caller-owned List<Element>, which buildDBCFile later wraps in a script document and writes to
 * disk. Values longer than 2000 characters become a truncated insert plus follow-up updates from
 * getChunkUpdates, and the last three methods build where clauses for rows whose rowstamp is above
 * a given value.
 */
package psdi.iface.util;

import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

import psdi.configure.Unlcvt;
import psdi.configure.Util;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXFormat;
import psdi.util.Resolver;

/**
 * Relies on inherited helpers such as getObjectMeta, getColumnNames, getNativeType, useQuotes,
 * singleToDoubleQuotes and the dbIn and dbOut settings, which pick the SQL dialect of each emitted
 * statement.
 */
public class SQLConverterUtil extends Util {

    /**
     * The same connection given to the constructor; cacheSequences, getMaxRowstamp,
     * buildRecordList and buildRecordWhere run their queries on it directly rather than through
     * createStatement.
     */
    Connection configCon = null;

    /**
     * Flag values as stored in metadata: compared against the PERSISTENT and REQUIRED attribute
     * flags and against maxtable.addrowstamp.
     */
    String sYes = "1";
    String sNo = "0";

    /**
     * The connection goes to super and is also kept in configCon for the queries this class runs
     * itself.
     */
    public SQLConverterUtil(Connection conparam, PrintStream outparam, String schemaOwnerparam) throws Exception {
        super(conparam, outparam, schemaOwnerparam, true);
        configCon = conparam;
    }
    
    /**
     * Returns a map from column name to sequence name for every maxsequence row of the table; a
     * table with no sequences gives an empty map. If a column appears twice, the later row wins.
     * Callers use the map to replace stored values with next-value expressions or to leave those
     * columns out.
     */
    public  HashMap<String, String> cacheSequences(String tableName) throws Exception {
    	  HashMap<String, String> allSeq = new HashMap<String, String>();
    	  PreparedStatement s = configCon.prepareStatement("select sequencename, name from maxsequence where tbname = ?");
    	  s.setString(1, tableName);
    	  ResultSet rs = s.executeQuery();
    	  while (rs.next()) 
    	  {
    		  String sequenceName = rs.getString(1);
    		  String colName = rs.getString(2);
    		  allSeq.put(colName, sequenceName);
    	  }
          rs.close();
          s.close();
          return allSeq;
      }

    /**
     * Writes one table's rows and returns the running line count, continuing from numLines.
     * fileType 1 adds DBC elements to allData, 2 prints CSV lines, and any other value prints SQL
     * text; psFormat turns that SQL into delimited value lists under a single insert prefix.
     * allData must be non-null when fileType is 1.
     */
    public int writeDumpTable(String tbname, TreeMap tableCols, PrintStream out, int maxLines, int numLines, Unlcvt unlcvt, boolean psFormat, String whereClause, boolean addRowStamp, boolean useSequence, boolean defaultDate, boolean addDelete, boolean skipLangCode, int fileType, String grantApp, List<Element> allData) throws Exception {
    	    	
    	boolean doRowstamp = false;
    	HashMap<String,String> allSeq = null;
    	MTStorageType storageType = null;
    	
    	// A delete step goes before the data unless the output is CSV.
    	if ( addDelete == true && fileType != 2)
    	{
	    		// Because && binds tighter than ||, this reads as: any non-DBC output, or DBC
	    		// output for a table other than MAXRELATIONSHIP, MAXOBJECT and SIGOPTION, whose
	    		// rows become create or define elements instead.
	    		if ( fileType != 1 || (!tbname.equalsIgnoreCase("MAXRELATIONSHIP")) && !tbname.equalsIgnoreCase("MAXOBJECT") && !tbname.equalsIgnoreCase("SIGOPTION"))
	    		{
	    			StringBuilder delete = new StringBuilder("delete from " + tbname.toLowerCase());

	    			// The same where clause that limits the exported rows limits the delete, so
	    			// only the rows about to be re-inserted are removed.
	    			if (whereClause != null && !whereClause.equals("")) {
	    				delete.append(" where " + whereClause);
	    			}
	    			
	        		if ( fileType == 1)
	            	{
	            		// For DBC the delete becomes a freeform sql element appended to allData,
	            		// and nothing is printed.
	            		allData = buildFreeForm(allData,delete.toString(),tbname);
	            	}
	        		else 
	        		{
		        		if (!psFormat) {
		        			out.println(delete);
		        			
							// dbOut 2 ends statements with a "go" line; the other values use ";".
							if (dbOut != 2) {
								out.println(";");
							}
							else
								out.println("go");
		        		}
		
		        		else 
		        		{
		        			// In psFormat the delete carries the "psFormat" marker and is followed
		        			// by a line holding a single-character separator built from a fixed
		        			// code point.
		        			out.println("psFormat" + delete);
		        			char temp[] = {9749};
		        			String psSqlDelim = new String(temp);
		                    out.println(psSqlDelim);
		        		}
		        		
	        		}
	        		
	        		
	        		// The delete counts as one output line, whatever form it took.
	        		numLines++;
	    		}
    		
    	
    	}
    
		// Sequences are looked up only on request; otherwise allSeq stays null and the builders
		// use stored values.
		if (useSequence) {
			allSeq = cacheSequences(tbname);
		}
        // Without caller-supplied columns, the attribute map is taken from the object metadata
        // under $ATTRIBUTES and $MAXATTRIBUTES, and only this path reads the storage type.
        if (tableCols == null) {
            TreeMap objects = getObjectMeta(tbname, false, true, false, true, false, false, false);
            HashMap tableInfo = (HashMap) objects.get(tbname);
            TreeMap temp = (TreeMap) tableInfo.get("$ATTRIBUTES");
            tableCols = (TreeMap) temp.get("$MAXATTRIBUTES");
            storageType = MTStorageType.getMTStorageType((String) tableInfo.get("STORAGETYPE"));

            // Removes the first attribute named LANGCODE so that column is neither selected nor
            // written. The map is changed in place.
            if (skipLangCode) {
                String colkey = null;
                Iterator i = tableCols.keySet().iterator();
                while (i.hasNext()) {
                    colkey = (String) i.next();
                    HashMap colInfo = (HashMap) tableCols.get(colkey);
                    String attrName = (String) colInfo.get("ATTRIBUTENAME");
                    if (attrName != null && attrName.equals("LANGCODE")) {
                        tableCols.remove(colkey);
                        // make sure to break out of loop if table cols are removed. Otherwise an exception will be thrown
                        break;
                    }
                }
            }
        }

        boolean addTenantID = false;
        // The tenant id is selected and written only when multitenancy is enabled and the storage
        // type is not a system one.
        if (isMTEnabled() && storageType.isNotSystem()) {
            addTenantID = true;
        }

        //always export tenantID if MultiTenant is enabled
        String sql = buildSelectStatement(tbname, tableCols, true, false, addTenantID, null);
        // The caller's where clause is appended as given.
        if (whereClause != null && !whereClause.equals("")) {
            sql = sql + " where " + whereClause;
        }

        // A rowstamp is emitted for every dbOut except 2, and is switched off when maxtable marks
        // the table with addrowstamp 0.
        if (addRowStamp) {
            doRowstamp = dbOut != 2;
            if (rowFound("select 1 from maxtable where tablename = '" + tbname.toUpperCase() + "' and addrowstamp = " + sNo)) {
                doRowstamp = false;
            }
        }

        // The insert prefix is built once per table and reused for every row.
        String insertSql = buildInsertStatementPrefix(tbname, tableCols, doRowstamp, false, null, true, addTenantID);

        if (psFormat) {
            insertSql = "psFormat" + insertSql;
        }

        Statement s = null;
        ResultSet rs = null;
        int rowCount = 1;

        // The line-count wrap below takes effect only when maxLines is positive and an Unlcvt was
        // supplied.
        if (maxLines > 0 && unlcvt == null) {
            maxLines = 0;
        }

        // This separator ends each psFormat record; it is the same character written after the
        // delete.
        char temp[] = {9749};
        String psSqlDelim = new String(temp);

        // In psFormat the insert prefix is printed only once, and each row afterwards prints just
        // its values.
        if (psFormat) {
            out.println(insertSql);
            out.println(psSqlDelim);
        }        

        try {
            s = createStatement();
            rs = s.executeQuery(sql);
            TreeMap<Integer, String> stmtSet = new TreeMap<Integer, String>();
            String rowstampValue = null;

            // The rowstamp column gets a sequence expression instead of its stored value. For
            // dbOut 2, doRowstamp is false, so rowstampValue stays null.
            if (doRowstamp) {
                if (dbOut == 1) {
                    rowstampValue = "maxseq.nextval";
                } else if (dbOut == 3) {
                    rowstampValue = "NEXTVAL FOR MAXSEQ";
                }
            }
            Element header = null;
            // True only for the first CSV row, so the column header line is printed once.
            boolean addColumns = true;

            while (rs.next()) {
                if ( fileType == 1)
                {
                	// These table checks ignore case, except MAXOBJECT, which must match exactly
                	// in upper case.
                	if (tbname.equalsIgnoreCase("MAXRELATIONSHIP"))
                	{
                		// Each relationship row becomes a create_relationship element instead of
                		// an insert.
                		buildCreateRelationshipDBC(rs.getString("parent"), rs.getString("child"), rs.getString("name"), rs.getString("whereclause"), rs.getString("remarks"), allData);
                	}
                	else if (tbname.equalsIgnoreCase("SIGOPTION"))
                	{
                		// Sigoption rows are passed addDelete false, so no drop_sigoption is
                		// written; grantApp decides the grant attributes.
                		buildCreateSigOptionDBC(rs.getString("app"), rs.getString("optionname"), rs.getInt("esigenabled"), rs.getInt("visible"), rs.getString("description"), rs.getString("alsogrants"), rs.getString("alsorevokes"), rs.getString("prerequisite"), rs.getString("langcode"), grantApp, false, allData);
                			
                	}
                	else if (tbname.equals("MAXOBJECT"))
                	{
                		// Each maxobject row is read again from object metadata and written as a
                		// full table definition preceded by drop_table.
                		buildDefaineTableDBC(rs.getString("objectname"), false, allData,true);
                	}
                	else {	
                		// The returned header is passed back in for the next row, so all rows
                		// share one insert element. MAXINTOBJDETAIL returns null, which gives each
                		// of its rows a new element.
                		header = buildInsertElementDBC(tbname, rs, tableCols, allData, header, defaultDate, allSeq, addDelete);
                	}
                }
                else if (fileType == 2)
                {
                	// On the first call data holds the header line and then the row line; after
                	// that it holds only the row line.
                	List<String> data = buildCSVfile(tbname, rs, tableCols, addColumns);
                	String line1 = data.get(0);
                	out.println(line1);
                	rowCount = 1;
                    numLines++;
                    if (data.size() == 2)
                    {
                    	String line2 = data.get(1);
                    	out.println(line2);
                    	rowCount = 2;
                        numLines++;
                    }
                	addColumns = false;
                }
                else {
                	// Key 1 holds the insert, and any higher keys hold chunk updates and commits
                	// for values over 2000 characters. Iterating the TreeMap in key order prints
                	// them in the order they must run.
                	stmtSet = buildInsertValuesStatement(insertSql, rs, tableCols, true, rowstampValue, psFormat, defaultDate, allSeq, whereClause, fileType == 1, addTenantID);

                	Iterator i = stmtSet.keySet().iterator();

                	while (i.hasNext()) {
                		Object key = i.next();
                		String stmt = stmtSet.get(key);
                		out.println(stmt);

                		if (!psFormat) {
                			if (dbOut != 2) {
                				out.println(";");
                			}
                			else
                				out.println("go");
                		} else {
                			out.println(psSqlDelim);
                		}

                		// rowCount starts at 1 and is reset to 1, so the 99th statement lifts it
                		// to 100 and a commit follows every 99 statements.
                		rowCount++;
                		numLines++;

                		// No commits are written in psFormat.
                		if (!psFormat && rowCount >= 100) {
                			stmt = "commit";
                			// dbOut 1 and 3 terminate the commit with ";" and dbOut 2 with "go";
                			// any other dbOut prints a bare "commit".
                			if (dbOut == 1) {
                				stmt += "\r\n;\r\n";
                			} else if (dbOut == 2) {
                				stmt += "\r\ngo\r\n";
                			} else if (dbOut == 3) {
                				stmt += "\r\n;\r\n";
                			}
                			out.println(stmt);
                			rowCount = 1;
                			numLines++;
                		}

                		// Once numLines passes maxLines it restarts at 0, so the returned count is
                		// the count since the last wrap.
                		if (maxLines > 0 && numLines > maxLines) {
                			numLines = 0; 

                		}
                	}
                }
            }

        } finally {
            // Closing the statement also closes the ResultSet it produced.
            if (s != null) {
                s.close();
            }
        }

        // The total includes the delete, every statement, every commit and every CSV line.
        return numLines;

    }

    /**
     * Produces "select <columns>[, rowstamp][, tenantid] from <table>" with the table name in
     * lower case. getColumnNames decides which table columns appear. rowstamp and tenantid always
     * come after them, and buildInsertValuesStatement later reads tenantid by name.
     */
    public String buildSelectStatement(String tbname, TreeMap tableCols, boolean includeDroppedCols, boolean addRowstamp, boolean addtenantID, String colNameList) {

        String sql = "select " + getColumnNames(tableCols, true, includeDroppedCols, colNameList, false);

        if (addRowstamp) {
            sql += ", rowstamp";
        }
        if (addtenantID) {
            sql += ", tenantid";
        }

        sql += " from " + tbname.toLowerCase();
        return sql;

    }

    /**
     * Builds the statements for one result row. The TreeMap's key 1 holds the insert: the prefix
     * plus the values, or in psFormat only the delimited values. Keys from 2 onwards hold updates
     * that append the rest of any value over 2000 characters. Values are read by position xx,
     * which counts persistent columns in tableCols order (and only those whose CHANGED is not "R",
     * unless includeDroppedCols is set), so the select must list the same columns in the same
     * order.
     */
    public TreeMap<Integer, String> buildInsertValuesStatement(String prefix, ResultSet rs, TreeMap tableCols, boolean includeDroppedCols, String rowstampValue, boolean psFormat, boolean defaultDate, HashMap<String, String> allSeq, String whereClause, boolean dbc, boolean addTenantID) throws java.sql.SQLException, java.io.UnsupportedEncodingException {

        TreeMap<Integer, String> stmtSet = new TreeMap<Integer, String>();
        TreeMap<Integer, String> updtSet = new TreeMap<Integer, String>();
        StringBuilder insertSql = new StringBuilder();
        // psFormat fields are separated by a single character built from a fixed code point,
        // different from the record separator written by writeDumpTable.
        char temp[] = {9775};
        String delim = new String(temp);

        // In psFormat the caller has already printed the prefix, so the builder starts empty.
        if (!psFormat) {
        	insertSql = new StringBuilder(prefix + "\r\nvalues\r\n(");
        }
        	

        Iterator i = tableCols.entrySet().iterator();
        // xx is the 1-based result-set column index; yy counts the columns written since the last
        // line break.
        int xx = 0;
        int yy = -1;
        while (i.hasNext()) {
            HashMap colInfo = (HashMap) ((Map.Entry) i.next()).getValue();
            String maxtype = (String) colInfo.get("MAXTYPE");
            boolean persistent = ((String) colInfo.get("PERSISTENT")).equals(sYes);
            String changed = (String) colInfo.get("CHANGED");
            boolean required = ((String) colInfo.get("REQUIRED")).equals(sYes);
            String length = (String) colInfo.get("LENGTH");

            if (persistent && (includeDroppedCols || !changed.equals("R"))) {
                xx++;
                yy++;
                boolean useQuotes = useQuotes(maxtype);
                String colValue = null;
                // The native type comes from the input database (dbIn), because that is where the
                // value is read from.
                String nativeType = getNativeType(maxtype, length, dbIn);

                // Large text is read as a Clob and copied whole into a String; a null Clob leaves
                // colValue null.
                if (nativeType.startsWith("clob")) {
                    Object o = rs.getObject(xx);

                    if (o != null) {
                        Clob c = (Clob) o;
                        int len = (int) c.length();
                        String clobStr = c.getSubString(1, len);

                        if (!psFormat) {
                            // For dbOut other than 2, only the first 2000 characters go into the
                            // insert. getChunkUpdates supplies updates for the rest, keyed after
                            // any chunks that earlier columns of this row already produced.
                            if (len > 2000 && dbOut != 2) {
                                colValue = clobStr.substring(0, 2000);

                                // If building the updates throws, the exception is dropped and
                                // only the first 2000 characters are written.
                                try {
                                    String tbName = ((String) colInfo.get("ENTITYNAME")).toLowerCase();
                                    String colName = ((String) colInfo.get("COLUMNNAME")).toLowerCase();
                                    Object lastKey = null;

                                    if (!updtSet.isEmpty()) {
                                        lastKey = updtSet.lastKey();
                                    }

                                    updtSet.putAll(getChunkUpdates(clobStr, 2000, tbName, colName, rs, lastKey, whereClause));

                                } catch (Exception e) {
                                }
                            } else {
                                colValue = clobStr;
                            }
                        } else {
                            colValue = clobStr;
                        }
                    }

                    // For dbOut 1, an absent or empty clob is written as the empty_clob() call.
                    if (!psFormat && (colValue == null || colValue.equals("")) && dbOut == 1) {
                        colValue = "empty_clob()";
                    }
                } else if (maxtype.equals("BLOB")) {
                    if (!psFormat && (colValue == null || colValue.equals("")) && dbOut == 1) {
                        colValue = "empty_blob()";
                    }
                } else {
                	String tempStr = null;
                	String colName = (String) colInfo.get("COLUMNNAME");

                	// For a sequence-backed column, the stored value is replaced by an expression
                	// that takes the next sequence value when the script runs.
                	if (allSeq != null && allSeq.containsKey(colName)) {	
                		// The value is read and discarded so that rs.wasNull below reports on this
                		// column.
                		rs.getString(xx);
                		String seqName = allSeq.get(colName);

                		if (dbOut == 1) 
                		{
                			tempStr = seqName.toLowerCase() + ".nextval";
                		}
                		else if (dbOut == 3) 
                		{
                			tempStr = "NEXTVAL FOR " + seqName;
                		}
                		else if (dbOut == 2) 
                		{
                			tempStr = "FIXSEQVAL/" + seqName.toUpperCase() + "/" + tempStr + "/";
                		}
                	} else {
                		tempStr = rs.getString(xx);
                	}

                	int len =0;
                	if (tempStr != null)
                		len = tempStr.length();

                	if (!psFormat) {
                		// Long plain strings are split at 2000 characters in the same way as
                		// clobs.
                		if (len > 2000 && dbOut != 2) {
                			colValue = tempStr.substring(0, 2000);

                			try {
                				String tbName = ((String) colInfo.get("ENTITYNAME")).toLowerCase();
                				Object lastKey = null;

                				if (!updtSet.isEmpty()) {
                					lastKey = updtSet.lastKey();
                				}

                				updtSet.putAll(getChunkUpdates(tempStr, 2000, tbName, colName, rs, lastKey, whereClause));
                			} catch (Exception e) {
                			}
                		} else {
                			colValue = tempStr;
                		}
                	} else if (tempStr != null) {
                		colValue = tempStr;
                	}
                }

            	// wasNull refers to the last column read in this iteration, which is column xx on
            	// the clob, sequence and plain-string paths.
            	boolean isNull = rs.wasNull();

            	if (!isNull) {
            		if ((colValue != null) && colValue.startsWith("0E") && (maxtype.equals("DECIMAL") || maxtype.equals("AMOUNT") || maxtype.equals("FLOAT") || maxtype.equals("DURATION"))) {
        				//a zero in exponent form would break the insert statement
        				colValue = "0";
        			} else if (maxtype.indexOf("DATE") >= 0 || maxtype.indexOf("TIME") >= 0) {
        				//use the default date if requested, otherwise the timestamp without fractional seconds
            			if (defaultDate) {
            				try {
            					colValue = getNativeDateDefault();
            					// The native default date is an expression, so it must not be
            					// quoted.
            					useQuotes = false;
            				}
            				catch(Exception e)
            				{
                				// If no native default is available, the stored timestamp is used
                				// instead. Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", and
                				// cutting at the last '.' drops the fraction.
                				String str = rs.getTimestamp(xx).toString();
                				colValue = str.substring(0,str.lastIndexOf("."));
            				}
            			} else 
            			{
            				String str = rs.getTimestamp(xx).toString();
            				colValue = str.substring(0,str.lastIndexOf("."));
            			}
            			
            		}
            	}
            	
                // Outside psFormat a comma goes before every column but the first; in psFormat
                // every field, the first included, is preceded by the delimiter.
                if (xx != 1 && !psFormat) {
                    insertSql = insertSql.append(", ");
                } else if (psFormat) {
                    insertSql = insertSql.append(delim);
                }

                if (!psFormat) { //force a line break after five columns for simplicity
                    // yy starts at -1, so the first column makes it 0 and the sixth makes it 5. A
                    // CRLF therefore goes before columns 6, 11, 16 and so on, that is, after every
                    // five.
                    if (yy >= 5) {
                        insertSql = insertSql.append("\r\n");
                        yy = 0;
                    }
                }

            	// Encrypted columns never carry their stored bytes. A required non-null value
            	// becomes a fixed placeholder literal cast for each dbOut, and anything else
            	// becomes null.
            	if (maxtype.equals("CRYPTO") || maxtype.equals("CRYPTOX")) {
            		if (required && !isNull) {
            			if (!psFormat) {
            				if (dbOut == 1) {
            					insertSql = insertSql.append("hextoraw('ABC')");
            				} else if(dbOut == 2) {
            					insertSql = insertSql.append("cast('ABC' as varbinary)");
            				} else if (dbOut == 3) {
            					insertSql = insertSql.append("cast('ABC' as varchar(" + length + ") for bit data)");
            				}
            			} 
            		} else {
            			if (!psFormat) //nothing to do if in PS format and crypto is null
            				insertSql = insertSql.append("null");
            		}
            	} else if (maxtype.equals("CLOB")) {
            		if (!psFormat) {
            			// The empty_clob() marker is emitted without quotes; any other non-empty
            			// value is quoted.
            			if (dbOut == 1 && colValue != null && colValue.equals("empty_clob()")) {
            				insertSql = insertSql.append(colValue);
            			} else if (colValue != null && !colValue.equals("") && !isNull) {
            				insertSql = insertSql.append("'" + singleToDoubleQuotes(colValue) + "'");
            			} else
            				insertSql = insertSql.append("null");
            		} else if (colValue != null && !colValue.equals("") && !isNull) {
            			insertSql = insertSql.append(colValue);
            		}

            	} else if (maxtype.equals("BLOB")) {
            		if (!psFormat) {
            			if (dbOut == 1 && colValue != null && colValue.equals("empty_blob()")) {
            				insertSql = insertSql.append(colValue);
            			} else
            				insertSql = insertSql.append("null");
            		}
            	} else {
            		// For maxview rows, the viewselect text has its string-concatenation operator
            		// switched between "||" and "+" when exactly one of dbIn and dbOut is 2.
            		if (prefix.startsWith("insert into maxview")) {
            			String colName = rs.getMetaData().getColumnName(xx);

            			if (colName != null && colName.equalsIgnoreCase("viewselect")) {
            				if (dbOut == 2 && dbIn != 2) {
            					colValue = toggleStringConcat(colValue, "||", "+");
            				} else if (dbOut != 2 && dbIn == 2) {
            					colValue = toggleStringConcat(colValue, "+", "||");
            				}
            			}
            		}     

            		// Non-null quotable values are quoted. Everything else is appended as is:
            		// numbers, expressions such as sequence calls, and nulls, which StringBuilder
            		// writes as the text "null".
            		if (!psFormat && useQuotes && !isNull) {
            			insertSql = insertSql.append("'" + singleToDoubleQuotes(colValue) + "'");
            		} else if (psFormat && colValue == null) {
            			; //nothing to do
            		} else {
            			insertSql = insertSql.append(colValue);
            		}
            	}
            }
        }

        // The rowstamp and tenant id come after all table columns, matching the column order of
        // the select.
        if (rowstampValue != null && !rowstampValue.equals("")) {
            if (!psFormat) {
                insertSql = insertSql.append(", " + rowstampValue);
            } else {
                insertSql = insertSql.append(delim + rowstampValue);
            }
        }

        if (addTenantID) {
            if (!psFormat) {
                // The tenant id is read by column name, not by position.
                insertSql = insertSql.append(", " + rs.getInt("TENANTID"));
            } else {
                insertSql = insertSql.append(delim + rs.getInt("TENANTID"));
            }
        }

        // A psFormat record ends with a trailing field delimiter instead of a closing parenthesis.
        if (!psFormat) {
            insertSql = insertSql.append(")");
        } else {
            insertSql = insertSql.append(delim);
        }

        // getChunkUpdates keys start at 2, so the insert always sorts first.
        stmtSet.put(new Integer(1), insertSql.toString());

        if (!updtSet.isEmpty()) {
            stmtSet.putAll(updtSet);
        }

        return stmtSet;
    }

    /**
     * Appends one insertrow element for the current row under header. On the first call it creates
     * the insert element (upper-cased table name, plus ignore_duplicates when allowReplace) and
     * adds it to allData. Null columns and sequence columns get no columnvalue. Returns header for
     * reuse, or null for MAXINTOBJDETAIL so each of its rows starts a new insert element.
     */
    public Element buildInsertElementDBC(String tbname, ResultSet rs, TreeMap tableCols, List<Element> allData, Element header, boolean defaultDate, HashMap<String, String> allSeq, boolean allowReplace) throws java.sql.SQLException, java.io.UnsupportedEncodingException {

        
    	if (header == null)
    	{
    		header = new Element("insert");
    		header.setAttribute("table", tbname.toUpperCase());
    		if (allowReplace)
    		{
    			header.setAttribute("ignore_duplicates","true");
    		}
    		allData.add(header);
    	}
    	Element insertHeader = new Element("insertrow");
    	header.addContent(insertHeader);
        Iterator i = tableCols.entrySet().iterator();
        int xx = 0;
        while (i.hasNext()) {
            HashMap colInfo = (HashMap) ((Map.Entry) i.next()).getValue();
            String maxtype = (String) colInfo.get("MAXTYPE");
            boolean persistent = ((String) colInfo.get("PERSISTENT")).equals(sYes);
            String changed = (String) colInfo.get("CHANGED");

            // Unlike buildInsertValuesStatement, dropped columns (CHANGED "R") are always skipped
            // here.
            if (persistent && !changed.equals("R")) {
                xx++;
                String colValue = null;
                // The integer type code chooses date, double or long handling below.
                int type =  MXFormat.getMaxTypeAsInt(maxtype);
       	                	
            	String colName = (String) colInfo.get("COLUMNNAME");

            	// Sequence columns are left out so the target assigns them; xx has already
            	// advanced past them.
            	if (allSeq != null && allSeq.containsKey(colName)) {	
            		continue;
            	}
            	colValue = rs.getString(xx);
            	
            	
            	// Only non-null columns produce a columnvalue element.
            	boolean isNull = rs.wasNull();

            	if (!isNull) {
            		if ((colValue != null) && colValue.startsWith("0E") && (maxtype.equals("DECIMAL") || maxtype.equals("AMOUNT") || maxtype.equals("FLOAT") || maxtype.equals("DURATION"))) {
        				//a zero in exponent form would break the insert statement
        				colValue = "0";
        			} else if (maxtype.indexOf("DATE") >= 0 || maxtype.indexOf("TIME") >= 0) {
        				//use the default date if requested, otherwise the timestamp without fractional seconds
            			if (defaultDate) {
            				try {
            					colValue = getNativeDateDefault();
            				}
            				catch(Exception e)
            				{
                				// The fallback date is month/day/four-digit year, without a time.
                				final SimpleDateFormat dateFormat = new SimpleDateFormat(
                						"MM/dd/yyyy");

                						colValue = dateFormat.format(rs.getTimestamp(xx));
            				}
            			} else 
            			{
            				String str = rs.getTimestamp(xx).toString();
            				colValue = str.substring(0,str.lastIndexOf("."));
            			}
            			
            		}
            	
            	Element insertColumn = new Element("columnvalue");
            	insertHeader.addContent(insertColumn);
            	
            	String attrName = (String) colInfo.get("ATTRIBUTENAME");
            	// The column attribute holds the attribute name, not the column name.
            	insertColumn.setAttribute("column", (String) colInfo.get("ATTRIBUTENAME"));
        	
            	// MAXINTOBJDETAIL rows past the first processing order get their id and order
            	// columns as selectnumber queries, which are evaluated at load time instead of
            	// being written as literal numbers. Their values therefore follow whatever rows
            	// already exist in the target.
            	if (tbname.equals("MAXINTOBJDETAIL") && (rs.getInt("processorder") > 1)) 
	    		{
            		if (attrName.equals("OBJECTID"))
	    			{
            			String sql ="select max(objectid) + 1 from maxintobjdetail where intobjectname='" + singleToDoubleQuotes(rs.getString("intobjectname")) + "'";
	    				insertColumn.setAttribute("selectnumber", sql);
	    				// continue skips the typed value attribute, so the element keeps only
	    				// column and selectnumber.
	    				continue;
	    			} else if (attrName.equals("PROCESSORDER"))
	    			{   
	    				String sql =  "select max(processorder) + 1 from maxintobjdetail where intobjectname='" + singleToDoubleQuotes(rs.getString("intobjectname")) + "'";
	    				insertColumn.setAttribute("selectnumber", sql);
	    				continue;
	    			} else if (attrName.equals("PARENTOBJID"))
	    			{  
	    				//select the object id of the parent using the hierarchy path
	    				String hierPath = rs.getString("hierarchypath");
	    				//strip out the last path
	    				
	    				if (hierPath.indexOf("/") > -1)
	    				{
	    					// Drops the last path segment: "A/B/C" becomes "A/B", the parent's
	    					// path. Only when there is no "/" is the part after the last double
	    					// quote removed instead. A path with neither is used unchanged.
	    					hierPath = hierPath.substring(0,hierPath.lastIndexOf("/"));
	    				}
	    				else if (hierPath.indexOf("\"") > -1)
	    				{
	    					hierPath = hierPath.substring(0,hierPath.lastIndexOf("\""));
	    				}
	    				
	    				String sql = "select objectid from maxintobjdetail where intobjectname='" + singleToDoubleQuotes(rs.getString("intobjectname")) + "' and hierarchypath='" + singleToDoubleQuotes(hierPath) + "'";
	    				insertColumn.setAttribute("selectnumber", sql);
	    				continue;
	    				
	    			} else if (attrName.equals("OBJECTORDER"))
	    			{   
	    				//select the object id of the parent using the hierarchy path
	    				String hierPath = rs.getString("hierarchypath");
	    				//strip out the last path
	    				
	    				if (hierPath.indexOf("/") > -1)
	    				{
	    					hierPath = hierPath.substring(0,hierPath.lastIndexOf("/"));
	    				}
	    				else if (hierPath.indexOf("\"") > -1)
	    				{
	    					hierPath = hierPath.substring(0,hierPath.lastIndexOf("\""));
	    				}

	    				// The next object order among siblings: the highest order under the
	    				// parent, found by its hierarchy path, plus one.
	    				String sql = "select max(objectorder) + 1 from maxintobjdetail where intobjectname='" + singleToDoubleQuotes(rs.getString("intobjectname")) + "' and parentobjid = (select objectid from maxintobjdetail where intobjectname='" + singleToDoubleQuotes(rs.getString("intobjectname")) + "' and hierarchypath='" + singleToDoubleQuotes(hierPath) + "')";
	    				insertColumn.setAttribute("selectnumber", sql);
	    				continue;
	    			}
	    		}
            	
            	
            	// Alias rows get their object id from maxintobjdetail by intobjectname and
            	// hierarchypath.
            	if (tbname.equals("MAXINTOBJALIAS") && (attrName.equals("OBJECTID")))
            	{
            		String sql = "select objectid from maxintobjdetail where intobjectname='" + singleToDoubleQuotes(rs.getString("intobjectname")) + "' and hierarchypath='" + singleToDoubleQuotes(rs.getString("hierarchypath")) + "'";
    				insertColumn.setAttribute("selectnumber", sql);
            		
            	}
            	else {
	                   
	            	// Yes/no values: "USERDEFINED" and "0" become false, and any other value
	            	// becomes true.
	            	if (maxtype.equals("YORN"))
            		{
                		if (colValue.equals("USERDEFINED"))
                		{
                			insertColumn.setAttribute("boolean", "false");
                		}	
            			else if (colValue.equals("0"))
            			{
                		    insertColumn.setAttribute("boolean", "false");
            			}
                		else
                		{
                		    insertColumn.setAttribute("boolean", "true");
                		}
            		}
                    
                    else if (ConversionUtil.isMaxTypeDate(type)) 
                    {
                      // The literal SYSDATE is written as lowercase sysdate; other dates pass
                      // through in the form set above.
                      if (colValue.equals("SYSDATE"))
                      {
                    	insertColumn.setAttribute("date", "sysdate");
                      }
                      else {
                    	  insertColumn.setAttribute("date", colValue);
                      }
                    }
                    else if (ConversionUtil.isMaxTypeDouble(type)) 
                    {
                      insertColumn.setAttribute("number", colValue);
                    }
                    else if (ConversionUtil.isMaxTypeLong(type)) 
                    {
                      insertColumn.setAttribute("number", colValue);
                    }
                      
                    else 
                    {
                      // Anything not YORN, date, double or long is written as a string attribute.
                      insertColumn.setAttribute("string", colValue);
                    }
            	}
            	}
            }
        }
        
        if (tbname.equals("MAXINTOBJDETAIL"))
        	return null;
        
        else
        	return header;
    
    }

    /**
     * Turns one result row into CSV text. Returns [header, row] when addColumns is set and [row]
     * otherwise; writeDumpTable uses the list size to tell which. Every persistent column is
     * included, read by position in tableCols order, and the header joins the COLUMNNAME values
     * with commas.
     */
    public List<String> buildCSVfile(String tbname, ResultSet rs, TreeMap tableCols, boolean addColumns) throws java.sql.SQLException, java.io.UnsupportedEncodingException { 
        
        List<String> stmtSet = new ArrayList<String>();
        
        String columnHeader = null;
        String dataRow = null;
        
        Iterator i = tableCols.entrySet().iterator();
        int xx= 0;
        while (i.hasNext()) {
            HashMap colInfo = (HashMap) ((Map.Entry) i.next()).getValue();
            String maxtype = (String) colInfo.get("MAXTYPE");
            boolean persistent = ((String) colInfo.get("PERSISTENT")).equals(sYes);
            
            if (persistent) {
                xx++;
                String colValue = null;
                String colName = (String) colInfo.get("COLUMNNAME");
                if (addColumns)
                {
                	if (columnHeader == null)
                	{
                		columnHeader = colName;
                	}
                	else {
                		columnHeader = columnHeader + "," + colName;
                	}
                }
                
                	
                colValue = rs.getString(xx);
                boolean isNull = rs.wasNull();

            	if (!isNull) {
            		if ((colValue != null) && colValue.startsWith("0E") && (maxtype.equals("DECIMAL") || maxtype.equals("AMOUNT") || maxtype.equals("FLOAT") || maxtype.equals("DURATION"))) {
        				//a zero in exponent form is written as plain 0
        				colValue = "0";
        				if (dataRow == null) 
        				{
        					dataRow = colValue;
        				}
        				else
        					dataRow = dataRow + "," + colValue;
        			} else if (maxtype.indexOf("DATE") >= 0 || maxtype.indexOf("TIME") >= 0) {
        				//timestamp without fractional seconds
            				String str = rs.getTimestamp(xx).toString();
            				// The timestamp text is cut at its last '.', dropping fractional
            				// seconds; dates are written unquoted.
            				colValue = str.substring(0,str.lastIndexOf("."));
            				if (dataRow == null) 
            				{
            					dataRow = colValue;
            				}
            				else
            					dataRow = dataRow + "," + colValue;
            				
            		}
            	else
            	{
            		// Every other value, numbers included, is wrapped in double quotes as it
            		// stands.
            		if (dataRow == null) 
    				{
            			dataRow = "\""+colValue +"\"";
    				}
    				else
    					dataRow = dataRow + "," + "\"" + colValue + "\"";
            	}
            	}
            	else 
            	{
            		//a null value leaves the field empty
            		if (dataRow == null) 
    				{
    					dataRow = "";
    				}
    				else
    					dataRow = dataRow + ",";
            	}
            		
                
            }     
        }

        
        // The header goes first so it prints above the first data line.
        if (addColumns)
        {
        	stmtSet.add(columnHeader);
        }
        stmtSet.add(dataRow);

        return stmtSet;        
    }	

    /**
     * Wraps the collected elements in a script root with an empty author, scriptname "script_"
     * plus fileName, and optionally for_demo_only. The document gets a DOCTYPE naming script.dtd,
     * a description holding scriptType, and a statements element holding allData. It is written to
     * <dir>/<fileName>.dbc through getFileName, and the same document is returned serialized to
     * bytes.
     */
    public byte[] buildDBCFile(String fileName, String dir, List<Element> allData, String scriptType, boolean demoOnly) throws Exception
    {
        Element top = new Element ("script");
        top.setAttribute("author", "");
        top.setAttribute("scriptname", "script_" + fileName);
        if (demoOnly)
        {
        	top.setAttribute("for_demo_only", "true");
        }
        Document doc = new Document(top);
        DocType type = new DocType("script");
        type.setSystemID("script.dtd");
        doc.setDocType(type);
        
        Element desc = new Element ("description");
        desc.setText(scriptType);
        top.addContent(desc);
        
        Element statements = new Element ("statements");
        top.addContent(statements);
        // JDOM moves every element of the list under statements; none may already have a parent.
        statements.addContent(allData);
        String retFileName = getFileName(dir,fileName,"dbc");
        XMLUtils.writeDocumentToXMLFile(doc, retFileName);
        return XMLUtils.convertDocumentToBytes(doc);
    }
    
 
   /**
    * Appends a freeform element whose description is name and whose sql child, targeted at "all",
    * holds data; returns the same list.
    */
   public List<Element> buildFreeForm(List<Element> allData, String data, String name) throws Exception
    {
    	Element freeform = new Element ("freeform");
	   	freeform.setAttribute("description",name);
	   	Element sql = new Element ("sql");
	   	sql.setAttribute("target","all");
	   	// Removing carriage returns leaves plain newline breaks in the XML text.
	   	String temp = data.replace("\r", "");
	   	sql.setText(temp);
	   	freeform.addContent(sql);
    	allData.add(freeform);
	   	
	   	return allData;
    	  
    }
    
    /**
     * Resolves <base>/<dirName>/<name>.<ext>. The base is the JVM working directory when the
     * server is not up, and the integration global directory otherwise. A missing directory is
     * created; if that fails an error is logged and the path is still returned.
     */
    public String getFileName(String dirName, String name, String ext) throws Exception {
        String fileDir = null;
        if (!mxServerIsUp(null)) {
            fileDir = System.getProperty("user.dir") + File.separator + dirName;
        } else {
            fileDir = MicUtil.getMeaGlobalDir(false) + File.separator + dirName;
        }

        File dir = new File(fileDir);
        if (!dir.exists() && !dir.mkdirs()) {
            MicUtil.INTEGRATIONLOGGER.error(Resolver.getResolver().getMessage("iface", "errorinerror").getMessage());
        }
        return (fileDir + File.separator + name + "." + ext);
    }

    /**
     * Splits colValue after its first chunkSize characters into updates that append each chunk to
     * the column, keyed from lastKey+1, or from 2 when lastKey is null. Example with 4500
     * characters and chunks of 2000: startIdx 2000 gives characters 2000–3999 (remLen 2500),
     * startIdx 4000 gives the last 500 (remLen 500), and startIdx 6000 stops, so keys 2 and 3 hold
     * two updates.
     */
    private TreeMap<Integer, String> getChunkUpdates(String colValue, int chunkSize, String tbName, String colName, ResultSet rs, Object lastKey, String whereClause) throws Exception {

        TreeMap<Integer, String> updtSet = new TreeMap<Integer, String>();
        int startIdx = chunkSize;
        int len = colValue.length();
        int remLen = len;
        StringBuilder where = new StringBuilder("");
        // For dbOut 2, the chunk is appended with "+" to the column cast to varchar; other dbOut
        // values use "||" on the bare column.
        String concatChar = "||";

        if (dbOut == 2) {
            concatChar = "+";
        }

        String baseExpr = colName;

        if (dbOut == 2) {
            baseExpr = "cast(" + colName + " as varchar)";
        }

        Integer nextKey = null;

        if (lastKey == null) {
            nextKey = new Integer(2);
        } else {
            nextKey = new Integer(((Integer) lastKey).intValue() + 1);
        }

        // Without a caller where clause, the row is found by the table's unique column, written
        // unquoted. If that column or its value is missing or empty, the key columns from the
        // index metadata are used instead, each quoted according to its type.
        if (whereClause == null) {
            String uniqueColName = getUniqueColumnName(tbName);
            if (uniqueColName != null)
                uniqueColName = uniqueColName.toLowerCase();
            String uniqueColValue = null;

            if (uniqueColName != null && !uniqueColName.equals("")) {
                uniqueColValue = rs.getString(uniqueColName);
            }
            if (uniqueColName == null || uniqueColValue == null || uniqueColName.equals("") || uniqueColValue.equals("")) {
                TreeMap cols = getKeyColumns(getIndexMeta(tbName, false), null, null);
                Iterator i = cols.values().iterator();
                int count = 0;

                while (i.hasNext()) {
                    String idxColname = (String) i.next();
                    idxColname = idxColname.toLowerCase();
                    String idxColvalue = rs.getString(idxColname);
                    String colType = getNativeTypeForColumn(tbName, idxColname);

                    boolean useQuotes = useQuotes(getMaxType(colType));

                    if (count > 0) {
                        where.append(" and ");
                    }

                    if (useQuotes) {
                        where.append(idxColname);
                        where.append(" = '");
                        where.append(singleToDoubleQuotes(idxColvalue));
                        where.append("'");
                    } else {
                        where.append(idxColname);
                        where.append(" = ");
                        where.append(idxColvalue);
                    }

                    count++;

                }
            } else {
                where.append(uniqueColName);
                where.append(" = ");
                where.append(uniqueColValue);
            }
        }

        // With no identifying columns and no where clause there is no row to target, so no updates
        // are produced and the value stays truncated.
        if (colValue == null || tbName == null || colName == null || (where == null || (where.length() == 0 && whereClause == null))) {
            return updtSet;
        }

        int rowCount = 0;

        // remLen is the number of characters left before this chunk; when fewer than chunkSize
        // remain, the chunk runs to the end of the value.
        while (startIdx < len) {
            remLen -= chunkSize;
            StringBuilder chunk = null;

            if (remLen < chunkSize) {
                chunk = new StringBuilder(colValue.substring(startIdx));
            } else {
                chunk = new StringBuilder(colValue.substring(startIdx, startIdx + chunkSize));
            }

            StringBuilder updtStmt = new StringBuilder("update ");
            updtStmt.append(tbName);
            updtStmt.append(" set ");
            updtStmt.append(colName);
            updtStmt.append(" = ");
            updtStmt.append(baseExpr);
            updtStmt.append(" ");
            updtStmt.append(concatChar);
            updtStmt.append(" '");
            updtStmt.append(singleToDoubleQuotes(chunk.toString()));
            updtStmt.append("' where ");

            if (whereClause == null) {
                updtStmt.append(where);
            } else {
                updtStmt.append(whereClause);
            }

            updtSet.put(nextKey, updtStmt.toString());
            nextKey = new Integer(nextKey.intValue() + 1);
            startIdx += chunkSize;
            // After every 10 updates a "commit" takes its own key, so it sorts between the
            // updates.
            if (++rowCount >= 10) {
                updtSet.put(nextKey, "commit");
                nextKey = (Integer.valueOf(nextKey.intValue())).intValue() + 1;
                rowCount = 0;
            }
        }

        return updtSet;
    }
    
    /**
     * Emits an optional drop_table and then a define_table element built from the object's
     * metadata. It holds one attrdef per attribute and a comma-joined primarykey attribute.
     * Metadata flags equal to "1" become "true", and anything else becomes "false".
     */
    public void buildDefaineTableDBC(String tbname, boolean mainObject, List<Element> allData, boolean addDelete) throws Exception {

        if (addDelete)
        {
        	Element deleteObject = new Element("drop_table");
        	deleteObject.setAttribute("object", tbname.toUpperCase());
        	allData.add(deleteObject);
        }
        	 
        TreeMap objects = getObjectMeta(tbname, false, false, false, true, false, false, false);
        HashMap tableInfo = (HashMap) objects.get(tbname);
        TreeMap temp = (TreeMap) tableInfo.get("$ATTRIBUTES");
        TreeMap tableCols = (TreeMap) temp.get("$MAXATTRIBUTES");
        
        Element defineObject = new Element("define_table");
        defineObject.setAttribute("type", ((String) tableInfo.get("SITEORGTYPE")).toLowerCase());
        defineObject.setAttribute("persistent", tableInfo.get("PERSISTENT").equals("1") ? "true" : "false");
        defineObject.setAttribute("object", (String) tableInfo.get("OBJECTNAME"));
        defineObject.setAttribute("description", (String) tableInfo.get("DESCRIPTION"));
        defineObject.setAttribute("service", (String) tableInfo.get("SERVICENAME"));
        defineObject.setAttribute("classname", (String) tableInfo.get("CLASSNAME"));
        defineObject.setAttribute("mainobject", mainObject ? "true" : "false");
        defineObject.setAttribute("internal", tableInfo.get("INTERNAL").equals("1") ? "true" : "false");
        
        if (tableInfo.get("TRIGROOT") != null &&  !tableInfo.get("TRIGROOT").equals(""))
            defineObject.setAttribute("trigroot", (String) tableInfo.get("TRIGROOT"));
        if (tableInfo.get("STARAGETYPE") != null &&  !tableInfo.get("STARAGETYPE").equals(""))
            defineObject.setAttribute("storagetype", (String) tableInfo.get("STARAGETYPE"));
        if (tableInfo.get("RESOURCETYPE") != null &&  !tableInfo.get("RESOURCETYPE").equals(""))
            defineObject.setAttribute("resource_type", (String) tableInfo.get("RESOURCETYPE"));
        
        String colkey = null;
        // Slots are indexed by PRIMARYKEYCOLSEQ, so sequence numbers must fall within 0–9 or the
        // assignment throws ArrayIndexOutOfBoundsException.
        String[] keys = new String[10];
        
        Iterator i = tableCols.keySet().iterator();
        while (i.hasNext()) {
            colkey = (String) i.next();
            HashMap colInfo = (HashMap) tableCols.get(colkey);
            if (colInfo.get("PRIMARYKEYCOLSEQ") != null && !colInfo.get("PRIMARYKEYCOLSEQ").equals("")) {
                // Example: sequence 1 SITEID and sequence 2 ITEMNUM land in slots 1 and 2 and join
                // below as "SITEID,ITEMNUM", whatever order the attributes were iterated in.
                keys[new Integer((String) colInfo.get("PRIMARYKEYCOLSEQ")).intValue()] = (String) colInfo.get("ATTRIBUTENAME");
            }
            
            Element attrDef = new Element("attrdef");
            attrDef.setAttribute("attribute", (String) colInfo.get("ATTRIBUTENAME"));
            attrDef.setAttribute("maxtype", (String) colInfo.get("MAXTYPE"));
            attrDef.setAttribute("length",(String) colInfo.get("LENGTH"));
            attrDef.setAttribute("persistent", colInfo.get("PERSISTENT").equals("1") ? "true" : "false");
            attrDef.setAttribute("haslongdesc", colInfo.get("ISLDOWNER").equals("1") ? "true" : "false");
            attrDef.setAttribute("required", colInfo.get("REQUIRED").equals("1") ? "true" : "false");
            attrDef.setAttribute("userdefined", "false");
            if (colInfo.get("DOMAINID") != null &&  !colInfo.get("DOMAINID").equals(""))
                attrDef.setAttribute("domain", (String) colInfo.get("DOMAINID"));
            if (colInfo.get("CLASSNAME") != null &&  !colInfo.get("CLASSNAME").equals(""))
                attrDef.setAttribute("classname", (String) colInfo.get("CLASSNAME"));
            if (colInfo.get("DEFAULTVALUE") != null &&  !colInfo.get("DEFAULTVALUE").equals(""))
                attrDef.setAttribute("defaultvalue", (String) colInfo.get("DEFAULTVALUE"));
            
            attrDef.setAttribute("title", (String) colInfo.get("TITLE"));
            attrDef.setAttribute("remarks", (String) colInfo.get("REMARKS"));
            if (colInfo.get("SAMEASOBJECT") != null &&  !colInfo.get("SAMEASOBJECT").equals(""))
                attrDef.setAttribute("sameasobject", (String) colInfo.get("SAMEASOBJECT"));
            if (colInfo.get("SAMEASATTRIBUTE") != null &&  !colInfo.get("SAMEASATTRIBUTE").equals(""))
                attrDef.setAttribute("sameasattribute", (String) colInfo.get("SAMEASATTRIBUTE"));
            attrDef.setAttribute("mustbe", colInfo.get("MUSTBE").equals("1") ? "true" : "false");
            attrDef.setAttribute("ispositive", colInfo.get("ISPOSITIVE").equals("1") ? "true" : "false");
            attrDef.setAttribute("scale", (String) colInfo.get("SCALE"));
            if (colInfo.get("AUTOKEYNAME") != null &&  !colInfo.get("AUTOKEYNAME").equals(""))
                attrDef.setAttribute("autokey", (String) colInfo.get("AUTOKEYNAME"));
            attrDef.setAttribute("canautonum", colInfo.get("CANAUTONUM").equals("1") ? "true" : "false");
            attrDef.setAttribute("searchtype", (String) colInfo.get("SEARCHTYPE"));
            attrDef.setAttribute("localizable", colInfo.get("LOCALIZABLE").equals("1") ? "true" : "false");
            attrDef.setAttribute("restricted", colInfo.get("RESTRICTED").equals("1") ? "true" : "false");
   
            defineObject.addContent(attrDef);
        }

        String primaryKey = null;

        // Slots are scanned in order, so gaps are skipped and the key keeps its sequence order.
        for (int k = 0; k < keys.length; k++) {
            if (keys[k] != null) {
                if (primaryKey == null) {
                    primaryKey = keys[k];
                } else {
                    primaryKey = primaryKey + "," + keys[k];
                }
            }
        }
        if (primaryKey != null)
        	defineObject.setAttribute("primarykey",primaryKey);
       
        
        allData.add(defineObject);
    }
  
    /**
     * Builds one create_relationship element. A null or empty where clause or remark is written as
     * an empty attribute, so both attributes are always present.
     */
    public void buildCreateRelationshipDBC(String parent, String child, String name, String whereClause, String remarks, List<Element> allData) throws Exception {

    	Element rel = new Element("create_relationship");
        rel.setAttribute("parent", parent);
        rel.setAttribute("name", name);
        rel.setAttribute("parent", parent);
        rel.setAttribute("child", child);
        if (whereClause != null && whereClause.length() > 0)
        {
        	rel.setAttribute("whereclause",whereClause);
        }
        else
        {
        	rel.setAttribute("whereclause","");
        }
        if (remarks != null && remarks.length() > 0)
        {
        	rel.setAttribute("remarks", remarks);
        }
        else
        {
        	rel.setAttribute("remarks","");
        }
        	
        allData.add(rel);
    }
    
    /**
     * Builds add_sigoption elements (and drop_sigoption ones when addDelete is set) and places
     * them so READ comes first and SAVE soon after. Without addDelete, READ goes to index 0 and
     * SAVE to 1. With addDelete, READ's drop goes to 0, READ to 1 and SAVE to 3. The list needs
     * enough entries for those indexes, or add throws IndexOutOfBoundsException.
     */
    public void buildCreateSigOptionDBC(String app, String optionName, int esigenabled, int visible, String description, String alsoGrants, String alsoRevokes, String prereq, String langCode, String grantApp, boolean addDelete, List<Element> allData) throws Exception {

        if (addDelete)
        {
        	Element deleteObject = new Element("drop_sigoption");
        	deleteObject.setAttribute("app", app);
        	deleteObject.setAttribute("optionname", optionName);
        	if (optionName.equals("READ"))
        	{
        		allData.add(0,deleteObject);
        	}
        	else
        		allData.add(deleteObject);
        }    	
    	
    	
    	Element rel = new Element("add_sigoption");
        rel.setAttribute("app", app);
        rel.setAttribute("optionname", optionName);
        rel.setAttribute("optionname", optionName);
        rel.setAttribute("langcode", langCode);
        if (esigenabled ==1)
        {
        	rel.setAttribute("esigenabled", "true");
        }
        else {
        	rel.setAttribute("esigenabled", "false");
        }
        if (visible==1)
        {
        	rel.setAttribute("visible", "true");
        }
        else {
        	rel.setAttribute("visible", "false");
        }
        if (description != null && description.length() > 0)
        {
        	rel.setAttribute("description", description);
        }
        else
        {
        	rel.setAttribute("description","");
        }
        
        // Grants are written only when grantApp is given. READ takes its grant from grantApp's
        // READ and SAVE from this app's READ.
        if ((grantApp != null) && (grantApp.length() > 0))
        {
        	if (optionName.equals("READ"))
        	{
            	rel.setAttribute("grantapp", grantApp);
            	rel.setAttribute("grantoption", "READ");
            	
        	}
        	else {
    			if (optionName.equals("SAVE"))
    			{	
    				rel.setAttribute("grantapp", app);
    				rel.setAttribute("grantoption", "READ");
    				
    			}
    			else {
    				//other options are granted on the prerequisite, or on SAVE if there is none
    				rel.setAttribute("grantapp", app);
    				if (prereq != null && prereq.length() > 0)		
    					rel.setAttribute("grantoption",prereq);
    				else
    					rel.setAttribute("grantoption","SAVE");
    			}
        	}
        }
        
        
        // The optional attributes are added only when non-empty.
        if ((alsoGrants != null) && (alsoGrants.length() > 0))
        {
	    	rel.setAttribute("alsogrants", alsoGrants);
        }
        if ((alsoRevokes != null) && (alsoRevokes.length() > 0))
        {
			rel.setAttribute("alsorevokes", alsoRevokes);
        }	
        if ((prereq != null) && (prereq.length() > 0))
        {
		     rel.setAttribute("prerequisite", prereq);
        }
        	
        if (optionName.equals("READ"))
        {
        	if (addDelete)
        		allData.add(1,rel);
        	else
        		allData.add(0,rel);
        }
        else if (optionName.equals("SAVE"))
        {
        	if (addDelete)
        		allData.add(3,rel);
        	else
        		allData.add(1,rel);
        
        }
        else
        		allData.add(rel);
    }
 
        
    /**
     * Handle special characters in XML file which can cause document
     * to become invalid
     * string to handle special characters in
     * returns replaced string
     */
    protected static String handleSpecialChars (String str) {
        String strUpdated = str;
		
		// Escapes &, <, > and " in that order, with & first so the entities added afterwards are
		// not escaped again. Any occurrence already followed by its replacement text is left
		// alone.
		strUpdated = replaceSpecialCharsForXML(strUpdated,"&","&amp;");
		strUpdated = replaceSpecialCharsForXML(strUpdated,"<","&lt;");
		strUpdated = replaceSpecialCharsForXML(strUpdated,">","&gt;");
		strUpdated = replaceSpecialCharsForXML(strUpdated,"\"","&quot;");
	
		
		// An input that already held "&lt;" has its & escaped by the first pass, giving
		// "&amp;lt;". These calls undo such double escapes, so "&lt;" comes out as "&lt;", and a
		// bare "<" becomes "&lt;" as well.
		strUpdated = replaceSpecialCharsForXML(strUpdated,"&amp;lt;","&lt;");
		strUpdated = replaceSpecialCharsForXML(strUpdated,"&amp;gt;","&gt;");
		strUpdated = replaceSpecialCharsForXML(strUpdated,"&amp;quot;","&quot;");


		return strUpdated; 
	}

	/**
	 * Replaces each occurrence of pattern unless the text starting there already begins with
	 * replacement. Example with "&" to "&amp;": in "a&amp;b" the & is kept, while "a&b" becomes
	 * "a&amp;b". Any null argument returns str unchanged.
	 */
	private static String replaceSpecialCharsForXML (String str, String pattern, String replacement){
		int i=-1, j=0;
		
		if((str == null) || (replacement == null) || (pattern == null))
		{
			return str;
		}
		
		while((i = str.indexOf(pattern, j)) >= 0){
			//check if replacement is contained in the string starting at i
			String temp = "";
			
			if((i+replacement.length()) > str.length())
				temp = str.substring(0);
			else
				temp = str.substring(0, i+replacement.length());
			
			if(!temp.endsWith(replacement)){
				String t = str.substring(0, i) + replacement + str.substring(i+pattern.length());
				str = t;
			}
			// Scanning resumes past the replacement's length from i, so inserted text is never
			// scanned again.
			j = i + replacement.length();
		}
		return str;
	}
    
    /**
     * Returns the table's largest rowstamp as a Long. max() always yields one row, and for an
     * empty table getLong reads its SQL NULL as 0. The lower-cased table name is concatenated into
     * the query.
     */
    public Object getMaxRowstamp(String tableName) throws Exception
    {
    	Statement s = null;
    	ResultSet rs = null;
    	
    	try
    	{
    		System.out.println("Table Name "+tableName);
			
			s = configCon.createStatement();
			rs = s.executeQuery("select max(rowstamp) from "+tableName.toLowerCase());
	        
	        if(rs.next())
	        {
	        	return rs.getLong(1);
	        }
	        
    	}finally
    	{
    		if (rs != null)
    			rs.close();
    		
    		s.close();
    	}

		// Reached only if the query returns no row; the result is then an Integer 0 rather than a
		// Long.
		return 0;
    }
    
    /**
     * Returns "<uniqueColumn> in (v1 ,v2 …)" listing the unique-column values of rows whose
     * rowstamp is above maxRowStamp. Returns null when the table has no unique column or no such
     * rows. Values are read with getLong, so the unique column is expected to be numeric.
     */
    public String buildRecordList(String tableName, long maxRowStamp) throws Exception
    {
    	Statement s = null;
    	ResultSet rs = null;
    	StringBuilder where = null;

    	try
    	{
    		System.out.println("Table Name "+tableName);
    		
    		String uniqueColName = getUniqueColumnName(tableName);
    		
    		if(uniqueColName == null)
    		{
    			System.out.println("Table "+tableName+" does nlkt have uniqie column name specified. Skipping.");
    			return null;
    		}
    		
			s = configCon.createStatement();
			
			rs = s.executeQuery("select + "+uniqueColName.toLowerCase()+" from "+tableName.toLowerCase()+
			" where rowstamp > "+maxRowStamp);
			
			while(rs.next())
			{
				// Example: values 5 and 9 give "<uniqueColumn> in (5 ,9)".
				long value = rs.getLong(1);
				if (where == null)
				{
					where = new StringBuilder(uniqueColName+ " in (");
					where.append(String.valueOf(value));
				} else {
					where.append(" ,");
					where.append(String.valueOf(value));
				}	
			}
			
			// Null rather than an empty list lets callers tell that no rows changed.
			if(where == null)
				return null;
			
			where.append(")");
			
			return where.toString();
		

    	}
    	finally
    	{
    		if(rs != null)
    			rs.close();

    		if(s != null)
    			s.close();
    	}
    	
    }
    
    /**
     * Builds an OR of per-row conditions for rows whose rowstamp is above maxRowStamp, each an AND
     * of the object's key attributes from the data dictionary. Two rows with keys a and b give "((
     * a = 1 and b = 'X') or ( a = 2 and b = 'Y'))". Returns null when the object has no key
     * attributes, and an empty string when no rows changed.
     */
    public String buildRecordWhere(String tableName, long maxRowStamp) throws Exception
    {
    	Statement s = null;
    	ResultSet rs = null;
    	StringBuilder where = new StringBuilder();
    	
    	try
    	{
    		System.out.println("Table Name "+tableName);
    		   		
    		Iterator itr = MXServer.getMXServer().getMaximoDD().getMboSetInfo(tableName).getKeyAttributeIterator();
    		if(!itr.hasNext())
    		{
    			System.out.println("Table "+tableName+" does not have keys specified. Skipping.");
    			return null;
    		}
    		
			s = configCon.createStatement();
			
			rs = s.executeQuery("select * from "+tableName.toLowerCase()+
			" where rowstamp > "+maxRowStamp);
			
			while(rs.next())
			{
				if( where.length() > 0 )
				{
					where.append(" or ");
				} else
				{
					where.append("(");
				}
				boolean first = true;
				// The key iterator is fetched again for each row because the previous one is used
				// up.
				itr = MXServer.getMXServer().getMaximoDD().getMboSetInfo(tableName).getKeyAttributeIterator();
				while(itr.hasNext())
				{
					MboValueInfo info = (MboValueInfo)itr.next();
					String attr = info.getAttributeName();
					int maxType = info.getTypeAsInt();
					
					// Dates are compared as quoted java.sql.Date text and doubles and longs
					// unquoted; any other value is quoted after singleToDoubleQuotes.
					if(ConversionUtil.isMaxTypeDate(maxType)) {
						Date data = rs.getDate(attr);
						// A null key value is left out of that row's condition.
						if(rs.wasNull())
							continue;
						
						if(!first) {
							where.append(" and ");
						} else
						{
							where.append("(");
						}
        				where.append(" ");
        				where.append(attr.toLowerCase());
        				where.append(" = '");
        				where.append(data);
        				where.append("'");
        			} else if(ConversionUtil.isMaxTypeDouble(maxType))
        			{
        				double data = rs.getDouble(attr);
        				if(rs.wasNull())
        					continue;
        				if(!first) {
        					where.append(" and ");
        				} else
        				{
        					where.append("(");
        				}
        				where.append(" ");
        				where.append(attr.toLowerCase());
        				where.append(" = ");
        				where.append(data);
        				where.append("");
    				} else if(ConversionUtil.isMaxTypeLong(maxType))
    				{
    					long data = rs.getLong(attr);
    					
        				if(rs.wasNull())
        					continue;
    					if(!first) {
    						where.append(" and ");
    					} else
    					{
    						where.append("(");
    					}
        				where.append(" ");
        				where.append(attr.toLowerCase());
        				where.append(" = ");
        				where.append(data);
        				where.append("");
    				} else
    				{
    					String data = rs.getString(attr);
        				if(rs.wasNull())
        					continue;
    					if(!first) {
    						where.append(" and ");
    					} else
    					{
    						where.append("(");
    					}
        				where.append(" ");
        				where.append(attr.toLowerCase());
        				where.append(" = '");
        				where.append(singleToDoubleQuotes(data));
        				
        				where.append("'");
    				}
					// first switches off only after a key is actually written, because null keys
					// continue before reaching this line; later keys are then joined with " and ".
					if(first)
						first = false;
				}
				where.append(")");
			}
			
			// Closes the outer parenthesis opened with the first row.
			if(where.length() > 0)
    			where.append(")");
			
			return where.toString();
		

    	}
    	finally
    	{
    		if(rs != null)
    			rs.close();

    		if(s != null)
    			s.close();
    	}

    }
}
