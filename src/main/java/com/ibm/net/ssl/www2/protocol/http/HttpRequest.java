package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.jsse2.Debug;
import com.ibm.net.ssl.www2.protocol.https.CredentialCallback;
import com.ibm.net.ssl.www2.protocol.https.HeaderTable;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class HttpRequest extends HttpURLConnection {

  static final Debug sslHelper = Debug.getInstance(decodeLiteral(""));

  static final String javaVersion;
  public static final String userAgentString;

  static final int DEFAULT_MAX_RETRIES = 20;
  static final int maxRetries;

  static final boolean checkProxyAuthInfo;
  static final boolean checkServerAuthInfo;

  private static final String[] restrictedRequestHeaders;

  protected Handler protocolHandler;

  protected HttpClientConnection activeConnection;
  protected PrintStream outputPrintStream = null;

  private InputStream responseStream = null;

  private HeaderTable requestHeaders;
  private HeaderTable responseHeaders;

  private RequestBodyBuffer requestBuffer = null;

  private static CredentialCallback globalSslCallback;

  private boolean requestHeadersSent = false;

  private boolean hasRetried = false;

  private Exception pendingException = null;

  /* Connection kept open while an authentication response body is
   * drained, so that the next attempt can reuse it.
   */
  private HttpClientConnection savedConnection = null;

  String authHeaderValue;
  DigestAuthentication.DigestState authState;

  AuthenticationInfo proxyAuthenticator = null;
  AuthenticationInfo serverAuthenticator = null;

  boolean authInfoPending = true;
  private boolean serverRetryPending = false;
  private boolean proxyRetryPending = false;

  private boolean anonymousServerAllowed = true;
  private boolean anonymousProxyAllowed = true;

  Object pendingAuthObject;

  protected ResourceRequest currentRequest;

  byte[] copyBuffer = new byte[128];

  static {
    maxRetries = ((Integer)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run ( ) {
        Integer maxRetriesCount = Integer.getInteger(decodeLiteral("\u0014\u0033\u0031\u005d\u0066\u0011\u0026\u003d\u007f\u002d\u0018\u002e\u0037\u0048\u002b\u0008\u0034", 124, 71, 69, 45, 72));

        if ( maxRetriesCount == null ) {
          return new Integer(DEFAULT_MAX_RETRIES);
        } else {
          return maxRetriesCount;
        }
      }
    })).intValue();

    javaVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {

      public Object run ( ) {
        return System.getProperty(decodeLiteral("\u003a\u0027\u002a\u004c\u0000\u0026\u0023\u002e\u005e\u0047\u003f\u0028", 80, 70, 92, 45, 46));
      }
    });

    String userAgent = (String) AccessController.doPrivileged(new PrivilegedAction() {

      public Object run ( ) {
        return System.getProperty(decodeLiteral("\r\u0039\r\u002b\u0020\u0004\u002a\u001c\u0035\u007a", 101, 77, 121, 91, 14));
      }
    });

    if ( userAgent == null ) {
      userAgent = decodeLiteral("\u0028\u004d\u0043\u0001\u0017") + javaVersion;
    } else {
      userAgent += decodeLiteral("\u0042\u0066\u0054\u0016\u0059\u004d") + javaVersion;
    }

    userAgentString = userAgent;

    checkProxyAuthInfo = ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run ( ) {
        return new Boolean(Boolean.getBoolean(decodeLiteral("\u0058\u0025\u0015\u005f\u0053\u0051\u0024\u0015\u0047\u0053\u0054\u0038\u0006\u004a\u000e\u0044\u007f\u0017\u004e\u0011\u0059\u0035\u0000\u005b\u0018\u0060\u0023\u000e\u0057\u0004", 48, 81, 97, 47, 125)));
      }
    })).booleanValue();

    checkServerAuthInfo = ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run ( ) {
        return new Boolean(Boolean.getBoolean(decodeLiteral("\u0064\u0039\u0009\u0045\u003f\u006d\u0038\u0009\u005d\u003f\u0068\u0024\u001a\u0050\u0062\u0078\u0063\u000b\u0054\u007d\u0065\u0029\u001c\u0041\u0074\u005f\u0028\u000f\u0043\u0074\u007e", 12, 77, 125, 53, 17)));
      }
    })).booleanValue();

    String[] headers = new String[2];
    headers[0] = decodeLiteral("\u0023\u0059\u0041\u0008\u0057\u0010\u0045\u004f\u0001\u004c\u000b\u0043\u005b");
    headers[1] = decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006d\u0040\u0014\u0050\r\u005e\\\u001a\u0059\u0016\u0045\u005a\u000e");

    restrictedRequestHeaders = headers;
  }

  private static PasswordAuthentication requestPasswordAuth(final String host, final InetAddress address, final int port, final String protocol, final String realm, final String scheme) {
    return (PasswordAuthentication)AccessController.doPrivileged(new PrivilegedAction() {
      private final String fieldHost;
      private final InetAddress fieldAddress;
      private final int fieldPort;
      private final String fieldProtocol;
      private final String fieldRealm;
      private final String fieldScheme;
      {
        this.fieldHost = host;
        this.fieldAddress = address;
        this.fieldPort = port;
        this.fieldProtocol = protocol;
        this.fieldRealm = realm;
        this.fieldScheme = scheme;
      }

      public Object run ( ) {
        return Authenticator.requestPasswordAuthentication(this.fieldHost, this.fieldAddress, this.fieldPort, this.fieldProtocol, this.fieldRealm, this.fieldScheme);
      }
    });
  }

  private void validateHeader ( String headerKey, String headerValue ) {
    int firstNewline = headerKey.indexOf('\n');

    if ( firstNewline != -1 ) {
      throw new IllegalArgumentException(decodeLiteral("")+ headerKey);
    }

    if ( headerValue == null ) {
      return;
    }

    firstNewline = headerValue.indexOf('\n');

    // a newline is only allowed when followed by a space or tab (continuation line)
    while ( firstNewline != -1 ) {
      ++firstNewline;

      if ( firstNewline < headerValue.length() ) {
        char ch = headerValue.charAt(firstNewline);

        if ( ch == ' ' || ch == '\t' ) {
          firstNewline = headerValue.indexOf('\n', firstNewline);
          continue;
        }
      }

      throw new IllegalArgumentException(decodeLiteral("")+ headerValue);
    }
  }

  private void sendRequest() throws IOException {
    if ( activeConnection.usingProxy ) {
      addProxyAuthHeader(requestHeaders);
    }

    if ( !requestHeadersSent ) {
      if ( !hasRetried ) {
        requestHeaders.prepend(method + " " + activeConnection.getRequestURI() + " " +
            decodeLiteral("\u002a\u0078\u0061\u0030\u0017\u0053\u0002\u0004"), null);
      }

      if ( !getUseCaches() ) {
        requestHeaders.setIfNotSet(decodeLiteral("\u0021\u004d\u0056\u0008\u005d\u004f\u006f\u005a\u000e\u004c\u0010\u0043\u0059"), decodeLiteral("\u000c\u0043\u0018\u0003\u0059\u0001\u0044\u0050"));
        requestHeaders.setIfNotSet(decodeLiteral("\u0032\u005e\u0054\u0007\u0055\u0003"), decodeLiteral("\u000c\u0043\u0018\u0003\u0059\u0001\u0044\u0050"));
      }

      requestHeaders.setIfNotSet(decodeLiteral("\u0037\u005f\u0050\u0012\u0015\u0023\u004b\u0050\u000e\u004c"), userAgentString);

      int port = url.getPort();
      String hostHeader = url.getHost();

      if ( port != -1 && port != url.getDefaultPort() ) {
        hostHeader += ":" + String.valueOf(port);
      }

      requestHeaders.setIfNotSet(decodeLiteral("\u002a\u0043\u0046\u0014"), hostHeader);
      requestHeaders.setIfNotSet(decodeLiteral("\u0023\u004f\u0056\u0005\u0048\u0016"), decodeLiteral("\u0048\u0003\u001f"));

      if ( !hasRetried && activeConnection.isKeepAliveEnabled() ) {
        if ( activeConnection.usingProxy ) {
          requestHeaders.setIfNotSet(decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006f\u005a\u000e\u0056\u0007\u004f\u0041\u0009\u0057\u000c"), decodeLiteral("\u0009\u0049\u0050\u0010\u0015\u0003\u0040\\\u0016\u005d"));
        } else {
          requestHeaders.setIfNotSet(decodeLiteral("\u0021\u0043\u005b\u000e\u005d\u0001\u0058\\\u000f\u0056"), decodeLiteral("\u0009\u0049\u0050\u0010\u0015\u0003\u0040\\\u0016\u005d"));
        }
      } else {
        requestHeaders.setIfNotSet(decodeLiteral("\u0021\u0043\u005b\u000e\u005d\u0001\u0058\\\u000f\u0056"), decodeLiteral("\u0001\u0040\u005a\u0013\u005d"));
      }

      long ifModifiedSinceLongValue = getIfModifiedSince();

      if ( ifModifiedSinceLongValue != 0L ) {
        Date date = new Date(ifModifiedSinceLongValue);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decodeLiteral("\u0027\u0069\u0070\u004c\u0018\u0006\u0048\u0015\u002d\u0075\u002f\u000c\u004c\u0019\u0041\u001b\u000c\u007d\u0028\u0002\u000f\u0041\u000f\u0013\u004b\u0042\u000b\u0072\u002d\u006c\u0045"), Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(decodeLiteral("\u0025\u0061\u0061")));
        requestHeaders.setIfNotSet(decodeLiteral("\u002b\u004a\u0018\u002d\u0057\u0006\u0045\u0053\u0009\u005d\u0006\u0001\u0066\u0009\u0056\u0001\u0049"), simpleDateFormat.format(date));
      }

      AuthenticationInfo ret = AuthenticationInfo.getServerAuth(url);

      if ( ret != null && ret.supportsPreemptiveAuthorization() ) {
        requestHeaders.setIfNotSet(ret.getHeaderName(), ret.getHeaderValue(url, method));
        serverAuthenticator = ret;
      }

      if ( requestBuffer != null ) {
        synchronized ( requestBuffer ) {
          requestBuffer.close();

          if ( !method.equals(decodeLiteral("\u0032\u0079\u0061")) ) {
            String contentType = decodeLiteral("\u0003\\\u0045\u000c\u0051\u0001\u004d\u0041\u0009\u0057\u000c\u0003\u004d\u004d\u004f\u0015\u005b\u0018\u0006\u0057\u0010\u0041\u0018\u0015\u004a\u000e\u0049\u005b\u0003\u0057\u0006\u0049\u0051");
            requestHeaders.setIfNotSet(decodeLiteral("\u0021\u0043\u005b\u0014\u005d\u000c\u0058\u0018\u0034\u0041\u0012\u0049"), contentType);
          }

          requestHeaders.set(decodeLiteral("\u0021\u0043\u005b\u0014\u005d\u000c\u0058\u0018\u002c\u005d\u000c\u004b\u0041\u0008"), String.valueOf(requestBuffer.size()));
        }
      }

      requestHeadersSent = true;
    }

    activeConnection.writeRequest(requestHeaders, requestBuffer);

    if ( outputPrintStream.checkError() ) {
      String host = activeConnection.getProxyHostUsed();
      int port = activeConnection.getProxyPortUsed();

      releaseConnection();

      if ( hasRetried ) {
        throw new IOException(decodeLiteral(""));
      }

      hasRetried = true;

      if ( host != null ) {
        connectThroughProxy(url, host, port);
      } else {
        connectTo(url);
      }

      outputPrintStream = (PrintStream) activeConnection.getOutputStream();
      connected = true;
      responseHeaders = new HeaderTable();
      requestHeadersSent = false;
      sendRequest();
    }
  }

  protected void connectTo ( URL url ) throws IOException {
    connectDirect(url, false);
  }

  protected void connectDirect ( URL url, boolean doingTunnel ) throws IOException {
    activeConnection = HttpClientConnection.getInstance(url, doingTunnel);
  }

  protected void connectThroughProxy ( URL url, String proxyHostName, int proxyPort ) throws IOException {
    connectVia(url, proxyHostName, proxyPort, false);
  }

  protected void connectVia ( URL url, String proxyHost, int proxyPort, boolean doingTunnel ) throws IOException {
    connectHost(url, proxyHost, proxyPort, doingTunnel);
  }

  protected void connectHost ( URL url, String proxyHostName, int proxyPort, boolean doingTunnel ) throws IOException {
    SecurityManager securityManager = System.getSecurityManager();

    if ( securityManager != null ) {
      securityManager.checkConnect(proxyHostName, proxyPort);
    }

    activeConnection = HttpClientConnection.getInstance(url, proxyHostName, proxyPort, doingTunnel);
  }

  protected HttpRequest ( URL url, Handler protocolHandler ) throws IOException {
    super(url);

    this.requestHeaders = new HeaderTable();
    this.responseHeaders = new HeaderTable();
    this.protocolHandler = protocolHandler;
  }

  public HttpRequest ( URL url, String proxyHostName, int proxyPort ) throws IOException {
    this(url, new Handler(proxyHostName, proxyPort));
  }

  public static void setSslCallback ( CredentialCallback sslCallback ) {
    globalSslCallback = sslCallback;
  }

  public static InputStream followRedirects ( URLConnection connection ) throws IOException {
    InputStream inputStream = null;
    int numRedirects = 0;
    boolean followRedirect;

    do {
      followRedirect = false;

      if ( connection instanceof HttpRequest ) {
        ((HttpRequest) connection).setInstanceFollowRedirects(false);
      }

      inputStream = connection.getInputStream();

      if ( connection instanceof HttpRequest ) {
        HttpRequest httpRequest = (HttpRequest)connection;

        int respCode = httpRequest.getResponseCode();

        if ( respCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
            respCode <= 307 &&
            respCode != HttpURLConnection.HTTP_NOT_MODIFIED &&
            respCode != 306 ) {

          URL base = httpRequest.getURL();
          String location = httpRequest.getHeaderField(decodeLiteral("\u002e\u0043\u0056\u0001\u004c\u000b\u0043\u005b"));
          URL url = null;

          if ( location != null ) {
            url = new URL(base, location);
          }

          httpRequest.disconnect();

          if ( url == null ||
               !base.getProtocol().equals(url.getProtocol()) ||
               base.getPort() != url.getPort() ||
               !isSameHost(base, url) ||
               numRedirects >= 5 ) {
            throw new SecurityException(decodeLiteral(""));
          }

          followRedirect = true;
          connection = url.openConnection();
          ++numRedirects;
        }
      }
    } while ( followRedirect );

    return inputStream;
  }

  private static boolean isSameHost ( URL url1, final URL url2 ) {
    final String name1 = url1.getHost();
    final String name2 = url2.getHost();

    if ( name1 == null ) {
      return name2 == null;
    } else if ( name2 == null ) {
      return false;
    } else if ( name1.equalsIgnoreCase(name2) ) {
      return true;
    }

    final boolean[] equal = {false};

    AccessController.doPrivileged(new PrivilegedAction() {
      private final String hostOne;
      private final String hostTwo;
      private final boolean[] results;
      {
        this.hostOne = name1;
        this.hostTwo = name2;
        this.results = equal;
      }

      public Object run ( ) {
        try {
          InetAddress addr1 = InetAddress.getByName(this.hostOne);
          InetAddress addr2 = InetAddress.getByName(this.hostTwo);

          this.results[0] = addr1.equals(addr2);
        } catch ( UnknownHostException unknownHostException ) {
        } catch ( SecurityException securityException ) {
        }

        return null;
      }
    });

    return equal[0];
  }

  /**
   * Establish connection with the server.
   */
  @Override
  public void connect ( ) throws IOException {
    establishConnection();
  }

  private boolean isAlreadyConnected ( ) {
    if ( connected ) {
      return true;
    } else if ( savedConnection != null ) {
      activeConnection = savedConnection;
      activeConnection.reuse = false;
      savedConnection = null;
      return (connected = true);
    }

    return false;
  }

  protected void establishConnection ( ) throws IOException {
    if ( connected ) {
      return;
    }

    try {
      if ( !decodeLiteral("\n\u0058\u0041\u0010").equals(url.getProtocol()) || hasRetried ) {
        activeConnection = new HttpClientConnection(url, protocolHandler.proxy, protocolHandler.proxyPort);
      } else {
        activeConnection = HttpClientConnection.getInstance(url, protocolHandler.proxy, protocolHandler.proxyPort, false);
      }

      outputPrintStream = (PrintStream) activeConnection.getOutputStream();
    } catch ( IOException ioException ) {
      throw ioException;
    }

    connected = true;
  }

  @Override
  public synchronized OutputStream getOutputStream() throws IOException {
    try {
      if ( !doOutput ) {
        throw new ProtocolException(decodeLiteral(""));
      }

      if ( method.equals(decodeLiteral("\u0025\u0069\u0061")) ) {
        method = decodeLiteral("\u0032\u0063\u0066\u0034");
      }

      if ( !decodeLiteral("\u0032\u0063\u0066\u0034").equals(method) &&
           !decodeLiteral("\u0032\u0079\u0061").equals(method) &&
           decodeLiteral("\n\u0058\u0041\u0010").equals(url.getProtocol()) ) {
        throw new ProtocolException(decodeLiteral("") + method + decodeLiteral(""));
      }

      if ( responseStream != null ) {
        throw new ProtocolException(decodeLiteral(""));
      }

      if ( !isAlreadyConnected() ) {
        connect();
      }

      outputPrintStream = (PrintStream) activeConnection.getOutputStream();

      if ( requestBuffer == null ) {
        requestBuffer = new RequestBodyBuffer();
      }

      return requestBuffer;
    } catch ( RuntimeException runtimeException ) {
      releaseConnection();
      throw runtimeException;
    } catch ( IOException ioException ) {
      releaseConnection();
      throw ioException;
    }
  }

  @Override
  public synchronized InputStream getInputStream() throws IOException {
    if ( !doInput ) {
      throw new ProtocolException(decodeLiteral(""));
    }

    if ( pendingException != null ) {
      if ( pendingException instanceof RuntimeException ) {
        throw new RuntimeException(pendingException);
      }

      IOException ioException;

      try {
        ioException = (IOException) pendingException.getClass().getConstructor(String.class).newInstance(pendingException.getMessage());
        ioException.initCause(pendingException);
      } catch ( Exception exception ) {
        ioException = (IOException)pendingException;
      }

      throw ioException;
    }

    if ( responseStream != null ) {
      return responseStream;
    }

    AuthenticationInfo serverAuthentication = null;
    AuthenticationInfo proxyAuthentication = null;
    AuthChallenge serverAuthChallenge = null;

    int loopCount = 0;
    int statusCode = 0;

    try {
      do {
        currentRequest = new ResourceRequest(url.getFile(), null);
        ResourceCache.instance.add(currentRequest);

        if ( !isAlreadyConnected() ) {
          connect();
        }

        outputPrintStream = (PrintStream)activeConnection.getOutputStream();

        sendRequest();

        activeConnection.parseResponse(responseHeaders, currentRequest, this);

        responseStream = new ConnectionInputStream(this, activeConnection.getInputStream());

        statusCode = getResponseCode();

        if ( statusCode == HTTP_PROXY_AUTH ) {
          AuthChallenge proxyAuthChallenge = new AuthChallenge(decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006d\u0040\u0014\u0050\u0007\u0042\u0041\u0009\u005b\u0003\u0058\u0050"), responseHeaders);

          if ( proxyRetryPending ) {
            String challengeString = responseHeaders.findValue(decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006d\u0040\u0014\u0050\u0007\u0042\u0041\u0009\u005b\u0003\u0058\u0050"));
            drainResponseBody();

            if ( !proxyAuthentication.setHeaders(this, proxyAuthChallenge.getHeaderParser(), challengeString) ) {
              releaseConnection();
              throw new IOException(decodeLiteral(""));
            }

            if ( serverAuthentication != null && serverAuthChallenge != null &&
                 !serverAuthentication.setHeaders(this, serverAuthChallenge.getHeaderParser(), challengeString) ) {
              releaseConnection();
              throw new IOException(decodeLiteral(""));
            }

            pendingAuthObject = null;
            proxyRetryPending = false;
            continue;
          }

          proxyAuthentication = reuseOrCreateAuthenticator(proxyAuthentication, proxyAuthChallenge);

          if ( proxyAuthentication != null ) {
            ++loopCount;
            releaseConnection();
            continue;
          }
        }

        if ( proxyAuthentication != null ) {
          proxyAuthentication.addToCache();
        }

        if ( statusCode == HTTP_UNAUTHORIZED ) {
          serverAuthChallenge = new AuthChallenge(decodeLiteral("\u0035\u007b\u0062\u004d\u0079\u0017\u0058\u005d\u0005\u0056\u0016\u0045\u0056\u0001\u004c\u0007"), responseHeaders);
          String challengeString = serverAuthChallenge.getRaw();

          if ( serverRetryPending ) {
            drainResponseBody();

            if ( !serverAuthentication.setHeaders(this, null, challengeString) ) {
              releaseConnection();
              throw new IOException(decodeLiteral(""));
            }

            serverRetryPending = false;
            pendingAuthObject = null;
            continue;
          }

          if ( serverAuthentication != null && !(serverAuthentication instanceof NegotiateAuthentication) ) {
            if ( serverAuthentication.isAuthorizationStale(challengeString) ) {
              releaseConnection();
              ++loopCount;
              requestHeaders.set(serverAuthentication.getHeaderName(), serverAuthentication.getHeaderValue(url, method));
              serverAuthenticator = serverAuthentication;
              continue;
            }

            serverAuthentication.removeFromCache();
          }

          serverAuthentication = createServerAuthenticator(serverAuthChallenge);
          serverAuthenticator = serverAuthentication;

          if ( serverAuthentication != null ) {
            releaseConnection();
            ++loopCount;
            continue;
          }
        }

        if ( serverAuthentication != null ) {
          if ( !(serverAuthentication instanceof DigestAuthentication) ||
               authHeaderValue == null ) {
            if ( serverAuthentication instanceof BasicAuthentication ) {
              String currentRequestPath = AuthenticationInfo.reducePath(url.getPath());
              String serverAuthPath = serverAuthentication.path;

              if ( !serverAuthPath.startsWith(currentRequestPath) ||
                   currentRequestPath.length() >= serverAuthPath.length() ) {
                currentRequestPath = BasicAuthentication.commonPathPrefix(serverAuthPath, currentRequestPath);
              }

              BasicAuthentication basicAuthenticationClone = (BasicAuthentication) ((BasicAuthentication)serverAuthentication).clone();

              serverAuthentication.removeFromCache();

              basicAuthenticationClone.path = currentRequestPath;
              serverAuthentication = basicAuthenticationClone;
            }

            serverAuthentication.addToCache();
          } else {
            DigestAuthentication digestAuthentication = (DigestAuthentication) serverAuthentication;
            StringTokenizer tokens = new StringTokenizer(authHeaderValue, " ");

            String currentRealm = digestAuthentication.realm;
            PasswordAuthentication passwordAuthentication = digestAuthentication.credentials;
            authState = digestAuthentication.state;

            // register the credentials for every URI of the digest domain
            while ( tokens.hasMoreTokens() ) {
              String nextToken = tokens.nextToken();

              try {
                URL nextURL = new URL(url, nextToken);

                DigestAuthentication digestAuthentication2 = new DigestAuthentication(false, nextURL, currentRealm, decodeLiteral("\u0026\u0045\u0052\u0005\u004b\u0016"), passwordAuthentication, authState);

                digestAuthentication2.addToCache();
              } catch ( Exception exception ) {
              }
            }
          }
        }

        if ( statusCode == HTTP_OK ) {
          updateAuthState(false);
        } else {
          authInfoPending = false;
        }

        if ( handleRedirect() ) {
          ++loopCount;
          continue;
        }

        int contentLength = -1;

        try {
          contentLength = Integer.parseInt(responseHeaders.findValue(decodeLiteral("\u0021\u0043\u005b\u0014\u005d\u000c\u0058\u0018\u002c\u005d\u000c\u004b\u0041\u0008")));
        } catch ( Exception exception ) {
        }

        if ( method.equals(decodeLiteral("\u002a\u0069\u0074\u0024")) || method.equals(decodeLiteral("\u0021\u0063\u007b\u002e\u007d\u0021\u0078")) ||
             contentLength == 0 ||
             statusCode == HTTP_NOT_MODIFIED || statusCode == HTTP_NO_CONTENT ) {
          if ( currentRequest != null ) {
            ResourceCache.instance.remove(currentRequest);
          }

          activeConnection.finished();
          activeConnection = null;
          responseStream = new EmptyInputStream();

          if ( statusCode < HTTP_BAD_REQUEST ) {
            connected = false;
            return responseStream;
          }
        }

        if ( statusCode >= HTTP_BAD_REQUEST ) {
          if ( statusCode != HTTP_NOT_FOUND && statusCode != HTTP_GONE ) {
            throw new IOException(decodeLiteral("") + statusCode + decodeLiteral("") + url.toString());
          }

          throw new FileNotFoundException(url.toString());
        }

        return responseStream;

      } while ( loopCount < maxRetries );

      throw new ProtocolException(decodeLiteral("") +
                                  loopCount + "");
    } catch ( RuntimeException runtimeException ) {
      releaseConnection();
      pendingException = runtimeException;
      throw runtimeException;
    } catch ( IOException ioException ) {
      pendingException = ioException;
      throw ioException;
    } finally {
      if ( statusCode == HTTP_PROXY_AUTH && proxyAuthentication != null ) {
        proxyAuthentication.endAuthRequest();
      } else if ( statusCode == HTTP_UNAUTHORIZED && serverAuthentication != null ) {
        serverAuthentication.endAuthRequest();
      }
    }
  }

  /**
   *  Returns an input stream that reads from this open connection if the result
   *  is an error.
   *
   */
  @Override
  public InputStream getErrorStream ( ) {
    if ( connected && responseCode >= 400 && responseStream != null ) {
      return responseStream;
    }

    return null;
  }

  private AuthenticationInfo reuseOrCreateAuthenticator ( AuthenticationInfo proxyAuthentication, AuthChallenge authChallenge ) {
    if ( proxyAuthentication != null && !(proxyAuthentication instanceof NegotiateAuthentication) ) {
      if ( proxyAuthentication.isAuthorizationStale(authChallenge.getRaw()) ) {
        requestHeaders.set(proxyAuthentication.getHeaderName(), proxyAuthentication.getHeaderValue(url, method));
        proxyAuthenticator = proxyAuthentication;
        return proxyAuthentication;
      }

      proxyAuthentication.removeFromCache();
    }

    AuthenticationInfo newAuthentication = createAuthenticator(authChallenge);
    proxyAuthenticator = newAuthentication;
    return newAuthentication;
  }

  public synchronized void establishTunnel ( ) throws IOException {
    AuthenticationInfo proxyAuthentication = null;
    int loopCount = 0;
    int responseCode = 0;

    String destinationHost = null;
    int destinationPort = -1;

    HeaderTable backupRequestHeaders = requestHeaders;

    requestHeaders = new HeaderTable();

    String backedUpValue = backupRequestHeaders.findValue(decodeLiteral("\u0037\u005f\u0050\u0012\u0015\u0023\u004b\u0050\u000e\u004c"));

    if ( backedUpValue != null ) {
      requestHeaders.add(decodeLiteral("\u0037\u005f\u0050\u0012\u0015\u0023\u004b\u0050\u000e\u004c"), backedUpValue);
    }

    try {
      while ( true ) {
        if ( !isAlreadyConnected() ) {
          connectHost(url, destinationHost, destinationPort, false);
        }

        writeTunnelHeaders();
        responseHeaders.reset();

        activeConnection.parseResponse(responseHeaders, new ResourceRequest(url.getFile(), null), this);

        String statusLine = responseHeaders.getValue(0);
        StringTokenizer statusLineTokens = new StringTokenizer(statusLine);

        statusLineTokens.nextToken();
        String statusCodeString = statusLineTokens.nextToken().trim();
        responseCode = Integer.parseInt(statusCodeString);

        boolean retryRequest = false;

        if ( responseCode == HTTP_PROXY_AUTH ) {
          AuthChallenge authChallenge = new AuthChallenge(decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006d\u0040\u0014\u0050\u0007\u0042\u0041\u0009\u005b\u0003\u0058\u0050"), responseHeaders);

          if ( !proxyRetryPending ) {
            proxyAuthentication = reuseOrCreateAuthenticator(proxyAuthentication, authChallenge);

            if ( proxyAuthentication != null ) {
              destinationHost = activeConnection.getProxyHostUsed();
              destinationPort = activeConnection.getProxyPortUsed();
              releaseConnection();
              ++loopCount;
              retryRequest = true;
            }
          } else {
            String challengeString = responseHeaders.findValue(decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006d\u0040\u0014\u0050\u0007\u0042\u0041\u0009\u005b\u0003\u0058\u0050"));
            drainResponseBody();

            if ( !proxyAuthentication.setHeaders(this, authChallenge.getHeaderParser(), challengeString) ) {
              activeConnection.getProxyHostUsed();
              activeConnection.getProxyPortUsed();
              releaseConnection();
              throw new IOException(decodeLiteral(""));
            }

            pendingAuthObject = null;
            proxyRetryPending = false;
            retryRequest = true;
          }
        }

        if ( retryRequest ) {
          if ( loopCount < maxRetries ) {
            continue;
          }
        } else {
          if ( proxyAuthentication != null ) {
            proxyAuthentication.addToCache();
          }

          if ( responseCode != HTTP_OK ) {
            releaseConnection();
          }
        }

        if ( loopCount < maxRetries && responseCode == HTTP_OK ) {
          break;
        }

        throw new IOException(decodeLiteral("") + statusLine + "");
      }
    } finally {
      if ( responseCode == HTTP_PROXY_AUTH && proxyAuthentication != null ) {
        proxyAuthentication.endAuthRequest();
      }
    }

    requestHeaders = backupRequestHeaders;
    responseHeaders.reset();
  }

  private void writeTunnelHeaders ( ) throws IOException {
    int port = url.getPort();

    if ( port == -1 ) {
      port = url.getDefaultPort();
    }

    requestHeaders.prepend(decodeLiteral("\u0021\u0063\u007b\u002e\u007d\u0021\u0078\u0015") + url.getHost() + ":" + port + " " +
                     decodeLiteral("\u002a\u0078\u0061\u0030\u0017\u0053\u0002\u0004"), null);
    requestHeaders.setIfNotSet(decodeLiteral("\u0037\u005f\u0050\u0012\u0015\u0023\u004b\u0050\u000e\u004c"), userAgentString);

    String hostHeader = url.getHost();

    if ( port != -1 && port != url.getDefaultPort() ) {
      hostHeader += ":" + String.valueOf(port);
    }

    requestHeaders.setIfNotSet(decodeLiteral("\u002a\u0043\u0046\u0014"), hostHeader);
    requestHeaders.setIfNotSet(decodeLiteral("\u0023\u004f\u0056\u0005\u0048\u0016"), decodeLiteral("\u0048\u0003\u001f"));

    addProxyAuthHeader(requestHeaders);

    activeConnection.writeRequest(requestHeaders, null);

    requestHeaders.set(0, null, null);
  }

  private void addProxyAuthHeader ( HeaderTable headers ) {
    AuthenticationInfo proxyAuthentication = AuthenticationInfo.getProxyAuth(activeConnection.getProxyHostUsed(), activeConnection.getProxyPortUsed());

    if ( proxyAuthentication != null && proxyAuthentication.supportsPreemptiveAuthorization() ) {
      headers.setIfNotSet(proxyAuthentication.getHeaderName(), proxyAuthentication.getHeaderValue(url, method));
      proxyAuthenticator = proxyAuthentication;
    }
  }

  /* Finds the authentication scheme of the proxy challenge and builds an
   * authenticator for it from cached credentials, the Authenticator or
   * the registered callback.
   */
  private AuthenticationInfo createAuthenticator ( AuthChallenge authChallenges ) {
    AuthenticationInfo proxyAuthentication = null;
    final String rawChallenge = authChallenges.getRaw();
    boolean anonymousTry = false;

    final String proxyHost = activeConnection.getProxyHostUsed();
    final int proxyPort = activeConnection.getProxyPortUsed();

    if ( (proxyHost != null) && authChallenges.isPresent() ) {
      final HeaderParser authenticationHeader = authChallenges.getHeaderParser();
      String currentRealm = authenticationHeader.findValue(decodeLiteral("\u0010\u0049\u0054\u000c\u0055"));
      final String authChallenge = authChallenges.getScheme();

      char authType;

      if ( decodeLiteral("\u0020\u004d\u0046\u0009\u005b").equalsIgnoreCase(authChallenge) ) {
        authType = 'B';
      } else if ( decodeLiteral("\u0026\u0045\u0052\u0005\u004b\u0016").equalsIgnoreCase(authChallenge) ) {
        authType = 'D';
      } else if ( decodeLiteral("\u002c\u0049\u0052\u000f\u004c\u000b\u004d\u0041\u0005").equalsIgnoreCase(authChallenge) && NegotiateAuthentication.isSupported() ) {
        if ( NegotiateAuthentication.isEnabled() ) {
          authType = NegotiateAuthentication.TYPE;
          proxyRetryPending = true;
        } else {
          if ( sslHelper != null ) {
            sslHelper.println(decodeLiteral(""));
          }

          authType = '\0';
        }
      } else {
        authType = '\0';
      }

      if ( currentRealm == null ) {
        currentRealm = "";
      }

      proxyAuthentication = AuthenticationInfo.getProxyAuth(proxyHost, proxyPort, currentRealm, authType);

      if ( proxyAuthentication == null ) {
        if ( authType == 'B' ) {
          InetAddress proxyHostAddress = null;

          try {
            proxyHostAddress = (InetAddress)AccessController.doPrivileged(new PrivilegedExceptionAction() {
              private final String hostName;
              {
                this.hostName = proxyHost;
              }

              public Object run ( ) throws UnknownHostException {
                return InetAddress.getByName(this.hostName);
              }
            });
          } catch ( PrivilegedActionException privilegedActionException ) {
          }

          PasswordAuthentication passwordAuthentication = requestPasswordAuth(proxyHost, proxyHostAddress, proxyPort, decodeLiteral("\n\u0058\u0041\u0010"), currentRealm, authChallenge);

          if ( passwordAuthentication != null ) {
            proxyAuthentication = new BasicAuthentication(true, proxyHost, proxyPort, currentRealm, passwordAuthentication);
          }
        } else if ( authType == 'D' ) {
          PasswordAuthentication passwordAuthentication = requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), currentRealm, authChallenge);

          if ( passwordAuthentication != null ) {
            DigestAuthentication.DigestState digestState = new DigestAuthentication.DigestState();

            proxyAuthentication = new DigestAuthentication(true, proxyHost, proxyPort, currentRealm, authChallenge, passwordAuthentication, digestState);
          }
        } else if ( authType == NegotiateAuthentication.TYPE ) {
          PasswordAuthentication passwordAuthentication = null;

          if ( !anonymousProxyAllowed ) {
            passwordAuthentication = requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), "", authChallenge);
          }

          anonymousTry = anonymousProxyAllowed;
          anonymousProxyAllowed = false;

          proxyAuthentication = new NegotiateAuthentication(true, proxyHost, proxyPort, passwordAuthentication);
        }
      }

      if ( proxyAuthentication == null && globalSslCallback != null && globalSslCallback.supportsScheme(authChallenge) ) {
        try {
          URL proxyURL = new URL(decodeLiteral("\n\u0058\u0041\u0010"), proxyHost, proxyPort, "");
          String pass = globalSslCallback.getCredentials(proxyURL, authChallenge, currentRealm);

          if ( pass != null ) {
            proxyAuthentication = new BasicAuthentication(true, proxyHost, proxyPort, currentRealm, pass);
          }
        } catch ( MalformedURLException malformedURLException ) {
        }
      }

      if ( proxyAuthentication != null ) {
        if ( !proxyAuthentication.setHeaders(this, authenticationHeader, rawChallenge) ) {
          // the default credentials made no token: the principal and password are asked for
          proxyAuthentication = anonymousTry ? createAuthenticator(authChallenges) : null;
        }
      }
    }

    return proxyAuthentication;
  }

  // Finds the authentication scheme of the server challenge and builds an
  // authenticator for it from cached credentials, the Authenticator or
  // the registered callback.
  private AuthenticationInfo createServerAuthenticator ( AuthChallenge serverAuthChallenge ) {
    AuthenticationInfo serverAuthentication = null;
    String rawChallenge = serverAuthChallenge.getRaw();
    boolean anonymousTry = false;

    if ( serverAuthChallenge.isPresent() ) {
      HeaderParser authenticationHeader = serverAuthChallenge.getHeaderParser();
      String currentRealm = authenticationHeader.findValue(decodeLiteral("\u0010\u0049\u0054\u000c\u0055"));
      String authChallenge = serverAuthChallenge.getScheme();
      char authType;

      if ( decodeLiteral("\u0020\u004d\u0046\u0009\u005b").equalsIgnoreCase(authChallenge) ) {
        authType = 'B';
      } else if ( decodeLiteral("\u0026\u0045\u0052\u0005\u004b\u0016").equalsIgnoreCase(authChallenge) ) {
        authType = 'D';
      } else if ( decodeLiteral("\u002c\u0049\u0052\u000f\u004c\u000b\u004d\u0041\u0005").equalsIgnoreCase(authChallenge) && NegotiateAuthentication.isSupported() ) {
        if ( NegotiateAuthentication.isEnabled() ) {
          authType = NegotiateAuthentication.TYPE;
          serverRetryPending = true;
        } else {
          if ( sslHelper != null ) {
            sslHelper.println(decodeLiteral(""));
          }

          authType = '\0';
        }
      } else {
        authType = '\0';
      }

      authHeaderValue = authenticationHeader.findValue(decodeLiteral("\u0006\u0043\u0058\u0001\u0051\u000c"));

      if ( currentRealm == null ) {
        currentRealm = "";
      }

      serverAuthentication = AuthenticationInfo.getServerAuth(url, currentRealm, authType);

      InetAddress serverAddress = null;

      if ( serverAuthentication == null ) {
        try {
          serverAddress = InetAddress.getByName(url.getHost());
        } catch ( UnknownHostException unknownHostException ) {
        }
      }

      int serverPort = url.getPort();
      if ( serverPort == -1 ) {
        serverPort = url.getDefaultPort();
      }

      if ( serverAuthentication == null ) {
        PasswordAuthentication password;

        if ( authType == 'B' ) {
          password = requestPasswordAuth(url.getHost(), serverAddress, serverPort, url.getProtocol(), currentRealm, authChallenge);

          if ( password != null ) {
            serverAuthentication = new BasicAuthentication(false, url, currentRealm, password);
          }
        }

        if ( authType == 'D' ) {
          password = requestPasswordAuth( url.getHost(), serverAddress, serverPort, url.getProtocol(), currentRealm, authChallenge);

          if ( password != null ) {
            authState = new DigestAuthentication.DigestState();
            serverAuthentication = new DigestAuthentication(false, url, currentRealm, authChallenge, password, authState);
          }
        }

        if ( authType == NegotiateAuthentication.TYPE ) {
          URL hostURL;

          try {
            hostURL = new URL(url, "/");
          } catch ( Exception exception ) {
            hostURL = url;
          }

          PasswordAuthentication passwordAuthentication = null;

          if ( !anonymousServerAllowed ) {
            passwordAuthentication = requestPasswordAuth(url.getHost(), serverAddress, serverPort, url.getProtocol(), "", authChallenge);
          }

          anonymousTry = anonymousServerAllowed;
          anonymousServerAllowed = false;
          serverAuthentication = new NegotiateAuthentication(false, hostURL, passwordAuthentication);
        }
      }

      if ( serverAuthentication == null && globalSslCallback != null && globalSslCallback.supportsScheme(authChallenge) ) {
        String pass = globalSslCallback.getCredentials(url, authChallenge, currentRealm);

        if ( pass != null ) {
          serverAuthentication = new BasicAuthentication(false, url, currentRealm, pass);
        }
      }

      if ( serverAuthentication != null ) {
        if ( !serverAuthentication.setHeaders(this, authenticationHeader, rawChallenge) ) {
          // the default credentials made no token: the principal and password are asked for
          serverAuthentication = anonymousTry ? createServerAuthenticator(serverAuthChallenge) : null;
        }
      }
    }

    return serverAuthentication;
  }

  /**
   * Hands the authentication response header to the proxy and server
   * authenticators still waiting for it.
   */
  private void updateAuthState ( boolean returnToPool ) throws IOException {
    try {
      if (!authInfoPending) {
        return;
      }

      if (checkProxyAuthInfo && proxyAuthenticator != null) {
        String authResponse = responseHeaders.findValue(decodeLiteral("\u0032\u005e\u005a\u0018\u0041\u004f\u006d\u0040\u0014\u0050\u0007\u0042\u0041\u0009\u005b\u0003\u0058\\\u000f\u0056\u004f\u0065\u005b\u0006\u0057"));

        if ( returnToPool || authResponse != null ) {
          proxyAuthenticator.checkResponse(authResponse, method, url);
          proxyAuthenticator = null;
        }
      }

      if (checkServerAuthInfo && serverAuthenticator != null) {
        String authResponse = responseHeaders.findValue(decodeLiteral("\u0023\u0059\u0041\u0008\u005d\u000c\u0058\\\u0003\u0059\u0016\u0045\u005a\u000e\u0015\u002b\u0042\u0053\u000f"));

        if ( returnToPool || authResponse != null ) {
          serverAuthenticator.checkResponse(authResponse, method, url);
          serverAuthenticator = null;
        }
      }

      if ( serverAuthenticator == null && proxyAuthenticator == null ) {
        authInfoPending = false;
      }
    } catch ( IOException ioException ) {
      releaseConnection();
      connected = false;
      throw ioException;
    }
  }

  static void updateAuthStateOf ( HttpRequest httpRequest, boolean returnToPool ) throws IOException {
    httpRequest.updateAuthState(returnToPool);
  }

  private boolean handleRedirect ( ) throws IOException {
    if ( !getInstanceFollowRedirects() ) {
      return false;
    }

    int responseCode = getResponseCode();

    if ( responseCode >= HTTP_MULT_CHOICE &&
         responseCode <= 307 &&
         responseCode != HTTP_NOT_MODIFIED &&
         responseCode != 306 ) {

      String location = getHeaderField(decodeLiteral("\u002e\u0043\u0056\u0001\u004c\u000b\u0043\u005b"));

      if ( location == null ) {
        return false;
      }

      URL redirectURL;

      try {
        redirectURL = new URL(location);

        if ( !url.getProtocol().equalsIgnoreCase(redirectURL.getProtocol()) ) {
          return false;
        }

      } catch ( MalformedURLException malformedURLException ) {
        redirectURL = new URL(url, location);
      }

      releaseConnection();
      responseHeaders = new HeaderTable();

      if ( responseCode == HTTP_USE_PROXY ) {
        connectThroughProxy(url, redirectURL.getHost(), redirectURL.getPort());
        requestHeaders.set(0, method + " " + activeConnection.getRequestURI() + " " +
                         decodeLiteral("\u002a\u0078\u0061\u0030\u0017\u0053\u0002\u0004"), null);
        connected = true;
      } else {
        url = redirectURL;

        if ( method.equals(decodeLiteral("\u0032\u0063\u0066\u0034")) && !Boolean.getBoolean(decodeLiteral("\n\u0058\u0041\u0010\u0016\u0011\u0058\u0047\u0009\u005b\u0016\u007c\u005a\u0013\u004c\u0030\u0049\u0051\u0009\u004a\u0007\u004f\u0041")) && responseCode != 307 ) {
          requestHeaders = new HeaderTable();
          requestHeadersSent = false;
          setRequestMethod(decodeLiteral("\u0025\u0069\u0061"));
          requestBuffer = null;

          if ( !isAlreadyConnected() ) {
            connect();
          }
        } else {
          if ( !isAlreadyConnected() ) {
            connect();
          }

          requestHeaders.set(0, method + " " + activeConnection.getRequestURI() + " " + decodeLiteral("\u002a\u0078\u0061\u0030\u0017\u0053\u0002\u0004"), null);

          int port = url.getPort();
          String hostHeader = url.getHost();

          if ( port != -1 && port != url.getDefaultPort() ) {
            hostHeader += ":" + String.valueOf(port);
          }

          requestHeaders.set(decodeLiteral("\u002a\u0043\u0046\u0014"), hostHeader);
        }
      }

      return true;
    }

    return false;
  }

  private void drainResponseBody ( ) throws IOException {
    activeConnection.reuse = true;
    savedConnection = activeConnection;

    InputStream inputStream = activeConnection.getInputStream();

    try {
      if ( inputStream instanceof FixedLengthStream || inputStream instanceof ClosingStream ) {
        while ( inputStream.read(copyBuffer) > 0 );
      } else {
        int value = 0;
        int contentLength = 0;

        try {
          contentLength = Integer.parseInt(responseHeaders.findValue(decodeLiteral("\u0021\u0043\u005b\u0014\u005d\u000c\u0058\u0018\u002c\u005d\u000c\u004b\u0041\u0008")));
        } catch ( Exception exception ) {
        }

        for ( int read = 0; read < contentLength; read += value ) {
          value = inputStream.read(copyBuffer);

          if ( value == -1 ) {
            break;
          }
        }
      }
    } catch ( IOException ioException ) {
      activeConnection.reuse = false;
      savedConnection = null;

      releaseConnection();
      return;
    }

    try {
      if ( inputStream instanceof ClosingStream ) {
        inputStream.close();
      }
    } catch ( IOException ioException ) {
    }

    responseCode = -1;
    responseHeaders = new HeaderTable();
    connected = false;
  }

  private void releaseConnection ( ) {
    responseCode = -1;

    if ( currentRequest != null ) {
      ResourceCache.instance.remove(currentRequest);
    }

    if ( activeConnection != null ) {
      activeConnection.closeServer();
      activeConnection = null;
      connected = false;
    }
  }

  /**
   * Disconnects the connection.
   *
   */
  @Override
  public void disconnect ( ) {
    responseCode = -1;

    if ( currentRequest != null ) {
      ResourceCache.instance.remove(currentRequest);
    }

    if ( activeConnection != null ) {
      if ( responseStream != null ) {
        HttpClientConnection http = activeConnection;

        boolean keepingAlive = http.isKeepingAlive();

        try {
          responseStream.close();
        } catch ( IOException ioException ) {
        }

        if ( keepingAlive ) {
          http.closeIdleConnection();
        }
      } else {
        activeConnection.closeServer();
      }

      activeConnection = null;
      connected = false;
    }
  }

  /**
   * Indicates if the connection is going through a proxy.
   */
  @Override
  public boolean usingProxy ( ) {
    if ( activeConnection != null ) {
      return (activeConnection.getProxyHostUsed() != null);
    }

    return false;
  }

  /**
   * Returns the value of the named header field.
   */
  @Override
  public String getHeaderField ( String name ) {
    try {
      getInputStream();
    } catch ( IOException ioException ) {
    }

    return responseHeaders.findValue(name);
  }

  /**
   * Returns an unmodifiable Map of the header fields.
   * The Map keys are Strings that represent the response-header field names.
   * Each Map value is an unmodifiable List of Strings that represents
   * the corrosponding field values.
   *
   * @return a Map of header fields
   */
  @Override
  public Map getHeaderFields ( ) {
    try {
      getInputStream();
    } catch ( IOException ioException ) {
    }

    return responseHeaders.getHeaders();
  }

  /**
   * Returns the value for the nth header field.
   * It returns null if there are fewer than n fields.
   * <P>
   * This can be used to iterate through all the headers
   * in the message.
   *
   * @see HttpURLConnection#getHeaderFieldKey
   */
  @Override
  public String getHeaderField ( int n ) {
    try {
      getInputStream();
    } catch ( IOException ioException ) {
    }

    return responseHeaders.getValue(n);
  }

  /**
   * Returns the key for the nth header field.
   * It returns null if there are fewer than n fields.
   * This can be used in conjunction with getHeaderField(int) to iterate
   * through all the headers in the message.
   *
   * @see HttpURLConnection#getHeaderField
   */
  @Override
  public String getHeaderFieldKey ( int n ) {
    try {
      getInputStream();
    } catch ( IOException ioException ) {
    }

    return responseHeaders.getKey(n);
  }

  /**
   * Set a field for the request header.
   *
   * @param field the keyword by which the request header is known
   *            (for example, "<code>Accept</code>").
   * @param newValue the value associated with it.
   * @see #getRequestProperty(java.lang.String)
   */
  @Override
  public void setRequestProperty ( String field, String newValue ) {
    super.setRequestProperty(field, newValue);
    validateHeader(field, newValue);
    requestHeaders.set(field, newValue);
  }

  /**
   * Adds a general request header field. It will not overwrite existing
   * fields with the same key.
   */
  @Override
  public void addRequestProperty ( String key, String value ) {
    super.addRequestProperty(key, value);
    validateHeader(key, value);
    requestHeaders.add(key, value);
  }

  void setHeaderInternal ( String key, String value ) {
    validateHeader(key, value);
    requestHeaders.set(key, value);
  }

  /**
   * Returns the value of the named general request header field.
   *
   * @param name the keyword by which the request header is known
   *            (for example, Accept).
   * @see #setRequestProperty(java.lang.String, java.lang.String)
   */
  @Override
  public String getRequestProperty ( String name ) {
    if ( name != null ) {
      for ( int i = 0; i < restrictedRequestHeaders.length; ++i ) {
        if ( name.equalsIgnoreCase(restrictedRequestHeaders[i]) ) {
          return null;
        }
      }
    }

    return requestHeaders.findValue(name);
  }

  /**
   * Gets the request properties associated with the HTTP request.
   * This returns an unmodifiable Map whose keys are Strings that represent
   * the HTTP Header field names.  Each value in
   * the Map is a List that contains the string values for the
   * associated field.  Any changes that are made to this Map
   * are not reflected in the properties associated with the HTTP
   * request when it is sent.
   *
   * @exception IllegalStateException already connected
   */
  @Override
  public Map getRequestProperties ( ) {
    if ( connected ) {
      throw new IllegalStateException(decodeLiteral(""));
    }

    return requestHeaders.getHeaders(restrictedRequestHeaders);
  }

  @Override
  public void finalize ( ) {
  }

  String requestMethod ( ) {
    return method;
  }

  private static String decodeLiteral ( final String value ) {
    return decodeLiteral(value, 98, 44, 53, 96, 56);
  }

  // XOR-decodes an obfuscated literal with a five-key cycle.
  private static String decodeLiteral ( final String value, int key0, int key1, int key2, int key3, int key4 ) {
    char[] source = value.toCharArray();
    int length = source.length;
    char[] result = source;
    int index = 0;

    for ( boolean trimming = true;; ) {
      if ( trimming ) {
        if ( index >= length ) {
          break;
        }

        trimming = false;
        continue;
      }

      int xorKey;

      switch ( index % 5 ) {
        case 0:
          xorKey = key0;
          break;
        case 1:
          xorKey = key1;
          break;
        case 2:
          xorKey = key2;
          break;
        case 3:
          xorKey = key3;
          break;
        default:
          xorKey = key4;
      }

      source[index] = (char)(result[index] ^ xorKey);
      ++index;

      if ( length != 0 ) {
        trimming = true;
      } else {
        source = result;
        index = length;
      }
    }

    return new String(result);
  }

  static class ConnectionInputStream extends FilterInputStream {

    private final HttpRequest owner;

    public ConnectionInputStream(HttpRequest httpRequest, InputStream inputStream) {
      super(inputStream);
      owner = httpRequest;
    }

    public void close() throws IOException {
      try {
        super.close();
      } finally {
        owner.activeConnection = null;
        HttpRequest.updateAuthStateOf(owner, true);
      }
    }
  }
}
