// Stand-in for Minecraft's EntitySpawnReason: only the members that the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    ;
}
