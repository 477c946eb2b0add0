package com.rendato.util.install;

import com.rendato.util.log.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A class that allow the user to launch a program
 * with arguments and (optionally) get the STDOUT of 
 * that program
 */
public class LaunchProcess
{

	public static String DEBUG_MODULE_NAME = "LaunchProcess";
	
	static
	{
		DebugLog.addModule(DEBUG_MODULE_NAME,
				DEBUG_MODULE_NAME,
				"Debug logging for the launch it, which is used to launch install apps",
				false);

	}

	/**
	 * Output of the most recent capturing launch. Both buffers are static and shared by all
	 * callers, and every launch resets them, so read them before launching again.
	 */
	private static StringBuffer launchOutput = new StringBuffer();
	private static StringBuffer launchErrorOutput = new StringBuffer();
	/**
	 * Appended after every captured line, including the last, on every platform.
	 */
	private static String lineSep = "\n";

	/**
	 * Launch, no wait and no output capture
	 */
	public static void launch(ArrayList launch_file)
	{
		launch(launch_file, false, false, null);
	}

	/**
	 * Launch, wait and no output capture
	 */
	public static int launchAndWait(ArrayList launch_file)
	{
		return launch(launch_file, true, false, null);
	}

	/**
	 * Launch, wait and no output capture and set the working directory.
	 */
	public static int launchAndWait(ArrayList launch_file, String working_dir)
	{
		return launch(launch_file, true, false, working_dir);
	}
	/**
	 * Launch the process. Wait and capture the output stream.
	 * @return the exit value
	 * @param launch_file the command and its arguments
	 */
	public static int launchAndGetOutput(ArrayList launch_file)
	{
		return launch(launch_file, false, true, null);
	}

	/**
	 * Launch the process. Wait and capture the output stream.
	 * @return the exit value
	 * @param launch_file the command and its arguments
	 */
	public static int launchAndGetOutput(ArrayList launch_file, String working_dir)
	{
		return launch(launch_file, false, true, working_dir);
	}

	/**
	 * Allow the caller to set the working directory, but do not wait or capture the output stream
	 */
	public static void launchIn(ArrayList launch_file, String working_dir)
	{
		launch(launch_file, false, false, working_dir);
	}

	/**
	 * Launch the process. Optionally wait and get the output stream
	 * @param launch_file the command and its arguments
	 * @return the exit value
	 */
	private static int launch(ArrayList launch_file, boolean wait, boolean get_stream, String working_dir)
	{
		try
		{
			if (minDebugOn())
				log("Launching: " + launch_file);

			launchOutput = new StringBuffer();
			launchErrorOutput = new StringBuffer();
			// Stays 0 when the process is neither waited for nor captured. If anything below
			// throws, -1 is returned instead, including when the command cannot be started.
			int exit_value = 0;
			Runtime runtime = Runtime.getRuntime();
			Process process = null;
			String[] launchFileArgs = makeStringArray(launch_file);

			if (maxDebugOn())
			{
				log("Printing args before checkForSpace...");
				debugPrint(launchFileArgs);
			}

			// On Windows, wraps in place any argument that contains a space and does not already
			// start with a double quote. It runs between the two debug dumps, so they show the change.
			checkForSpace(launchFileArgs);

			if (maxDebugOn())
			{
				log("Printing args after checkForSpace...");
				debugPrint(launchFileArgs);
			}

			if (working_dir != null)
			{
				process = runtime.exec(launchFileArgs, (String[]) null, new File(working_dir));
			}
			else
			{
				process = runtime.exec(launchFileArgs);
			}

			// Output that is not captured is read and dropped on threads of its own, so a child
			// that writes more than a pipe holds never blocks.
			if (!get_stream)
			{
				drain(new BufferedReader(new InputStreamReader(process.getInputStream())), null);
				drain(new BufferedReader(new InputStreamReader(process.getErrorStream())), null);
			}

			if (wait)
			{
				if (minDebugOn())
					log("Waiting for process to finish");

				exit_value = process.waitFor();
			}

			if (get_stream)
			{
				InputStream is = process.getInputStream();
				InputStream er = process.getErrorStream();

				if (minDebugOn())
					log("Retrieving input/error stream");

				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				BufferedReader iner = new BufferedReader(new InputStreamReader(er));

				String in_line = null;
				boolean finished = false;
				// stderr is read on its own thread while stdout is read here, so a child that
				// fills one pipe while the other is read never blocks.
				Thread err_reader = drain(iner, launchErrorOutput);

				// Each pass drains stdout to end of stream, waits for the end of stderr, then polls
				// exitValue. exitValue throws IllegalThreadStateException while the process runs, so
				// polling repeats every 500 ms until it has ended.
				while (!finished)
				{
					while ((in_line = in.readLine()) != null)
					{
						launchOutput.append(in_line + lineSep);
					}
					
					err_reader.join();


					try
					{
						exit_value = process.exitValue();
						finished = true;
					}
					catch (IllegalThreadStateException e)
					{
						Thread.currentThread().sleep(500);
					}
				}
				is.close();
				er.close();
			}
			if (minDebugOn())
				log("Done Launching EXIT VALUE=> " + exit_value);

			return exit_value;
		}
		catch (Exception e)
		{
			if (minDebugOn())
				log("Exception in launch \n" + e.toString());
		}
		return -1;
	}

	public static String getOutput()
	{
		return launchOutput.toString();
	}
	
	public static String getErrorOutput()
	{
		return launchErrorOutput.toString();
	}

	public static String getLineSep()
	{
		return lineSep;
	}

	/**
	 * Reads the reader to its end on a daemon thread, appending each line and lineSep to buf, or
	 * dropping the lines when buf is null. Join the thread to wait for the end of the output.
	 */
	public static Thread drain(final BufferedReader reader, final StringBuffer buf)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						if (buf != null)
							buf.append(line + lineSep);
					}
				}
				catch (Exception e)
				{
					// a read error ends the reading like the end of the stream
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static void debugPrint(String[] arr)
	{
		if (arr == null)
			{
			log("Arg Array was NULL!");
			}
		else
			{
			log("Printing args.. ");
			for (int i = 0; i < arr.length; i++)
				log("ARG=> " + i + " = " + arr[i]);
		}
	}

	/**
	 * Example: C:\Program Files\app becomes "C:\Program Files\app" with the quotes included. An
	 * empty argument is left alone because the space test runs before charAt(0). Only a Windows
	 * command line needs the quotes; elsewhere each argument reaches the program as it is.
	 */
	private static void checkForSpace(String[] arr)
	{
		if (arr == null || System.getProperty("os.name").toLowerCase().indexOf("win") == -1)
			return;

		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i].indexOf(" ") != -1 && arr[i].charAt(0) != '"')
			{
				if (maxDebugOn())
					log("Adding quotes to: " + arr[i]);

				arr[i] = "\"" + arr[i] + "\"";
			}
		}
	}

	/**
	 * Every element must be a String. Anything else throws ClassCastException, which launch turns
	 * into -1.
	 */
	private static String[] makeStringArray(ArrayList list)
	{
		String[] arr = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			arr[i] = (String) list.get(i);
		}
		return arr;
	}

	/**
	 * @return boolean - is debug for this class on
	 */
	private final static boolean minDebugOn()
	{
		return ((DebugLog.DEBUG_MIN) && (DebugLog.debugOn(DEBUG_MODULE_NAME)));
	}

	private final static boolean maxDebugOn()
	{
		return ((DebugLog.DEBUG_MAX) && (DebugLog.debugOn(DEBUG_MODULE_NAME)));
	}

	private final static void log(String value)
	{
		DebugLog.log(DEBUG_MODULE_NAME, value);
	}

}
