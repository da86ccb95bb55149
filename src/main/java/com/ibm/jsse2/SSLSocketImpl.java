package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * Implementation of an SSL socket.
 */
final class SSLSocketImpl extends DelegatingSocket
		implements ProtocolSession {

	// The states for this socket
	private final static int STATE_UNCONNECTED = 0;
	private final static int STATE_INITIAL = 1;
	private final static int STATE_HANDSHAKE_REQUESTED = 2;
	private final static int STATE_HANDSHAKING = 3;
	private final static int STATE_ERROR = 4;
	private final static int STATE_CLOSING = 5;
	private final static int STATE_CLOSED = 6;
	private final static int STATE_CLOSED_FINAL = 7;

	private int state;

	private boolean changeCipherReceived;

	private SSLException storedException;

	// These values specify how client authentication is to be performed:
	// none, requested or required.
	static final byte NO_CLIENT_AUTH = 0;
	static final byte WANT_CLIENT_AUTH = 1;
	static final byte NEED_CLIENT_AUTH = 2;

	private byte clientAuthMode; // client authentication mode

	private boolean serverMode; // true if it's the server side of the socket

	private CipherSuiteList cipherSuites; // enabled suites

	private boolean sessionCreationEnabled = true;  // may new sessions
			// be created?

	private String hostname; // hostname of server we're talking to.  May do
			// reverse name lookup if necessary.

	private boolean autoClose = true; // whether closing also closes the
			// underlying socket

	private Object handshakeLock; // serializes the initial handshake

	Object writeLock; // lock protecting "writeCipher" and writing

	private Object readLock; // lock protecting "readCipher" and reading

	private SslMac readState; // MAC for incoming records

	private SslMac writeState; // MAC for outgoing records

	private CipherEngine readCipher;

	private CipherEngine writeCipher;

	private SslContextImpl context; // per-context SSL configuration values

	private SessionImpl session; // the active session (handshake completes
			// before this can be set to a "real" value)

	private SslHandshakeState handshaker; // current handshake, null once
			// it has finished

	private OpaqueBytes peerSessionInfo;

	private boolean secureRenegotiation;

	private byte[] clientVerifyData;

	private byte[] serverVerifyData;

	private byte[] peerCertificateDigest;

	private HashMap handshakeListeners; // listeners to be notified

	private InputStream rawInput; // cache of super's input stream
			// (saves synchronization)

	private OutputStream rawOutput; // cache of super's output stream

	private RecordInputStream input; // the single input stream on this socket

	private OutputBuffer output; // the single output stream on this socket

	private ProtocolVersionList enabledProtocols;

	// protocol version currently in use
	private ProtocolVersion protocolVersion = ProtocolVersion.defaultVersion;

	///
	/// Generic debugging support
	///
	private static final Debug debugTrace =
			Debug.getInstance(decodeString(""));

	private boolean initialHandshakePending = true;

	static {
		if (debugTrace != null && Debug.isEnabled(
				decodeString("")) //$NON-NLS-1$
		) {
			if (DebugConfig.splitFirstRecord) {
				System.out.println(
						decodeString(""));
			} else {
				System.out.println(
						decodeString(""));
			}
		}
	}

	static boolean filterCipherSuites;

	static {
		// A system property controls whether client sockets use the
		// filtered cipher suite list
		PrivilegedAction pa = new PrivilegedAction() {
			@Override
			public Object run() {
				return System.getProperty(
						decodePropertyName(
								"\u0046\u0032\u0041\u0037\u0005\u0047\u0030\u0002\u0073\u001f\u0056\u0038\u001e\u0037\n\u004c\u0031\u0058\u007c\u001e\u0066\u0034\\\u0071\u0009\u0057\u000e\u0059\u0070\u0018\u0040\u002e"));
			}

			// XOR-decodes the obfuscated property name
			private String decodePropertyName(String s) {
				final char[] data = s.toCharArray();
				final int length = data.length;
				int i = 0;
				while (i < length) {
					char x = data[i];
					switch (i % 5) {
						case 0:
							x ^= 0x25;
							break;
						case 1:
							x ^= 0x5d;
							break;
						case 2:
							x ^= 0x2c;
							break;
						case 3:
							x ^= 0x19;
							break;
						default:
							x ^= 0x6c;
							break;
					}
					data[i] = x;
					i++;
				}
				return new String(data);
			}
		};
		String s = (String) AccessController.doPrivileged(pa);
		if (s != null) {
			filterCipherSuites = !s
					.equalsIgnoreCase(
							decodeString("\u001e\u004b\u0078\u0044\u0004")); //$NON-NLS-1$
		} else {
			filterCipherSuites = true;
		}

		if (debugTrace != null && Debug.isEnabled(
				decodeString("")) //$NON-NLS-1$
		) {
			if (filterCipherSuites) {
				System.out.println(decodeString(
						""));
			} else {
				System.out.println(decodeString(
						"")); //$NON-NLS-1$
			}
		}
	}

	//
	// CONSTRUCTORS
	//

	/**
	 * Constructs an SSL connection to a named host at a specified
	 * port, using the authentication context provided.  This endpoint
	 * acts as the client.
	 */
	SSLSocketImpl(SslContextImpl context,
			String host, int port)
			throws IOException, UnknownHostException {
		hostname = host;
		initialize(context, false);
		// the following call implicitly calls initStreams
		connect(new InetSocketAddress(host, port), 0);
	}

	/**
	 * Constructs an SSL connection to a server at a specified address,
	 * and TCP port, using the authentication context provided.  This
	 * endpoint acts as the client.
	 */
	SSLSocketImpl(SslContextImpl context,
			InetAddress address, int port)
			throws IOException, UnknownHostException {
		initialize(context, false);
		// the following call implicitly calls initStreams
		connect(new InetSocketAddress(address, port), 0);
	}

	/**
	 * Constructs an SSL connection to a named host at a specified
	 * port, using the authentication context provided.  This endpoint
	 * acts as the client.
	 *
	 * @param host   name of the host with which to connect
	 * @param port   port number
	 * @param localAddr the address we bind to locally
	 * @param localPort the port we bind to locally
	 */
	SSLSocketImpl(SslContextImpl context,
			String host, int port, InetAddress localAddr, int localPort)
			throws IOException, UnknownHostException {
		hostname = host;
		initialize(context, false);
		bind(new InetSocketAddress(localAddr, localPort));
		connect(new InetSocketAddress(host, port), 0);
	}

	/**
	 * Constructs an SSL connection to a server at a specified address,
	 * and TCP port, using the authentication context provided.  This
	 * endpoint acts as the client.
	 *
	 * @param address the server's host
	 * @param port   its port
	 * @param localAddress the address we bind to locally
	 * @param localPort the port we bind to locally
	 */
	SSLSocketImpl(SslContextImpl context,
			InetAddress address, int port,
			InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		initialize(context, false);
		bind(new InetSocketAddress(localAddress, localPort));
		connect(new InetSocketAddress(address, port), 0);
	}

	/**
	 * Package-private constructor for an unconnected socket with the
	 * given mode, cipher suites, client authentication mode and protocols.
	 */
	SSLSocketImpl(SslContextImpl context, boolean serverMode,
			CipherSuiteList suites, byte clientAuth,
			boolean sessionCreation, ProtocolVersionList protocols)
			throws IOException {
		this.clientAuthMode = clientAuth;
		this.sessionCreationEnabled = sessionCreation;
		initialize(context, serverMode); // DOES NOT CALL initStreams
		this.cipherSuites = suites;
		this.enabledProtocols = protocols;
	}

	/**
	 * Constructs an unconnected client socket.
	 */
	SSLSocketImpl(SslContextImpl context) {
		initialize(context, false);
	}

	/**
	 * Package-private constructor used for layering SSL over some
	 * already connected socket.  This endpoint acts as the client.
	 * <BR>
	 * Because the handshaking uses these streams, they are allocated
	 * here during construction and cached.
	 */
	SSLSocketImpl(SslContextImpl context,
			Socket socket,
			String host, int port, boolean autoClose)
			throws IOException {
		super(socket);
		if (!socket.isConnected()) {
			throw new SocketException(
					decodeString("")); //$NON-NLS-1$
		}
		hostname = host;
		initialize(context, false);
		this.autoClose = autoClose;
		initStreams();
	}

	/**
	 * Common initialization for all constructors.
	 */
	private void initialize(SslContextImpl context, boolean serverMode) {
		this.context = context;
		session = SessionImpl.NULL_SESSION;
		this.serverMode = serverMode;
		state = STATE_UNCONNECTED;
		readCipher = CipherEngine.NULL_CIPHER_ENGINE;
		readState = SslMac.NULL_MAC;
		writeCipher = CipherEngine.NULL_CIPHER_ENGINE;
		writeState = SslMac.NULL_MAC;
		cipherSuites = CipherSuiteList.getDefault();
		enabledProtocols = new ProtocolVersionList(
				context.protocols);

		// locks
		handshakeLock = new Object();
		writeLock = new Object();
		readLock = new Object();

		// set up input/output streams
		input = new RecordInputStream(this);
		output = new OutputBuffer(this);
	}

	/**
	 * Connects this socket to the server.  Only allowed when this socket
	 * is not layered over another one.
	 *
	 * @param endpoint the server
	 * @param timeout  how long to wait for the connection
	 */
	@Override
	public void connect(SocketAddress endpoint, int timeout)
			throws IOException {
		if (delegate != this) {
			throw new SocketException(
					decodeString(
							"")); //$NON-NLS-1$
		}
		if (!(endpoint instanceof InetSocketAddress)) {
			throw new SocketException(
					decodeString(
							"")); //$NON-NLS-1$
		}
		super.connect(endpoint, timeout);
		initStreams();
	}

	/**
	 * Initialise the cached raw data streams, and note that the
	 * handshaker is pending.
	 */
	void initStreams()
			throws IOException {
		if (delegate == this) {
			rawInput = super.getInputStream();
			rawOutput = super.getOutputStream();
		} else {
			// If we are a delegate, then get the streams from the
			// socket we are layered on
			rawInput = delegate.getInputStream();
			rawOutput = delegate.getOutputStream();
		}

		initHandshaker();
	}

	/**
	 * Return the current state of this socket
	 */
	private synchronized int getState() {
		return state;
	}

	/**
	 * Set the current state of this socket
	 */
	private synchronized void setState(int newState) {
		state = newState;
	}

	//
	// OUTPUT RECORD SUPPORT
	//

	/**
	 * Write an SSL record in this socket.  Application data is only
	 * written once the connection is usable; the initial handshake is
	 * started first if needed.
	 */
	public void writeRecord(OutputRecord r)
			throws IOException {
		while (r.getContentType() == 23) { // application data
			switch (getState()) {
				case STATE_INITIAL:
					beginHandshake();
					continue;

				case STATE_HANDSHAKE_REQUESTED:
				case STATE_HANDSHAKING:
					break;

				case STATE_ERROR:
					// always throws the stored exception
					sendAlertWithMessage((byte) 0, decodeString(""));
					continue;

				case STATE_CLOSING:
				case STATE_CLOSED_FINAL:
				case STATE_CLOSED:
					if (storedException != null) {
						throw storedException;
					}
					throw new SocketException(
							decodeString(
									"")); //$NON-NLS-1$
				default:
					throw new SSLProtocolException(decodeString(
							"")); //$NON-NLS-1$
			}
			break;
		}

		synchronized (writeLock) {
			if (!r.isEmpty()) {
				r.applyMac(writeState);
				r.applyCipher(writeCipher);
				r.append(rawOutput);

				// the first application data record since the write
				// cipher was loaded has been sent
				if (initialHandshakePending
						&& r.getContentType() == 23) {
					initialHandshakePending = false;
				}
			}
		} // synchronized writeLock
	}

	/**
	 * Checks the protocol version in use, the write cipher, whether
	 * application data has been written since the write cipher was
	 * loaded, and the verbose debug setting.
	 */
	@Override
	public boolean isSplitFirstRecord() {
		synchronized (writeLock) {
			return protocolVersion.major <= ProtocolVersion.TLS_1_0.major &&
					writeCipher.hasPadding() &&
					!initialHandshakePending && DebugConfig.splitFirstRecord;
		}
	}

	/**
	 * Receive SSL records on this socket until application data is
	 * available in the given record.
	 */
	@Override
	public void dispatchRecord(InputRecordStream r)
			throws IOException {
		if (getState() == STATE_INITIAL) {
			beginHandshake();
		}
		processIncoming(r, true);
	}

	/**
	 * Reads and handles incoming records.  If expectAppData is false,
	 * returns once the handshake has finished and fails on application
	 * data; otherwise returns once application data has been read.
	 */
	private void processIncoming(InputRecordStream r, boolean expectAppData)
			throws IOException {

		synchronized (readLock) {
			while (true) {
				int s = getState();
				if (s == STATE_CLOSED || s == STATE_ERROR ||
						s == STATE_CLOSED_FINAL) {
					r.close();
					return;
				}
				try {
					r.setAppDataReady(false);
					r.readRecord(rawInput, rawOutput);
				} catch (SSLProtocolException e) {
					// If there is a problem in the record protocol,
					// let the other side know.
					try {
						sendAlertWithCause((byte) 10, e); // unexpected_message
					} catch (IOException ee) {
						// ignore, the original exception is rethrown
					}
					throw e;
				} catch (EOFException e) {
					// EOF is only an error while handshaking or while
					// still connected
					boolean handshaking = getState() <= STATE_INITIAL;

					boolean rethrow = connected || handshaking;

					if (debugTrace != null &&
							Debug.isEnabled(
									decodeString("")
							)) {
						System.out.println(
								getThreadName() +
										decodeString(
												"") + (rethrow ? decodeString(
												"") : decodeString(
												"")
								));
					}

					if (rethrow) {
						SSLException ee;

						if (handshaking) {
							ee = new SSLHandshakeException(
									decodeString("")); //$NON-NLS-1$
						} else {
							ee = new SSLProtocolException(
									decodeString("")); //$NON-NLS-1$
						}
						ee.initCause(e);
						throw ee;
					} else {
						// The peer closed the connection.
						closeInternal(false);
					}
					continue;
				}

				try {
					r.decryptRecord(readState, readCipher);
				} catch (BadPaddingException e) {
					byte alertCode;
					if (r.getContentType() == 22) { // handshake
						alertCode = 40; // handshake_failure
					} else {
						alertCode = 20; // bad_record_mac
					}

					fatalAlert(alertCode, e.getMessage(), e);
				}

				synchronized (this) {
					switch (r.getContentType()) {
						case 21: // alert
							handleAlert(r);
							continue;

						case 20: // change_cipher_spec
							if (state != STATE_INITIAL && state != STATE_HANDSHAKING ||
									r.available() != 1 || r.read() != 1) {
								sendAlertWithMessage((byte) 10, decodeString(
										"") + state); //$NON-NLS-1$
							}

							loadReadCipher();
							changeCipherReceived = true;
							continue;

						case 22: // handshake
							initHandshaker();
							changeCipherReceived = false;
							handshaker.readRecords(r);
							if (handshaker.isFinished()) {
								// Note:  the session field is not
								// guaranteed until the handshake is done.

								session = handshaker.getHandshakeRecord();
								peerSessionInfo = session.getSessionId();
								handshaker = null;
								setState(STATE_HANDSHAKE_REQUESTED);
								if (handshakeListeners != null) {
									final HandshakeCompletedEvent event =
											new HandshakeCompletedEvent(
													this, session);

									new HandshakeNotifier(
											new HashMap(handshakeListeners).entrySet(),
											event).start();
								}
							}
							if (!expectAppData && getState() == STATE_HANDSHAKE_REQUESTED) {
								return;
							}

							continue;

						case 23: // application data
							if (getState() != STATE_HANDSHAKE_REQUESTED &&
									getState() != STATE_HANDSHAKING &&
									getState() != STATE_CLOSING
							) {
								throw new SSLProtocolException(decodeString(
										"") + //$NON-NLS-1$
										getState());
							}
							// no application data between ChangeCipherSpec
							// and the end of the handshake
							if (changeCipherReceived) {
								throw new SSLProtocolException(decodeString(
										"")); //$NON-NLS-1$
							}
							if (!expectAppData) {
								throw new SSLException(decodeString(
										"")); //$NON-NLS-1$
							}
							r.setAppDataReady(true);
							return;

						default:
							if (debugTrace != null &&
									Debug.isEnabled(
											decodeString("")
									)) {
								System.out.println(getThreadName() +
										decodeString(
												"") +
										r.getContentType());
							}

					} // switch content type
				} // synchronized (this)
			} // while (true)
		} // synchronized (readLock)

	}

	public RecordInputStream getInput() {
		return input;
	}

//
// HANDSHAKING SUPPORT
//

	ServerHandshaker getServerHandshaker()
			throws SSLException {
		// Lazy initialization of handshaker
		initHandshaker();
		return (ServerHandshaker) handshaker;
	}

	/**
	 * Initialize the handshaker state, but only if it's not started.
	 */
	private void initHandshaker() {
		switch (state) {

			// Starting a new handshake.
			case STATE_UNCONNECTED:
			case STATE_HANDSHAKE_REQUESTED:
				break;

			// We're already in the middle of a handshake.
			case STATE_INITIAL:
			case STATE_HANDSHAKING:
				return;

			default:
				throw new IllegalStateException(
						decodeString("")); //$NON-NLS-1$
		}

		if (state == STATE_UNCONNECTED) {
			setState(STATE_INITIAL);
		} else {
			setState(STATE_HANDSHAKING);
		}

		boolean renegotiating = false;
		if (state == STATE_HANDSHAKING) {
			renegotiating = true;

			if (debugTrace != null &&
					Debug.isEnabled(
							decodeString("") //$NON-NLS-1$
					)) {
				System.out.println(getThreadName() + decodeString(
						"")); //$NON-NLS-1$
			}
		}

		if (serverMode) {
			handshaker = new ServerHandshaker(this, context,
					enabledProtocols, clientAuthMode, renegotiating);
		} else {
			handshaker = new ClientHandshake(this, context,
					enabledProtocols, renegotiating);
		}

		CipherSuiteList cs;
		if (!serverMode && filterCipherSuites && !renegotiating) {
			// initial handshake of a client socket with filtering enabled
			cs = cipherSuites.withScsv();
		} else {
			if (renegotiating &&
					cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
				cs = cipherSuites.withoutScsv();
			} else {
				cs = cipherSuites;
			}
		}
		handshaker.enabledCipherSuites = cs;

		handshaker.setEnableSessionCreation(sessionCreationEnabled);
		if (state == STATE_HANDSHAKING) {
			// Tell the handshake output which protocol version is in use.
			handshaker.output.record.setHandshakeVersion(protocolVersion);
		}
	}

	/**
	 * Performs the initial handshake if it hasn't been started yet.
	 */
	private void beginHandshake()
			throws IOException {
		synchronized (handshakeLock) {
			if (getState() == STATE_INITIAL) {
				InputRecordStream r = new InputRecordStream();

				r.setVersion(input.decodedBuffer.getVersion());
				r.setHandshakeHash(input.decodedBuffer.getHandshakeHash());
				r.markUninitialized();

				continueHandshake();

				// process incoming records until handshaking is finished
				processIncoming(r, false);
			}
		} // synchronized (handshakeLock)
	}

	/**
	 * Starts the initial handshake, or a new handshake on an
	 * established connection.
	 */
	@Override
	public void startHandshake()
			throws IOException {
		checkWritable();
		try {
			if (getState() == STATE_INITIAL) {
				beginHandshake();
			} else {
				continueHandshake();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Sends the first handshake message where this side has to start
	 * the handshake.
	 */
	private synchronized void continueHandshake()
			throws IOException {
		switch (state) {
			case STATE_UNCONNECTED:
				throw new SocketException(
						decodeString(""));
			case STATE_INITIAL:
				break;
			case STATE_HANDSHAKE_REQUESTED:
				initHandshaker();
				break;
			case STATE_HANDSHAKING:
				return;
			case STATE_ERROR:
			case STATE_CLOSED:
			case STATE_CLOSED_FINAL:
			case STATE_CLOSING:
			default:
				throw new SocketException(
						decodeString("")); //$NON-NLS-1$
		}

		if (!handshaker.isHandshakeComplete()) {
			if (handshaker instanceof ClientHandshake) {
				handshaker.sendHandshake();
			} else {
				// a server only starts a handshake here on an
				// established connection
				if (state != STATE_INITIAL) {
					handshaker.sendHandshake();
					handshaker.handshakeHash.prepare();
				}
			}
		}
	}

	/**
	 * Returns true once close() has completed.
	 */
	@Override
	public boolean isClosed() {
		return getState() == STATE_CLOSED_FINAL;
	}

	/**
	 * Returns false while the connection is being set up, is open or is
	 * closing, and true once it has failed or been closed.  Throws if the
	 * socket was never connected, was closed by close(), or a failure
	 * was recorded.
	 */
	@Override
	public boolean isReadable()
			throws IOException {
		switch (getState()) {
			case STATE_UNCONNECTED:
				throw new SocketException(
						decodeString("")); //$NON-NLS-1$

			case STATE_INITIAL:
			case STATE_HANDSHAKE_REQUESTED:
			case STATE_HANDSHAKING:
			case STATE_CLOSING:
				return false;

			case STATE_CLOSED_FINAL:
				throw new SocketException(
						decodeString("")); //$NON-NLS-1$
			default:
				// fall through and return true
		}
		// If there was an exception previously, report.
		if (storedException == null) {
			return true;
		}
		IOException e = new SSLException(
				decodeString("")
						+ storedException);
		e.initCause(storedException);
		throw e;
	}

	/**
	 * Check whether the application can still write data on this SSL socket.
	 */
	@Override
	public void checkWritable()
			throws IOException {
		// If no exception and state is not STATE_CLOSING, then
		// data can be sent.
		if (isReadable() || getState() == STATE_CLOSING) {
			throw new SocketException(
					decodeString("")); //$NON-NLS-1$
		}
	}

	/**
	 * Private helper method which closes the underlying transport.
	 * This may be a wrapped socket.
	 */
	private void closeTransport()
			throws IOException {
		if (debugTrace != null &&
				Debug.isEnabled(
						decodeString("") //$NON-NLS-1$
				)) {
			System.out.println(getThreadName() +
					decodeString("")); //$NON-NLS-1$
		}
		if (delegate == this) {
			super.close();
		} else {
			delegate.close();
		}
	}

	/**
	 * Closes this socket.
	 */
	@Override
	public void close()
			throws IOException {
		if (debugTrace != null &&
				Debug.isEnabled(
						decodeString(
								"")
				)) {
			System.out.println(
					getThreadName() + decodeString(
							""));
		}

		closeInternal(true);  // caller is initiating close
		setState(STATE_CLOSED_FINAL);
	}

	/**
	 * Closes the connection.  selfInitiated is true when close() was
	 * called on this socket and false when the peer closed it.
	 */
	private void closeInternal(boolean selfInitiated)
			throws IOException {
		if (debugTrace != null &&
				Debug.isEnabled(
						decodeString("") //$NON-NLS-1$
				)) {
			System.out.println(getThreadName() +
					decodeString("") + //$NON-NLS-1$
					selfInitiated + "");
		}

		int prevState = getState();

		try {
			switch (prevState) {
				case STATE_UNCONNECTED:
				case STATE_CLOSED_FINAL:
				case STATE_CLOSED:
					// never connected, or already closed.
					return;

				case STATE_ERROR:
					closeTransport();
					return;

				default: {
					int currentState;
					synchronized (this) {
						currentState = getState();
						if (currentState == STATE_CLOSED || currentState == STATE_ERROR ||
								currentState == STATE_CLOSED_FINAL) {
							break;
						}

						if (currentState != STATE_CLOSING && isConnected()) {
							sendWarning((byte) 0); // close_notify
							state = STATE_CLOSING;
						}
					}

					// another thread is already closing this socket
					if (currentState == STATE_CLOSING) {
						if (debugTrace != null &&
								Debug.isEnabled(
										decodeString(
												"") //$NON-NLS-1$
								)) {
							System.out.println(
									getThreadName() + decodeString(
											"") //$NON-NLS-1$
											+ getState());
						}
						if (!selfInitiated) {
							return;
						}

						// Wait until the other thread has finished closing.
						synchronized (this) {
							while (state < STATE_CLOSED) {
								try {
									wait();
								} catch (InterruptedException e) {
									// Ignored.
								}
							}
						}

						if (debugTrace != null &&
								Debug.isEnabled(
										decodeString(
												"") //$NON-NLS-1$
								)) {
							System.out.println(
									getThreadName() + decodeString(
											"") //$NON-NLS-1$
											+ getState());
						}
						return;
					}

					if (delegate == this) {
						super.close();
					} else if (autoClose) {
						delegate.close();
					} else if (selfInitiated) {
						drainPendingRecords(false);
					}
					peerSessionInfo = null;
					secureRenegotiation = false;
					clientVerifyData = null;
					serverVerifyData = null;
					peerCertificateDigest = null;
					return;
				}
			}
		} finally {
			synchronized (this) {
				setState(state == STATE_CLOSED_FINAL ?
						STATE_CLOSED_FINAL : STATE_CLOSED);
				notifyAll();
			}
		}
	}

	/*
	 * Reads and dispatches records until the connection is closed or has
	 * failed.  An IOException is rethrown only if waitForClose is true.
	 */
	public void drainPendingRecords(boolean waitForClose)
			throws IOException {

		if (debugTrace != null &&
				Debug.isEnabled(
						decodeString("") //$NON-NLS-1$
				)) {
			System.out.println(getThreadName() +
					decodeString("") //$NON-NLS-1$
					+ getState());
		}

		try {
			InputRecordStream r = new InputRecordStream();
			while (true) {
				int s = getState();
				if (s == STATE_CLOSED || s == STATE_ERROR ||
						s == STATE_CLOSED_FINAL) {
					return;
				}
				processIncoming(r, true);
			}

		} catch (IOException e) {
			if (debugTrace != null &&
					Debug.isEnabled(
							decodeString("")
					)) {
				System.out.println(getThreadName() +
						decodeString("") + e);
			}
			if (waitForClose == true) {
				throw e;
			}
		}

	}

	/**
	 * Handle an exception.
	 * <p>
	 * Unless the exception is an InterruptedIOException, the socket is
	 * marked fatally closed and an exception is thrown.
	 */
	public synchronized void handleException(Exception cause)
			throws IOException {
		if (debugTrace != null &&
				Debug.isEnabled(
						decodeString("") //$NON-NLS-1$
				)) {
			System.out.println(getThreadName() +
					decodeString(
							"") + //$NON-NLS-1$
					cause.toString());
		}

		// An interrupted I/O operation is reported without closing
		// the socket.
		if (cause instanceof InterruptedIOException) {
			throw (IOException) cause;
		}

		// A failure was already recorded.
		if (storedException != null) {
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw createFatalException(
					(byte) 80, // internal_error
					cause, decodeString(
					""));
		}

		byte alertType;
		boolean keepIO = (cause instanceof SSLException);

		// Plain I/O errors are rethrown after trying to notify the peer
		if (!keepIO && (cause instanceof IOException)) {
			try {
				sendAlertWithCause(
						(byte) 10, cause); // unexpected_message
			} catch (IOException e) {
				// ignore, the original exception is rethrown
			}
			throw (IOException) cause;
		}

		if (keepIO) {
			if (cause instanceof SSLHandshakeException) {
				alertType = 40; // handshake_failure
			} else {
				alertType = 10; // unexpected_message
			}
		} else {
			alertType = 80; // internal_error
		}
		sendAlertWithCause(alertType, cause);

	}

	/**
	 * Sends a warning alert
	 */
	@Override
	public void sendWarning(byte description) {
		sendAlertRecord((byte) 1, description); // warning
	}


	/**
	 * Sends a fatal alert and marks the socket fatally closed.
	 */
	@Override
	public synchronized void sendAlertWithMessage(byte b, String message)
			throws IOException {
		fatalAlert(b, message, null);

	}

	/**
	 * Sends a fatal alert and marks the socket fatally closed.
	 */
	public synchronized void sendAlertWithCause(byte b, Throwable cause)
			throws IOException {
		fatalAlert(b, null, cause);
	}

	/**
	 * Sends a fatal alert, closes the transport and throws the stored
	 * exception.
	 *
	 * @param alertDescription the alert to send
	 * @param message          if null, it is ignored. Otherwise, it is
	 *                         used to describe the reason for the Exception.
	 * @param cause            the throwable which caused this, may be null
	 */
	public synchronized void fatalAlert(byte alertDescription,
			String message, final Throwable cause)
			throws IOException {
		if (input != null && input.decodedBuffer != null) {
			input.decodedBuffer.close();
		}
		session.invalidate();

		int prevState = state;
		setState(STATE_ERROR);
		if (storedException == null) {
			if (prevState == STATE_INITIAL) {
				// discard whatever the peer has already sent
				rawInput.skip(rawInput.available());
			}

			sendAlertRecord((byte) 2, alertDescription); // fatal

			if (cause instanceof SSLException) {
				storedException = (SSLException) cause;
			} else {
				storedException = createFatalException(
						alertDescription, cause, message);
			}
		}
		closeTransport();

		peerSessionInfo = null;
		secureRenegotiation = false;
		clientVerifyData = null;
		serverVerifyData = null;
		peerCertificateDigest = null;
		setState(prevState == STATE_CLOSED_FINAL ?
				STATE_CLOSED_FINAL : STATE_CLOSED);

		throw storedException;
	}


	/**
	 * Handles an alert record received from the peer.
	 */
	private void handleAlert(InputRecordStream r)
			throws IOException {
		byte level = (byte) r.read();
		byte description = (byte) r.read();

		if (description == -1) {
			sendAlertWithMessage((byte) 47, // illegal_parameter
					decodeString("")); //$NON-NLS-1$
		}

		if (debugTrace != null && (
				Debug.isEnabled(
						decodeString("")) //$NON-NLS-1$
						|| Debug.isEnabled(
						decodeString("")) //$NON-NLS-1$
		)) {
			synchronized (System.out) {
				System.out.print(getThreadName());
				System.out.print(decodeString("") +  //$NON-NLS-1$
						protocolVersion +
						decodeString("")); //$NON-NLS-1$
				if (level == 2) { // fatal
					System.out.print(decodeString("")); //$NON-NLS-1$
				} else {
					if (level == 1) { // warning
						System.out.print(decodeString("")); //$NON-NLS-1$
					} else {
						System.out.print(decodeString("") + (0xff & level) //$NON-NLS-1$
								+ decodeString("")); //$NON-NLS-1$
					}
				}

				System.out.println(alertDescription(description));
			}
		}

		if (level == 1) { // warning
			if (description == 0) { // close_notify
				// close_notify during the initial handshake
				if (state == STATE_INITIAL) {
					sendAlertWithMessage((byte) 10, // unexpected_message
							decodeString("")); //$NON-NLS-1$
				} else {
					closeInternal(false);
				}
			} else
			// Pass event to appropriate handshaker
				if (handshaker != null) {
					handshaker.handleRecordType(description);
				}
		} else {
			// If we get a fatal alert, terminate this connection.
			String s = decodeString("") + //$NON-NLS-1$
					alertDescription(description);
			if (storedException == null) {
				storedException = alertException(description, s);
			}

			sendAlertWithMessage((byte) 10, s); // unexpected_message
		}
	}


	/**
	 * Send an alert record with the particular level/type encoded in it.
	 * Nothing is sent once the socket is closed; write errors are only
	 * logged.
	 */
	private void sendAlertRecord(byte level, byte description) {
		// already closed, can't send any more alerts
		if (state >= STATE_CLOSED) {
			return;
		}

		OutputRecord r = new OutputRecord((byte) 21); // alert
		r.setVersion(protocolVersion);

		boolean printlog = (debugTrace != null &&
				Debug.isEnabled(
						decodeString("") //$NON-NLS-1$
				));
		if (printlog) {
			synchronized (System.out) {
				System.out.print(getThreadName());
				System.out.print(decodeString("") + //$NON-NLS-1$
						protocolVersion +
						decodeString("")); //$NON-NLS-1$
				if (level == 2) { // fatal
					System.out.print(decodeString("")); //$NON-NLS-1$
				} else {
					if (level == 1) { // warning
						System.out.print(decodeString("")); //$NON-NLS-1$
					} else {
						System.out.print(decodeString("") + (0xff & level) //$NON-NLS-1$
								+ decodeString("")); //$NON-NLS-1$
					}
				}

				System.out.println(decodeString("") + //$NON-NLS-1$
						alertDescription(description));
			}
		}
		r.write(level);
		r.write(description);

		try {
			writeRecord(r);
		} catch (IOException e) {
			if (printlog) {
				System.out.println(getThreadName() +
						decodeString(
								"") + e); //$NON-NLS-1$
			}
		}
	}

	//
	// VARIOUS OTHER STUFF
	//

	/**
	 * Loads the read cipher and MAC from the handshaker.
	 */
	private void loadReadCipher()
			throws SSLException {

		if (state != STATE_INITIAL && state != STATE_HANDSHAKING) {
			throw new SSLProtocolException(decodeString(
					"")); //$NON-NLS-1$
		}

		try {
			readCipher = handshaker.createReadCipher();
			readState = handshaker.createReadMac();
		} catch (NoSuchAlgorithmException e) {
			throw (SSLException)
					new SSLException(decodeString(
							""))//$NON-NLS-1$
							.initCause(e);
		}
	}

	/**
	 * Loads the write cipher and MAC from the handshaker.
	 */
	public void loadWriteCipher()
			throws SSLException {

		if (state != STATE_INITIAL && state != STATE_HANDSHAKING) {
			throw new SSLProtocolException(decodeString(
					"")); //$NON-NLS-1$
		}

		try {
			writeCipher = handshaker.createWriteCipher();
			writeState = handshaker.createWriteMac();
		} catch (NoSuchAlgorithmException e) {
			throw (SSLException)
					new SSLException(decodeString(
							""))//$NON-NLS-1$
							.initCause(e);
		}

		initialHandshakePending = true;
	}

	/**
	 * Sets the protocol version used for this connection.
	 */
	public synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
		output.record.setVersion(protocolVersion);
	}

	///
	/// ENCAPSULATION LESSENED
	///

	/**
	 * Returns the hostname with which the socket connected, looking it
	 * up from the address if it isn't known.
	 */
	@Override
	public synchronized String getPeerHost() {
		if (hostname == null) {
			hostname = getInetAddress().getHostName();
		}
		return hostname;
	}

	protected synchronized int availableBytes()
			throws IOException {
		// OK to poke at raw socket since it's just an advisory operation
		return rawInput.available();
	}

	public synchronized InputStream getInputStream()
			throws IOException {
		if (isClosed()) {
			throw new SocketException(
					decodeString("")); //$NON-NLS-1$
		}
		if (state == STATE_UNCONNECTED) {
			throw new SocketException(
					decodeString("")); //$NON-NLS-1$
		}
		return input;
	}

	public synchronized OutputStream getOutputStream()
			throws IOException {
		if (isClosed()) {
			throw new SocketException(
					decodeString("")); //$NON-NLS-1$
		}
		if (state == STATE_UNCONNECTED) {
			throw new SocketException(
					decodeString("")); //$NON-NLS-1$
		}
		return output;
	}

	///
	/// "PUBLIC" LEVEL UTILITY METHODS  (some API level)
	///

	/**
	 * @see javax.net.ssl.SSLSocket#getSession()
	 */
	@Override
	public SSLSession getSession() {
		if (getState() == STATE_INITIAL) {
			try {
				startHandshake();
			} catch (IOException e) {
				if (debugTrace != null &&
						Debug.isEnabled(
								decodeString("")
						)) {
					System.out.println(getThreadName() +
							decodeString(
									"") + e
					);
				}
			}
		}

		synchronized (this) {
			return session;
		}
	}

	/**
	 * Controls whether new connections may cause creation of new SSL Sessions.
	 */
	@Override
	public synchronized void setEnableSessionCreation(boolean flag) {
		sessionCreationEnabled = flag;
		if (handshaker != null && !handshaker.isHandshakeComplete()) {
			handshaker.setEnableSessionCreation(sessionCreationEnabled);
		}
	}

	/**
	 * Returns true if new connections may cause creation of new SSL sessions.
	 */
	@Override
	public synchronized boolean getEnableSessionCreation() {
		return sessionCreationEnabled;
	}

	/**
	 * Controls whether we will require client authentication.
	 */
	@Override
	public synchronized void setNeedClientAuth(boolean flag) {
		clientAuthMode = flag ? NEED_CLIENT_AUTH : NO_CLIENT_AUTH;
		if (handshaker != null && handshaker instanceof ServerHandshaker &&
				!handshaker.isHandshakeComplete()) {
			((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
		}
	}

	/**
	 * Returns true if client authentication will be required.
	 */
	@Override
	public synchronized boolean getNeedClientAuth() {
		return (clientAuthMode == NEED_CLIENT_AUTH);
	}

	/**
	 * Controls whether we will request (not require) client authentication.
	 */
	@Override
	public synchronized void setWantClientAuth(boolean flag) {
		clientAuthMode = flag ? WANT_CLIENT_AUTH : NO_CLIENT_AUTH;
		if (handshaker != null && handshaker instanceof ServerHandshaker &&
				!handshaker.isHandshakeComplete()) {
			((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
		}
	}

	/**
	 * Returns true if client authentication may be requested.
	 */
	@Override
	public synchronized boolean getWantClientAuth() {
		return (clientAuthMode == WANT_CLIENT_AUTH);
	}

	/**
	 * Controls whether the connection should use SSL in client
	 * mode.  Can only be changed before the handshake has started.
	 */
	@Override
	public synchronized void setUseClientMode(boolean flag) {
		switch (state) {
			case STATE_UNCONNECTED:
				serverMode = !flag;
				break;
			case STATE_INITIAL:
				if (handshaker != null && !handshaker.isHandshakeComplete()) {
					serverMode = !flag;
					state = STATE_UNCONNECTED;
					initHandshaker();
				}
				break;
			default:
				if (debugTrace != null &&
						Debug.isEnabled(
								decodeString("") //$NON-NLS-1$
						)) {
					System.out.println(getThreadName() +
							decodeString(
									"") //$NON-NLS-1$
							+ state);
				}
				throw new IllegalArgumentException(
						decodeString("")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true if the connection is in SSL client mode
	 */
	@Override
	public synchronized boolean getUseClientMode() {
		return !serverMode;
	}

	/**
	 * Returns an array naming the supported cipher suites.
	 *
	 * @see #setEnabledCipherSuites
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		CipherSuiteList.reset();
		return CipherSuiteList.getAllSuites().getNames();
	}

	/**
	 * Enables only the selected subset of ciphersuites.
	 *
	 * @param suites is the list of cipher suite names.
	 * @see #getEnabledCipherSuites
	 */
	@Override
	public synchronized void setEnabledCipherSuites(String[] suites) {
		cipherSuites = new CipherSuiteList(suites);

		if (handshaker != null && !handshaker.isHandshakeComplete()) {
			CipherSuiteList cs;
			if (!serverMode && filterCipherSuites &&
					state != STATE_HANDSHAKING) {
				// client socket with filtering enabled, not renegotiating
				cs = cipherSuites.withScsv();
			} else {
				cs = cipherSuites;
			}

			handshaker.enabledCipherSuites = cs;
		}
	}

	@Override
	public synchronized String[] getEnabledCipherSuites() {
		CipherSuiteList cs = cipherSuites;
		cs = cs.withoutScsv();

		return cs.getNames();
	}

	@Override
	public String[] getSupportedProtocols() {
		return ProtocolVersionList.getSupportedVersions().toStringArray();
	}

	@Override
	public synchronized void setEnabledProtocols(String[] prots) {
		enabledProtocols = new ProtocolVersionList(prots);
		if (handshaker != null && !handshaker.isHandshakeComplete()) {
			handshaker.initWithConfig(enabledProtocols);
		}
	}

	@Override
	public synchronized String[] getEnabledProtocols() {
		return enabledProtocols.toStringArray();
	}

	@Override
	public void setSoTimeout(int timeout)
			throws SocketException {
		if (debugTrace != null && Debug.isEnabled(
				decodeString("") //$NON-NLS-1$
		)) {
			System.out.println(getThreadName()
					+ decodeString("") //$NON-NLS-1$
					+ timeout + decodeString("")); //$NON-NLS-1$
		}
		if (delegate == this) {
			super.setSoTimeout(timeout);
		} else {
			// If we are a delegate, then set the timeout on the
			// socket we are layered on
			delegate.setSoTimeout(timeout);
		}
	}


	/**
	 * Registers an event listener to receive notifications that an
	 * SSL handshake has completed on this connection.
	 */
	@Override
	public synchronized void addHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
					decodeString("")); //$NON-NLS-1$
		}
		if (handshakeListeners == null) {
			handshakeListeners = new HashMap(4);
		}
		handshakeListeners.put(listener, AccessController.getContext());

	}

	/**
	 * Removes a previously registered handshake completion listener.
	 */
	@Override
	public synchronized void removeHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
		if (handshakeListeners == null) {
			throw new IllegalArgumentException(
					decodeString("")); //$NON-NLS-1$
		}

		if (handshakeListeners.remove(listener) == null) {
			throw new IllegalArgumentException(
					decodeString("")); //$NON-NLS-1$
		}

		if (handshakeListeners.isEmpty()) {
			handshakeListeners = null;
		}

	}

//
// UTILITIES
//

	private static String getThreadName() {
		return Thread.currentThread().getName();
	}

	/**
	 * Returns a printable representation of this end of the connection.
	 */
	@Override
	public String toString() {
		StringBuffer retval = new StringBuffer(80);

		retval.append(Integer.toHexString(hashCode()));
		retval.append("");
		retval.append(session.getCipherSuite());
		retval.append(decodeString(""));

		if (delegate == this) {
			retval.append(super.toString());
		} else {
			retval.append(delegate.toString());
		}
		retval.append("");

		return retval.toString();
	}

	@Override
	public Object getWriteLock() {
		return writeLock;
	}

	@Override
	public String getPeerAddress() {
		return getInetAddress().getHostAddress();
	}

	@Override
	public OpaqueBytes getSessionInfo() {
		return peerSessionInfo;
	}

	@Override
	public boolean isSecureRenegotiation() {
		return secureRenegotiation;
	}

	@Override
	public void setSecureRenegotiation(boolean flag) {
		secureRenegotiation = flag;
	}

	@Override
	public byte[] getClientVerifyData() {
		return clientVerifyData;
	}

	@Override
	public byte[] getServerVerifyData() {
		return serverVerifyData;
	}

	@Override
	public void setClientVerifyData(byte[] clientVerifyData) {
		this.clientVerifyData = new byte[clientVerifyData.length];
		System.arraycopy(clientVerifyData, 0, this.clientVerifyData, 0,
				clientVerifyData.length);
	}

	@Override
	public void setServerVerifyData(byte[] serverVerifyData) {
		this.serverVerifyData = new byte[serverVerifyData.length];
		System.arraycopy(serverVerifyData, 0, this.serverVerifyData, 0,
				serverVerifyData.length);
	}

	@Override
	public byte[] getPeerCertificateDigest() {
		return peerCertificateDigest;
	}

	@Override
	public void setPeerCertificateDigest(byte[] peerCertificateDigest) {
		this.peerCertificateDigest = peerCertificateDigest == null ? null : peerCertificateDigest.clone();
	}

	/**
	 * Notifies the handshake listeners on a separate thread.
	 */
	private static class HandshakeNotifier extends Thread {

		private Set listeners;
		private HandshakeCompletedEvent event;

		HandshakeNotifier(Set listeners, HandshakeCompletedEvent event) {
			super(decodeThreadName(""));

			this.listeners = listeners;
			this.event = event;
		}

		public void run() {
			Map.Entry entry;
			Iterator it = this.listeners.iterator();
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				HandshakeCompletedListener l =
						(HandshakeCompletedListener) entry.getKey();

				AccessControlContext acc = (AccessControlContext) entry.getValue();

				final HandshakeCompletedListener listener = l;
				AccessController.doPrivileged(
						new PrivilegedAction() {
							public Object run() {
								listener.handshakeCompleted(event);
								return null;
							}
						}, acc);
			}
		}

		// XOR-decodes the obfuscated thread name
		private static String decodeThreadName(String s) {
			final char[] data = s.toCharArray();
			final int length = data.length;
			int i = 0;
			while (i < length) {
				char x = data[i];
				switch (i % 5) {
					case 0:
						x ^= 0x77;
						break;
					case 1:
						x ^= 0x54;
						break;
					case 2:
						x ^= 0x22;
						break;
					case 3:
						x ^= 0x44;
						break;
					default:
						x ^= 0x2f;
						break;
				}
				data[i] = x;
				i++;
			}
			return new String(data);
		}
	}

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String s) {
		final char[] data = s.toCharArray();
		final int length = data.length;
		int i = 0;
		while (i < length) {
			char x = data[i];
			switch (i % 5) {
				case 0:
					x ^= 0x78;
					break;
				case 1:
					x ^= 0x2a;
					break;
				case 2:
					x ^= 0x14;
					break;
				case 3:
					x ^= 0x37;
					break;
				default:
					x ^= 0x61;
					break;
			}
			data[i] = x;
			i++;
		}
		return new String(data);
	}
}
