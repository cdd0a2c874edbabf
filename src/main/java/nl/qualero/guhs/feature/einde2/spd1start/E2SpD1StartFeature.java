/*
 * Wires steps 0 to 4 of the "sponsguh_recept" line into the shared step machinery. It marks those
 * steps real, gives step 4 a variant key, and registers waypoints, placement actions, hints and a
 * step-change hook, then adds the NeoForge listeners. The step machinery later calls these lambdas
 * with a player and a step number. Per-player work runs through tick every fifth server tick. Tick
 * first clears the bubble letter and the grill game outside their steps, then drives the current
 * step's handler. Use and attack events on this slice's temporary entities all go through klik and
 * are cancelled, and logout clears per-player state in Bubbelbrief, Bakken and D1Stad.
 */
package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;

/**
 * The start of the sponsguh recipe line, steps 0 to 4: the bubble letter, the journey to
 * the Bikinibodem, the bubble, the job interview and the grill game.
 */
public final class E2SpD1StartFeature {
    private E2SpD1StartFeature() {}

    public static void register(IEventBus modBus) {
        // The line id used by every registration below; it must match the "sponsguh_recept" string
        // that hints and tick use separately.
        String L = "sponsguh_recept";

        // --- steps 0 to 4 are this slice's real steps -----------------------------------
        for (int s = 0; s <= 4; s++) {
            // Each of steps 0 to 4 is marked real, which the game tests check with
            // SpStappen.isEcht for all five.
            SpStappen.echt(L, s);
        }

        // this slice's cutscenes
        D1Scenes.registreer();

        // --- the knabbelpetje comes from this slice; step 4 has its own key while baking --
        KledingBronnen.bron(GuhClothes.SPONSGUH_KNABBELPETJE, "einde2_sp_d1_start");
        // While Bakken reports a game in progress, step 4's key becomes "4_b"; otherwise it is the
        // plain step number, such as "4".
        SpStappen.sleutel(L, 4,
                (p, s) -> Bakken.bezig(p) ? s + "_b" : String.valueOf(s));

        // --- waypoints per step ---------------------------------------------------------
        SpStappen.doel(L, 0, (p, s) -> null); // step 0: no waypoint
        // The bubble step gets a waypoint that switches between two markers; steps 3 and 4 point
        // at one fixed marker each.
        SpStappen.doel(L, 2, E2SpD1StartFeature::doelBubbel);
        SpStappen.doel(L, 3, (p, s) -> doel(p, s, "krabguh"));
        SpStappen.doel(L, 4, (p, s) -> doel(p, s, "grill_speler"));

        // --- putting a player at a step: prepare it and move to its marker --------------
        SpStappen.ga(L, 0, p -> {
            // Outside the guheinde level only Bubbelbrief.nu runs; zetNu is called only when the
            // player is already in the guheinde.
            Bubbelbrief.nu(p);
            if (GuheindeFeature.isGuheinde(p.level())) {
                Bubbelbrief.zetNu(p);
            }
        });
        SpStappen.ga(L, 2, p -> E2SpD1Start.zetNaar(p, "bubbel_boven", 0f));
        SpStappen.ga(L, 3, p -> E2SpD1Start.zetNaar(p, "krabguh", 180f));
        // Putting a player at step 4 resets the grill: any running game is stopped, the order
        // counter is zeroed and the explanation cutscene is forgotten, before the player is moved
        // to the grill marker.
        SpStappen.ga(L, 4, p -> {
            Bakken.stop(p);
            E2SpD1Start.lijn().teller(p, "sp_d1_start_besteld", 0);
            Cutscenes.vergeet(p, D1Scenes.BAKKEN_UITLEG.id()); // the explanation scene plays again
            E2SpD1Start.zetNaar(p, "grill_speler", 180f);
        });

        // --- hints per step -------------------------------------------------------------
        hints();

        // --- leaving step 0 removes the bubble; leaving the slice stops the grill -------
        SpVerhaal.RECEPT_LIJN.opStap((p, oud, nieuw) -> {
            // Leaving step 0 in either direction removes the bubble.
            if (oud == 0) {
                Bubbelbrief.weg(p);
            }
            // Only a jump from inside the slice to a step past 4 stops the grill here; moving back
            // to an earlier step is left to tick, which stops it whenever the step is not 4.
            if (oud <= 4 && nieuw > 4) {
                Bakken.stop(p);
            }
        });

        // --- clicks and events ----------------------------------------------------------
        SponsguhWezen.BIJ_KLIK.add(D1Stad::klik);

        NeoForge.EVENT_BUS.addListener(E2SpD1StartFeature::opTick);
        NeoForge.EVENT_BUS.addListener(E2SpD1StartFeature::opUitloggen);
        NeoForge.EVENT_BUS.addListener(D1Tijdelijk::opJoin);

        // use and attack on this slice's temporary entities are handled here and cancelled
        NeoForge.EVENT_BUS.addListener(E2SpD1StartFeature::opInteract);
        // EntityInteract and EntityInteractSpecific are handled the same way, so a click on a
        // temporary entity is caught whichever event fires.
        NeoForge.EVENT_BUS.addListener(E2SpD1StartFeature::opInteractSpecifiek);
        NeoForge.EVENT_BUS.addListener(E2SpD1StartFeature::opAanval);

        NeoForge.EVENT_BUS.addListener(D1Commando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {}

    public static void creative(Consumer<ItemStack> output) {}

    /** Waypoint at a marker in the guheinde, or null when the marker is missing. */
    @Nullable
    private static Doel doel(ServerPlayer p, int stap, String marker) {
        // The guheinde level comes from the player's server; a missing marker gives a null
        // waypoint. The text key ends in the step number, so step 3 uses "...waar.3".
        ServerLevel g = E2SpD1Start.guheinde(p.level().getServer());
        BlockPos b = E2SpD1Start.plek(g, marker);
        return b == null ? null
                : Doel.plek(GuheindeFeature.GUHEINDE, b,
                        Component.translatable("gui.guhs.verhalen.sponsguh_recept.waar." + stap));
    }

    /**
     * The bubble points at its higher stop, and only at the lower one while the player is
     * in the guheinde and no more than 40 blocks above it.
     */
    @Nullable
    private static Doel doelBubbel(ServerPlayer p, int stap) {
        ServerLevel g = E2SpD1Start.guheinde(p.level().getServer());
        BlockPos boven = E2SpD1Start.plek(g, "bubbel_boven");
        BlockPos onder = E2SpD1Start.plek(g, "bubbel_onder");
        if (boven == null || onder == null) {
            return null;
        }
        // With the lower stop at Y=20, a player in the guheinde at Y=60 gets the lower stop (60 is
        // not above 60), while a player at Y=61 or outside the guheinde gets the higher stop.
        boolean beneden = !(p.getY() > onder.getY() + 40) && GuheindeFeature.isGuheinde(p.level());
        return Doel.plek(GuheindeFeature.GUHEINDE, beneden ? onder : boven,
                Component.translatable("gui.guhs.verhalen.sponsguh_recept.waar." + stap));
    }

    private static void hints() {
        String L = "sponsguh_recept";
        String bb = "bikinibodem";
        final String ns = "gui.guhs.einde2_sp_d1_start.hint.";
        // step 0: in the guheinde the player's own spot, elsewhere the kaasbol
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, g) -> p.level() == g ? p.blockPosition() : E2Hervat.KAASBOL.apply(g)))
                .tekst(ns + "brief").zonderKijk().zet(L, 0);
        // Steps 1 to 4 each point at a named Bikinibodem marker and add bijStart and baken; only
        // steps 2 and 3 attach a look cutscene.
        StapHint.naar(bb, "aankomst_speler").tekst(ns + "reis").zonderKijk().bijStart().baken()
                .zet(L, 1);
        StapHint.naar(bb, "bubbel_boven").tekst(ns + "bubbel").kijk(D1Scenes.KIJK_BUBBEL).bijStart().baken()
                .zet(L, 2);
        StapHint.naar(bb, "d1s_knabbel_deur").tekst(ns + "knabbel").kijk(D1Scenes.KIJK_KNABBEL).bijStart().baken()
                .zet(L, 3);
        StapHint.naar(bb, "grill_speler").tekst(ns + "grill").zonderKijk().bijStart().baken()
                .zet(L, 4);
    }

    /** Runs every fifth tick per player, spread over players by entity id. */
    private static void opTick(PlayerTickEvent.Post event) {
        // Only server-side players on a running server get here.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.level().isClientSide() || p.level().getServer() == null) {
            return;
        }
        // Adding the entity id spreads players over the five-tick cycle: at tick count 1000, a
        // player with id 5 runs (1005 % 5 == 0), while one with id 7 waits two ticks.
        if ((p.level().getServer().getTickCount() + p.getId()) % 5 != 0) {
            return;
        }
        tick(p);
    }

    static void tick(ServerPlayer p) {
        boolean aan = SpVerhaal.actief(p, "sponsguh_recept");
        // When the line is not active, s is -1, so both cleanup calls below fire and the switch is
        // skipped.
        int s = aan ? E2SpD1Start.stap(p) : -1;
        // The cleanup runs before the open check, so the bubble and the grill are removed even
        // while SpVerhaal.open is false.
        if (s != 0) {
            Bubbelbrief.weg(p);
        }
        if (s != 4) {
            Bakken.stop(p);
        }
        if (s < 0 || s > 4 || !SpVerhaal.open(p)) {
            return;
        }
        boolean daar = E2SpD1Start.inBikinibodem(p);
        switch (s) {
            case 0 -> Bubbelbrief.tick(p);
            case 1 -> {
                if (daar) {
                    D1Stad.tickReis(p);
                }
            }
            case 2 -> {
                if (daar) {
                    D1Stad.tickBubbel(p);
                }
            }
            case 3 -> {
                if (daar) {
                    D1Stad.tickSollicitatie(p);
                }
            }
            // The grill keeps ticking outside the Bikinibodem as long as Bakken still holds a game
            // for this player.
            case 4 -> {
                if (daar || Bakken.spel(p) != null) {
                    Bakken.tick(p);
                }
            }
            default -> {}
        }
    }

    /**
     * Logout drops this slice's per-player state keyed by UUID.
     */
    private static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID u = event.getEntity().getUUID();
        Bubbelbrief.vergeet(u);
        Bakken.vergeet(u);
        D1Stad.vergeet(u);
    }

    /** The bubble letter first, then the grill crates. */
    static boolean klik(ServerPlayer p, Entity e) {
        // An entity that D1Tijdelijk does not recognise returns false at once, without asking
        // either handler.
        if (!D1Tijdelijk.is(e)) {
            return false;
        }
        // Short-circuit order: Bakken is asked only when Bubbelbrief does not take the click.
        return Bubbelbrief.klik(p, e) || Bakken.klik(p, e);
    }

    private static void opInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !D1Tijdelijk.is(event.getTarget())) {
            return;
        }
        // Only the main hand triggers klik, but both hands are cancelled with SUCCESS, so the
        // off-hand event also stops here.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            klik(p, event.getTarget());
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static void opInteractSpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !D1Tijdelijk.is(event.getTarget())) {
            return;
        }
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            klik(p, event.getTarget());
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static void opAanval(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !D1Tijdelijk.is(event.getTarget())) {
            return;
        }
        // An attack counts as a click with no hand check, and cancelling it keeps the hit from
        // landing on the entity.
        klik(p, event.getTarget());
        event.setCanceled(true);
    }
}
