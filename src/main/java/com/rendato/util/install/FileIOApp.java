/*
 * Loads a text file into a list of lines when constructed, lets callers read, search and edit
 * those lines in memory, and writes them back as a whole. The constructor reads from the input
 * path and then, when an output path is given, switches strFilename to it. As a result,
 * dumpDataToAppropriateFile writes either to that path or back over the input. Edits reach disk
 * only through dumpDataToAppropriateFile, and makeExecutable acts on the same path afterwards.
 * Errors are printed rather than thrown, and a failed read leaves lines null.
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

public class FileIOApp
{
	/**
	 * The path the constructor reads; after construction it is the path that
	 * dumpDataToAppropriateFile writes and makeExecutable changes, which is the output path when
	 * one was given.
	 */
	private String strFilename = null;
	/**
	 * One String per line, without line terminators, in file order; null if the read failed.
	 */
	private Vector lines = null;
	String strInputFilename = null;
	String strOutputFilename = null;

	public FileIOApp(String inputFilename)
	{
		// With no output path, the file is later rewritten in place.
		this(inputFilename, null);
	}

	public FileIOApp(String inputFilename, String outputFilename)
	{
		try
		{
			if (null != inputFilename)
				this.strFilename = inputFilename;
			// The read must come before strFilename is switched to the output path, since it opens
			// whatever strFilename holds. A null inputFilename leaves strFilename null, the open
			// throws inside the read, and lines ends up null.
			dumpInputFileToVector();
			if (null != outputFilename)
				this.strFilename = outputFilename;
		}
		catch (Exception e)
		{
			System.out.println("Exception in FileIOApp: " + e.toString());
		}
	}

	private Vector dumpInputFileToVector()
	{
		// InputStreamReader uses the platform default charset, and readLine drops each \n, \r or
		// \r\n terminator.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(this.strFilename))))
		{
			this.lines = new Vector(1);
			String line = null;
			boolean eof = false;
			while (!eof)
			{
				line = br.readLine();
				if (null == line)
				{
					eof = true;
					continue;
				}
				this.lines.addElement(line);
			}
			br.close();
		}
		catch (Exception e)
		{
			System.out.println("Exception in dumpInputFileToVector: " + e.toString());
			this.lines = null;
		}
		return this.lines;
	}

	public int size()
	{
		// Unlike the other methods this does not catch, so after a failed read it throws
		// NullPointerException.
		return this.lines.size();
	}

	public void appendToFile(String[] values)
	{
		try
		{
			// Lines are added only to the end of the in-memory list; the file changes when
			// dumpDataToAppropriateFile runs.
			for (int i = 0; i < values.length; i++)
				this.lines.addElement(values[i]);
		}
		catch (Exception e)
		{
			System.out.println("Exception in appendToFile: " + e.toString());
		}
	}

	public void insertLineAt(int lineNumber, String value)
	{
		try
		{
			if (null == value)
				System.out.println("Error: <value> parameter passed in is null.");
			else
				this.lines.insertElementAt(value, lineNumber - 1);
		}
		catch (Exception e)
		{
			System.out.println("Exception in insertLineAt: " + e.toString());
		}
	}

	public String returnLineAt(int lineNumber)
	{
		String value = null;
		try
		{
			String line = null;
			// Also 1-based; the line comes back trimmed, and an out-of-range number returns null.
			line = (String) this.lines.elementAt(lineNumber - 1);
			return (line.trim());
		}
		catch (Exception e)
		{
			System.out.println("Exception in returnLineAt: " + e.toString());
			return value;
		}

	}

	/**
	 * Example with token KEY and value V: the line "a b KEY c" becomes three lines, "a b " (the
	 * space before KEY stays), "V" and "KEY c". When KEY is the first word, the first of these is
	 * empty. Every line, matching or not, is trimmed and has its whitespace runs collapsed to
	 * single spaces.
	 */
	public void searchAndInsertLine(String token, String value)
	{
		try
		{
			if ((null != token) && (null != value))
			{
				StringTokenizer tokenizer = null;
				String line = null;
				String tokenizedString = null;
				Vector temp = new Vector(1);
				int len = this.lines.size();
				int i = 0;
				for (int j = 0; j < len; j++)
				{
					line = (String) this.lines.elementAt(j);
					StringBuffer buffer = new StringBuffer();
					line = line.trim();
					boolean bFirstTime = true;
					tokenizer = new StringTokenizer(line);
					while (tokenizer.hasMoreTokens())
					{
						if (!bFirstTime)
							buffer.append(" ");
						bFirstTime = false;
						tokenizedString = tokenizer.nextToken();
						if (0 == tokenizedString.compareTo(token))
						{
							temp.insertElementAt(buffer.toString(), i++);
							temp.insertElementAt(value, i);
							buffer = new StringBuffer();
							i++;
						}
						buffer.append(tokenizedString);
					}
					temp.insertElementAt(buffer.toString(), i);
					i++;
				}
				this.lines = temp;
			}
			else
			{
				System.out.println("Error: <token> or <value> parameter passed in is null.");
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndInsertLine: " + e.toString());
		}
	}

	/**
	 * Only whole whitespace-separated words equal to token are replaced, so replacing OLD with NEW
	 * turns "x = OLD" into "x = NEW" but leaves "OLDER". Every line is still trimmed and rejoined
	 * with single spaces.
	 */
	public void searchAndReplace(String token, String value)
	{
		try
		{
			if ((null != token) && (null != value))
			{
				StringTokenizer tokenizer = null;
				String line = null;
				String tokenizedString = null;
				int len = this.lines.size();
				for (int i = 0; i < len; i++)
				{
					line = (String) this.lines.elementAt(i);
					StringBuffer buffer = new StringBuffer();
					line = line.trim();
					boolean bFirstTime = true;
					tokenizer = new StringTokenizer(line);
					while (tokenizer.hasMoreTokens())
					{
						if (!bFirstTime)
							buffer.append(" ");
						bFirstTime = false;
						tokenizedString = tokenizer.nextToken();
						if (0 == tokenizedString.compareTo(token))
						{
							tokenizedString = value;
						}
						buffer.append(tokenizedString);
					}
					this.lines.setElementAt(buffer.toString(), i);
				}
			}
			else
			{
				System.out.println("Error: <token> or <value> parameter passed in is null.");
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndReplace: " + e.toString());
		}
	}

	public void searchAndReplaceLine(String token, String value)
	{
		try
		{
			if ((null != token) && (null != value))
			{
				String line = null;
				int len = this.lines.size();
				for (int i = 0; i < len; i++)
				{
					line = (String) this.lines.elementAt(i);
					String newline = line;
					// token is matched as a substring anywhere in the line, and the whole line
					// becomes value.
					if (line.indexOf(token) != -1)
						newline = value;
					this.lines.setElementAt(newline, i);
				}
			}
			else
			{
				System.out.println("Error: <token> or <value> parameter passed in is null.");
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndReplace: " + e.toString());
		}
	}


	/**
	 * token is a regular expression, as in String.replaceAll, and value is written literally. Every
	 * occurrence on every line is replaced.
	 */
	void searchAndReplaceMatch(String token, String value)
	{
		try
		{
			if ((null != token) && (null != value))
			{
				String line = null;
				int len = this.lines.size();
				// Backslashes and dollar signs are special in a replacement string, so they are
				// escaped. A path such as C:\dir is then written literally instead of losing its
				// separators.
				String value_escaped = Matcher.quoteReplacement(value);

				for (int i = 0; i < len; i++)
				{
					line = (String) this.lines.elementAt(i);
					// An invalid pattern throws PatternSyntaxException on the first line, before
					// any line is changed, and is printed below.
					String newline = line.replaceAll(token, value_escaped);
					this.lines.setElementAt(newline, i);
				}
			}
			else
			{
				System.out.println("Error: <token> or <value> parameter passed in is null.");
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndReplaceMatch: " + e.toString());
		}
	}


	public void searchAndInsertOrAppend(String token, String value)
	{
           //
           // Ok, so this is vaporware.
           //
	}

	/*
	 * Use the appendLineAfterToken method call to insert a line after the line containing
	 * the token string specified.  ONLY THE FIRST ONE FOUND WILL HAVE THE LINE APPENDED TO IT
	 */

	public void appendLineAfterToken(String token, String value)
	{
		try
		{
			Vector newLines = new Vector(1);
			boolean lineAppended = false;
			for (int i = 0; i < this.lines.size(); i++)
			{
				String line = (String) this.lines.elementAt(i);
				newLines.addElement(line);
				// The match is a substring test. Only lines whose very first character is # are
				// passed over, so an indented # line can still match. Without a match, the lines
				// come out unchanged.
				if ((!line.startsWith("#")) && (!lineAppended) && (line.indexOf(token) >= 0))
				{
					newLines.addElement(value);
					lineAppended = true;
				}
			}
			// lines is replaced only after the whole copy is built, so an exception, for example
			// from a null token, leaves it as it was.
			this.lines = newLines;
		}
		catch (Exception e)
		{
			System.out.println("Exception in appendLineAfterToken: " + e.toString());
		}
	}

	/*
	 * searchAndFind evaluates to true if the token appears anywhere within a line
	 */

	public boolean searchAndFind(String token)
	{
		try
		{
			if (null == token)
			{
				System.out.println("Error: <token> parameter passed in is null.");
				return false;
			}

			String line = null;
			int len = this.lines.size();
			for (int i = 0; i < len; i++)
			{
				line = (String) this.lines.elementAt(i);
				if (line.indexOf(token) != -1)
					return true;
			}
			return false;
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndFind: " + e.toString());
		}
		return false;
	}

	public String searchAndReturnValue(String token)
	{
		String value = null;
		try
		{
			if (null == token)
			{
				System.out.println("Error: <token> parameter passed in is null.");
				return value;
			}

			StringTokenizer tokenizer = null;
			String line = null;
			String tokenizedString = null;
			int len = this.lines.size();
			for (int i = 0; i < len; i++)
			{
				line = (String) this.lines.elementAt(i);
				line = line.trim();
				tokenizer = new StringTokenizer(line);
				while (tokenizer.hasMoreTokens())
				{
					tokenizedString = tokenizer.nextToken();
					// token is searched inside each whitespace-separated word, and the rest of
					// that word is returned. With token port=, the line "port=8080 debug" gives
					// "8080", and a word ending in the token gives an empty string. A token
					// containing whitespace never matches.
					int index = tokenizedString.indexOf(token);
					if (-1 != index)
						return tokenizedString.substring(index + token.length());
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndReturnValue: " + e.toString());
		}
		return value;
	}

	/*
	 * matchToken must appear on a line for this to work
	 */

	public String searchAndReturnNextToken(String matchToken)
	{
		String nextToken = null;

		try
		{
			for (int i = 0; i < this.lines.size(); i++)
			{
				String line = (String) this.lines.elementAt(i);
				StringTokenizer tokenizer = new StringTokenizer(line);
				while (tokenizer.hasMoreTokens())
				{
					String token = tokenizer.nextToken();
					if (token.compareTo(matchToken) == 0)
					{
						// The next word is taken from the same line only. If the match is the last
						// word, nextToken throws NoSuchElementException, the search stops there
						// and null is returned.
						nextToken = tokenizer.nextToken();
						break;
					}
				}
				if (nextToken != null)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in searchAndReturnNextToken: " + e.toString());
		}

		return nextToken;
	}

	public void dumpDataToAppropriateFile()
	{
		// Opening the stream truncates the file first, so if lines is null the file is left empty.
		try (FileOutputStream fos = new FileOutputStream(this.strFilename))
		{
			byte[] bytes = null;
			// A line terminator follows every line, the last included: CR LF when os.name contains
			// win in any case, otherwise LF alone.
			if (System.getProperty("os.name").toLowerCase().indexOf("win") > -1)
			{
				bytes = new byte[2];
				bytes[0] = 0x0D;
				bytes[1] = 0x0A;
			}
			else
			{
				bytes = new byte[1];
				bytes[0] = 0x0A;
			}
			String line = null;
			Enumeration e = this.lines.elements();
			while (e.hasMoreElements())
			{
				line = (String) e.nextElement();
				// getBytes encodes with the platform default charset.
				fos.write(line.getBytes());
				fos.write(bytes);
			}
			
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			System.out.println("Exception in dumpDataToAppropriateFile: " + e.toString());
		}
	}

	public void makeExecutable()
	{
		try
		{
			if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1)
			{
				String[] args = {"/bin/chmod", "a+x", this.strFilename};
				// exec does not wait for chmod, so the mode may not have changed yet when this
				// returns; on Windows nothing is done.
				Runtime.getRuntime().exec(args);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
