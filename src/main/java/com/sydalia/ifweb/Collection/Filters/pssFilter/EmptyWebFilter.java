package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter that performs no action, for testing. It only passes the request
 * down the filter chain and logs any exception thrown there before passing it on.
 */
public class EmptyWebFilter implements Filter
{

    /**
	 * {@inheritDoc}
	 */
    public void init(FilterConfig fc) throws ServletException
    {
    }
    
    /**
	 * {@inheritDoc}
	 */
    public void destroy()
    {
    }
     

	/**
	 * {@inheritDoc}
	 */
	public void doFilter(ServletRequest req, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException
	{    
		// Prints to standard output on every request.
		System.out.println(new Date().toString() + " This is the EmptyWebFilter.");
		
		try
		{
			filterChain.doFilter(req, response);
		} 
		catch(Throwable e)
		{
			System.out.println(new Date().toString() + " This is the EmptyWebFilter. got exception " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

}
