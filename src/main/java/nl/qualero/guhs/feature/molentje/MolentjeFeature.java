/*
 * Builds deferred registers under the "guhs" namespace for the three mill blocks, a block item for
 * each, and the block entity type of the sails. register() attaches the three registers to the mod
 * bus, hands Molen::tick to TikWacht.post under the label "Molen.tick", and adds the command
 * registration to the NeoForge game bus. creative() feeds one stack of each block in ALLE to a
 * creative tab output.
 */
package nl.qualero.guhs.feature.molentje;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.world.TikWacht;

public final class MolentjeFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Registers a block and a block item under the same id. Every item built this way adds a gray
     * tooltip line from the key "block.guhs.<id>.lore". b.get() is called inside the item factory,
     * so it runs when the item registry builds the item and not when blok is called.
     */
    private static <B extends Block> DeferredBlock<B> blok(String id, Function<BlockBehaviour.Properties, B> maak,
            Supplier<BlockBehaviour.Properties> props) {
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maak, props);
        ITEMS.registerItem(id, p -> new BlockItem(b.get(), p) {
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                    Consumer<Component> tooltip, TooltipFlag flag) {
                tooltip.accept(Component.translatable("block.guhs." + id + ".lore").withStyle(ChatFormatting.GRAY));
            }
        }, () -> new Item.Properties().useBlockDescriptionPrefix());
        return b;
    }

    /**
     * All three blocks use noOcclusion, so the faces of neighbouring blocks are still drawn around
     * them.
     */
    public static final DeferredBlock<MolenBlokken.Tandwiel> TANDWIEL = blok("molen_tandwiel", MolenBlokken.Tandwiel::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(1.5f).sound(SoundType.COPPER).noOcclusion());

    public static final DeferredBlock<MolenBlokken.Kussentje> KUSSENTJE = blok("blaaskussentje", MolenBlokken.Kussentje::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.5f).sound(SoundType.WOOL).noOcclusion());

    public static final DeferredBlock<MolenBlokken.Wieken> WIEKEN = blok("molenwieken", MolenBlokken.Wieken::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(1.5f).sound(SoundType.WOOD).noOcclusion());

    /**
     * The type is valid only on the WIEKEN block. WIEKEN.get() sits inside the supplier, so it is
     * resolved during registration and not when this field is initialised.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MolenBlokken.WiekenBlockEntity>> WIEKEN_BE = BLOCK_ENTITIES.register(
            "molenwieken",
            () -> new BlockEntityType<>(MolenBlokken.WiekenBlockEntity::new, WIEKEN.get()));

    /**
     * The order of this list is the order in which creative() adds stacks.
     */
    public static final List<DeferredBlock<? extends Block>> ALLE =
            List.of(TANDWIEL, KUSSENTJE, WIEKEN);

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Passes Molen::tick to TikWacht under the label "Molen.tick"; the timing of the calls is
        // left to TikWacht.
        TikWacht.post("Molen.tick", Molen::tick);
        NeoForge.EVENT_BUS.addListener(MolentjeCommando::register);
    }

    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> b : ALLE) {
            output.accept(new ItemStack(b.get()));
        }
    }

    private MolentjeFeature() {
    }
}
