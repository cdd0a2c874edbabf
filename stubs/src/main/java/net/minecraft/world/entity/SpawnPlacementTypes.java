// Stand-in for Minecraft's SpawnPlacementTypes: only the members that the mod calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            !level.getBlockState(pos).getFluidState().isEmpty();
    /**
     * Any fluid passes here, water too, unlike Minecraft, which asks for lava.
     */
    public static final SpawnPlacementType IN_LAVA = (level, pos, type) ->
            !level.getBlockState(pos).getFluidState().isEmpty();
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir();
}
