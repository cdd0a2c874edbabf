/*
 * Registers the bijvuller block and its block-entity type in the "guhs" namespace through two
 * deferred registers, and adds the town name as a target in the "ondergrond" group of the
 * superkompas. The block-entity type is built from BIJVULLER.get() inside a supplier, so it is
 * only resolved once the block has been registered. Bijvuller.Kern's constructor reads
 * BIJVULLER_BE, so bijvuller block entities can only be made after register(bus) has attached both
 * registers.
 */
package nl.qualero.guhs.feature.onderwol.stadje;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.item.SuperkompasItem;

/**
 * Het mijnstadje onder de wol: registreert de {@link Bijvuller bijvuller} en
 * zijn blok-entiteit, en meldt het stadje aan bij het superkompas.
 */
public final class Vadsmijnstadje {

    /** Naam van het stadje als superkompas-doel. */
    public static final String NAAM = "vadsmijnstadje";

    /**
     * Both registers use the same id "stadje_bijvuller", which is allowed because blocks and
     * block-entity types live in separate registries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /** Het bijvullerblok. */
    public static final DeferredBlock<Bijvuller> BIJVULLER = BLOCKS.registerBlock("stadje_bijvuller",
            Bijvuller::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(1.5F, 6.0F)
                    .sound(SoundType.STONE).noLootTable().pushReaction(PushReaction.BLOCK));

    /**
     * The supplier is called by the registry, not at class load, which is why BIJVULLER.get() can
     * be used here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Bijvuller.Kern>> BIJVULLER_BE =
            BLOCK_ENTITIES.register("stadje_bijvuller",
                    () -> new BlockEntityType<>(Bijvuller.Kern::new, BIJVULLER.get()));

    public static void register(IEventBus bus) {
        // Blocks are attached first, matching the order in which the block-entity type depends on
        // them.
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        SuperkompasItem.voegToe("ondergrond", NAAM);
    }

    /**
     * Only static members; the private constructor prevents instances.
     */
    private Vadsmijnstadje() {}
}
