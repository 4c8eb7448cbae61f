package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import com.sydalia.ifweb.Shared.BaseConstants;

/**
 * The proxy of the collection filter, for web.xml: loads I4WebJ2eeFilter from the installed
 * instance.
 */
public class CollectionProxyFilter extends BaseProxyFilter {

    public CollectionProxyFilter() {
        super("com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebJ2eeFilter", BaseConstants.SERVER_SIDE_FILTER_NAMMING);
    }
}
