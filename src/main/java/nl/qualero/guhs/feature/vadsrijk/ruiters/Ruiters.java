/*
 * Keeps a limited set of rider pairs moving along routes, spawning and removing the entities as
 * players come near. A pair is either a mount with a rider on it, or a mount with a caretaker
 * standing beside it. On each server tick, tick first discards entities queued in WEG and drops
 * expired demo routes. It then lets the world manager WERELD pick the route slots closest to
 * non-spectator players and show as many as its budget allows. Shared static state ties the code
 * together: EIGEN holds UUIDs of entities spawned here, BEHEERDERS lists the managers whose pairs
 * hoortBij and klik search, and DEMOS with DEMO_TOT hold temporary routes and their expiry ticks.
 */
package nl.qualero.guhs.feature.vadsrijk.ruiters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/**
 * Ruiter-paren (pluim met guh erop, of pluim met verzorger ernaast) die langs routes rijden.
 *
 * Per beheerder worden elke tick alleen de BUDGET dichtstbijzijnde ruiters getoond die
 * binnen ZICHT (horizontaal) en ZICHT_Y (verticaal) van een kijker staan; de rest wordt
 * weggehaald. Demo-ruiters zijn tijdelijk: na ~2 minuten weg.
 */
public final class Ruiters {

    private Ruiters() {
    }

    /**
     * Default cap on pairs one manager shows per tick; each Beheer copies it into its own budget
     * field.
     */
    public static final int BUDGET = 14;
    /**
     * Compared as ZICHT * ZICHT (6400) against a squared horizontal distance in Beheer.tick.
     */
    public static final double ZICHT = 80;      // binnen deze afstand tot een kijker treedt een ruiter op
    public static final double ZICHT_Y = 48;    // maximaal hoogteverschil met een kijker
    /**
     * Added to every mount and guh entity created by maak and maakGuh.
     */
    public static final String TAG = "guhs_vr_ruiter";

    /** Noodrem: false → alle ruiters weg. */
    static boolean aan = true;

    /** UUID's van ruiter-wezens die hier zelf gemaakt zijn; alleen die mogen erin. */
    static final Set<UUID> EIGEN = new HashSet<>();
    /** Verlaten ruiter-wezens → bij de volgende tick discarden. */
    static final List<Entity> WEG = new ArrayList<>();
    /** Alle beheerders. */
    static final List<Beheer> BEHEERDERS = new CopyOnWriteArrayList<>();
    /**
     * Temporary routes made by demo; WERELD's supplier appends them to the curated routes, and
     * tick removes them once DEMO_TOT says they have expired.
     */
    static final List<RuiterRoute> DEMOS = new CopyOnWriteArrayList<>();
    /**
     * Route id to the game tick after which that demo route is dropped.
     */
    static final Map<String, Long> DEMO_TOT = new HashMap<>();

    /** Wereldritme: gecureerde routes + demo's. */
    public static final Beheer WERELD = new Beheer(() -> {
        // A fresh list on each call, so demo routes are appended to this copy and not to the list
        // RuiterRoutes.alle returns.
        List<RuiterRoute> l = new ArrayList<>(RuiterRoutes.alle());
        l.addAll(DEMOS);
        return l;
    });

    static {
        // Registering WERELD makes hoortBij and klik search its pairs and lets wis clear them.
        BEHEERDERS.add(WERELD);
    }

    /** Per servertick: opruimen, verlopen demo's weghalen, dan het wereldritme draaien. */
    static void tick(MinecraftServer server) {
        // Runs before the level lookup, so queued entities are discarded even on ticks where no
        // level is found.
        ruimWegOp();
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) {
            return;
        }
        long t = sl.getGameTime();
        // An expired demo loses both its route and its expiry entry here; its pairs are then
        // discarded in the same tick, because WERELD.tick no longer produces candidates for that
        // route id.
        DEMO_TOT.entrySet().removeIf(e -> {
            if (t > e.getValue()) {
                DEMOS.removeIf(r -> r.id.equals(e.getKey()));
                return true;
            }
            return false;
        });
        // With the emergency brake off, WERELD's pairs are discarded on every tick and no new ones
        // are made.
        if (!aan) {
            WERELD.allesWeg();
            return;
        }
        WERELD.tick(sl, kijkers(sl));
    }

    /**
     * With no viewers, afstand returns Double.MAX_VALUE for every stand, so nothing passes the
     * sight check.
     */
    static List<Vec3> kijkers(ServerLevel sl) {
        List<Vec3> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator()) {
                l.add(p.position());
            }
        }
        return l;
    }

    static void ruimWegOp() {
        if (WEG.isEmpty()) {
            return;
        }
        // Works over a snapshot and empties the queue only after every entry has been handled;
        // entities that are already removed are skipped.
        for (Entity e : List.copyOf(WEG)) {
            if (!e.isRemoved()) {
                e.discard();
            }
        }
        WEG.clear();
    }

    /**
     * Forgets all bookkeeping without discarding any entity; rider entities still in the world
     * then belong to no pair, so the next veeg discards them.
     */
    static void wis() {
        for (Beheer b : BEHEERDERS) {
            b.paren.clear();
        }
        EIGEN.clear();
        WEG.clear();
        DEMOS.clear();
        DEMO_TOT.clear();
        KLIK_PAUZE.clear();
    }

    // ---- veiligheid -------------------------------------------------------------

    static boolean isRuiter(Entity e) {
        // True for the mount type and for the guh type used as rider or caretaker.
        return e instanceof RuiterPluim || e instanceof RuiterGuh;
    }

    /**
     * Non-rider entities always pass; rider entities pass only if their UUID is in EIGEN, which
     * maak fills before each addFreshEntity.
     */
    static boolean magErin(Entity e) {
        return !isRuiter(e) || EIGEN.contains(e.getUUID());
    }

    /**
     * A pair that still holds this entity sees it removed after ruimWegOp, so heel fails on the
     * next toon and the pair is rebuilt.
     */
    static void verlaten(Entity e) {
        if (!isRuiter(e)) {
            return;
        }
        EIGEN.remove(e.getUUID());
        if (!e.isRemoved()) {
            WEG.add(e);
        }
    }

    /** Hoort dit wezen bij een paar van een van de beheerders? */
    static boolean hoortBij(Entity e) {
        // Compares by identity over every pair of every manager, so veeg's cost grows with pairs
        // times rider entities.
        for (Beheer b : BEHEERDERS) {
            for (Paar p : b.paren.values()) {
                if (p.pluim == e || p.guh == e || p.verzorger == e) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- beheerder ----------------------------------------------------------------

    public static final class Beheer {

        /**
         * Queried once at the start of each tick.
         */
        final Supplier<List<RuiterRoute>> routes;
        /**
         * Key "routeId#k" to the pair currently shown for that rider slot.
         */
        final Map<String, Paar> paren = new LinkedHashMap<>();
        int budget = BUDGET;

        public Beheer(Supplier<List<RuiterRoute>> routes) {
            this.routes = routes;
        }

        /**
         * One rider slot k of a route, with its stand at the current tick and the squared
         * horizontal distance to the nearest viewer within height range.
         */
        private record Kandidaat(RuiterRoute route, int k, RuiterRoute.Stand stand, double afstand) {
        }

        /**
         * Collects every slot within sight, sorts them nearest first, and shows the first ones up
         * to the budget. It then discards every pair that was not shown this tick, so paren never
         * holds more than budget pairs afterwards.
         */
        public void tick(ServerLevel sl, List<Vec3> kijkers) {
            long t = sl.getGameTime();
            List<Kandidaat> kand = new ArrayList<>();
            for (RuiterRoute r : routes.get()) {
                for (int k = 0; k < r.ruiters; k++) {
                    RuiterRoute.Stand s = r.stand(t, k);
                    double d = afstand(s.pos(), kijkers);
                    // Example: a stand 60 blocks away gives 3600, below 6400, and becomes a
                    // candidate; one 85 blocks away gives 7225 and is skipped.
                    if (d < ZICHT * ZICHT) {
                        kand.add(new Kandidaat(r, k, s, d));
                    }
                }
            }
            kand.sort(Comparator.comparingDouble(Kandidaat::afstand));
            Set<String> tonen = new HashSet<>();
            // A candidate whose toon fails still uses a budget slot, so fewer than budget pairs
            // may be shown even when more candidates exist.
            for (int i = 0; i < Math.min(budget, kand.size()); i++) {
                Kandidaat c = kand.get(i);
                // For example, rider 0 of route "demo3" gets key "demo3#0"; maak also seeds its
                // randomness from this key.
                String key = c.route().id + "#" + c.k();
                if (toon(sl, key, c.route(), c.k(), c.stand())) {
                    tonen.add(key);
                }
            }
            // This also drops pairs pushed out of the budget by nearer slots and pairs whose toon
            // failed this tick.
            var it = paren.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                if (!tonen.contains(e.getKey())) {
                    e.getValue().weg();
                    it.remove();
                }
            }
            // Every 100 game ticks, stray rider entities in the level are swept up.
            if (t % 100 == 0) {
                veeg(sl);
            }
        }

        /**
         * Viewers more than ZICHT_Y above or below are ignored. A viewer 50 blocks higher is
         * skipped even when standing right above, and if none qualify the result stays
         * Double.MAX_VALUE.
         */
        private static double afstand(Vec3 pos, List<Vec3> kijkers) {
            double beste = Double.MAX_VALUE;
            for (Vec3 k : kijkers) {
                if (Math.abs(k.y - pos.y) > ZICHT_Y) {
                    continue;
                }
                double dx = k.x - pos.x, dz = k.z - pos.z;
                beste = Math.min(beste, dx * dx + dz * dz);
            }
            return beste;
        }

        /**
         * Returns true only when the pair for this key exists and was placed this tick; a broken
         * pair is dismantled first and rebuilt below.
         */
        private boolean toon(ServerLevel sl, String key, RuiterRoute r, int k, RuiterRoute.Stand s) {
            Paar p = paren.get(key);
            if (p != null && !p.heel(sl)) {
                p.weg();
                paren.remove(key);
                p = null;
            }
            BlockPos bp = BlockPos.containing(s.pos());
            // Alleen tonen waar entities ticken en geladen zijn.
            if (!sl.isPositionEntityTicking(bp) || !sl.areEntitiesLoaded(ChunkPos.pack(bp))) {
                if (p != null) {
                    p.weg();
                    paren.remove(key);
                }
                return false;
            }
            if (p == null) {
                // A null from maak leaves nothing stored, so the slot is tried again on the next
                // tick.
                p = maak(sl, key, r, k, s);
                if (p == null) {
                    return false;
                }
                paren.put(key, p);
            }
            // Runs every tick the pair is shown, for fresh and existing pairs alike.
            p.zet(sl, s);
            return true;
        }

        public void allesWeg() {
            for (Paar p : paren.values()) {
                p.weg();
            }
            paren.clear();
        }

        public int aantal() {
            return paren.size();
        }

        /**
         * Null when that slot is not shown at the moment.
         */
        @Nullable
        public Paar paar(String key) {
            return paren.get(key);
        }
    }

    /** Ruim ruiter-wezens in deze wereld op die bij geen enkel paar horen. Geeft aantal. */
    static int veeg(ServerLevel sl) {
        int n = 0;
        // Both entity types are gathered into one list before anything is discarded.
        List<Entity> los = new ArrayList<>();
        for (Entity e : sl.getEntities(RuiterRegistry.PLUIM.get(), e -> true)) {
            los.add(e);
        }
        for (Entity e : sl.getEntities(RuiterRegistry.GUH.get(), e -> true)) {
            los.add(e);
        }
        for (Entity e : los) {
            // Discarded entities also lose their EIGEN entry, so magErin stops accepting them.
            if (!hoortBij(e)) {
                EIGEN.remove(e.getUUID());
                e.discard();
                n++;
            }
        }
        return n;
    }

    // ---- paar -------------------------------------------------------------------

    public static final class Paar {

        final String key;
        final RuiterRoute route;
        public final RuiterPluim pluim;
        /** De ruiter op de pluim; null bij een paar met verzorger. */
        @Nullable
        public final RuiterGuh guh;
        /** Verzorger die naast de pluim staat, niet erop. null voor een gewone ruiter. */
        @Nullable
        public final RuiterGuh verzorger;
        /**
         * Height and heading that zet smooths from tick to tick, starting from the spawn stand.
         */
        double y;
        float yaw;

        Paar(String key, RuiterRoute route, RuiterPluim pluim, @Nullable RuiterGuh guh,
                @Nullable RuiterGuh verzorger, double y, float yaw) {
            this.key = key;
            this.route = route;
            this.pluim = pluim;
            this.guh = guh;
            this.verzorger = verzorger;
            this.y = y;
            this.yaw = yaw;
        }

        /**
         * False as soon as a present entity is removed or sits in another level; a missing guh or
         * caretaker does not count against it.
         */
        boolean heel(ServerLevel sl) {
            return levend(pluim, sl)
                    && (guh == null || levend(guh, sl))
                    && (verzorger == null || levend(verzorger, sl));
        }

        private static boolean levend(Entity e, ServerLevel sl) {
            return !e.isRemoved() && e.level() == sl;
        }

        /** Zet de pluim op de standpositie; de guh volgt als passagier. */
        void zet(ServerLevel sl, RuiterRoute.Stand s) {
            Vec3 doel = s.pos();
            // Past 6 blocks (36 squared, measured at the stored height) the height snaps to the
            // target. Otherwise it moves at most 0.3 per tick, so a stand 1.0 higher is reached in
            // four ticks: 0.3, 0.3, 0.3, then 0.1.
            if (pluim.position().distanceToSqr(doel.x, y, doel.z) > 36) {
                y = doel.y;
            } else {
                y += Mth.clamp(doel.y - y, -0.3, 0.3);
            }
            // Turns at most 14 degrees per tick while the stand is moving and 6 while it is still.
            yaw = Mth.approachDegrees(yaw, s.yaw(), s.beweegt() ? 14f : 6f);
            pluim.setPos(doel.x, y, doel.z);
            pluim.setYRot(yaw);
            pluim.setYHeadRot(yaw);
            pluim.setYBodyRot(yaw);
            // Velocity is zeroed so that setPos alone decides where the mount is.
            pluim.setDeltaMovement(Vec3.ZERO);
            if (guh != null && guh.getVehicle() != pluim) {
                // Ruiter is eraf geraakt: weer opzetten.
                guh.startRiding(pluim, true, false);
            }
            if (verzorger != null && sl.getGameTime() % 40 == 0) {
                // Elke 40 ticks een hartje of blije deeltjes boven de pluim.
                sl.sendParticles(sl.getRandom().nextBoolean() ? ParticleTypes.HEART
                                : ParticleTypes.HAPPY_VILLAGER,
                        pluim.getX(), pluim.getY() + 1.8, pluim.getZ(), 2, 0.5, 0.3, 0.5, 0);
            }
        }

        /**
         * Drops each UUID from EIGEN before the discard; absent members are skipped and already
         * removed ones are not discarded again.
         */
        void weg() {
            for (Entity e : new Entity[]{guh, verzorger, pluim}) {
                if (e != null) {
                    EIGEN.remove(e.getUUID());
                    if (!e.isRemoved()) {
                        e.discard();
                    }
                }
            }
        }
    }

    @Nullable
    static Paar maak(ServerLevel sl, String key, RuiterRoute r, int k, RuiterRoute.Stand s) {
        // Seeded from the key, so a rebuilt pair for the same slot gets the same colour, pattern,
        // harness and guh looks, provided the draws stay in this order.
        RandomSource rnd = RandomSource.create(key.hashCode() * 6151L + 17);
        RuiterPluim pl = RuiterRegistry.PLUIM.get().create(sl, EntitySpawnReason.EVENT);
        if (pl == null) {
            return null;
        }
        pl.zetKleur(kleur(rnd, r.zone));
        pl.zetUiterlijk(Uiterlijk.maak("", patroon(rnd), tuig(rnd, r.zone)));
        Vec3 p = s.pos();
        float yaw = s.yaw();
        pl.snapTo(p.x, p.y, p.z, yaw, 0);
        pl.addTag(TAG);
        // Registered before addFreshEntity, so magErin already returns true for the mount during
        // the add; the UUID is withdrawn if the add fails.
        EIGEN.add(pl.getUUID());
        if (!sl.addFreshEntity(pl)) {
            EIGEN.remove(pl.getUUID());
            return null;
        }
        // On a STAL route, slot 1 becomes a caretaker beside the mount; every other slot gets a
        // rider on top.
        boolean geborsteld = r.modus == RuiterRoute.Modus.STAL && k == 1;
        RuiterGuh g = maakGuh(sl, key, rnd, r, geborsteld ? "verzorger" : "ruiter");
        if (g == null) {
            pl.discard();
            EIGEN.remove(pl.getUUID());
            return null;
        }
        RuiterGuh rijder = null;
        RuiterGuh verzorger = null;
        if (geborsteld) {
            // Verzorger: staat op de grond naast de pluim.
            Vec3 zij = new Vec3(Math.cos(Math.toRadians(yaw)), 0, Math.sin(Math.toRadians(yaw))).scale(1.8);
            g.snapTo(p.x + zij.x, p.y, p.z + zij.z, yaw + 90f, 0);
            verzorger = g;
        } else {
            // Ruiter: zittend boven de pluim, daarna opgezet.
            g.snapTo(p.x, p.y + 1.98, p.z, yaw, 0);
            g.setOrderedToSit(true);
            g.setInSittingPose(true);
            rijder = g;
        }
        EIGEN.add(g.getUUID());
        // If the guh cannot be added, the already spawned mount is discarded too, so no half pair
        // remains.
        if (!sl.addFreshEntity(g)) {
            EIGEN.remove(g.getUUID());
            pl.discard();
            EIGEN.remove(pl.getUUID());
            return null;
        }
        if (rijder != null) {
            // Mounting happens only after both entities are in the level.
            rijder.startRiding(pl, true, false);
        }
        // The pair starts with the stand's height and yaw, so smoothing in zet begins from the
        // spawn position.
        return new Paar(key, r, pl, rijder, verzorger, p.y, yaw);
    }

    /**
     * Listing an entry twice doubles its chance: ROZE is drawn with 2/12, WOLKWIT with 1/12.
     */
    private static final RijdierSoort.PluimKleur[] KLEUREN_Z3 = {
            RijdierSoort.PluimKleur.ROZE, RijdierSoort.PluimKleur.ROZE,
            RijdierSoort.PluimKleur.MINT, RijdierSoort.PluimKleur.MINT,
            RijdierSoort.PluimKleur.LAVENDEL, RijdierSoort.PluimKleur.LAVENDEL,
            RijdierSoort.PluimKleur.HONING, RijdierSoort.PluimKleur.HONING,
            RijdierSoort.PluimKleur.WOLKWIT, RijdierSoort.PluimKleur.STERRENNACHT,
            RijdierSoort.PluimKleur.KRISTAL, RijdierSoort.PluimKleur.LAMPION
    };
    /**
     * Zone 1 picks evenly from four colours.
     */
    private static final RijdierSoort.PluimKleur[] KLEUREN_Z1 = {
            RijdierSoort.PluimKleur.ROZE, RijdierSoort.PluimKleur.MINT,
            RijdierSoort.PluimKleur.LAVENDEL, RijdierSoort.PluimKleur.HONING
    };

    static RijdierSoort.PluimKleur kleur(RandomSource rnd, int zone) {
        // Zone 1 uses the short table; every other zone uses the twelve-entry one.
        RijdierSoort.PluimKleur[] k = zone == 1 ? KLEUREN_Z1 : KLEUREN_Z3;
        return k[rnd.nextInt(k.length)];
    }

    /** Willekeurig patroon; vaak geen. */
    static String patroon(RandomSource rnd) {
        // Three empty entries out of seven give no pattern with a chance of 3/7.
        String[] p = {"", "", "", "vlekjes", "streepjes", "hartjes", "sterretjes"};
        return p[rnd.nextInt(p.length)];
    }

    /** Zone 1 altijd een dekje, anders willekeurig tuig. */
    static String tuig(RandomSource rnd, int zone) {
        if (zone == 1) {
            return "dekje";
        }
        // Outside zone 1, a dekje comes up 2/6 of the time and no harness 1/6.
        String[] t = {"dekje", "dekje", "bloemenkrans", "belletjes", "lampionnetjes", ""};
        return t[rnd.nextInt(t.length)];
    }

    @Nullable
    static RuiterGuh maakGuh(ServerLevel sl, String key, RandomSource rnd, RuiterRoute r, String rol) {
        RuiterGuh g = RuiterRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        if (g == null) {
            return null;
        }
        // Stores the pair key on the guh.
        g.sleutel = key;
        g.addTag(TAG);
        // Zone 1 ignores the role, so a caretaker there is dressed like a rider.
        if (r.zone == 1) {
            g.setVariant(rnd.nextBoolean() ? GuhVariant.NORMAL : GuhVariant.CHOCO);
            g.wear(GuhClothes.JOCKEY_PET);
            g.wear(GuhClothes.GUH_BACKPACK);
            g.wear(GuhClothes.VR_ITEM_VADSRIJKSJAAL);
        } else if (rol.equals("verzorger")) {
            // Verzorger: werkkleding.
            g.setVariant(GuhVariant.CHOCO);
            g.wear(GuhClothes.BOERDERIJ_HOEDJE);
            g.wear(GuhClothes.TUINSCHORTJE);
        } else {
            g.setVariant(VARIANTEN[rnd.nextInt(VARIANTEN.length)]);
            g.wear(HOEDJES[rnd.nextInt(HOEDJES.length)]);
            // A scarf is added with chance 2/3, and the jockey jacket with chance 1/4.
            if (rnd.nextInt(3) > 0) {
                g.wear(SJAALTJES[rnd.nextInt(SJAALTJES.length)]);
            }
            if (rnd.nextInt(4) == 0) {
                g.wear(GuhClothes.JOCKEY_JASJE);
            }
        }
        // Zone 1 krijgt naam 0, anders een van de namen 1..11 op basis van de key.
        int naam = r.zone == 1 ? 0 : 1 + Math.floorMod(key.hashCode(), 11);
        g.setCustomName(Component.translatable("vadsrijk.ruiters.naam." + naam));
        g.setCustomNameVisible(false);
        return g;
    }

    private static final GuhVariant[] VARIANTEN = {
            GuhVariant.NORMAL, GuhVariant.NORMAL, GuhVariant.MINT, GuhVariant.CHOCO,
            GuhVariant.SNOW, GuhVariant.PLUISGUH, GuhVariant.BLOESEMGUH, GuhVariant.STARRY
    };
    private static final GuhClothes[] HOEDJES = {
            GuhClothes.JOCKEY_PET, GuhClothes.JOCKEY_PET, GuhClothes.STRAW_HAT,
            GuhClothes.ZONNEHOEDJE, GuhClothes.BOSWACHTERSHOED, GuhClothes.BLOESEMKRANSJE,
            GuhClothes.BALLONPET, GuhClothes.TUINHOEDJE, GuhClothes.PLUKMUTS
    };
    private static final GuhClothes[] SJAALTJES = {
            GuhClothes.KNUS_SJAALTJE, GuhClothes.VR_ITEM_VADSRIJKSJAAL,
            GuhClothes.WINTER_SCARF, GuhClothes.BOERDERIJ_ZAKDOEK, GuhClothes.KOORSTRIKJE
    };

    // ---- praat-bedrading ------------------------------------------------------------

    private static final Map<UUID, Long> KLIK_PAUZE = new HashMap<>();
    /**
     * Name keys run from 0 to 11 in maakGuh, twelve in total.
     */
    static final int NAMEN = 12;
    static final int REGELS_Z1 = 3;
    static final int REGELS_Z3 = 6;

    /** Klik op een ruiter-wezen: het paar spreekt (hooguit eens per ~seconde per speler). */
    static void klik(ServerPlayer p, Entity e) {
        long nu = p.level().getGameTime();
        Long pauze = KLIK_PAUZE.get(p.getUUID());
        if (pauze != null && nu < pauze) {
            return;
        }
        // The pause starts before the pair lookup, so a click on an entity outside any pair also
        // blocks the next 20 ticks.
        KLIK_PAUZE.put(p.getUUID(), nu + 20L);
        // Zoek het paar bij alle beheerders.
        Paar paar = null;
        // The loops do not break, so if several pairs match, the last one found wins.
        for (Beheer b : BEHEERDERS) {
            for (Paar x : b.paren.values()) {
                if (x.pluim == e || x.guh == e || x.verzorger == e) {
                    paar = x;
                }
            }
        }
        if (paar == null) {
            return;
        }
        // The rider speaks first, else the caretaker, else the mount.
        Entity spreker = paar.guh != null ? paar.guh : (paar.verzorger != null ? paar.verzorger : paar.pluim);
        String regel = regel(paar, p.getRandom());
        p.sendSystemMessage(Component.translatable("vadsrijk.ruiters.zegt",
                spreker.getDisplayName(), Component.translatable(regel)));
        if (spreker instanceof RuiterGuh g) {
            g.getLookControl().setLookAt(p);
        }
    }

    static String regel(Paar paar, RandomSource rnd) {
        if (paar.route.zone == 1) {
            return rnd.nextInt(2) == 0 ? "vadsrijk.ruiters.z1.0" : "vadsrijk.ruiters.z1." + rnd.nextInt(3);
        }
        if (paar.verzorger != null) {
            return "vadsrijk.ruiters.verzorger";
        }
        if (paar.route.modus == RuiterRoute.Modus.STAL) {
            return "vadsrijk.ruiters.wacht";
        }
        // Trap/rijpad: soms een trap-regel.
        boolean trap = paar.route.id.equals("z3_rijpad") || paar.route.id.equals("z3_wenteltrap");
        if (trap && rnd.nextBoolean()) {
            return "vadsrijk.ruiters.trap";
        }
        return "vadsrijk.ruiters.z3." + rnd.nextInt(6);
    }

    // ---- demo -----------------------------------------------------------------------

    private static int demoTeller;

    /** Maak een tijdelijke cirkelroute rond de speler; geeft de id terug. */
    static String demo(ServerPlayer p) {
        List<Vec3> pts = new ArrayList<>();
        Vec3 c = p.position();
        // Makes 25 points of radius 5 at the player's height; i = 0 and i = 24 both lie at angle
        // 0, which closes the circle.
        for (int i = 0; i <= 24; i++) {
            double a = Math.PI * 2 * i / 24;
            pts.add(new Vec3(c.x + 5 * Math.cos(a), c.y, c.z + 5 * Math.sin(a)));
        }
        // Ids count up per server run as demo1, demo2 and so on, so demo routes never share a key.
        String id = "demo" + (++demoTeller);
        // Zone 1 in het Vadsrijk bij x < 800, anders zone 3.
        DEMOS.add(new RuiterRoute(id, Vadsrijk.in(p) && p.getX() < 800 ? 1 : 3,
                RuiterRoute.Modus.RONDJE, 1, 0.2, pts));
        DEMO_TOT.put(id, p.level().getGameTime() + 2400L); // ~2 minuten
        return id;
    }
}
