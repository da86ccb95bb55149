package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache implements SSLSessionContext {

    private Hashtable sessionsById;
    private Hashtable sessionsByHost;
    private int maxSize;
    private long timeoutMillis;
    private static final Debug log =
        Debug.getInstance(decodeString(""));

    SessionCache() {
        sessionsById = new Hashtable();
        sessionsByHost = new Hashtable();
        maxSize = getDefaultCacheSize();
        timeoutMillis = (long) 1000 * 60 * 60 * 24;
    }

    public SSLSession getSession(byte[] sessionId) {
        return removeIfExpired((SSLSession) sessionsById.get(
            new OpaqueBytes(sessionId)));
    }

    public Enumeration getIds() {
        Vector v = new Vector(sessionsById.size());

        for (Enumeration e = sessionsById.keys(); e.hasMoreElements(); ) {
            OpaqueBytes sessionId = (OpaqueBytes) e.nextElement();
            SSLSession s = (SSLSession) sessionsById.get(sessionId);
            if (! isExpired(s)) {
                v.addElement(sessionId.copyBytes());
            }
        }
        return (v.elements());
    }

    public void setSessionTimeout(int seconds)
            throws IllegalArgumentException {
        if (seconds < 0) {
            throw (new IllegalArgumentException());
        }
        timeoutMillis = (long) seconds * 1000;
        if ((log != null)
            && Debug.isOn(decodeString(""))) {
            System.out.println(
                decodeString("")
                + seconds + decodeString(""));
        }
    }

    public int getSessionTimeout() {
        return ((int) (timeoutMillis / 1000));
    }

    public void setSessionCacheSize(int size)
            throws IllegalArgumentException {
        if (size < 0) {
            throw (new IllegalArgumentException());
        }
        maxSize = size;
        if ((log != null)
            && Debug.isOn(decodeString(""))) {
            System.out.println(
                decodeString("") + maxSize);
        }
        if ((maxSize != 0) && (sessionsById.size() > maxSize)) {
           evictSessions(maxSize);
        }
    }

    public int getSessionCacheSize() {
        return (maxSize);
    }

    SessionImpl findSession(byte[] sessionId) {
        return ((SessionImpl) getSession(sessionId));
    }

    SessionImpl findSessionByHost(String peerHost, int peerPort) {
        return ((SessionImpl) removeIfExpired((SSLSession)
            sessionsByHost.get(hostKey(peerHost, peerPort))));
    }

    private String hostKey(String peerHost, int peerPort) {
        return (peerHost + ":" + String.valueOf(peerPort))
                                                            .toLowerCase();
    }

    void addSession(SessionImpl session) {
        if ((maxSize != 0) && (sessionsById.size() >= maxSize)) {
            evictSessions(maxSize - 1);
        }
        sessionsById.put(session.getSessionId(), session);
        sessionsByHost.put(hostKey(session.getPeerHost(),
            session.getPeerPort()), session);
        session.setContext(this);
    }

    // Invalidates expired or least recently used sessions until at most maxSize remain.
    private synchronized void evictSessions(int maxSize) {
        int numSessions = sessionsById.size();
        int outdatedCount;
        SessionImpl oldest, nth;

        if (maxSize < 0) {
            return;
        }

        while (numSessions > maxSize) {
            oldest = null;
            outdatedCount = 0;

            if ((log != null)
               && Debug.isOn(decodeString(
                   ""))) {
                System.out.println(
                    decodeString("") + this.maxSize);
            }

            for (Enumeration e = sessionsById.elements();
                    e.hasMoreElements(); ) {
                try {
                    nth = (SessionImpl) e.nextElement();
                } catch (NoSuchElementException ex) {
                    break;
                }
                if (isExpired(nth)) {
                    oldest = nth;
                    // an expired session goes whatever the count
                    outdatedCount = numSessions;
                    break;
                } else if (oldest == null ||
                        nth.getLastAccessedTime() <
                        oldest.getLastAccessedTime()) {
                    oldest = nth;
                }
                outdatedCount++;
            }

            if (oldest != null && outdatedCount > maxSize) {
                if ((log != null)
                   && Debug.isOn(decodeString(
                       ""))) {
                   System.out.println(
                       decodeString("") +
                       oldest);
                }
                oldest.invalidate();
                outdatedCount--;
            }
            numSessions = outdatedCount;
        }
    }

    void removeSession(OpaqueBytes sessionId) {
        SessionImpl session = (SessionImpl) sessionsById.get(sessionId);
        sessionsById.remove(sessionId);
        sessionsByHost.remove(hostKey(session.getPeerHost(),
            session.getPeerPort()), session);
    }

    private int getDefaultCacheSize() {
        int sz = 0;

        try {
            String szString = (String) AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            return (System.getProperty(
                                decodePropertyName("\u001a\u0064\u0031\u000f\u006d\u005e\u006b\"\u001a\u003b\u0003\u0076\u002b\u0040\u0066\u0015\u0076\u0034\u0007\u007a\u001e\u0046\u0026\r\u007d\u0015\u0056\u002e\u0014\u0070")));
                        }

                        // Decodes an obfuscated string constant with a repeating five-value XOR key.
                        private String decodePropertyName(String string) {
                            char[] charArray = string.toCharArray();
                            int length = charArray.length;
                            int i = 0;
                            while (i < length) {
                                charArray[i] ^= i % 5 == 0 ? 112 : i % 5 == 1 ? 5 : i % 5 == 2 ? 71 : i % 5 == 3 ? 110 : 21;
                                ++i;
                            }
                            return new String(charArray);
                        }
                    });
            sz = ((szString != null) ? Integer.valueOf(szString).intValue()
                                     : 100);
        } catch (Exception e) {
        }
        return (sz > 0 ? sz : 0);
    }

    SSLSession removeIfExpired(SSLSession session) {
        if (isExpired(session)) {
             session.invalidate();
             return null;
        } else {
             return session;
        }
    }

    boolean isExpired(SSLSession session) {
        if (timeoutMillis == 0) {
            return false;
        }

        if (session != null &&
               session.getCreationTime() + timeoutMillis <=
               System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(String string) {
        char[] charArray = string.toCharArray();
        int length = charArray.length;
        int i = 0;
        while (i < length) {
            charArray[i] ^= i % 5 == 0 ? 91 : i % 5 == 1 ? 77 : i % 5 == 2 ? 42 : i % 5 == 3 ? 16 : 54;
            ++i;
        }
        return new String(charArray);
    }
}
