// Stand-in for NeoForge's ServerLifecycleHooks: only the members that the mod calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {

    private static volatile net.minecraft.server.MinecraftServer currentServer;

    /** The running server, or null when none runs. */
    public static net.minecraft.server.MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The host calls this as the server starts. */
    public static void handleServerAboutToStart(net.minecraft.server.MinecraftServer server) {
        // Only stores the server; NeoForge's handleServerAboutToStart also posts
        // ServerAboutToStartEvent.
        currentServer = server;
    }

    /** The host calls this once the server stopped. */
    public static void handleServerStopped(net.minecraft.server.MinecraftServer server) {
        currentServer = null;
    }
}
