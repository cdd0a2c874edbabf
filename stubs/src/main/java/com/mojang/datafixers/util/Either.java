// Stand-in for DataFixerUpper's Either: only the members that the mod calls.
package com.mojang.datafixers.util;

public class Either<T, U> {
}
