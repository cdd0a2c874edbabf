// Stand-in for Minecraft's GameEvent: only the members that the mod calls.
package net.minecraft.world.level.gameevent;

/** Something that happened that vibration listeners could hear, within its radius. The stand-in has no listeners. */
public record GameEvent(int notificationRadius) {
    public static final net.minecraft.core.Holder.Reference<GameEvent> TELEPORT = register("teleport");
    public static final net.minecraft.core.Holder.Reference<GameEvent> SHEAR = register("shear");
    public static final net.minecraft.core.Holder.Reference<GameEvent> ENTITY_PLACE = register("entity_place");

    private static net.minecraft.core.Holder.Reference<GameEvent> register(String name) {
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.GAME_EVENT, net.minecraft.resources.Identifier.withDefaultNamespace(name)), new GameEvent(16));
    }

    /** Who caused the event and which block state it touched. */
    public record Context(@javax.annotation.Nullable net.minecraft.world.entity.Entity sourceEntity,
                          @javax.annotation.Nullable net.minecraft.world.level.block.state.BlockState affectedState) {
        public static Context of(@javax.annotation.Nullable net.minecraft.world.entity.Entity source) {
            return new Context(source, null);
        }
    }
}
