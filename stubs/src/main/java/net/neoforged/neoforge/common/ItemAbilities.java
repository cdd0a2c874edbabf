// Stand-in for NeoForge's ItemAbilities: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility AXE_STRIP = ItemAbility.get("axe_strip");
}
