/*
 * Builds a multipart response from ResponseParts and keeps a running byte count that matches what
 * write emits. write puts a part boundary before each part and a final boundary at the end. The
 * object also carries session status, service time, total byte count and connection id for the
 * caller.
 */
package calrinor.process;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calrinor.service.ResponsePart;
import calrinor.service.SessionStatus;

public class ProcessResponse {
	public static String BOUNDARY = "012345678901234567890123456789";
	private static String DASHES = "--";
	private static String CRLF = "\r\n";
	/**
	 * With the 30-character BOUNDARY, the part boundary is 36 bytes (CRLF, "--", boundary, CRLF).
	 * The final boundary is 38 bytes because it adds a closing "--".
	 */
	private static String PART_BOUNDARY = CRLF + DASHES + BOUNDARY + CRLF;
	private static String FINAL_BOUNDARY = CRLF + DASHES + BOUNDARY + DASHES + CRLF;
	private static byte[] part_boundary = PART_BOUNDARY.getBytes();
	private static byte[] final_boundary = FINAL_BOUNDARY.getBytes();
	private List<ResponsePart> parts = new ArrayList<ResponsePart>();
	/**
	 * Starts at the final boundary's length, since write always emits it, even when there are no
	 * parts.
	 */
	private int length = final_boundary.length;
	private SessionStatus sessionStatus = SessionStatus.Active;
	private long serviceTime = 0;
    private long totalResponseBytes;
	/**
	 * Stays -1 until setConnectionId is called.
	 */
	private int connectionId = -1;
	
	public SessionStatus getSessionStatus() {
		return sessionStatus;
	}
	
	
	public void setSessionStatus(SessionStatus sessionStatus) {
		this.sessionStatus = sessionStatus;
	}
	
	public long getServiceTime() {
		return serviceTime;
	}
	
	public void setServiceTime(long serviceTime) {
		this.serviceTime = serviceTime;
	}
	
	public long getTotalResponseBytes() {
		return totalResponseBytes;
	}


	public void setTotalResponseBytes(long totalResponseBytes) {
		this.totalResponseBytes = totalResponseBytes;
	}


	public void addResponsePart(ResponsePart part) {
		parts.add(part);
		// Each part adds its boundary and its total length. For example, two parts of 100 bytes
		// give 38 + 2×(36+100) = 310.
		length += part_boundary.length;
		length += part.getTotalLength();
	}
	
	public int getContentLength() {
		return length;
	}
	
	public int getPartCount() {
		return parts.size();
	}
	
	public ResponsePart getPart(int index) {
		return parts.get(index);
	}
	
	/**
	 * Returns the first part whose description matches, or null when no part matches.
	 */
	public ResponsePart getPart(String contentDescription) {
		for(ResponsePart part : parts) {
			if(part.getContentDescription().equals(contentDescription)) {
				return part;	
			}
		}
		return null;
	}

	public void write(OutputStream stream) throws IOException {
		for(Iterator<ResponsePart> i = parts.iterator(); i.hasNext(); ) {
			stream.write(part_boundary);
			ResponsePart part = i.next();
			part.write(stream);
		}
		stream.write(final_boundary);
	}
	
	public int getConnectionId() {
		return connectionId;
	}
	
	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}
}
