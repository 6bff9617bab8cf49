// Stand-in for DataFixerUpper's DynamicOps: a marker for the data format; only JSON (JsonOps) is supported here.
package com.mojang.serialization;

/**
 * Empty here, unlike DataFixerUpper's DynamicOps, which declares the methods that build and read
 * values in a format.
 */
public interface DynamicOps<T> {
}
