// Stand-in for NeoForge's SimpleUnbakedStandaloneModel: only the members that the mod calls.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.resources.Identifier;

/** A standalone model baked from one model file. */
public record SimpleUnbakedStandaloneModel<T>(Identifier model) implements UnbakedStandaloneModel<T> {
    /** The model file as a block state model part. */
    public static SimpleUnbakedStandaloneModel<BlockStateModelPart> simpleModelWrapper(Identifier model) {
        return new SimpleUnbakedStandaloneModel<>(model);
    }
}
