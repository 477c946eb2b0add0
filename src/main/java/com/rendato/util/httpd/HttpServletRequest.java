package com.rendato.util.httpd;

import com.rendato.util.resource.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
* This class represents an HTTP request from a client.
*/

public class HttpServletRequest {

	// The HTTP method (GET or POST)
	String method = null;
	// The part of the path corresponding to a servlet
	String servletPath = null;
	// The extra part of the path
	String extraPath = null;
	// The string obtained from the request following the second space.
	String protocol = null;
	// A dictionary of request headers
	Map headerMap = new HashMap();
	// A dictionary of request parameters
	Map parameterMap = new HashMap();
	// A buffered reader object for the request contents
	BufferedReader reader = null;
	// locale based on requested/remote user locale
	Locale locale = null;
	// set locale from remote user if user is configured with a locale
	String userName;
	// the content type of the request (for POST)
	String contentType;
	// the content length for the request
	int contentLength = -1;
	// separator for returned languages
	private static final String LANG_RANGE_SEP = ",";
	// separator for returned quality factor
	private static final char LANG_QF_SEP = ';';
	// language separator (for subclasses)
	private static final char LANG_SEP = '-';
	// quality factor separator (for qualified by quality factor)
	private static final char QF_SEP = '=';
	// content type request header
	private static final String CONTENT_TYPE = "content-type";
	// content length request header
	private static final String CONTENT_LENGTH = "content-length";

	public static final String APP_FORM_URLENCODED = "application/x-www-form-urlencoded";

//	Private methods

	/** Create a servlet request for a client connection */

	HttpServletRequest(Socket clientSocket) throws IOException {
		// This single reader is also returned by getReader(). Characters it has already buffered
		// past the headers are only reachable through it.
		reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		String inputLine = reader.readLine();
		if (inputLine != null && inputLine.length() != 0) {
			// For example, "GET /a/b?x=1 HTTP/1.0" gives method "GET", url "/a/b?x=1" and protocol
			// "HTTP/1.0".
			int pathIndex = inputLine.indexOf(' ');
			method = inputLine.substring(0, pathIndex);
			int protocolIndex = inputLine.indexOf(' ', pathIndex + 1);
			String url = inputLine.substring(pathIndex + 1, protocolIndex);
			int parameterIndex = url.indexOf('?');
			String urlPath;
			if (parameterIndex == -1) {
				urlPath = url;
			} else {
				urlPath = url.substring(0, parameterIndex);
				// Query parameters are parsed before any posted body, so a posted parameter with
				// the same name replaces the query value.
				parseParameterList(url.substring(parameterIndex + 1));
			}
			// The search starts at index 1 to skip the leading slash. "/a/b/c" gives servletPath
			// "/a" and extraPath "/b/c". "/a" gives servletPath "/a" and a null extraPath.
			int servletIndex = urlPath.indexOf('/', 1);
			if (servletIndex == -1) {
				servletPath = decodeURL(urlPath);
			}
			else {
				servletPath = decodeURL(urlPath.substring(0, servletIndex));
				extraPath = decodeURL(urlPath.substring(servletIndex));
			}
			protocol = inputLine.substring(protocolIndex + 1);
			/* Loop until we get an empty line from the client, representing
				the end of the input header */
			inputLine = reader.readLine();
			while (inputLine != null && inputLine.length() != 0) {
				// Parse the header information
				int headerIndex = inputLine.indexOf(':');
				String headerName = inputLine.substring(0, headerIndex).trim();
				String headerValue = inputLine.substring(headerIndex + 1).trim();
				String lowerCase = headerName.toLowerCase();
				// Only Content-Length and Content-Type are matched case-insensitively and stored
				// under their canonical names. Other headers keep the client's spelling, and
				// getHeader() lookups are case-sensitive.
				if (lowerCase.equals(CONTENT_LENGTH)) {
					headerName = HttpServletResponse.HD_CONTENT_LENGTH;
					try {
						contentLength = Integer.parseInt(headerValue);
					}
					catch (Throwable e) {
					}
				}
				else if (lowerCase.equals(CONTENT_TYPE)) {
					headerName = HttpServletResponse.HD_CONTENT_TYPE;
					contentType = headerValue;
				}
				else if (headerName.equals(HttpServletResponse.HD_ACCEPT_LANGUAGE)) {
					setLocale(headerValue);
				}
				// A repeated header keeps only its last value.
				headerMap.put(headerName, headerValue);
				inputLine = reader.readLine();
			}
			// parse posted parameters if content type is correct
			if (contentType != null && contentLength > 0) {
				String lcContentType = contentType.toLowerCase().trim();
				if (lcContentType.startsWith(APP_FORM_URLENCODED)) {
					// The buffer is capped at 4096 chars. Reading stops once contentLength bytes
					// have arrived or the client ends the stream, so a body that comes in several
					// segments is read whole. Each piece is counted by its bytes in the reader's
					// (default) charset.
					char cbuf[] = new char[Math.min(contentLength, 4096)];
					int remaining = contentLength;
					int len = reader.read(cbuf, 0, Math.min(remaining, cbuf.length));
					if (len >= 0) {
						StringBuffer contents = new StringBuffer();
						while (len > 0) {
							contents.append(cbuf, 0, len);
							remaining -= new String(cbuf, 0, len).getBytes().length;
							if (remaining <= 0) {
								break;
							}
							len = reader.read(cbuf, 0, Math.min(remaining, cbuf.length));
						}
						parseParameterList(contents.toString());
					}
				}
			}
		}
	}

	/** Parse locale */

	private Locale parseLocale(String langStr) {
		// Only the first two dash-separated parts are used: "en-US" gives Locale("en", "US") and
		// "en-US-x" also gives ("en", "US").
		String lang = langStr;
		String country = "";
		int sepIndex = langStr.indexOf(LANG_SEP);
		if (sepIndex >= 0) {
			lang = langStr.substring(0, sepIndex);
			int sepIndex2 = langStr.indexOf(LANG_SEP, sepIndex + 1);
			if (sepIndex2 >= 0) {
				country = langStr.substring(sepIndex + 1, sepIndex2);
			} else {
				country = langStr.substring(sepIndex + 1);
			}
		}
		return(new Locale(lang, country));
	}

	/** Parse quality factor */

	private double parseQualityFactor(String langStr) {
		// A missing or unparsable value yields 0.0. That never exceeds the starting value in
		// setLocale, so such entries are never chosen. "q=0.8" gives 0.8.
		double qualityFactor = 0.0;
		int sepIndex = langStr.indexOf(QF_SEP);
		if (sepIndex >= 0) {
			try {
				qualityFactor = Double.parseDouble(langStr.substring(sepIndex + 1));
			}
			catch (Throwable e) {
			}
		}
		return qualityFactor;
	}

	/** Parse the locale and set it into locale property, choosing the
		language with the highest quality factor. */

	private void setLocale(String localeStr) {
		double currentQualityFactor = 0.0;
		StringTokenizer st = new StringTokenizer(localeStr, LANG_RANGE_SEP);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			Locale tempLocale = null;
			double tempQualityFactor = 0.0;
			int qfSepIndex = token.indexOf(LANG_QF_SEP);
			if (qfSepIndex >= 0) {
				tempLocale = parseLocale(token.substring(0, qfSepIndex));
				tempQualityFactor = parseQualityFactor(token.substring(qfSepIndex + 1));
			} else {
				tempLocale = parseLocale(token);
				tempQualityFactor = 1.0;
			}
			// A strict comparison means the first entry wins a tie. "fr;q=0.5, en-GB" selects
			// en_GB. If no entry qualifies, locale stays null and setUserName() may fill it.
			if (tempQualityFactor > currentQualityFactor) {
				currentQualityFactor = tempQualityFactor;
				locale = tempLocale;
			}
		}
	}

	/**
	* Decodes from the passed-in string from its MIME encoded form. Decodes from simple MIME 
	* encoding where percent signs (%) followed by two characters represent the Latin1 byte 
	* coming from the two hex digits represented by those characters.
	* @param urlText	the URL string containing possible MIME coded characters to be decoded
	* @return			a string representing the decoded URL
	*/        

	protected String decodeURL(String urlText) {
		String decodedText = urlText;
		int percentIndex = urlText.indexOf('%');
		if (percentIndex != -1) {
			StringBuffer decodedBuffer = new StringBuffer(urlText.length());
			for (int urlIndex = 0; urlIndex < urlText.length(); urlIndex++) {
				char urlChar = urlText.charAt(urlIndex);
				if (urlText.charAt(urlIndex) == '%') {
					// The two characters after '%' are read as hex: "a%20b" becomes "a b". Each
					// escape becomes one char, so multi-byte sequences are not combined.
					urlChar = (char)Integer.valueOf(urlText.substring(urlIndex + 1,
						urlIndex + 3), 16).shortValue();
					urlIndex += 2;
				}
				decodedBuffer.append(urlChar);
			}
			decodedText = decodedBuffer.toString();
		}
		return(decodedText);
	}

	/** Decodes from a posted parameter.
		This invloves spaces being transmitted as + signs and then percent encodings going on
		after that.
		@param parameterText	the posted parameter text
		@return			a string representing the decoded text
	*/        

	protected String decodeParameter(String parameterText) {
		String decodedText = parameterText;
		int plusIndex = parameterText.indexOf('+');
		if (plusIndex != -1) {
			StringBuffer decodedBuffer = new StringBuffer(parameterText);
			while (plusIndex != -1) {
				decodedBuffer.setCharAt(plusIndex, ' ');
				// Searching the original string works because replacing '+' with ' ' keeps every
				// position unchanged.
				plusIndex = parameterText.indexOf('+', plusIndex + 1);
			}
			decodedText = decodedBuffer.toString();
		}
		// '+' is replaced before percent-decoding, so "%2B" still decodes to a literal '+'.
		return(decodeURL(decodedText));
	}
	
	/** Parse a parameter */

	protected void parseParameter(String parameterText) {
		int nameIndex = parameterText.indexOf('=');
		String name, value = null;
		// A parameter without '=' is stored undecoded with a null value.
		if (nameIndex == -1) {
			name = parameterText;
		}
		else {
			name = decodeParameter(parameterText.substring(0, nameIndex));
			value = decodeParameter(parameterText.substring(nameIndex + 1));
		}
		parameterMap.put(name, value);
	}

	/** Parse a parameter list */

	protected void parseParameterList(String parameterListText) {
		int parameterIndex = 0;
		int nextIndex = parameterListText.indexOf('&');
		while (nextIndex != -1) {
			parseParameter(parameterListText.substring(parameterIndex, nextIndex));
			parameterIndex = nextIndex + 1;
			nextIndex = parameterListText.indexOf('&', parameterIndex);
		}
		// The last segment is always parsed, so an empty list or "a=1&&b" produces a parameter
		// named "" with a null value.
		parseParameter(parameterListText.substring(parameterIndex));
	}

	/**
	* Sets the name of the remote user and, if no locale was requested,
	* uses the locale configured for that user.
	*/

	void setUserName(String userName) {
		this.userName = userName;
		// The user's configured locale is used only when no Accept-Language entry was chosen.
		if (locale == null) {
			locale = ResourceManager.getLocaleForUser(userName);
		}
	}

	/** Called by the garbage collector to get rid of this object.
		In this case, it closes the socket.
	**/
    
	public void finalize() throws IOException {
		close();
	}

	/** Closes the reader for this request. */
    
	void close() throws IOException {
		reader.close();
	}

//	Public Methods

	/** Return the content length. */

	public int getContentLength() {
		return(contentLength);
	}

	/** Return the content type. */

	public String getContentType() {
		return(contentType);
	}

	/** Return the protocol. */

	public String getProtocol() {
		return(protocol);
	}

	/** Returns the method for this request. */

	public String getMethod() {
		return(method);
	}

	/** Returns the servlet path for this request. */

	public String getServletPath() {
		return(servletPath);
	}

	/** Returns the extra path. */

	public String getPathInfo() {
		return(extraPath);
	}

	/** Returns a BufferedReader object for reading the content of this
		request, position at the beginning of the content.
		@return the buffered reader object.
	**/

	public BufferedReader getReader() {
		return(reader);
	}

	/** Returns a header value given the name of that value.
		@param name		the name of the header item.
		@return a string object representing the corresponding data.
	**/

	public String getHeader(String name) {
		return((String)headerMap.get(name));
	}

	/** Returns a parameter value. */

	public String getParameter(String name) {
		return((String)parameterMap.get(name));
	}

	/** Return an enumeration of parameter names. */

	public Enumeration getParameterNames() {
		return(Collections.enumeration(parameterMap.keySet()));
	}

	/** 
	* Returns the user's locale preference for the web page.
	* @return the locale object for the web page.
	*/
	public Locale getLocale() {
		return(locale == null ? Locale.getDefault() : locale);
	}

	/**
	 * Return user name for the remote user
	 */
	public String getRemoteUser() {
		return(userName == null ? "" : userName);
	}
}

/*	EOF: HttpServletRequest.java */
