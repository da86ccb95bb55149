package com.ibm.net.ssl.www2.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * BasicAuthentication: Encapsulate an HTTP basic authentication.
 */

class BasicAuthentication extends AuthenticationInfo {

    /**
     * Constant: static final char returns 'B'. 
     */
    static final char TYPE_CODE = 'B';

    String authorization;

    /**
     * Constructor: Creates this object with the specified parameters.
     * 
     * @param prot boolean parameter . Will be 'p' if true then set to 's.
     * @param host String parameter.
     * @param port int port number.
     * @param realm String parameter
     * @param pw PasswordAuthentication constant.
     */

    public BasicAuthentication(boolean prot, String host, int port,
            String realm, PasswordAuthentication pw) {
        super(prot ? 'p' : 's', TYPE_CODE, host, port, realm);

        byte bytes[], pwbytes[];
        String userName = pw.getUserName() + ":";
        String encoding = null;
        try {
            bytes = userName.getBytes(unscramble("\u0057\u0049\u0029\u0003\u0078\u0026\u002f\u005f\u0003\u0071"));
        } catch (Exception e) {
            bytes = userName.getBytes();
        }
        char cpw[] = pw.getPassword();
        pwbytes = new byte[cpw.length];
        for (int i = 0; i < cpw.length; i++)
            pwbytes[i] = (byte) cpw[i];
        byte[] result = new byte[bytes.length + pwbytes.length];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        System.arraycopy(pwbytes, 0, result, bytes.length, pwbytes.length);
        authorization = unscramble("\\\u007b\u0015\u0047\u0023\u003e") + new ByteEncoder().encode(result);
    }

    /**
     * Constructor: Creates this object with the specified parameters.
     * 
     * @param prot boolean parameter . Will be 'p' if true then set to 's.
     * @param host String parameter.
     * @param port int port number.
     * @param realm String parameter
     * @param auth String constant.
     */

    public BasicAuthentication(boolean prot, String host, int port,
            String realm, String auth) {
        super(prot ? 'p' : 's', TYPE_CODE, host, port, realm);
        authorization = unscramble("\\\u007b\u0015\u0047\u0023\u003e") + auth;
    }

    /**
     * Constructor: Creates this object with the specified parameters.
     * 
     * @param prot boolean parameter . Will be 'p' if true then set to 's.
     * @param url URL of connection
     * @param realm String parameter
     * @param pw PasswordAuthentication constant.
     */

    public BasicAuthentication(boolean prot, URL url, String realm,
            PasswordAuthentication pw) {
        super(prot ? 'p' : 's', TYPE_CODE, url, realm);
        byte bytes[], pwbytes[];
        String encoding = null;
        String userName = pw.getUserName() + ":";
        try {
            bytes = userName.getBytes(unscramble("\u0057\u0049\u0029\u0003\u0078\u0026\u002f\u005f\u0003\u0071"));
        } catch (Exception e) {
            bytes = userName.getBytes();
        }
        char cpw[] = pw.getPassword();
        pwbytes = new byte[cpw.length];
        for (int i = 0; i < cpw.length; i++)
            pwbytes[i] = (byte) cpw[i];

        byte[] result = new byte[bytes.length + pwbytes.length];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        System.arraycopy(pwbytes, 0, result, bytes.length, pwbytes.length);
        authorization = unscramble("\\\u007b\u0015\u0047\u0023\u003e") + new ByteEncoder().encode(result);
    }

    /**
     * Constructor: Creates this object with the specified parameters.
     * 
     * @param prot boolean parameter . Will be 'p' if true then set to 's.
     * @param url URL of connection
     * @param realm String parameter
     * @param auth String constant.
     */

    public BasicAuthentication(boolean prot, URL url, String realm, String auth) {
        super(prot ? 'p' : 's', TYPE_CODE, url, realm);
        authorization = unscramble("\\\u007b\u0015\u0047\u0023\u003e") + auth;
    }

    /**
     * boolean method supportsCredentials Returns true. can supportPasswords
     * 
     * @return true
     */

    boolean supportsCredentials() {
        return true;
    }

    /**
     * String method getSchemeName.
     * 
     * @return String constant.
     */

    String getSchemeName() {
        return (type == 's' ? unscramble("\u005f\u006f\u0012\u0046\u002f\u006c\u0073\u001c\u004f\u0034\u0077\u0075\u0008") : unscramble("\u004e\u0068\u0009\u0056\u0039\u0033\u005b\u0013\u005a\u0028\u0071\u0068\u000f\u0054\u0021\u006a\u0073\u0009\u0040"));
    }

    /**
     * boolean method addAuthorization
     * 
     * @param request HttpRequest
     * @param responseInfo HeaderParser contains response info
     * @param headerName String header info
     * @return true
     */

    boolean addAuthorization(HttpRequest request, HeaderParser responseInfo,
            String headerName) {
        request.setHeaderInternal(getSchemeName(), getAuthorization(null, null));
        return true;
    }

    /**
     * String method getAuthorization
     * 
     * @param url URL
     * @param method String
     * @return String authorization
     */

    String getAuthorization(URL url, String method) {
        return authorization;
    }

    /**
     * boolean method acceptsChallenge returns false
     * 
     * @param challenge String
     */

    boolean acceptsChallenge(String challenge) {
        return false;
    }

    /**
     * verifyResponse does nothing
     * 
     * @param challenge String
     * @param method String
     * @param url URL
     */

    void verifyResponse(String challenge, String method, URL url) {
    }

    /**
     * commonPathPrefix compares two url paths
     * 
     * @param a String url path
     * @param b String url path
     * @return String common path prefix
     */

    static String commonPathPrefix(String a, String b) {
        try {
            URI aPath = (new URI(a)).normalize();
            a = aPath.getPath();
            URI bPath = (new URI(b)).normalize();
            b = bPath.getPath();
        } catch (URISyntaxException e) {
        }
        int i = 0;
        int lastSlash;
        for (i = 0; i < b.length(); i = lastSlash) {
            lastSlash = b.indexOf('/', i + 1);
            if (lastSlash == -1) {
                return b.substring(0, i + 1);
            }
            if (b.regionMatches(0, a, 0, lastSlash + 1) == false) {
                return b.substring(0, i + 1);
            }
        }
        return a;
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
                mask = 30;
                break;
            case 1:
                mask = 26;
                break;
            case 2:
                mask = 102;
                break;
            case 3:
                mask = 46;
                break;
            default:
                mask = 64;
                break;
            }
            work[counter] = (char) ((int) work[counter] ^ mask);
            counter++;
        }
        return new String(work);

    }
}
