// Stand-in for DataFixerUpper's DynamicOps: only the members that the mod calls.
package com.mojang.serialization;

public interface DynamicOps {
}
