// Stand-in for DataFixerUpper's RecordCodecBuilder: only the members that the mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
