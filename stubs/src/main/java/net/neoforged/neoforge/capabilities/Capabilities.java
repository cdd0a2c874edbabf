// Stand-in for NeoForge's Capabilities: only the members that the mod calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
