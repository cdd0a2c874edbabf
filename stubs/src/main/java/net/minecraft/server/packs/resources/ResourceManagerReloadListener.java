// Stand-in for Minecraft's ResourceManagerReloadListener: only the members that the mod calls.
package net.minecraft.server.packs.resources;

/** Runs when the resources are (re)loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
