package com.sydalia.ifweb.instrumentation.filters;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that the configuration accepted for instrumentation, with the settings chosen for it.
 */
public class RequestContext
{
	public final HttpServletRequest m_request;
	public final String m_requestUri;
	private boolean m_suffixSpecificInclude = false;
	private RequestSettings m_requestSettings;

	public RequestContext(HttpServletRequest request, String uri)
	{
		m_request = request;
		m_requestUri = uri;
	}

	/**
	 * Marks the request as accepted by a url-include suffix.
	 */
	public void setSuffixSpecificInclude(boolean suffixSpecificInclude)
	{
		m_suffixSpecificInclude = suffixSpecificInclude;
	}

	public boolean isSuffixSpecificIncluded()
	{
		return m_suffixSpecificInclude;
	}

	public void setRequestSettings(RequestSettings requestSettings)
	{
		m_requestSettings = requestSettings;
	}

	public RequestSettings getRequestSettings()
	{
		return m_requestSettings;
	}
}
