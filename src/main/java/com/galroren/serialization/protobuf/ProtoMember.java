/*
 * A runtime-retained field annotation whose one value is the field's tag number in ProtoEntity's
 * wire format.
 */
package com.galroren.serialization.protobuf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a ProtoEntity as serialized under this field number.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ProtoMember {
	int value();
}
