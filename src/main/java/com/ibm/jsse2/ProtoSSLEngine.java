/*
 * Adapts the engine to the JDK SSLEngine API and to ProtocolSession. The single-buffer and
 * offset/length wrap and unwrap overloads funnel into four abstract methods that the subclass
 * implements. Every result from those overloads passes through atEnd, so callers see the engine's
 * current handshake status. The ProtocolSession methods at the end forward one to one to abstract
 * members, so the record and handshake code reach the engine only through that interface.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * The engine's side of SSLEngine and of ProtocolSession: the SSLEngine
 * wrap and unwrap methods, whose results carry the handshake status, and the
 * connection's members under the names the engine gives them.
 */
abstract class ProtoSSLEngine extends SSLEngine implements ProtocolSession {

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException;

    abstract ProtoSSLEngineResult wrapBuffer(ByteBuffer src, ByteBuffer dst) throws SSLException;

    abstract ProtoSSLEngineResult unwrapBuffer(ByteBuffer src, ByteBuffer dst) throws SSLException;

    public SSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
        return atEnd(wrapBuffer(src, dst));
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
        return atEnd(unwrapBuffer(src, dst));
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // Copies the selected slice so the array form sees exactly length buffers; for example,
        // offset 2 and length 3 pass srcs[2], srcs[3] and srcs[4].
        return atEnd(wrap(Arrays.copyOfRange(srcs, offset, offset + length), new ByteBuffer[] { dst }));
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        // Applies the same slicing on the destination side and wraps the single source in a
        // one-element array.
        return atEnd(unwrap(new ByteBuffer[] { src }, Arrays.copyOfRange(dsts, offset, offset + length)));
    }

    /** A result that names no handshake status of its own gets the engine's at the end of the call. */
    private SSLEngineResult atEnd(SSLEngineResult result) {
        // A result that already names a handshake status, such as FINISHED or NEED_WRAP, is
        // returned unchanged.
        if (result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            return result;
        }
        // Otherwise the status and byte counts are kept, and getHandshakeStatus is asked only
        // after the wrap or unwrap has returned, so it reflects any state change the call made.
        return new SSLEngineResult(result.getStatus(), getHandshakeStatus(), result.bytesConsumed(),
                result.bytesProduced());
    }

    abstract void processRecord(InputRecordStream records) throws IOException;

    abstract boolean isInboundOpen() throws IOException;

    abstract void checkOpen() throws IOException;

    abstract void setVersion(ProtocolVersion version);

    abstract Object getLock();

    abstract void activateWriteState() throws SSLException;

    abstract void fatal(byte description, String message) throws SSLException;

    abstract void fatal(byte description, Throwable cause) throws SSLException;

    abstract void fatal(byte description, String message, Throwable cause) throws SSLException;

    abstract OpaqueBytes getAppSession();

    public boolean isReadable() throws IOException {
        return isInboundOpen();
    }

    public void dispatchRecord(InputRecordStream r) throws IOException {
        processRecord(r);
    }

    public void checkWritable() throws IOException {
        checkOpen();
    }

    public void setProtocolVersion(ProtocolVersion version) {
        setVersion(version);
    }

    public Object getWriteLock() {
        return getLock();
    }

    public void loadWriteCipher() throws IOException {
        activateWriteState();
    }

    /**
     * The three alert forms map onto the three fatal overloads by argument list: message, cause,
     * or both.
     */
    public void sendAlertWithMessage(byte description, String message) throws IOException {
        fatal(description, message);
    }

    public void sendAlertWithCause(byte description, Throwable cause) throws IOException {
        fatal(description, cause);
    }

    public void fatalAlert(byte description, String message, Throwable cause) throws IOException {
        fatal(description, message, cause);
    }

    public OpaqueBytes getSessionInfo() {
        return getAppSession();
    }

}
