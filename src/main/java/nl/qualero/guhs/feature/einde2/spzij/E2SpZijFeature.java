package nl.qualero.guhs.feature.einde2.spzij;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.world.TikWacht;

/** Einde 2 — Bikini Bottom: de kledingbron, de drie lijnen, de gebouwen, het kleine spul. */
public final class E2SpZijFeature {

    public static final String KLEDINGBRON = "einde2_sp_zij";

    private E2SpZijFeature() {}

    public static void register(IEventBus modBus) {
        SpZijLijnen.lijnen(); // de drie verhaallijnen bestaan pas als ze geregistreerd zijn
        SpZijScenes.register();
        SpZijHints.registreer();
        KledingBronnen.bron(GuhClothes.SPONSGUH_LUCHTHELM, KLEDINGBRON);
        KledingBronnen.bron(GuhClothes.SPONSGUH_HELDENCAPE, KLEDINGBRON);

        SponsguhWezen.BIJ_KLIK.add((BiFunction<SponsguhWezen, ServerPlayer, Boolean>) E2SpZijFeature::klik);

        // elke nieuw gemaakte bewoner wordt gemarkeerd met zijn plek
        Bewoners.BIJ_MAKEN.add((BiConsumer<Entity, String>) Boomkoepel::markeer);

        // elke nieuwe stap: het zicht opnieuw bepalen
        for (Verhaallijn l : SpZijLijnen.lijnen()) {
            l.opStap((p, oud, nieuw) -> Zicht.kijkOpnieuw(p));
        }
        // optie -1: de Guhlander weer omlaag
        Praat.luister("einde2_sp_zij_guhlander_dank", (p, spreker, optie) -> {
            if (optie == -1) Guhlander.omlaag(p);
        });

        NeoForge.EVENT_BUS.addListener(E2SpZijFeature::opTick);
        TikWacht.post("Guhlander.serverTick", Guhlander::serverTick);
        NeoForge.EVENT_BUS.addListener(Guhlander::opVal);
        NeoForge.EVENT_BUS.addListener(E2SpZijFeature::opUitloggen);
        NeoForge.EVENT_BUS.addListener(SpZijEigen::opJoin);
        // hoge prioriteit, en ook al geannuleerde kliks komen binnen
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, true,
            PlayerInteractEvent.RightClickBlock.class, OctoHuis::opKlik);
        NeoForge.EVENT_BUS.addListener(SpZijCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {}

    public static void creative(Consumer<ItemStack> output) {}

    /** Klik op een Sponsguh: de eerste die hem afhandelt, wint. */
    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        // Short-circuits: Boomkoepel gets the click first, then Guhlander, then Helden. Once one
        // returns true the rest are not asked, so this order decides who wins.
        return Boomkoepel.klik(w, p) || Guhlander.klik(w, p) || Helden.klik(w, p);
    }

    private static void opTick(PlayerTickEvent.Post event) {
        // Spectators are skipped entirely, including the check that opens the lines.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        ServerLevel level = p.level();
        long nu = SpZij.nu(p);

        // af en toe kijken of de lijnen open zijn gegaan
        if ((nu + p.getId()) % 100L == 17L && !Cutscenes.bezig(p)) {
            // beginWatOpenIs returns true only the first time the lines open for a player, so this
            // message is shown once.
            if (SpZijLijnen.beginWatOpenIs(p)) SpZij.merk(p, "gui.guhs.einde2_sp_zij.open");
        }
        // Everything below runs only while the player is in the city; the opening check above does
        // not need that.
        if (!SpZij.inStad(p)) return;

        // het karate-spelletje van Sandy krijgt elke tik — de rest om de vijf
        if (SpZijLijnen.SANDY_LIJN.stap(p) == 1) Boomkoepel.karateTik(p, level, nu);

        // Adding the entity id staggers players over different ticks, while each still runs once
        // every 5 ticks. Example: nu 103 and id 2 give 105, a tick that runs.
        if ((nu + p.getId()) % 5L != 0L) return;
        Boomkoepel.tick(p, level, nu);
        Guhlander.tick(p, level, nu);
        Helden.tick(p, level, nu);
        OctoHuis.tick(p, level, nu);
    }

    private static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Clears each part's per-player state on logout. A part that is added to the tick or click
        // chain must be cleared here too.
        SpZijEigen.vergeet(p);
        Boomkoepel.vergeet(p.getUUID());
        Guhlander.vergeet(p.getUUID());
        Helden.vergeet(p.getUUID());
        OctoHuis.vergeet(p.getUUID());
    }
}
