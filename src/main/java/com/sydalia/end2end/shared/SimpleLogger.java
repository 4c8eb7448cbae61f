package com.sydalia.end2end.shared;

/**
 * The logger that shared components write through, at the levels they use.
 */
public interface SimpleLogger
{
	/** Logs a configuration message, with its message id and parameters. */
	void config(String msgID, String alternateText, Object[] params);

	void config(String msgTxt);

	void fine(String msgTxt);

	void finest(String msgTxt);

	/** Logs an error, with its message id and parameters. */
	void severe(String msgID, String alternateText, Object[] params);

	void severe(Throwable ex);

	/** Logs a warning, with its message id and parameters. */
	void warning(String msgID, String alternateText, Object[] params);
}
