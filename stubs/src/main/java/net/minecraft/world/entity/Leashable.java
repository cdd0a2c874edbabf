// Stand-in for Minecraft's Leashable: only the members that the mod calls.
package net.minecraft.world.entity;

public interface Leashable {
    default boolean isLeashed() { return getLeashHolder() != null; }
    /**
     * Always null in this stub, so isLeashed is false unless overridden; the game reads leash
     * data.
     */
    default Entity getLeashHolder() { return null; }
    default boolean canBeLeashed() { return true; }
    default void setLeashedTo(Entity holder, boolean broadcast) { }
    default void dropLeash() { }
    default void removeLeash() { }

    /** The leashable entities near {@code holder} that are leashed to it. */
    static java.util.List<Leashable> leashableLeashedTo(Entity holder) {
        return holder.level().getEntitiesOfClass(Entity.class, holder.getBoundingBox().inflate(32.0),
                        e -> e instanceof Leashable l && l.getLeashHolder() == holder)
                .stream().map(e -> (Leashable) e).toList();
    }
}
