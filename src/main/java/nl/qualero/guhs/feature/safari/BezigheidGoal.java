/*
 * Picks a weighted activity for a safari animal whenever it is free and a player or observer is
 * nearby, then carries it out over a tick budget. canUse checks the animal's state and throttle
 * time, then calls begin. begin resolves a forced or rolled Soort, may follow a shared herd
 * target, and dispatches to loop, rust or gedrag, which set nu, duur, doel and an animation. tick
 * counts duur down and advances per-activity phases through fase, vast, pad and padI.
 * canContinueToUse ends the goal once duur runs out, and stop clears state and schedules the next
 * choice through volgende.
 */
package nl.qualero.guhs.feature.safari;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.gedrag.Kijkplekken;
import nl.qualero.guhs.feature.safari.gedrag.SafariDebug;

/**
 * Kiest telkens een bezigheid voor een safaridier: rondscharrelen, een favoriete plek bezoeken,
 * soorteigen gedrag, eten, spelen, rondkijken of rusten.
 */
public final class BezigheidGoal extends Goal {

    /** Wat het dier doet. */
    public enum Soort { SCHARREL, FAVORIET, GEDRAG, EET, SPEEL, KIJK, RUST }

    /** Blijft het dier ter plekke? */
    public static boolean rustig(Soort s) { return s == Soort.RUST || s == Soort.KIJK; }

    /**
     * Gewogen keuze van een bezigheid. {@code boom}: boomdier — minder scharrelen, meer rust.
     */
    public static Soort kies(RandomSource r, boolean favorieten, boolean gedrag, boolean boom) {
        // Uses the weights for an animal outside a viewpoint's sight (inZicht false).
        return kies(r, favorieten, gedrag, boom, false);
    }

    /** {@code inZicht} = het dier staat in het zicht van een kijkplek: vaker gedrag, minder rust. */
    public static Soort kies(RandomSource r, boolean favorieten, boolean gedrag, boolean boom, boolean inZicht) {
        // Example for a ground animal with favourites and behaviours, not in sight:
        // 24+30+30+8+8+10+20 = 130. A roll of 60 leaves 36 after SCHARREL, 6 after FAVORIET, and
        // goes negative on GEDRAG, so GEDRAG is chosen.
        int wScharrel = boom ? 6 : 24;
        int wFav = favorieten ? 30 : 0;
        int wGedrag = gedrag ? (inZicht ? 45 : 30) : 0;
        int wEet = 8;
        int wSpeel = 8;
        int wKijk = 10;
        int wRust = boom ? 24 : (inZicht ? 10 : 20);
        // SCHARREL, EET, SPEEL, KIJK and RUST never weigh zero, so totaal is at least 56 (tree
        // animal with nothing else), and nextInt always gets a positive bound.
        int totaal = wScharrel + wFav + wGedrag + wEet + wSpeel + wKijk + wRust;
        int n = r.nextInt(totaal);
        // Each step subtracts one weight from the roll, and the first bucket that drives it
        // negative wins, so each Soort has probability weight/totaal. A zero weight can never be
        // hit.
        if ((n -= wScharrel) < 0) return Soort.SCHARREL;
        if ((n -= wFav) < 0) return Soort.FAVORIET;
        if ((n -= wGedrag) < 0) return Soort.GEDRAG;
        if ((n -= wEet) < 0) return Soort.EET;
        if ((n -= wSpeel) < 0) return Soort.SPEEL;
        if ((n -= wKijk) < 0) return Soort.KIJK;
        return Soort.RUST;
    }

    /** Show-trucs: animatienaam → duur. */
    public static final Map<String, Integer> SHOW = Map.of(
            "brul", 50, "gaap", 50, "rek", 50,
            "schud", 36, "snuffel", 60, "rondkijk", 70, "huppel", 30,
            "pluk", 70, "schelp", 90,
            "krab", 50);

    /** Groepsdieren lopen samen richting één gedeeld doel i.p.v. ieder zijn eigen richting. */
    private record Kudde(BlockPos doel, long tot, boolean ren) {}
    /**
     * Static and shared by every goal instance. An entry is overwritten by the next leader with
     * the same key and is only followed while its tot lies in the future.
     */
    private static final Map<String, Kudde> KUDDES = new HashMap<>();

    private final SafariDier dier;
    /**
     * Current activity. Null means the goal is idle, and tick then does nothing.
     */
    @Nullable private Soort nu;
    /** Bezigheid die bij de volgende {@code canUse} gekozen wordt. */
    @Nullable private Soort geforceerd;
    /** Gedragsactie die bij een geforceerd GEDRAG uitgevoerd wordt, zie {@link #forceerGedrag}. */
    @Nullable private String geforceerdeActie;
    /**
     * Remaining ticks of the current activity. tick lowers it by one, and the goal continues only
     * while it is above zero, so setting it to zero ends the activity.
     */
    private int duur;
    /** Vroegste speltijd waarop een nieuwe bezigheid gekozen mag worden. */
    private long volgende;
    /**
     * Behaviour chosen in gedrag. It selects the branch in gedragTick and is reset to empty in
     * begin and stop.
     */
    private String actie = "";

    /**
     * 0 while travelling, 1 once the arrival part has started (staying, drinking, sliding back).
     */
    private int fase;
    /** Teller voor mislukte pogingen om een doel te bereiken. */
    private int vast;
    /**
     * Waypoints for glijbaan and tunnel routes. begin clears the list, and padI indexes the next
     * waypoint.
     */
    private final List<BlockPos> pad = new ArrayList<>();
    private int padI;
    /** Het doel waar het dier heen loopt. */
    @Nullable private BlockPos doel;
    /**
     * Speed of the last loop, reused when FAVORIET re-issues a move.
     */
    private double snelheid = 1.0;

    BezigheidGoal(SafariDier dier) {
        this.dier = dier;
        // Claims only movement, so goals using other flags can run at the same time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Nullable public Soort nu() { return nu; }
    public String actie() { return actie; }

    /** Het dier kiest de volgende keer deze bezigheid. */
    public void forceer(Soort s) { this.geforceerd = s; this.volgende = 0L; }

    /** Dwingt precies één gedragsactie af bij de volgende keuze, uitgevoerd via {@link #gedrag}. */
    public void forceerGedrag(String a) {
        // forceer resets volgende to 0 so the next canUse passes the time gate; begin consumes
        // geforceerdeActie only in its GEDRAG branch.
        this.forceer(Soort.GEDRAG);
        this.geforceerdeActie = a;
    }

    /**
     * Ensures tick runs on every game tick, so duur and the modulo timings in tick count in real
     * ticks.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public boolean canUse() {
        ParkData.Soort info = dier.info();
        // No activity while the animal is not geregeld, sleeping, without species data or hangt.
        if (!dier.geregeld || dier.slaapt() || info == null || dier.hangt()) return false;
        if (!(dier.level() instanceof ServerLevel level)) return false;
        // volgende is set by stop (15 to 49 ticks ahead) or by the no-player check below (60
        // ticks).
        if (level.getGameTime() < volgende) return false;
        // Zonder spelers of waarnemers in de buurt hoeft het dier niets te doen.
        if (!SafariDier.ALTIJD_ACTIEF && !level.hasNearbyAlivePlayer(dier.getX(), dier.getY(), dier.getZ(), 48.0)
                && !SafariDebug.waarnemer(level, dier.getX(), dier.getY(), dier.getZ(), 48.0)) {
            volgende = level.getGameTime() + 60L; // pas later weer proberen
            return false;
        }
        // begin returns false only when loop cannot find any path to its target.
        boolean ok = begin(level, info);
        SafariDebug.begon(dier.soort(), nu, ok, actie);
        return ok;
    }

    /**
     * duur is the only end signal for active animals; tick zeroes it to finish early. The second
     * clause keeps a RUST alive while dutTot is set.
     */
    @Override
    public boolean canContinueToUse() {
        // Rust met een lopend dutje gaat door, ook als het dier slaapt.
        return (nu != null && duur > 0 && !dier.slaapt())
                || (nu == Soort.RUST && dier.dutTot > 0 && duur > 0);
    }

    /**
     * Because && binds tighter than ||, stopActie runs when the activity is set and not RUST, or
     * when no nap is pending, so only a RUST with dutTot set keeps its animation.
     */
    @Override
    public void stop() {
        // Een lopend dutje tijdens rust houdt zijn actie.
        if (nu != null && nu != Soort.RUST || dier.dutTot == 0) dier.stopActie();
        nu = null;
        actie = "";
        // FAVORIET, draag, burcht and route walks store a visited spot; it is cleared here so it
        // does not outlive the activity.
        dier.bezoek = null;
        dier.getNavigation().stop();
        // nextInt(35) gives 0 to 34, so the next choice comes 15 to 49 ticks later.
        volgende = dier.level().getGameTime() + 15L + dier.getRandom().nextInt(35);
    }

    private boolean begin(ServerLevel level, ParkData.Soort info) {
        RandomSource r = dier.getRandom();
        // Favorieten alleen in het echte park, of als dieren altijd actief zijn.
        List<Kijkplekken.Favoriet> favs = Safari.echt(level) || SafariDier.ALTIJD_ACTIEF
                ? favorieten(level) : List.of();
        // Alle acties behalve "rust".
        List<String> acties = info.acties().stream().filter(n -> !n.equals("rust")).toList();
        // In het zicht van een kijkplek.
        boolean inZicht = Safari.echt(level)
                && Kijkplekken.get().inZicht(dier.getX(), dier.getY(), dier.getZ());
        // Een geforceerde bezigheid gaat voor de kansrol.
        Soort s = geforceerd != null ? geforceerd
                : kies(r, !favs.isEmpty(), !acties.isEmpty(), info.heeft("boom"), inZicht);
        // A forced choice is used once, even when the fallback below replaces it.
        geforceerd = null;
        // Kan de keuze hier niet, dan scharrelen of rusten.
        if (s == Soort.FAVORIET && favs.isEmpty()) s = Soort.SCHARREL;
        else if (s == Soort.GEDRAG && acties.isEmpty()) s = Soort.RUST;

        // Groepsdieren lopen mee richting het doel van hun kudde.
        if (info.heeft("kudde") && s != Soort.FAVORIET) {
            Kudde k = KUDDES.get(kuddeSleutel(level));
            // Follows the herd only while the shared target is fresh and more than 3 blocks away
            // (distSqr above 9); closer animals choose their own activity.
            if (k != null && k.tot() > level.getGameTime() && k.doel().distSqr(dier.blockPosition()) > 9.0) {
                // rond spreads each member's destination within 3 blocks of the shared target. A
                // target published by kudde_ren makes followers run at 1.7 with the ren animation.
                return loop(level, Soort.SCHARREL, rond(level, k.doel(), 3), k.ren() ? 1.7 : 1.0, k.ren() ? "ren" : "", 260);
            }
        }

        // Per-activity state is reset before dispatch, so a new route or phase never continues
        // from the previous activity.
        this.nu = s;
        this.actie = "";
        fase = 0;
        vast = 0;
        pad.clear();

        switch (s) {
            case SCHARREL -> {
                BlockPos d = dier.kiesDoel(level);
                // Without a wander target the animal rests for 100 ticks.
                if (d == null) return rust(info, 100);
                // The herd member that picks a wander target publishes it for 200 ticks; the
                // others follow it through the branch above.
                if (info.heeft("kudde")) KUDDES.put(kuddeSleutel(level), new Kudde(d, level.getGameTime() + 200L, false));
                return loop(level, Soort.SCHARREL, d, 1.0, "", 300);
            }
            case FAVORIET -> {
                Kijkplekken.Favoriet f = favs.get(r.nextInt(favs.size()));
                // The spread is at least 1 block, even for favourites with radius 0.
                BlockPos d = rond(level, f.pos(), Math.max(1, f.straal()));
                dier.bezoek = f.pos();
                // The spot and a radius three blocks larger than the favourite's are stored on the
                // animal; stop clears them.
                dier.bezoekStraal = f.straal() + 3;
                fase = 0; // eerst erheen lopen
                // The 900-tick budget covers the walk; tick replaces it with a stay time on
                // arrival.
                return loop(level, Soort.FAVORIET, d, 1.0, "", 900);
            }
            case GEDRAG -> {
                if (geforceerdeActie != null) {
                    String a = geforceerdeActie;
                    geforceerdeActie = null;
                    return gedrag(level, info, a);
                }
                // Voorkeur voor eigen gedrag boven losse animaties (2 op 3).
                List<String> eigen = acties.stream().filter(x -> !x.startsWith("anim:")).toList();
                // Own behaviours are always chosen when no anim: entries exist, otherwise with
                // chance 2 in 3. For [spuit, anim:brul, anim:gaap], spuit gets 2/3 plus 1/9 from
                // the fallback pick over all three.
                boolean kiesEigen = !eigen.isEmpty() && (eigen.size() == acties.size() || r.nextInt(3) > 0);
                return gedrag(level, info, kiesEigen ? eigen.get(r.nextInt(eigen.size())) : acties.get(r.nextInt(acties.size())));
            }
            case EET -> {
                dier.getNavigation().stop();
                // Eats for 80 to 179 ticks.
                duur = 80 + r.nextInt(100);
                dier.zetActie("eet", duur);
                return true;
            }
            case SPEEL -> {
                dier.getNavigation().stop();
                duur = 40;
                // Species without a blij animation play eet instead.
                dier.zetActie(heeft(info, "blij") ? "blij" : "eet", duur);
                if (dier.onGround()) dier.getJumpControl().jump();
                return true;
            }
            case KIJK -> {
                dier.getNavigation().stop();
                duur = 100 + r.nextInt(120);
                // Plays the first key of idleMix, if there is one, for the whole look-around.
                if (!info.idleMix().isEmpty()) dier.zetActie(info.idleMix().keySet().iterator().next(), duur);
                return true;
            }
            // RUST and any unmatched Soort rest for 160 to 379 ticks.
            default -> { return rust(info, 160 + r.nextInt(220)); }
        }
    }

    /** Stilstaan en rusten; soms een dutje als het buiten niet donker is. */
    private boolean rust(ParkData.Soort info, int ticks) {
        // nu becomes RUST even when rest serves as a fallback for another activity, so tick does
        // nothing further.
        this.nu = Soort.RUST;
        dier.getNavigation().stop();
        duur = ticks;
        // The rest animation plays only for species that have it; the nap below does not depend on
        // it.
        if (heeft(info, "rust")) dier.zetActie("rust", duur);
        // One chance in seven for a nap when it is not dark outside. dutTot equals duur, so the
        // nap lasts the whole rest.
        if (dier.getRandom().nextInt(7) == 0 && !dier.level().isDarkOutside()) {
            dier.dutTot = duur;
        }
        return true;
    }

    private boolean loop(ServerLevel level, Soort s, @Nullable BlockPos d, double speed, String anim, int max) {
        // A missing target, e.g. from kiesDoel, ver or dichtste, turns into a 100-tick rest.
        if (d == null) return rust(dier.info(), 100);
        this.nu = s;
        this.doel = d;
        this.snelheid = speed;
        duur = max;
        // The animation runs only if the species has it, for the full budget.
        if (!anim.isEmpty() && heeft(dier.info(), anim)) dier.zetActie(anim, max);
        // Grote dieren: loop naar een vrije plek in de buurt van het doel.
        if (dier.groot() && !dier.ruimte(level, d)) {
            BlockPos r = ruim(level, d);
            if (r != null) { d = r; this.doel = d; }
        }
        // moveTo returns false when navigation finds no path.
        if (!dier.getNavigation().moveTo(d.getX() + 0.5, d.getY(), d.getZ() + 0.5, speed)) {
            // A favourite counts as started anyway; tick retries up to three times toward the spot
            // itself.
            if (s == Soort.FAVORIET) return true;
            // Geen pad: grote dieren proberen een vrije plek ernaast.
            BlockPos r = dier.groot() ? ruim(level, d) : null;
            // The fallback spot is tried only when it differs from the spot that just failed.
            if (r != null && !r.equals(d)
                    && dier.getNavigation().moveTo(r.getX() + 0.5, r.getY(), r.getZ() + 0.5, speed)) {
                this.doel = r;
                return true;
            }
            // Returning false makes canUse fail, so the goal is retried on a later tick.
            return false;
        }
        return true;
    }

    /** Dichtstbijzijnde plek binnen 4 blokken met grond en genoeg ruimte voor het dier. */
    @Nullable
    private BlockPos ruim(ServerLevel level, BlockPos d) {
        // Scans a 9×9 square but skips cells with dx²+dz² over 16, i.e. a disc of radius 4. It
        // also skips cells not closer than the best found so far; once (1,0) at distance 1 is
        // accepted, only (0,0) can still replace it.
        BlockPos beste = null;
        double besteAfstand = Double.MAX_VALUE;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                double a = dx * dx + dz * dz;
                if (a >= besteAfstand || a > 16) continue;
                BlockPos g = SafariDier.binnenGrond(level, d.getX() + dx, d.getZ() + dz, d.getY(), false, false);
                // A candidate needs ground within 3 blocks of the target's height and room for the
                // animal.
                if (g != null && Math.abs(g.getY() - d.getY()) <= 3 && dier.ruimte(level, g)) { beste = g; besteAfstand = a; }
            }
        }
        return beste;
    }

    private boolean gedrag(ServerLevel level, ParkData.Soort info, String a) {
        RandomSource r = dier.getRandom();
        this.nu = Soort.GEDRAG;
        this.actie = a;

        // anim: actions play in place. A SHOW entry fixes the length, e.g. anim:schud lasts 36
        // ticks and calls roep with chance 2 in 3; other names last 60 to 159 ticks without a
        // call.
        if (a.startsWith("anim:")) {
            String anim = a.substring("anim:".length());
            dier.getNavigation().stop();
            Integer lengte = SHOW.get(anim);
            duur = lengte != null ? lengte : 60 + r.nextInt(100);
            dier.zetActie(anim, duur);
            if (lengte != null && r.nextInt(3) > 0) dier.roep();
            return true;
        }

        switch (a) {
            case "spuit" -> {
                dier.getNavigation().stop();
                duur = 40;
                if (heeft(info, "spuit")) dier.zetActie("spuit", duur);
                return true;
            }
            // Publishes a far target for 160 ticks with ren set, so herd members run along. A null
            // target still reaches loop, which rests.
            case "kudde_ren" -> {
                BlockPos d = ver(level);
                if (d != null) KUDDES.put(kuddeSleutel(level), new Kudde(d, level.getGameTime() + 160L, true));
                return loop(level, Soort.GEDRAG, d, 1.7, "ren", 220);
            }
            case "spring" -> {
                // Het springen gebeurt tijdens het lopen (zie gedragTick).
                return loop(level, Soort.GEDRAG, dier.kiesDoel(level), 1.2, "", 200);
            }
            case "buikglij" -> {
                // Belly sliding needs ice or snow under the animal; otherwise it rests for 120
                // ticks.
                if (!opIjs(level, dier.blockPosition())) return rust(info, 120);
                dier.getNavigation().stop();
                dier.setYRot(r.nextFloat() * 360.0F); // in willekeurige richting
                duur = 60 + r.nextInt(40);
                dier.zetActie("buikglij", duur);
                return true;
            }
            case "glijbaan" -> {
                List<BlockPos> p = bereikbaar(level, Kijkplekken.get().punten("glijbaan"));
                // With fewer than two reachable slide points it slides in place instead, which may
                // itself fall back to rest.
                if (p.size() < 2) return gedrag(level, info, "buikglij");
                pad.addAll(p);
                padI = 0;
                fase = 0;
                // Walks to the first waypoint; gedragTick follows the route and then slides back
                // to the start.
                return pad(level, 1.0, "", 600, pad.get(pad.size() - 1));
            }
            case "zwem" -> {
                BlockPos d = waterDoel(level);
                // When the species has a draag animation, it is played while swimming with chance
                // 1 in 2.
                String met = heeft(info, "draag") && r.nextBoolean() ? "draag" : "";
                return loop(level, Soort.GEDRAG, d, 1.0, met, 300);
            }
            case "drink" -> {
                BlockPos d = oever(level);
                fase = 0; // dan drinken
                return loop(level, Soort.GEDRAG, d, 1.0, "", 400);
            }
            case "draag" -> {
                BlockPos d = dichtste(level, "beverdam");
                // Without a reachable dam it carries to a random wander target with a 300-tick
                // budget.
                if (d == null) return loop(level, Soort.GEDRAG, dier.kiesDoel(level), 1.0, "draag", 300);
                dier.bezoek = d;
                dier.bezoekStraal = 4;
                return loop(level, Soort.GEDRAG, d, 1.0, "draag", 500);
            }
            case "burcht" -> {
                BlockPos d = dichtste(level, "beverburcht");
                // Without a reachable burrow it swims instead.
                if (d == null) return gedrag(level, info, "zwem");
                dier.bezoek = d;
                dier.bezoekStraal = 4;
                fase = 0;
                return loop(level, Soort.GEDRAG, d, 1.0, "", 700);
            }
            case "tunnel" -> {
                List<BlockPos> p = bereikbaar(level, Kijkplekken.get().punten("dassentunnel"));
                if (p.size() < 2) return rust(info, 200);
                // Begin aan de dichtstbijzijnde kant, dóór naar de andere.
                BlockPos eerst = p.get(0), laatst = p.get(p.size() - 1);
                // When the last point is nearer, the route is walked in reverse. For example, an
                // animal at distSqr 4 from the last point and 100 from the first goes from last to
                // first.
                if (dier.blockPosition().distSqr(laatst) < dier.blockPosition().distSqr(eerst)) {
                    p = new ArrayList<>(p);
                    Collections.reverse(p);
                }
                pad.addAll(p);
                padI = 0;
                fase = 0;
                return pad(level, 1.0, "", 700, pad.get(pad.size() - 1));
            }
            // Unknown action names rest for 200 ticks.
            default -> { return rust(info, 200); }
        }
    }

    private boolean pad(ServerLevel level, double speed, String anim, int max, BlockPos eind) {
        dier.bezoek = eind;
        dier.bezoekStraal = 4;
        // bezoekStraal grows to cover the whole route: for each point, ceil(distance to end)+2,
        // with 4 as the minimum. A point 10 blocks from the end gives 12.
        for (BlockPos p : pad) dier.bezoekStraal = Math.max(dier.bezoekStraal, (int) Math.ceil(Math.sqrt(p.distSqr(eind))) + 2);
        return loop(level, Soort.GEDRAG, pad.get(0), speed, anim, max);
    }

    @Override
    public void tick() {
        // Nothing to do while no activity is running.
        if (!(dier.level() instanceof ServerLevel level) || nu == null) return;
        // The countdown happens before the phase logic, which may overwrite duur with a new stay
        // time.
        duur--;
        // Navigation state is read once per tick; FAVORIET overrides it after re-issuing a move.
        boolean klaar = dier.getNavigation().isDone();

        switch (nu) {
            case SCHARREL -> {
                // Doel bereikt: klaar met scharrelen.
                if (klaar) duur = Math.min(duur, 0);
            }
            case FAVORIET -> {
                // Vastgelopen voor de plek: tot drie keer opnieuw naar de plek zelf lopen.
                if (fase == 0 && klaar && !dichtbij(doel, 2.5) && dier.bezoek != null && ++vast <= 3) {
                    // vast only counts when the earlier conditions hold, because &&
                    // short-circuits. After three retries the arrival test below accepts wherever
                    // the animal stopped.
                    BlockPos f = dier.bezoek;
                    doel = f;
                    dier.getNavigation().moveTo(f.getX() + 0.5, f.getY(), f.getZ() + 0.5, snelheid);
                    klaar = false;
                }
                // Arrival replaces the remaining budget with a stay of 200 to 499 ticks.
                if (fase == 0 && (klaar || dichtbij(doel, 2.5))) { fase = 1; duur = 200 + dier.getRandom().nextInt(300); }
                // During the stay, every 80 ticks while no animation runs, it plays eet, the first
                // idle animation or blij for 50 ticks, if the species has it.
                if (fase == 1 && dier.tickCount % 80 == 0 && dier.actie().isEmpty()) {
                    ParkData.Soort info = dier.info();
                    String a = dier.getRandom().nextBoolean() ? "eet"
                            : !info.idleMix().isEmpty() ? info.idleMix().keySet().iterator().next() : "blij";
                    if (heeft(info, a)) dier.zetActie(a, 50);
                }
            }
            case GEDRAG -> gedragTick(level, klaar);
            default -> { }
        }

    }

    private void gedragTick(ServerLevel level, boolean klaar) {
        // Actions without a case, such as anim: ones, simply run until duur reaches zero.
        switch (actie) {
            case "spuit" -> {
                // Waterstraal bij de kop.
                if (duur % 4 == 0 && duur < 32) {
                    // The head position lies 0.6 body widths ahead along the look direction and
                    // 0.4 above the bounding box.
                    Vec3 kop = dier.position().add(dier.getLookAngle().scale(dier.getBbWidth() * 0.6))
                            .add(0, dier.getBbHeight() + 0.4, 0);
                    level.sendParticles(ParticleTypes.SPLASH, kop.x, kop.y, kop.z, 8, 0.4, 0.3, 0.4, 0.2);
                    level.sendParticles(ParticleTypes.FALLING_WATER, kop.x, kop.y + 0.6, kop.z, 4, 0.5, 0.2, 0.5, 0.0);
                }
            }
            case "spring" -> {
                // Springen tijdens het lopen.
                if (!klaar && dier.onGround() && dier.tickCount % 12 == 0) dier.getJumpControl().jump();
                if (klaar) duur = 0;
            }
            case "buikglij" -> glij(level);
            case "glijbaan" -> { // eerst het pad af, dan terugglijden naar het begin
                // In phase 0 it follows the waypoints. After the last one it slides back to the
                // first point at speed 2.0 with a 120-tick slide animation.
                if (fase == 0) {
                    if (volgPad(level, 1.0)) {
                        fase = 1;
                        dier.zetActie("buikglij", 120);
                        doel = pad.get(0);
                        dier.getNavigation().moveTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5, 2.0);
                    }
                } else {
                    if (dier.isInWater() && dier.tickCount % 6 == 0) {
                        level.sendParticles(ParticleTypes.SPLASH, dier.getX(), dier.getY() + 0.3, dier.getZ(), 6, 0.3, 0.1, 0.3, 0.1);
                    }
                    // The slide ends when navigation stops or the animal is within 1.5 blocks of
                    // the start.
                    if (dier.getNavigation().isDone() || dichtbij(doel, 1.5)) {
                        dier.stopActie();
                        duur = 0;
                    }
                }
            }
            case "tunnel" -> {
                // After reaching the far end it stays in the tunnel for 200 to 449 ticks with
                // navigation stopped.
                if (fase == 0 && volgPad(level, 1.0)) {
                    fase = 1;
                    duur = 200 + dier.getRandom().nextInt(250); // dan even in de tunnel blijven
                    dier.getNavigation().stop();
                }
            }
            case "drink" -> {
                // Reaching the shore replaces the budget with 80 ticks of eet, used as drinking.
                if (fase == 0 && klaar) { fase = 1; duur = 80; dier.zetActie("eet", 80); }
            }
            case "burcht" -> {
                // The burrow visit lasts 200 to 399 ticks after arrival.
                if (fase == 0 && (klaar || dichtbij(doel, 2.0))) {
                    fase = 1;
                    duur = 200 + dier.getRandom().nextInt(200);
                    dier.getNavigation().stop();
                }
            }
            case "draag" -> {
                // On arrival the carry animation is dropped and a 40-tick eet plays; the budget is
                // capped at 40.
                if (fase == 0 && klaar) {
                    fase = 1;
                    dier.stopActie();
                    dier.zetActie("eet", 40);
                    duur = Math.min(duur, 40);
                }
            }
            case "zwem", "kudde_ren" -> {
                // Swimming and herd runs end as soon as navigation finishes.
                if (klaar) duur = 0;
            }
            default -> { }
        }
    }

    /** Loopt een padreeks af; true zodra het eindpunt bereikt is. Lang vast = teleport naar het volgende punt. */
    private boolean volgPad(ServerLevel level, double speed) {
        // An index past the end means the route is done.
        if (padI >= pad.size()) return true;
        BlockPos p = pad.get(padI);
        // Within 1.4 blocks (plus width margin) the next waypoint becomes the target and the stall
        // counter resets.
        if (dichtbij(p, 1.4)) {
            padI++;
            vast = 0;
            if (padI >= pad.size()) return true;
            p = pad.get(padI);
            dier.getNavigation().moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, speed);
        } else if (dier.getNavigation().isDone()) {
            // Each tick with finished navigation but no arrival counts as stalled; the 31st such
            // tick teleports the animal onto the waypoint.
            if (++vast > 30) {
                dier.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                vast = 0;
            } else {
                dier.getNavigation().moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, speed);
            }
        }
        return false;
    }

    /** Glijdt recht vooruit zolang er geen muur, zonegrens of thuisgrens voor ligt; anders draaien. */
    private void glij(ServerLevel level) {
        // Horizontal unit vector of the current yaw (pitch 0).
        Vec3 kijk = Vec3.directionFromRotation(0, dier.getYRot());
        // The block 0.9 blocks ahead is tested for collision, zone and home bounds.
        BlockPos voor = BlockPos.containing(dier.position().add(kijk.scale(0.9)));
        boolean muur = !level.getBlockState(voor).getCollisionShape(level, voor).isEmpty();
        // Zone limits apply only in the real park and only to animals with a zone.
        boolean binnen = dier.zoneIdx() < 0 || !Safari.echt(level)
                || ParkData.get().zone(voor.getX(), voor.getZ()) == dier.zoneIdx();
        // Horizontal distance of the block ahead from home, compared with the home radius.
        boolean buitenThuis = Math.hypot(voor.getX() - dier.thuis().getX(), voor.getZ() - dier.thuis().getZ())
                > dier.straalThuis();
        if (muur || !binnen || buitenThuis) {
            // Turns by 120 to 239 degrees and skips movement this tick.
            dier.setYRot(dier.getYRot() + 120 + dier.getRandom().nextInt(120));
            return;
        }
        Vec3 v = dier.getDeltaMovement();
        // Horizontal speed is set to 0.3 along the facing every tick; vertical speed is kept so
        // gravity still works.
        dier.setDeltaMovement(kijk.x * 0.3, v.y, kijk.z * 0.3);
        if (dier.isInWater() && dier.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, dier.getX(), dier.getY() + 0.3, dier.getZ(), 6, 0.3, 0.1, 0.3, 0.1);
        } else if (dier.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, dier.getX(), dier.getY() + 0.1, dier.getZ(), 2, 0.2, 0.05, 0.2, 0.01);
        }
    }

    /** Favoriete plekken voor deze soort binnen bereik en zone van dit dier. */
    private List<Kijkplekken.Favoriet> favorieten(ServerLevel level) {
        List<Kijkplekken.Favoriet> uit = new ArrayList<>();
        String soort = dier.soort();
        BlockPos thuis = dier.thuis();
        // Reach is measured horizontally from home, not from the animal: the home radius plus 20
        // blocks.
        int reik = dier.straalThuis() + 20;
        for (Kijkplekken.Kijkplek k : Kijkplekken.get().kijkplekken) {
            for (Kijkplekken.Favoriet f : k.favorieten()) {
                if (!f.voor(soort)) continue;
                double d = Math.hypot(f.pos().getX() - thuis.getX(), f.pos().getZ() - thuis.getZ());
                if (d > reik) continue;
                // The zone filter applies only in the real park and to animals with a zone.
                if (dier.zoneIdx() >= 0 && Safari.echt(level)
                        && ParkData.get().zone(f.pos().getX(), f.pos().getZ()) != dier.zoneIdx()) continue;
                uit.add(f);
            }
        }
        return uit;
    }

    /** Punten op bereik van dit dier, ALLEMAAL — of leeg als er ook maar één te ver weg is. */
    private List<BlockPos> bereikbaar(ServerLevel level, List<BlockPos> punten) {
        List<BlockPos> uit = new ArrayList<>();
        if (punten.isEmpty()) return uit;
        BlockPos thuis = dier.thuis();
        for (BlockPos p : punten) {
            // All or nothing: with straalThuis 4, one point 45 blocks from home exceeds 44 and
            // empties the list, so glijbaan slides in place and tunnel rests.
            if (Math.hypot(p.getX() - thuis.getX(), p.getZ() - thuis.getZ()) > dier.straalThuis() + 40) return List.of();
            if (dier.zoneIdx() >= 0 && Safari.echt(level) && ParkData.get().zone(p.getX(), p.getZ()) != dier.zoneIdx()) return List.of();
            uit.add(p);
        }
        return uit;
    }

    /** Dichtstbijzijnde punt met deze naam, op bereik en in de zone van dit dier. */
    @Nullable
    private BlockPos dichtste(ServerLevel level, String naam) {
        BlockPos beste = null;
        double b = Double.MAX_VALUE;
        for (BlockPos p : Kijkplekken.get().punten(naam)) {
            // Compares squared distances to home; the square root is only needed for the reach
            // check. Returns null when no point qualifies.
            double d = p.distSqr(dier.thuis());
            if (d < b && Math.sqrt(d) <= dier.straalThuis() + 40
                    && (dier.zoneIdx() < 0 || !Safari.echt(level)
                        || ParkData.get().zone(p.getX(), p.getZ()) == dier.zoneIdx())) {
                b = d;
                beste = p;
            }
        }
        return beste;
    }

    /** Willekeurige staanplek rond een punt; lukt dat niet, dan het punt zelf. */
    @Nullable
    private BlockPos rond(ServerLevel level, BlockPos p, int r) {
        RandomSource rnd = dier.getRandom();
        for (int i = 0; i < 6; i++) {
            // Offsets are uniform in [-r, r]; for r = 3, nextInt(7) gives 0 to 6, minus 3.
            int x = p.getX() + rnd.nextInt(2 * r + 1) - r;
            int z = p.getZ() + rnd.nextInt(2 * r + 1) - r;
            BlockPos q = dier.magStaan(level, x, z);
            // Up to six random spots are tried, each within 3 blocks of the point's height; then
            // the point's own column, and otherwise the point unchanged.
            if (q != null && Math.abs(q.getY() - p.getY()) <= 3) return q;
        }
        BlockPos q = dier.magStaan(level, p.getX(), p.getZ());
        return q != null && Math.abs(q.getY() - p.getY()) <= 3 ? q : p;
    }

    /** Een ver bestemmingspunt: van zes willekeurige de verste. */
    @Nullable
    private BlockPos ver(ServerLevel level) {
        BlockPos beste = null;
        double b = -1;
        // Samples six wander targets and keeps the one farthest from the animal; the result is
        // null only if all six are null.
        for (int i = 0; i < 6; i++) {
            BlockPos d = dier.kiesDoel(level);
            if (d != null && d.distSqr(dier.blockPosition()) > b) {
                b = d.distSqr(dier.blockPosition());
                beste = d;
            }
        }
        return beste;
    }

    @Nullable
    private BlockPos waterDoel(ServerLevel level) {
        RandomSource r = dier.getRandom();
        BlockPos thuis = dier.thuis();
        int s = dier.straalThuis();
        for (int i = 0; i < 12; i++) {
            double hoek = r.nextDouble() * (float) (Math.PI * 2);
            // The square root of a uniform number spreads samples evenly over the disc's area
            // instead of bunching them near home.
            double d = Math.sqrt(r.nextDouble()) * s;
            int x = thuis.getX() + (int) Math.round(Math.cos(hoek) * d);
            int z = thuis.getZ() + (int) Math.round(Math.sin(hoek) * d);
            BlockPos p = dier.grond(level, x, z);
            // Water counts when fluid is at the ground spot or directly below it. After 12 misses
            // it falls back to a wander target.
            if ((!level.getFluidState(p.below()).isEmpty() || !level.getFluidState(p).isEmpty())
                    && (dier.zoneIdx() < 0 || !Safari.echt(level)
                        || ParkData.get().zone(x, z) == dier.zoneIdx())) {
                return p;
            }
        }
        return dier.kiesDoel(level);
    }

    @Nullable
    private BlockPos oever(ServerLevel level) {
        RandomSource r = dier.getRandom();
        BlockPos thuis = dier.thuis();
        int s = dier.straalThuis();
        // Looks for a standable spot not over fluid with fluid beside it, i.e. a shore; 16 tries,
        // then a wander target.
        for (int i = 0; i < 16; i++) {
            double hoek = r.nextDouble() * (float) (Math.PI * 2);
            double d = Math.sqrt(r.nextDouble()) * s;
            int x = thuis.getX() + (int) Math.round(Math.cos(hoek) * d);
            int z = thuis.getZ() + (int) Math.round(Math.sin(hoek) * d);
            BlockPos p = dier.magStaan(level, x, z);
            if (p == null || !level.getFluidState(p.below()).isEmpty()) continue;
            for (BlockPos n : new BlockPos[]{p.north(), p.south(), p.east(), p.west()}) {
                if (!level.getFluidState(n.below()).isEmpty() || !level.getFluidState(n).isEmpty()) return p;
            }
        }
        return dier.kiesDoel(level);
    }

    private static boolean opIjs(ServerLevel level, BlockPos p) {
        BlockState onder = level.getBlockState(p.below());
        BlockState hier = level.getBlockState(p);
        // True on ice or snow-tagged ground, a snow block, or a snow layer at the feet.
        return onder.is(BlockTags.ICE) || onder.is(BlockTags.SNOW)
                || onder.is(Blocks.SNOW_BLOCK) || hier.is(Blocks.SNOW);
    }

    private boolean dichtbij(@Nullable BlockPos p, double r) {
        // Brede dieren krijgen wat extra marge.
        double rr = r + Math.max(0.0F, dier.getBbWidth() - 1.0F) * 0.5;
        return p != null && dier.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5) < rr * rr + 1.0;
    }

    /** Kudde = dimensie + plek + thuis. */
    private String kuddeSleutel(ServerLevel level) {
        // Animals in the same dimension, plek and home share one herd target; asLong packs the
        // home position into one number.
        return level.dimension().identifier() + "#" + dier.plek() + "#" + dier.thuis().asLong();
    }

    /**
     * Missing species data means no animation.
     */
    private static boolean heeft(@Nullable ParkData.Soort info, String anim) {
        return info != null && info.animaties().contains(anim);
    }
}
