// Stand-in for Minecraft's ServerAdvancementManager: only the members that the mod calls.
package net.minecraft.server;

public class ServerAdvancementManager {
}
