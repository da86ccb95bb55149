package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Input stream that returns data from decoded records, refilling the record
 * buffer from the protocol session when it runs empty.
 */

class RecordInputStream extends InputStream {

	private static final byte[] buffer = new byte[1024];

	private ProtocolSession source;

	// THE DECODED RECORD DATA IS READ FROM THIS BUFFER
	InputRecordStream decodedBuffer;

	private final byte[] singleByte = new byte[1];

	// LOGGING STREAM
	private static final Debug log = Debug
			.getInstance(decode(""));

	// WHETHER AVAILABLE() ALSO COUNTS BYTES PENDING IN THE SESSION
	private static boolean includePending = false;

	// READ THE PROPERTY TO DETERMINE IF TO INCLUDE PENDING BYTES
	static {
		String value = (String) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return System.getProperty(decode("\u0033\u0072\u004c\u0068\u0003\u0032\u0070\u000f\u002c\u0019\u0023\u0078\u0013\u0068\u0003\u003e\u007e\u004d\u0033\u000e\u0035\u004d\u0044\u0028\u000e\u0039\u0073\u0046"),
								decode("\u0036\u007c\u004d\u0035\u000f"));
					}

					private String decode(String s) {
						char[] t = s.toCharArray();
						char[] K = { 'P', 0x1D, '!', 'F', 'j' };
						int T = K.length;
						int r = 0;
						// XOR every character with the rolling key
						while (r < t.length) {
							t[r] = (char) (t[r] ^ K[r % T]);
							r++;
						}
						return new String(t);
					}
				});
		if (decode("\u0028\u0040\u005a\u003d").equalsIgnoreCase(value)) {
			if (log != null && Debug.isOn(decode(""))) {
				System.out
						.println(decode(""));
			}
			includePending = true;
		} else {
			includePending = false;
		}
	}

	/**
	 * Constructor.
	 */
	RecordInputStream(ProtocolSession sp) {
		decodedBuffer = new InputRecordStream();
		source = sp;
	}

	/**
	 * Returns the number of bytes available from this stream. This is the
	 * amount in the record buffer; if configured, the bytes currently pending
	 * in the session are added.
	 */
	public int available() throws IOException {
		// NO DATA COMING IF PROTOCOL SESSION IS CLOSED
		if (source.isReadable()) {
			return 0;
		}
		// OTHERWISE, BYTES AVAILABLE IS THE AMOUNT IN RECORD BUFFER
		// OR RECORDBUFFER LEN + # BYTES CURRENTLY PENDING
		if (decodedBuffer.isAppDataReady()) {
			int available = decodedBuffer.available();
			if (includePending) {
				int pending = 0;
				if (source instanceof DelegatingSocket) {
					pending = (((DelegatingSocket) source).availableBytes());
				}
				return (available + pending);
			} else {
				return available;
			}
		}
		return 0;
	}

	/**
	 * Read a single byte. Return value of -1 indicates end of data.
	 */
	public synchronized int read() throws IOException {
		if (read(singleByte, 0, 1) <= 0) {
			return -1;
		}
		return (((int) singleByte[0]) & 0xff);
	}

	/**
	 * Reads from the record buffer, reading further records from the session
	 * until at least one byte is returned or the session is closed.
	 */
	public synchronized int read(byte[] buf, int off, int len)
			throws IOException {
		// if the session is closed there is nothing more to read
		if (source.isReadable()) {
			return -1;
		}
		try {
			int numBytes = 0;
			while (true) {
				if (decodedBuffer.available() == 0) {
					source.dispatchRecord(decodedBuffer);
					if (source.isReadable())
						return -1;
				} else {
					int maxBytes = Math.min(len, decodedBuffer.available());
					numBytes = decodedBuffer.read(buf, off, maxBytes);
					if (len == 0 && numBytes == 0)
						return 0;
					else if (numBytes == 0 && log != null
							&& Debug.isOn(decode(""))) {
						System.out
								.println(decode(""));
					}
					if (numBytes == 0) {
						continue;
					}
					return numBytes;
				}
			}
		} catch (Exception e) {
			source.handleException(e);
			return -1;
		}
	}

	/**
	 * Skip. We read into the buffer set aside for this class.
	 */
	public synchronized long skip(long n) throws IOException {
		long skip = 0;
		while (n > 0) {
			int aSkip = (int) Math.min(n, (long) buffer.length);
			int result = read(buffer, 0, aSkip);
			if (result <= 0) {
				return skip;
			}
			n -= result;
			skip += result;
		}
		return skip;
	}

	/**
	 * Close the stream.
	 */
	public void close() throws IOException {
		source.close();
	}

	private static String decode(String s) {
		char[] t = s.toCharArray();
		char[] K = { '\\', '2', '/', 'X', 'm' };
		int T = K.length;
		int r = 0;
		// XOR every character with the rolling key
		while (r < t.length) {
			t[r] = (char) (t[r] ^ K[r % T]);
			r++;
		}
		return new String(t);
	}
}
