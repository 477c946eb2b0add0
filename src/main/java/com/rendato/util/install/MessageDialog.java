/*
 * Builds a modal AWT dialog that shows a MultilineLabel above a row of buttons and records the
 * label of whichever button is pressed. showAndWait builds and shows the dialog, blocks until
 * actionPerformed hides it, then reads the result and disposes of the dialog. The button list is
 * one comma-separated string, split on commas with no trimming.
 */
package com.rendato.util.install;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**
 * <p>Description: A modal message dialog showing a multiline label and one or more
 * comma separated buttons. The label of the pressed button is returned as the result.</p>
 */

public class MessageDialog extends Dialog implements ActionListener
{
	private final static String DELIMITER = ",";
	private String labelsAsString;
	private String buttonsAsString;
	private String result;

	public MessageDialog(String title, String labels, String buttons)
	{
		this();
		setTitle(title);
		this.labelsAsString = labels;
		this.buttonsAsString = buttons;
		layoutDialog();
	}

	/**
	 * Default constructor.
	 */
	public MessageDialog()
	{
		// Each dialog gets a fresh Frame as its owner. Passing true for modal makes
		// setVisible(true) in showDialog block until the dialog is hidden.
		super(new Frame(), true);
		setBackground (SystemColor.control);
	}

	public static String showAndWait(String title, String message, String buttons)
	{
		MessageDialog d;
		d = new MessageDialog(title, message, buttons);
		// Returns only after a button press hides the dialog, so getResult then holds that
		// button's label.
		d.showDialog();
		String newResult = d.getResult();
		d.dispose();
		d = null;
		return newResult;
	}

	public void setLabels(String labels)
	{
		this.labelsAsString = labels;
	}

	public void setButtons(String buttons)
	{
		this.buttonsAsString = buttons;
	}

	public String getResult()
	{
		return this.result;
	}

	private void layoutDialog()
	{
		setLayout(new GridBagLayout());

		MultilineLabel ml = new MultilineLabel(labelsAsString);
		ml.setBackground (SystemColor.control);
		add(ml, gbc(0, GridBagConstraints.RELATIVE, 0, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTHWEST, 0.0, 0.0, 0, 0, 10, 10, 10, 10));
	
		Panel p = new Panel();
		p.setBackground(SystemColor.control);
		StringTokenizer st = new StringTokenizer(buttonsAsString, DELIMITER);
		String token = null;
		// A single button is padded with five spaces on each side. Since a Button's action command
		// defaults to its label, pressing OK returns "     OK     " with the spaces. With commas,
		// "Yes, No" gives buttons "Yes" and " No", and the leading space is kept in the result.
		if(buttonsAsString.indexOf(DELIMITER) == -1)
		{
			FlowLayout fl = new FlowLayout(FlowLayout.CENTER, 1, 1);
			p.setLayout(fl);
			Button b = new Button("     " + buttonsAsString + "     ");
			p.add(b);
			b.addActionListener(this);
		}
		else
		{
			// One row, with a column count that grows to fit the buttons, 8 pixels apart.
			GridLayout gl = new GridLayout(1, 4, 8, 0);
			p.setLayout(gl);
			while(st.hasMoreTokens())
			{
				token = st.nextToken();
				Button b = new Button(token);
				p.add(b);
				b.addActionListener(this);
			}
		}
		add(p, gbc(0, GridBagConstraints.RELATIVE, 0, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 0.0, 0.0, 0, 0, 10, 10, 10 , 10));
	}

	public void actionPerformed(ActionEvent e)
	{
		result = e.getActionCommand();
		setVisible(false);
	}
 
	private void showDialog()
	{
		pack();
		center();
		setVisible(true);
	}
 
	private void center()
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Puts the dialog in the middle of the screen; it must follow pack so that getSize is the
		// real size.
		setLocation((d.width - this.getSize().width)  / 2,
			(d.height - this.getSize().height) / 2);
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
}
