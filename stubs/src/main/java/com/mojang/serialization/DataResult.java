// Stand-in for DataFixerUpper's DataResult: only the members that the mod calls.
package com.mojang.serialization;

public class DataResult {
}
