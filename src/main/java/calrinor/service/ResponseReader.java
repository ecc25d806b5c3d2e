/*
 * Parses what a server process writes back: text lines ending in CRLF, "Name: value" headers, and
 * response parts, each made of a header block, a body of Content-Length bytes and an empty
 * terminator line. read() takes one leading header that gives either a part count or a connection
 * id, then calls readPart() that many times. Each part goes through readHeaders(), readFully() and
 * readCRLF() in that order. Every call shares one InputStream, one line buffer and one body array,
 * so calls on an instance must follow one another.
 */
package calrinor.service;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessResponse;
import calrinor.util.ByteArray;
import calrinor.util.MimeHeaders;

/**
 * The ResponseReader class handles all aspects of reading a
 * response from the server.
 */
public class ResponseReader {
    private static Logger log = LoggerFactory.getLogger(ResponseReader.class);
    private static int EOF = -1;
    private InputStream input;

    /**
     * Reused by every readLine call and emptied after each line; each input byte is appended as
     * one char.
     */
    private StringBuilder lineBuffer = new StringBuilder(1024);

    /**
     * Backing store for all part bodies, whose ByteArray slices point into it; it starts at 100
     * KiB and is replaced by a larger array when a part does not fit.
     */
    private byte[] partBuffer = new byte[100 * 1024];
    /**
     * Next free position in partBuffer. read() resets it to 0, so a later response writes over the
     * bytes behind earlier bodies unless the array was replaced in between.
     */
    private int currentOffset = 0;
    private int length;

    public ResponseReader(InputStream input) {
        this.input = input;
    }

    /**
     * Drains the stream until EOF; a SocketException during the drain is logged the same way, as a
     * completed shutdown.
     */
    public void confirmShutdown() throws IOException {
        try {
            while (input.read() != EOF);
            log.debug("shutdown confirmed");
        } catch (SocketException e) {
            log.debug("shutdown confirmed");
        }
    }

    public String readLine() throws IOException {
        String s = null;

        int b = 0;
        length = 0;

        // Bytes are read one at a time, and only a CR followed by LF ends the line; a lone \r or
        // \n stays in the text.
        while ((b = input.read()) != EOF) {
            lineBuffer.append((char) b);

            length++;
            if (length >= 2) {
                if (lineBuffer.charAt(length - 2) == '\r' && lineBuffer.charAt(length - 1) == '\n') {
                    break;
                }
            }
        }

        // EOF before a CRLF is an error even when part of a line was already read.
        if (b == EOF)
            throw new IOException("server process exited unexpectedly");

        // Drops the CRLF: for "Content-Length: 42\r\n" length is 20 and the first 18 chars are
        // returned.
        s = lineBuffer.substring(0, length - 2);
        lineBuffer.setLength(0);

        return s;
    }

    public void readCRLF() throws IOException {
        String line = readLine();
        if (line.length() > 0) {
            throw new IOException("error reading terminator line " + line);
        }
    }

    public String readHeader(String header) throws IOException {
        String line = readLine();

        // Example: header "Content-Length" with line "Content-Length: 42" passes the prefix check,
        // leaves ": 42" for the separator check, and returns "42".
        if (!line.startsWith(header)) {
            throw new IOException("error reading " + header + " from " + line);
        }

        line = line.substring(header.length());
        if (!line.startsWith(": ")) {
            throw new IOException("error reading " + header + " from " + line);
        }

        return line.substring(2, line.length());
    }

    public String readHeader() throws IOException {
        String line = readLine();

        if (!line.contains(": ")) {
            throw new IOException("error reading headers from " + line);
        }

        return line;
    }

    public int readIntHeader(String header) throws IOException {
        String value = readHeader(header);
        try {
            // A non-numeric or empty value is turned into an IOException that names the header.
            return Integer.parseInt(value);
        } catch (Exception e) {
            throw new IOException("error reading " + header + " from " + value);
        }
    }

    /**
     * Returns the name and value pieces of any header line.
     */
    public String[] readHeaderFields() throws IOException {
        String line = readHeader();
        return line.split(": ");
    }

    public MimeHeaders readHeaders() throws IOException {
        MimeHeaders headers = new MimeHeaders();
        String line = readLine();

        // An empty line ends the header block; its CRLF has already been consumed by readLine.
        while (line.length() > 0) {
            // A line without ": " yields a single field and fails when the value is read. The line
            // is split at its first ": " only, so a value may itself contain ": ".
            String[] fields = line.split(": ", 2);
            headers.put(fields[0], fields[1]);
            line = readLine();
        }

        return headers;
    }

    private void readFully(ByteArray buffer) throws IOException {
        int read = 0;
        int length = buffer.getCount();
        int offset = 0;

        byte[] destination = buffer.getArray();

        // InputStream.read may return fewer bytes than asked for, so the loop keeps reading at the
        // advanced offset until the slice is full; -1 before that means the stream ended mid-body.
        while (length > 0) {
            read = input.read(destination, offset + buffer.getOffset(), length);
            if (read < 0) {
                throw new EOFException();
            }

            offset += read;
            length -= read;
        }
    }

    public ProcessResponse read() throws IOException {
        String[] header = readHeaderFields();
        // Stays 1 when the first header is Response-ConnectionId, so that reply carries exactly
        // one part.
        int count = 1;

        ProcessResponse response = new ProcessResponse();

        if ("Response-Count".equals(header[0])) {
            count = Integer.parseInt(header[1]);
        } else if ("Response-ConnectionId".equals(header[0])) {
            response.setConnectionId(Integer.parseInt(header[1]));
        } else {
            throw new IOException("Unknown header found in response: " + header[0]);
        }

        currentOffset = 0;
        for (int i = 0; i < count; i++) {
            ResponsePart part = readPart();
            response.addResponsePart(part);
        }

        return response;
    }

    public ResponsePart readPart() throws IOException {
        MimeHeaders headers = readHeaders();
        int length = headers.getContentLength();

        int newcount = currentOffset + length;

        // Example: with a 102400-byte buffer, currentOffset 90000 and a 20000-byte part, newcount
        // 110000 does not fit, so a 204800-byte array is made and the body starts at 0; earlier
        // slices keep pointing at the old array.
        if (newcount > partBuffer.length) {
            partBuffer = new byte[Math.max(partBuffer.length << 1, newcount)];
            currentOffset = 0;
        }

        ByteArray body = new ByteArray(partBuffer, currentOffset, length);

        // Advanced before the body is read, so the next part of this response is placed right
        // after this one.
        currentOffset += length;

        readFully(body);
        readCRLF();

        return new ResponsePart(headers, body);
    }

}
