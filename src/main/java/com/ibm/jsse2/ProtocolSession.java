package com.ibm.jsse2;

import java.io.IOException;

/**
 * A connection that runs the record protocol and a handshake: the socket or
 * the engine, as the record streams and the handshakers see it.
 */
interface ProtocolSession {

    /** True once the connection has failed or been closed; throws a stored failure. */
    boolean isReadable() throws IOException;

    /** Reads records until application data is in the given record. */
    void dispatchRecord(InputRecordStream r) throws IOException;

    void checkWritable() throws IOException;

    /** Whether application data is to be sent with its first byte in a record of its own. */
    boolean isSplitFirstRecord();

    void writeRecord(OutputRecord r) throws IOException;

    void handleException(Exception e) throws IOException;

    void close() throws IOException;

    RecordInputStream getInput();

    void setProtocolVersion(ProtocolVersion version);

    Object getWriteLock();

    void loadWriteCipher() throws IOException;

    void sendWarning(byte description) throws IOException;

    void sendAlertWithMessage(byte description, String message) throws IOException;

    void sendAlertWithCause(byte description, Throwable cause) throws IOException;

    void fatalAlert(byte description, String message, Throwable cause) throws IOException;

    String getPeerHost();

    int getPort();

    String getPeerAddress();

    OpaqueBytes getSessionInfo();

    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean flag);

    byte[] getClientVerifyData();

    byte[] getServerVerifyData();

    byte[] getPeerCertificateDigest();

    void setClientVerifyData(byte[] data);

    void setServerVerifyData(byte[] data);

    void setPeerCertificateDigest(byte[] data);
}
