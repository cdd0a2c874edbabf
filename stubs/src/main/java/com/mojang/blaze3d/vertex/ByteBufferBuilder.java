// Stand-in for Blaze3D's ByteBufferBuilder: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** Memory for vertex bytes; the stand-in keeps no bytes, only the capacity asked for. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() { return capacity; }

    @Override
    public void close() {
    }
}
