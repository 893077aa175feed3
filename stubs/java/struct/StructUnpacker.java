// Stand-in for the struct library: unpacks ints and @StructClass objects from bytes, with no padding.
package struct;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StructUnpacker {
	private final ByteBuffer buf;

	public StructUnpacker(byte[] data, ByteOrder order) {
		buf = ByteBuffer.wrap(data).order(order);
	}

	public int readInt() throws IOException {
		if (buf.remaining() < 4) throw new EOFException();
		return buf.getInt();
	}

	/** Fills the @StructField fields of obj by order; arrays and CStrings keep their size and are filled in place. */
	public void readObject(Object obj) throws StructException {
		try {
			for (Field f : StructPacker.fields(obj)) {
				Class<?> t = f.getType();
				Object v = f.get(obj);
				if (t == CString.class) {
					buf.get(((CString) v).bytes);
				} else if (t.isArray()) {
					for (int i = 0; i < Array.getLength(v); i++) Array.set(v, i, read(t.getComponentType()));
				} else {
					f.set(obj, read(t));
				}
			}
		} catch (IllegalAccessException | IllegalArgumentException | BufferUnderflowException e) {
			throw new StructException(e);
		}
	}

	private Object read(Class<?> t) {
		if (t == byte.class) return buf.get();
		if (t == boolean.class) return buf.get() != 0;
		if (t == short.class) return buf.getShort();
		if (t == char.class) return buf.getChar();
		if (t == int.class) return buf.getInt();
		if (t == long.class) return buf.getLong();
		if (t == float.class) return buf.getFloat();
		if (t == double.class) return buf.getDouble();
		throw new IllegalArgumentException("unsupported struct field type " + t);
	}
}
