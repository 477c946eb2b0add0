/*
 * A Panel that turns one string into a column of labels, one per line, rebuilding them on every
 * setText. A line break is either a real newline or the two characters backslash and n. On Windows
 * each line is an AWT Label, with rows after the first pulled 6 pixels closer; elsewhere each line
 * is a Swing JLabel.
 */
package com.rendato.util.install;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.StringTokenizer;

import javax.swing.JLabel;

/**
 *<p>Description: The purpose of this visual component is to provide a logical JLabel such
 * that you can call setText() once an object already exists.</p>
 *
 *<p> Called with the following, you will see a multiline label.</p>
 *<pre>
 * myMultilineLabel.setText("Hello\nWorld");
 *</pre>
 */

public class MultilineLabel extends Panel
{
	/**
	 * StringTokenizer treats each character here as a delimiter, so backslash, the letter n and
	 * newline each come back as one-character tokens. A lone n is joined back into the text below.
	 */
	private static final String DELIMITER = "\\n\n";
	private String labelsAsString = "";

	public MultilineLabel(String labels)
	{
		this();
		setLayout(new GridBagLayout());
		setText(labels);
	}

	public MultilineLabel()
	{
	}

	public void setText(String labels)
	{
		// Trimming drops leading and trailing newlines, so no empty row is made at either end.
		this.labelsAsString = labels.trim();
		this.removeAll();
		performLayout();
	}

	private void performLayout()
	{
		StringTokenizer st = new StringTokenizer(labelsAsString, DELIMITER, true);
		String token = null;
		String line = "";
		boolean runningOnWindows = System.getProperty("os.name").toLowerCase().indexOf("win") > -1;
		int insetstop = 0 ;
		boolean esc = false;
		boolean flush = false;
		boolean go = st.hasMoreTokens();
		while(go)
		{
			if(st.hasMoreTokens())
			{
				token = st.nextToken();
				// The last token is appended here and flush is set, so text after the final break
				// still becomes a row.
				if(!st.hasMoreTokens())
				{
					flush = true;
					go = false;
					line = line + token;
				}
			}

			if(token.equals("\\"))
			{
				esc = true;
				continue;
			}

			// a trailing "n" has already been appended above and must still be flushed
			if(token.equals("n") && !esc && !flush)
			{
				line = line + "n";
				continue;
			}

			// Example: the text Hi, backslash, n, Yo tokenizes to Hi, \, n, Yo. The backslash sets
			// esc, the n then flushes the row Hi, and Yo is flushed as the last token.
			if(token.equals("n") && esc)
			{
				esc = false;
				flush = true;
			}

			if(token.equals("\n"))
			{
				esc = false;
				flush = true;
			}
				
			if(flush)
			{
				flush = false;
				if(runningOnWindows)
					add(new Label(line), gbc(0, GridBagConstraints.RELATIVE, 0, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTHWEST, 0.0, 0.0, 0, 0, insetstop, 0, 0 , 0));
				else
					add(new JLabel(line), gbc(0, GridBagConstraints.RELATIVE, 0, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTHWEST, 0.0, 0.0, 0, 0, insetstop, 0, 0 , 0));
				// On Windows, only the first row keeps a top inset of 0.
				if(runningOnWindows && insetstop == 0)
					insetstop = -6;

				line = "";
				continue;
			}

			line = line + token;
		}
	}

	private GridBagConstraints gbc(int gridx, int gridy, int gridwidth, int gridheight,
		int fill, int anchor, double weightx, double weighty, int ipadx, int ipady, int insetstop,
		int insetsleft, int insetsright, int insetsbottom)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.fill = fill;
		gbc.anchor = anchor;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		gbc.ipadx = ipadx;
		gbc.ipady = ipady;
		gbc.insets.top = insetstop;
		gbc.insets.left = insetsleft;
		gbc.insets.right = insetsright;
		gbc.insets.bottom = insetsbottom;

		return gbc;
	}

	public static void main(String[] args)
	{
		Frame f = new Frame("Test Frame");
		f.setLayout(new BorderLayout());
		MultilineLabel mll = new MultilineLabel("Hello\\nWorld.\n \nThis is line 2! And it's cool, cause it's working the way I want!");
		f.add("Center", mll);
		f.pack();
		f.setVisible(true);

		try
		{
			// The label is shown for five seconds before setText replaces its rows and the frame
			// is repacked.
			Thread.currentThread().sleep(5000);
		}
		catch (Exception e) {}

		mll.setText("Ok!\n \nSo, this is the new one.\n \nAnd it's very interesting, because it's doing what it should be doing, so way cool!");
		f.pack();
	}
}
