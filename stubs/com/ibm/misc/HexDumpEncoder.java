// Stand-in for the outside com.ibm.misc.HexDumpEncoder (debug dumps only):
// lines of "offset: hex bytes  characters", sixteen bytes a line.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(data), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, 16)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < 16; i++) {
                text.append(i < n ? String.format("%02X ", line[i]) : "   ");
            }
            text.append(' ');
            for (int i = 0; i < n; i++) {
                text.append(line[i] >= 0x20 && line[i] < 0x7f ? (char) line[i] : '.');
            }
            out.write(text.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
