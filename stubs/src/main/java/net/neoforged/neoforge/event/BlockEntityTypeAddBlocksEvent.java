// Stand-in for NeoForge's BlockEntityTypeAddBlocksEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

/** Fired on the mod bus: mods add their blocks to existing block entity types. */
public class BlockEntityTypeAddBlocksEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public void modify(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.world.level.block.Block... blocks) {
        type.addValidBlocks(blocks);
    }
}
