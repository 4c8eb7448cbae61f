/*
 * Loads the filter's configuration at startup and answers per-request questions from it. The
 * handler is built from the XML file through reflection, and any Throwable there makes it fall
 * back to the ini file. Its flags are then copied once into final fields. The full constructor
 * also reads two template strings and builds per-encoding byte sets and compressed script blocks,
 * plus prolog variants when a prolog string is configured; both constructors read the two js
 * files. At request time, shouldProcessRequest runs URL matching, a nested-call guard, user-agent
 * settings and IP inclusion in that order, and the byte-set getters pick the prolog variant only
 * when not parsing and it exists.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class InstanceStartSettings implements IByteSetProvider
{
  private final FilterLogger m_log;
  private final String m_configurationPath;
  /**
   * Path of the configuration file actually read; it is replaced by the ini path when the XML
   * handler fails to load.
   */
  private String m_configurationFile;
  private IConfXml m_confXml;
  
  /**
   * These values are read once from the configuration handler in either constructor and never
   * change afterwards.
   */
  final boolean         m_filterEnabled;
  final boolean         m_enableJsInstrumentation;
  final boolean         m_canHandleJsFiles;
  final boolean         m_strictServletApi;
  final boolean         m_instNoContentType;
  final Cookie          m_instanceIdCookie;
  final int             m_maxParsingBytes;
  final boolean         m_accumulateOnParsing;
  final String          m_accumulateOnParsingIgnoreFlush;
  
  /**
   * Entries follow the order of the default encoding groups, then the configured extra encodings;
   * the prolog array stays null when no prolog string is configured.
   */
  private final CharEncByteSet[]   m_charEncByteSet;
  private final CharEncByteSet[]   m_charEncByteSetWithProlog;

  private final CompBlockData m_scriptBlocks;
  private final CompBlockData m_scriptBlocksWithProlog;
  private JsFile m_firstJsFile;
  private JsFile m_secondJsFile;


  /**
   * Reads the configuration and the js files only; no template byte sets or script blocks are built.
   */
  public InstanceStartSettings( final String aConfigurationPath,
                                final ServletContext servletContext,
                                final ILogFileFactory aLogFileFactory ) throws Exception
  {
    // The path must be set before the handler is created, because the configuration file names are
    // built from it.
    m_configurationPath = aConfigurationPath;
    m_confXml = getConfigurationFileHandler( aLogFileFactory );
    m_log = m_confXml.getGlobalLog();
    
    m_filterEnabled = m_confXml.isFilterEnabled();
    m_enableJsInstrumentation = m_confXml.isJsInstrumentation();
    m_canHandleJsFiles = m_confXml.canHandleJsFiles();
    m_strictServletApi = m_confXml.isStrictServletApi();
    m_instNoContentType = m_confXml.isInstNoContentType();
    m_instanceIdCookie = Utils.getI4webCookie( m_confXml.getInstanceId() );
    m_maxParsingBytes = m_confXml.getMaxParsingBytes();
    m_accumulateOnParsing = m_confXml.getAccumulateOnParsing();
    m_accumulateOnParsingIgnoreFlush = m_confXml.getAccumulateOnParsingIgnoreFlush();
    
    // Needs m_log and m_confXml, so it runs after both are assigned.
    readJsFiles( servletContext );
    // Final fields must be assigned in every constructor; null here marks that no templates were
    // loaded.
    m_charEncByteSetWithProlog = null;
    m_charEncByteSet = null;
    m_scriptBlocksWithProlog = null;
    m_scriptBlocks = null;
    
  }

  /**
   * Reads the configuration, the template files and the js files, and builds the byte sets and script blocks.
   */
  public InstanceStartSettings( final String aConfigurationPath,
                                final ILogFileFactory aLogFileFactory, 
                                final ServletContext servletContext  ) throws Exception
  {
    m_configurationPath = aConfigurationPath;
    m_confXml = getConfigurationFileHandler( aLogFileFactory );
    m_log = m_confXml.getGlobalLog();
    
    m_filterEnabled = m_confXml.isFilterEnabled();
    m_enableJsInstrumentation = m_confXml.isJsInstrumentation();
    m_canHandleJsFiles = m_confXml.canHandleJsFiles();
    m_strictServletApi = m_confXml.isStrictServletApi();
    m_instNoContentType = m_confXml.isInstNoContentType();
    m_instanceIdCookie = Utils.getI4webCookie( m_confXml.getInstanceId() );
    m_maxParsingBytes = m_confXml.getMaxParsingBytes();
    m_accumulateOnParsing = m_confXml.getAccumulateOnParsing();
    m_accumulateOnParsingIgnoreFlush = m_confXml.getAccumulateOnParsingIgnoreFlush();
    
    String tplsDirectory = m_configurationPath + File.separator + Constants.ETC_DIR;

    boolean readDynamicTpls = m_confXml.canHandleJsFiles();
    String firstTplString = TplFiles.getFirstTpl( tplsDirectory, readDynamicTpls, m_log );
    String prologString = m_confXml.getPrologString();
    // The prolog is prepended only to the first template, e.g. prolog "P" and template "F" give
    // "PF"; a null or empty prolog gives null, which disables every prolog variant below.
    String firstTplStringWithProlog = prologString != null && !"".equals( prologString ) ? prologString + firstTplString : null;
    String secondTplString = TplFiles.getSecondTpl( tplsDirectory, readDynamicTpls, m_log );
    
    // A missing template stops construction with an exception, so no half-built settings object
    // escapes.
    if ( firstTplString == null || secondTplString == null )
    {
      throw new IllegalArgumentException( "Unable to read template files. filter stopped" );
    }

    String[] charEncs = m_confXml.getCharEncInclude();
    boolean secondScriptExpected = m_confXml.isSecondScriptExpected();
    
    // For example, 3 default groups and 2 configured encodings give size 5: the defaults fill
    // slots 0 to 2 and the configured ones fill slots 3 and 4.
    int size = DEFAULT_ENCODING_INCLUDE.length + (charEncs != null ? charEncs.length : 0);
    m_charEncByteSet = new CharEncByteSet[size];
        
    m_charEncByteSetWithProlog = ( firstTplStringWithProlog != null ) ? new CharEncByteSet[size] : null;

    int i;
    // Each default group is stored whole as its name list, with its first name translated to serve
    // as the prefix.
    for( i = 0 ; i < DEFAULT_ENCODING_INCLUDE.length; ++i )
    {
      m_charEncByteSet[i] = new CharEncByteSet( this, translateCharEncPrefix( DEFAULT_ENCODING_INCLUDE[i][0] ), DEFAULT_ENCODING_INCLUDE[i], 
          secondScriptExpected, firstTplString, secondTplString );
      
      if ( firstTplStringWithProlog != null && !"".equals( firstTplStringWithProlog ))
      {
        m_charEncByteSetWithProlog[i] = new CharEncByteSet( this, translateCharEncPrefix( DEFAULT_ENCODING_INCLUDE[i][0] ), DEFAULT_ENCODING_INCLUDE[i],
            secondScriptExpected, firstTplStringWithProlog, secondTplString );
      }
    }
    
    // i carries on from the default loop while charEncsIndex starts at 0; when charEncs is null,
    // size equals the default count, so this loop never runs and charEncs is never read.
    for( int  charEncsIndex = 0 ; i < size; ++i, ++charEncsIndex )
    {
      m_charEncByteSet[i] = new CharEncByteSet( this, translateCharEncPrefix( charEncs[charEncsIndex] ), charEncs[charEncsIndex], secondScriptExpected, firstTplString, secondTplString );
      
      if ( firstTplStringWithProlog != null && !"".equals( firstTplStringWithProlog  ))
      {
        m_charEncByteSetWithProlog[i] = new CharEncByteSet( this, translateCharEncPrefix( charEncs[charEncsIndex] ), charEncs[charEncsIndex], secondScriptExpected,
            firstTplStringWithProlog, secondTplString );
      }  
    }

    if ( m_log.isConfigEnabled() )
    {
      m_log.config( "init", "InstanceStartSettings", "Generating compressed blocks ..." );
    }
    // Built after the byte sets from the same template strings.
    m_scriptBlocks = new CompBlockData( firstTplString, secondTplString );
    m_scriptBlocksWithProlog = firstTplStringWithProlog != null ? new CompBlockData( firstTplStringWithProlog, secondTplString ) : null; 

    if ( m_log.isConfigEnabled() )
    {
      m_log.config( "init", "InstanceStartSettings", "compressed blocks: " + m_scriptBlocks.toString() );
      if ( m_scriptBlocksWithProlog != null )
      {
        m_log.config( "init", "InstanceStartSettings", "compressed blocks with prolog string: " + m_scriptBlocksWithProlog.toString() );
      }  
    }
    
    readJsFiles( servletContext );

    if ( m_log.isConfigEnabled() )
    {
      m_log.config( "init", "InstanceStartSettings", "Instance start settings read successfully." );
      m_log.config( "init", "InstanceStartSettings", "*************************************************************"  );
    }
  }
  
  /**
   * Both scripts come from a fixed subfolder of the configuration path and use the JS MIME type
   * from the configuration.
   */
  private void readJsFiles( final ServletContext servletContext )
      throws IOException {
    // Called unguarded, unlike the isConfigEnabled checks in the constructor.
    m_log.config( "init", "InstanceStartSettings", "Reading first js file content ..."  );
    String scriptsDirectory = m_configurationPath + File.separator + "veritas_i4t_agents" + File.separator;
    m_firstJsFile = new JsFile( scriptsDirectory + "pssift_s1.js", servletContext, m_confXml.getJsMimeType());
    m_log.config( "init", "InstanceStartSettings", "Reading second js file content ..."  );
    m_secondJsFile = new JsFile( scriptsDirectory + "pssift_s2.js", servletContext, m_confXml.getJsMimeType());
  }

  /**
   * Catching Throwable covers a missing class, an instantiation failure and an XML read error
   * alike; exceptions from the ini read itself propagate to the constructor.
   */
  private IConfXml getConfigurationFileHandler( final ILogFileFactory aLogFileFactory ) throws Exception
  {
    IConfXml confXml = null;
    m_configurationFile = getXmlConfigurationFile();
    try
    {
      confXml = getXmlConfigurationFileHandler( m_configurationFile, aLogFileFactory );
    }
    catch( Throwable e )
    {
      ErrorDB.warn( "Warning: not using xml configuration file becuase of error, retrying with ini configuration file.", e );
      FilterLogger.printOut( "Using ini configuration file." );
      confXml = new ConfIni();
      m_configurationFile = getIniConfigurationFile();
      confXml.readXml( m_configurationFile, aLogFileFactory );
    }

    return confXml;
  }
  
  private static IConfXml getXmlConfigurationFileHandler( String xmlFile, final ILogFileFactory aLogFileFactory ) throws Exception
  {
    IConfXml confXml = null;
    // The XML handler is loaded by name at run time, so a failure here is caught by the caller and
    // triggers the ini fallback.
    Class confXmlClass = Class.forName( "com.sydalia.ifweb.instrumentation.filters.ConfXml" );
    Object o = confXmlClass.newInstance();
    confXml = (IConfXml)o;
    FilterLogger.printOut( "Created configuration file handler using class loader." );

    confXml.readXml( xmlFile, aLogFileFactory );
    return confXml;
  }

  private String getXmlConfigurationFile()
  {
    // The file name is appended directly to Constants.ETC_DIR, with no separator added between
    // them.
    return m_configurationPath + File.separator + Constants.ETC_DIR + "Instrument.xml";
  }
  
  private String getIniConfigurationFile()
  {
    return m_configurationPath + File.separator + Constants.ETC_DIR + Constants.INSTRUMENT_INI_FILE_NAME;
  }

  public JsFile getFirstJsFile()
  {
    return m_firstJsFile;
  }
  
  public JsFile getSecondJsFile()
  {
    return m_secondJsFile;
  }

  public FilterLogger getGlobalLog()
  {
    return m_log;
  }

  /**
   * Returns true if one of the default encoding name sets contains the given charset.
   */
  public static boolean isCharEncInDefault( final String charset )
  {
    for( int i = 0 ; i < DEFAULT_ENCODING_INCLUDE.length ; ++i )
    {
      if ( Utils.doesStringArrayContainsStr( charset, DEFAULT_ENCODING_INCLUDE[i]))
      {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Returns null for each rejected request; otherwise it returns the URL match's context with the
   * user-agent settings attached.
   */
  public RequestContext shouldProcessRequest( final HttpServletRequest hreq, 
                                              final String uri )
  {
    RequestContext reqContext = m_confXml.shouldProcessUrl( uri, hreq );
    if ( reqContext == null )
    {
      if ( m_log.isFinestEnabled() )
      {
        m_log.finest( "logic", "InstanceStartSettings", "ignoring url: " + uri );
      }
      return null;
    }
    
    // nested calls check - a request already marked as processed is ignored
    if ( hreq.getAttribute( "J2EEINSTRFILTER_NESTED" ) != null )
    {
      if ( m_log.isFinestEnabled() )
      {
        m_log.finest( "logic", "InstanceStartSettings", "---> Nested call - ignoring url: " + uri );
      }
      return null;
    }
    // The mark is set before the user-agent and IP checks, so a request rejected by those checks
    // is still marked.
    hreq.setAttribute( "J2EEINSTRFILTER_NESTED", "true" );

    RequestSettings currSettings = m_confXml.getSettingsForUserAgent( hreq );

    // A request is dropped when no settings match or when those settings enable neither the filter
    // nor a private log.
    if ( currSettings == null || ( !currSettings.m_enableFilter && !currSettings.m_usePrivateLog ) )
    {
      return null;
    }
    
    // found a matching config object - use custom logger / ip configuration
    FilterLogger log = currSettings.getLogger();

    // Rejection is logged through the per-request logger rather than the global one.
    if ( !m_confXml.isIPIncluded( hreq ))
    {
      if ( log.isFinestEnabled() )
      {
        log.finest( "logic", "InstanceStartSettings",
            "ignoring ip: " + hreq.getRemoteAddr() + ", for uri='" + uri + "'");
      }
      return null;
    }
    
    reqContext.setRequestSettings( currSettings );
    return reqContext;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append( "Filter start settings read from: '" ).append( m_configurationPath ).append( "'" ).append( Constants.NEW_LINE_STR );
    buf.append( "The following settings has been read by the filter: " ).append( Constants.NEW_LINE_STR );
    buf.append( m_confXml.toString() );
    buf.append( Constants.NEW_LINE_STR );
    return buf.toString();
  }
  
  public String getConfXmlFileAsString()
  {
    // Initial buffer capacity only; the writer grows as the handler prints.
    StringWriter sw = new StringWriter( 2048 );
    m_confXml.createAndPrintXml( sw );
    return sw.toString();
  }
  
  public CharEncByteSet getCharEncByteSet( final String charEncName, final boolean parsing )
  {
    // Parsing callers always get the plain set; non-parsing callers get the prolog set when one
    // was built.
    if ( !parsing && m_charEncByteSetWithProlog != null )
    {
      return getCharEncByteSet( charEncName, m_charEncByteSetWithProlog ); 
    }
    else
    {
      return getCharEncByteSet( charEncName, m_charEncByteSet );
    }
  }
    
  /**
   * The name is upper-cased and matched against each entry's prefixes; the first match wins, so
   * default groups take precedence over configured encodings, and null means no entry matched.
   */
  private static CharEncByteSet getCharEncByteSet( final String charEncName, final CharEncByteSet[] charEncByteSet )
  {
    String upperCharEncName = charEncName.toUpperCase();
    
    for( int i = 0; i < charEncByteSet.length; ++i )
    {
      if ( Utils.doesStringArrayContainsStrPrefix( upperCharEncName, charEncByteSet[i].m_charEncNamesPrefix ))
      {
        return charEncByteSet[i];
      }
    }
    return null;
  }
  
  /**
   * Only an exact match on the first column is translated; any other prefix is returned unchanged.
   */
  public static String translateCharEncPrefix( final String prefix )
  {
    for( int i = 0 ; i < ENCODING_PREFIX_TRANSLATION.length ; ++i )
    {
      if ( prefix.equals( ENCODING_PREFIX_TRANSLATION[i][0]))
      {
        return ENCODING_PREFIX_TRANSLATION[i][1];
      }
    }
    
    // no translation
    return prefix;
  }
  
  public CompBlockData getScriptBlocksByteSet( final boolean parsing )
  {
    // Same choice as getCharEncByteSet: the prolog blocks are used only when not parsing and they
    // exist.
    if ( !parsing && m_scriptBlocksWithProlog != null )
    {
      return m_scriptBlocksWithProlog;
    }
    return m_scriptBlocks;
  }

  public boolean isAuthorizedIp( final String ipStr )
  {
    // A null list means no restriction, so every address is accepted.
    long[] authorizedIps = m_confXml.getAuthorizedIps();
    
    if ( authorizedIps == null )
    {
      return true;
    }
    
    // The address is converted to a long and compared for exact equality, so only single
    // addresses, not ranges, are matched.
    long ip = Utils.convertIPStrToLong( ipStr );
    
    for( int i = 0 ; i < authorizedIps.length ; ++i )
    {
      if ( ip == authorizedIps[i] )
      {
        return true;
      }
    }
    return false;
  }
 
  public String getConfigurationFile()
  {
    return m_configurationFile;
  }

  public IConfXml getConfXml()
  {
    return m_confXml;
  }
}
