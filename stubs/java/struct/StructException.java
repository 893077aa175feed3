// Stand-in for the struct library: a struct could not be packed or unpacked.
package struct;

public class StructException extends Exception {
	public StructException(Throwable cause) {
		super(cause);
	}
}
