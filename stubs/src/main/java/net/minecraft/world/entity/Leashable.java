// Stand-in for Minecraft's Leashable: only the members that the mod calls.
package net.minecraft.world.entity;

public interface Leashable {
    default boolean isLeashed() { return getLeashHolder() != null; }
    default Entity getLeashHolder() { return null; }
    default boolean canBeLeashed() { return true; }
    default void setLeashedTo(Entity holder, boolean broadcast) { }
    default void dropLeash() { }
    default void removeLeash() { }
}
