// Stand-in for Minecraft's ContextKey: only the members that the mod calls.
package net.minecraft.util.context;

public class ContextKey<T> {
    private final net.minecraft.resources.Identifier name;
    public ContextKey(net.minecraft.resources.Identifier name) { this.name = name; }
    public net.minecraft.resources.Identifier name() { return name; }
    @Override public String toString() { return "<parameter " + name + ">"; }
}
