/*
 * Sets up a story line that follows "guhvatar_lucht". It registers blocks, items and a boomerang
 * flight entity under the "guhs" namespace, and defines an 18-step Verhaallijn with rewards and a
 * per-step target. It also routes server game events into the helper classes that run the line.
 * register must be called once with the mod event bus during setup. Per player, the tick handler
 * drives Geestreis, Geestnevel, Sluipen on steps 9 and 14, and a once-per-second E2H2Water update;
 * logout and dimension change clear the per-player state those helpers keep.
 */
package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.zwevers.OtterPinguinguhEntity;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verteller;

/**
 * GUHVATAR WATER – verhaallijn na Guhvatar Lucht: registers, de boemerang en zijn vlucht, kleding-beloningen
 * en de event-handlers die de lijn aandrijven.
 */
public final class E2H2WaterFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE,
            "guhs");
    /**
     * Source key under which both clothing rewards are recorded in register.
     */
    public static final String KLEDINGBRON = "einde2_h2_water";
    public static final DeferredItem<BoemerangItem> BOEMERANG = ITEMS.registerItem("boemerang",
            BoemerangItem::new, () -> new Item.Properties().stacksTo(1));
    /**
     * The hitbox is 0.4 by 0.4 blocks, clients track it within 6 chunks, and it syncs every 2
     * ticks; the key id must match the registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BoemerangEntity>> BOEMERANG_VLUCHT = ENTITY_TYPES.register("einde2_h2_water_boemerang",
            () -> EntityType.Builder.<BoemerangEntity>of(BoemerangEntity::new, MobCategory.MISC).sized(0.4F, 0.4F).clientTrackingRange(6)
                    .updateInterval(2).build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("einde2_h2_water_boemerang"))));
    /**
     * The reward lambda reads LIJN itself, which works because it only runs per player after the
     * field is set. The mask unlocks once the step exceeds 9 (so from step 10); the parka and
     * boomerang unlock only when the line is finished.
     */
    public static final Verhaallijn LIJN = Verhaallijn.maak("guhvatar_water", "guheinde").stappen(18)
            .na("guhvatar_lucht").icoon("guhs:boemerang").doelregel(true)
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:blauwe_geest_masker", E2H2WaterFeature.LIJN.stap(p) > 9),
                    Verhaallijn.beloning("guhs:waterstam_parka", E2H2WaterFeature.LIJN.klaar(p)),
                    Verhaallijn.beloning("guhs:boemerang", E2H2WaterFeature.LIJN.klaar(p)))).doel(E2H2WaterFeature::doel)
            .registreer();

    private E2H2WaterFeature() {
    }

    /**
     * Attaches the three deferred registers to the mod bus so their entries exist, then registers
     * the line with Verteller under the id "einde2_h2_water".
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        Verteller.registreer("einde2_h2_water", 5, LIJN.id());

        E2H2WaterScenes.registreer();
        E2H2WaterKrachten.registreer();
        E2H2WaterRol.registreer();
        KledingBronnen.bron(GuhClothes.WATERSTAM_PARKA, KLEDINGBRON);
        KledingBronnen.bron(GuhClothes.BLAUWE_GEEST_MASKER, KLEDINGBRON);
        // Toneel marks residents through Bewoners.BIJ_MAKEN and follows mounting and dismounting
        // on the otter entity through its two hook lists.
        Bewoners.BIJ_MAKEN.add(Toneel::markeer);
        OtterPinguinguhEntity.OPGESTAPT.add(Toneel::opgestapt);
        OtterPinguinguhEntity.AFGESTAPT.add(Toneel::afgestapt);

        H2Hints.registreer();

        Schijn.registreer(E2H2WaterKrachten::schijnBrug);
        Schijn.registreer(Vloot::schijn);

        // These listeners go on the game bus, not the mod bus, because they handle per-player
        // gameplay events.
        NeoForge.EVENT_BUS.addListener(E2H2WaterFeature::opTick);
        NeoForge.EVENT_BUS.addListener(E2H2WaterFeature::opWeg);
        NeoForge.EVENT_BUS.addListener(E2H2WaterFeature::opDimensie);
        NeoForge.EVENT_BUS.addListener(Toneel::opJoin);
        // Jumps by server players reach Geestreis as the "spring" emotion.
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Geestreis.emotie(p, "spring");
            }
        });
        // Three right-click variants, left-click on air, and entity attacks all go through klik,
        // so each counts as the same "klik" emotion.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> klik(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> klik(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickEmpty e) -> klik(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickEmpty e) -> klik(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent e) -> klik(e.getEntity()));

        NeoForge.EVENT_BUS.addListener(E2H2WaterCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
        E2H2WaterPayloads.register(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(BOEMERANG.get()));
    }

    /** Doel van de stap: bij stap 12 en 13 een geestenwereld-plek, anders de Noordelijke Waterstam. */
    private static Doel doel(ServerPlayer p, int stap) {
        if (stap == 12 || stap == 13) {
            BlockPos pos = Geestenwereld.wereld(stap == 12 ? "koh" : "plek_hemelvijver");
            // If the place is unknown, the step falls through to the structure target below.
            if (pos != null) {
                return Doel.plek(Geestenwereld.DIM, pos,
                        Component.translatable(stap == 12 ? "quest.guhs.einde2_h2_water.doel.koh"
                                : "quest.guhs.einde2_h2_water.doel.hemelvijver"));
            }
        }
        return Doel.structuur(GuheindeFeature.GUHEINDE, "noordelijke_waterstam",
                Component.translatable("structure.guhs.noordelijke_waterstam"));
    }

    private static void klik(Player speler) {
        // Only a server-side player is passed on, so click events raised on the client never reach
        // Geestreis.
        if (speler instanceof ServerPlayer p && !p.level().isClientSide()) {
            Geestreis.emotie(p, "klik");
        }
    }

    /** Elke tick op de server: geestreis, geestnevel, sluipen bij stap 9 en 14, en eens per seconde de lijnstaat. */
    private static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.level().isClientSide()) {
            return;
        }
        Geestreis.tick(p);
        Geestnevel.tick(p);
        int stap = LIJN.stap(p);
        // Sneaking runs only on even ticks, and only while the player is aanDeBeurt and not
        // waiting for a fish. It also needs an Oord for the player; otherwise the step is skipped.
        if ((stap == 9 || stap == 14)
                && p.tickCount % 2 == 0 && LIJN.aanDeBeurt(p) && !E2H2Water.wachtOpVis(p, stap)) {
            E2H2Water.Oord o = E2H2Water.oordVan(p);
            if (o != null) {
                Sluipen.tick(p, o, stap);
            }
        }
        // Eens per seconde, per speler verspreid over de ticks.
        if ((p.tickCount + p.getId()) % 20 == 11) {
            E2H2Water.seconde(p);
        }
    }

    private static void opWeg(PlayerEvent.PlayerLoggedOutEvent event) {
        // Each helper drops its state for the leaving player, so nothing keyed by this player or
        // UUID outlives the session.
        if (event.getEntity() instanceof ServerPlayer p) {
            Toneel.weg(p);
            Geestreis.vergeet(p);
            Geestnevel.vergeet(p.getUUID());
            H2Hints.vergeet(p.getUUID());
            E2H2Water.vergeet(p.getUUID());
        }
    }

    private static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Changing dimension clears the player's state and sets binnen to false, so the next
            // update treats them as outside.
            E2H2Water.toestandVergeten(p);
            E2H2Water.speler(p).binnen = false;
        }
    }
}
