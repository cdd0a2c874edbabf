// Stand-in for Minecraft's DamageResistant: only the members that the mod calls.
package net.minecraft.world.item.component;

/** The damage types an item (as a dropped stack) is not hurt by. */
public record DamageResistant(net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> types) {
}
