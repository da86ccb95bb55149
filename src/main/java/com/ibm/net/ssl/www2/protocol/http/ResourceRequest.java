package com.ibm.net.ssl.www2.protocol.http;

/** A request in flight: its resource and content type. */
class ResourceRequest {

    final String label;

    final String type;

    ResourceRequest(String label, String type) {
        this.label = label;
        this.type = type;
    }
}
