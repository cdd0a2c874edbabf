// Stand-in for NeoForge's ItemAbilities: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
}
