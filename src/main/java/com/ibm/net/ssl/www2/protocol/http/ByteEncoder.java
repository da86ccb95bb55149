/*
 * Wraps the basic encoder of java.util.Base64, whose alphabet uses '+' and '/' and which pads with
 * '='.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.Base64;

/** Base64 without line breaks. */
class ByteEncoder {

    String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
