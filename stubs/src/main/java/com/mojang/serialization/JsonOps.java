// Stand-in for DataFixerUpper's JsonOps: only the members that the mod calls.
package com.mojang.serialization;

public class JsonOps {
}
