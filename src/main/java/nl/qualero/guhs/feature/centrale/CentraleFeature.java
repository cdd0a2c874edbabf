/*
 * Registers the centrale's core block, its block item, a part block and the core's block entity
 * type in three deferred registers under the guhs namespace, and wires their capabilities.
 * register attaches the registers and the capability listener to the mod bus, then registers the
 * export trade listeners. The capability listener resolves the deferred holders, so it only works
 * once their registers have fired.
 */
package nl.qualero.guhs.feature.centrale;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.techbron.LaagDeelBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * De Megaknuffelcentrale: het kernblok met zijn deelblokken, de blokentiteit en
 * de capabilities voor vadskracht en items.
 */
public final class CentraleFeature {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Hardness 1.5 and blast resistance 6.0 with wool sounds; noOcclusion keeps neighbouring faces
     * rendered, and PushReaction.BLOCK stops pistons from moving the core.
     */
    public static final DeferredBlock<MegaKnuffelcentraleBlock> CENTRALE = BLOCKS.registerBlock(
            "mega_knuffelcentrale", MegaKnuffelcentraleBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(1.5f, 6.0f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredItem<BlockItem> CENTRALE_ITEM = ITEMS.registerSimpleBlockItem(CENTRALE);

    /** Deelblok rond de kern van de centrale; laat zelf niets vallen. */
    public static final DeferredBlock<LaagDeelBlock> DEEL = BLOCKS.registerBlock(
            "mega_knuffelcentrale_deel", p -> new LaagDeelBlock(p, 6, true), () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(1.5f, 6.0f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The supplier calls CENTRALE.get() only when the block entity registry fires, after the block
     * exists; the type is valid on the core block only, not on parts.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MegaKnuffelcentraleBlockEntity>>
            CENTRALE_BE = BLOCK_ENTITIES.register("mega_knuffelcentrale", () -> new BlockEntityType<>(
                    MegaKnuffelcentraleBlockEntity::new, CENTRALE.get()));

    private CentraleFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(CentraleFeature::capabilities);
        Export.register();
    }

    public static void creative(Consumer<ItemStack> uitvoer) {
        // Only the core's item goes to the creative tab output.
        uitvoer.accept(new ItemStack(CENTRALE_ITEM.get()));
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The core gets its vadskracht capability through its block entity type, while the part
        // block is passed as a block.
        VadskrachtFeature.knoopCapability(event, CENTRALE_BE.get());
        VadskrachtFeature.deelCapabilities(event, DEEL.get());
        // De centrale neemt ook items aan, per zijde via haar eigen handler.
        event.registerBlockEntity(Capabilities.Item.BLOCK, CENTRALE_BE.get(),
                (be, side) -> be.handler(side));
    }
}
