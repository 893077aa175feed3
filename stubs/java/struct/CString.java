// Stand-in for the struct library: a fixed-length, NUL-padded C string field (UTF-8).
package struct;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CString {
	final byte[] bytes;

	public CString(int length) {
		bytes = new byte[length];
	}

	/** Copies at most length bytes, like strncpy; the rest is zeroed. */
	public void setString(String s) {
		Arrays.fill(bytes, (byte) 0);
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, bytes, 0, Math.min(b.length, bytes.length));
	}

	/** The text up to the first NUL. */
	@Override
	public String toString() {
		int n = 0;
		while (n < bytes.length && bytes[n] != 0) n++;
		return new String(bytes, 0, n, StandardCharsets.UTF_8);
	}
}
