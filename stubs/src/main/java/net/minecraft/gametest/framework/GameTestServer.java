// Stand-in for Minecraft's GameTestServer: only the members that the mod calls.
package net.minecraft.gametest.framework;

/**
 * This stub declares nothing of its own, while Minecraft's GameTestServer is a server that sets up
 * the test level and runs the tests as it ticks.
 */
public class GameTestServer extends net.minecraft.server.MinecraftServer {
}
