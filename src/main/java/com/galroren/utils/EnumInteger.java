/*
 * A contract for enums to expose a stable numeric code.
 */
package com.galroren.utils;

/**
 * An enum constant that carries its own integer code, independent of its ordinal.
 */
public interface EnumInteger {
	int intValue();
}
