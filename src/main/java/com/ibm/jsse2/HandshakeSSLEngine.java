package com.ibm.jsse2;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.MultiBufferInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

final class HandshakeSSLEngine extends ProtoSSLEngine implements ProtocolSession
{

	//modes, values of state variable
	private static final int STATE_HANDSHAKE_START	= 1;
	private static final int STATE_APP_DATA			= 2;
	private static final int STATE_RENEGOTIATE		= 3;
	private static final int STATE_APP_DATA_FLOWING	= 4;
	private static final int STATE_5		= 5;
	private static final int STATE_CLOSING_OUTBOUND	= 6;
	private static final int STATE_CLOSING_INBOUND	= 7;
	private static final int STATE_CLOSED			= 8;

	private static final int APPLICATION_BUFFER_SIZE = 16384;
	private static final int PACKET_BUFFER_SIZE = APPLICATION_BUFFER_SIZE + (1024 * 2);

	private String peerHost;
	private int peerPort;

	static final byte AUTH_NONE					= 0;
	static final byte AUTH_REQUESTED			= 1;
	static final byte AUTH_REQUIRED				= 2;

	private int state;

	private boolean 	alertSent;

	private boolean		changeCipherSpecReceived;

	private boolean inboundDone;

	private boolean outboundDone;


	private SSLException	handshakeException;

	private byte	clientAuthMode;
	private CipherSuiteList	enabledCipherSuites;
	private boolean	enableSessionCreation = true;
	private boolean serverMode;

	private Object lock;


	private SslMac readParams;
	private SslMac writeParams;

	private CipherEngine readSpec;
	private CipherEngine writeSpec;

	private SslContextImpl context;
	private boolean finishedPending;

	private SessionImpl session;
	private SslHandshakeState handshaker;


	private OpaqueBytes applicationSession;
	private boolean secureRenegotiation;

	private byte[] clientVerifyData;

	private byte[] serverVerifyData;

	private byte[] peerCertificateDigest;


	private RecordBuffer outputRecords;// encoded records waiting to be written out
	private RecordInputStream inputRecords;// record reader used by unwrap

	private OutputBuffer appWriter;
	private ProtocolVersionList		enabledProtocols;
	private ProtocolVersion protocolVersion = ProtocolVersion.defaultVersion;

    private boolean firstWrap = true;


	HandshakeSSLEngine(SslContextImpl sslContext)
	{
		init(sslContext);
	}

	HandshakeSSLEngine(SslContextImpl sslContext, String peerHost, int peerPort)
	{
		this.peerHost = peerHost;
		this.peerPort = peerPort;
		init(sslContext);
	}

	public synchronized void setUseClientMode(boolean useClientMode) {
		switch (state) {
		case STATE_HANDSHAKE_START:
			if (!handshaker.isHandshakeComplete()) {
				if (serverMode == useClientMode) {
					serverMode = !useClientMode;
					initHandshaker();
				}
				return;
			}
			throw new IllegalArgumentException(decryptString(""));
		default:
			if (Debug.isOn(decryptString(""))) {
				Debug.println(Debug.out, decryptString("") + state);
			}
			throw new IllegalArgumentException(decryptString(""));
		}
	}

	public boolean isHandshaking()
	{
		return state == STATE_HANDSHAKE_START;
	}

	private void init(SslContextImpl sslContext)
	{
		this.context = sslContext;
		enabledCipherSuites = CipherSuiteList.getDefault();

		enabledProtocols = new ProtocolVersionList(sslContext.protocols);

		session = SessionImpl.NULL_SESSION;

		state = STATE_HANDSHAKE_START;

		readSpec = CipherEngine.NULL_CIPHER_ENGINE;
		readParams = SslMac.NULL_MAC;
		writeSpec = CipherEngine.NULL_CIPHER_ENGINE;
		writeParams = SslMac.NULL_MAC;

		lock = new Object();

		outputRecords = new RecordBuffer(getPacketBufferSize());
		inputRecords = new RecordInputStream(this);

		appWriter = new OutputBuffer(this);

		initHandshaker();
	}

	private synchronized int getState()
	{
		return state;
	}

	 public void checkOpen() throws IOException {
		 if (!isInboundOpen() && getState() != STATE_CLOSED)
			 return;
		 throw new IOException(decryptString(""));
	 }

	public void processRecord(InputRecordStream records)
										throws IOException
	 {
	 }

	public Object getLock()
	{
		return lock;
	}

	private synchronized void setState(int newState)
	{
		this.state = newState;
	}

	public void writeRecord(OutputRecord record) throws IOException
	{
		synchronized (lock) {
			if (!record.isEmpty()) {
				record.applyMac(writeParams);
				record.applyCipher(writeSpec);
				record.append(outputRecords);
				outputRecords.flush();
				// 23 = application data
				if (firstWrap && record.getContentType() == 23) {
					firstWrap = false;
				}

			}
		}
	}

	public boolean isSplitFirstRecord() {
        synchronized (this.lock) {
            return this.protocolVersion.code <= ProtocolVersion.TLS_1_0.code
                    && this.writeSpec.hasPadding()
                    && this.firstWrap == false
                    && DebugConfig.splitFirstRecord;
        }
	 }

	public boolean isInboundOpen() throws IOException {
		switch (getState()) {
		case STATE_HANDSHAKE_START:
		case STATE_RENEGOTIATE:
		case STATE_APP_DATA_FLOWING:
			return false;
		default:
			if (handshakeException == null)
		        return true;
		    IOException e = new SSLException(decryptString("") + handshakeException);
		    e.initCause(handshakeException);
		    throw e;
		}
	 }

	private ProtoSSLEngineResult unwrapRecords(InputRecordStream records,
	                                                      ByteBuffer[] srcs,
	                                                      ByteBuffer[] dsts)
															  throws IOException
	{

		byte contentType;

		int[] bufferStartLocs = null;

		ProtoSSLEngineResult.Status status = null;

		ByteBufferInputStream bInputBufferStream = null;
        MultiBufferInputStream multiBufferInputStream = null;

		int bytesConsumed = 0;
		int bytesProduced = 0;

		int inAppBufferSize = 0;
        for(int i=0; i<dsts.length;i++) {
            inAppBufferSize += dsts[i].remaining();
        }
		if(srcs.length == 1) {
		    bInputBufferStream = new ByteBufferInputStream(srcs[0]);
		    bufferStartLocs = new int[]{srcs[0].position()};
		} else {
            multiBufferInputStream = new MultiBufferInputStream(srcs);
            bufferStartLocs = new int[srcs.length];
            for(int i=0;i<srcs.length;i++) {
		        bufferStartLocs[i] = srcs[i].position();
		    }
		}
        if (getState() != STATE_CLOSED) {
	        try {
	            records.setAppDataReady(false);

	            // Reads the record header and body from the source buffers
	            if(srcs.length == 1) {
	                records.readRecord(bInputBufferStream, outputRecords);
	            } else {
	                records.readRecord(multiBufferInputStream, outputRecords);
	            }
	        } catch (SSLHandshakeException e) {
	            if (!outputRecords.isEmpty()) {
	                closeInboundInternal(false);
	                throw e;
	            }
	            fatal((byte) 10, e);
            } catch (SSLException e) {
                Throwable ex = e.getCause();
                if(ex != null && ex instanceof BufferUnderflowException) {
                    if(srcs.length == 1) {
                        srcs[0].position(bufferStartLocs[0]);
                    }else {
                        for(int i=0; i<srcs.length;i++) {
                            srcs[i].position(bufferStartLocs[i]);
                        }
                    }
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0,0);
                }
                fatal((byte) 10, e);
	        } catch (EOFException e) {
	            if (getState() <= STATE_HANDSHAKE_START) {
	                throw new SSLHandshakeException(decryptString(""));
	            } else {
	                throw new SSLProtocolException(decryptString(""));
	            }
	        }
	        //check have room to fit

            if (records.overflows(inAppBufferSize, this.readParams)) {
                if(srcs.length == 1) {
                    srcs[0].position(bufferStartLocs[0]);
                }else {
                    for(int i=0; i<srcs.length;i++) {
                        srcs[i].position(bufferStartLocs[i]);
                    }
                }
                throw (IOException)new IOException().initCause(new BufferOverflowException());
            }


	        try {
	            records.decryptRecord(readParams, readSpec);
            } catch (BadPaddingException badPadding) {
                // 22 = handshake record
                contentType = records.getContentType();

                fatal(contentType == 22
						 ? (byte) 40
						: (byte) 20, badPadding.getMessage(), badPadding);
            }


	        synchronized (this) {
	            switch (records.getContentType()) {

	                case 20: // change cipher spec
	                    if ((state != STATE_HANDSHAKE_START && state != STATE_RENEGOTIATE)
	                            || records.available() != 1
	                            || records.read() != 1)
	                    {
	                        fatal((byte) 10, decryptString("") + state);
	                    }
	                    // accept the new read cipher state
	                    verifyChangeCipherSpec();
	                    changeCipherSpecReceived = true;
	                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	                    break;

	                case 21: // alert
	                    if (Debug.isOn(decryptString(""))) {
		                    Debug.println(Debug.out, decryptString(""));
						}

	                    status = processAlertRecord(records);
	                    break;

	                case 22: // handshake
	                    if (state == STATE_APP_DATA || state == STATE_APP_DATA_FLOWING) {
	                        state = STATE_RENEGOTIATE;
	                        initHandshaker();
	                    }

	                    changeCipherSpecReceived = false;
	                    try {
	                        handshaker.readRecords(records);
	                    } catch (IOException e) {
	                        throw e;
	                    }
	                    status = handshaker.doUnwrap();

	                    // Need to do wrap to send finished
	                    if (status == ProtoSSLEngineResult.Status.HS_FINISHED
	                            && !outputRecords.isEmpty()) {
	                        finishedPending = true;
	                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	                    }

	                    if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
	                        session = handshaker.getHandshakeRecord();
	                        applicationSession = session.getSessionId();
	                        handshaker = null;
	                        state = STATE_APP_DATA;
	                    }
	                    break;

	                case 23: // application data
	                    if (state == STATE_APP_DATA) {
	                        state = STATE_APP_DATA_FLOWING;
	                    } else if (state != STATE_APP_DATA_FLOWING &&
	                            state != STATE_RENEGOTIATE &&
	                            state != STATE_CLOSING_OUTBOUND &&
	                            state != STATE_CLOSING_INBOUND)
	                    {
	                        throw new SSLProtocolException(decryptString("") + state);
	                    }
	                    if (changeCipherSpecReceived) {
	                        throw new SSLProtocolException(decryptString(""));
	                    }

	                    records.setAppDataReady(true);
	                    int toRead = records.available();

		    				//copy from the record to the application buffers
	                    if (dsts.length == 1) {
		    				if (dsts[0].remaining() >= toRead) {
	        					int inPos = dsts[0].position();

	        					if (!dsts[0].isDirect()) {
	        						records.read(dsts[0].array(), inPos + dsts[0].arrayOffset(), toRead);
	        					} else {
	        						byte[] bb = new byte[records.available()];
	        						records.read(bb, 0, bb.length);
	        						dsts[0].put(bb, 0, bb.length);
	        					}
	        					dsts[0].position(inPos+toRead);

	        					status = ProtoSSLEngineResult.Status.OK;

	        					bytesProduced = toRead;
		    				} else { //we cant copy
			    				if(srcs.length == 1) {
			    				    srcs[0].position(bufferStartLocs[0]);
			    				} else {
        				            for(int i=0; i<srcs.length;i++) {
        				                srcs[i].position(bufferStartLocs[i]);
        				            }
        		                }
	        					throw (IOException)new IOException().initCause(new BufferOverflowException());
		    				}
	                    } else { // use scatter/gather of multiple ApplicationData (bytebuffer[]) for each input
		    				boolean canUseDstBuffersDirectly = false;
		    				int totalSizeOfDsts = 0;
		    				for (int i = 0; i < dsts.length; i++) {
		    					totalSizeOfDsts += dsts[i].remaining();
		    				}
		    				if (totalSizeOfDsts < toRead) {
		    				    for(int i=0; i<srcs.length;i++) {
        	                        srcs[i].position(bufferStartLocs[i]);
        	                    }
								throw (IOException) new IOException().initCause(new BufferOverflowException());
		    				}

		    				for (int i = 0; i < dsts.length; i++) {
		    					canUseDstBuffersDirectly = dsts[i].isDirect();
		    					if (canUseDstBuffersDirectly) {
		    						break;
		    					}
		    				}
		    				int[] indices = new int[dsts.length];
		    				for (int i = 0; i < dsts.length; i++) {
		    				    indices[i] = dsts[i].position();
		    				}

	    					int rem = toRead;//bytes to read
		    				if(!canUseDstBuffersDirectly) { //copy each and get stream to offset
	        					int remtmp = 0;
		    					for(int i = 0; i < dsts.length; i++) {
		    						indices[i] = dsts[i].position();
		    						remtmp = dsts[i].remaining();
		    						if(remtmp > rem) remtmp = rem;
		    						if(rem > 0 ) {
		    							records.read(dsts[i].array(), indices[i] + dsts[i].arrayOffset(), remtmp);
		    							dsts[i].position(indices[i]+remtmp);
		    							rem -= remtmp;//the reduction in byes remaining
		    						}
		    					}
		    				} else {
		    					// a direct buffer is involved, so copy through a temporary array
	        					byte[] bb = new byte[records.available()];
	        					records.read(bb, 0, bb.length);
	        					int offset = 0;
		    					for(int i = 0; i < dsts.length; i++) {
		    						int size = dsts[i].remaining();
		    						indices[i] = dsts[i].position();
		    						if(bb.length - offset < size ) {
		    						    size = bb.length - offset;
		    						}
            						dsts[i].put(bb, offset, size);
            						offset += size;
		    					}
		    				}
		    				bytesProduced = toRead;
	                        status = ProtoSSLEngineResult.Status.OK;
	        			}
	                    break;

	                default:
	                    break;
	            }
	        } //sync
        }

		if(srcs.length == 1) {
		    bytesConsumed = srcs[0].position() - bufferStartLocs[0];
		} else {
		    for(int i=0;i<srcs.length;i++) {
	    		bytesConsumed += srcs[i].position() - bufferStartLocs[i];
	    	}
		}
        return new ProtoSSLEngineResult(status, bytesConsumed,
                bytesProduced);
    }

	public RecordInputStream getInput()
	{
		return inputRecords;
	}

	private void initHandshaker()
	{
		boolean renegotiate = false;
		if (state == STATE_RENEGOTIATE) {
			renegotiate = true;
			if (Debug.isOn(decryptString(""))) {
				Debug.println(Debug.out, currentThreadName()
						+ decryptString(""));
			}
		}
		if (serverMode)
			handshaker = new ServerHandshaker(this, context, enabledProtocols, clientAuthMode, renegotiate);
		else
			handshaker = new ClientHandshake(this, context, enabledProtocols, renegotiate);

		handshaker.delegateTasks = true;

		if (!serverMode && filterCipherSuites && !renegotiate)
			handshaker.enabledCipherSuites = enabledCipherSuites.withScsv();
		else if (renegotiate && enabledCipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV))
			handshaker.enabledCipherSuites = enabledCipherSuites.withoutScsv();
		else
			handshaker.enabledCipherSuites = enabledCipherSuites;

		handshaker.setEnableSessionCreation(enableSessionCreation);
		if (state == STATE_RENEGOTIATE)
			handshaker.output.record.setHandshakeVersion(protocolVersion);

		finishedPending = false;
	}


	private synchronized void checkHandshakeState() throws IOException
	{
		switch (state) {
		case STATE_HANDSHAKE_START:
			break;
		case STATE_RENEGOTIATE:
			// the handshaker was already set up when the renegotiation started
			return;
		case STATE_APP_DATA_FLOWING:
			// renegotiation is allowed once application data flows
			initHandshaker();
			break;
		default:
			throw new SocketException(decryptString(""));
		}

		if (!handshaker.isHandshakeComplete()) {
			if (handshaker instanceof ClientHandshake) {
				// initiates handshaking on client side
				handshaker.sendHandshake();
			} else if (state != STATE_HANDSHAKE_START) {
				handshaker.sendHandshake();
				handshaker.handshakeHash.prepare();
			}
		}
	}

	 /**
	  * Sends a warning alert to the peer.
	  */
	public void sendWarning(byte description) throws IOException {
		sendAlert((byte) 1, description);
	}


	public synchronized void fatal(byte description, String message) throws SSLException {
		fatal(description, message, null);
	}

	public synchronized void fatal(byte description, Throwable cause) throws SSLException {
		fatal(description, null, cause);
	}

	public synchronized void fatal(byte description, String message, Throwable cause) throws SSLException {

		session.invalidate();
		if (handshakeException == null) {
			closeInboundInternal(false);// don't notify peer

			try {
				sendAlert((byte) 2, description);
			} catch (IOException e) {
				// nothing left to do along this path
				if (outputRecords.isEmpty()) {
					closeConnection();
				}
			}

			if (cause instanceof SSLException) {
				handshakeException = (SSLException)cause;
			} else {
				handshakeException = DelegatingSocket.createFatalException(description, cause, message);
			}
		} else {
			// force failure of the connection
			closeConnection();
		}

        throw handshakeException;
	}

	void closeConnection()
	{
		if (Debug.isOn(decryptString(""))) {
			Debug.println(Debug.out, decryptString(""));
		}
		closeInboundInternal(false);// don't notify peer
		closeOutboundInternal(false);// don't notify peer
		state = STATE_CLOSED;
	}

	private void sendAlert(byte level, byte description) throws IOException {

		if (state >= STATE_CLOSED) return;

		OutputRecord record = new OutputRecord((byte) 21);
		record.setVersion(protocolVersion);

		boolean debug = Debug.isOn(decryptString(""));

		if (debug) {
			Debug.println(Debug.out, currentThreadName() +
					decryptString("")+protocolVersion+decryptString(""));
			if (level == 2) {
				Debug.print(Debug.out, decryptString(""));
			} else if (level == 1) {
				Debug.print(Debug.out, decryptString(""));
			} else {
				Debug.print(Debug.out, decryptString("") + (0x00ff & level) + decryptString(""));
			}
			Debug.println(Debug.out, decryptString("") + DelegatingSocket.alertDescription(description));
		}

		record.write(level);
		record.write(description);

		try {
			writeRecord(record);
		} catch (IOException e) {
			if (debug) {
				Debug.println(Debug.out, decryptString("") + e);
			}
			throw e;
		}

		alertSent = true;
	}


	private void verifyChangeCipherSpec() throws SSLException
	{
		if ((state != STATE_HANDSHAKE_START) && (state != STATE_RENEGOTIATE))
			throw new SSLProtocolException(decryptString(""));

		try {
			readSpec = handshaker.createReadCipher();
			readParams = handshaker.createReadMac();
		} catch (NoSuchAlgorithmException e) {
			SSLException ex = new SSLException(decryptString(""));
			ex.initCause(e);
			throw ex;
		}
	}


	 public void activateWriteState() throws SSLException
	 {
		 if ((state != STATE_HANDSHAKE_START) && (state != STATE_RENEGOTIATE))
			 throw new SSLProtocolException(decryptString(""));
		 try {
			 writeSpec = handshaker.createWriteCipher();
			 writeParams = handshaker.createWriteMac();
		 } catch (NoSuchAlgorithmException e) {
			 SSLException ex = new SSLException(decryptString(""));
			 ex.initCause(e);
			 throw ex;
		 }
		 firstWrap = true;
	 }

	//Sets the version
	public synchronized void setVersion(ProtocolVersion version)
	{
		protocolVersion = version;
		appWriter.record.setVersion(version);
	}

	// connection related meta-data
	public SSLSession getSession() { synchronized (this) { return session; } }

	public synchronized void setNeedClientAuth(boolean flag)
	{
		clientAuthMode = flag ? AUTH_REQUIRED : AUTH_NONE;
		if ((handshaker != null) && (handshaker instanceof ServerHandshaker)
				&& !handshaker.isHandshakeComplete()) {
			((ServerHandshaker)handshaker).setClientAuth(clientAuthMode);
		}
	}

	public synchronized boolean getNeedClientAuth()
	{
		return (clientAuthMode == AUTH_REQUIRED);
	}

	public synchronized void setWantClientAuth(boolean flag)
	{
		clientAuthMode = flag ? AUTH_REQUESTED : AUTH_NONE;
		if ((handshaker != null) && (handshaker instanceof ServerHandshaker)
				&& !handshaker.isHandshakeComplete()) {
			((ServerHandshaker)handshaker).setClientAuth(clientAuthMode);
		}
	}

	public synchronized boolean getWantClientAuth()
	{
		return (clientAuthMode == AUTH_REQUESTED);
	}

	public synchronized boolean getUseClientMode()
	{
		return !serverMode;
	}

	public String[] getSupportedCipherSuites() {
		CipherSuiteList.reset();
		return CipherSuiteList.getAllSuites().getNames();
	}

	public synchronized void setEnabledCipherSuites(String[] suites) {
		enabledCipherSuites = new CipherSuiteList(suites);

		if (handshaker != null && !handshaker.isHandshakeComplete()) {
			if (!serverMode && filterCipherSuites && state != STATE_RENEGOTIATE)
				handshaker.enabledCipherSuites = enabledCipherSuites.withScsv();
			else
				handshaker.enabledCipherSuites = enabledCipherSuites;
		}
	}

	public synchronized String[] getEnabledCipherSuites() {
		CipherSuiteList list = enabledCipherSuites;
		list = list.withoutScsv();
		return list.getNames();
	}

	public String[] getSupportedProtocols()
	{
		return ProtocolVersionList.getSupportedVersions().toStringArray();
	}

	public synchronized void setEnabledProtocols(String[] protocols)
	{
		enabledProtocols = new ProtocolVersionList(protocols);

		if ((handshaker != null) && !handshaker.isHandshakeComplete())
			handshaker.initWithConfig(enabledProtocols);
	}

	public synchronized String[] getEnabledProtocols()
	{
		return enabledProtocols.toStringArray();
	}

	private static String currentThreadName() {
		return Thread.currentThread().getName();
	}



	 public void beginHandshake() {
		 switch (state) {
		 case STATE_APP_DATA:
		 case STATE_APP_DATA_FLOWING:
			 state = STATE_RENEGOTIATE;
			 initHandshaker();
			 break;
		 case STATE_CLOSING_OUTBOUND:
		 case STATE_CLOSING_INBOUND:
		 case STATE_CLOSED:
			 throw new IllegalStateException(decryptString(""));
		 default:
			 break;
		 }
	  }

	 ProtoSSLEngineResult wrapBuffer(ByteBuffer src, ByteBuffer dst)
				throws SSLException, ReadOnlyBufferException
	 {
		 if (src != null && src.hasRemaining()) {
			 if (state == STATE_APP_DATA) {
				 state = STATE_APP_DATA_FLOWING;
		 	 } else if(state == STATE_HANDSHAKE_START) {
		 		 throw new SSLProtocolException(decryptString(""));
		 	 }
		 }
		 if (dst == null) {
			 throw new NullPointerException();
		 }
		 if(dst.isReadOnly()) {
			 throw new ReadOnlyBufferException();
		 }

		 ProtoSSLEngineResult result = null;
		 int bytesProduced = 0;
		 ProtoSSLEngineResult.Status status = null;

		 switch(state) {
		 case STATE_RENEGOTIATE:
		 case STATE_HANDSHAKE_START:
			 if (src != null && src.hasRemaining()) {
				 try {
					 result = wrapData(new ByteBuffer[]{src},new ByteBuffer[]{dst});
				 } catch (BufferOverflowException e) {
					 if (Debug.isOn(decryptString(""))) {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
				 }
			 } else if((this.handshaker!=null) && handshaker.isHandshakeComplete()) {
				 if (!outputRecords.isEmpty()) {
					 // send what is still buffered
					 try {
						 bytesProduced = outputRecords.drain(dst);
					 } catch (IOException e) {
						 if (Debug.isOn(decryptString("")))
						 {
							 Debug.print(Debug.out, decryptString("") + e.toString());
							 e.printStackTrace();
						 }
						 if(e.getCause() instanceof BufferOverflowException) {
							 return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
						 } else {
							 handleException(e);
						 }
					 }
					 if (!outputRecords.isEmpty()) {
						 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					 } else if(finishedPending) {
						 status = ProtoSSLEngineResult.Status.HS_FINISHED;
						 session = handshaker.getHandshakeRecord();
						 applicationSession = session.getSessionId();
						 handshaker = null;
						 state = STATE_APP_DATA;
					 } else {
						 try {
							 status = handshaker.doUnwrap();
							 if(status == ProtoSSLEngineResult.Status.HS_FINISHED) {
								 finishedPending = true;
								 status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
							 }
						 } catch (IOException e) {
							 if (Debug.isOn(decryptString("")))
							 {
								 Debug.print(Debug.out, decryptString("") + e.toString());
								 e.printStackTrace();
							 }
							 handleException(e);
						 }
					 }
				 } else {
					 try {
						 status = handshaker.doWrap();
						 bytesProduced = outputRecords.drain(dst);
						 if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !outputRecords.isEmpty()) {
							 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
							 finishedPending = true;
						 } else if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
							 session = handshaker.getHandshakeRecord();
							 applicationSession = session.getSessionId();
							 handshaker = null;
							 state = STATE_APP_DATA;
						 }
					 } catch (IOException e) {
						 if (Debug.isOn(decryptString("")))
						 {
							 Debug.print(Debug.out, decryptString("") + e.toString());
							 e.printStackTrace();
						 }
						 if(e.getCause() instanceof BufferOverflowException) {
							 return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
						 } else {
							 handleException(e);
						 }
					 }
				 }
				 result = new ProtoSSLEngineResult(status,0,bytesProduced);
			 } else {
				 try {
					 this.restartHandshake();
					 bytesProduced = outputRecords.drain(dst);
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP,0,bytesProduced);
				 } catch (IOException e) {
					 if(Debug.isOn(decryptString("")))
					 {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 if(e.getCause() instanceof BufferOverflowException) {
						 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
					 } else {
						 handleException(e);
					 }
				 }
			 }
			 break;

		 case STATE_APP_DATA:
		 case STATE_APP_DATA_FLOWING:
			 if (src == null || !src.hasRemaining()) {
				 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK,0,0);
				 break;
			 }
			 try {
				 result = wrapData(new ByteBuffer[]{src},new ByteBuffer[]{dst});
			 } catch (BufferOverflowException e) {
				 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
			 }
			 break;

		 case STATE_CLOSING_OUTBOUND:
			 if (!outboundDone && src != null && src.remaining() != 0) {
				 try {
					 result = wrapData(new ByteBuffer[]{src},new ByteBuffer[]{dst});
				 } catch (BufferOverflowException e) {
					 if (Debug.isOn(decryptString("")))
					 {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
				 }
				 break;
			 }
			 // nothing left to wrap, so fall through and send what is buffered
		 case STATE_CLOSING_INBOUND:
			 if (!outputRecords.isEmpty()) {
				 // Copy from pipe alert/closed notify
				 try {
					 bytesProduced = outputRecords.drain(dst);
				 } catch (IOException e) {
					 if (Debug.isOn(decryptString("")))
					 {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 this.closeConnection();
					 SSLException e1 = new SSLException(e.toString());
					 e1.initCause(e);
					 throw e1;
				 }
				 if (!outputRecords.isEmpty()) {
					 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				 } else {
					 this.closeConnection();
					 status = ProtoSSLEngineResult.Status.CLOSED;
				 }
				 result = new ProtoSSLEngineResult(status, 0,bytesProduced);
			 } else {
				 this.closeConnection();
				 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			 }
			 break;
		 case STATE_CLOSED:
			 // dont copy anything as closed
			 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			 break;
		 default:
			 break;
		 }

		 if (Debug.isOn(decryptString(""))) {
			 Debug.println(Debug.out, decryptString("")+
					 result.inBytesConsumed()+ decryptString("")+
					 result.outBytesProduced()+decryptString("")+
					 result.getStatus());
		 }

		 return result;
	 }


	 public ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dsts)
				 throws SSLException, ReadOnlyBufferException
	 {
		 // true when some source buffer still has data
		 boolean srcsEmpty = false;
		 ByteBuffer[] lsrcs = srcs;
		 if (srcs != null && srcs.length > 0) {
			 for (int i=0; i<srcs.length; i++) {
				 if (srcs[i] != null && srcs[i].hasRemaining()) {
					 srcsEmpty = true;
					 break;
				 }
			 }
		 }
		 if(srcsEmpty) {
			 int nonNulls = 0;
			 for (int i=0; i<srcs.length; i++) {
				 if (srcs[i] != null) nonNulls++;
			 }
			 if (nonNulls < srcs.length) {
				 lsrcs = new ByteBuffer[nonNulls];
				 for (int i=0,j=0; i<srcs.length; i++,j++) {
					 if (srcs[i] != null) lsrcs[j] = srcs[i];
					 else j--;
				 }
			 }

			 if (state == STATE_APP_DATA) {
				 state = STATE_APP_DATA_FLOWING;
			 } else if (state == STATE_HANDSHAKE_START) {
				throw new SSLProtocolException(decryptString(""));
			 }
		 }
		 if (dsts == null || dsts.length == 0) {
			 throw new NullPointerException();
		 }
		 for (int i=0; i<dsts.length; i++) {
			 if (dsts[i] == null) {
				 throw new NullPointerException();
			 }
			 if(dsts[i].isReadOnly()) {
				 throw new ReadOnlyBufferException();
			 }
		 }
		 ProtoSSLEngineResult result = null;

		 int bytesProduced = 0;
		 ProtoSSLEngineResult.Status status = null;

		 switch(state) {
		 case STATE_HANDSHAKE_START:
		 case STATE_RENEGOTIATE:
			 if(srcsEmpty) {
				 try {
					 result = wrapData(lsrcs,dsts);
				 } catch (BufferOverflowException e) {
					 if (Debug.isOn(decryptString(""))) {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
				 }
			 }
			 else if((this.handshaker!=null) && handshaker.isHandshakeComplete()) {
				 if (!outputRecords.isEmpty()) {
					 // send what is still buffered
					 try {
						 bytesProduced = outputRecords.drainAll(dsts);
					 } catch (IOException e) {
						 if (Debug.isOn(decryptString("")))
						 {
							 Debug.print(Debug.out, decryptString("") + e.toString());
							 e.printStackTrace();
						 }
						 if(e.getCause() instanceof BufferOverflowException) {
							 return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
						 } else {
							 handleException(e);
						 }
					 }
					 if (!outputRecords.isEmpty()) {
						 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					 } else if (finishedPending) {
						 status = ProtoSSLEngineResult.Status.HS_FINISHED;
						 session = handshaker.getHandshakeRecord();
						 applicationSession = session.getSessionId();
						 handshaker = null;
						 state = STATE_APP_DATA;
					 } else {
						 try {
							 status = handshaker.doUnwrap();
							 if(status == ProtoSSLEngineResult.Status.HS_FINISHED) {
								 finishedPending = true;
								 status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
							 }
						 } catch (IOException e) {
							 if (Debug.isOn(decryptString(""))) {
								 Debug.print(Debug.out, decryptString("") + e.toString());
								 e.printStackTrace();
							 }
							 handleException(e);
						 }
					 }
				 } else {
					 try {
						 status = handshaker.doWrap();
						 bytesProduced = outputRecords.drainAll(dsts);
						 if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !outputRecords.isEmpty()) {
							 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
							 finishedPending = true;
						 } else if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
							 session = handshaker.getHandshakeRecord();
							 applicationSession = session.getSessionId();
							 handshaker = null;
							 state = STATE_APP_DATA;
						 }
					 } catch (IOException e) {
						 if (Debug.isOn(decryptString("")))
						 {
							 Debug.print(Debug.out, decryptString("") + e.toString());
							 e.printStackTrace();
						 }
						 if(e.getCause() instanceof BufferOverflowException) {
							 return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
						 } else {
							 handleException(e);
						 }
					 }
				 }
				 result = new ProtoSSLEngineResult(status,0,bytesProduced);
			 } else {
				 try {
					 this.restartHandshake();
					 bytesProduced = outputRecords.drainAll(dsts);
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP,0,bytesProduced);
				 } catch (IOException e) {
					 if(Debug.isOn(decryptString(""))) {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 if(e.getCause() instanceof BufferOverflowException) {
						 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
					 } else {
						 handleException(e);
					 }
				 }
			 }
			 break;
		 case STATE_APP_DATA:
		 case STATE_APP_DATA_FLOWING:
			 if (srcsEmpty) {
				 try {
					 result = wrapData(lsrcs,dsts);
				 } catch (BufferOverflowException e) {
					 if (Debug.isOn(decryptString(""))) {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
				 }
			 } else {
				 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK,0,0);
			 }
			 break;
		 case STATE_CLOSING_OUTBOUND:
			 if (!outboundDone && srcsEmpty) {
				 try {
					 result = wrapData(lsrcs,dsts);
				 } catch (BufferOverflowException e) {
					 if (Debug.isOn(decryptString(""))) {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
				 }
				 break;
			 }
			 // nothing left to wrap, so fall through and send what is buffered
		 case STATE_CLOSING_INBOUND:
			 if (!outputRecords.isEmpty()) {
				 // Copy from pipe alert/closed notify
				 try {
					 bytesProduced = outputRecords.drainAll(dsts);
				 } catch (IOException e) {
					 if (Debug.isOn(decryptString("")))
					 {
						 Debug.print(Debug.out, decryptString("") + e.toString());
						 e.printStackTrace();
					 }
					 if (e.getCause() instanceof BufferOverflowException) {
						 return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
					 }
					 this.closeConnection();
					 SSLException e1 = new SSLException(e.toString());
					 e1.initCause(e);
					 throw e1;
				 }
				 if (!outputRecords.isEmpty()) {
					 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				 } else {
					 this.closeConnection();
					 status = ProtoSSLEngineResult.Status.CLOSED;
				 }
				 result = new ProtoSSLEngineResult(status, 0,bytesProduced);
			 } else {
				 this.closeConnection();
				 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			 }
			 break;
		 case STATE_CLOSED:
			 // dont copy anything as closed
			 result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			 break;
		 default:
			 break;
		 }

		 if (Debug.isOn(decryptString(""))) {
			 Debug.println(Debug.out, decryptString("")+
					 result.inBytesConsumed()+ decryptString("")+
					 result.outBytesProduced()+decryptString("")+
					 result.getStatus());
		 }
		 return result;
	}

		ProtoSSLEngineResult unwrapBuffer(ByteBuffer src, ByteBuffer dst)
			throws SSLException, ReadOnlyBufferException
		{
			ProtoSSLEngineResult result =  null;
			switch(state) {
			case STATE_CLOSING_OUTBOUND:
			case STATE_CLOSING_INBOUND:
				// data still arriving is read normally
			    if(!inboundDone && src != null && src.remaining() != 0) {
			    	break;
			    }
				if (!outputRecords.isEmpty()) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0,0);
				}
				this.closeConnection();
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			case STATE_CLOSED:
				// do nothing as closed
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			default:
				break;
			}
			if(src == null || src.remaining() ==0) {
				if (state != STATE_HANDSHAKE_START) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0,0);
				}
				if (!outputRecords.isEmpty()) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP,0,0);
				}
				try {
					return new ProtoSSLEngineResult(handshaker.doUnwrap(),0,0);
				} catch (IOException e) {
					if (Debug.isOn(decryptString("")))
					{
						Debug.print(Debug.out, decryptString("") + e.toString());
						e.printStackTrace();
					}
					handleException(e);
				}
			}
			if (dst != null && dst.isReadOnly()) {
				throw new ReadOnlyBufferException();
			}
			try {
				if(Debug.isOn(decryptString(""))) {
					Debug.println(Debug.out, decryptString(""));
				}
				// Read the records and copy/transform them to the output buffer if applicable
				result = unwrapRecords(inputRecords.decodedBuffer,
						                new ByteBuffer[]{src},
										new ByteBuffer[]{dst});
			} catch (IOException e) {
			    if (Debug.isOn(decryptString("")))
			    {
			        Debug.print(Debug.out, decryptString("") + e.toString());
			        e.printStackTrace();
			    }
			    Throwable cause = e.getCause();
                if(cause != null) {
                    if(cause instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
                    }
                    handleException(e);
                } else {
                    handleException(e);
                }
			}

			if (Debug.isOn(decryptString(""))) {
				Debug.println(Debug.out, decryptString("")+
						result.inBytesConsumed()+ decryptString("")+
						result.outBytesProduced()+decryptString("")+
						result.getStatus());
			}
			return result;
		 }

		 public ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst)
							  throws SSLException, ReadOnlyBufferException
	     {
	    	ProtoSSLEngineResult result = null;
			ByteBuffer[] lsrcs = src;
			// true when no source buffer has data
			boolean srcsEmpty = false;
			if (src == null || src.length == 0) {
				srcsEmpty = true;
			} else {
			 	for (int i=0; i < src.length; i++) {
					if (src[i] != null && src[i].remaining() != 0) {
						srcsEmpty = false;
						break;
					}
					srcsEmpty = true;
			 	}
			 	if (!srcsEmpty) {
					int nonNulls = 0;
					for (int i=0; i<src.length; i++) {
						if (src[i] != null) nonNulls++;
					}
					if (nonNulls < src.length) {
						lsrcs = new ByteBuffer[nonNulls];
						for (int i=0,j=0; i<src.length; i++,j++) {
							if (src[i] != null) lsrcs[j] = src[i];
							else j--;
						}
					}
				}
			}
			switch(state) {
			case STATE_CLOSING_OUTBOUND:
			case STATE_CLOSING_INBOUND:
				// data still arriving is read normally
				if(!inboundDone && !srcsEmpty) {
					break;
				}
				if (!outputRecords.isEmpty()) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0,0);
				}
				this.closeConnection();
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0,0);
			case STATE_CLOSED:
				// do nothing as closed
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED,0,0);
			default:
				break;
			}
			if (srcsEmpty) {
				if (state != STATE_HANDSHAKE_START) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0,0);
				}
				if (!outputRecords.isEmpty()) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP,0,0);
				}
				try {
					return new ProtoSSLEngineResult(handshaker.doUnwrap(),0,0);
				} catch (IOException e) {
					if (Debug.isOn(decryptString("")))
					{
						Debug.print(Debug.out, decryptString("") + e.toString());
						e.printStackTrace();
					}
					handleException(e);
				}
			}
			if (dst != null) {
				for (int i=0; i<dst.length; i++) {
					if (dst[i].isReadOnly()) {
						throw new ReadOnlyBufferException();
					}
				}
			}
			try {
				if(Debug.isOn(decryptString(""))) {
					Debug.println(Debug.out, decryptString(""));
				}
				// Read the records and copy/transform them to the output buffer if applicable
				result = unwrapRecords(inputRecords.decodedBuffer,
															lsrcs,
												            dst);
			} catch (IOException e) {
				if (Debug.isOn(decryptString("")))
				{
	  				Debug.print(Debug.out, decryptString("") + e.toString());
	  				e.printStackTrace();
		  		}
	  			if(e.getCause() instanceof BufferOverflowException) {
	  				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
	  			}
	  			handleException(e);
			}
			if (Debug.isOn(decryptString(""))) {
				Debug.println(Debug.out, decryptString("")+
						result.inBytesConsumed()+ decryptString("")+
						result.outBytesProduced()+decryptString("")+
						result.getStatus());
			}
			return result;
	     }

		 public Runnable getDelegatedTask() {
			 if (handshaker!=null) {
					return handshaker.getNextDelegatedTask();
			 }
			 return null;
		 }

		 public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
			 synchronized (this) {
				 if (!outputRecords.isEmpty()) {
					 return SSLEngineResult.HandshakeStatus.NEED_WRAP;
				 }
				 if (handshaker == null || state >= STATE_CLOSING_OUTBOUND) {
					 return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
				 }
				 if (finishedPending) {
					 return SSLEngineResult.HandshakeStatus.NEED_WRAP;
				 }
				 if (handshaker.getNextDelegatedTask() != null) {
					 return SSLEngineResult.HandshakeStatus.NEED_TASK;
				 }
				 if (!handshaker.isHandshakeComplete()) {
					 // a server waits for the hello, except when it asks to renegotiate
					 return serverMode && state == STATE_HANDSHAKE_START ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP
							 : SSLEngineResult.HandshakeStatus.NEED_WRAP;
				 }
				 if (handshaker.pendingState == -1) {
					 // the first message is out and the peer answers it
					 return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
				 }
				 try {
					 SSLEngineResult.HandshakeStatus status =
							 new ProtoSSLEngineResult(handshaker.doUnwrap(), 0, 0).getHandshakeStatus();
					 return status == SSLEngineResult.HandshakeStatus.FINISHED
							 ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP : status;
				 } catch (IOException e) {
					 return SSLEngineResult.HandshakeStatus.NEED_WRAP;
				 }
			 }
		 }

		 private void restartHandshake() throws IOException {
				initHandshaker();
				if (handshaker instanceof ClientHandshake) {
					// initiates handshaking on client side
					handshaker.sendHandshake();
				} else if (state != STATE_HANDSHAKE_START) {
					handshaker.sendHandshake();
					handshaker.handshakeHash.prepare();
				}
		 }


		 public String getPeerHost() {
		 	return peerHost;
		 }

		 public int getPeerPort() {
		 	return peerPort;
		 }

		 public boolean isInboundDone() {
			 return this.inboundDone;
		 }

		 public boolean isOutboundDone() {
			 if(this.state == STATE_CLOSED) {
				 this.outboundDone = true;
				 return true;
			 }
			 return false;
		 }

		 public void closeOutbound() {
			closeOutboundInternal(true);
		 }

		 private void closeOutboundInternal(boolean notifyPeer) {
			if(!outboundDone) {
				if(this.state == STATE_HANDSHAKE_START) {
					this.state = STATE_CLOSING_INBOUND;
				} else {
					this.state = STATE_CLOSING_OUTBOUND;
				}
				applicationSession = null;
				secureRenegotiation = false;
				clientVerifyData = null;
				serverVerifyData = null;
				peerCertificateDigest = null;

				outboundDone = true;
				if (notifyPeer & !alertSent) {
					try {
	  					// warning level close_notify
	  					sendAlert((byte) 1, (byte) 0);
	  				} catch (IOException e) {
	  					//no data would be written to the wire
	  				}
				}
			}
		 }

		 public void closeInbound() {
			 closeInboundInternal(true);
		 }

		 private void closeInboundInternal(boolean notifyPeer) {
			 if(!inboundDone) {
				if(this.state == STATE_HANDSHAKE_START) {
					this.state = STATE_CLOSING_INBOUND;
				} else {
					this.state = STATE_CLOSING_OUTBOUND;
				}
				applicationSession = null;
				secureRenegotiation = false;
				clientVerifyData = null;
				serverVerifyData = null;
				peerCertificateDigest = null;

				inboundDone = true;
				if (notifyPeer & !alertSent) {
					try {
	  					// warning level close_notify
	  					sendAlert((byte) 1, (byte) 0);
	  				} catch (IOException e) {
	  					//no data would be written to the wire
	  				}
				}
			}
		 }

		 public synchronized void setEnableSessionCreation(boolean flag) {
		 	enableSessionCreation = flag;
		 	if ((handshaker != null) && !handshaker.isHandshakeComplete()) {
			    handshaker.setEnableSessionCreation(enableSessionCreation);
		 	}
		 }

		 public synchronized boolean getEnableSessionCreation() {
		 	return enableSessionCreation;
		 }

		 public int getPacketBufferSize() {
		 	return PACKET_BUFFER_SIZE;
		 }

		 public int getApplicationBufferSize() {
		 	return APPLICATION_BUFFER_SIZE;
		 }


		private ProtoSSLEngineResult.Status processAlertRecord(
                InputRecordStream records) throws IOException
        {
		    ProtoSSLEngineResult.Status status = null;
		    byte    level = (byte)records.read();
		    byte    description = (byte)records.read();

            if (description == -1)
            {
                fatal((byte) 47, decryptString(""));
            }

            if (Debug.isOn(decryptString(""))) {
                Debug.print(Debug.out, currentThreadName());
                Debug.print(Debug.out, decryptString("") + protocolVersion + decryptString(""));
                if (level == 2) {
                    Debug.print(Debug.out, decryptString(""));
                } else if (level == 1) {
                    Debug.print(Debug.out,  decryptString(""));
                } else {
                    Debug.print(Debug.out, decryptString("") + (0x00ff & level) + decryptString(""));
                }

                Debug.println(Debug.out, DelegatingSocket.alertDescription(description));
            }

            // warning level: close_notify closes, anything else goes to the handshaker
            if (level == 1)
            {
                if (description == 0)
                {
                	if (state == STATE_HANDSHAKE_START) {
                		fatal((byte) 10, decryptString(""));
                	} else {
	                    closeConnection();
	                    status = ProtoSSLEngineResult.Status.CLOSED;
                	}
                }
                else
                {
                    if (handshaker != null)
                    {
                        handshaker.handleRecordType(description);
                    }
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                }
            }
            else
            {
                String diag = decryptString("")
                           + DelegatingSocket.alertDescription(description);

                if (handshakeException == null) {
                    handshakeException = DelegatingSocket.alertException(description, diag);
                }

                fatal((byte) 10, diag);
            }
            return status;
        }

		 public void setPending(boolean pending) throws IOException
		 {
		 }

		public String getHost() {
			return getPeerHost();
		}

		public int getPort() {
			return getPeerPort();
		}

		public int getLocalPort() {
		    return -1;
		}

		public void close() {
		    closeConnection();
		}

		public String getPeerAddress() {
		    try {
		        return InetAddress.getByName(getHost()).getHostAddress();
		    } catch (UnknownHostException e) {}
		    return null;
		}

		public void handleException(Exception e) throws SSLException {
			if (state == STATE_CLOSING_OUTBOUND || state == STATE_CLOSING_INBOUND || state == STATE_CLOSED) {
				// No dont send anything
				SSLException ex = new SSLException(e.toString());
				ex.initCause(e);
				throw ex;
			}

			boolean toThrow = e instanceof SSLException;
			if (!toThrow && e instanceof IOException) {
				try {
					fatal((byte) 10, e);
				} catch (IOException ex) {
					SSLException ssle = new SSLException(e.toString());
					ssle.initCause(ex);
					throw ssle;
				}
			}
			fatal(toThrow ? (byte) 10 : (byte) 80, e);
		}

		private ProtoSSLEngineResult wrapData(ByteBuffer[] srcs, ByteBuffer[] dsts)
		throws SSLException {
			int bytesConsumed = 0;
			int bytesProduced = 0;
			int[] indices = new int[srcs.length];
            for (int i = 0; i < srcs.length; i++) {
                indices[i] = srcs[i].position();
            }
            int bufferSize = 0;
            for (int i = 0; i < dsts.length; i++) {
                bufferSize += dsts[i].remaining();
            }
			try {
				synchronized (this.lock) {
				    if(isSplitFirstRecord()) {
				        /*
                         * Separate record for the 1st byte
                         */
						int sizeForSingleRecord = 0;
                        for (int i=0;i<srcs.length; i++) {
                            // Accumulate app data byte length by buffer
                            sizeForSingleRecord +=  srcs[i].remaining();
                            if(sizeForSingleRecord > APPLICATION_BUFFER_SIZE) {
                                sizeForSingleRecord -= srcs[i].remaining();
                                break;
                            }
						}
                        if (sizeForSingleRecord > 1){
                            // two records, each with a 5 byte header
                            if(bufferSize < (writeSpec.outputSize(1 + writeParams.getMacSize()) +
                                    5 +
                                    writeSpec.outputSize(sizeForSingleRecord-1
                                        + writeParams.getMacSize())
                                    + 5))
                            {
                                appWriter.record.reset();
                                throw new BufferOverflowException();
                            }
                            for (int i = 0; i < srcs.length; i++ ) {
                                if(srcs[i].remaining() > 0) {
                                    bytesConsumed++;
                                    appWriter.record.write(srcs[i].get(srcs[i].position()));
                                    srcs[i].position(srcs[i].position()+1);
                                    break;
                                }
                            }
                            if (appWriter.record.wouldOverflow(bufferSize, writeParams,writeSpec)) {
                                appWriter.record.reset();
                                throw new BufferOverflowException();
                            }
                            appWriter.record.applyMac(writeParams);
                            appWriter.record.applyCipher(writeSpec);
                            bytesProduced += appWriter.record.writeRecords(dsts, false);
                        }

                        for (int i=0; i<srcs.length; i++) {
                            // Accumulate app data byte length by buffer
                            bytesConsumed += srcs[i].remaining();
                            if(bytesConsumed > APPLICATION_BUFFER_SIZE) {
                                bytesConsumed -= srcs[i].remaining();
                                break;
                            } else if(srcs[i].hasArray()) {
                                appWriter.record.write(srcs[i].array(), srcs[i].position()+srcs[i].arrayOffset(), srcs[i].remaining());
                                srcs[i].position(srcs[i].position()+srcs[i].remaining());
                            } else {
                                byte[] bb = new byte[srcs[i].remaining()];
                                srcs[i].get(bb,0,bb.length);
                                appWriter.record.write(bb);
                            }
                        }
                        if (appWriter.record.wouldOverflow(bufferSize, writeParams,writeSpec)) {
                            appWriter.record.reset();
                            throw new BufferOverflowException();
                        }
                        appWriter.record.applyMac(writeParams);
                        appWriter.record.applyCipher(writeSpec);
                        bytesProduced += appWriter.record.writeRecords(dsts, true);
				    } else {
                        for (int i=0; i<srcs.length; i++) {
                            // Accumulate app data byte length by buffer
                            bytesConsumed += srcs[i].remaining();
                            if(bytesConsumed > APPLICATION_BUFFER_SIZE) {
                                bytesConsumed -= srcs[i].remaining();
                                break;
                            } else if(srcs[i].hasArray()) {
                                appWriter.record.write(srcs[i].array(), srcs[i].position()+srcs[i].arrayOffset(), srcs[i].remaining());
                                srcs[i].position(srcs[i].position()+srcs[i].remaining());
                            } else {
                                byte[] bb = new byte[srcs[i].remaining()];
                                srcs[i].get(bb,0,bb.length);
                                appWriter.record.write(bb);
                            }
                        }
                        if (appWriter.record.wouldOverflow(bufferSize, writeParams,writeSpec)) {
                            appWriter.record.reset();
                            throw new BufferOverflowException();
                        }
                        appWriter.record.applyMac(writeParams);
                        appWriter.record.applyCipher(writeSpec);
                        bytesProduced = appWriter.record.writeRecords(dsts, true);
                    }
                    if (this.firstWrap) {
                        this.firstWrap = false;
                    }
				}
			} catch (IOException ioe) {
				handleException(ioe);
				//unchanged buffers
				for (int i = 0; i < srcs.length; i++) {
					srcs[i].position(indices[i]);
				}
			} catch (RuntimeException e) {
				for (int i = 0; i < srcs.length; i++) {
					srcs[i].position(indices[i]);
				}
				if (e instanceof BufferOverflowException) {
				    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
				} else {
				    handleException(e);
				}
			}
			return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK,bytesConsumed,bytesProduced);
		}

		 public OpaqueBytes getAppSession()
		 {
			 return applicationSession;
		 }

		 public boolean isSecureRenegotiation() {
			 return this.secureRenegotiation;
		 }

		 public void setSecureRenegotiation(boolean flag) {
		 	this.secureRenegotiation = flag;
		 }

		 public byte[] getClientVerifyData() {
		 	return clientVerifyData;
		 }

		public byte[] getServerVerifyData() {
		 	return serverVerifyData;
		 }

		 public void setClientVerifyData(byte[] data) {
			 this.clientVerifyData = new byte[data.length];
			 System.arraycopy(data,0,clientVerifyData,0,data.length);
		 }

		public void setServerVerifyData(byte[] data) {
		 	this.serverVerifyData = new byte[data.length];
		 	System.arraycopy(data,0,serverVerifyData,0,data.length);
		}

		public byte[] getPeerCertificateDigest() {
		 	return peerCertificateDigest;
		 }

		public void setPeerCertificateDigest(byte[] data) {
			if (data == null) {
				this.peerCertificateDigest = null;
				return;
			}
			this.peerCertificateDigest = new byte[data.length];
			System.arraycopy(data,0,peerCertificateDigest,0,data.length);
		}



	private static String decryptString(String encryptedText) {
		char[] key = { 'O', 'd', '?', ';', '^' };
		char[] text = encryptedText.toCharArray();
		int i = 0;
		while (i < text.length) {
			text[i] ^= key[i % 5];
			i++;
		}
		return new String(text);
	}


    static boolean filterCipherSuites;

	static {
        if (Debug.isOn(decryptString(""))) {
            if (DebugConfig.splitFirstRecord) {
                Debug.println(Debug.out, decryptString(""));
            } else {
                Debug.println(Debug.out, decryptString(""));
            }
        }
        String filterProperty = (String)AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return System.getProperty(decryptPropertyString("\u0034\u0016\u005e\u0007\u004a\u0035\u0014\u001d\u0043\u0050\u0024\u001c\u0001\u0007\u0045\u003e\u0015\u0047\u004c\u0051\u0014\u0010\u0043\u0041\u0046\u0025\u002a\u0046\u0040\u0057\u0032\n"));
            }

            // the property name uses its own key
            private String decryptPropertyString(String encryptedText) {
                char[] key = { 'W', 'y', '3', ')', '#' };
                char[] text = encryptedText.toCharArray();
                int i = 0;
                while (i < text.length) {
                    text[i] ^= key[i % 5];
                    i++;
                }
                return new String(text);
            }
        });

        if (filterProperty != null) {
            filterCipherSuites = !filterProperty.equalsIgnoreCase(decryptString("\u0029\u0005\u0053\u0048\u003b"));
        } else {
            filterCipherSuites = true;
        }
        if (Debug.isOn(decryptString(""))) {
            if (filterCipherSuites) {
                Debug.println(Debug.out, decryptString(""));
            } else {
                Debug.println(Debug.out, decryptString(""));
            }
        }
	}
}
