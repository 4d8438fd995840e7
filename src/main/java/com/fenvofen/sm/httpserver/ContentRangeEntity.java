package com.fenvofen.sm.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * A slice of another entity for a range request: length bytes of src, starting at byte first.
 */
public class ContentRangeEntity extends AbstractHttpEntity {
	private static int BUF_SIZE = 4096;

	private HttpEntity src;
	private long first;
	private long length;

	public ContentRangeEntity(HttpEntity src, long first, long length,
			String contentType) {
		this.src = src;
		this.first = first;
		this.length = length;
		setContentType(contentType);
	}

	public boolean isRepeatable() {
		return src.isRepeatable();
	}

	public long getContentLength() {
		return length;
	}

	/**
	 * The server only writes the slice (writeTo); it is not offered as a stream.
	 */
	public InputStream getContent() throws IOException {
		throw new UnsupportedOperationException("Entity content can only be written");
	}

	public boolean isStreaming() {
		return false;
	}

	/**
	 * Skips the first bytes of the source and copies the next length bytes. A source shorter than
	 * first + length gives fewer bytes.
	 */
	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream in = src.getContent();
		try {
			long toSkip = first;
			while (toSkip > 0) {
				long skipped = in.skip(toSkip);
				if (skipped <= 0) {
					// skip may stop early; a read tells whether the end is reached
					if (in.read() < 0) {
						return;
					}
					skipped = 1;
				}
				toSkip -= skipped;
			}
			byte[] buffer = new byte[BUF_SIZE];
			long remaining = length;
			while (remaining > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (n < 0) {
					break;
				}
				outstream.write(buffer, 0, n);
				remaining -= n;
			}
			outstream.flush();
		} finally {
			in.close();
		}
	}
}
