/*
 * Registers what fossils need: the broedmachine block, its item and block entity type, and one
 * fossil item per OerSoort. It also holds the tuning numbers the machine reads: 20 vadskracht, 16
 * knabbels per broed, and 24000 ticks (one in-game day) per broed. register must run with the mod
 * event bus before the deferred entries are used. It also attaches the machine capabilities and
 * hooks the Oerguh tick and the empty-hand hug into the shared guh hooks. creative lists the items
 * for a creative tab in a fixed order.
 */
package nl.qualero.guhs.feature.fossiel;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * Blokken & items van de fossielen: de broedmachine en voor elke Oersoort een
 * fossiel-item. Een fossiel in de broedmachine, met knabbels en vadskracht,
 * broedt uit tot een Oerguh.
 */
public final class FossielFeature {

    /** Vadskracht die de broedmachine nodig heeft. */
    public static final int KRACHT = 20;
    /** Knabbels die een broed opeet. */
    public static final int KNABBELS = 16;
    /** Zo lang duurt een broed (ticks). */
    public static final int BROED_TICKS = 24000;

    /**
     * All three registers use the guhs namespace, so the block, its item and its block entity type
     * can share the name fossiel_broedmachine, each in its own registry.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /** De broedmachine: vadskracht-machine met broedkast. */
    public static final DeferredBlock<BroedmachineBlock> BROEDMACHINE = BLOCKS.registerBlock(
            "fossiel_broedmachine",
            BroedmachineBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_ORANGE)
                    .strength(3f, 6f).noOcclusion()
    );
    /**
     * The block item is an anonymous BlockItem subclass only to add two tooltip lines, and
     * useBlockDescriptionPrefix gives it the block's name.
     */
    public static final DeferredItem<BlockItem> BROEDMACHINE_ITEM = ITEMS.registerItem(
            "fossiel_broedmachine",
            props -> new BlockItem(BROEDMACHINE.get(), props) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                            java.util.function.Consumer<Component> tooltip, TooltipFlag flag) {
                    tooltip.accept(Component.translatable("block.guhs.fossiel_broedmachine.lore").withStyle(ChatFormatting.GRAY));
                    // KRACHT and KNABBELS are filled into the translation, so the tooltip follows
                    // the constants, here 20 and 16.
                    tooltip.accept(Component.translatable("block.guhs.fossiel_broedmachine.lore.kracht",
                            KRACHT, KNABBELS).withStyle(ChatFormatting.DARK_PURPLE));
                }
            },
            () -> new Item.Properties().useBlockDescriptionPrefix()
    );
    /**
     * The type is valid only for BROEDMACHINE, and its factory is the block entity constructor,
     * which itself looks up this holder.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BroedmachineBlockEntity>> BROEDMACHINE_BE =
            BLOCK_ENTITIES.register(
                    "fossiel_broedmachine",
                    () -> new BlockEntityType<>(BroedmachineBlockEntity::new, BROEDMACHINE.get())
            );

    /** Elk fossiel z'n eigen item. */
    public static final Map<OerSoort, DeferredItem<Item>> FOSSIELEN = new EnumMap<>(OerSoort.class);

    static {
        // The static block runs once at class load, so FOSSIELEN gets an entry for every OerSoort
        // and the lookups in creative cannot miss. Each fossil stacks to 16.
        for (var s : OerSoort.values()) {
            FOSSIELEN.put(s, ITEMS.registerItem(
                    s.fossiel(),
                    props -> new Item(props) {
                        @Override
                        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                                    java.util.function.Consumer<Component> tooltip, TooltipFlag flag) {
                            // The lore key is built from the same s.fossiel() name used as
                            // registry id, so each fossil needs a translation under item.guhs,
                            // then that name, then .lore.
                            tooltip.accept(Component.translatable("item.guhs." + s.fossiel() + ".lore").withStyle(ChatFormatting.GRAY));
                        }
                    },
                    () -> new Item.Properties().stacksTo(16)
            ));
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private FossielFeature() {}

    /** Registreert deferreds, de machine-capabilities en de Oerguh-tick op de gedeelde Guh-tick. */
    public static void register(IEventBus modBus) {
        // Each deferred register must join the mod bus before the registry events fire, or its
        // holders are never filled.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The listener calls BROEDMACHINE_BE.get() only when the capability event fires, which
        // comes after registration has bound the holder.
        modBus.addListener((RegisterCapabilitiesEvent event) ->
                VadskrachtFeature.machineCapabilities(event, BROEDMACHINE_BE.get()));

        GuhHooks.tick(OerGuhs::tick);
        // A click with an empty hand hugs the guh; the Mammoet-guh gives wool for it. The click goes
        // on to the guh.
        GuhHooks.klik((guh, player, hand) -> {
            // Only a main-hand click with an empty hand, on the server, counts as a hug. An
            // off-hand call or a held item skips it.
            if (hand == InteractionHand.MAIN_HAND && player.getItemInHand(hand).isEmpty()
                    && player instanceof ServerPlayer p) {
                OerGuhs.geknuffeld(guh, p);
            }
            // Returns PASS in every case, so the hug never consumes the click and the guh's own
            // interaction still runs.
            return InteractionResult.PASS;
        });
    }

    /** Creative-tab: broedmachine voorop, dan elk fossiel. */
    public static void creative(Consumer<ItemStack> output) {
        // The machine goes first, then the fossils in OerSoort declaration order.
        output.accept(new ItemStack(BROEDMACHINE_ITEM.get()));
        for (var s : OerSoort.values()) {
            output.accept(new ItemStack(FOSSIELEN.get(s).get()));
        }
    }
}
