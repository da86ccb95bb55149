/*
 * Turns one internal status into the pair SSLEngineResult needs. engineStatus keeps CLOSED and the
 * two buffer statuses and maps everything else to OK. handshakeStatus maps the four HS_ values and
 * gives NOT_HANDSHAKING otherwise.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLEngineResult;

/**
 * An engine result made from one combined status, mapped to the JDK's status
 * and handshake status.
 */
class ProtoSSLEngineResult extends SSLEngineResult {

    enum Status {
        OK, CLOSED, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
    }

    ProtoSSLEngineResult(Status status, int bytesConsumed, int bytesProduced) {
        // For example, HS_NEED_WRAP becomes status OK with handshake NEED_WRAP, and CLOSED becomes
        // CLOSED with NOT_HANDSHAKING, so one value cannot carry both a close and a handshake
        // status.
        super(engineStatus(status), handshakeStatus(status), bytesConsumed, bytesProduced);
    }

    private static SSLEngineResult.Status engineStatus(Status status) {
        if (status == Status.CLOSED) {
            return SSLEngineResult.Status.CLOSED;
        } else if (status == Status.BUFFER_UNDERFLOW) {
            return SSLEngineResult.Status.BUFFER_UNDERFLOW;
        } else if (status == Status.BUFFER_OVERFLOW) {
            return SSLEngineResult.Status.BUFFER_OVERFLOW;
        }
        return SSLEngineResult.Status.OK;
    }

    private static HandshakeStatus handshakeStatus(Status status) {
        if (status == Status.HS_NEED_TASK) {
            return HandshakeStatus.NEED_TASK;
        } else if (status == Status.HS_NEED_WRAP) {
            return HandshakeStatus.NEED_WRAP;
        } else if (status == Status.HS_NEED_UNWRAP) {
            return HandshakeStatus.NEED_UNWRAP;
        } else if (status == Status.HS_FINISHED) {
            return HandshakeStatus.FINISHED;
        }
        // OK, CLOSED and the buffer statuses land here; ProtoSSLEngine's atEnd then substitutes
        // the engine's own handshake status.
        return HandshakeStatus.NOT_HANDSHAKING;
    }

    int inBytesConsumed() {
        return bytesConsumed();
    }

    int outBytesProduced() {
        return bytesProduced();
    }
}
