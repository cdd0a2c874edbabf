// Stand-in for Minecraft's ByteBufferBuilder: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
}
