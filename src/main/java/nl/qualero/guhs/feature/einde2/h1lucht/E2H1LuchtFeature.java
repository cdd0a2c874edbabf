/*
 * Registers chapter 1's blocks, items, entity types and POI types, and ties the chapter into the
 * shared story registries: the travel map, the narrator, the NPC roles, the powers, the hints, the
 * clothing source and the toys. It also hooks server-side player ticks and logouts on the NeoForge
 * game bus. register has to run with the mod event bus before registry events fire, because the
 * deferred holders resolve only after that. On each tick, outside the guheinde level only the
 * kaasbol cleanup runs, once a second. Inside it, the temple, luchtbal, training, Momo hunt and
 * escape logic run while the player is on steps 1 to 9. The per-player state those helpers keep,
 * keyed by UUID, is dropped on logout.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.huisje.Speelgoed;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Halte;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Reiskaart;
import nl.qualero.guhs.feature.verhaal.Reiskaarten;
import nl.qualero.guhs.feature.verhaal.Verteller;

/**
 * Hoofdstuk 1 van het guhvatar-verhaal, "guhvatar_lucht": registraties,
 * de reiskaart, de NPC-rollen en de spelerhooks.
 */
public final class E2H1LuchtFeature {

    /**
     * All four registers share the "guhs" namespace and stay inert until register attaches them to
     * the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /** De POI-soort van de luchtscooter. */
    public static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "guhs");

    /**
     * The ResourceKey passed to build must name the same id as the registry entry, here "kaasbol".
     * The hitbox is a 1.75 cube with eyes at 0.9.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KaasbolEntity>> KAASBOL =
            ENTITY_TYPES.register("kaasbol", () -> EntityType.Builder.<KaasbolEntity>of(KaasbolEntity::new,
                            MobCategory.MISC)
                    .sized(1.75F, 1.75F)
                    .eyeHeight(0.9F)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("kaasbol"))));

    /**
     * updateInterval(1) sends position updates to tracking clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LuchtbalEntity>> LUCHTBAL =
            ENTITY_TYPES.register("einde2_h1_lucht_luchtbal", () -> EntityType
                    .Builder.<LuchtbalEntity>of(LuchtbalEntity::new, MobCategory.MISC)
                    .sized(0.75F, 0.75F)
                    .eyeHeight(0.375F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Guhs.id("einde2_h1_lucht_luchtbal"))));

    /**
     * noOcclusion keeps neighbouring faces rendered next to the scooter, and PushReaction.DESTROY
     * makes a piston break it instead of moving it.
     */
    public static final DeferredBlock<LuchtscooterBlock> LUCHTSCOOTER = BLOCKS.registerBlock(
            "luchtscooter",
            LuchtscooterBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(1F, 3F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)
    );
    /**
     * The factory calls LUCHTSCOOTER.get(), so it only works once the block has registered.
     * useBlockDescriptionPrefix makes the item use the block's translation key.
     */
    public static final DeferredItem<BlockItem> LUCHTSCOOTER_ITEM = ITEMS.registerItem(
            "luchtscooter",
            p -> new BaltoBlocks.LoreBlock(LUCHTSCOOTER.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix()
    );

    // Elke blokstaat van de luchtscooter is een POI.
    public static final DeferredHolder<PoiType, PoiType> LUCHTSCOOTER_POI = POI_TYPES.register(
            "einde2_h1_lucht_luchtscooter",
            () -> new PoiType(
                    ImmutableSet.copyOf(LUCHTSCOOTER.get().getStateDefinition().getPossibleStates()), 0, 1)
    );

    /** De kledingbron van dit hoofdstuk. */
    public static final String KLEDINGBRON = "einde2_h1_lucht";

    /**
     * Attaches the registers first, then forces the line and the scenes to load, before the travel
     * map, roles and listeners refer to them.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        POI_TYPES.register(modBus);
        E2H1Lucht.LIJN.id(); // laadt de lijn
        H1Scenes.laad();
        Verteller.registreer("einde2_h1_lucht", 4,
                "guhvatar_lucht");
        // The map runs through five stops in order 1 to 5, and the last two both point at the
        // structure "vuurnatie_hoofdstad".
        Reiskaarten.registreer(new Reiskaart("guhvatar", "guheinde", List.of(
                new Halte("guhvatar_lucht", 1, 60, 38, "zuidelijke_luchttempel"),
                new Halte("guhvatar_water", 2, 204, 34, "noordelijke_waterstam"),
                new Halte("guhvatar_aarde", 3, 206, 124, "ba_sing_guh"),
                new Halte("guhvatar_vuur", 4, 54, 128, "vuurnatie_hoofdstad"),
                new Halte("guhvatar_finale", 5, 78, 112, "vuurnatie_hoofdstad"))));
        // The prefix builds NPC paths such as "zuidelijke_luchttempel/aang".
        var pad = "zuidelijke_luchttempel/";
        NpcRollen.zet(GuhNpcEntity.Kind.AANG_GUH, pad + "aang",
                new Tempel.AangRol());
        NpcRollen.zet(GuhNpcEntity.Kind.GUHATSO, pad + "guhatso",
                new Tempel.GuhatsoRol());
        // Both statue kinds share GeestRol, and only the name passed in tells them apart.
        NpcRollen.zet(GuhNpcEntity.Kind.ROKU_GUH, pad + "roku_beeld",
                new Tempel.GeestRol("roku"));
        NpcRollen.zet(GuhNpcEntity.Kind.KYOSHI_GUH, pad + "kyoshi_beeld",
                new Tempel.GeestRol("kyoshi"));
        H1Krachten.registreer();
        H1Hints.registreer();
        Schijn.registreer(Ontsnapping::vul);
        KledingBronnen.bron(GuhClothes.GUHVATAR_LUCHTNOMADE, KLEDINGBRON);
        Speelgoed.registreer(LuchtscooterBlock.SOORT);
        // These listeners go on the game bus, unlike the registers above, which go on the mod bus.
        NeoForge.EVENT_BUS.addListener(E2H1LuchtFeature::opSpelerTick);
        NeoForge.EVENT_BUS.addListener(E2H1LuchtFeature::opUitloggen);
        NeoForge.EVENT_BUS.addListener(Tijdelijk::opJoin);
        NeoForge.EVENT_BUS.addListener(Tempel::opBlok);
        NeoForge.EVENT_BUS.addListener(Tempel::opEntity);
        NeoForge.EVENT_BUS.addListener(Tempel::opVal);
        NeoForge.EVENT_BUS.addListener(H1Commando::register);
    }

    /**
     * Called after every player tick on both sides, so the client-side player is filtered out
     * first.
     */
    private static void opSpelerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (!GuheindeFeature.isGuheinde(p.level())) {
            // Outside the guheinde level, the only work is Kaasbol.weg, once every 20 ticks.
            if (p.tickCount % 20 == 0) {
                Kaasbol.weg(p);
            }
            return;
        }
        // Remainder 3 keeps this off the tick the temple uses (remainder 1): at tickCount 23 the
        // kaasbol ticks, and at 21 the temple does.
        if (p.tickCount % 20 == 3) {
            Kaasbol.tick(p);
        }
        // A player at step 0 or at step 10 stops here, so only the kaasbol logic runs for them.
        var stap = E2H1Lucht.LIJN.stap(p);
        // Alleen tijdens stap 1 tot en met 9 van de lijn.
        if (stap < 1 || stap >= 10) {
            return;
        }
        // The temple runs every 5 ticks, for example at 1, 6 and 11, while the four helpers below
        // run on every tick.
        if (p.tickCount % 5 == 1) {
            Tempel.tick(p);
        }
        Luchtbal.tick(p);
        Training.tick(p);
        MomoJacht.tick(p);
        Ontsnapping.tick(p);
    }

    /** Vergeet de staat van een uitgelogde speler. */
    private static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        // Each helper keys its state by UUID, so the same id clears every map.
        var u = event.getEntity().getUUID();
        Kaasbol.vergeet(u);
        Luchtbal.vergeet(u);
        Training.vergeet(u);
        MomoJacht.vergeet(u);
        Ontsnapping.vergeet(u);
        Tempel.vergeet(u);
    }

    /**
     * The chapter sends no custom network payloads.
     */
    public static void payloads(PayloadRegistrar registrar) {}

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(LUCHTSCOOTER_ITEM.get()));
    }

    /**
     * Only static members, so there are no instances.
     */
    private E2H1LuchtFeature() {}
}
