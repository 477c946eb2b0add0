/*
 * Keeps a set of MySQL table schemas declared in code and brings a live database into line with
 * them. Schema objects, each an ordered list of SchemaColumn definitions, are registered through
 * addSchema. verifySchema then walks them in registration order: for each missing table it queues
 * a CREATE TABLE command, and it hands each existing table to verifyTableSchema. That method reads
 * the live layout with DESCRIBE and compares each column's type, nullability, auto-increment flag,
 * key and index. It issues ALTER TABLE, CREATE INDEX or DROP INDEX statements one at a time
 * through the Database. getSQLColumnType maps the same declared types to java.sql.Types codes.
 */
package com.rendato.util.mysql;

import com.rendato.util.log.DebugLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only subclasses or same-package code can build one, through the protected constructor. schemaMap
 * doubles as the lock guarding both schema collections.
 */
public class DBManager
{
	/**
	 * Fragments joined into DDL text; the leading spaces let them follow a table or column name
	 * directly.
	 */
	private static final String NOT_NULL            = " NOT NULL";
	private static final String AUTO_INCREMENT      = " AUTO_INCREMENT";		
	private static final String CREATE_TABLE_START  = "CREATE TABLE IF NOT EXISTS ";
	private static final String CREATE_TABLE_END    = ")";
	private static final String PRIMARY_KEY_START   = "PRIMARY KEY (";
	private static final String PRIMARY_KEY_END     = ")";
	private static final String INDEX_START         = "INDEX (";
	private static final String INDEX_END           = ")";
	private static final String ALTER_TABLE         = "ALTER TABLE ";
	private static final String ADD_COLUMN          = " ADD COLUMN ";
	private static final String DROP_COLUMN         = " DROP COLUMN ";
	private static final String MODIFY_COLUMN       = " MODIFY COLUMN ";
	private static final String CHANGE_COLUMN       = " CHANGE COLUMN ";
	private static final String ADD_PRIMARY_KEY_START   = " ADD PRIMARY KEY (";
	private static final String ADD_PRIMARY_KEY_END     = ")";
	private static final String DROP_PRIMARY_KEY        = " DROP PRIMARY KEY";
	
	/**
	 * Version values for the Schema constructor; Schema only stores them and returns them from
	 * getVersion.
	 */
	protected static final int     ORIGINAL          = 0;
	protected static final int     VERSION_TWO       = 1;
	
	/**
	 * Readable names for the boolean and int arguments of the SchemaColumn constructor.
	 */
	protected static final boolean PRIMARY_KEY       = true;
	protected static final boolean NOT_PRIMARY_KEY   = false;
	
	/**
	 * Index kinds for SchemaColumn. UNIQUE, FULLTEXT and SPATIAL each have a private keyword
	 * prefix that addIndex and Schema.toString put before INDEX; INDEXED and any other non-zero
	 * value get no prefix and so produce a plain index.
	 */
	protected static final int     NOT_INDEXED       = 0;
	protected static final int     INDEXED           = 1;
	private static final String NO_INDEX_TYPE     = "";
	protected static final int     UNIQUE_INDEXED    = 2;
	private static final String UNIQUE_INDEX_TYPE = "UNIQUE ";
	protected static final int     FULLTEXT_INDEXED  = 3;
	private static final String FULLTEXT_INDEX_TYPE = "FULLTEXT ";
	protected static final int     SPATIAL_INDEXED   = 4;
	private static final String SPATIAL_INDEX_TYPE = "SPATIAL ";
	
	protected static final boolean NULL_ALLOWED      = true;
	protected static final boolean NULL_NOT_ALLOWED  = false;
	
	/**
	 * Each protected type constant is what the schema uses in DDL; the private *_TYPE partner is how
	 * DESCRIBE reports that type and is used only for comparison.
	 */
	protected static final String INTEGER            = "INTEGER";
	private static final String INTEGER_TYPE      = "int(11)";
	/**
	 * Declared type for auto-increment columns. SchemaColumn detects auto-increment only by an
	 * exact match against this string, and verifyType expects DESCRIBE to report it as int(10)
	 * unsigned.
	 */
	protected static final String AUTO_INCREMENT_COUNTER = "int(10) unsigned AUTO_INCREMENT";
	
	protected static final String BIG_UNSIGNED_INTEGER      = "BIGINT UNSIGNED";
	private static final String BIG_UNSIGNED_INTEGER_TYPE = "bigint(20) unsigned";
	
	protected static final String BIG_INTEGER        = "BIGINT";
	private static final String BIG_INTEGER_TYPE  = "bigint(20)";
	
	protected static final String UNSIGNED_INTEGER      = "INTEGER UNSIGNED";
	private static final String UNSIGNED_INTEGER_TYPE = "int(10) unsigned";
	
	protected static final String DOUBLE             = "DOUBLE PRECISION";
	private static final String DOUBLE_TYPE       = "double";
	
	protected static final String BLOB               = "BLOB";
	private static final String BLOB_TYPE         = "blob";
	
	protected static final String BOOLEAN            = "BOOL";
	private static final String BOOLEAN_TYPE      = "tinyint(1)";
	
	protected static final String DATETIME           = "DATETIME";
	private static final String DATETIME_TYPE     = "datetime";
	
	protected static final String NAT_VARCHAR_255    = "NATIONAL VARCHAR(255)";
	/**
	 * Same DESCRIBE text as VARCHAR_255_TYPE, so verifyType cannot tell a national varchar from a
	 * plain one, and switching a column between the two triggers no update.
	 */
	private static final String NAT_VARCHAR_255_TYPE = "varchar(255)";
	
	protected static final String TEXT               = "TEXT";
	private static final String TEXT_TYPE         = "text";
	
	protected static final String VARCHAR_255        = "VARCHAR(255)";
	private static final String VARCHAR_255_TYPE  = "varchar(255)";

	private Database db;
	private String debugModuleName;

	/**
	 * Maps a table name to its Schema. schemaList keeps the names in registration order, which is
	 * the order verifySchema creates and checks tables.
	 */
	protected HashMap schemaMap    = new HashMap();
	protected ArrayList schemaList = new ArrayList();
	
	
	protected DBManager(Database db, String debugModuleName)
	{
		this.db               = db;
		this.debugModuleName  = debugModuleName;
	}

	/**
	 * Adding a name that is already present replaces its map entry but appends the name to
	 * schemaList again, so verifySchema would then check that table twice.
	 */
	protected void addSchema(Schema schema)
	{
		synchronized (schemaMap)
		{
			schemaMap.put(schema.getName(),schema);
			schemaList.add(schema.getName());
		}
	}
	
	// get sql type constant (e.g. java.sql.Types.BLOB) for a specific column 
	// in a specific table.
	
	public int getSQLColumnType(String tableName, int columnIndex)
	{
		int sqlType  = java.sql.Types.OTHER;
		// Example: columnIndex 3 reads schema column 2, the third declared column.
		int index    = columnIndex-1;     // sql column indexes begin at 1
		
		Schema schema = null;
		
		synchronized (schemaMap)
		{
			schema = (Schema)schemaMap.get(tableName);
		}
		
		if (schema != null)
		{
			if (index < schema.getColumnCount())
			{
				SchemaColumn column = schema.getColumn(index);
				
				// Compared against the declared DDL constants, not against DESCRIBE text. A type
				// not listed here, a missing table or an out-of-range column all leave Types.OTHER
				// as the result.
				if (INTEGER.equals(column.getType()))
				{
					sqlType = java.sql.Types.INTEGER;
				}
				else if (DBManager.UNSIGNED_INTEGER.equals(column.getType()))
				{
					sqlType = java.sql.Types.INTEGER;
				}			
				else if (DBManager.AUTO_INCREMENT_COUNTER.equals(column.getType()))
				{
					sqlType = java.sql.Types.INTEGER;
				}									
				else if (BIG_INTEGER.equals(column.getType()))
				{
					sqlType = java.sql.Types.BIGINT;
				}
				else if (BIG_UNSIGNED_INTEGER.equals(column.getType()))
				{
					sqlType = java.sql.Types.BIGINT;
				}
				else if (DOUBLE.equals(column.getType()))
				{
					sqlType = java.sql.Types.DOUBLE;
				}
				else if (BLOB.equals(column.getType()))
				{
					sqlType = java.sql.Types.BLOB;
				}
				else if (BOOLEAN.equals(column.getType()))
				{
					sqlType = java.sql.Types.BOOLEAN;
				}
				else if (DATETIME.equals(column.getType()))
				{
					sqlType = java.sql.Types.TIMESTAMP;
				}
				else if (NAT_VARCHAR_255.equals(column.getType()))
				{
					sqlType = java.sql.Types.VARCHAR;
				}
				else if (VARCHAR_255.equals(column.getType()))
				{
					sqlType = java.sql.Types.VARCHAR;
				}
				else if (TEXT.equals(column.getType()))
				{
					sqlType = java.sql.Types.LONGVARCHAR;
				}
			}
			else if (debugOn())
			{
				log("DBManager.getSQLColumnType ERROR unable to get column: "+columnIndex+
				    " from table: "+schema);
			}
		}
		else if (debugOn())
		{
			log("DBManager.getSQLColumnType ERROR unable to find table: "+tableName);
		}
		
		return sqlType;
	}
				
	/**
	 * Holds the schemaMap lock for the whole pass, so no schema can be added mid-run. Missing
	 * tables only queue their CREATE TABLE on the shared statement, and nothing is sent for them
	 * until writeBatch. Changes made by verifyTableSchema are written at once.
	 */
	public void verifySchema ()
	{
		String className = getClass().getName();
		if (debugOn())
		{
			// Strips the package so the log shows the simple class name; this is done only when
			// logging is on.
			int dot = className.lastIndexOf('.');
			if (dot >= 0)
			{
				className = className.substring(dot+1);
			}
			log(className+".verifySchema() starting.....");
		}
		
		synchronized(schemaMap) {
			Statement statement;
			
			try
			{
				statement = db.openStatement();
				
				for (int i=0; i<schemaList.size(); i++)
				{
					Schema schema = (Schema)schemaMap.get(schemaList.get(i));
					
					if (debugOn())
					{
						log("checking table: "+schema.getName());
					}
					
					if (!db.tableExists(schema.getName()))
					{
						String command = schema.toString();
						if (debugOn())
						{
							log("   table does not exist - creating with command:\n    "+command);
						}	
						// Queued rather than run at once; db.addTable is told of the name right
						// away, before the batch is written.
						statement.addBatch(command);
						db.addTable(schema.getName());
					}
					else verifyTableSchema(schema);
				}
				
				// Sends all queued CREATE TABLE commands together, one per missing table, then
				// closes the shared statement.
				db.writeBatch(statement);
				db.closeStatement(statement);			
			}
			catch (Throwable t)
			{
				log("ERROR: validating schema: ");
				t.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Within the column loop, each schema column first gets its type, null or auto-increment fix,
	 * or is added if missing, and then its key and index check. After the loop, table columns that
	 * the schema lacks are dropped. The primary key is then rebuilt if any column's key membership
	 * was wrong, and finally the columns are reordered if needed.
	 */
	private void verifyTableSchema (Schema schema)
	{
		if (debugOn())
		{
			log("   table exists - checking for necessary updates");
		}
		
		// columnSet holds table columns not yet matched to the schema; whatever is left after the
		// loop is dropped. columnList keeps the table's own column order for the order check.
		Set columnSet          = new HashSet();
		List columnList        = new ArrayList();
		Map typeMap            = new HashMap();
		Map nullMap            = new HashMap();
		Map indexMap           = new HashMap();
		Map autoIncMap         = new HashMap();
		Statement statement;
		String command = null;
		
		try
		{				
			// get current schema for table
			command      = "DESCRIBE "+schema.getName();
			statement    = db.openStatement();
			ResultSet rs = db.read(statement, command);
			
			// DESCRIBE returns the columns Field, Type, Null, Key, Default and Extra; Default
			// (column 5) is not read.
			while (rs.next())
			{
				String columnName    = rs.getString(1);
				String columnType    = rs.getString(2);
				String allowNull     = rs.getString(3);
				String indexed       = rs.getString(4);
				String autoIncrement = rs.getString(6);
				
				columnSet.add(columnName);
				columnList.add(columnName);
				
				typeMap.put(columnName,columnType);
				nullMap.put(columnName,allowNull);
				indexMap.put(columnName, indexed);
				autoIncMap.put(columnName, autoIncrement);
			}
			
			// The result set is fully read into the maps before its statement is closed.
			db.closeStatement(statement);			
		
			String             tableName       = schema.getName();
			boolean            resetPrimaryKey = false;
			boolean            resetColumnOrder = false;
					
			for (int i=0; i<schema.getColumnCount(); i++)
			{
				SchemaColumn column = schema.getColumn(i);
				String       columnName         = column.getName();
				
				// remove both tests whether the column is present and marks it as matched, so only
				// unmatched table columns stay behind for dropping.
				if (columnSet.remove(column.getName()))
				{
					String currentType      = (String)typeMap.get(columnName);
					String allowsNull       = (String)nullMap.get(columnName);
					String autoIncrement    = (String)autoIncMap.get(columnName);

					// At most one fix runs per column per pass, and a type change wins. Because
					// MODIFY restates NOT NULL, a type change also settles nullability. The null
					// and auto-increment checks run only when the type already matches.
					if (currentType != null &&
						!verifyType(column.getType(),currentType))
					{
						updateColumnType(tableName, column, currentType, true);
					}
					else if ((column.allowsNull() && allowsNull.equals("NO")) ||
							 (!column.allowsNull() && allowsNull.equals("YES")))
					{
						updateColumnType(tableName, column, currentType, false);
					}
					else if ((column.autoIncrement()) && autoIncrement.equals(""))
					{
						String dropCommand = ALTER_TABLE+tableName+DROP_PRIMARY_KEY;
						StringBuffer sb = new StringBuffer(50);
						sb.append(ALTER_TABLE).append(tableName).append(ADD_PRIMARY_KEY_START);
						sb.append(column.getName()).append(ADD_PRIMARY_KEY_END);
						String addCommand = sb.toString();
						
						try
						{
							if (debugOn())
							{
								log("   Temp removing PRIMARY KEY for table: "+tableName+
								    " with command:\n    "+dropCommand);
							}						
							statement    = db.openStatement();
							db.write(statement, dropCommand);
							if (debugOn())
							{
								log("   Adding back PRIMARY KEY for table: "+tableName+
								    " with command:\n    "+addCommand);
							}						
							db.write(statement, addCommand);
							db.closeStatement(statement);
								
							updateColumnType(tableName, column, currentType, true);					
						}
						catch (Throwable t)
						{
							log("ERROR: Changing a column to be AUTO_INCREMENT: ");
							t.printStackTrace();
						}
						
					}
					else if (!column.autoIncrement() && autoIncrement.equals("auto_increment"))
					{
						updateColumnType(tableName, column, currentType, true);					
					}
					else 
					{
						if (debugOn())
						{
							log("      Column: "+columnName+" already exists in the correct format");
						}
					}
				
					// Remove the found column from the list of columns		
					boolean foundIt = false;
					while (columnList.size() > 0) {
						String testName = (String)columnList.remove(0);
						if (columnName.equals(testName)) {
							foundIt = true;
							break;
						}
					}
					if (!foundIt)  {
						resetColumnOrder = true;
					}
				}
				else // column doesn't exist in the table schema yet
				{
					// Places the new column after its schema predecessor, or FIRST for the first
					// schema column. Because columns are processed in schema order, a predecessor
					// that was also missing has already been added by this point.
					SchemaColumn prevColumn = null;
					if ( i > 0 )
					{
						prevColumn = schema.getColumn(i-1);
					}
					
					addColumn(tableName, column, prevColumn);
					
					// addColumn adds no key, so a new key column sets resetPrimaryKey and the key
					// is rebuilt after the loop.
					if (column.isPrimaryKey())
					{
						resetPrimaryKey = true;
						if (debugOn())
						{
							log("         - detected primary key "+
											" should contain new column: "+column);
						}
					}
				}
				
				// make sure this column's current indexing status matches what's desired.
				String indexed   = (String)indexMap.get(columnName);  
						
				// indexed is null for a column just added, because it was absent from the DESCRIBE
				// output. Key shows PRI for primary key members and other text, such as UNI or
				// MUL, for other indexes.
				if (indexed != null)
				{
					if (column.isPrimaryKey())
					{
						if (!indexed.equals("PRI"))
						{
							resetPrimaryKey = true;
							if (debugOn())
							{
								log("         - detected primary key "+
									" should contain column: "+column);
							}
						}
					}
					else 
					{
						if (indexed.equals("PRI"))
						{
							resetPrimaryKey = true;
							if (debugOn())
							{
								log("         - detected primary key "+
									"should NOT contain column: "+column);
							}
						}
					}
				}
				
				// An index is created only when the column shows no key at all. A column already
				// marked PRI or indexed gets no extra index, and an existing index of a different
				// kind is left as it is.
				if (column.isIndexed())
				{
					if ((indexed == null) || indexed.equals(""))
					{
						addIndex(column.indexType(),tableName, column.getName());
					}
				}
				else if (!column.isPrimaryKey() && 
						 (indexed != null) && !indexed.equals(""))
				{
					removeIndex(tableName, column.getName());
				}
			}
			
			// make sure all columns in table appear in schema - if not, drop them.
			
			if (columnSet.size() > 0 )
			{
				Iterator remColIter = columnSet.iterator();
				
				while (remColIter.hasNext())
				{
					String remColName = (String)remColIter.next();
					
					removeColumn(tableName, remColName);
				}
			}
			
			// change primary key to correct value for schema -
			// note: the only thing that should have caused us to get here
			//       is that the primary key is not correct in the table

			if (resetPrimaryKey) 
			{
				// Collects every schema key column in schema order; for example, key columns id
				// and seq give "id,seq". If there are no key columns, nothing is sent.
				StringBuffer pkBuffer = null;
				
				for (int i=0; i<schema.getColumnCount(); i++) 
				{
					SchemaColumn column = schema.getColumn(i);
					
					if (column.isPrimaryKey()) 
					{ 
						if (pkBuffer == null)
						{
							pkBuffer = new StringBuffer();
						}
						else pkBuffer.append(",");

						pkBuffer.append(column.getName());
					}
				} 
				
				if (pkBuffer != null)
				{
					updatePrimaryKey(tableName, pkBuffer.toString());
				}
			}
							
			if (resetColumnOrder) 
			{ 
				resetColumnOrder(tableName, schema); 
			}
		}
		catch (Throwable t)
		{
			log("ERROR verifying table with command: "+command);
			t.printStackTrace();
		}
	}
	
	/**
	 * Maps a declared DDL type to the text DESCRIBE reports and compares them exactly; for
	 * example, INTEGER matches only int(11). A declared type not in this list always counts as
	 * correct, so such columns never get a type update.
	 */
	private boolean verifyType(String desiredType, String currentType)
	{
		boolean correct = true;
		
		if (INTEGER.equals(desiredType))
		{
			correct = INTEGER_TYPE.equals(currentType);
		}
		else if (UNSIGNED_INTEGER.equals(desiredType) ||
				 AUTO_INCREMENT_COUNTER.equals(desiredType))
		{
			correct = UNSIGNED_INTEGER_TYPE.equals(currentType);
		}
		else if (BIG_INTEGER.equals(desiredType))
		{
			correct = BIG_INTEGER_TYPE.equals(currentType);
		}
		else if (BIG_UNSIGNED_INTEGER.equals(desiredType))
		{
			correct = BIG_UNSIGNED_INTEGER_TYPE.equals(currentType);
		}
		else if (DOUBLE.equals(desiredType))
		{
			correct = DOUBLE_TYPE.equals(currentType);
		}
		else if (BLOB.equals(desiredType))
		{
			correct = BLOB_TYPE.equals(currentType);
		}
		else if (BOOLEAN.equals(desiredType))
		{
			correct = BOOLEAN_TYPE.equals(currentType);
		}
		else if (DATETIME.equals(desiredType))
		{
			correct = DATETIME_TYPE.equals(currentType);
		}
		else if (NAT_VARCHAR_255.equals(desiredType))
		{
			correct = NAT_VARCHAR_255_TYPE.equals(currentType);
		}
		else if (VARCHAR_255.equals(desiredType))
		{
			correct = VARCHAR_255_TYPE.equals(currentType);
		}
		else if (TEXT.equals(desiredType))
		{
			correct = TEXT_TYPE.equals(currentType);
		}
		
		return correct;
	}
		
	/**
	 * Reissues the whole column definition with MODIFY, for example "ALTER TABLE t MODIFY COLUMN n
	 * INTEGER NOT NULL". forType only chooses the log message, and fromType appears only in that
	 * message. Returns true when the write did not throw.
	 */
	private boolean updateColumnType(String tableName, SchemaColumn column, 
	                              String fromType, boolean forType)
	{
		StringBuffer sb = new StringBuffer(50);
		sb.append(ALTER_TABLE).append(tableName).append(MODIFY_COLUMN);
		sb.append(column.getName()).append(' ').append(column.getType());
		if (!column.allowsNull())
		{
			sb.append(NOT_NULL);
		}
		String command = sb.toString();

		if (debugOn())
		{
			if (forType)
			{
				log("      Updating column: "+column.getName()+
					" from type \""+fromType+"\" to type: \""+column.getType()+
					"\" with command:\n    "+command);
			}
			else
			{
				log("      Updating column: "+column.getName()+
					" to "+(column.allowsNull() ? "allow":"not allow")+" null values for this column");
			}
		}
		
		Statement statement;
		boolean updated = false;
		try
		{
			statement = db.openStatement();
			db.write(statement, command);
			db.closeStatement(statement);
			updated = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to update column: "+column.getName()+" using command: "+command);
			t.printStackTrace();
		}
		
		return updated;
	}
	
	/**
	 * Builds a command such as "ALTER TABLE t ADD COLUMN b TEXT AFTER a" from getType, so an
	 * auto-increment column is added with its AUTO_INCREMENT_COUNTER text. Returns false after
	 * logging if the write throws.
	 */
	private boolean addColumn(String tableName, 
	                          SchemaColumn newColumn, 
							  SchemaColumn prevColumn)
	{
		StringBuffer sb = new StringBuffer(50);
		sb.append(ALTER_TABLE).append(tableName).append(ADD_COLUMN);
		sb.append(newColumn.getName()).append(' ').append(newColumn.getType());
		if (!newColumn.allowsNull())
		{
			sb.append(NOT_NULL);
		}
		if (prevColumn == null)
		{
			sb.append(" FIRST");
		}
		else
		{
			sb.append(" AFTER ").append(prevColumn.getName());
		}
		String command = sb.toString();

		if (debugOn())
		{
			log("      Adding column: "+newColumn.getName()+
			    " of type: \""+newColumn.getType()+
			    "\" with command:\n    "+command);
		}
		Statement statement;
		boolean added = false;
		try
		{
			statement = db.openStatement();
			db.write(statement, command);
			db.closeStatement(statement);
			added = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to add column: "+newColumn.getName());
			t.printStackTrace();
		}
		
		return added;	
	}

	/**
	 * Drops the column together with its data; returns false after logging if the write throws.
	 */
	private boolean removeColumn(String tableName, String columnName)
	{
		StringBuffer sb = new StringBuffer(50);
		sb.append(ALTER_TABLE).append(tableName).append(DROP_COLUMN);
		sb.append(columnName);
		String command = sb.toString();

		if (debugOn())
		{
			log("      Removing column: "+columnName+
			    " with command:\n    "+command);
		}
		Statement statement;
		boolean removed = false;
		try
		{
			statement = db.openStatement();
			db.write(statement, command);
			db.closeStatement(statement);
			removed = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to remove column: "+columnName);
			t.printStackTrace();
		}
		
		return removed;	
	}
	
	/**
	 * Drops the current key and then adds one over newKey, a comma-separated column list, on a
	 * single statement. The add runs only if the drop did not throw, and any failure is logged and
	 * returns false.
	 */
	private boolean updatePrimaryKey(String tableName, String newKey)
	{		
		String dropCommand = ALTER_TABLE+tableName+DROP_PRIMARY_KEY;
		
		StringBuffer sb = new StringBuffer(50);
		sb.append(ALTER_TABLE).append(tableName).append(ADD_PRIMARY_KEY_START);
		sb.append(newKey).append(ADD_PRIMARY_KEY_END);
		String addCommand = sb.toString();
		
		boolean updated = false;
		try
		{
			if (debugOn())
			{
				log("      Removing PRIMARY KEY for table: "+tableName+
					" with command:\n    "+dropCommand);
			}
			
			Statement statement = db.openStatement();
			db.write(statement, dropCommand);
			
			if (debugOn())
			{
				log("      Adding new PRIMARY KEY for table: "+tableName+
					" with command:\n    "+addCommand);
			}						
			
			db.write(statement, addCommand);
			db.closeStatement(statement);
			updated = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to update PRIMARY KEY to: "+newKey);
			t.printStackTrace();
		}
		return updated;
	}
	
	/**
	 * Rewrites every column in schema order in one ALTER TABLE. Each clause is CHANGE COLUMN with
	 * the old name followed by the full definition from SchemaColumn.toString, for example "ALTER
	 * TABLE t CHANGE COLUMN a a INTEGER NOT NULL FIRST, CHANGE COLUMN b b TEXT AFTER a".
	 */
	private boolean resetColumnOrder(String tableName, Schema schema)
	{
		StringBuffer sb = new StringBuffer(250);
		sb.append(ALTER_TABLE).append(tableName);

        String prevColumnName = null;
		for (int i=0; i<schema.getColumnCount(); i++)
		{
			SchemaColumn column = schema.getColumn(i);
			String columnName = column.getName();
			
			if (i == 0)
			{
				// toString begins with the column name, so the old name is followed by the same
				// new name and the column is not renamed.
				sb.append(CHANGE_COLUMN).append(columnName).append(' ');
				column.toString(sb);
				sb.append(" FIRST");
			}
			else
			{
				sb.append(',').append(CHANGE_COLUMN).append(columnName).append(' ');
				
				column.toString(sb);
				sb.append(" AFTER ").append(prevColumnName);
			}
			prevColumnName = columnName;
		}
		String command = sb.toString();
		
		Statement statement;
		boolean reset = false;
		try
		{
			if (debugOn())
			{
				log("      Updating column order for table: "+tableName+
					" with command:\n    "+command);
			}						

			statement = db.openStatement();
			db.write(statement, command);
			db.closeStatement(statement);
			reset     = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to reset column order for table"+tableName);
			t.printStackTrace();
		}
		
		return reset;	
	}
	
	/**
	 * Names the index after the column; for example, UNIQUE_INDEXED on email in t gives "CREATE
	 * UNIQUE INDEX email ON t (email)". Any kind other than the three prefixed ones yields a plain
	 * index.
	 */
	private boolean addIndex(int indexType, String tableName, String columnName)
	{
		String indexTypeStr = NO_INDEX_TYPE;
		if (indexType == UNIQUE_INDEXED)
		{
			indexTypeStr = UNIQUE_INDEX_TYPE;
		}
		else if (indexType == FULLTEXT_INDEXED)
		{
			indexTypeStr = FULLTEXT_INDEX_TYPE;
		}
		else if (indexType == SPATIAL_INDEXED)
		{
			indexTypeStr = SPATIAL_INDEX_TYPE;
		}

		StringBuffer sb = new StringBuffer(50);
		sb.append("CREATE ").append(indexTypeStr);
		sb.append("INDEX ").append(columnName); 
		sb.append(" ON ").append(tableName).append(" (").append(columnName).append(')');
		String command = sb.toString();

		if (debugOn())
		{
			log("      Adding "+indexTypeStr+"index for column: "+columnName+
			    " on table: "+tableName+"\" with command:\n    "+command);
		}
		Statement statement;
		boolean added = false;
		try
		{
			statement = db.openStatement();
			db.write(statement, command);
			db.closeStatement(statement);
			added = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to add index for column: "+columnName);
			t.printStackTrace();
		}
		
		return added;	
	}
	
	/**
	 * Assumes the index is named after the column, as addIndex names it.
	 */
	private boolean removeIndex(String tableName, String columnName)
	{
		StringBuffer sb = new StringBuffer(50);
		sb.append("DROP INDEX ").append(columnName).append(" ON ").append(tableName);
		String command = sb.toString();

		if (debugOn())
		{
			log("      Removing index for column: "+columnName+
			    " on table: "+tableName+" with command:\n    "+command);
		}
		Statement statement;
		boolean removed = false;
		try
		{
			statement = db.openStatement();
			db.write(statement, command);
			db.closeStatement(statement);
			removed = true;
		}
		catch (Throwable t)
		{
			log("ERROR: Unable to remove index for column: "+columnName);
			t.printStackTrace();
		}
		
		return removed;	
	}
		
	// log methods
	
	protected boolean debugOn()
	{
		// Logging is on only when some DebugLog level is set and either no module name was given
		// or that module is enabled.
		return (DebugLog.DEBUG_MIN || DebugLog.DEBUG_MOD || DebugLog.DEBUG_MAX) &&
			   (debugModuleName == null || DebugLog.debugOn(debugModuleName));
	}
	
	protected void log(String text)
	{
		// Messages are logged under the module name, or under "DB" when none was given.
		DebugLog.log((debugModuleName != null ? debugModuleName : "DB"),text);
	}
	
	// Schema class definitions
	
	protected class Schema
	{
		/**
		 * Inner class, so each Schema belongs to a DBManager instance and logs through it. Its
		 * column order drives table creation, the placement of added columns and reordering.
		 */
		private String  name;
		private int     version;
		private List columnList = new ArrayList();
		
		public Schema(String name, int version)
		{
			this.name    = name;
			this.version = version;
		}
		
		public String getName()
		{
			return name;
		}
		
		public int getVersion()
		{
			return version;
		}
		
		public int getColumnCount()
		{
			return columnList.size();
		}
		
		public SchemaColumn getColumn(int i)
		{
			return (SchemaColumn)columnList.get(i);
		}
        
		public void addColumn(SchemaColumn column)
		{
			columnList.add(column);
		}
		
		/**
		 * Builds the CREATE TABLE IF NOT EXISTS command: each column definition followed by ", ",
		 * then the PRIMARY KEY clause, then any index clauses. Example: an auto-increment key id
		 * and an indexed nullable TEXT name give "CREATE TABLE IF NOT EXISTS t (id INTEGER
		 * UNSIGNED NOT NULL AUTO_INCREMENT, name TEXT, PRIMARY KEY (id), INDEX (name))". With no
		 * key column it logs an error and returns an empty string.
		 */
		public String toString()
		{
			boolean error = false;
			StringBuffer sb = new StringBuffer();
			
			StringBuffer primaryKey = null;
			StringBuffer index   = null;
			
			sb.append(CREATE_TABLE_START).append(getName()).append(" (");
			for (int i=0; i<getColumnCount(); i++)
			{
				SchemaColumn next = getColumn(i);
				
				next.toString(sb);
				sb.append(", ");
				
				if(next.isPrimaryKey())
				{
					if (primaryKey == null)
					{
						primaryKey = new StringBuffer(40);
						primaryKey.append(PRIMARY_KEY_START).append(next.getName());
					}
					else
					{
						primaryKey.append(',').append(next.getName());
					}
				}
				if (next.isIndexed())
				{
					if (index == null)
					{
						index = new StringBuffer(40);
					}
					else index.append(", ");

					// Same keyword choice as addIndex, so a created table and a later-added index
					// use the same prefixes.
					String indexTypeStr = DBManager.NO_INDEX_TYPE;
					if (next.indexType() == DBManager.UNIQUE_INDEXED)
					{
						indexTypeStr = DBManager.UNIQUE_INDEX_TYPE;
					}
					else if (next.indexType() == DBManager.FULLTEXT_INDEXED)
					{
						indexTypeStr = DBManager.FULLTEXT_INDEX_TYPE;
					}
					else if (next.indexType() == DBManager.SPATIAL_INDEXED)
					{
						indexTypeStr = DBManager.SPATIAL_INDEX_TYPE;
					}
					index.append(indexTypeStr).append(INDEX_START).append(next.getName()).append(INDEX_END);
				}
			}
			
			if (primaryKey != null)
			{
				primaryKey.append(PRIMARY_KEY_END);
				sb.append(primaryKey.toString());
			}
			else
			{
				error = true;
				log("ERROR: no primary key for table: "+getName());
			}
			
			if (index != null)
			{
				sb.append(", ").append(index.toString());
			}
						
			sb.append(CREATE_TABLE_END);
			
			return (error ? "" : sb.toString());
		}
	}
	
	/**
	 * One declared column. Its type should be one of DBManager's DDL constants; other text goes
	 * unchecked by verifyType and maps to Types.OTHER.
	 */
	protected class SchemaColumn
	{
		private String  name;
		private String  type;
		private boolean primaryKey;
		private int     indexType;
		private boolean allowsNull;
		private boolean autoIncrement;
		
		public SchemaColumn(String  name, 
		                    String  type, 
							boolean primaryKey, 
							int indexType, 
							boolean allowsNull)
		{
			this.name      = name;
			this.type      = type;
			this.primaryKey = primaryKey;
			this.indexType  = indexType;
			this.allowsNull = allowsNull;
			// Auto-increment comes from the type alone, so passing AUTO_INCREMENT_COUNTER is the
			// only way to set it.
			autoIncrement   = AUTO_INCREMENT_COUNTER.equals(type);
			
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getType()
		{
			return type;
		}
		
		public boolean isPrimaryKey()
		{
			return primaryKey;
		}
		
		public boolean isIndexed()
		{
			// True for every kind except NOT_INDEXED, including values not named by any constant.
			return (indexType != DBManager.NOT_INDEXED);
		}
		
		public int indexType()
		{
			return indexType;
		}
		
		public boolean allowsNull()
		{
			return allowsNull;
		}
		
		public boolean autoIncrement()
		{
			return autoIncrement;
		}
		
		// StringBuffer version of toString() method
		
		void toString(StringBuffer sb)  
		{
			// Appends the definition used in CREATE TABLE and CHANGE COLUMN. An auto-increment
			// column is always written as INTEGER UNSIGNED NOT NULL AUTO_INCREMENT, whatever its
			// allowsNull flag. updateColumnType and addColumn use getType directly instead.
			if (autoIncrement())
			{
				sb.append(getName()).append(' ').append(UNSIGNED_INTEGER).append(NOT_NULL).
				   append(AUTO_INCREMENT);
			}
			else
			{
				sb.append(getName()).append(' ').append(getType());
				if (!allowsNull())
				{
					sb.append(NOT_NULL);
				}
			}
		}
}
	
}
