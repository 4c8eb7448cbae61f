package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
   This servlet is used to forward all the data posted from clients to the collector server. 

 */
public class ForwardServlet extends HttpServlet {
    // path which the application specify as iframe source
    public static final String URI_SUFFIX = "servlet.collector";

    // This is the html page that will be returned to the client. It will call the parent on load event handler.
    public static final String RESPONSE_OK = "<html><head></head><body onload='parent.onIFrameLoad()'></body></html>";

    public static final String SERVLET_NAME = "Precise I4Web Collector Servlet";

    public static final String COLLECOTR_URI_SUFFIX = "/servlet/com.sydalia.ifweb.Collection.ServerCollector.eBWServer";

    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    /**
     * These fields are static, so every instance shares them and each init overwrites them.
     * collectorUrl stays null until init runs.
     */
    public static String collectorServer = "localhost";
    public static String collectorPort = "6666";
    public static String collectorUrl = null;

    /**
     * While true, every log call prints to stdout, including the forwarded body bytes.
     */
    public static boolean debug = true;

    private ServletConfig servletConfig;

    public ForwardServlet() {
    }

    // <init-param>
    // <param-name>collectorServer</param-name>
    // <param-value></param-value>
    // </init-param>
    // <init-param>
    //<param-name>collectorPort</param-name>
    //<param-value></param-value>
    //</init-param>
    public void init(ServletConfig config) throws ServletException {
        // The lock is on the class because init writes the shared static fields.
        synchronized(ForwardServlet.class) {
            super.init(config);

            servletConfig = config;
            Enumeration paramNames = servletConfig.getInitParameterNames();

            while (paramNames.hasMoreElements()){
                String paramName = (String)paramNames.nextElement();

                // Names match case-insensitively. A missing parameter keeps its default, and a
                // present but empty value replaces it with "".
                if ("collectorServer".equalsIgnoreCase(paramName)) {
                    collectorServer  = servletConfig.getInitParameter(paramName);
                    log("read init param: collectorServer=" + collectorServer);
                    continue;
                }

                if ("collectorPort".equalsIgnoreCase(paramName)) {
                    collectorPort = servletConfig.getInitParameter(paramName);
                    log("read init param: collectorPort=" + collectorPort);
                }
            }

            collectorUrl = "http://" + collectorServer + ":" + collectorPort + COLLECOTR_URI_SUFFIX;

            log("Servlet init complete");
        }
    }

    public void destroy() {
        synchronized(ForwardServlet.class) {
            log("Servlet destroy");
        }
    }

    public String getServletName() {
        return SERVLET_NAME;
    }


    protected void doGet(HttpServletRequest req,HttpServletResponse resp)
            throws ServletException,IOException {

        processRequest(req,resp,METHOD_GET);
    }

    protected void doPost(HttpServletRequest req,HttpServletResponse resp)
            throws ServletException,IOException {

        processRequest(req,resp,METHOD_POST);
    }

    protected void processRequest(HttpServletRequest req,HttpServletResponse resp,int httpMethod)
            throws ServletException,IOException {

        try {
            String uri = req.getRequestURI();
            String query = req.getQueryString();

            String completeUri = query != null ?  uri + '?' + query : uri;

            log("---> Got the follwing request: '" + completeUri + "'");

            // Check to see if the uri was handled by the filter, and we should forward the IFWeb posted data.
            // If not - generate 404 error
            if (!uri.endsWith(URI_SUFFIX) || query == null) {
                log("Uri '"+ completeUri + "' is not supported");
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // This is what we are sending to the collector
            String urlToSend = collectorUrl + '?' + query;
            log("Sending the following url: '" + urlToSend + "'");

            // Create connection to the collector server.
            URL url = new URL(urlToSend);

            // This setting is static and applies to every HttpURLConnection in the JVM. A
            // collector redirect reaches the client as its own status.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();

            con.setUseCaches(false);
            con.setDoInput(true);       // response recieved (should be true, as default)
            // The method and Cookie header must be set before any stream is opened, which is why
            // transferRequest runs before transferResponse. For GET, getOutputStream is never
            // called, so the method stays GET.
            con.setDoOutput(true);      // request body may be written to the collector

            // Send the received request to the collector. In case of POST it will send the request body as well.
            transferRequest(req,con,httpMethod);

            // Transfer the status, headers and cookies of the collector's response to the original
            // requester
            transferResponse(resp,con);

            // Close the connection
            con.disconnect();

            // Send the page that notifies the parent window that loading is done.
            sendResponse(resp, RESPONSE_OK);
        } catch (java.io.IOException ioe) {
            // The exception is logged and rethrown, so the container still sees the failure.
            log("Servlet ended with exception", ioe);
            throw ioe;
        } catch (RuntimeException re) {
            log("Servlet ended with exception", re);
            throw re;
        }
    }

    // Copies the relevant info from the http client's request (to the ap server)
    // and copies them over to the collector request.
    private void transferRequest(HttpServletRequest req, HttpURLConnection con, int httpMethod) throws ProtocolException {

        log("Transfering request...");

        TrasferCookiesToRequest(req,con);

        // If this was a post request (not GET as expected) we need to also write the request body.
        if (httpMethod == METHOD_POST) {
            log("Processing request as POST");
            // This must precede getOutputStream in TransferRequestBody. setRequestMethod is what
            // declares ProtocolException.
            con.setRequestMethod("POST");
            TransferRequestBody(req,con);
        }
    }

    // Copies the post data from the request into the connection output stream
    private void TransferRequestBody(HttpServletRequest req,HttpURLConnection con) {

        // Failures here are logged and swallowed, and the response is still read from the
        // collector.
        try {

            OutputStream collectOut = con.getOutputStream();
            InputStream requestIn = req.getInputStream();

            copyStream(requestIn,collectOut);

        } catch (Exception e) {
            log("Unable to send request post body to collector", e);
        }
    }

    private void transferResponse(HttpServletResponse resp, HttpURLConnection con) {

        log("Transfering response...");

        try{

            // HttpURLConnection throws here for error statuses. In that case the status and
            // headers are never copied, and the failure is only logged.
            InputStream collectIn = con.getInputStream();
            // The collector's body is read to its end but not relayed: the requester gets the
            // page of sendResponse.
            OutputStream  respOut = new ByteArrayOutputStream();

            TransferResonseHeaders(resp, con);

            copyStream(collectIn,respOut);

        }catch (Exception e) {
            log("Unable to copy collector response to servlet response", e);
        }
    }

    private void TransferResonseHeaders(HttpServletResponse resp,HttpURLConnection con) throws IOException{

        // Only these headers are copied; any other collector header is dropped, and so are the
        // type, length and encoding of the collector's body, which is not relayed.
        String HeadersToCopyToResponse[] = {"Cache-Control","Pragma","Expires"};
        String headerVal;

        int respCode = con.getResponseCode();
        log("Collector Response code = " + respCode);

        resp.setStatus(respCode);

        for (int i=0;i<HeadersToCopyToResponse.length;i++) {

            if ((headerVal = con.getHeaderField(HeadersToCopyToResponse[i])) != null) {
                log("Transfering header: " + HeadersToCopyToResponse[i] + ": "+headerVal);
                resp.setHeader(HeadersToCopyToResponse[i], headerVal);
            }
        }

        transferCookiesToResponse(con,resp);
    }

    private void TrasferCookiesToRequest(HttpServletRequest req, HttpURLConnection con){

        // Transfer any cookies that arrived:
        log("Transfering request cookies, if any...");
        // Multiple Cookie headers are joined into one. For example, "a=1" and "b=2" become "a=1;
        // b=2", and "a=1;" with "b=2" becomes "a=1;b=2". getHeaders may return null if the
        // container denies header access.
        Enumeration cookies = req.getHeaders("Cookie");

        if( null != cookies ) {

            StringBuffer sb = new StringBuffer(512);

            while(cookies.hasMoreElements()) {
                String cookie = (String)cookies.nextElement();

                if (cookie != null) {
                    int sbLen = sb.length();

                    if (sbLen != 0 && sb.charAt(sbLen -1) != ';')
                        sb.append("; ");

                    sb.append(cookie);

                    log("Adding cookie");
                }
            }

            if (sb.length() != 0) {
                String cookieFinal = sb.toString();
                log("Setting request cookie");
                con.setRequestProperty("Cookie", cookieFinal);
            }
        }
    }

    private void transferCookiesToResponse(HttpURLConnection con,HttpServletResponse resp) {

        // Send the cookies received from the collector back in the servlet response
        log("Transfering cookies to response, if any...");
        String key =null;
        // Index 0 is the status line, whose key is null, so the scan starts at 1 and stops at the
        // first null key. addHeader keeps every Set-Cookie, not just the last.
        int i = 1;

        while ((key = con.getHeaderFieldKey(i)) != null) {
            if ("Set-Cookie".equalsIgnoreCase(key)) {
                log("Found Set-Cookie");
                String cookie = con.getHeaderField(i);

                if (cookie != null) {
                    log("Setting cookie");
                    resp.addHeader("Set-Cookie", cookie);
                }
            }

            i++;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Both streams are closed in finally, even
     * when a read or write fails.
     */
    private void copyStream(InputStream in,OutputStream out)
            throws IOException {

        try {
            byte[] buf = new byte[1024];
            int bufLen = 1024;
            int readBytes = 0;

            log("Writing to request body...");

            do {
                if ((readBytes = in.read(buf,0,bufLen)) > 0) {
                    out.write(buf,0,readBytes);
                    log(buf,0,readBytes);
                }
            } while (readBytes != -1);
        } finally {
            if (in != null) {
                try{
                    in.close();
                }catch (IOException ex) {
                    log("Unalbe to close request input stream",ex);
                }
            }

            if (out != null) {
                try{
                    out.close();
                }catch (IOException ex) {
                    log("Unalbe to close collector connection output stream",ex);
                }
            }
        }

    }

    /**
     * Each chunk is decoded with the platform default charset. A multibyte character split at a
     * 1024-byte boundary shows garbled only in the log.
     */
    private void log(byte[] buff,int off,int len) {
        if(debug) {
            log(new String(buff,off,len));
        }
    }

    public void log(String msg) {
        if(debug) {
            log(msg,null);
        }
    }

    /**
     * Output goes to stdout, not the servlet context log, and nothing is printed while debug is
     * false.
     */
    public void log(String msg, Throwable t) {
        if(debug) {
            System.out.println("[" + Thread.currentThread().hashCode() + "] [" + FilterLogger.getTime()+ "] " + '[' + SERVLET_NAME + "] " + msg);

            if (t != null)
                t.printStackTrace();
        }
    }


    private void sendResponse(HttpServletResponse res,String responseStr) {

        log("Sending servlet response");

        // Make sure the browser or any proxy between the browser and the app server do not cache the response.
        res.setHeader("Cache-Control", "no-store");
        res.setHeader("Pragma", "no-cache");
        res.setHeader("Expires", "-1");
        res.setContentType("text/html");
        res.setContentLength(responseStr.length());

        ServletOutputStream out = null;

        // Send actual response - this is an html page that will close the iframe and pass on the data to the main application using javascript
        // at the client.
        try{

            out = res.getOutputStream();
            log("Got output stream");

            out.print(responseStr);
            out.flush();

            log("Servlet Response sent");

        }catch (IOException e) {
            log("Unable to get output stream.",e);
        } finally {
            if (null != out ) {
                try{
                    out.close();
                }catch (IOException ex) {
                    log("Unable to close output stream",ex);
                }
            }
        }
    }
}
