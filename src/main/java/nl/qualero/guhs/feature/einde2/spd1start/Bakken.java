/*
 * Runs a per-player grill mini-game in which ingredient barrels appear around a grill and the
 * player stacks each customer's order by clicking them. tick starts the game when the player
 * stands next to the grill spot, stops it if they wander off, ends the pause between customers and
 * refreshes the action bar. klik and maakBestelling both go through leg, which asks GrillSpel for
 * the outcome and then updates the stacked layer displays, the receipt text display, sounds and
 * saved counters. Running games live in SPELLEN, keyed by player UUID. A finished game stays in
 * the map with klaar set until klaarScene or afronden removes it after the closing cutscene.
 */
package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.Besteltafel;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * Only static members; all game state sits in SPELLEN and the Spel objects it holds.
 */
final class Bakken {

    private Bakken() {}

    // — Kratten —
    // Vijf vaten rond de grill.
    static final float KRAT_SCHAAL = 0.6F;
    /**
     * Height of the Interaction hitbox placed at each barrel's base; its width is fixed at 0.9 in
     * start.
     */
    static final float KNOP_HOOG = 1.7F;              // hitbox-hoogte
    /**
     * Offset from the barrel's bottom centre to the floating ingredient item.
     */
    static final double ITEM_HOOGTE = 0.95;            // item bóven het deksel
    /**
     * Offset from the barrel's bottom centre to the yellow name label, above the item.
     */
    static final double NAAM_HOOGTE = 1.5;
    static final List<Vec3> KRATTEN_REL = List.of(
            new Vec3(-2, 0, 0), new Vec3(-2, 0, 2), new Vec3(0, 0, 3),
            new Vec3(2, 0, 2), new Vec3(4, 0, 1));

    // — Balans —
    static final double START = 1.8;                   // blok
    /**
     * A running game is stopped once the player is more than this many blocks from the grill spot,
     * measured horizontally only.
     */
    static final double WEG = 10.0;
    /**
     * After each finished order, leg sets volgendeOp to now plus this, and tick opens the next
     * order once that tick is reached.
     */
    static final int PAUZE = 30;                       // tick — tussen klanten
    /**
     * leg rejects a click when fewer than this many ticks have passed since the last accepted one.
     * For example, a click accepted at tick 100 blocks clicks at 103, and the next one is accepted
     * at 104.
     */
    static final int KLIK_RUST = 4;                    // tick — tussen twee klikken
    /**
     * Height of the first layer above grillTop.
     */
    static final double LAAG_0 = 0.08;
    /**
     * Layer n sits at grillTop.y + 0.08 + n * 0.075, so the third layer (hoogte 2) is 0.23 above
     * the grill top.
     */
    static final double LAAG = 0.075;                  // hoogte per laag

    /**
     * Server tick count, the single clock used for the customer pause, the click cooldown and the
     * finish time.
     */
    private static long nu(ServerPlayer sp) {
        return sp.level().getServer().getTickCount();
    }

    /**
     * The four entities spawned for one ingredient. Clicking any of them counts as picking that
     * ingredient in klik.
     */
    private record Krat(GrillSpel.Deel deel, Display.BlockDisplay krat,
                        Display.ItemDisplay item, Display.TextDisplay naam,
                        Interaction knop) {

        /**
         * Removes all four entities; used when the whole game is cleaned up.
         */
        void ruimOp() {
            D1Tijdelijk.weg(krat);
            D1Tijdelijk.weg(item);
            D1Tijdelijk.weg(naam);
            D1Tijdelijk.weg(knop);
        }
    }

    /**
     * Eén lopend spel per speler.
     */
    static final class Spel {
        final ServerLevel level;
        final BlockPos grillSpeler;
        /**
         * One block above the bottom centre of the block north of grillSpeler; layers, smoke and
         * the receipt are placed relative to it.
         */
        final Vec3 grillTop;            // bovenkant van de grill
        /**
         * Holds order and progress logic; this class only reads its counts and feeds it parts.
         */
        final GrillSpel regels;
        final List<Krat> kratten = new ArrayList<>();
        /**
         * Layers stacked for the current order. They are cleared on a wrong part or shortly after
         * an order is served.
         */
        final List<Display.ItemDisplay> lagen = new ArrayList<>();   // gelegd deze bestelling
        @Nullable Display.TextDisplay bon;
        /**
         * Tick at which the game started; klaar turns the difference into the finish time in
         * seconds.
         */
        final long start;
        /**
         * Starts at 0, so the first click passes the cooldown as long as the server tick count is
         * at least KLIK_RUST.
         */
        long laatsteKlik;
        long volgendeOp;                // >0 = pauze tussen klanten
        /**
         * Set only by klaar. After that, tick and leg ignore the game, but it stays in SPELLEN
         * until the closing scene ends.
         */
        boolean klaar;

        Spel(ServerLevel level, BlockPos grillSpeler, GrillSpel regels, long start) {
            this.level = level;
            this.grillSpeler = grillSpeler;
            this.grillTop = Vec3.atBottomCenterOf(grillSpeler.north()).add(0, 1, 0);
            this.regels = regels;
            this.start = start;
        }

        /**
         * Removes only the entities; callers decide whether the entry also leaves SPELLEN.
         */
        void ruimOp() {
            kratten.forEach(Krat::ruimOp);
            kratten.clear();
            lagen.forEach(D1Tijdelijk::weg);
            lagen.clear();
            D1Tijdelijk.weg(bon);
            bon = null;
        }
    }

    /**
     * One entry per player; start only adds an entry after every barrel was created successfully.
     */
    private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

    // — Triggers —

    @Nullable
    static Spel spel(ServerPlayer sp) {
        // Also returns finished games that are waiting for their closing scene.
        return SPELLEN.get(sp.getUUID());
    }

    /**
     * False both when there is no game and when the game is finished but still stored.
     */
    static boolean bezig(ServerPlayer sp) {
        Spel s = SPELLEN.get(sp.getUUID());
        return s != null && !s.klaar;
    }

    /**
     * Per tick: stopt het spel als de speler ver weg of dood is, start het naast de grill.
     */
    static void tick(ServerPlayer sp) {
        ServerLevel level = sp.level();

        Spel spel = SPELLEN.get(sp.getUUID());
        if (spel != null) {
            // A finished game waits for klaarScene, so distance and death no longer stop it.
            if (spel.klaar) return;
            // Leaving the world, dying or moving more than WEG blocks horizontally from
            // grillSpeler clears the game; the saved order counter is kept.
            if (!sp.isAlive() || sp.level() != spel.level
                    || flat(sp.position(), Vec3.atBottomCenterOf(spel.grillSpeler)) > WEG) {
                stop(sp);
                sp.sendOverlayMessage(E2SpD1Start.tekst("bakken.gestopt").withStyle(ChatFormatting.GOLD));
                return;
            }
            long nu = nu(sp);
            // volgendeOp is only positive during a pause; resetting it first keeps the next order
            // from opening twice.
            if (spel.volgendeOp > 0 && nu >= spel.volgendeOp) {   // pauze om → nieuwe klant
                spel.volgendeOp = 0;
                nieuweBestelling(sp, spel);
            }
            // Refreshes during 5 of every 20 ticks, so the action bar text does not fade between
            // updates.
            if (nu % 20 < 5) balk(sp, spel);                       // elke seconde even verversen
            return;
        }

        // From here on there is no game yet; try to start one at the grill spot.
        BlockPos plek = E2SpD1Start.plek(level, "grill_speler");
        if (plek == null) return;
        if (Cutscenes.bezig(sp)) return;     // niet starten tijdens een cutscene
        Vec3 trap = Vec3.atBottomCenterOf(plek);
        double flat = flat(sp.position(), trap);

        // Starting needs the player within 1.8 blocks horizontally and less than 2 blocks
        // vertically from the spot. A player 1.5 blocks away on the same level starts the game;
        // one 5 blocks away only gets the hint.
        if (flat > START || Math.abs(sp.getY() - trap.y) >= 2) {
            // The hint shows for 5 of every 100 ticks while the player is within 12 blocks.
            if (flat < 12.0 && nu(sp) % 100 < 5) {                 // in de buurt: wijs naar de grill
                sp.sendOverlayMessage(E2SpD1Start.tekst("bakken.naar_grill")
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }

        // Eerste keer naast de grill → eerst de uitleg-scène.
        if (!Cutscenes.gezien(sp, D1Scenes.BAKKEN_UITLEG.id())) {
            // If the scene plays, start runs as its end callback; start's own guards then check
            // the step again.
            if (!Cutscenes.speel(sp, D1Scenes.BAKKEN_UITLEG, plek, Rotation.NONE, Bakken::start)) {
                start(sp);       // scène speelde niet → meteen starten
            }
            return;
        }

        // Explanation scene already seen, so start right away.
        start(sp);
    }

    /**
     * Horizontal distance that ignores Y.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Start het bakken — alleen in stap 4, en nooit twee keer tegelijk.
     */
    static void start(ServerPlayer sp) {
        // Also guards the cutscene callback: nothing happens if the player has left step 4 or a
        // game already exists.
        if (E2SpD1Start.stap(sp) != 4 || SPELLEN.containsKey(sp.getUUID())) return;
        ServerLevel level = E2SpD1Start.guheinde(sp.level().getServer());
        BlockPos plek = E2SpD1Start.plek(level, "grill_speler");
        List<BlockPos> kratten = E2SpD1Start.kratten(level);
        // The player must be in the level that holds the grill and barrel spots.
        if (plek == null || kratten.isEmpty() || sp.level() != level) return;
        start(sp, level, plek, kratten);
    }

    /**
     * Kratten bij de grill tevoorschijn + eerste bestelling. Null als een display niet gemaakt
     * kon worden.
     */
    @Nullable
    static Spel start(ServerPlayer sp, ServerLevel level, BlockPos grillSpeler, List<BlockPos> kratPlekken) {
        // Clears any leftover game, because this overload can be called directly, without the
        // containsKey guard.
        stop(sp);
        // GrillSpel is seeded with the saved counter of finished orders, so a stopped game resumes
        // where it left off.
        Spel spel = new Spel(level, grillSpeler,
                new GrillSpel(E2SpD1Start.lijn().teller(sp, "sp_d1_start_besteld")), nu(sp));

        GrillSpel.Deel[] delen = GrillSpel.Deel.values();
        // Pairs ingredients with barrel positions by index; extra positions or extra ingredients
        // are ignored.
        for (int i = 0; i < delen.length && i < kratPlekken.size(); i++) {
            Vec3 bodem = Vec3.atBottomCenterOf(kratPlekken.get(i));
            CompoundTag props = new CompoundTag();
            props.putString("facing", "up");
            props.putString("open", "false");
            Display.BlockDisplay krat = D1Tijdelijk.blok(level, bodem, "minecraft:barrel", props, KRAT_SCHAAL);
            Display.ItemDisplay item = D1Tijdelijk.item(level, bodem.add(0, ITEM_HOOGTE, 0),
                    delen[i].item, 0.5F, false, "vertical");
            Display.TextDisplay naam = D1Tijdelijk.tekst(level, bodem.add(0, NAAM_HOOGTE, 0),
                    deelNaam(delen[i]).withStyle(ChatFormatting.YELLOW), 0.55F, 0x90241A12, 120);
            Interaction knop = D1Tijdelijk.knop(level, bodem, 0.9F, KNOP_HOOG);
            // If any display fails, the barrels already stored are removed and the game is never
            // put in SPELLEN.
            if (krat == null || item == null || naam == null || knop == null) {
                spel.ruimOp();
                return null;
            }
            spel.kratten.add(new Krat(delen[i],
                    D1Tijdelijk.zet(level, krat, sp), D1Tijdelijk.zet(level, item, sp),
                    D1Tijdelijk.zet(level, naam, sp), D1Tijdelijk.zet(level, knop, sp)));
            level.sendParticles(sp, ParticleTypes.POOF, true, false,
                    bodem.x, bodem.y + 0.5, bodem.z, 6, 0.2, 0.2, 0.2, 0.01);
        }

        // Registered only after all barrels exist, so klik and tick never see a half-built game.
        SPELLEN.put(sp.getUUID(), spel);
        E2SpD1Start.titel(sp,
                E2SpD1Start.tekst("bakken.titel").withStyle(ChatFormatting.GOLD),
                E2SpD1Start.tekst("bakken.regel").withStyle(ChatFormatting.YELLOW), 50);
        SpAudio.stinger(sp, "deuntje.bakken");
        // Tells a returning player how many orders are already done.
        if (spel.regels.klaar() > 0) {
            sp.sendSystemMessage(E2SpD1Start.tekst("bakken.verder", spel.regels.klaar(),
                    GrillSpel.AANTAL).withStyle(ChatFormatting.GRAY));
        }
        nieuweBestelling(sp, spel);
        return spel;
    }

    private static void nieuweBestelling(ServerPlayer sp, Spel spel) {
        // nr is the zero-based number of the upcoming order. Tables cycle through nr % 3 + 1:
        // orders 0, 3 and 6 use besteltafel_1, order 1 uses _2 and order 2 uses _3.
        int nr = spel.regels.klaar();
        BlockPos tafel = E2SpD1Start.plek(spel.level, "besteltafel_" + (nr % 3 + 1));
        if (tafel != null) {
            Besteltafel.bel(spel.level, tafel, sp);
        } else {
            spel.level.playSound(null, spel.grillSpeler, E2SponsguhFeature.BESTELBEL.get(),
                    SoundSource.BLOCKS, 0.9F, 1.0F);
        }
        sp.sendOverlayMessage(E2SpD1Start.tekst("bakken.bel", nr + 1, GrillSpel.AANTAL)
                .withStyle(ChatFormatting.GOLD));
        bon(sp, spel);
        balk(sp, spel);
    }

    // — Klik —

    /**
     * Klik op een krat (knop, vat, item of naam). true = geconsumeerd.
     */
    static boolean klik(ServerPlayer sp, Entity gepakt) {
        Spel spel = SPELLEN.get(sp.getUUID());
        if (spel == null) return false;
        for (Krat k : spel.kratten) {
            // Any of the four entities of a barrel counts; the click is consumed even when leg
            // rejects it.
            if (gepakt == k.knop || gepakt == k.krat || gepakt == k.item || gepakt == k.naam) {
                leg(sp, k.deel);
                return true;
            }
        }
        return false;
    }

    /**
     * Het volledige leg-pad — klikken en maakBestelling gebruiken dit allebei.
     */
    static GrillSpel.Uitslag leg(ServerPlayer sp, GrillSpel.Deel deel) {
        Spel spel = SPELLEN.get(sp.getUUID());
        long nu = nu(sp);
        // Returns NIETS without changing state when there is no game, the game is finished, or the
        // cooldown is still running.
        if (spel == null || spel.klaar || nu - spel.laatsteKlik < KLIK_RUST) return GrillSpel.Uitslag.NIETS;
        // A click during the pause is answered but does not update laatsteKlik, so it does not
        // delay the next click.
        if (spel.volgendeOp > 0) {   // pauze tussen klanten
            sp.sendOverlayMessage(E2SpD1Start.tekst("bakken.wacht").withStyle(ChatFormatting.GRAY));
            return GrillSpel.Uitslag.NIETS;
        }
        spel.laatsteKlik = nu;

        // Read before leg changes it: the new layer goes at the old count, and the pickup pitch
        // rises 0.12 per layer already stacked.
        int hoogte = spel.regels.gelegd();
        GrillSpel.Uitslag uitslag = spel.regels.leg(deel);
        switch (uitslag) {
            case GOED -> {
                laag(sp, spel, deel, hoogte);
                spel.level.playSound(null, spel.grillSpeler, SoundEvents.ITEM_PICKUP,
                        SoundSource.PLAYERS, 0.6F, 1.0F + hoogte * 0.12F);
                spel.level.playSound(null, spel.grillSpeler, E2SponsguhFeature.GRILL_SIS.get(),
                        SoundSource.BLOCKS, 0.4F, 1.2F);
                bon(sp, spel);
            }
            case FOUT -> {
                plof(sp, spel);
                bon(sp, spel);
            }
            case BESTELLING_KLAAR -> {
                laag(sp, spel, deel, hoogte);
                // Saves the finished-order count after each order, so stop or a restart resumes
                // from it.
                E2SpD1Start.lijn().teller(sp, "sp_d1_start_besteld", spel.regels.klaar());
                spel.level.playSound(null, spel.grillSpeler, SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.8F, 1.2F);
                SpAudio.stinger(sp, "stinger.opgelost");
                E2SpD1Start.titel(sp, Component.empty(),
                        E2SpD1Start.tekst("bakken.bestelling_klaar", spel.regels.klaar(),
                                        GrillSpel.AANTAL)
                                .withStyle(ChatFormatting.GREEN), 25);
                // While volgendeOp is set, the bar and receipt show no next part and clicks are
                // refused.
                spel.volgendeOp = nu + PAUZE;      // pauze tot de volgende klant
                // Served layers vanish 24 ticks later. wisLagen looks the game up again, so
                // nothing happens if it has been stopped in the meantime.
                StapHint.later(sp, 24, ontvanger -> wisLagen(ontvanger, true));
                D1Tijdelijk.weg(spel.bon);
                spel.bon = null;
                balk(sp, spel);
            }
            case ALLES_KLAAR -> {
                // The final part is still drawn before klaar shows the finish titles.
                laag(sp, spel, deel, hoogte);
                E2SpD1Start.lijn().teller(sp, "sp_d1_start_besteld", spel.regels.klaar());
                klaar(sp, spel);
            }
        }
        return uitslag;
    }

    /**
     * Legt de rest van de huidige bestelling in één keer, via hetzelfde pad als klikken.
     */
    static boolean maakBestelling(ServerPlayer sp) {
        Spel spel = SPELLEN.get(sp.getUUID());
        if (spel == null || spel.klaar) return false;
        // Cancels the pause so leg accepts parts right away, even between customers.
        spel.volgendeOp = 0;                  // pauze overslaan
        List<GrillSpel.Deel> bestelling = spel.regels.bestelling();
        if (bestelling == null) return false;
        // Starts at the parts already placed. Each pass resets laatsteKlik to -KLIK_RUST, so nu -
        // laatsteKlik is at least KLIK_RUST and the cooldown check passes. Returns true whatever
        // leg returns.
        for (int i = spel.regels.gelegd(); i < bestelling.size(); i++) {
            spel.laatsteKlik = -KLIK_RUST;    // klik-rust omzeilen
            leg(sp, bestelling.get(i));
        }
        return true;
    }

    /**
     * Verkeerd deel: lagen weg, poef, rook en geluid.
     */
    private static void plof(ServerPlayer sp, Spel spel) {
        // Particles are sent at each layer before wisLagen removes those entities.
        for (Display.ItemDisplay laag : spel.lagen) {
            Vec3 p = laag.position();
            spel.level.sendParticles(sp, ParticleTypes.POOF, true, false,
                    p.x, p.y, p.z, 3, 0.1, 0.05, 0.1, 0.01);
        }
        wisLagen(sp, false);
        spel.level.sendParticles(sp, ParticleTypes.SMOKE, true, false,
                spel.grillTop.x, spel.grillTop.y + 0.2, spel.grillTop.z, 8, 0.2, 0.1, 0.2, 0.01);
        spel.level.playSound(null, spel.grillSpeler, SoundEvents.SLIME_SQUISH,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        SpAudio.stinger(sp, "stinger.mislukt");
        sp.sendOverlayMessage(E2SpD1Start.tekst("bakken.plof").withStyle(ChatFormatting.RED));
        // eenmalig lets the extra tip show only the first time it is checked for this player.
        if (E2SpD1Start.lijn().eenmalig(sp, "sp_d1_start_plof_tip")) {
            E2SpD1Start.zie(sp, "bakken.plof_tip");
        }
    }

    // — Lagen & bon —

    private static void laag(ServerPlayer sp, Spel spel, GrillSpel.Deel deel, int hoogte) {
        Vec3 pos = spel.grillTop.add(0, LAAG_0 + hoogte * LAAG, 0);
        Display.ItemDisplay item = D1Tijdelijk.item(spel.level, pos, deel.item, 0.55F, true, "fixed");
        // A layer that failed to spawn is skipped, but the particles still show.
        if (item != null) spel.lagen.add(D1Tijdelijk.zet(spel.level, item, sp));
        spel.level.sendParticles(sp, ParticleTypes.SMOKE, true, false,
                pos.x, pos.y + 0.1, pos.z, 2, 0.1, 0.02, 0.1, 0.01);
    }

    /**
     * Fetches the game from the map instead of taking it as a parameter, because it also runs
     * delayed from StapHint.later.
     */
    private static void wisLagen(ServerPlayer sp, boolean geserveerd) {
        Spel spel = SPELLEN.get(sp.getUUID());
        if (spel == null) return;
        // The served sparkle only shows when there were layers to serve; a wrong part passes
        // false.
        if (geserveerd && !spel.lagen.isEmpty()) {
            spel.level.sendParticles(sp, ParticleTypes.HAPPY_VILLAGER, true, false,
                    spel.grillTop.x, spel.grillTop.y + 0.3, spel.grillTop.z, 6, 0.2, 0.15, 0.2, 0);
        }
        spel.lagen.forEach(D1Tijdelijk::weg);
        spel.lagen.clear();
    }

    /**
     * Always rebuilds the receipt from scratch. With no current order the old one is removed and
     * none is shown.
     */
    private static void bon(ServerPlayer sp, Spel spel) {
        D1Tijdelijk.weg(spel.bon);
        spel.bon = null;
        List<GrillSpel.Deel> b = spel.regels.bestelling();
        if (b == null) return;
        int klaar = spel.regels.klaar();
        MutableComponent tekst = E2SpD1Start.tekst("bakken.bon.kop", klaar + 1, GrillSpel.AANTAL)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal("\n"))
                .append(E2SpD1Start.tekst("bakken.klant." + klaar).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("\n"))
                .append(E2SpD1Start.tekst("bakken.bon.onder").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // Parts before gelegd get a tick, the part at gelegd an arrow, later parts a dot. For a
        // four-part order with two placed, that gives ✔ ✔ ➜ ·.
        for (int i = 0; i < b.size(); i++) {
            MutableComponent regel;
            if (i < spel.regels.gelegd()) {
                regel = Component.literal("✔ ").append(deelNaam(b.get(i))).withStyle(ChatFormatting.GREEN);
            } else if (i == spel.regels.gelegd()) {
                regel = Component.literal("➜ ").append(deelNaam(b.get(i)))
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
            } else {
                regel = Component.literal("· ").append(deelNaam(b.get(i))).withStyle(ChatFormatting.WHITE);
            }
            tekst.append(Component.literal("\n")).append(regel);
        }
        Display.TextDisplay bon = D1Tijdelijk.tekst(spel.level,
                spel.grillTop.add(0, 1.15, 0.15), tekst, 0.5F, 0xC0F4E9C8, 150);
        if (bon != null) spel.bon = D1Tijdelijk.zet(spel.level, bon, sp);
    }

    private static void balk(ServerPlayer sp, Spel spel) {
        // During the pause no next part is shown, and the counter stays at the number of finished
        // orders. Otherwise it shows klaar + 1, capped at AANTAL; with 2 done and no pause it
        // reads 3.
        GrillSpel.Deel volgende = spel.volgendeOp > 0 ? null : spel.regels.volgende();
        int nr = Math.min(GrillSpel.AANTAL, spel.regels.klaar() + (spel.volgendeOp > 0 ? 0 : 1));
        MutableComponent tekst = E2SpD1Start.tekst("bakken.teller", nr, GrillSpel.AANTAL)
                .withStyle(ChatFormatting.GOLD);
        if (volgende != null) {
            tekst.append(Component.literal("  ·  ").withStyle(ChatFormatting.GRAY))
                    .append(E2SpD1Start.tekst("bakken.volgende", deelNaam(volgende))
                            .withStyle(ChatFormatting.YELLOW));
        }
        sp.sendOverlayMessage(tekst);
    }

    static MutableComponent deelNaam(GrillSpel.Deel d) { return E2SpD1Start.tekst("deel." + d.id()); }

    // — Klaar, afronden, opruimen —

    private static void klaar(ServerPlayer sp, Spel spel) {
        spel.klaar = true;
        // Whole seconds from the game's start, at least 1.
        int tijd = (int) Math.max(1, (nu(sp) - spel.start) / 20);
        int beste = E2SpD1Start.lijn().teller(sp, "sp_d1_start_beste_tijd");
        // A stored best of 0 means no earlier finish. With a best of 95 and a time of 80, 80 is
        // saved as the new record.
        boolean record = beste == 0 || tijd < beste;
        if (record) E2SpD1Start.lijn().teller(sp, "sp_d1_start_beste_tijd", tijd);
        E2SpD1Start.titel(sp,
                E2SpD1Start.tekst("bakken.klaar.titel").withStyle(ChatFormatting.GOLD),
                E2SpD1Start.tekst("bakken.klaar.onder").withStyle(ChatFormatting.YELLOW), 60);
        spel.level.playSound(null, spel.grillSpeler, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.7F, 1.0F);
        SpAudio.stinger(sp, "stinger.lach");
        // On a record, both time arguments are the new time.
        sp.sendSystemMessage(E2SpD1Start.tekst(
                        record ? "bakken.tijd.record" : "bakken.tijd",
                        tijd(tijd), tijd(record ? tijd : beste))
                .withStyle(ChatFormatting.AQUA));
        // The closing scene starts 40 ticks later.
        StapHint.later(sp, 40, Bakken::klaarScene);
    }

    /**
     * Minutes, then two-digit seconds: 75 gives "1:15" and 65 gives "1:05".
     */
    static String tijd(int sec) { return sec / 60 + ":" + (sec % 60 < 10 ? "0" : "") + sec % 60; }

    private static void klaarScene(ServerPlayer sp) {
        Spel spel = SPELLEN.get(sp.getUUID());
        // Falls back to the grill spot in the world when the game is already gone.
        BlockPos plek = spel != null ? spel.grillSpeler
                : E2SpD1Start.plek(E2SpD1Start.guheinde(sp.level().getServer()), "grill_speler");
        // Removes the entities but leaves the map entry, so the game still counts as finished
        // until afronden.
        if (spel != null) spel.ruimOp();
        // Outside step 4 the game is dropped without a scene and without advancing the step.
        if (E2SpD1Start.stap(sp) != 4) {
            SPELLEN.remove(sp.getUUID());
            return;
        }
        // If the scene cannot play, afronden runs right away instead of as the scene's end
        // callback.
        if (plek == null || !sp.isAlive() || !Cutscenes.speel(sp, D1Scenes.BAKKEN_KLAAR, plek, Rotation.NONE,
                Bakken::afronden)) {
            afronden(sp);     // scène speelde niet → meteen afronden
        }
    }

    /**
     * Na de scène: spel weg, teller terug op 0 en verder na stap 4.
     */
    static void afronden(ServerPlayer sp) {
        Spel spel = SPELLEN.remove(sp.getUUID());
        if (spel != null) spel.ruimOp();
        // Resets the order counter and advances the step only while the player is still in step 4,
        // so a repeat call changes nothing.
        if (E2SpD1Start.stap(sp) == 4) {
            E2SpD1Start.lijn().teller(sp, "sp_d1_start_besteld", 0);
            E2SpD1Start.lijn().verder(sp, 4);
        }
    }

    /**
     * Ruimt het lopende spel op. De voortgang blijft gewoon staan.
     */
    static void stop(ServerPlayer sp) {
        Spel spel = SPELLEN.remove(sp.getUUID());
        if (spel != null) spel.ruimOp();
    }

    /**
     * Same cleanup as stop, but keyed by a bare UUID.
     */
    static void vergeet(UUID sp) {
        Spel spel = SPELLEN.remove(sp);
        if (spel != null) spel.ruimOp();
    }
}
