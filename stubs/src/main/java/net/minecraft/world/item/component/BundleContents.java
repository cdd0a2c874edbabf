// Stand-in for Minecraft's BundleContents: only the members that the mod calls.
package net.minecraft.world.item.component;

public class BundleContents {
    public static class Mutable {
    }
}
