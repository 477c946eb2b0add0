/*
 * Loads a text file into an in-memory list of lines. Callers can then find, insert, replace and
 * read lines or whitespace-separated words, and write the list back with
 * dumpDataToAppropriateFile. The constructor reads strFilename and then, if an output name is
 * given, points strFilename at it. The one field therefore names the source at read time and the
 * target at write time. The editing methods change the shared lines vector in place or replace it
 * with a rebuilt one, and none of them writes to disk. Most methods catch and print errors instead
 * of throwing, so callers see failure as a null or false result or as no change.
 */
package com.rendato.util.install;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

public class ScriptFileParser
{
	//variables
	private String strFilename				= null;
	/**
	 * Holds one String per line, without line terminators. It is null after a failed read; size()
	 * then throws to its caller, while the other methods catch and print the resulting exception.
	 */
	private Vector lines					= null;
	String strInputFilename					= null;
	String strOutputFilename				= null;

   public ScriptFileParser (String inputFilename)
   {
		this(inputFilename, null);
   }
   
   public ScriptFileParser (String inputFilename, String outputFilename)
   {
		try
		{
			// With a null input name strFilename stays null, the read fails, and lines is left
			// null.
			if (null != inputFilename)
			{
				strFilename = inputFilename;
			}
			//read the file contents into memory
			dumpInputFileToVector();
			//all later writes go to the output file, if one is given
			if (null != outputFilename)
			{
				strFilename = outputFilename;
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in ScriptFileParser: " + e.toString());
		}
   }

   private Vector dumpInputFileToVector()
   {
		try (BufferedReader br = new BufferedReader (new InputStreamReader (new FileInputStream (strFilename))))
		{
            // Starts with capacity 1 and grows as lines are added, so a file with no lines gives
            // an empty vector, not null.
            lines = new Vector(1);
            String line 	= null;
            boolean eof 	= false;
            while ( false == eof )
            {
                line = br.readLine();
                if (null == line)
                {
                    eof = true;
                }
                else
                {
					lines.addElement (line);
                }
            }
            br.close();
		}
		catch (Exception e)
		{
			System.out.println ("Exception in dumpInputFileToVector: " + e.toString());
			lines = null;
		}
		return lines;
   }
   
   
	public int size()
	{
		// Not guarded: throws NullPointerException to the caller when the initial read failed.
		return lines.size();
	}
	  
	public void appendToFile ( String values[] )
	{
		try
		{
			for (int i=0; i<values.length; i++)
			{
				lines.addElement (values[i]);
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in appendToFile: " + e.toString());
		}
	}


	public void insertLineAt (int lineNumber, String value)
	{
		try
		{
			if (null == value)
			{
				System.out.println ("Error: <value> parameter passed in is null.");
			}
			else
			{
				// Line numbers are 1-based. For example, 1 inserts before the first line and
				// size()+1 appends. Other values throw inside and are only printed.
				lines.insertElementAt (value, lineNumber-1);
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in insertLineAt: " + e.toString());
		}
	}
	
	public String returnLineAt (int lineNumber)
	{
		String value = null;
		
		try
		{
			String line = null;
			line = (String) lines.elementAt (lineNumber-1);
			// Uses 1-based numbering like insertLineAt and returns the line trimmed. An
			// out-of-range number prints the exception and returns null.
			return (line.trim());
		}
		catch (Exception e)
		{
			System.out.println ("Exception in returnLineAt: " + e.toString());
		}		
		return value;
	}
	
	public void searchAndInsertLine (String token, String value)
	{
		try
		{
			if ( (null == token) || (null == value) )
			{
				System.out.println ("Error: <token> or <value> parameter passed in is null.");
			}
			else
			{
				StringTokenizer tokenizer = null;
				String line 						= null;
				String tokenizedString 			= null;
				// The result is built in a separate vector and only assigned to lines at the end,
				// so an exception partway through leaves lines unchanged.
				Vector temp 					= new Vector (1);
				int len = lines.size();
				int i = 0;
				for (int j=0; j<len; j++)
				{
					line = (String) lines.elementAt(j);
					StringBuffer buffer = new StringBuffer();
					line = line.trim();
					boolean bFirstTime = true;
					// Each line is trimmed and re-joined from its whitespace-separated words with
					// single spaces, so spacing changes even on lines without a match.
					tokenizer = new StringTokenizer (line);
					while (true == tokenizer.hasMoreTokens())
					{
						if (false == bFirstTime)
						{
							buffer.append(" ");
						}
						bFirstTime = false;
						tokenizedString = tokenizer.nextToken();
						// On an exact word match, the words before it become their own line, then
						// value is added, then the matching word starts a new line. For example,
						// "a X b" with token "X" and value "V" becomes "a " (with a trailing
						// space), "V", "X b". A match on the first word yields an empty line
						// before value.
						if (0 == tokenizedString.compareTo(token))
						{
							//add the existing portion of the string first
							temp.insertElementAt (buffer.toString(), i++);
							//now add the new line, at the current correct location
							temp.insertElementAt (value, i++);
							//dont forget to reset the temporary buffer
							buffer = new StringBuffer();
						}
						buffer.append (tokenizedString);
					}
					temp.insertElementAt (buffer.toString(), i++);
				}
				lines = temp;
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndInsertLine: " + e.toString());
		}
		
		return ;
	}	

	
	public void searchAndReplace (String token, String value)
	{
		try
		{
			if ( (null == token) || (null == value) )
			{
				System.out.println ("Error: <token> or <value> parameter passed in is null.");
			}
			else
			{
				StringTokenizer tokenizer = null;
				String line 						= null;
				String tokenizedString 			= null;
				int len = lines.size();
				for (int i=0; i<len; i++)
				{
					line = (String) lines.elementAt(i);
					StringBuffer buffer = new StringBuffer();
					line = line.trim();
					boolean bFirstTime = true;
					tokenizer = new StringTokenizer (line);
					while (true == tokenizer.hasMoreTokens())
					{
						if (false == bFirstTime)
						{
							buffer.append(" ");
						}
						bFirstTime = false;
						tokenizedString = tokenizer.nextToken();
						// Only whole words equal to token are replaced, never parts of words.
						// Every line is rewritten trimmed with single spaces, so "  x\ty" becomes
						// "x y" even without a match.
						if (0 == tokenizedString.compareTo(token))
						{
							tokenizedString = value;
						}
						buffer.append (tokenizedString);
					}
					lines.setElementAt (buffer.toString(), i);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndReplace: " + e.toString());
		}
		
		return ;
	}	


	public void searchAndReplaceLine (String token, String value)
	{
		try
		{
			if ( (null == token) || (null == value) )
			{
				System.out.println ("Error: <token> or <value> parameter passed in is null.");
			}
			else
			{
				String line 					= null;
				int len = lines.size();
				for (int i=0; i<len; i++)
				{
					line = (String) lines.elementAt(i);
					String newline = line;
					// A substring match anywhere in the line replaces the entire line with value.
					// Lines without a match are stored back unchanged.
					if (line.indexOf(token) != -1)
					{
						newline = value;
					}
					lines.setElementAt (newline, i);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndReplace: " + e.toString());
		}
		
		return ;
	}	


	//looks to replace complete matches, and not tokenized matches.
	void searchAndReplaceMatch (String token, String value)
	{
		try
		{
			if ( (null == token) || (null == value) )
			{
				System.out.println ("Error: <token> or <value> parameter passed in is null.");
			}
			else
			{
				String line 						= null;
				int len = lines.size();
				//must escape backslashes (windows directory paths) and dollar signs to avoid regex interpretation.
				String value_escaped = Matcher.quoteReplacement(value);
				for (int i=0; i<len; i++)
				{
					line = (String) lines.elementAt(i);
					String newline = line.replaceAll( token, value_escaped );
					lines.setElementAt (newline, i);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndReplaceMatch: " + e.toString());
		}
		
		return ;
	}


	public boolean searchAndFind (String token)
	{
		try
		{
			if (null == token)
			{
				System.out.println ("Error: <token> parameter passed in is null.");
				return false;
			}
			else
			{
				String line 					= null;
				int len = lines.size();
				for (int i=0; i<len; i++)
				{
					line = (String) lines.elementAt(i);
					// Plain substring test, so the token can match inside a longer word. Returns
					// true at the first line that contains it.
					int index = line.indexOf (token);
                    if (index != -1)
                    {
                        return true;
                    }
				}
				return false;
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndFind: " + e.toString());
			return false;
		}
	}	
	
	//find "token=value", return "value"

	public String searchAndReturnValue (String token)
	{
		String value = null;
		
		try
		{
			if (null == token)
			{
				System.out.println ("Error: <token> parameter passed in is null.");
			}
			else
			{
				StringTokenizer tokenizer = null;
				String line = null;
				String tokenizedString = null;
				int len = lines.size();
				for (int i=0; i<len; i++)
				{
					line = (String) lines.elementAt(i);
					line = line.trim();
					tokenizer = new StringTokenizer (line);
					while (true == tokenizer.hasMoreTokens())
					{
						tokenizedString = tokenizer.nextToken();
						// The token may be part of a longer word. The result is everything after
						// the first occurrence of token in the trimmed line. For example,
						// "port=8080 # x" with token "port=" returns "8080 # x". Returns null when
						// no line contains the token.
						int index = tokenizedString.indexOf (token);
						if (-1 != index)
						{
							//position of the token within the whole line
							return (line.substring (line.indexOf (token)+(token.length())));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndReturnValue: " + e.toString());
		}		
		return value;
	}
	
	/**
	 * finds a token in any word in any line, 
	 * and returns the next word in the same line
	 */
	public String searchAndReturnNextToken(String matchToken)
	{
		String nextToken=null;
		
		try
		{
			for (int i=0; i<lines.size(); i++)
			{
				String line=(String) lines.elementAt(i);
				StringTokenizer tokenizer=new StringTokenizer(line);
				while (tokenizer.hasMoreTokens())
				{
					String token=tokenizer.nextToken();
					// Needs an exact word match. When the match is the last word on its line,
					// nextToken() throws NoSuchElementException, which is caught, so null is
					// returned and no later line is searched.
					if (token.compareTo(matchToken) == 0)
					{
						//got a match
						nextToken=tokenizer.nextToken();
						break;
					}
				}
				if (nextToken != null)
				{
					//found what we were looking for
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("Exception in searchAndReturnNextToken: " + e.toString());
		}		
		return nextToken;
	}
	
	
	public void dumpDataToAppropriateFile ()
	{
		//open up a fileoutputstream, closed also when a write fails
		try (FileOutputStream fos = new FileOutputStream (strFilename))
		{
			byte[] bytes = null;
            // Checks os.name case-insensitively for "win" to pick a two-byte terminator, otherwise
            // a one-byte one.
            if ( System.getProperty("os.name").toLowerCase().indexOf("win") > -1 )
            {
				bytes = new byte[2];
				bytes[0] = 13;
				bytes[1] = 10;
            }
            else
            {
				bytes = new byte[1];
				bytes[0] = 10;
            }
			String line = null;
			Enumeration e = lines.elements();
			while (e.hasMoreElements())
			{
				line = (String) e.nextElement();
				// Every line, including the last, is followed by the terminator. getBytes()
				// encodes with the platform default charset.
				fos.write (line.getBytes());
				fos.write (bytes);
			}
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			System.out.println ("Exception in dumpDataToAppropriateFile: " + e.toString());
		}
		return ;
	}
}
