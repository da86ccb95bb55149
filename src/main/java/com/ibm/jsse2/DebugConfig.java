package com.ibm.jsse2;

/**
 * Whether the first byte of each application record is sent in a record of
 * its own on CBC suites (the 1/n-1 split), unless jsse.enableCBCProtection is false.
 */
interface DebugConfig {

    boolean splitFirstRecord = !"false".equalsIgnoreCase(System.getProperty("jsse.enableCBCProtection"));
}
