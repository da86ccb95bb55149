package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * DigestAuthentication: Encapsulate an HTTP digest authentication.
 */

class DigestAuthentication extends AuthenticationInfo {

    /**
     * Constant static final char returns 'D'.
     */
    static final char TYPE_CODE = 'D';

    /**
     * Constants
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Constant static String
     */
    private static final String ZERO_PADDING[] = { unscramble("\u0052\u0021\u001d\u001e\u004d\u0052\u0021\u001d"),
            unscramble("\u0052\u0021\u001d\u001e\u004d\u0052\u0021"), unscramble("\u0052\u0021\u001d\u001e\u004d\u0052"),
            unscramble("\u0052\u0021\u001d\u001e\u004d"), unscramble("\u0052\u0021\u001d\u001e"),
            unscramble("\u0052\u0021\u001d"), unscramble("\u0052\u0021"), "0" };

    /**
     * Credentials used to compute the digest.
     */
    PasswordAuthentication credentials;

    /**
     * Authentication method name, capitalized before use.
     */
    private String authMethod;

    /**
     * Shared digest state (nonces, counters, cached values).
     */
    DigestState state;

    /**
     * Constructor
     * 
     * @param prot
     * @param url
     * @param realm
     * @param authMethod
     * @param pw
     * @param ds
     */
    public DigestAuthentication(boolean prot, URL url, String realm,
            String authMethod, PasswordAuthentication pw, DigestState ds) {
        super(prot ? 'p' : 's', TYPE_CODE, url, realm);
        this.authMethod = authMethod;
        this.credentials = pw;
        this.state = ds;
    }

    /**
     * Constructor
     * 
     * @param prot
     * @param host
     * @param port
     * @param realm
     * @param authMethod
     * @param pw
     * @param ds
     */
    public DigestAuthentication(boolean prot, String host, int port,
            String realm, String authMethod, PasswordAuthentication pw,
            DigestState ds) {
        super(prot ? 'p' : 's', TYPE_CODE, host, port, realm);
        this.authMethod = authMethod;
        this.credentials = pw;
        this.state = ds;
    }

    /**
     * Function supportsCredentials
     * 
     * @return true
     */
    boolean supportsCredentials() {
        return true;
    }

    /**
     * Function getSchemeName
     * 
     * @return String constant chosen by the authentication type
     */
    String getSchemeName() {
        return (type == 's' ? unscramble("\u0023\u0064\u0059\u0046\u0012\u0010\u0078\u0057\u004f\u0009\u000b\u007e\u0043") : unscramble("\u0032\u0063\u0042\u0056\u0004\u004f\u0050\u0058\u005a\u0015\r\u0063\u0044\u0054\u001c\u0016\u0078\u0042\u0040"));
    }

    /**
     * Function getAuthorization
     * 
     * @param url
     * @param method
     * @return computeDigest with args url file and method
     */
    String getAuthorization(URL url, String method) {
        return computeDigest(url.getFile(), method);
    }

    /**
     * Function acceptsChallenge Creates a HeaderParser with challenge from
     * parameters processes results, returns true or false.
     * 
     * @param challenge
     * @return true or false
     */
    boolean acceptsChallenge(String challenge) {
        HeaderParser hp = new HeaderParser(challenge);
        String parserVal = hp.findValue(unscramble("\u0011\u0065\u004c\u0042\u0018"));
        if (!(parserVal != null && parserVal.equalsIgnoreCase(unscramble("\u0016\u0063\u0058\u004b")))) {
            return false;
        }
        parserVal = hp.findValue(unscramble("\u000c\u007e\u0043\u004d\u0018"));
        if (!(parserVal != null && !"".equals(parserVal))) {
            return false;
        }
        state.setNonce(parserVal);
        return true;
    }

    /**
     * Function addAuthorization
     * 
     * @param request
     * @param responseInfo
     * @param headerName
     * @return true if the header was set
     */
    boolean addAuthorization(HttpRequest request, HeaderParser responseInfo,
            String headerName) {
        state.setNonce(responseInfo.findValue(unscramble("\u000c\u007e\u0043\u004d\u0018")));
        state.setOpaque(responseInfo.findValue(unscramble("\r\u0061\u004c\u005f\u0008\u0007")));
        state.parseQop(responseInfo.findValue(unscramble("\u0013\u007e\u005d")));
        String uri = request.getURL().getFile();
        if (state.peekNonce(state) == null || authMethod == null || credentials == null
                || realm == null) {
            return false;
        }
        if (authMethod.length() >= 1) {
            String tmp = authMethod.substring(1).toLowerCase();
            authMethod = Character.toUpperCase(authMethod.charAt(0)) + tmp;
        }

        String algorithm = responseInfo.findValue(unscramble("\u0003\u007d\u004a\u0041\u000f\u000b\u0065\u0045\u0043"));
        if (algorithm == null || "".equals(algorithm)) {
            algorithm = unscramble("\u002f\u0055\u0018");
        }
        state.setAlgorithm(algorithm);

        if (state.isQopAuth()) {
            state.regenerateCnonce();
        }
        String digest = computeDigest(uri, request.getRequestMethod());
        if (digest == null) {
            return false;
        } else {
            request.setHeaderInternal(getSchemeName(), digest);
            return true;
        }
    }

    /**
     * private String computeDigest
     * 
     * @param uri
     * @param method
     * @return digestString created using method params
     */
    private String computeDigest(String uri, String method) {
        char[] pw = credentials.getPassword();
        boolean qopAuth = state.isQopAuth();
        String opaque = state.getOpaque();
        String cnonce = state.nextCnonce();
        String nonce = state.getNonce();
        String algorithm = state.getAlgorithm();
        int nc = state.getNonceCount();
        String ncValue;
        String digest;
        String digestString;
        if (nc == -1) {
            ncValue = null;
        } else {
            ncValue = Integer.toHexString(nc).toLowerCase();
            int len = ncValue.length();
            if (len < 8)
                ncValue = ZERO_PADDING[len] + ncValue;
        }
        try {
            digest = computeResponse(true, credentials.getUserName(), pw, realm,
                    method, uri, nonce, cnonce, ncValue);

        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        digestString = authMethod + unscramble("\u0042\u0064\u005e\u004b\u000f\u000c\u0070\u0040\u004b\u0040\u0040") + credentials.getUserName()
                + unscramble("\u0040\u003d\r\\\u0018\u0003\u007d\u0040\u0013\u005f") + realm
                + unscramble("\u0040\u003d\r\u0040\u0012\u000c\u0072\u0048\u0013\u005f") + nonce
                + unscramble("\u0040\u003d\r\u005b\u000f\u000b\u002c\u000f") + uri
                + unscramble("\u0040\u003d\r\\\u0018\u0011\u0061\u0042\u0040\u000e\u0007\u002c\u000f") + digest
                + unscramble("\u0040\u003d\r\u004f\u0011\u0005\u007e\u005f\u0047\u0009\n\u007c\u0010\u000c") + algorithm;
        if (opaque != null)
            digestString += (unscramble("\u0040\u003d\r\u0041\r\u0003\u0060\u0058\u004b\u0040\u0040") + opaque);

        if (qopAuth) {
            digestString += (unscramble("\u0040\u003d\r\u0040\u001e\u005f") + ncValue);
            digestString += (unscramble("\u004e\u0031\u004e\u0040\u0012\u000c\u0072\u0048\u0013\u005f")
                    + cnonce);
        }
        if (qopAuth)
            digestString += (unscramble("\u0040\u003d\r\u005f\u0012\u0012\u002c\u000f\u004f\u0008\u0016\u0079"));
        digestString += ("\"");

        return digestString;
    }

    /**
     * Function verifyResponse
     * 
     * @param challenge
     * @param method
     * @param url
     * @throws IOException
     */
    public void verifyResponse(String challenge, String method, URL url)
            throws IOException {
        String uri = url.getFile();
        char[] pw = credentials.getPassword();
        String username = credentials.getUserName();
        boolean qopAuth = state.isQopAuth();
        String opaque = state.getOpaque();
        String cnonce = state.peekCnonce(state);
        String nonce = state.getNonce();
        String algorithm = state.getAlgorithm();
        int nc = state.getNonceCount();
        String ncValue = null;
        if (challenge == null) {
            throw new ProtocolException(unscramble(""));
        }
        if (nc != -1) {
            ncValue = Integer.toHexString(nc).toLowerCase();
            int len = ncValue.length();
            if (len < 8)
                ncValue = ZERO_PADDING[len] + ncValue;
        }
        String serverResponse;
        try {
            serverResponse = computeResponse(false, username, pw, realm, method,
                    uri, nonce, cnonce, ncValue);

            HeaderParser hdrParser = new HeaderParser(challenge);
            String parsedVal = hdrParser.findValue(unscramble("\u0010\u0062\u005d\u004f\u0008\u0016\u0079"));
            if (parsedVal == null) {
                throw new ProtocolException(unscramble(""));
            }
            if (!parsedVal.equals(serverResponse)) {
                throw new ProtocolException(unscramble(""));
            }
            parsedVal = hdrParser.findValue(unscramble("\u000c\u0074\u0055\u005a\u0013\r\u007f\u004e\u004b"));
            if (parsedVal != null && !"".equals(parsedVal))
                state.setNonce(parsedVal);
        } catch (NoSuchAlgorithmException e) {
            throw new ProtocolException(unscramble(""));
        }
    }

    /**
     * private String computeResponse
     * 
     * @param request
     * @param username
     * @param password
     * @param realm
     * @param method
     * @param uri
     * @param nonceString
     * @param cnonceString
     * @param ncValue
     * @return digest String
     * @throws NoSuchAlgorithmException
     */
    private String computeResponse(boolean request, String username,
            char[] password, String realm, String method, String uri,
            String nonceString, String cnonceString, String ncValue)
            throws NoSuchAlgorithmException {
        String A1, HA1;
        String algorithm = state.getAlgorithm();
        boolean md5sess = algorithm.equalsIgnoreCase(unscramble("\u002f\u0055\u0018\u0003\u000e\u0007\u0062\u005e"));
        MessageDigest md = MessageDigest
                .getInstance(md5sess ? unscramble("\u002f\u0055\u0018") : algorithm);
        if (md5sess) {
            if ((HA1 = state.getCachedResponse()) == null) {
                A1 = username + ":" + realm + ":";
                HA1 = hexDigest(A1, password, md);
                A1 = HA1 + ":" + nonceString + ":" + cnonceString;
                HA1 = hexDigest(A1, null, md);
                state.setCachedResponse(HA1);
            }
        } else {
            A1 = username + ":" + realm + ":";
            HA1 = hexDigest(A1, password, md);
        }

        String A2;
        if (request) {
            A2 = method + ":" + uri;
        } else {
            A2 = ":" + uri;
        }

        String HA2 = hexDigest(A2, null, md);
        String R;
        if (state.isQopAuth()) {
            R = HA1 + ":" + nonceString + ":" + ncValue + ":" + cnonceString
                    + unscramble("\u0058\u0070\u0058\u005a\u0015\u0058") + HA2;
        } else {
            R = HA1 + ":" + nonceString + ":" + HA2;
        }
        return hexDigest(R, null, md);
    }

    /**
     * private String hexDigest
     * 
     * @param string
     * @param pw
     * @param md
     * @return string value
     */
    private String hexDigest(String string, char[] pw, MessageDigest md) {
        try {
            md.update(string.getBytes(unscramble("\u002b\u0042\u0062\u0003\u0045\u005a\u0024\u0014\u0003\u004c")));
        } catch (Exception e) {
            md.update(string.getBytes());
        }
        if (pw != null) {
            byte bytes[] = new byte[pw.length];
            for (int i = 0; i < pw.length; i++)
                bytes[i] = (byte) pw[i];
            md.update(bytes);
            Arrays.fill(bytes, (byte) 0);
        }
        byte[] digest = md.digest();

        StringBuffer digestBuff = new StringBuffer(digest.length * 2);
        for (int x = 0; x < digest.length; x++) {
            int d = (digest[x] >>> 4) & 0x0f;
            digestBuff.append(HEX_DIGITS[d]);
            d = digest[x] & 0x0f;
            digestBuff.append(HEX_DIGITS[d]);
        }
        return digestBuff.toString();
    }

    /**
     * Reverses the XOR masking applied to string literals.
     */
    private static String unscramble(String string) {
        char[] work = string.toCharArray();
        char mask = 0;
        int last = work.length;
        int counter = 0;
        while (counter < last) {
            switch (counter % 5) {
            case 0:
                mask = 98;
                break;
            case 1:
                mask = 17;
                break;
            case 2:
                mask = 45;
                break;
            case 3:
                mask = 46;
                break;
            default:
                mask = 125;
                break;
            }
            work[counter] = (char) ((int) work[counter] ^ mask);
            counter++;
        }
        return new String(work);

    }

    /**
     * Nested class DigestState
     */
    static class DigestState {
        private boolean qopAuth;
        private String opaque;
        private String cnonce;
        private String nonce;
        private String algorithm;
        private int nonceCount;

        private String cachedResponse;
        private boolean cacheInvalid = true;

        private static int defaultNonceCountLimit = 5;
        private static int nonceCountLimit = (Integer) (AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Integer imp = Integer.getInteger(unscramble("\u003c\u0019\u007a\u005f\u007f\u0035\u0018\u007a\u0047\u007f\u0030\u0004\u0069\u004a\"\u0020\u0043\u006d\u0041\u003e\u003a\u000e\u006b\u007d\u0034\u0024\u0008\u006f\u005b"));
                        if (imp == null) {
                            return new Integer(defaultNonceCountLimit);
                        } else {
                            return imp;
                        }
                    }

                    private static String unscramble(String string) {
                        char[] work = string.toCharArray();
                        char mask = 0;
                        int last = work.length;
                        int counter = 0;
                        while (counter < last) {
                            switch (counter % 5) {
                            case 0:
                                mask = 84;
                                break;
                            case 1:
                                mask = 109;
                                break;
                            case 2:
                                mask = 14;
                                break;
                            case 3:
                                mask = 47;
                                break;
                            default:
                                mask = 81;
                                break;
                            }
                            work[counter] = (char) ((int) work[counter] ^ mask);
                            counter++;
                        }
                        return new String(work);

                    }
                }));

        private static final int CNONCE_LENGTH = 40;

        private static Random random = new SecureRandom();

        /**
         * Constructor DigestState()
         */
        DigestState() {
            qopAuth = false;
            opaque = algorithm = cachedResponse = nonce = null;
            regenerateCnonce();

        }

        /**
         * Function isQopAuth
         * 
         * @return qopAuth boolean value
         */

        boolean isQopAuth() {
            return qopAuth;
        }

        synchronized int getNonceCount() {
            return nonceCount;
        }

        /**
         * Function nextCnonce
         * 
         * @return cnonce
         */

        synchronized String nextCnonce() {
            if (nonceCount >= nonceCountLimit)
                regenerateCnonce();
            nonceCount++;
            return cnonce;
        }

        /**
         * Function regenerateCnonce Stores random bytes to array.
         */

        synchronized void regenerateCnonce() {
            byte[] bytes = new byte[CNONCE_LENGTH / 2];
            char[] hexBytes = new char[CNONCE_LENGTH];
            random.nextBytes(bytes);
            for (int i = 0; i < bytes.length; i++) {
                int pos = bytes[i] + 128;
                hexBytes[2 * i] = (char) ('A' + pos / 16);
                hexBytes[2 * i + 1] = (char) ('A' + pos % 16);
            }
            cnonce = new String(hexBytes, 0, hexBytes.length);
            nonceCount = 0;
            cacheInvalid = true;
        }

        /**
         * Function parseQop
         * 
         * @param hdrval
         */

        synchronized void parseQop(String hdrval) {
            if (hdrval != null) {
                StringTokenizer tk = new StringTokenizer(hdrval, " ,");
                while (tk.hasMoreTokens()) {
                    if (tk.nextToken().equalsIgnoreCase(unscramble("\u0010\u001f\u0027\u0006"))) {
                        qopAuth = true;
                        return;
                    }
                }
            }
            qopAuth = false;
        }

        /**
         * Function getOpaque
         * 
         * @return opaque
         */

        synchronized String getOpaque() {
            return opaque;
        }

        /**
         * Function setOpaque
         * 
         * @param opaque
         */

        synchronized void setOpaque(String opaque) {
            this.opaque = opaque;
        }

        synchronized String getNonce() {
            return nonce;
        }

        synchronized void setNonce(String nonce) {
            this.nonce = nonce;
            cacheInvalid = true;
        }

        /**
         * Function getCachedResponse
         * 
         * @return cachedResponse if cache is valid
         */

        synchronized String getCachedResponse() {
            return cacheInvalid ? null : cachedResponse;
        }

        /**
         * Function setCachedResponse
         * 
         * @param response
         */

        synchronized void setCachedResponse(String response) {
            cachedResponse = response;
            cacheInvalid = false;
        }

        /**
         * Function getAlgorithm
         * 
         * @return algorithm
         */

        synchronized String getAlgorithm() {
            return algorithm;
        }

        /**
         * Function setAlgorithm
         * 
         * @param algorithm
         */

        synchronized void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        static int getDefaultNonceCountLimit() {
            return defaultNonceCountLimit;
        }

        static String peekNonce(DigestState state) {
            return state.nonce;
        }

        static String peekCnonce(DigestState state) {
            return state.cnonce;
        }

        /**
         * Reverses the XOR masking applied to string literals.
         */
        private static String unscramble(String string) {
            char[] work = string.toCharArray();
            char mask = 0;
            int last = work.length;
            int counter = 0;
            while (counter < last) {
                switch (counter % 5) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 113;
                    break;
                }
                work[counter] = (char) ((int) work[counter] ^ mask);
                counter++;
            }
            return new String(work);

        }
    }

}
