/*
 * Registers the knabbelketel's block, block item and block entity type in the "guhs" namespace,
 * and adds its capabilities. register must be called with the mod bus so the three deferred
 * registers and the capability listener are attached. The deferred holders resolve only after
 * registration, so every get() on them sits inside a supplier, factory or event handler. The
 * block's light comes from KnabbelketelBlock.licht, and the block entity type is valid only for
 * the KNABBELKETEL block.
 */
package nl.qualero.guhs.feature.vadsbasis;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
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

import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * Registreert de knabbelketel: blok, item, block entity en capabilities.
 */
public final class VadsbasisFeature {

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Strength 3 is the hardness and 6 the blast resistance. noOcclusion keeps neighbouring faces
     * rendered, and PushReaction.BLOCK stops pistons from moving the block along with its block
     * entity.
     */
    public static final DeferredBlock<KnabbelketelBlock> KNABBELKETEL = BLOCKS.registerBlock("knabbelketel",
        KnabbelketelBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .strength(3.0F, 6.0F)
            .sound(SoundType.METAL)
            .noOcclusion()
            .lightLevel(KnabbelketelBlock::licht)
            .pushReaction(PushReaction.BLOCK));

    public static final DeferredItem<BlockItem> KNABBELKETEL_ITEM = ITEMS.registerItem("knabbelketel",
        p -> new BlockItem(KNABBELKETEL.get(), p) {
            @Override
            public void appendHoverText(final ItemStack stack, final Item.TooltipContext ctx,
                                        final TooltipDisplay display, final Consumer<Component> lines,
                                        final TooltipFlag flags) {
                lines.accept(Component.translatable("block.guhs.knabbelketel.lore").withStyle(ChatFormatting.GRAY));
                lines.accept(Component.translatable("block.guhs.knabbelketel.lore.kracht",
                    80, 600)
                    .withStyle(ChatFormatting.DARK_PURPLE));
            }
        }, () -> new Item.Properties().useBlockDescriptionPrefix());

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KnabbelketelBlockEntity>> KNABBELKETEL_BE =
        BLOCK_ENTITIES.register("knabbelketel",
            () -> new BlockEntityType<>(KnabbelketelBlockEntity::new, KNABBELKETEL.get()));

    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The capability listener must be on the mod bus, where RegisterCapabilitiesEvent is
        // fired.
        modBus.addListener(VadsbasisFeature::capabilities);
    }

    /** Voegt de knabbelketel toe aan het creatieve tabblad. */
    public static void creative(final Consumer<ItemStack> output) {
        output.accept(new ItemStack(KNABBELKETEL_ITEM.get()));
    }

    private static void capabilities(final RegisterCapabilitiesEvent event) {
        // Vadskracht-koppeling en iteminvoer aan elke kant.
        VadskrachtFeature.knoopCapability(event, KNABBELKETEL_BE.get());
        // The side goes straight to handler, which gives the same insert-only view for every side,
        // null included.
        event.registerBlockEntity(Capabilities.Item.BLOCK, KNABBELKETEL_BE.get(),
            (blockEntity, side) -> blockEntity.handler(side));
    }

    private VadsbasisFeature() {
    }
}
