/*
 * One static instance holds the requests in flight in a list guarded by its lock; remove drops
 * only the first entry equal to the argument.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;
import java.util.List;

/** The requests in flight. */
class ResourceCache {

    static final ResourceCache instance = new ResourceCache();

    private final List<ResourceRequest> requests = new ArrayList<ResourceRequest>();

    synchronized void add(ResourceRequest request) {
        requests.add(request);
    }

    synchronized void remove(ResourceRequest request) {
        requests.remove(request);
    }
}
