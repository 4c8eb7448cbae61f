/*
 * Servlet with no code of its own, so it has HttpServlet's default behaviour.
 */
package com.sydalia.ifweb.instrumentation.filters;

import javax.servlet.http.HttpServlet;

public class I4WebServlet extends HttpServlet {

}
