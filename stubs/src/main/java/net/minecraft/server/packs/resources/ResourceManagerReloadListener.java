// Stand-in for Minecraft's ResourceManagerReloadListener: only the members that the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
}
