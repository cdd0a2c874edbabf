/*
 * Runs the Sandy side story for one player, driven by per-tick calls. `tick` chooses the work from
 * the player's story step: the visit at step 0, the part search at step 2 and the rocket at step
 * 3. `karateTik` runs the step 1 karate round while the player stands on the mat. Story progress
 * (step, counters, flags) goes through `ln()`. The running round and the last bubble tick are held
 * per player in two concurrent maps, which `vergeet` clears. The step moves on through
 * `ln().verder` with the step being finished: 0 in `bezoek`, 1 in `karateKlaar`, 2 in `pak` and 3
 * in `klaar`.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Zijverhaal bij Sandy Guh in de Boomkoepel: het bezoek, de karate-ronde op de
 * mat, het zoeken van de raketonderdelen en de raketvlucht.
 */
public final class Boomkoepel {

    /**
     * Prefix for every translation key built here by concatenation, for example T +
     * "karate.titel".
     */
    static final String T = "gui.guhs.einde2_sp_zij.sandy.";

    static final String KOPIE = "sandy";

    /** Item-ids van de raketonderdelen, in volgorde van hun nummer. */
    static final List<String> ONDERDELEN = List.of(
            "minecraft:firework_rocket", "minecraft:hopper", "minecraft:lightning_rod");

    /** Afstand waarbinnen een onderdeel wordt opgepakt. */
    static final double PAK = 1.7;

    /** Lopende karate-ronde per speler. */
    private static final Map<UUID, Karate> KARATE = new ConcurrentHashMap<>();
    /** Laatste tik waarop de helmbellen verschenen, per speler. */
    private static final Map<UUID, Long> BELLEN = new ConcurrentHashMap<>();

    /**
     * Only static members; never instantiated.
     */
    private Boomkoepel() {
    }

    /**
     * Every step, counter and flag read or written in this class goes through this story line.
     */
    static Verhaallijn ln() {
        return SpZijLijnen.SANDY_LIJN;
    }

    /** Karate-ronde: na een rustpauze een aanloop, daarna de slag. */
    static final class Karate {
        /** Aantal ontwijkingen om de ronde te halen. */
        static final int NODIG = 10;
        /** Ticks rust voor de volgende aanloop. */
        static final int RUST = 30;
        /** Ticks tussen de waarschuwing en de slag. */
        static final int AANLOOP = 26;
        /** Minimale horizontale verplaatsing (in het kwadraat) om te ontwijken. */
        static final double OPZIJ = 1.0;

        /**
         * Dodges so far; seeded from the stored "karate" counter, so a paused round resumes with
         * its progress.
         */
        int ontweken;
        /**
         * True between the warning and the strike, false during the rest phase.
         */
        boolean aanloop;
        /**
         * Tick at which the current phase (rest or run-up) began; both phase lengths are measured
         * from it.
         */
        long sinds;
        /**
         * Player position at the warning; it is set in the same step that makes aanloop true, so
         * it is non-null whenever the strike branch reads it.
         */
        @Nullable
        Vec3 vanaf;

        /** Uitkomst van een tik. */
        enum Uit { NIETS, AANLOOP, ONTWEKEN, GERAAKT, KLAAR }

        /**
         * A new round starts in the rest phase, so the first warning comes RUST ticks after
         * creation. If tik runs every tick, each strike follows a 30 + 26 = 56 tick cycle.
         */
        Karate(int ontweken, long nu) {
            this.ontweken = ontweken;
            this.sinds = nu;
        }

        /** Eén tik van de ronde. Bij de slag telt als ontweken: minstens een blok
         *  opzij sinds de aanloop, of niet op de grond staan. */
        Uit tik(long nu, Vec3 pos, boolean opGrond) {
            // A round resumed with an already full counter reports KLAAR on every call and changes
            // no state.
            if (ontweken >= NODIG) {
                return Uit.KLAAR;
            }
            if (!aanloop) {
                if (nu - sinds < RUST) {
                    return Uit.NIETS;
                }
                // Rest is over: enter the run-up and remember where the player stood.
                aanloop = true;
                sinds = nu;
                vanaf = pos;
                return Uit.AANLOOP;
            }
            if (nu - sinds < AANLOOP) {
                return Uit.NIETS;
            }
            // The strike always returns to the rest phase, whether the player dodged or was hit.
            aanloop = false;
            sinds = nu;
            double dx = pos.x - vanaf.x;
            double dz = pos.z - vanaf.z;
            // Example: a move of 0.6 in x and 0.7 in z gives 0.36 + 0.49 = 0.85 < 1. On the ground
            // that is a hit; in the air (jumping) it still counts as a dodge.
            if (!(dx * dx + dz * dz >= OPZIJ) && opGrond) {
                return Uit.GERAAKT;
            }
            // The tenth dodge returns KLAAR instead of ONTWEKEN.
            ontweken++;
            return ontweken >= NODIG ? Uit.KLAAR : Uit.ONTWEKEN;
        }
    }

    static void tick(ServerPlayer p, ServerLevel level, long nu) {
        // Step 0 is the visit, 1 the karate, 2 the part search and 3 the rocket; other values fall
        // to the default branches.
        int stap = ln().stap(p);
        Vec3 sandyPlek = SpZij.voeten(level, "sandy");
        // Without Sandy's configured spot nothing at all is done for this player.
        if (sandyPlek == null) {
            return;
        }
        // Tot en met de karate staat Sandy op haar vaste plek, behalve tijdens een ronde.
        boolean dichtbij = p.position().distanceTo(sandyPlek) < 48.0;
        // Sandy is present for steps 0 and 1 within 48 blocks. She is pulled back when she drifts
        // more than about 0.71 blocks (squared distance 0.5), except while a karate round has
        // moved her to the mat edge.
        if (stap <= 1 && dichtbij) {
            SponsguhWezen s = SpZijEigen.wezen(level, p, "sandy", Cast.SANDY_GUH,
                    sandyPlek, 90f);
            if (s != null && !KARATE.containsKey(p.getUUID())
                    && s.position().distanceToSqr(sandyPlek) > 0.5) {
                s.teleportTo(sandyPlek.x, sandyPlek.y, sandyPlek.z);
            }
        } else if (SpZijEigen.heeft(level, p, "sandy") && !Praat.bezig(p)) {
            SpZijEigen.weg(level, p, "sandy");
        }
        // Runs on 5 of every 100 ticks while nearby (game time 200 to 204, for example) rather
        // than scanning entities every tick.
        if (nu % 100 < 5 && dichtbij) {
            markeerOudeBewoners(level, p);
        }
        // During a cutscene or dialogue the step work is skipped, and so is the part cleanup
        // below.
        if (Cutscenes.bezig(p) || Praat.bezig(p)) {
            return;
        }
        boolean inKoepel = inZone(level, "boomkoepel", p.position());
        // Bubbles only inside the dome from step 1 up to step 3.
        if (inKoepel && stap >= 1 && stap < 4) {
            bellen(p, level, nu);
        }
        switch (stap) {
            case 0 -> {
                // The visit starts only when the side story is open and the player is within 3.5
                // blocks of Sandy's spot.
                if (SpZij.open(p) && SpZij.bij(p.position(), sandyPlek, 3.5)) {
                    bezoek(p, level);
                }
            }
            case 2 -> onderdelen(p, level);
            case 3 -> {
                Vec3 raket = SpZij.voeten(level, "raket");
                if (inKoepel && SpZij.bij(p.position(), raket, 4.5)) {
                    raket(p, level);
                }
            }
            default -> {
            }
        }
        // Buiten de zoekstap horen er geen onderdelen op het veld.
        if (stap != 2) {
            SpZijEigen.wegAlles(level, p, "onderdeel_");
        }
    }

    /** De karate-ronde: loopt zolang de speler op de karate-mat staat. */
    static void karateTik(ServerPlayer p, ServerLevel level, long nu) {
        // Leaving step 1, or the side story closing, drops the round; the stored counter stays.
        if (ln().stap(p) != 1 || !SpZij.open(p)) {
            KARATE.remove(p.getUUID());
            return;
        }
        // Dead players and players in a cutscene or dialogue count as off the mat, which pauses
        // the round.
        boolean opMat = inZone(level, "karate_mat", p.position()) && p.isAlive()
                && !Cutscenes.bezig(p) && !Praat.bezig(p);
        Karate k = KARATE.get(p.getUUID());
        // Sandy is used only when the entity is a SponsguhWezen; with null the round still runs,
        // without her animations, push or facing.
        SponsguhWezen sandy = SpZijEigen.get(level, p, "sandy") instanceof SponsguhWezen w
                ? w : null;
        if (!opMat) {
            if (k != null) {
                // Van de mat af: de ronde pauzeert, de teller blijft bewaard.
                KARATE.remove(p.getUUID());
                SpZij.balk(p, T + "karate.pauze", k.ontweken, Karate.NODIG);
            }
            return;
        }
        // Starting or resuming a round moves Sandy to the mat edge. `tick` leaves her there while
        // this map entry exists.
        if (k == null) {
            k = new Karate(ln().teller(p, "karate"), nu);
            KARATE.put(p.getUUID(), k);
            SpZij.titel(p, T + "karate.titel", T + "karate.regel");
            SpZij.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 1.2f);
            Vec3 matRand = matRand(level);
            if (sandy != null && matRand != null) {
                sandy.teleportTo(matRand.x, matRand.y, matRand.z);
            }
        }
        if (sandy != null) {
            kijkNaar(sandy, p.position());
        }
        // The player's position and ground state at this tick decide the outcome of a strike.
        Karate.Uit uit = k.tik(nu, p.position(), p.onGround());
        switch (uit) {
            case NIETS -> {
            }
            case AANLOOP -> {
                // Waarschuwing: een kring van deeltjes rond de plek van de aanloop.
                SpZij.balk(p, T + "karate.hai", k.ontweken, Karate.NODIG);
                SpZij.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), 1f, 0.8f);
                // Twelve crit particles spaced 30 degrees apart on a circle of radius 0.8 around
                // the run-up position.
                for (int i = 0; i < 12; i++) {
                    double a = Math.PI * 2 * i / 12;
                    level.sendParticles(p, ParticleTypes.CRIT, true, true,
                            k.vanaf.x + Math.cos(a) * 0.8, k.vanaf.y + 0.1,
                            k.vanaf.z + Math.sin(a) * 0.8, 1, 0, 0, 0, 0);
                }
                if (sandy != null) {
                    sandy.zetAnimatie("praat");
                }
            }
            case ONTWEKEN, KLAAR -> {
                // Stored on every dodge, so a pause, a relog or `vergeet` loses none; a hit never
                // lowers it.
                ln().teller(p, "karate", k.ontweken);
                if (sandy != null) {
                    sandy.zetAnimatie("karate");
                }
                SpZij.geluid(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.3f);
                // Pitch climbs 0.06 per dodge: 0.86 at the first, 1.4 at the tenth.
                SpZij.geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7f,
                        0.8f + k.ontweken * 0.06f);
                SpZij.balk(p, T + "karate.ontweken", k.ontweken, Karate.NODIG);
                if (uit == Karate.Uit.KLAAR) {
                    karateKlaar(p, level, sandy);
                }
            }
            case GERAAKT -> {
                // Geraakt: een duw van Sandy af.
                if (sandy != null) {
                    sandy.zetAnimatie("karate");
                    Vec3 weg = p.position().subtract(sandy.position())
                            .multiply(1, 0, 1);
                    // Horizontal direction away from Sandy. If the player is within 0.01 blocks of
                    // her, +z is used so that normalize never gets a zero vector.
                    weg = weg.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : weg.normalize();
                    p.setDeltaMovement(weg.x * 0.35, 0.22, weg.z * 0.35);
                    // Marks the player so the server sends the new motion to the client.
                    p.hurtMarked = true;
                }
                SpZij.geluid(p, SoundEvents.WOOL_HIT, 1f, 0.7f);
                SpZij.balk(p, T + "karate.geraakt", k.ontweken,
                        Karate.NODIG);
            }
        }
    }

    /**
     * Removes the round first so later ticks start no new one, then advances the story from step
     * 1.
     */
    private static void karateKlaar(ServerPlayer p, ServerLevel level,
                                    @Nullable SponsguhWezen sandy) {
        KARATE.remove(p.getUUID());
        SpZij.titel(p, T + "karate.klaar", T + "karate.klaar_onder",
                10, 10);
        SpZij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.2f);
        if (sandy != null) {
            sandy.zetAnimatie("juich");
            Praat.scene(p, "einde2_sp_zij_sandy_karate", List.of(
                    new Praat.Regel(sandy, "", T + "na_karate.1"),
                    new Praat.Regel(sandy, "", T + "na_karate.2"),
                    new Praat.Regel(sandy, "", T + "na_karate.3")));
        } else {
            // Without Sandy present the dialogue falls back to voice lines, skipping the first
            // one.
            SpZij.stem(p, naam(), T + "na_karate.2");
            SpZij.stem(p, naam(), T + "na_karate.3");
        }
        ln().verder(p, 1);
    }

    /**
     * Tries the visit cutscene, which advances from step 0 when it finishes. If it cannot start
     * and no cutscene is running, the step advances at once. Without an anchor nothing happens.
     */
    static void bezoek(ServerPlayer p, ServerLevel level) {
        BlockPos anker = SpZij.plek(level, "sandy");
        if (anker == null || !Cutscenes.speel(p, SpZijScenes.SANDY, anker, Rotation.NONE,
                s -> ln().verder(s, 0))) {
            if (anker != null && !Cutscenes.bezig(p)) {
                ln().verder(p, 0);
            }
        }
    }

    /**
     * For each part 1 to 3, the shown item is removed when the part has no spot, is already taken
     * or is over 64 blocks away. Otherwise it is shown 0.55 above its spot with particles, and
     * picked up within PAK blocks.
     */
    static void onderdelen(ServerPlayer p, ServerLevel level) {
        for (int i = 1; i <= ONDERDELEN.size(); i++) {
            String naam = "onderdeel_" + i;
            Vec3 plek = SpZij.voeten(level, "raket_onderdeel_" + i);
            if (plek == null || ln().vlag(p, naam)) {
                SpZijEigen.weg(level, p, naam); // geen plek of al gepakt
                continue;
            }
            double d = p.position().distanceTo(plek);
            if (d > 64.0) {
                SpZijEigen.weg(level, p, naam); // te ver weg
                continue;
            }
            SpZijEigen.ding(level, p, naam, ONDERDELEN.get(i - 1), plek.add(0, 0.55, 0), 1.1f);
            level.sendParticles(p, ParticleTypes.END_ROD, true, true,
                    plek.x, plek.y + 0.9, plek.z, 2, 0.25, 0.3, 0.25, 0.01);
            if (SpZij.bij(p.position(), plek, PAK)) {
                pak(p, level, i);
            }
        }
    }

    /** Pakt onderdeel {@code i} (1-based); met het laatste gaat het verhaal verder. */
    static boolean pak(ServerPlayer p, @Nullable ServerLevel level, int i) {
        // Also callable without a level; then only the flag is set and the shown item is removed
        // by later ticks.
        String naam = "onderdeel_" + i;
        // Outside step 2, or for a part already taken, nothing happens and false is returned, so
        // repeat calls are ignored.
        if (ln().stap(p) != 2 || ln().vlag(p, naam)) {
            return false;
        }
        ln().vlag(p, naam, true);
        if (level != null) {
            SpZijEigen.weg(level, p, naam);
        }
        // Counted after setting the flag, so the first pickup gives n = 1: pling pitch 1.2, then
        // 1.4 and 1.6.
        int n = gevonden(p);
        SpZij.geluid(p, SoundEvents.ITEM_PICKUP, 1f, 0.9f);
        SpZij.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f, 1f + n * 0.2f);
        SpZij.titel(p, T + "onderdeel.titel",
                T + "onderdeel." + i, n, ONDERDELEN.size());
        // The part that completes the set, in any order, advances the story from step 2.
        if (n >= ONDERDELEN.size()) {
            SpZij.merk(p, T + "onderdeel.alle");
            ln().verder(p, 2);
        }
        return true;
    }

    /**
     * Counts the taken flags for parts 1 to 3, whatever the order they were found in.
     */
    static int gevonden(ServerPlayer p) {
        int n = 0;
        for (int i = 1; i <= ONDERDELEN.size(); i++) {
            n += ln().vlag(p, "onderdeel_" + i) ? 1 : 0;
        }
        return n;
    }

    /**
     * Same pattern as `bezoek`: `klaar` runs as the cutscene callback, or directly when the
     * cutscene cannot start and none is running.
     */
    static void raket(ServerPlayer p, ServerLevel level) {
        BlockPos anker = SpZij.plek(level, "raket");
        if (anker == null) {
            return; // geen raketplek
        }
        if (!Cutscenes.speel(p, SpZijScenes.RAKET, anker, Rotation.NONE, Boomkoepel::klaar)
                && !Cutscenes.bezig(p)) {
            klaar(p);
        }
    }

    /**
     * Does nothing when the story does not advance from step 3. The helmet, title and sound come
     * only when `eenmalig` reports a first grant.
     */
    static void klaar(ServerPlayer p) {
        if (!ln().verder(p, 3)) {
            return;
        }
        if (SpZij.eenmalig(ln(), p, "luchthelm", new ItemStack(
                ModItems.clothingItem(GuhClothes.SPONSGUH_LUCHTHELM)))) {
            SpZij.titel(p, T + "klaar.titel", T + "klaar.onder");
            SpZij.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
        }
    }

    /**
     * Returns false for other casts or for another player's Sandy, and true whenever it handled
     * the click.
     */
    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        if (w.cast() != Cast.SANDY_GUH || !isOnze(w, p, "sandy")) {
            return false;
        }
        w.getLookControl().setLookAt(p);
        // A closed side story gets only a "later" line, whatever the step.
        if (!SpZij.open(p)) {
            w.zetAnimatie("praat");
            GuhQuests.say(p, w, T + "later");
            return true;
        }
        int stap = ln().stap(p);
        ServerLevel level = p.level();
        switch (stap) {
            case 0 -> bezoek(p, level);
            case 1 -> {
                w.zetAnimatie("karate");
                GuhQuests.say(p, w, T + "klik.karate",
                        ln().teller(p, "karate"), Karate.NODIG);
            }
            case 2 -> {
                w.zetAnimatie("praat");
                GuhQuests.say(p, w, T + "klik.onderdelen", gevonden(p),
                        ONDERDELEN.size());
            }
            case 3 -> {
                w.zetAnimatie("juich");
                GuhQuests.say(p, w, T + "klik.raket");
            }
            default -> {
                w.zetAnimatie(p.getRandom().nextBoolean() ? "lach" : "karate");
                // Rotates through three lines every 40 ticks. Example: game time 85 gives 85 / 40
                // = 2, floorMod(2, 3) = 2, key "na.3".
                GuhQuests.say(p, w, T + "na." + (1 + Math.floorMod(p.level().getGameTime() / 40, 3)));
            }
        }
        return true;
    }

    /** Hoort {@code e} bij speler {@code p} op plek {@code plek}: een eigen wezen
     *  van deze speler (of zonder eigenaar), of een bewoner met die bezetting. */
    static boolean isOnze(Entity e, ServerPlayer p, String plek) {
        // Entities tagged as the player's own are matched by owner, and an owner of null matches
        // everyone. Others match by an occupation value such as "einde2_bikinibodem_sandy@…".
        if (e.entityTags().contains("guhs_einde2_sp_zij_eigen")) {
            UUID eigenaar = Zicht.eigenaar(e);
            return eigenaar == null || eigenaar.equals(p.getUUID());
        }
        return e.getPersistentData()
                .getStringOr("guhs_bezetting", "")
                .startsWith("einde2_bikinibodem_" + plek + "@");
    }

    /** Beperkt de zichtbaarheid van de oude Sandy-bewoner via {@link Zicht#alleenBij}. */
    static void markeer(Entity e, String plek) {
        // Only the Sandy spot of the bikinibodem area is restricted; any other spot is left alone.
        if ("bikinibodem/sandy".equals(plek)) {
            Zicht.alleenBij(e, "sandy_boomkoepel", 2, 99);
        }
    }

    /** Markeert bewoners van de Sandy-plek in de buurt die nog geen zicht-tag hebben. */
    private static void markeerOudeBewoners(ServerLevel level, ServerPlayer p) {
        // Scans 64 blocks around the player for Sandy-spot residents that do not yet have the
        // guhs_ring_zicht tag.
        String voor = "einde2_bikinibodem_" + "sandy" + "@";
        for (Entity e : level.getEntities((Entity) null, p.getBoundingBox().inflate(64),
                e -> !e.entityTags().contains("guhs_ring_zicht")
                        && e.getPersistentData().getStringOr("guhs_bezetting", "")
                        .startsWith(voor))) {
            markeer(e, "bikinibodem/sandy");
        }
    }

    /**
     * Translation key used as the speaker name in voice lines.
     */
    static String naam() {
        return "entity.guhs.sandy_guh";
    }

    /** Valt {@code pos} binnen de doos van {@code zone} (tot drie blokken boven de
     *  bovenhoek)? Zonder doos of oorsprong niet. */
    static boolean inZone(ServerLevel level, String zone, Vec3 pos) {
        // The box runs from the zone's lower corner to one block past its upper corner in x and z,
        // plus three in y. Example: origin (100,64,200), pos (0,0,0), tot (4,0,4) gives x 100 to
        // 105, y 64 to 67, z 200 to 205.
        Plekken.Plek z = Plekken.plek("bikinibodem", zone);
        BlockPos o = SpZij.oorsprong(level);
        if (z == null || z.tot() == null || o == null) {
            return false;
        }
        AABB doos = new AABB(
                Vec3.atLowerCornerOf(o.offset(z.pos())),
                Vec3.atLowerCornerOf(o.offset(z.tot())).add(1, 3, 1));
        return doos.contains(pos);
    }

    /** Midden van de doos van {@code zone} op vloerhoogte; null als die ontbreekt. */
    @Nullable
    static Vec3 zoneMidden(ServerLevel level, String zone) {
        // Example: corner x values 100 and 104 give (100 + 104 + 1) / 2 = 102.5, the middle of the
        // five-block span. Height is the lower corner's y.
        Plekken.Plek z = Plekken.plek("bikinibodem", zone);
        BlockPos o = SpZij.oorsprong(level);
        if (z == null || z.tot() == null || o == null) {
            return null;
        }
        BlockPos a = o.offset(z.pos());
        BlockPos b = o.offset(z.tot());
        return new Vec3((a.getX() + b.getX() + 1) / 2.0, a.getY(),
                (a.getZ() + b.getZ() + 1) / 2.0);
    }

    /** Plek voor Sandy aan de rand van de karate-mat: midden in x, net binnen de
     *  lage z-kant; null als de mat ontbreekt. */
    @Nullable
    static Vec3 matRand(ServerLevel level) {
        // Same x middle as `zoneMidden`; z sits 0.6 inside the mat's lower z corner.
        Plekken.Plek z = Plekken.plek("bikinibodem", "karate_mat");
        BlockPos o = SpZij.oorsprong(level);
        if (z == null || z.tot() == null || o == null) {
            return null;
        }
        BlockPos a = o.offset(z.pos());
        BlockPos b = o.offset(z.tot());
        return new Vec3((a.getX() + b.getX() + 1) / 2.0, a.getY(), a.getZ() + 0.6);
    }

    /** Draai kop en lijf horizontaal naar {@code doel}. */
    static void kijkNaar(Entity e, Vec3 doel) {
        // Uses the convention where yaw 0 faces +z. A target straight along +x gives atan2(-1, 0)
        // = -90 degrees.
        Vec3 d = doel.subtract(e.position());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        e.setYRot(yaw);
        e.setYHeadRot(yaw);
        // Body rotation is set only for SponsguhWezen entities.
        if (e instanceof SponsguhWezen w) {
            w.setYBodyRot(yaw);
        }
    }

    /** Zeepbellen bij de helm, hoogstens elke 40 ticks; de eerste keer met melding en geluid. */
    private static void bellen(ServerPlayer p, ServerLevel level, long nu) {
        // At most once per 40 ticks. A missing entry means this player's first bubbles since the
        // last `vergeet`, which also shows the message and plays the sound.
        Long laatst = BELLEN.get(p.getUUID());
        if (laatst != null && nu - laatst < 40) {
            return;
        }
        BELLEN.put(p.getUUID(), nu);
        level.sendParticles(p, ParticleTypes.BUBBLE_POP, true, false,
                p.getX(), p.getEyeY() + 0.2, p.getZ(), 4, 0.3, 0.25, 0.3, 0.0);
        if (laatst == null) {
            SpZij.balk(p, T + "helm_op"); // alleen de eerste keer
            SpZij.geluid(p, E2SponsguhFeature.BELLEN.get(), 0.6f, 1.4f);
        }
    }

    /** Vergeet de per-speler-toestand. */
    static void vergeet(UUID id) {
        // Drops the round (its counter is already stored) and the bubble time, so the helmet
        // message shows again next time.
        KARATE.remove(id);
        BELLEN.remove(id);
    }

    /**
     * Returns the live running round, or null when none is running.
     */
    @Nullable
    static Karate karate(UUID id) {
        return KARATE.get(id);
    }
}
