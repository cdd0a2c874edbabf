// Stand-in for Minecraft's EntityTypeTest: only the members that the mod calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
