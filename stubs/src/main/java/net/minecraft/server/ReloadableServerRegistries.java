// Stand-in for Minecraft's ReloadableServerRegistries: only the members that the mod calls.
package net.minecraft.server;

public class ReloadableServerRegistries {
    public static class Holder {
    }
}
