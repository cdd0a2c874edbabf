/*
 * Registers the ring-flight content with NeoForge and wires up its runtime parts. Deferred
 * registers hold a flying entity type, a landing chunk-ticket type, a platform block and its item,
 * and `register` attaches them to the mod bus. At that point `register` also hooks entity
 * attributes, game-bus events and commands, scenes, the resident creatures and the
 * end-of-storyline announcements. The residents come from `Haltes.ALLE`, plus three fixed entries
 * for the gouw, its camp at the pit and Guhrio. Every holder here resolves only after its register
 * has been attached to the mod bus.
 */
package nl.qualero.guhs.feature.ringvlucht;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.ringh1.Gouw;
import nl.qualero.guhs.feature.spiesburcht.RookguhEntity;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.world.ModDimensions;

/**
 * De ring-vlucht: de vlieg-rookguh, het landingsplatform, de landings-ticket en de rookguh-bewoners
 * op de haltes.
 */
public final class RingVluchtFeature {

    /**
     * Entity and ticket types share the "guhs" namespace; nothing in these registers exists until
     * `register` attaches them to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "guhs");

    /** Het vlucht-platform (blok + item). */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Strength 1.5 is the hardness and 6 the blast resistance; the light level ignores block
     * state, so every platform state glows the same.
     */
    public static final DeferredBlock<RookPlatformBlok> PLATFORM = BLOCKS.registerBlock(
            "rookguh_platform", RookPlatformBlok::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK).strength(1.5f, 6f).sound(SoundType.STONE)
                    // Gloeit zwak (lichtniveau 4).
                    .lightLevel(s -> 4));
    /**
     * The factory calls `PLATFORM.get()` during item registration, which NeoForge runs after block
     * registration, so the block is already bound.
     */
    public static final DeferredItem<BlockItem> PLATFORM_ITEM = ITEMS.registerItem(
            "rookguh_platform", p -> new BaltoBlocks.LoreBlock(PLATFORM.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.RARE));

    /**
     * Hitbox 1.6 wide and 1.8 tall with eyes at 1.3; its attributes are not set here but by the
     * listener in `register`, reusing the `RookguhEntity` attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VluchtRookguhEntity>> ROOKGUH =
            ENTITY_TYPES.register("ringvlucht_rookguh", () -> EntityType.Builder
                    .<VluchtRookguhEntity>of(VluchtRookguhEntity::new, MobCategory.MISC)
                    .sized(1.6f, 1.8f).eyeHeight(1.3f).fireImmune().clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("ringvlucht_rookguh"))));

    /** De ticket voor de landings-chunk. */
    public static final DeferredHolder<TicketType, TicketType> TICKET = TICKETS.register(
            "ringvlucht_landing", () -> new TicketType(400L, 18));

    /** De Bezetting-id's van de gouw-landingsplekken. */
    public static final String GOUW_ID = "ringvlucht_gouw";
    /**
     * `bewoners` repeats these ids as string literals, so changing a constant here does not change
     * the id that is registered with `Bezetting`.
     */
    public static final String KAMP_ID = "ringvlucht_gouw_kamp";
    /** De Guhrio-landingsplek. */
    public static final String GUHRIO_ID = "ringvlucht_guhrio";

    /**
     * The four deferred registers are attached first, so the holders they produce can be resolved
     * by the later steps and listeners.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        TICKETS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        RookPlatform.registreer();
        // Runs when entity attributes are collected, after registration, so `ROOKGUH.get()` is
        // already bound by then.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(ROOKGUH.get(), RookguhEntity.createAttributes().build()));
        NeoForge.EVENT_BUS.register(RingVluchtEvents.class);
        NeoForge.EVENT_BUS.addListener(RingVluchtCommands::register);
        VluchtScenes.registreer();
        bewoners();
        aankondiging();
    }

    /** Per verhaallijn: bij het bereiken van de laatste stap een "er is er een"-melding (hoofdstuk 6 niet). */
    private static void aankondiging() {
        Set<String> gedaan = new HashSet<>();
        for (Haltes.Halte h : Haltes.ALLE) {
            // A stop is skipped when it has no rookguh (except "gouw"), when it is in chapter 6,
            // or when its story line was already handled. `Set.add` returns false on a repeat, so
            // each line gets only one listener, from its first qualifying stop.
            if ((h.rookguh() == null && !h.id().equals("gouw")) || h.hoofdstuk() == 6 || !gedaan.add(h.lijn())) continue;
            String key = h.id().equals("gouw") ? "quest.guhs.ringvlucht.er_is_er_een.gouw" : "quest.guhs.ringvlucht.er_is_er_een";
            h.verhaallijn().opStap((p, oud, nieuw) -> {
                // Fires only on forward progress that reaches the final step: with 5 steps, going
                // 4→5 sends the message, while 5→5 or 6→3 does not.
                if (oud < nieuw && nieuw >= h.verhaallijn().stappen())
                    p.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
            });
        }
    }

    /** Registreert de rookguh-bewoners bij Bezetting: per halte, de gouw (plein + kamp bij de put) en Guhrio. */
    private static void bewoners() {
        for (Haltes.Halte h : Haltes.ALLE) {
            if (h.rookguh() == null) continue;
            // Each resident id is "ringvlucht_" plus the stop id, and it is bound to that stop's
            // structure and spawn offset.
            String id = "ringvlucht_" + h.id();
            Bezetting.wezen(id, h.structuur(), null, h.rookguh(),
                    (level, plek, draai) -> VluchtRookguhEntity.maak(level, plek, h, 0f));
            Bezetting.alleenIn(id, BarbecuetherFeature.BARBECUETHER); // leeft op de Barbecuether
        }
        // The gouw stop is required by both gouw residents below, so a missing entry fails at
        // startup rather than at spawn time.
        Haltes.Halte gouw = Haltes.van("gouw");
        if (gouw == null) throw new IllegalStateException("ringvlucht: no stop gouw");
        Bezetting.wezen("ringvlucht_gouw", "knabbelgouw", null, Gouw.GOUW_KAMP.offset(Haltes.KAMP_ROOKGUH),
                (level, plek, draai) -> VluchtRookguhEntity.maak(level, plek, gouw, 0f));
        // Geen kamp bij de put: geen wezen.
        Bezetting.wezen("ringvlucht_gouw_kamp", "barbecueput", "barbecueput_groot", Gouw.PUT_MIDDEN,
                (level, plek, draai) -> {
                    // If no camp is found at the pit, the factory returns null and no creature is
                    // placed; otherwise the rookguh stands at the camp's `KAMP_ROOKGUH` spot,
                    // converted to world coordinates.
                    var kamp = Gouw.kampBijPut(level, BlockPos.containing(plek));
                    return kamp == null ? null
                            : VluchtRookguhEntity.maak(level, Vec3.atBottomCenterOf(kamp.wereld(Haltes.KAMP_ROOKGUH)), gouw, 0f);
                }, 46);
        Bezetting.alleenIn("ringvlucht_gouw", ModDimensions.GUHMENSION); // de gouw leeft in de Guhmension
        Bezetting.alleenIn("ringvlucht_gouw_kamp", ModDimensions.GUHMENSION);

        // Guhrio uses `maakExtra` with the "#guhrio" tag instead of a stop, since it has no
        // `Halte` of its own.
        Bezetting.wezen("ringvlucht_guhrio", "guhrio_kasteel", null, RookPlatform.GUHRIO_ROOKGUH,
                (level, plek, draai) -> VluchtRookguhEntity.maakExtra(level, plek, "#guhrio", null));
        Bezetting.alleenIn("ringvlucht_guhrio", BarbecuetherFeature.BARBECUETHER);
    }

    public static void payloads(PayloadRegistrar registrar) {
        VluchtPayloads.register(registrar);
    }

    /**
     * Adds only the platform item; the entity has no spawn item here.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(PLATFORM_ITEM.get()));
    }

    /**
     * Static holder only; it cannot be instantiated.
     */
    private RingVluchtFeature() {}
}
