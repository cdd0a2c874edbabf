// Stand-in for DataFixerUpper's MapCodec: only the members that the mod calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
