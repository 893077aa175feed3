// Stand-in for the struct library: packs ints and @StructClass objects into bytes, with no padding.
package struct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructPacker {
	private final ByteOrder order;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public StructPacker(ByteOrder order) {
		this.order = order;
	}

	public void writeInt(int v) throws IOException {
		out.write(ByteBuffer.allocate(4).order(order).putInt(v).array());
	}

	public void writeIntArray(int[] values, int count) throws IOException {
		for (int i = 0; i < count; i++) writeInt(values[i]);
	}

	/** Writes the @StructField fields by order: primitives, primitive arrays (their length), CStrings (their size). */
	public void writeObject(Object obj) throws StructException {
		try {
			for (Field f : fields(obj)) {
				Class<?> t = f.getType();
				Object v = f.get(obj);
				if (t == CString.class) {
					byte[] b = ((CString) v).bytes;
					out.write(b, 0, b.length);
				} else if (t.isArray()) {
					for (int i = 0; i < Array.getLength(v); i++) write(t.getComponentType(), Array.get(v, i));
				} else {
					write(t, v);
				}
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new StructException(e);
		}
	}

	public byte[] toArray() {
		return out.toByteArray();
	}

	private void write(Class<?> t, Object v) {
		ByteBuffer b = ByteBuffer.allocate(8).order(order);
		if (t == byte.class) b.put((Byte) v);
		else if (t == boolean.class) b.put((byte) ((Boolean) v ? 1 : 0));
		else if (t == short.class) b.putShort((Short) v);
		else if (t == char.class) b.putChar((Character) v);
		else if (t == int.class) b.putInt((Integer) v);
		else if (t == long.class) b.putLong((Long) v);
		else if (t == float.class) b.putFloat((Float) v);
		else if (t == double.class) b.putDouble((Double) v);
		else throw new IllegalArgumentException("unsupported struct field type " + t);
		out.write(b.array(), 0, b.position());
	}

	/** The public @StructField fields of obj, sorted by order. */
	static List<Field> fields(Object obj) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : obj.getClass().getFields()) {
			if (f.isAnnotationPresent(StructField.class)) list.add(f);
		}
		Collections.sort(list, (a, b) -> Integer.compare(a.getAnnotation(StructField.class).order(),
				b.getAnnotation(StructField.class).order()));
		return list;
	}
}
