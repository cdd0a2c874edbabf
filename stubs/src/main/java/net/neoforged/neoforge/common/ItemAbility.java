// Stand-in for NeoForge's ItemAbility: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class ItemAbility {
}
