// Stand-in for the outside com.ibm.security.util.ObjectIdentifier: a dotted
// object identifier compared by value.
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final String id;

    public ObjectIdentifier(String id) {
        this.id = id;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && id.equals(((ObjectIdentifier) other).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
