// Stand-in for NeoForge's NeoForge: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
