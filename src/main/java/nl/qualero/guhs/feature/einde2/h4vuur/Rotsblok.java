/*
 * Runs a stealth stage for each player. regie decides whether to ride the gondola down, begin the
 * sneak run or show a one-time plan line. start spawns two guards that patrol mirrored lines
 * across a square and stores them in SLUIPEN under the player's UUID. tick then moves the guards,
 * checks whether the player is seen, and ends the run when the player reaches the cell or leaves
 * the prison. Being spotted only pushes the player back and the run goes on. gelukt and leaving
 * both go through stop, which removes the entry and discards the guards.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * Kokend Rotsblok: met de gondel naar beneden, langs patrouillerende wachten
 * naar de cel sluipen en daarna ontsnappen.
 */
public final class Rotsblok {
    /** Zichtafstand van een wacht. */
    public static final double ZIET = 7.0;
    /** Voelt-radius: rondom, zonder zichtlijn. */
    public static final double VOELT = 2.2;
    /** Zichtafstand als de speler sluipt. */
    public static final double SLUIP_ZIET = 3.2;
    /** Patrouilletempo per tick. */
    private static final double TEMPO = 0.07;

    /** Een wacht die heen en weer loopt tussen a en b. */
    private static final class Wacht {
        final GuhNpcEntity npc;
        final Vec3 a;
        final Vec3 b;
        /**
         * True means the guard walks toward b, false toward a; tick flips it once the guard is
         * within 0.2 blocks of its target.
         */
        boolean heen = true;

        Wacht(GuhNpcEntity npc, Vec3 a, Vec3 b) {
            this.npc = npc;
            this.a = a;
            this.b = b;
        }

        /** Huidige looprichting, horizontaal. */
        Vec3 richting() {
            // The height difference is dropped so that the facing test in ziet only compares
            // horizontal directions; a guard standing exactly on its target gives the zero vector,
            // which fails that test.
            Vec3 d = (heen ? b : a).subtract(npc.position());
            return new Vec3(d.x, 0.0, d.z).normalize();
        }
    }

    /**
     * A key's presence is what actief reports, so an empty list (no guard could spawn) still
     * counts as a running run until stop removes it.
     */
    private static final Map<UUID, List<Wacht>> SLUIPEN = new ConcurrentHashMap<>();

    private Rotsblok() {}

    /** Of deze speler midden in een sluiprun tegen de wachters zit. */
    public static boolean actief(ServerPlayer p) {
        return SLUIPEN.containsKey(p.getUUID());
    }

    /** Regie: gondel → binnen, gevangenis in → sluipen. */
    static void regie(ServerPlayer p) {
        // The gondola check comes first; the gevangenis branch also needs the binnen flag, which
        // only the delayed callback in gondel sets.
        if (Plek.bij(p, "gondel_boven", 2.5)) {
            gondel(p);
        } else if (E2H4Vuur.VUUR.vlag(p, "binnen") && Plek.in(p, "gevangenis")) {
            start(p);
        } else if (Plek.in(p, "bovenstation") && E2H4Vuur.VUUR.eenmalig(p, "rotsblok_plan")) {
            E2H4Vuur.zeg(p, "rotsblok.plan");
        }
    }

    /** De gondel naar beneden. */
    private static void gondel(ServerPlayer p) {
        Vec3 onder = Plek.staan(p, "gondel_onder");
        ServerLevel g = Plek.guheinde(p);
        if (onder == null || g == null) {
            return;
        }
        Schijn.geluid(p, SoundEvents.CHAIN_PLACE, p.blockPosition(), 1.0f, 0.6f);
        E2H4Vuur.balk(p, "rotsblok.gondel");
        // The teleport, the binnen flag and the texts are deferred through Later.plan and use the
        // player handed to the callback; the cell hint is a second deferral nested inside the
        // first.
        Later.plan(p, 30, q -> {
            Plek.breng(q, g, onder, 90.0f);
            E2H4Vuur.VUUR.vlag(q, "binnen", true);
            VerhaalSync.sync(q);
            E2H4Vuur.zeg(q, "rotsblok.binnen");
            E2H4Vuur.titel(q, "rotsblok.titel", "rotsblok.sub");
            // Na een korte pauze een kijkhint naar de cel.
            BlockPos cel = Plek.blok(q, "cel_suki");
            if (cel != null) {
                Later.plan(q, 50, r -> StapHint.speelKijk(r, H4Hints.kijkSuki, cel, null));
            }
        });
    }

    /** Zet twee wachten neer met hun heen-en-weer-route. */
    static void start(ServerPlayer p) {
        // regie calls start again while the player stays in the prison, so without this check
        // every call would spawn two more guards.
        if (actief(p)) {
            return;
        }
        Vec3 plein = Plek.midden(p, "gevangenis_plein");
        if (plein == null) {
            return;
        }
        List<Wacht> wachten = new ArrayList<>();
        double y = plein.y;
        // Example with plein at (10, 64, 20): the guards patrol z = 17.5 and z = 22.5 from x = 6
        // to x = 14. The first starts at (6, 17.5), facing -90, and heads to b; the second starts
        // at (14, 22.5), facing 90, and heads to a, so they cross in opposite directions.
        for (double dz : new double[]{-2.5, 2.5}) {
            Vec3 a = new Vec3(plein.x - 4.0, y, plein.z + dz);
            Vec3 b = new Vec3(plein.x + 4.0, y, plein.z + dz);
            GuhNpcEntity npc = E2H4Vuur.npc(p, GuhNpcEntity.Kind.VUURNATIE_MIKA,
                    dz < 0 ? a : b, dz < 0 ? -90.0f : 90.0f);
            if (npc != null) {
                // Gravity is off; tick sets y to the target's y on every step.
                npc.setNoGravity(true);
                Wacht w = new Wacht(npc, a, b);
                w.heen = dz < 0;          // de twee lopen tegenover elkaar
                wachten.add(w);
            }
        }
        SLUIPEN.put(p.getUUID(), wachten);
        E2H4Vuur.balk(p, "rotsblok.sluip");
    }

    /** Per tick: lopen, kijken en terugduwen als je opvalt. */
    static void tick(ServerPlayer p) {
        List<Wacht> wachten = SLUIPEN.get(p.getUUID());
        if (wachten == null) {
            return;
        }
        // Leaving the prison or the start of any cutscene ends the run and discards the guards.
        if (!Plek.in(p, "gevangenis") || Cutscenes.bezig(p)) {
            stop(p);
            return;
        }
        for (Wacht w : wachten) {
            if (w.npc.isRemoved()) {
                continue;
            }
            Vec3 doel = w.heen ? w.b : w.a;
            Vec3 d = doel.subtract(w.npc.position());
            // On the turning tick the guard does not move. At TEMPO 0.07 an 8-block leg takes
            // about 115 ticks.
            if (d.horizontalDistance() < 0.2) {
                w.heen = !w.heen;          // keren
            } else {
                Vec3 stap = d.normalize().scale(TEMPO);
                float yaw = Cutscene.yawVan(d);   // kijkt in de looprichting
                w.npc.snapTo(w.npc.getX() + stap.x, doel.y, w.npc.getZ() + stap.z, yaw, 0);
                w.npc.setYHeadRot(yaw);
                w.npc.setYBodyRot(yaw);
            }
            // The first guard that sees the player ends this tick, so the other guard and the cell
            // check wait until the next tick.
            if (ziet(p, w)) {
                betrapt(p, w);
                return;
            }
        }
        // The cell counts as reached only on a tick in which no guard saw the player.
        if (Plek.bij(p, "cel_suki", 2.5)) {
            gelukt(p);
            return;
        }
        // Elke seconde: deeltjes langs de route binnen 30 blokken,
        // en een lichtje boven de cel.
        if (p.tickCount % 20 == 0) {
            for (Vec3 punt : Plek.pad(p, "inbraak_route")) {
                if (punt.distanceToSqr(p.position()) < 900) {
                    Schijn.deeltjes(p, ParticleTypes.WAX_OFF, punt.add(0, 0.3, 0), 3, 0.25, 0);
                }
            }
            Vec3 cel = Plek.staan(p, "cel_suki");
            if (cel != null) {
                Schijn.deeltjes(p, ParticleTypes.END_ROD, cel.add(0, 1.2, 0), 4, 0.2, 0.01);
            }
        }
    }

    /**
     * De ziet/voelt-regels: dichtbij altijd opgemerkt; verder alleen binnen de
     * zichtafstand, vóór de wacht en met vrije zichtlijn.
     */
    static boolean ziet(ServerPlayer p, Wacht w) {
        // Within 2.2 blocks horizontally and less than 2 vertically the player is always felt,
        // whatever the facing or the walls. Otherwise the limit is 7 blocks (3.2 when sneaking),
        // at most 3 vertically, and the dot product must be at least 0.45 (about 63 degrees either
        // side of the walking direction). Example: a player 5 blocks straight ahead is seen when
        // walking but not when sneaking.
        Vec3 naar = p.position().subtract(w.npc.position());
        double afstand = naar.horizontalDistance();
        if (afstand < VOELT && Math.abs(naar.y) < 2.0) {
            return true;
        }
        double ver = p.isShiftKeyDown() ? SLUIP_ZIET : ZIET;
        if (afstand > ver || Math.abs(naar.y) > 3.0) {
            return false;
        }
        Vec3 vlak = new Vec3(naar.x, 0, naar.z).normalize();
        if (vlak.dot(w.richting()) < 0.45) {
            return false;
        }
        Vec3 oog = w.npc.getEyePosition();
        // A ray from the guard's eye to the player's eye, ignoring fluids and the guard itself,
        // must hit nothing for the player to count as seen.
        return p.level().clip(new ClipContext(oog, p.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                w.npc)).getType() == HitResult.Type.MISS;
    }

    /** Opgevallen: duw-animatie en terug naar het rustpunt. */
    private static void betrapt(ServerPlayer p, Wacht w) {
        // The run is not stopped and the guards keep patrolling. The message always shows, but the
        // push back to rustpunt_6 needs both that spot and the level.
        w.npc.speel("duw");
        Vec3 terug = Plek.staan(p, "rustpunt_6");
        ServerLevel g = Plek.guheinde(p);
        E2H4Vuur.balk(p, "rotsblok.betrapt");
        if (terug != null && g != null) {
            Duwtje.terug(p, g.dimension(), terug, 90.0f);
        }
    }

    /** Gelukt: feestje, eventueel de knipoog-scène en dan de ontsnapping. */
    private static void gelukt(ServerPlayer p) {
        // stop comes first so that tick drops the run and the guards are gone before any scene
        // starts.
        stop(p);
        Schijn.deeltjes(p, ParticleTypes.HAPPY_VILLAGER,
                p.position().add(0, 1, 0), 12, 0.6, 0);
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 0.8f, 1.3f);
        E2H4Vuur.titel(p, "rotsblok.titel_gevonden", null);
        // The move to rustpunt_5 and the two hints only follow when VUUR.verder(q, 8) returns true
        // at the end of the escape scene.
        Runnable ontsnap = () -> E2H4Vuur.speel(p, Scenes.KOKEND_ROTSBLOK, "gondel_onder",
                q -> {
                    if (E2H4Vuur.VUUR.verder(q, 8)) {
                        Plek.breng(q, "rustpunt_5", 90.0f);
                        E2H4Vuur.zeg(q, "rotsblok.gelukt");
                        E2H4Vuur.zeg(q, "drakendans.hint");
                    }
        });
        // When the wink scene has not been seen and speel starts it, the escape runs from its
        // callback; if speel returns false, the escape runs directly so it is never skipped.
        if (!Cutscenes.gezien(p, Scenes.KNIPOOG_STITCH.id())
                && E2H4Vuur.speel(p, Scenes.KNIPOOG_STITCH, "knipoog_stitch_paneel", q -> ontsnap.run())) {
            return;                      // eerst de knipoog-scène als die nog niet gezien is
        }
        ontsnap.run();
    }

    static void stop(ServerPlayer p) {
        List<Wacht> wachten = SLUIPEN.remove(p.getUUID());
        if (wachten != null) {
            wachten.forEach(w -> w.npc.discard());
        }
    }
}
