/*
 * Maps annotated fields to protobuf wire format by reflection, with no generated code. toByteArray
 * walks the fields in number order and writes each non-null value through CodedOutputStream;
 * parseFrom reads tags from CodedInputStream and sets the matching fields on an instance the
 * caller supplies. Both rely on protoFields, which gathers the annotated fields up the class
 * chain, opens them for access and sorts them, anew on every call.
 */
package com.galroren.serialization.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.galroren.protobuf.InvalidProtocolBufferException;

/**
 * Base of message classes serialized in protobuf wire format. Every field marked @ProtoMember, in
 * the class or its superclasses, is written under its number: String as length-delimited UTF-8,
 * int, Integer, short and byte as varint int32, long and Long as varint int64. Null fields are
 * left out. This class holds no state of its own, so JSON views of subclasses show only their
 * fields.
 */
public abstract class ProtoEntity {

	/**
	 * Fields go out in ascending number order, so equal entities give equal bytes. The bytes are
	 * used as cache and queue keys, so this matters.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CodedOutputStream out = CodedOutputStream.newInstance(bytes);
		try {
			for (Field field : protoFields(getClass())) {
				Object value = field.get(this);
				// Only reference fields can be null; a primitive field arrives boxed and is always
				// written, 0 included.
				if (value == null) {
					continue;
				}
				// For int field 5 holding 150 this writes tag (5 << 3) | 0 = 0x28, then the varint
				// bytes 0x96 0x01.
				int number = field.getAnnotation(ProtoMember.class).value();
				if (value instanceof String) {
					out.writeString(number, (String) value);
				} else if (value instanceof Long) {
					out.writeInt64(number, (Long) value);
				} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
					// short and byte widen to int first; a negative value goes out as a ten-byte
					// varint, as int32 does in protobuf.
					out.writeInt32(number, ((Number) value).intValue());
				} else {
					throw new IllegalArgumentException("unsupported ProtoMember type: " + field);
				}
			}
			// CodedOutputStream buffers internally; without this flush the returned array would
			// lack the tail of the message.
			out.flush();
		} catch (IOException e) {
			// Writing to memory does not fail.
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Fills entity from data and returns it. Fields absent from data keep their values. Field
	 * numbers entity does not know, or that arrive with another wire type than their field's, are
	 * skipped.
	 */
	public static ProtoEntity parseFrom(ProtoEntity entity, byte[] data)
			throws InvalidProtocolBufferException, InstantiationException, IllegalAccessException {
		Map<Integer, Field> fields = new HashMap<Integer, Field>();
		for (Field field : protoFields(entity.getClass())) {
			fields.put(field.getAnnotation(ProtoMember.class).value(), field);
		}
		CodedInputStream in = CodedInputStream.newInstance(data);
		try {
			int tag;
			// readTag returns 0 at the end of data, which ends the loop.
			while ((tag = in.readTag()) != 0) {
				Field field = fields.get(WireFormat.getTagFieldNumber(tag));
				Class<?> type = field == null ? null : field.getType();
				// The low three bits of a tag are its wire type.
				int wireType = type == String.class ? WireFormat.WIRETYPE_LENGTH_DELIMITED
						: WireFormat.WIRETYPE_VARINT;
				// Example: tag 0x2A is field 5 with wire type 2; if field 5 is an int it is
				// skipped. skipField consumes the value by its wire type, keeping the reader
				// aligned.
				if (field == null || (tag & 7) != wireType) {
					in.skipField(tag);
				} else if (type == String.class) {
					field.set(entity, in.readString());
				} else if (type == long.class || type == Long.class) {
					field.set(entity, in.readInt64());
				} else if (type == int.class || type == Integer.class) {
					field.set(entity, in.readInt32());
				} else if (type == short.class || type == Short.class) {
					field.set(entity, (short) in.readInt32());
				} else if (type == byte.class || type == Byte.class) {
					// Narrowing keeps the low bits: 300 read into a byte field becomes 44.
					field.set(entity, (byte) in.readInt32());
				} else {
					throw new IllegalArgumentException("unsupported ProtoMember type: " + field);
				}
			}
		} catch (IOException e) {
			// Truncated or malformed input surfaces as an IOException, protobuf's own parse errors
			// included, and is rewrapped here.
			throw new InvalidProtocolBufferException(e);
		}
		return entity;
	}

	/**
	 * The @ProtoMember fields of type and its superclasses, sorted by number.
	 */
	private static List<Field> protoFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(ProtoMember.class)) {
					// Needed so get and set work on private fields.
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		// getDeclaredFields has no fixed order, so this sort alone fixes the output order; it is
		// stable, so equal numbers keep subclass-first order.
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return Integer.compare(a.getAnnotation(ProtoMember.class).value(),
						b.getAnnotation(ProtoMember.class).value());
			}
		});
		return fields;
	}
}
