/*
 * Maps a 16-bit extension id to a named type. renegotiation_info shares one instance, and any
 * other id is named "type_" plus the id.
 */
package com.ibm.jsse2;

/** A hello extension type (RFC 4366). */
final class ExtensionType {

    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    final int id;

    final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    static ExtensionType get(int id) {
        // Other ids get a fresh object on each call, so comparing by identity matches only
        // RENEGOTIATION_INFO.
        return id == RENEGOTIATION_INFO.id ? RENEGOTIATION_INFO : new ExtensionType(id, "type_" + id);
    }

    public String toString() {
        return name;
    }
}
