/*
 * Round-trips ProtoEntity subclasses: each field marked @ProtoMember with a number is written by
 * toByteArray and read back by parseFrom into an object the caller passes in, which parseFrom also
 * returns. Members declared in a superclass are included, fields without the annotation never
 * travel, and a byte array that ends too soon makes parseFrom throw.
 */
package com.galroren.serialization.protobuf;

import static org.junit.Assert.*;

import org.junit.Test;

import com.galroren.protobuf.InvalidProtocolBufferException;

public class ProtoEntityTest {

	static class Base extends ProtoEntity {
		@ProtoMember(1)
		String name;
		@ProtoMember(2)
		int count;
	}

	static class Item extends Base {
		@ProtoMember(3)
		Long big;
		@ProtoMember(4)
		Integer boxed;
		@ProtoMember(5)
		short small;
		@ProtoMember(6)
		byte tiny;
		@ProtoMember(7)
		long when;
		String untagged;
	}

	@Test
	public void roundTripWithInheritedAndNullFields() throws Exception {
		Item a = new Item();
		// The values sit at the edges: a non-ASCII string, negative int and short values,
		// Long.MIN_VALUE, and a Long above 32 bits.
		a.name = "名字";
		a.count = -5;
		a.big = 1L << 40;
		a.small = -2;
		a.tiny = 7;
		a.when = Long.MIN_VALUE;
		a.untagged = "x";
		Item b = new Item();
		// b starts with boxed set to 9, while a leaves boxed null.
		b.boxed = 9;
		assertSame(b, ProtoEntity.parseFrom(b, a.toByteArray()));
		assertEquals("名字", b.name);
		assertEquals(-5, b.count);
		assertEquals(Long.valueOf(1L << 40), b.big);
		assertEquals(-2, b.small);
		assertEquals(7, b.tiny);
		assertEquals(Long.MIN_VALUE, b.when);
		// Null fields are left out, so the target keeps its own values.
		assertEquals(Integer.valueOf(9), b.boxed);
		// untagged has no @ProtoMember, so a's "x" is not carried over.
		assertNull(b.untagged);
	}

	@Test
	public void plainWireFormatAndUnknownFields() throws Exception {
		Item a = new Item();
		a.name = "a";
		a.count = 1;
		a.big = 300L;
		// Pins the exact bytes written for this object, so any change to field numbers or to the
		// encoding fails here.
		assertArrayEquals(new byte[] { 0x0A, 1, 'a', 0x10, 1, 0x18, (byte) 0xAC, 0x02, 0x28, 0, 0x30, 0, 0x38, 0 },
				a.toByteArray());
		// Fields 3 to 7 are unknown to Base and skipped.
		Base b = (Base) ProtoEntity.parseFrom(new Base(), a.toByteArray());
		assertEquals("a", b.name);
		assertEquals(1, b.count);
	}

	@Test(expected = InvalidProtocolBufferException.class)
	public void truncatedBytesAreRejected() throws Exception {
		// The length in the data promises five bytes, but only one follows.
		ProtoEntity.parseFrom(new Item(), new byte[] { 0x0A, 5, 'a' });
	}
}
