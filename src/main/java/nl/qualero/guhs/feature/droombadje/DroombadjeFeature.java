/*
 * Registers the badspulletje block and starts the bath feature. register must receive the mod
 * event bus so the deferred block is attached before registration runs; it then calls
 * Badje.register and BadjeScene.init, in that order.
 */
package nl.qualero.guhs.feature.droombadje;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Het badje: registreert het badspulletje en zet {@link Badje} en {@link BadjeScene} klaar.
 */
public final class DroombadjeFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

    public static final DeferredBlock<BadspulletjeBlock> BADSPULLETJE = BLOCKS.registerBlock("droom_badspulletje",
            BadspulletjeBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.YELLOW_WOOL)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .lightLevel(s -> 6)
                    .noLootTable());

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        Badje.register();
        BadjeScene.init();
    }

    private DroombadjeFeature() {
    }
}
