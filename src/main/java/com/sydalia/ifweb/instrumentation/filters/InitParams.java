package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;

import javax.servlet.FilterConfig;

/**
 * Resolves PssI3Root, PssInstanceName and PssInstanceID once at filter init. m_i3Root and
 * m_instanceIdStr may still be null until validate() runs.
 */
public class InitParams
{
    private String m_i3Root       = null;
    private String m_instanceName = null;
    private String m_instanceIdStr = null;

    private String m_filterName = null; //this is for logging.

    public InitParams(FilterConfig filterConfig)
    {
    	m_filterName = filterConfig.getFilterName();
    	// A null filter name becomes "", so log messages never start with "null".
    	if (m_filterName == null) m_filterName = "";

        // system properties are tried first, then the filter init-params.
        String msg = null;
        String sysProperty  = null;
        String initParam = null;


        // The positions here must match the values[] reads below.
        String[] parameterNames = new String[]{"PssI3Root", "PssInstanceName",
                "PssInstanceID"
        };
        String[] values = new String[3];

        // setting the table
        for ( int i =0; i < parameterNames.length; i++)
        {
            String paramName = parameterNames[i];

            try
            {
                sysProperty  = System.getProperty(paramName);

                // An empty system property counts as unset. The init-param is tried only in that
                // case.
                if (sysProperty != null && sysProperty.length() > 0)
                {
                    msg = new StringBuffer(m_filterName).append(": got sysProperty ").append(paramName).append("=").append(sysProperty).toString();
                    FilterLogger.printOut(msg);
                    values[i] = sysProperty;
                }

                // otherwise try the filter init-param
                else
                {
                    initParam = filterConfig.getInitParameter(paramName);

                    if (initParam != null && initParam.length() > 0)
                    {
                        msg = new StringBuffer(m_filterName).append(": got parameter ").append(paramName).append("=").append(initParam).toString();
                        FilterLogger.printOut(msg);
                        values[i] = initParam;
                    }
                }
            }

            catch (Exception e)
            {
                // A failure for one name is logged and skipped, and values[i] stays null.
                FilterLogger.printOut(new StringBuffer().append(m_filterName).append(": Unable to get Property ").append(paramName).toString(), e);
                //  We only want to continue to look for value!  Because it would not be an unexpected case if we don't find the value here.
            }
        }

        /*
         * assuming: order enforced by above.
         * 1) PssI3Root
         * 2) PssInstanceName
         * 3) PssInstanceID
         */
        m_i3Root = values[0];
        m_instanceName = values[1];
        m_instanceIdStr = values[2];

        // The instance name doubles as the id when no id was given. The path-based fallback is
        // tried only after this.
        if (m_instanceIdStr == null && m_instanceName != null)
        {
        	m_instanceIdStr = m_instanceName;
        }

        // here try to acquire 1) PssI3Root (if not already) and 2) PssInstanceID from the Filter Path.
        if (m_i3Root == null)
        {
            // Falls back to the jar path only when neither source gave a value.
            m_i3Root = Utils.getI3RootFromFilterPath(InstanceContext.jarPath);
        }

        if (m_instanceIdStr == null)
        {
            m_instanceIdStr = Utils.getInstanceIdFromFilterPath(InstanceContext.jarPath);
        }

        if (m_instanceName == null)
        {
            // Because of this default, getValidInstanceName never throws for a missing name.
            m_instanceName = "N/A"; //not required.
        }
    }

    /**
     * Fields are checked in this order, and the first failure throws. Later fields keep their
     * unvalidated values.
     */
    public void validate() throws InitWarningException, IllegalArgumentException
    {
        m_instanceName	= getValidInstanceName(m_instanceName);
        m_instanceIdStr	= getValidInstanceId(m_instanceIdStr);
        m_i3Root  		= getValidI3Dir(m_i3Root);
    }

    /**
     * Returns the instance Id if specified and valid, or throws an exception.
     */
    private static String getValidInstanceId(String instanceIdStr)
        throws IllegalArgumentException
    {
        if (instanceIdStr == null || "".equals(instanceIdStr.trim()))
        {
            throw new IllegalArgumentException("Failed to retrieve '" +
                "PssInstanceID" + ". Must specify a valid '" +
                 "PssInstanceID" + "' init-param in the application web.xml file.");
        }
        return instanceIdStr;
    }

    /**
     * Returns the instance Name if specified and valid, or throws an exception.
     */
    private static String getValidInstanceName(String instanceName)
    throws IllegalArgumentException
    {
	    if (instanceName == null || "".equals(instanceName.trim()))
	    {
	        throw new IllegalArgumentException("Failed to retrieve '" + "PssInstanceName" + ". Must specify a valid '" +
	        		"PssInstanceName" + "' init-param in the application web.xml file.");
	    }
	    return instanceName;
    }

    /**
     * Returns the I3 directory name if specified and valid, or throws an exception.
     */
    private static String getValidI3Dir(String i3Root)
        throws IllegalArgumentException, InitWarningException
    {
        if (i3Root == null)
        {
            throw new IllegalArgumentException("Failed to retrieve '" + "PssI3Root" + ". Must specify an '" +
                 "PssI3Root" + "' init-param in the application web.xml file.");
        }

        // The trimmed path is returned absolute with a trailing separator, so file names can be
        // appended directly.
        File f = new File(i3Root.trim());
        if (!f.exists() || !f.isDirectory())
        {
            throw new IllegalArgumentException("The directory specified as '" + "PssI3Root" + "' does not exist or is not a directory.");
        }

        // An unreadable directory is only a warning, unlike a missing one. m_i3Root is then not
        // replaced.
        if (! f.canRead())
        {
            throw new InitWarningException("The directory specified as '" + "PssI3Root" + "' does not have read permission to read.");
        }

        // Add a file separator to make appending other path easier
        return new StringBuffer(f.getAbsolutePath()).append(File.separator).toString();
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer().
            append("PssI3Root").append("=").append(m_i3Root).append(", ").
            append("PssInstanceName").append("=").append(m_instanceName).append(", ").
            append("PssInstanceID").append("=").append(m_instanceIdStr);

        return buf.toString();
    }

    public String getFilterName()
    {
    	return m_filterName;
    }

    public String getI3Root()
    {
        return m_i3Root;
    }

    public String getInstanceName()
    {
        return m_instanceName;
    }

    public String getInstanceIdStr()
    {
        return m_instanceIdStr;
    }
}
