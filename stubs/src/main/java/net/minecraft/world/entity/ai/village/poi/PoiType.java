// Stand-in for Minecraft's PoiType: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest: the block states that are one, with its tickets and search range. */
public record PoiType(java.util.Set<net.minecraft.world.level.block.state.BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean is(net.minecraft.world.level.block.state.BlockState state) {
        return matchingStates.contains(state);
    }
}
