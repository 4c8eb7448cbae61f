package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebFilterConfiguration.CollectorSettings;

/*
The sender of the filter's records to the collector.
*/
public interface ICollector
{
	/**
	 * Queues a framed record for sending.
	 * @throws Exception when the collector is not started
	 */
	void addData(byte[] data) throws Exception;

	/**
	 * The first settings start the collector; later ones replace them.
	 */
	void setNewSettings(CollectorSettings settings);

	/**
	 * Stops sending.
	 */
	void stop();

	/**
	 * @return the collector's port in use, or -1
	 */
	int getPort();

	/**
	 * @return the last connection error, or null
	 */
	String getLastError();
}
