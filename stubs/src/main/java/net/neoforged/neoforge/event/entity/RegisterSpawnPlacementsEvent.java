// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

/** Fired on the mod bus: each mod says where its entities may spawn. The stand-in keeps the
 *  placements per entity type (see {@link net.minecraft.world.entity.SpawnPlacements}). */
public class RegisterSpawnPlacementsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public enum Operation { REPLACE, OR, AND }

    public <T extends net.minecraft.world.entity.Entity> void register(net.minecraft.world.entity.EntityType<T> type,
            net.minecraft.world.entity.SpawnPlacementType placement, net.minecraft.world.level.levelgen.Heightmap.Types heightmap,
            net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // The operation is ignored in this stub, unlike NeoForge, which joins the predicate with
        // any earlier one by OR or AND and replaces it only on REPLACE.
        net.minecraft.world.entity.SpawnPlacements.register(type, placement, heightmap, predicate);
    }
}
