package com.rendato.util.httpd;

import com.rendato.util.NotifyEvent;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
* This instantiatable class allows publishing of resources using the HTTP protocol.
*/

public class HttpServer implements Runnable {

	// The character used to separate services in a path
	public static final char PATH_SEPARATOR_CHAR = '/';

//	Private variables

	// The port number of the TCP listening server.
	private int port;
	// The domain name of this server.
	private String domainName;
	// True while the server is enabled.
	private boolean isEnabled = false;
	// The thread used by the server.
	private Thread serverThread = null;
	// The socket listening for connections.
	private ServerSocket listenSocket = null;
	// Used to determine when the server thread has stopped.
	private NotifyEvent threadEvent = new NotifyEvent();
	// The simple application name for UI purposes.
	private static String appName = null;

//	Private constants

	private static final String HTTP_STR = "http://";
	private static final char DOMAIN_SEP = ':';

	/**
	* Constructor
	* @param newPort		the TCP port number this server should use to listen on
	* @param newDomainName	the domain name of the HTTP server
	* @param defaultServlet	a servlet object to be used when the URL path does not correspond to a
	*						registered servlet
	*/

	public HttpServer(int newPort, String newDomainName, DefaultHttpServlet defaultServlet) {
		port = newPort;
		domainName = newDomainName;
		// The default servlet is stored in a static field of HttpClient, so it is shared by every
		// HttpServer instance and the most recently constructed server's servlet wins.
		HttpClient.defaultServlet = defaultServlet;
	}

	static {
		// Runs once when the class loads, so the resource bundle is registered before run() logs
		// the "error1" key.
		ResourceManager.addResourceBundle("com.rendato.util.httpd.properties.http");
	}

	/**
	* Sets an object that will perform authentication of a server request.
	*/

	public void setAuthenticationManager(AuthenticationManager manager) {
		// Stored statically on HttpClient, so one manager applies to every server instance.
		HttpClient.authenticationManager = manager;
	}

	/**
	* Returns the object that will perform authentication of a server request.
	*/

	public static AuthenticationManager getAuthenticationManager() {
		return HttpClient.authenticationManager;
	}

	/**
	* Returns a server URL constructed from the passed-in path.
	* This method is useful for supplying the correct server and port number in URLs.
	* @param path the path specified should include all information after the server
	*		and port parts of the URL (i.e. "/resource/index.html").
	* @return a URL that points to this local server, using the specified path.
	*/

	public String makeURL(String path) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_STR);
		buf.append(domainName);
		buf.append(DOMAIN_SEP);
		buf.append(port);
		if (path != null && path.length() > 0) {
			if (path.charAt(0) != PATH_SEPARATOR_CHAR) {
				buf.append(PATH_SEPARATOR_CHAR);
			}
			buf.append(path);
		}
		return(buf.toString());
	}

	/**
	* Returns current application name
	*/

	public static String getApplicationName() {
		return(appName);
	}

	/**
	* Sets current application name
	* @param name the full application name
	*/

	public static void setApplicationName(String name) {
		appName = name;
	}

	/**
	* Returns the domain name this server is using.
	*/

	public String getDomainName() {
		return(domainName);
	}

	/**
	* Starts the server.
	*/

	public synchronized void start() {
		// Guarded by isEnabled so a repeated start() never spawns a second thread. The thread is a
		// daemon and will not keep the JVM alive.
		if (isEnabled == false) {
			isEnabled = true;
			serverThread = new Thread(this, "HTTPServerThread"+port);
			serverThread.setDaemon(true);
			serverThread.start();
		}
	}

	/**
	* Stops the server.
	*/

	public synchronized void stop() {
		if (isEnabled == true) {
			isEnabled = false;
			if (listenSocket != null) {
				try {
					// Closing the socket makes the blocked accept() in run() throw; because
					// isEnabled is already false, that exception is not logged.
					listenSocket.close();
				}
				catch (Throwable e) {
				}
			}
			// Blocks until run() signals that it has exited, so the port is released before a
			// restart. The event is then cleared for the next start/stop cycle.
			threadEvent.waitNotify();
			threadEvent.clearNotify();
		}
	}

	/**
	* Changes the port number for this server.
	*/

	public synchronized void setPort(int newPort) {
		// Calls start() even if the server was stopped beforehand, so changing the port always
		// leaves the server running.
		if (port != newPort) {
			stop();
			port = newPort;
			start();
		}
	}

	/**
	* Returns the port number for this server.
	*/

	public int getPort() {
		return(port);
	}

	/**
	* Add a HttpServlet to this server.
	* @param newServlet			the servlet instance to add
	* @param newServletPath		the path of the servlet
	* @param newServletName		the name of the servlet
	*/

	public static void addServlet(HttpServlet newServlet, String newServletPath, String newServletName) {
		HttpClient.addServlet(newServlet, newServletPath, newServletName, null);
	}

	/**
	* Add a HttpServlet to this server.
	* @param newServlet	the servlet instance to add
	* @param newServletPath the path of the servlet
	* @param newServletName the name of the servlet
	* @param newServletDesc the description of the servlet
	*/

	public static void addServlet(HttpServlet newServlet, String newServletPath,
		String newServletName, String newServletDesc) {
		HttpClient.addServlet(newServlet, newServletPath, newServletName, newServletDesc);
	}

	/**
	* Removes a HttpServlet from this server.
	* @param servletPath the path of the servlet
	* @param servletName the name of the servlet
	*/

	public static void removeServlet(String servletPath, String servletName) {
		HttpClient.removeServlet(servletPath, servletName);
	}

	/**
	* This method is called by the runtime when this server is started.
	* This handles the socket accept call and creates the HttpClient objects.
	*/

	public void run() {
		try {
			// The socket is bound on the server thread, so a bind failure is logged here and
			// disables the server instead of being thrown to the caller of start().
			listenSocket = new ServerSocket(port);
			while (isEnabled == true) {
				Socket clientSocket = listenSocket.accept();
				HttpClient client = new HttpClient(clientSocket, this);
				client.start();
			}
		}
		catch (IOException e) {
			// An exception after stop() is expected and stays silent. Only unexpected failures are
			// logged, with the port number as the message argument.
			if (isEnabled == true) {
				isEnabled = false;
				Object data[] = new Object[1];
				data[0] = Integer.toString(port);
				ErrorLog.logException(HttpServer.class, "error1", data, e, true);
			}
		}
		// Wakes the thread waiting in stop().
		threadEvent.setNotify();
	}

	/**
	* Servlet routine to report a file to the browser client.
	* @param request    The HTTP request to the server.
	* @param response	The HTTP response object
	* @param fileName	The name of the file to be returned.
	* @exception IOException is thrown if a general I/O error occurs.
	*/

	public static void reportServletFile(HttpServletRequest request, HttpServletResponse response,
		String fileName) throws IOException {
		HttpClient.reportServletFile(request, response, fileName);
	}

	/**
	* Returns the directory that stores HTML files.
	*/

	public static String getHTMLFilePath() {
		return(HttpClient.getHTMLFilePath());
	}

}

/*	EOF: HttpServer.java */
