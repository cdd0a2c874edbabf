// Stand-in for Minecraft's FireworkExplosion: only the members that the mod calls.
package net.minecraft.world.item.component;

public class FireworkExplosion {
}
