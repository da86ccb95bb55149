package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

final class SessionImpl implements SSLSession {

    final static SessionImpl NULL_SESSION = new SessionImpl();

    private static final byte nullCompression = (byte) 0x00;

    private final ProtocolVersion version;

    private final OpaqueBytes sessionId;

    private X509Certificate[] peerCertificates;

    private byte compressionMethod;

    private final CipherSuite cipherSuite;

    private byte[] masterSecret;

    private final long creationTime;

    private long lastAccessedTime;

    private final String peerHost;

    private final int peerPort;

    private SessionCache context;

    private int sessionNumber;

    private boolean clientAuthenticated;

    private boolean invalidated;

    private X509Certificate[] localCertificates;

    private static int sessionCounter = 0;

    private static boolean randomEnabled = true;

    private static final Debug log =
        Debug.getInstance(decodeString(""));

    private Hashtable values;

    private SessionImpl() {
        this(ProtocolVersion.VERSION_INVALID,
             CipherSuite.NULL_SUITE,
             new OpaqueBytes(false, null),
             null,
             -1);
    }

    SessionImpl(ProtocolVersion version,
                CipherSuite suite,
                SecureRandom random,
                String peerHost,
                int peerPort) {
        this(version,
             suite,
             new OpaqueBytes(randomEnabled, random),
             peerHost,
             peerPort);
    }

    SessionImpl(ProtocolVersion version,
                CipherSuite suite,
                OpaqueBytes sessionId,
                String peerHost,
                int peerPort) {
        values = new Hashtable();
        creationTime = System.currentTimeMillis();
        lastAccessedTime = 0;
        this.version = version;
        this.sessionId = sessionId;
        this.peerCertificates = null;
        this.compressionMethod = nullCompression;
        this.cipherSuite = suite;
        this.masterSecret = null;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.sessionNumber = ++sessionCounter;
        if ((log != null)
            && Debug.isOn(decodeString("")))
        {
            System.out.println(
                decodeString("") + this);
        }
    }

    void setMasterSecret(byte[] masterSecret) {
        if (this.masterSecret == null) {
            this.masterSecret = masterSecret;
        }
    }

    byte[] getMasterSecret() {
        return (masterSecret);
    }

    void setPeerCertificates(X509Certificate[] peerCertificates) {
        if (this.peerCertificates == null) {
            this.peerCertificates = peerCertificates;
        }
    }

    void setLocalCertificates(X509Certificate[] localCertificates) {
        this.localCertificates = localCertificates;
    }

    boolean isResumable() {
        return (sessionId != null)
            && (sessionId.length() != 0)
            && (!invalidated);
    }

    public byte[] getId() {
        return sessionId.copyBytes();
    }

    boolean isClientAuthenticated() {
        return clientAuthenticated;
    }

    void setClientAuthenticated(boolean clientAuthenticated) {
        this.clientAuthenticated = clientAuthenticated;
    }

    public SSLSessionContext getSessionContext() {
        SecurityManager sm;
        if ((sm = System.getSecurityManager()) != null) {
            sm.checkPermission(new SSLPermission(
                decodeString("\u0002\u000f\u004e\u001e\u0003\u0029\u0039\u005f\u003e\u0023\u000c\u0005\u0054\u000e\u003f\u000b\u001e\u005f\u0035\u0024")));
        }
        return (context);
    }

    OpaqueBytes getSessionId() {
        return sessionId;
    }

    CipherSuite getCipherSuiteInfo() {
        return cipherSuite;
    }

    public String getCipherSuite() {
        return getCipherSuiteInfo().name;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    public String getProtocol() {
        return getVersion().name;
    }

    byte getCompressionMethod() {
        return compressionMethod;
    }

    public int sessionIdHash() {
        return (sessionId.hashCode());
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return (true);
        }
        if (obj instanceof SessionImpl) {
            SessionImpl s = (SessionImpl) obj;
            return ((sessionId != null)
                 && sessionId.equals(s.getSessionId()));
        }
        return (false);
    }

    public Certificate[]
    getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            throw (new SSLPeerUnverifiedException(decodeString("")));
        }
        return ((Certificate[]) peerCertificates.clone());
    }

    public Certificate[]
    getLocalCertificates() {
        return (localCertificates == null ? null :
                (Certificate[]) localCertificates.clone());
    }

    public javax.security.cert.X509Certificate[]
    getPeerCertificateChain() throws SSLPeerUnverifiedException {
        int x;
        javax.security.cert.X509Certificate arr[];

        if (peerCertificates == null) {
            throw (new SSLPeerUnverifiedException(
                decodeString("")));
        }

        arr = new javax.security.cert.X509Certificate[peerCertificates.length];
        for (x = 0; x < peerCertificates.length; x++) {
            try {
                arr[x] = javax.security.cert.X509Certificate.getInstance(
                             peerCertificates[x].getEncoded());
            } catch (CertificateEncodingException e) {
                throw (new SSLPeerUnverifiedException(e.getMessage()));
            } catch (CertificateException e) {
                 throw (new SSLPeerUnverifiedException(e.getMessage()));
            }
        }
        return (arr);
    }

    public X509Certificate[]
    getPeerX509Certificates() throws SSLPeerUnverifiedException {
        if (peerCertificates != null) {
            return peerCertificates.clone();
        } else
            throw (new SSLPeerUnverifiedException(decodeString("")));
    }

    public java.security.Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return getPeerX509Certificates()[0].getSubjectX500Principal();
    }

    public java.security.Principal getLocalPrincipal() {
        return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    public boolean isValid() {
        return !invalidated && isResumable();
    }

    public int getPacketBufferSize() {
        return 5 + 16384 + 256 + 20;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }

    public long getCreationTime() {
        return (creationTime);
    }

    public long getLastAccessedTime() {
        return ((lastAccessedTime != 0) ? lastAccessedTime : creationTime);
    }

    void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    public InetAddress getPeerInetAddress() {
        InetAddress result;
        try {
            result = InetAddress.getByName(peerHost);
        } catch (UnknownHostException e) {
            result = null;
        }
        return result;
    }

    public String getPeerHost() {
        return (peerHost);
    }

    public int getPeerPort() {
        return (peerPort);
    }

    void setContext(SessionCache cache) {
        if (context == null) {
            context = cache;
        }
    }

    public synchronized void invalidate() {
        if (this == NULL_SESSION) {
            return;
        }
        invalidated = true;
        if ((log != null)
            && Debug.isOn(decodeString("")))
        {
            System.out.println(
                decodeString("") + this);
        }
        if (context != null) {
            context.removeSession(sessionId);
            context = null;
        }
    }

    public void putValue(String key, Object value) {
        if ((key == null) || (value == null)) {
            throw new IllegalArgumentException(decodeString(""));
        }

        ContextKey ctxKey = new ContextKey(key);
        Object oldValue = values.put(ctxKey, value);
        if (oldValue instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event =
                new SSLSessionBindingEvent(this, key);
            ((SSLSessionBindingListener)oldValue).valueUnbound(event);
        }
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event =
                new SSLSessionBindingEvent(this, key);
            ((SSLSessionBindingListener)value).valueBound(event);
        }
    }

    public Object getValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        ContextKey ctxKey = new ContextKey(key);
        return values.get(ctxKey);
    }

    public void removeValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        ContextKey ctxKey = new ContextKey(key);
        Object oldValue = values.remove(ctxKey);
        if (oldValue instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event =
                new SSLSessionBindingEvent(this, key);
            ((SSLSessionBindingListener)oldValue).valueUnbound(event);
        }
    }

    public String[] getValueNames() {
        Vector v = new Vector();
        ContextKey key;
        Object currentContext = ContextKey.currentContext();
        Enumeration e = values.keys();

        while (e.hasMoreElements()) {
            key = (ContextKey)e.nextElement();

            if (currentContext.equals(key.getContext())) {
                v.addElement(key.getKey());
            }
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public String toString() {
        return decodeString("") + sessionNumber
               + decodeString("") + getCipherSuite()
               + "";
    }

    public void finalize() {
        String[] names = getValueNames();

        for (int i = 0; i < names.length; i++)
        {
            removeValue(names[i]);
        }
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(String string) {
        char[] charArray = string.toCharArray();
        int length = charArray.length;
        int i = 0;
        while (i < length) {
            charArray[i] ^= i % 5 == 0 ? 101 : i % 5 == 1 ? 106 : i % 5 == 2 ? 58 : i % 5 == 3 ? 77 : 80;
            ++i;
        }
        return new String(charArray);
    }
}
