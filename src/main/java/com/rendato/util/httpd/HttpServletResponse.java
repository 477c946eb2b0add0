package com.rendato.util.httpd;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
* This class provides the means of responding to an HTTP request.
*/

public class HttpServletResponse {

	// various response codes
	public static final int SC_OK = 200;
	public static final int SC_BAD_REQUEST = 400;
	public static final int SC_UNAUTHORIZED = 401;
	public static final int SC_FORBIDDEN = 403;
	public static final int SC_NOT_FOUND = 404;
	public static final int SC_INTERNAL_SERVER_ERROR = 500;
	public static final int SC_NOT_IMPLEMENTED = 501;
	public static final int SC_SERVICE_UNAVAILABLE = 503;

	// the server protocol
	public static final String PROTOCOL_VERSION = "HTTP/1.0";

	// various header data
	public static final String HD_CONTENT_TYPE = "Content-Type";
	public static final String HD_CONTENT_ENCODING = "Content-Encoding";
	public static final String HD_CONTENT_LENGTH = "Content-Length";
	public static final String HD_ALLOW = "Allow";
	public static final String HD_EXPIRES = "Expires";
	public static final String HD_LAST_MODIFIED = "Last-Modified";
	public static final String HD_AUTHORIZATION = "Authorization";
	public static final String HD_FROM = "From";
	public static final String HD_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String HD_REFRESH = "Refresh";
	public static final String HD_REFERER = "Referer";
	public static final String HD_USER_AGENT = "User-Agent";
	public static final String HD_DATE = "Date";
	public static final String HD_PRAGMA = "Pragma";
	public static final String HD_LOCATION = "Location";
	public static final String HD_SERVER = "Server";
	public static final String HD_WWW_AUTHENTICATE = "WWW-Authenticate";
	public static final String HD_ACCEPT_LANGUAGE = "Accept-Language";
	public static final String REFRESH_DEFAULT = "20";

	public static final String AU_SCHEME_BASIC = "Basic";
	public static final String AU_SCHEME_DIGEST = "Digest";
	public static final String AU_PARM_REALM = "realm";
	public static final String AU_PARM_NONCE = "nonce";
	public static final char AU_SEPARATOR = ':';

	// various content types
	public static final String CT_TEXT_PLAIN = "text/plain";
	public static final String CT_TEXT_HTML = "text/html";
	public static final String CT_IMAGE_GIF = "image/gif";
	public static final String CT_IMAGE_JPEG = "image/jpeg";
	public static final String CT_IMAGE_PNG = "image/png";

	// list of error messages
	protected static Map errorMessageMap = new HashMap();

	// prefix used to refresh an HTML page
	private static final String REFRESH = "0; URL=";

	// whether there is a writer or output stream
	boolean gotOutputStream = false;
	// flag indicating that we have sent the header
	boolean wasHeaderSent = false;
	// the content type
	String contentType = CT_TEXT_PLAIN;
	// the error code
	int errorCode = SC_OK;
	// the error message
	String errorMessage = "OK";
	// dictionary of headers
	Map headerMap = new HashMap();
	// output stream for writing output
	OutputStream stream = null;
	// writer object for text
	PrintWriter writer = null;

//	Private functions

	static {
		// These are the default reason phrases for sendError(int). A code not listed here gets a
		// null message.
		errorMessageMap.put(new Integer(SC_OK), "OK");
		errorMessageMap.put(new Integer(SC_BAD_REQUEST), "Bad Request");
		errorMessageMap.put(new Integer(SC_UNAUTHORIZED), "Unauthorized");
		errorMessageMap.put(new Integer(SC_FORBIDDEN), "Forbidden");
		errorMessageMap.put(new Integer(SC_NOT_FOUND), "Not Found");
		errorMessageMap.put(new Integer(SC_INTERNAL_SERVER_ERROR), "Internal Server Error");
		errorMessageMap.put(new Integer(SC_NOT_IMPLEMENTED), "Not Implemented");
		errorMessageMap.put(new Integer(SC_SERVICE_UNAVAILABLE), "Service Unavailable");
	}

	/** Create a servlet response for a client connection */

	HttpServletResponse(Socket clientSocket) throws IOException {
		stream = clientSocket.getOutputStream();
	}
    
	/** Called by the garbage collector to get rid of this object.
		In this case, it closes the stream.
	**/
    
	public void finalize() throws IOException {
		close();
	}

	/** Sends the header if not yet sent, then flushes and closes the stream. */
    
	void close() throws IOException {
		// The header is written first, so a response with no body still sends its status line and
		// headers.
		writeHeader();
		if (writer != null) {
			writer.flush();
			writer.close();
		}
		else {
			stream.flush();
			stream.close();
		}
	}

	/** Writes a line of text to the writer or the output stream. */
    
	protected void println(String textString) throws IOException {
		if (writer != null) {
			writer.println(textString);
		}
		else {
			// getBytes() uses the platform default charset.
			byte outBuffer[] = textString.getBytes();
			stream.write(outBuffer, 0, outBuffer.length);
			stream.write('\n');
		}
	}

	/** Writes text to the writer or the output stream. */
    
	protected void print(String textString) throws IOException {
		if (writer != null) {
			writer.print(textString);
		}
		else {
			byte outBuffer[] = textString.getBytes();
			stream.write(outBuffer, 0, outBuffer.length);
		}
	}

	/** Writes the status line and headers once. */
    
	protected void writeHeader() throws IOException {
		if (wasHeaderSent == false) {
			wasHeaderSent = true;
			// For example, "HTTP/1.0 404 Not Found". The reason text is omitted when it is null,
			// as it is for a code sendError(int) cannot find in errorMessageMap.
			print(PROTOCOL_VERSION+" "+errorCode);
			if (errorMessage != null) print(" "+errorMessage);
			println("");
			// write the header
			println(HD_CONTENT_TYPE+": "+contentType);
			Set headerNameSet = headerMap.keySet();
			Iterator headerNameIterator = headerNameSet.iterator();
			while (headerNameIterator.hasNext() == true) {
				String headerName = (String)headerNameIterator.next();
				String headerValue = (String)headerMap.get(headerName);
				println(headerName+": "+headerValue);
			}
			// write last line of the header
			println("");
		}
	}

//	Public functions

    /** Set the content type as a MIME string.
		@param newContentType	a string representing the content type.
	**/
    
	public void setContentType(String newContentType) {
		contentType = newContentType;
	}

    /** Return an output stream for writing output to the client.
		The output stream must be closed when complete.
		@return a output stream for the servlet response.
	**/
    
	public OutputStream getOutputStream() throws IllegalStateException,
		IOException {
		// The stream and the writer are mutually exclusive. Either call sends the header, so
		// setContentType, setHeader and sendError must come first.
		if (writer != null) throw new IllegalStateException();
		gotOutputStream = true;
		writeHeader();
		return(stream);
	}

    /** Return a PrintWriter object for writing output to
		the client. The object must be closed when complete.
		@return a writer-type stream for the servlet response
	**/
    
	public PrintWriter getWriter() throws IOException {
		if (gotOutputStream == true)
			throw new IllegalStateException();
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(stream), true);
		writeHeader();
		return(writer);
	}

    /** Sends the client an error message with the default message
		pertaining to a particular error code.
		@param sc the error code to send to the client.
	**/
    
	public void sendError(int sc) {
		sendError(sc, (String)errorMessageMap.get(new Integer(sc)));
	}

    /** Sends the client an error message with the a message
		specific to this current condition.
		@param sc 	the error code to send to the client.
		@param msg	the error message to send to the client.
	**/
    
	public void sendError(int sc, String msg) {
		// This only records the status. Nothing is sent until the header is written, and after
		// that the call has no effect.
		errorCode = sc;
		errorMessage = msg;
	}

    /** Set a header name and value.
		@param name		the header name.
		@param value	the header value.
	**/
    
	public void setHeader(String name, String value) {
		headerMap.put(name, value);
	}

    /** Sets the URL for refreshing this page.
		@param newPath		the new URL path.
	**/
    
	public void setRefreshURL(String newPath) throws IOException {
		// write the header
		setHeader(HD_REFRESH, REFRESH+newPath);
		// For example, newPath "/x" yields "Refresh: 0; URL=/x". Calling getWriter() commits the
		// header, and it throws IllegalStateException if getOutputStream() was already used.
		PrintWriter out = getWriter();
		out.println("");
	}
}

/*	EOF: HttpServletResponse.java */
