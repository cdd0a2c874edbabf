// Stand-in for Minecraft's Holder: only the members that the mod calls.
package net.minecraft.core;

public interface Holder<T> {
    public static class Reference<T> {
    }
}
