// Stand-in for NeoForge's ServerLifecycleHooks: only the members that the mod calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
