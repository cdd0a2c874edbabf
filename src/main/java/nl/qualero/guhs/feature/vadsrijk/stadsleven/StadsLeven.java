package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken;

/**
 * Stadsleven: groepjes guhs, katten, vogels en props die rond kijkende
 * spelers in een stad verschijnen en weer verdwijnen als niemand meer
 * in de buurt is.
 *
 * <pre>
 *   tick    Groepen laten leven, elke 10 ticks plannen, elke 100 ticks vegen
 *   plan    Per stad bepalen wat er nog bij mag
 *   veeg    Losgeraakte entiteiten zonder groep opruimen
 * </pre>
 */
public final class StadsLeven {

    public static final String TAG = "guhs_vr_stadsleven";
    private StadsLeven() {}

    // ---- aan/uit/vol/zacht -------------------------------------------------

    /** Hoeveel stadsleven een speler wil zien. */
    public enum Niveau { VOL, ZACHT, UIT }

    /** Bovengrens aan guhs en aan entiteiten over alle groepen samen. */
    public static final int MAX_GUHS = 48;
    public static final int MAX_ENTITEITEN = 140;

    // ---- geen leven --------------------------------------------------------

    /**
     * Plekken waar stadsleven nooit verschijnt: dungeons, de kerker en de
     * raidtoren van zone 6.
     */
    public static final List<Predicate<Vec3>> GEEN_LEVEN =
            new CopyOnWriteArrayList<>(List.of(
                    v -> Dungeons.alle().stream()
                            .anyMatch(d -> d.bevat(v.x, v.y, v.z)),
                    v -> Z6WezensPlekken.inKerker(v.x, v.y, v.z),
                    v -> Z6RaidPlekken.inToren(v.x, v.y, v.z)));

    public static boolean geenLeven(Vec3 v) {
        // One matching predicate is enough to block life. Thanks to CopyOnWriteArrayList,
        // predicates can be added while this loop runs.
        for (var t : GEEN_LEVEN) if (t.test(v)) return true;
        return false;
    }

    // ---- staat -------------------------------------------------------------

    static boolean aan = true;
    @Nullable static Niveau devNiveau;
    /**
     * UUIDs of stadsleven entities this class created itself; magErin only lets those in.
     */
    static final Set<UUID> EIGEN = new HashSet<>();
    static final List<Entity> WEG = new ArrayList<>();
    /**
     * LinkedHashMap: ticking, planning and cleanup follow creation order.
     */
    static final Map<String, Groep> GROEPEN = new LinkedHashMap<>();

    /** Gekozen niveau per speler. */
    static final Map<UUID, Niveau> NIVEAU = new ConcurrentHashMap<>();
    /** Niveau per stad-id: het zachtste niveau van de kijkers daar. */
    private static final Map<String, Niveau> STAD_NIVEAU = new HashMap<>();

    /**
     * Only goes up, so keys from nieuweSleutel are unique until a restart.
     */
    private static int teller;

    // ---- proef -------------------------------------------------------------

    static boolean testModus;
    @Nullable static Boolean testNacht;
    @Nullable static Boolean testRegen;

    // ---- de plek die bij een speler hoort ----------------------------------

    /** Het niveau van deze speler; een dev-niveau gaat voor. */
    static Niveau niveau(ServerPlayer p) {
        // Players who never chose a level get VOL; devNiveau overrides everyone.
        return devNiveau != null ? devNiveau : NIVEAU.getOrDefault(p.getUUID(), Niveau.VOL);
    }

    /** Of deze speler stadsleven ziet. */
    static boolean ziet(ServerPlayer p) {
        return aan && niveau(p) != Niveau.UIT;
    }

    /** Het niveau dat bij de laatste planning voor deze stad gold. */
    static Niveau niveauIn(Steden.Stad stad) {
        // Cities without viewers at the last planning count as VOL.
        return STAD_NIVEAU.getOrDefault(stad.id(), Niveau.VOL);
    }

    // ---- tick --------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // Runs before the test and level checks, so entities that left are discarded in test mode
        // too.
        ruimWegOp();

        if (testModus) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;

        if (!aan) {
            // Switched off, everything is cleared once; after that GROEPEN stays empty and nothing
            // further happens.
            if (!GROEPEN.isEmpty()) allesWeg();
            return;
        }
        tickGroepen(sl);

        long t = sl.getGameTime();
        // Planning runs on ticks ending in 3 and sweeping on ticks where t % 100 == 50, which is a
        // multiple of 10. The two therefore never fall on the same tick.
        if (t % 10 == 3) {
            List<Kijker> kijkers = new ArrayList<>();
            List<Vec3> ogen = new ArrayList<>();
            for (ServerPlayer p : sl.players()) {
                // Players in a no-life place neither keep groups alive nor attract new ones.
                // Players outside every city still count as eyes, so groups they can see stay.
                if (p.isSpectator() || !ziet(p) || geenLeven(p.position())) continue;
                ogen.add(p.position());
                Steden.Stad s = Steden.kijker(p.position());
                if (s != null) kijkers.add(new Kijker(p.position(), s, niveau(p)));
            }
            plan(sl, kijkers, ogen);
        }

        if (t % 100 == 50) veeg(sl);
    }

    /**
     * Laat elke groep een tick leven. Een groep die niet meer heel is, zelf
     * stopt, te lang over zijn duur gaat of een fout gooit, wordt opgeruimd.
     */
    static void tickGroepen(ServerLevel sl) {
        Iterator<Groep> it = GROEPEN.values().iterator();
        while (it.hasNext()) {
            Groep g = it.next();
            boolean door;
            try {
                // A group survives only if it is intact, its own tick returns true, and it has no
                // end or is at most 1200 ticks past its duur; a negative duur means no limit.
                // Because of short-circuiting, a group that is not intact is never ticked.
                door = g.heel(sl) && g.tick(sl) && (g.duur < 0 || g.t <= g.duur + 1200);
            } catch (RuntimeException e) {
                door = false; // kapot is weg
            }
            // weg first, then removal through the iterator, so the map is not changed during the
            // loop.
            if (!door) { g.weg(); it.remove(); }
        }
    }

    // ---- plan --------------------------------------------------------------

    /** Een speler in een stad, met zijn niveau. */
    record Kijker(Vec3 pos, Steden.Stad stad, Niveau niveau) {}

    /**
     * Ruimt groepen op waar niemand meer bij is en maakt per stad nieuwe
     * groepen, tot elke soort zijn maximum voor het niveau van die stad
     * heeft of de totale grenzen bereikt zijn.
     */
    static void plan(ServerLevel sl, List<Kijker> kijkers, List<Vec3> ogen) {
        // Per stad telt het zachtste niveau van alle kijkers daar.
        STAD_NIVEAU.clear();
        for (Kijker k : kijkers) {
            Niveau oud = STAD_NIVEAU.get(k.stad().id());
            // Keeps the highest ordinal in the order VOL, ZACHT, UIT; one viewer on VOL and one on
            // ZACHT give the city ZACHT. UIT never reaches this point, because ziet already filters
            // those players out.
            if (oud == null || k.niveau().ordinal() > oud.ordinal()) {
                STAD_NIVEAU.put(k.stad().id(), k.niveau());
            }
        }

        // Groepen die niemand meer kan zien verdwijnen.
        Iterator<Groep> it = GROEPEN.values().iterator();
        while (it.hasNext()) {
            Groep g = it.next();
            // Margin of 16 on top of the soort's sight range. With zicht 48, a group disappears
            // once no eye is within 64 blocks horizontally or within 40 blocks vertically.
            if (!iemandBij(ogen, g.midden(), g.soort.zicht + 16)) {
                g.weg(); it.remove();
            }
        }

        // Removal above also runs without viewers, so groups still vanish when everyone has left
        // the cities.
        if (kijkers.isEmpty()) return;

        // Plekken rond de kijkers verkennen, met een beperkt budget per ronde.
        Plekken.budget = 3;
        for (Kijker k : kijkers) Plekken.verken(sl, k.pos(), 3);

        int guhs = 0, ents = 0;
        // The totals cover all groups in all cities, so MAX_GUHS and MAX_ENTITEITEN are global
        // limits.
        for (Groep g : GROEPEN.values()) { guhs += g.guhs(); ents += g.leden.size(); }

        RandomSource r = sl.getRandom();
        Map<String, List<Kijker>> perStad = new LinkedHashMap<>();
        for (Kijker k : kijkers) perStad.computeIfAbsent(k.stad().id(), x -> new ArrayList<>()).add(k);

        for (List<Kijker> ks : perStad.values()) {
            Steden.Stad stad = ks.get(0).stad();
            Niveau n = niveauIn(stad);
            // Wat er in deze stad al is, ongeacht welke kijker het bracht.
            Map<Groep.Soort, Integer> tel = tel(stad);
            for (Groep.Soort soort : Groep.Soort.values()) {
                // This is a return, not a continue: once the entity limit is hit, cities later in
                // perStad get nothing this round either. perStad keeps the order of the player
                // list.
                if (ents >= MAX_ENTITEITEN) return;
                if (tel.getOrDefault(soort, 0) >= soort.max(n)) continue;
                // Boven de guh-grens mogen alleen nog dieren erbij.
                if (guhs >= MAX_GUHS
                        && soort != Groep.Soort.DIERTJE && soort != Groep.Soort.KAT
                        && soort != Groep.Soort.EENDJES && soort != Groep.Soort.VOGEL) continue;

                // A random viewer in this city is the anchor for the new group.
                Kijker k = ks.get(r.nextInt(ks.size()));
                // If this check fails, the soort is skipped for this round and tried again at the
                // next planning.
                if (!Dubbel.klaar(sl, BlockPos.containing(k.pos()))) continue;
                Groep g = maak(sl, soort, stad, k.pos(), r, n);
                if (g != null) {
                    GROEPEN.put(g.sleutel, g);
                    // Updated right away, so the next soort and city see the new group in the
                    // limits.
                    guhs += g.guhs(); ents += g.leden.size();
                }
            }
        }
    }

    /** Maakt een groep van deze soort bij {@code bij}, of {@code null} als
     *  dat hier niet lukt. */
    @Nullable
    static Groep maak(ServerLevel sl, Groep.Soort soort, Steden.Stad stad, Vec3 bij,
                      RandomSource r, Niveau n) {
        return switch (soort) {
            case DIERTJE -> {
                int[] mb = diertjes(stad);
                // A null from volgendeIsBlob means no diertje this round. mb[1] is the blob count
                // and mb[0] the rest, passed in that order.
                Boolean blob = Beestjes.volgendeIsBlob(stad, n, mb[1], mb[0], r);
                yield blob == null ? null : Beestjes.Diertje.maak(sl, stad, bij, r, blob);
            }
            case KAT -> Beestjes.Kat.maak(sl, stad, bij, r);
            case EENDJES -> Beestjes.Eendjes.maak(sl, stad, bij, r);
            case VOGEL -> Beestjes.Vogel.maak(sl, stad, bij, r);
            case WANDELAAR -> Straat.Wandelaar.maak(sl, stad, bij, r);
            case MUZIKANT -> Straat.Muzikant.maak(sl, stad, bij, r);
            case KAR -> Straat.Kar.maak(sl, stad, bij, r);
            case PICKNICK -> Straat.Picknick.maak(sl, stad, bij, r);
            case TIKKERTJE -> Straat.Tikkertje.maak(sl, stad, bij, r);
            case TERRAS -> Straat.Terras.maak(sl, stad, bij, r);
            case SPEELTUIN -> Speeltuin.maak(sl, stad, bij, r, n);
            case PUBLIEK -> Ridders.Publiek.maak(sl, stad, bij, r, n);
            case WACHT -> Ridders.Wacht.maak(sl, stad, bij, r);
            case VOORLEES -> Lezers.Voorlees.maak(sl, stad, bij, r, n);
        };
    }

    static Map<Groep.Soort, Integer> tel(Steden.Stad stad) {
        Map<Groep.Soort, Integer> m = new EnumMap<>(Groep.Soort.class);
        for (Groep g : GROEPEN.values()) {
            // Compares Stad by reference, not by id, so only groups holding the same Stad object
            // are counted.
            if (g.stad == stad) m.merge(g.soort, 1, Integer::sum);
        }
        return m;
    }

    static int[] diertjes(Steden.Stad stad) {
        int[] mb = new int[2];
        for (Groep g : GROEPEN.values()) {
            if (g.stad == stad && g instanceof Beestjes.Diertje d) mb[d.blob ? 1 : 0]++;
        }
        return mb;
    }

    /** Is er binnen {@code r} van {@code p} iemand wiens ogen dit bereiken? */
    private static boolean iemandBij(List<Vec3> ogen, Vec3 p, double r) {
        for (Vec3 q : ogen) {
            double dx = q.x - p.x, dz = q.z - p.z;
            // Squared horizontal distance avoids a square root; height counts separately with a
            // fixed 40 blocks.
            if (dx * dx + dz * dz < r * r && Math.abs(q.y - p.y) < 40) return true;
        }
        return false;
    }

    // ---- ledenadministratie -----------------------------------------------

    static String nieuweSleutel(String soort) { return soort + "#" + (++teller); }
    static boolean heeft(String sleutel) { return GROEPEN.containsKey(sleutel); }

    /** Regent het? Een testwaarde gaat voor het echte weer. */
    static boolean regen(ServerLevel sl) {
        return testRegen != null ? testRegen : sl.isRaining();
    }

    static boolean nacht(ServerLevel sl) {
        // Een testwaarde gaat voor wat het Rooster zegt.
        return testNacht != null ? testNacht : Rooster.nacht(sl);
    }

    /**
     * True when no group member is strictly within r of p.
     */
    static boolean vrij(Vec3 p, double r) {
        for (Groep g : GROEPEN.values())
            for (Entity e : g.leden)
                if (e.distanceToSqr(p) < r * r) return false;
        return true;
    }

    static int druk(Vec3 p, double r) {
        int n = 0;
        for (Groep g : GROEPEN.values())
            for (Entity e : g.leden)
                if (e.distanceToSqr(p) < r * r) n++;
        return n;
    }

    /** Hoeveel leden in deze stad nu een tekstbubbel tonen. */
    static int bubbelsIn(Steden.Stad stad) {
        int n = 0;
        for (Groep g : GROEPEN.values()) {
            if (g.stad != stad) continue;
            for (Entity e : g.leden) {
                if (e instanceof LevenGuh l && l.praat()) n++;
                else if (e instanceof LevenProp p && p.isCustomNameVisible()) n++;
            }
        }
        return n;
    }

    // ---- opruimen ----------------------------------------------------------

    static void weg(@Nullable Entity e) {
        if (e == null) return;
        EIGEN.remove(e.getUUID());
        // Skips discard for entities that are already removed.
        if (!e.isRemoved()) e.discard();
    }

    // ---- uiterlijk ---------------------------------------------------------

    private static final GuhVariant[] VARIANTEN = {
            GuhVariant.NORMAL, GuhVariant.NORMAL, GuhVariant.NORMAL,
            GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.SNOW,
            GuhVariant.PLUISGUH, GuhVariant.BLOESEMGUH, GuhVariant.STARRY,
            GuhVariant.WOLK, GuhVariant.RAINBOW
    };
    private static final GuhClothes[] HOEDJES = {
            GuhClothes.ZONNEHOEDJE, GuhClothes.STRAW_HAT,
            GuhClothes.BLOESEMKRANSJE, GuhClothes.TUINHOEDJE,
            GuhClothes.THEEMUTSJE, GuhClothes.BOERDERIJ_HOEDJE,
            GuhClothes.PLUKMUTS, GuhClothes.BALLONPET
    };
    private static final GuhClothes[] KIND = {
            GuhClothes.PARTY_HAT,
            GuhClothes.OORSTRIKJE_ROZE, GuhClothes.OORSTRIKJE_MINT, GuhClothes.OORSTRIKJE_GEEL,
            GuhClothes.KAPSEL_STRIKJES, GuhClothes.KAPSEL_KNOTJES, GuhClothes.KAPSEL_PLUISBOL,
            GuhClothes.KAPSEL_KUIFJE, GuhClothes.SPELEN_ZWEETBANDJE
    };
    private static final GuhClothes[] SJAAL = {
            GuhClothes.KNUS_SJAALTJE, GuhClothes.VR_ITEM_VADSRIJKSJAAL,
            GuhClothes.KOORSTRIKJE, GuhClothes.RED_BOWTIE
    };

    @Nullable
    static LevenGuh maakGuh(ServerLevel sl, Vec3 p, float yaw, RandomSource r,
                            boolean kind, Steden.Stad stad) {
        // create can return null, and then no guh is made.
        LevenGuh g = StadslevenRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        if (g == null) return null;

        // NORMAL appears three times, so 3 in 11 guhs are normal and each other variant has 1 in
        // 11.
        g.setVariant(VARIANTEN[r.nextInt(VARIANTEN.length)]);
        if (kind) {
            g.maat(0.55f);
            g.wear(KIND[r.nextInt(KIND.length)]);
        } else {
            // Adults get a scale between 0.85 and 1.15.
            g.maat(0.85f + r.nextFloat() * 0.3f);
            switch (stad.zone()) {
                case 2 -> g.wear(r.nextBoolean() ? GuhClothes.WINTER_SCARF : GuhClothes.ELFTOCHT_SCHAATSMUTS);
                case 4 -> g.wear(r.nextBoolean() ? GuhClothes.VISSERSHOEDJE : GuhClothes.STRAW_HAT);
                case 5 -> g.wear(r.nextBoolean() ? GuhClothes.WOLKENMUTS : GuhClothes.BIEB_LEESBRIL);
                case 8 -> Ridders.kleed(g, stad, r);
                case 9 -> Lezers.kleed(g, r);
                // Twee op de drie dragen een hoedje.
                default -> { if (r.nextInt(3) > 0) g.wear(HOEDJES[r.nextInt(HOEDJES.length)]); }
            }
            // Separate from the zone clothing: one in three adults also gets a scarf, in zones 8
            // and 9 too.
            if (r.nextInt(3) == 0) g.wear(SJAAL[r.nextInt(SJAAL.length)]);
        }

        g.setCustomNameVisible(false);
        g.snapTo(p.x, p.y, p.z, yaw, 0f);
        g.kijk(yaw);
        g.addTag(TAG);
        // Registered in EIGEN before adding, so magErin lets it in during addFreshEntity. If the
        // add fails, the UUID is taken out again.
        EIGEN.add(g.getUUID());
        if (!sl.addFreshEntity(g)) { EIGEN.remove(g.getUUID()); return null; }
        return g;
    }

    // ---- klikken -----------------------------------------------------------

    private static final Map<UUID, Long> KLIK_PAUZE = new HashMap<>();

    static void klik(ServerPlayer p, LevenGuh g) {
        if (!pauze(p)) return;
        // klikRegel may return null; then the guh falls back to klets.
        String pool = g.groep == null ? null : g.groep.klikRegel(g);
        RandomSource r = p.getRandom();
        // Zonder eigen pool valt de guh terug op kletsen.
        Component regel = (switch (pool == null ? "klets" : pool) {
            case "wandel"   -> Babbels.regel("wandel", 5, r);
            case "muziek"   -> Babbels.regel("muziek", 4, r);
            case "picknick" -> Babbels.regel("picknick", 5, r);
            case "kind"     -> Babbels.regel("kind", 8, r);
            // Playground clicks use the same pool as children.
            case "speel"    -> Babbels.regel("kind", 8, r);
            case "publiek"  -> Ridders.regel("publiek", 12, r);
            // Only reachable with a group: without a group pool is null and the switch goes to
            // klets.
            case "wacht"    -> Ridders.wachtRegel(p, g.groep.stad, r);
            case "lezer"    -> Lezers.regel("lezer", 5, r);
            case "luister"  -> Lezers.regel("luister", 8, r);
            // Met groep klets over de eigen stad, anders algemene klets.
            default         -> g.groep == null
                    ? Babbels.regel("klets", 14, r)
                    : Babbels.kletsregel(g.groep.stad, r);
        });

        g.getLookControl().setLookAt(p);
        p.sendSystemMessage(Component.translatable("vadsrijk.stadsleven.zegt",
                Component.translatable(g.getScale() < 0.7f
                        ? "vadsrijk.stadsleven.naam.kind" : "vadsrijk.stadsleven.naam.guh"),
                regel).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    static void klikKat(ServerPlayer p, LevenKat k) {
        if (!pauze(p)) return;
        ServerLevel sl = (ServerLevel) k.level();
        sl.sendParticles(ParticleTypes.HEART,
                k.getX(), k.getY() + 0.7, k.getZ(), 2, 0.2, 0.1, 0.2, 0);
        sl.playSound(null, k.getX(), k.getY(), k.getZ(),
                Beestjes.geluidMc("entity.cat.purreow"), SoundSource.NEUTRAL, 0.5f, 1.1f);
        p.sendSystemMessage(Babbels.regel("kat", 3, p.getRandom()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static boolean pauze(ServerPlayer p) {
        long nu = p.level().getGameTime();
        Long tot = KLIK_PAUZE.get(p.getUUID());
        if (tot != null && nu < tot) return false;
        // Clicks on guhs and cats share this pause of 20 ticks per player; while it runs, the
        // click does nothing.
        KLIK_PAUZE.put(p.getUUID(), nu + 20);
        return true;
    }

    // ---- eigen entiteiten ----------------------------------------------------
    //
    // Alleen stadsleven-entiteiten die we zelf maakten mogen in de wereld;
    // andere exemplaren worden geweigerd of opgeruimd.

    static boolean isLeven(Entity e) {
        return e instanceof LevenGuh || e instanceof LevenProp || e instanceof LevenKat;
    }

    /** Mag deze entiteit de wereld in? Stadsleven alleen als het van ons is. */
    static boolean magErin(Entity e) {
        return !isLeven(e) || EIGEN.contains(e.getUUID());
    }

    /** Stadsleven dat de wereld verlaat wordt bij de volgende tick weggehaald. */
    static void verlaten(Entity e) {
        if (!isLeven(e)) return;
        EIGEN.remove(e.getUUID());
        // Not discarded right away but on the next tick, through ruimWegOp.
        if (!e.isRemoved()) WEG.add(e);
    }

    static void ruimWegOp() {
        if (WEG.isEmpty()) return;
        // Works on a copy, so WEG may change during a discard without breaking the loop.
        for (Entity e : List.copyOf(WEG)) {
            if (!e.isRemoved()) e.discard();
        }
        WEG.clear();
    }

    /** Hoort deze entiteit bij een levende groep? */
    static boolean hoortBij(Entity e) {
        for (Groep g : GROEPEN.values()) if (g.leden.contains(e)) return true;
        return false;
    }

    /**
     * Vangnet: verwijdert stadsleven-entiteiten die bij geen groep meer
     * horen en geeft terug hoeveel dat er waren.
     */
    static int veeg(ServerLevel sl) {
        List<Entity> los = new ArrayList<>();
        for (Entity e : sl.getEntities(StadslevenRegistry.PROP.get(), e -> true)) los.add(e);
        for (Entity e : sl.getEntities(StadslevenRegistry.GUH.get(), e -> true)) los.add(e);
        for (Entity e : sl.getEntities(StadslevenRegistry.KAT.get(), e -> true)) los.add(e);
        int n = 0;
        for (Entity e : los) {
            // hoortBij walks over all groups for every entity found. The UUID leaves EIGEN before
            // the discard.
            if (!hoortBij(e)) { EIGEN.remove(e.getUUID()); e.discard(); n++; }
        }
        return n;
    }

    /** Ruimt alle groepen op. */
    static void allesWeg() {
        for (Groep g : GROEPEN.values()) g.weg();
        GROEPEN.clear();
    }

    /** Vergeet alles zonder entiteiten te verwijderen. */
    static void wis() { GROEPEN.clear(); EIGEN.clear(); WEG.clear(); STAD_NIVEAU.clear(); KLIK_PAUZE.clear(); Plekken.wis(); }

    // ---- status ------------------------------------------------------------

    static Map<Groep.Soort, int[]> stats() {
        Map<Groep.Soort, int[]> m = new EnumMap<>(Groep.Soort.class);
        for (Groep g : GROEPEN.values()) {
            // a[0] counts groups of this soort, a[1] their members together.
            int[] a = m.computeIfAbsent(g.soort, k -> new int[2]);
            a[0]++;
            a[1] += g.leden.size();
        }
        return m;
    }

    /** De speeltuin van deze stad, als die er is. */
    @Nullable
    static BlockPos speeltuin(String stad) { return Speeltuin.van(stad); }
}
