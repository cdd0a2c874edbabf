/*
 * Declares the Einde 2 travel entries under the "guhs" namespace: the Zuka ship entity type, the
 * whale horn item, the Appa platform block and its item, and five sound events. register attaches
 * the four deferred registers to the mod event bus, then calls the register hooks of the sibling
 * classes and subscribes E2ReizenEvents on the game bus. payloads and creative are separate entry
 * points, used during network setup and when the creative tab is filled.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.balto.BaltoBlocks;

/**
 * Het reizen in Einde 2: het Zuka-schip, de walvishoorn, het Appa-platform
 * en de geluiden, plus het aanmelden van de onderdelen en netwerkberichten.
 */
public final class E2ReizenFeature {

    /**
     * Blocks and items use the specialised DeferredRegister subtypes, which offer registerBlock
     * and registerItem with a properties supplier; entity types and sounds use the generic form
     * keyed by their registry.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Het Zuka-schip. */
    public static final DeferredHolder<EntityType<?>, EntityType<ZukaSchipEntity>> ZUKA_SCHIP =
            ENTITY_TYPES.register("einde2_reizen_zuka_schip",
                    () -> EntityType.Builder.of(ZukaSchipEntity::new, MobCategory.MISC)
                            .sized(3f, 3f).noSummon().fireImmune().clientTrackingRange(16)
                            .updateInterval(1)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Guhs.id("einde2_reizen_zuka_schip"))));

    /** De walvishoorn. */
    public static final DeferredItem<WalvishoornItem> WALVISHOORN =
            ITEMS.registerItem("einde2_reizen_walvishoorn", WalvishoornItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /** Het Appa-platform: een hooiblok als basis, bruin, met wol-geluid. */
    public static final DeferredBlock<AppaPlatformBlok> APPA_PLATFORM =
            BLOCKS.registerBlock(
                    "einde2_reizen_appa_platform", AppaPlatformBlok::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK)
                            .mapColor(MapColor.COLOR_BROWN)
                            .strength(1.0f)
                            .sound(SoundType.WOOL));
    /**
     * The factory calls APPA_PLATFORM.get() only when it runs during item registration, after the
     * block registry is filled; calling it at class load would fail because the block holder is
     * not yet bound. useBlockDescriptionPrefix gives the item the block's translation key.
     */
    public static final DeferredItem<BlockItem> APPA_PLATFORM_ITEM =
            ITEMS.registerItem(
                    "einde2_reizen_appa_platform",
                    props -> new BaltoBlocks.LoreBlock(APPA_PLATFORM.get(), props),
                    () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.RARE));

    // -- geluiden -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> HOORN = sound("einde2_reizen.hoorn");
    public static final DeferredHolder<SoundEvent, SoundEvent> VUURBAL = sound("einde2_reizen.vuurbal");
    public static final DeferredHolder<SoundEvent, SoundEvent> VUURBAL_PLOF = sound("einde2_reizen.vuurbal_plof");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCHIP = sound("einde2_reizen.schip");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROOST = sound("einde2_reizen.proost");

    /**
     * The same string serves as registry path and as sound id. A variable-range event lets its
     * audible distance grow with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String naam) {
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    private E2ReizenFeature() {
    }

    // -- registratie --------------------------------------------------

    public static void register(IEventBus modBus) {
        // The four registers are attached first, so their entries exist when the mod bus fires the
        // registry events; the holders above resolve only after that.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);
        // The sibling hooks are plain static calls; E2Team.register, for one, gives the team role
        // to each member's spot in every story structure.
        E2Reizen.register();
        E2Team.register();
        Leegtewalvis.register();
        Walvis.register();
        // Registering the class rather than an instance subscribes its static handlers on the game
        // bus.
        NeoForge.EVENT_BUS.register(E2ReizenEvents.class);
    }

    public static void payloads(PayloadRegistrar registrar) {
        E2ReizenPayloads.register(registrar);
    }

    /** De items in het creatieve tabblad. */
    public static void creative(Consumer<ItemStack> output) {
        // The platform stack is built from the block itself, which ItemStack turns into the
        // block's registered item.
        output.accept(new ItemStack(WALVISHOORN.get()));
        output.accept(new ItemStack(APPA_PLATFORM.get()));
    }
}
