// Stand-in for Minecraft's Entity: only the members that the mod calls.
package net.minecraft.world.entity;

public class Entity {
    public enum RemovalReason {
        ;
    }
}
