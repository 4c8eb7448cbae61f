/*
 * Wraps an HTTP response and keeps its own record of what passes through it: the last status code,
 * a bounded copy of the headers in two parallel arrays, and flags for sendError, sendRedirect and
 * getResponse. Each overridden setter records first and then delegates, so the real response
 * behaves as it would unwrapped. The output stream and the writer are each replaced once by
 * counting wrappers, and the i4w methods combine those counts with the recorded headers to
 * estimate response size, to look up headers and cookies, and to log a summary.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class I4WebHttpServletResponseWrapper extends HttpServletResponseWrapper
{
	/**
	 * Cap on recorded headers; once 20 entries exist, further adds are dropped, though a set on an
	 * already recorded name still replaces its value.
	 */
	private static int I4W_MAX_HEADERS = 20;

	// Status
	private int i4wStatus = HttpServletResponse.SC_OK;

	// Response headers
	private int i4wHeaderCount = 0;
	/**
	 * Parallel arrays: index i pairs a name with its value, and only the first i4wHeaderCount
	 * slots are meaningful.
	 */
	private String i4wHeaderNames[];
	private String i4wHeaderValues[];

	/**
	 * These three flags are private and are read only by i4wOutputDebug.
	 */
	private boolean i4wErrorSent = false;
	private boolean i4wRedirectSent = false;
	private boolean i4wOrigResponse = false;

	public I4WebHttpServletResponseWrapper(HttpServletResponse response)
   	{
      	super(response);

		i4wHeaderNames = new String[I4W_MAX_HEADERS];
		i4wHeaderValues = new String[I4W_MAX_HEADERS];
	}

	public void setContentLength(int len)
	{
		i4wSetHeader("Content-Length",String.valueOf(len));
		super.setContentLength(len);
	}

	public void setContentType(String type)
	{
		// A null type is still passed to the real response but is not recorded.
		if(type != null)
			i4wSetHeader("Content-Type",type);

		super.setContentType(type);
	}

	public void setLocale(Locale loc)
	{
		if(loc != null)
			i4wSetHeader("Content-Language",loc.toString());

		super.setLocale(loc);
	}

	public void addCookie(Cookie cookie)
	{
		// Only name=value is recorded, without path, domain or age attributes; i4wGetCookie
		// depends on this form.
		if(cookie != null)
			i4wAddHeader("Set-Cookie",cookie.getName() + "=" + cookie.getValue());

		super.addCookie(cookie);
	}

	public void addDateHeader(String name, long date)
	{
		// The recorded value is the text of Date.toString, not the millisecond value.
		i4wAddHeader(name,new Date(date).toString());
		super.addDateHeader(name,date);
	}

	public void addHeader(String name, String value)
	{
		if(value != null)
			i4wAddHeader(name,value);
		super.addHeader(name,value);
	}

	public void addIntHeader(String name, int value)
	{
		i4wAddHeader(name,String.valueOf(value));
		super.addIntHeader(name,value);
	}

	public void sendError(int sc)
		throws IOException
	{
		// Recording the code here makes i4wGetStatus report the error status as well.
		i4wStatus = sc;
		i4wErrorSent = true;

		super.sendError(sc);
	}

	public void sendError(int sc,String msg)
		throws IOException
	{
		i4wStatus = sc;
		i4wErrorSent = true;

		super.sendError(sc,msg);
	}

	public void sendRedirect(String location)
		throws IOException
	{
		// Only the flag changes; i4wStatus is left as it was, so i4wGetStatus does not report a
		// redirect code.
		i4wRedirectSent = true;

		super.sendRedirect(location);
	}

	public void setDateHeader(String name, long date)
	{
		i4wSetHeader(name,new Date(date).toString());

		super.setDateHeader(name,date);
	}

	public void setHeader(String name, String value)
	{
		if(value != null)
			i4wSetHeader(name,value);

		super.setHeader(name,value);
	}

	public void setIntHeader(String name, int value)
	{
		i4wSetHeader(name,String.valueOf(value));

		super.setIntHeader(name,value);
	}

	public void setStatus(int sc)
	{
		i4wStatus = sc;
		super.setStatus(sc);
	}

	public void setStatus(int sc, String sm)
	{
		i4wStatus = sc;
		super.setStatus(sc,sm);
	}


	private I4WebServletOutputStreamWrapper i4wOutputStream = null;
	private I4WebPrintWriterWrapper i4wPrintWriter = null;

	public ServletResponse getResponse()
	{
		if(Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: getResponse() called !");
		// Marks that a caller reached the underlying response, whose writes bypass the counting
		// wrappers.
		i4wOrigResponse = true;

		return super.getResponse();
	}

	public void setResponse(ServletResponse response)
	{
		if(Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: setResponse() called !");

		super.setResponse(response);
	}

	public ServletOutputStream getOutputStream()
		throws IOException
	{
		if(Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: getOutputStream() called");
		if((i4wPrintWriter != null) && Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: Warning - getOutputStream() called after getWriter()");
		// The stream is wrapped only once, so repeated calls return the same counter and its count
		// keeps growing.
		if(i4wOutputStream == null)
		{
			if(Utils.bDebug)
				Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: Allocating new I4WebServletOutputStreamWrapper");
			i4wOutputStream = new I4WebServletOutputStreamWrapper(super.getOutputStream());
		}
		return i4wOutputStream;
	}

	public void reset()
	{
		if(Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: reset() called");
		super.reset();
		// The reset cleared the real status, headers and output, so their record starts over.
		i4wStatus = HttpServletResponse.SC_OK;
		i4wHeaderCount = 0;
		if(i4wOutputStream != null)
			i4wOutputStream.i4wWritten = 0;
		if(i4wPrintWriter != null)
			i4wPrintWriter.i4wWritten = 0;
	}

	public void resetBuffer()
	{
		if(Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: resetBuffer() called");
		// Unlike reset, this leaves the recorded headers and the written counters as they are.
		super.resetBuffer();
	}

	public PrintWriter getWriter()
		throws IOException
	{
		if(Utils.bDebug)
			Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: getWriter() called");
		// Having both a stream and a writer is only logged; both wrappers stay in use, and
		// i4wEstimateContentLength adds up their counts.
		if(i4wOutputStream != null)
		{
			if(Utils.bDebug)
				Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: Warning - getWriter() called after getOutputStream()");
		}
		if(i4wPrintWriter == null)
		{
			if(Utils.bDebug)
				Utils.log(I4WebConst.LEVEL_INFO,"I4WebHttpServletResponseWrapper: allocating new I4WebPrintWriterWrapper");
			i4wPrintWriter = new I4WebPrintWriterWrapper(super.getWriter());
		}

		return i4wPrintWriter;
	}


	// Internal methods
	private void i4wAddHeader(String HeaderName,String HeaderValue)
	{
		// Appends without checking for duplicates, which matches addHeader; when the arrays are
		// full the header is silently dropped.
		if(i4wHeaderCount == I4W_MAX_HEADERS)
			return;

		i4wHeaderNames[i4wHeaderCount] = HeaderName;
		i4wHeaderValues[i4wHeaderCount] = HeaderValue;

		i4wHeaderCount++;
	}

	private void i4wSetHeader(String HeaderName,String HeaderValue)
	{
		int insertIdx = -1;

		if(i4wHeaderCount > 0)
		{
			// Name match is exact and case-sensitive, and only the first match is replaced; for
			// example, after addHeader("X","a") and addHeader("X","b"), setHeader("X","c") leaves
			// X:c and X:b.
			for(int idx=0;idx<i4wHeaderCount;idx++)
			{
				if(i4wHeaderNames[idx].equals(HeaderName))
				{	
					insertIdx = idx;
					break;
				}
			}
		}

		if(insertIdx == -1)
			i4wAddHeader(HeaderName,HeaderValue);
		else
			i4wHeaderValues[insertIdx] = HeaderValue;
	}

	/**
	 * Adds name length plus value length plus 3 for each header; Content-Type with text/html gives
	 * 12 + 9 + 3 = 24.
	 */
	public int i4wEstimateHeadersLength()
	{
		if(i4wHeaderCount == 0)
			return 0;

		int count = 0;
		for(int i=0;i<i4wHeaderCount;i++)
		{
			// xxxx: value cr lf
			count +=  (i4wHeaderNames[i].length() + i4wHeaderValues[i].length() + 3);
		}

		return count;
	}

	/**
	 * Adds bytes from the stream to characters from the writer, so a multi-byte character written
	 * through the writer counts as one.
	 */
	public int i4wEstimateContentLength()
	{
		int len = 0;
		if(i4wOutputStream != null)
			len += i4wOutputStream.i4wEstimatedOutputLen();
		if(i4wPrintWriter != null)
			len += i4wPrintWriter.i4wEstimatedOutputLen();	

		return len;
	}

	/**
	 * Returns the first recorded value for an exact, case-sensitive name, or null when the name
	 * was never recorded or was dropped by the cap.
	 */
	public String i4wGetHeader(String name)
	{
		if(i4wHeaderCount > 0)
		{
			for(int i=0;i<i4wHeaderCount;i++)
			{
				if(i4wHeaderNames[i].equals(name))
					return i4wHeaderValues[i];
			}
		}

		return null;
	}

	public String i4wGetCookie(String name)
	{
		if(i4wHeaderCount > 0)
		{
			for(int i=0;i<i4wHeaderCount;i++)
			{
				// Also scans raw Set-Cookie values from addHeader or setHeader, whose attributes
				// stay in the returned text, for example abc; Path=/.
				if(i4wHeaderNames[i].equals("Set-Cookie"))
				{
					// name=value
					if((i4wHeaderValues[i].length() >= (name.length()+1))
						&& i4wHeaderValues[i].startsWith(name)
						&& (i4wHeaderValues[i].charAt(name.length()) == '='))
					{
						return i4wHeaderValues[i].substring(name.length()+1);
					}
				}
			}
		}

		return null;
	}

	public String i4wGetHeadersString()
   {
      // Produces Name: value; Name2: value2 in insertion order, or an empty string when nothing is
      // recorded.
      String out = "";

      if (i4wHeaderCount > 0)
      {
         for(int i=0;i<i4wHeaderCount;i++)
         {
            if(i > 0)
               out = out + "; " + i4wHeaderNames[i];
            else
               out =  i4wHeaderNames[i];

            out = out + ": " + i4wHeaderValues[i];
         }
      }

      return (out);
   }

	public void i4wOutputDebug()
	{
		if(Utils.bDebug) {
			Utils.log(I4WebConst.LEVEL_INFO, "ResponseWrapper, " + String.valueOf(i4wHeaderCount) + " headers : " + i4wGetHeadersString());
         if(i4wErrorSent) Utils.log(I4WebConst.LEVEL_INFO, "ResponseWrapper,  Error sent !");
         if(i4wRedirectSent) Utils.log(I4WebConst.LEVEL_INFO, "ResponseWrapper,  Redirect sent !");
         if(i4wOrigResponse) Utils.log(I4WebConst.LEVEL_INFO, "ResponseWrapper,  Orig response sent !");
         // When both exist, only the writer is reported.
         if(i4wPrintWriter != null) Utils.log(I4WebConst.LEVEL_INFO, "ResponseWrapper,  PrintWriter object created");
         else if(i4wOutputStream != null) Utils.log(I4WebConst.LEVEL_INFO, "ResponseWrapper,  OutputStream object created");
		}
	}

	/**
	 * Last code passed to setStatus or sendError. It is 200 if neither was called since the
	 * response was created or reset.
	 */
	public int i4wGetStatus()
	{
		return i4wStatus;
	}
}
