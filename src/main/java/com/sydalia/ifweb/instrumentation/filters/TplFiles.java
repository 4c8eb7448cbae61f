package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.IOException;

/**
 * Provides the text of the script templates ClientS1.tpl, ClientS2.tpl or
 * ClientS1_dynamic.tpl, ClientS2_dynamic.tpl depending on readDynamicTpls.
 * 
 */
public class TplFiles {

	/** First part of script text file */
	public static final String FIRST_SCRIPT_TPL = "ClientS1.tpl";

	/** Second part of script text file */
	public static final String SECOND_SCRIPT_TPL = "ClientS2.tpl";
	public static final String FIRST_SCRIPT_DYNAMIC_TPL = "ClientS1_dynamic.tpl";
	public static final String SECOND_SCRIPT_DYNAMIC_TPL = "ClientS2_dynamic.tpl";

	/**
	 * Returns the first script template. If readDynamicTpls is true, the
	 * dynamic template is read instead of the regular one.
	 * 
	 * @param rootPath
	 *            Path prefix of the template files.
	 * @param readDynamicTpls
	 *            Flag that indicates which template (dynamic or non-dynamic) to
	 *            obtain.
	 * @param log
	 *            Logger for read errors.
	 * @return String, that will be used as tpl for script, or null if the file
	 *         cannot be read
	 */
	public static String getFirstTpl(String rootPath, boolean readDynamicTpls,
			FilterLogger log) {
		// rootPath is joined to the name with no separator added, so it must end with one:
		// "/opt/tpl/" gives "/opt/tpl/ClientS1_dynamic.tpl", but "/opt/tpl" gives
		// "/opt/tplClientS1_dynamic.tpl".
		if (readDynamicTpls)
			return TplFiles.readTplFile(rootPath + FIRST_SCRIPT_DYNAMIC_TPL,
					log);
		else
			return TplFiles.readTplFile(rootPath + FIRST_SCRIPT_TPL, log);
	}

	/**
	 * Returns the second script template. If readDynamicTpls is true, the
	 * dynamic template is read instead of the regular one.
	 * 
	 * @param rootPath
	 *            Path prefix of the template files.
	 * @param readDynamicTpls
	 *            Flag that indicates which template (dynamic or non-dynamic) to
	 *            obtain.
	 * @param log
	 *            Logger for read errors.
	 * @return String, that will be used as tpl for script, or null if the file
	 *         cannot be read
	 */
	public static String getSecondTpl(String rootPath, boolean readDynamicTpls,
			FilterLogger log) {
		String res = null;
		if (readDynamicTpls)
			res = TplFiles.readTplFile(rootPath + SECOND_SCRIPT_DYNAMIC_TPL,
					log);
		else
			res = TplFiles.readTplFile(rootPath + SECOND_SCRIPT_TPL, log);
		return res;
	}

	/**
	 * Returns null rather than throwing for a missing, unreadable or failing file, so callers must
	 * check for null.
	 */
	private static String readTplFile(String fileName, FilterLogger log) {
		File tplFile = new File(fileName);

		// Existence is tested before readability so the log tells a missing file apart from a
		// permission problem.
		if (!(tplFile.exists())) {
			log.error("init", "TplFiles", "File: " + fileName
					+ " does not exists", "-1");
			return null;
		}
		if (!tplFile.canRead()) {
			log.error("init", "TplFiles", "File: " + fileName
					+ " does not have read permission to read", "-1");
			return null;
		}
		String tplText = null;
		try {
			// Passing both checks does not guarantee the read succeeds, so an IOException is still
			// logged and turned into null.
			tplText = Utils.readFileToString(tplFile.getAbsolutePath());
		} catch (IOException ex) {
			log.error("init", "TplFiles", "Unable to read '" + fileName
					+ "':", "-1", ex);
			return null;
		}
		return tplText;
	}

}
