package com.sydalia.ifweb.Collection.Filters.proxyFilter;

/**
 * The proxy of the instrumentation filter, for web.xml: loads J2eeInstrFilter from the installed
 * instance.
 */
public class InstrumentationProxyFilter extends BaseProxyFilter {

    public InstrumentationProxyFilter() {
        super("com.sydalia.ifweb.instrumentation.filters.J2eeInstrFilter",
                com.sydalia.ifweb.instrumentation.filters.Constants.FILTER_NAMMING);
    }
}
