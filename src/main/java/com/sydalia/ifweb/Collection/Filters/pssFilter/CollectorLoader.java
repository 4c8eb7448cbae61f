package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.Collector;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ICollector;

/**
 * Holds a single lazily created collector instance.
 */
public class CollectorLoader {

	/**
	 * collector instance holder
	 */
	private static ICollector collector = null;
	
	private static final String logPrefix = "[I4W J2EE server side filter]"; 
	
	/**
	 * returns the existing collector instance, or creates a new one 
	 * if it is not created yet.
	 */
	public synchronized static ICollector getCollectorInstance()
	{
		if (collector != null)
		{
			return collector;
		}
	
		// Created only on the first call while the class lock is held. Later calls return this
		// same instance until destroyCollectorInstance clears the holder.
		collector = new Collector();
		
		return collector;
	}
	
	/**
	 * performs the stop and cleanup operations on the collector.
	 */
	public static void destroyCollectorInstance()
	{
		if (collector == null)
		{
			return;
		}

		collector.stop();
		// Clearing the holder makes the next getCollectorInstance call build a fresh collector.
		collector = null; 
	}
	
}
