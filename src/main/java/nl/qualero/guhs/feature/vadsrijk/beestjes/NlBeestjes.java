package nl.qualero.guhs.feature.vadsrijk.beestjes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.BlubLook;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Leven;
import nl.qualero.guhs.feature.vadsrijk.zone9.leven.Z9Leven;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken;

/**
 * De dieren die niet praten: eendjes, visjes, een otter, kikkers, konijntjes,
 * vlinders, kuddes guhs en blubs, en de beestjes van Zone 9.
 *
 * <p>Een groep leeft op een <b>thuis</b> (een water- of landplek). Groepen ontstaan
 * rond spelers en worden opgeruimd als er niemand meer in de buurt is.
 * Vaste plekken staan in {@link NlPlekken}.
 */
public final class NlBeestjes {

    /** Maximum aantal gelijktijdige groepen. */
    public static final int MAX = 32;
    /** Max groepen rond één speler. */
    public static final int PER_SPELER = 4;
    /** Binnen deze afstand tot een speler kan een groep ontstaan. */
    public static final int ZIEN = 64;
    /** Hoe ver weg een groep opgeruimd wordt. */
    public static final int WEG = 96;
    /** Na zoveel tikken mag een losse groep al op kortere afstand opgeruimd worden. */
    public static final int LEVEN = 7200;
    /** Minimale afstand tussen de thuisplekken van twee groepen. */
    public static final int AFSTAND = 22;

    final static String W = "vadsrijk/beestjes/";
    /** Model- en textuurpaden van vouwvogel en boekenwurmpje. */
    final static String VOUWVOGEL = "vadsrijk/zone9/wezens/vouwvogel";
    final static String WURM = "vadsrijk/zone9/wezens/huisdier_boekenwurmpje";

    public enum Soort {
        EENDJES(true, 3), VISJES(true, 3), OTTER(true, 1),
        KIKKERS(false, 2), KONIJNTJES(false, 3), VLINDERS(false, 3),
        GUHKUDDE(false, 2), BLUBKUDDE(false, 1),
        VOUWVOGELTJES(false, 0), KAASMEESJES(false, 0), WURMPJES(false, 0);
        public final boolean water;
        final int gewicht;   // sluipverdeling waar geen vaste plek zit

        Soort(boolean water, int gewicht) {
            this.water = water;
            this.gewicht = gewicht;
        }
    }

    /** Eén mobje in een groep, met zijn eigen fase. */
    static final class Lid {
        final NlBeest beest;
        Vec3 pos, doel;
        int pauze;                 // tikken tot het weer iets moet doen (rusten/wachten)
        int sprongT = -1;          // -1 = niet springend; anders de sprong-tik
        int actieT;                // tel-af: hoe lang een eenmalige animatie nog loopt
        Vec3 sprongVan = Vec3.ZERO, sprongNaar = Vec3.ZERO;
        final double fase;         // 0..2π, individuele variatie

        Lid(NlBeest beest, double fase) {
            this.beest = beest;
            this.pos = beest.position();
            this.doel = pos;
            this.fase = fase;
        }
    }

    /** Eén groep beestjes dat samen rondhangt op z'n plek. */
    public static final class Groep {
        public final Soort soort;
        final Vec3 thuis;          // middenpunt van de kudde
        /**
         * A non-null key also exempts the group from the LEVEN age cleanup.
         */
        @Nullable final String vast;   // sleutel van een vaste plek / null = losse groep
        /**
         * NaN for land groups.
         */
        final double waterY;       // topvlak voor water-groepen, anders NaN
        final java.util.List<Lid> leden = new java.util.ArrayList<>();
        final long sinds;
        final ServerLevel level;
        /**
         * ticks advances only while the group's level ticks and it still has members.
         */
        int ticks;
        Vec3 kuddeDoel;            // waar de kudde als geheel heen trekt

        Groep(ServerLevel level, Soort soort, Vec3 thuis, @Nullable String vast, double waterY, long sinds) {
            this.level = level;
            this.soort = soort;
            this.thuis = thuis;
            this.vast = vast;
            this.waterY = waterY;
            this.sinds = sinds;
            this.kuddeDoel = thuis;
        }

        public Vec3 thuis() { return thuis; }
        public int aantal() { return leden.size(); }
    }

    static final java.util.List<Groep> GROEPEN = new java.util.ArrayList<>();
    public static int gemaakt, weg;

    private NlBeestjes() {
    }

    /**
     * A snapshot; later changes to GROEPEN do not show in it.
     */
    public static java.util.List<Groep> groepen() { return java.util.List.copyOf(GROEPEN); }

    /** Het open niemandsland: buiten elke zone en in het niemandsland-biome. */
    public static boolean niemandsland(double x, double y, double z) {
        return VadsrijkZones.zoneVan(x, y, z) == null
                && "vl_niemandsland".equals(VastelandVorm.biome(Mth.floor(x), Mth.floor(z)));
    }

    /** Mag hier een groep? Niemandsland, of waar Zone 8 of Zone 9 beestjes toelaat. */
    public static boolean leefgebied(double x, double y, double z) {
        return niemandsland(x, y, z) || Z8Leven.beestjes(x, y, z) || Z9Leven.beestjes(x, y, z);
    }

    /** Ligt (x,z) in de Boekenkamer (zone 9)? */
    private static boolean boek(double x, double z) { return VadsrijkZones.zoneVan(x, 64, z) == VadsrijkZones.Zone.Z9; }

    /** Slaapt deze soort nu in de Boekenkamer? */
    private static boolean slaapt(ServerLevel sl, Soort s, double x, double z) {
        return boek(x, z) && !Z9Leven.wakker(s, Rooster.nacht(sl));
    }

    /** Soort voor een losse groep in de Boekenkamer: 's nachts wurmpjes, overdag vooral vouwvogeltjes. */
    private static Soort boekSoort(RandomSource r, boolean nacht) {
        // Vouwvogeltjes are listed twice, so by day they are chosen two times in five.
        Soort[] keus = nacht
                ? new Soort[]{Soort.WURMPJES}
                : new Soort[]{Soort.VOUWVOGELTJES, Soort.VOUWVOGELTJES, Soort.KAASMEESJES, Soort.VLINDERS, Soort.KONIJNTJES};
        return keus[r.nextInt(keus.length)];
    }

    // ---- plekken zoeken ----------------------------------------------------

    /** Op maaiveldhoogte (niet diep onder of hoog boven de grond)? */
    static boolean opMaaiveld(ServerLevel sl, double x, double y, double z) {
        int top = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        // The maaiveld window runs from 6 blocks below to 24 blocks above the heightmap top.
        return y > top - 6 && y < top + 24;
    }

    /** Bovenkant van het water op (x,z), of NaN. {@code diepte} = hoeveel blokken water eronder voor de zekerheid. */
    static double waterTop(ServerLevel sl, int x, int z, int diepte) {
        // MOTION_BLOCKING counts fluids, so the top block found here can be water.
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockPos p = new BlockPos(x, y, z);
        if (!sl.getFluidState(p).is(FluidTags.WATER)) return Double.NaN;
        // Checks diepte - 1 further blocks below the top. A diepte of 1 checks the top block only.
        for (int i = 1; i < diepte; i++) {
            if (!sl.getFluidState(p.below(i)).is(FluidTags.WATER)) return Double.NaN;
        }
        // The group's water level sits 0.88 above the base of the top water block.
        return y + 0.88;
    }

    /** Droge grond op (x,z), of NaN als het er water/lucht/blad is. */
    static double land(ServerLevel sl, int x, int z) {
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos onder = new BlockPos(x, y - 1, z);
        // NaN when the ground block or the block above it holds fluid.
        if (!sl.getFluidState(onder).isEmpty() || !sl.getFluidState(onder.above()).isEmpty()) return Double.NaN;
        BlockState s = sl.getBlockState(onder);
        // lage platen: op de plaat staan, niet erin zakken
        if (s.getBlock() instanceof Z9Blokken.Sprietplaat
                || (s.is(Z9Blokken.PAPIERGRAS_PLAAT.get())
                    && s.getCollisionShape(sl, onder).max(Direction.Axis.Y) < 0.6)) return y - 0.5;
        // Dirt, sand, or any solid-rendering block that is not leaves counts as ground.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || (!s.is(BlockTags.LEAVES) && s.isSolidRender()) ? y : Double.NaN;
    }

    /** Sta je aan een oever (water ernaast)? Voor de kikkers. */
    static boolean oever(ServerLevel sl, int x, int z) {
        // The four straight neighbours at 1 and 2 blocks. Diagonals are not checked.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
            if (!Double.isNaN(waterTop(sl, x + d[0], z + d[1], 1))) return true;
        }
        return false;
    }

    // ---- de wereld-tikken --------------------------------------------------

    static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        // beheer runs once every 40 ticks, on the ticks where the remainder is 11.
        if (nu % 40 == 11) beheer(sl, nu);   // elke 40 tikken: groepen maken en opruimen

        Iterator<Groep> it = GROEPEN.iterator();
        while (it.hasNext()) {
            Groep g = it.next();
            // GROEPEN holds groups of every level. Only this level's groups are advanced here.
            if (g.level != sl) continue;
            // verdwenen leden opruimen; een lege groep gaat weg
            g.leden.removeIf(l -> l.beest.isRemoved());
            if (g.leden.isEmpty()) {
                it.remove();
                continue;
            }
            g.ticks++;
            beweeg(sl, g);
        }
    }

    /** Groepen opruimen en nieuwe laten ontstaan. */
    static void beheer(ServerLevel sl, long nu) {
        List<ServerPlayer> spelers = new ArrayList<>();
        for (ServerPlayer p : sl.players()) if (!p.isSpectator()) spelers.add(p);

        // 1. opruimen waar niemand is
        Iterator<Groep> it = GROEPEN.iterator();
        while (it.hasNext()) {
            Groep g = it.next();
            if (g.level != sl) continue;
            // With no non-spectator players, afstand returns Double.MAX_VALUE, so every group in
            // this level is cleared.
            double best = afstand(spelers, g.thuis);
            boolean pop = g.vast != null;
            // Fixed-spot groups (vast set) skip the LEVEN age rule. They go only beyond WEG or
            // while asleep. Loose groups older than 7200 ticks already go beyond 32 blocks.
            boolean weg = best > WEG
                    || (!pop && (nu - g.sinds > LEVEN) && best > 32)
                    // slapende soorten in de Boekenkamer verdwijnen al op kortere afstand
                    || (best > 24 && slaapt(sl, g.soort, g.thuis.x, g.thuis.z));
            if (weg) {
                ruim(g);
                it.remove();
                // Qualified with the class name because the local boolean weg shadows the static
                // counter.
                NlBeestjes.weg++;
            }
        }

        // 2. nieuwe groepen: vaste plekken, en her en der een losse groep
        for (ServerPlayer p : spelers) {
            if (!leefgebied(p.getX(), p.getY(), p.getZ()) || !opMaaiveld(sl, p.getX(), p.getY(), p.getZ())) continue;
            // vaste plekken binnen bereik die nog geen groep hebben
            for (NlPlekken.Plek v : NlPlekken.ALLE) {
                // 64 * 64 is the squared ZIEN range. The key check keeps one group per fixed spot.
                // If maak fails, the spot is tried again on the next beheer pass.
                if (v.pos().distToCenterSqr(p.position()) < 64.0 * 64 && !slaapt(sl, v.soort(), v.pos().getX(), v.pos().getZ())
                        && GROEPEN.stream().noneMatch(g -> v.sleutel().equals(g.vast))) {
                    maak(sl, v.soort(), Vec3.atBottomCenterOf(v.pos()), v.sleutel(), sl.getRandom(), 14);
                }
            }
            // af en toe een losse groep als het rond de speler nog rustig is
            long rond = GROEPEN.stream().filter(g -> g.thuis.distanceToSqr(p.position()) < 64.0 * 64).count();
            // A one-in-three chance per player per beheer pass.
            if (rond < 4 && GROEPEN.size() < MAX && sl.getRandom().nextInt(3) == 0) {
                probeerNieuw(sl, p, sl.getRandom());
            }
        }
    }

    static double afstand(List<ServerPlayer> spelers, Vec3 v) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : spelers) best = Math.min(best, Math.sqrt(p.distanceToSqr(v)));
        return best;
    }

    /** Vind een geschikte plek in de buurt van een speler en zet er een groep neer. */
    static void probeerNieuw(ServerLevel sl, ServerPlayer p, RandomSource r) {
        for (int poging = 0; poging < 8; poging++) {
            // Candidate spots lie on a ring 20 to 48 blocks from the player.
            double a = r.nextDouble() * Math.PI * 2, d = 20 + r.nextDouble() * 28;
            int x = Mth.floor(p.getX() + Math.cos(a) * d), z = Mth.floor(p.getZ() + Math.sin(a) * d);
            // Unloaded columns are skipped so the search never loads chunks.
            if (!sl.isLoaded(new BlockPos(x, 64, z))) continue;
            // bezet keeps homes at least AFSTAND (22) blocks apart, compared squared.
            if (!leefgebied(x, p.getY(), z) || bezet(x, z)) continue;
            // in de Boekenkamer alleen waar Z9Leven wild toelaat
            boolean boek = boek(x, z);
            if (boek && !Z9Leven.wild(x, p.getY(), z)) continue;
            Soort s;
            if (!Double.isNaN(waterTop(sl, x, z, 2))) s = kies(r, true);
            else if (!Double.isNaN(land(sl, x, z))) s = oever(sl, x, z) && r.nextInt(3) == 0 ? Soort.KIKKERS
                    : boek ? boekSoort(r, Rooster.nacht(sl)) : kies(r, false);
            else continue;
            // de grote kuddes horen in het niemandsland
            if (s == Soort.GUHKUDDE || s == Soort.BLUBKUDDE) {
                // Kuddes outside the niemandsland are swapped for rabbits or butterflies.
                if (!niemandsland(x, p.getY(), z)) s = r.nextBoolean() ? Soort.KONIJNTJES : Soort.VLINDERS;
            }
            // The first success ends the search, after at most 8 spots.
            if (maak(sl, s, new Vec3(x + 0.5, p.getY(), z + 0.5), null, r, 6) != null) return;
        }
    }

    static boolean bezet(double x, double z) {
        for (Groep g : GROEPEN) {
            double dx = g.thuis.x - x, dz = g.thuis.z - z;
            if (dx * dx + dz * dz < 22 * 22) return true;
        }
        return false;
    }

    static Soort kies(RandomSource r, boolean water) {
        int som = 0;
        // Weighted pick over the enum's gewicht, with KIKKERS left out. The water weights sum to 7
        // (EENDJES 3, VISJES 3, OTTER 1). The land weights sum to 9, and the Zone 9 kinds add 0 to
        // it. Example on land: x in 0..8 gives KONIJNTJES for 0-2, VLINDERS for 3-5, GUHKUDDE for
        // 6-7 and BLUBKUDDE for 8. A weight of 0 never gets x below zero, so those kinds are never
        // chosen here.
        for (Soort s : Soort.values()) if (s.water == water && s != Soort.KIKKERS) som += s.gewicht;
        int x = r.nextInt(som);
        for (Soort s : Soort.values()) {
            if (s.water != water || s == Soort.KIKKERS) continue;
            if ((x -= s.gewicht) < 0) return s;
        }
        // Fallback only. Because x is below som, the loop above always returns first.
        return water ? Soort.EENDJES : Soort.KONIJNTJES;
    }

    /** Zet een groep neer rond {@code bij}, vindt zelf een passende plek binnen {@code zoek} blokken. */
    @Nullable
    public static Groep maak(ServerLevel sl, Soort s, Vec3 bij, @Nullable String vast, RandomSource r, int zoek) {
        for (int poging = 0; poging < 16; poging++) {
            // Attempt 0 uses the exact spot, later ones a random offset in [-zoek, zoek]. Example:
            // zoek 6 gives nextInt(13) - 6.
            int x = Mth.floor(bij.x) + (poging == 0 ? 0 : r.nextInt(zoek * 2 + 1) - zoek);
            int z = Mth.floor(bij.z) + (poging == 0 ? 0 : r.nextInt(zoek * 2 + 1) - zoek);
            if (!sl.isLoaded(new BlockPos(x, 64, z))) continue;
            // Ducks need one block of water, every other kind two.
            double wy = waterTop(sl, x, z, s == Soort.EENDJES ? 1 : 2);
            double ly = land(sl, x, z);
            boolean water = s.water;
            // Frogs also need water within two blocks (oever).
            if (water ? Double.isNaN(wy) : (Double.isNaN(ly) || (s == Soort.KIKKERS && !oever(sl, x, z)))) continue;
            Vec3 thuis = new Vec3(x + 0.5, water ? wy : ly, z + 0.5);
            // sinds is the creation game time, which the LEVEN age rule measures from.
            Groep g = new Groep(sl, s, thuis, vast, water ? wy : Double.NaN, sl.getGameTime());
            vul(sl, g, r);
            // lid drops members whose NlBeest.maak returned null. If none were made, this gives up
            // without trying other spots.
            if (g.leden.isEmpty()) return null;
            GROEPEN.add(g);
            gemaakt++;
            return g;
        }
        return null;
    }

    // ---- de groepen ---------------------------------------------------------

    private static void lid(Groep g, NlBeest beest, RandomSource r) {
        // fase is random in 0..2π.
        if (beest != null) g.leden.add(new Lid(beest, r.nextDouble() * Math.PI * 2));
    }

    private static void vul(ServerLevel sl, Groep g, RandomSource r) {
        var c = g.thuis;
        var yaw = r.nextFloat() * 360f;
        switch (g.soort) {
            case EENDJES -> {
                lid(g, NlBeest.maak(sl, c, yaw, "guh_eendje", "textures/entity/guh_eendje.png", "guh_eendje", "zwem", 1f), r);
                // The bound is redrawn on every check, which still gives 2 or 3 chicks, each 0.7
                // further behind along -x.
                for (int i = 1; i <= 2 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(-i * 0.7, 0, 0), yaw, "guh_eendje",
                            "textures/entity/guh_eendje_kuiken.png", "guh_eendje", "zwem", 0.55f), r);
                }
            }
            case VISJES -> {
                for (int i = 0; i < 3 + r.nextInt(2); i++) {
                    // Pink, silver or plain, each with a one-in-three chance.
                    String tex = "vadsrijk/beestjes/visje" + (r.nextInt(3) == 0 ? "_roze" : r.nextBoolean() ? "_zilver" : "");
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() - 0.5, -0.5, r.nextDouble() - 0.5), yaw,
                            "vadsrijk/beestjes/visje", "textures/" + tex + ".png", "vadsrijk/beestjes/visje", "zwem",
                            0.8f + r.nextFloat() * 0.3f), r);
                }
            }
            case OTTER -> lid(g, NlBeest.maak(sl, c.add(0, -0.15, 0), yaw,
                    "vadsrijk/beestjes/otterguh", "textures/vadsrijk/beestjes/otterguh.png",
                    "vadsrijk/beestjes/otterguh", "drijf", 1f), r);
            case KIKKERS -> {
                String[] tint = {"geel", "mint", "roze"};
                for (int i = 0; i < 2 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() * 2 - 1, 0, r.nextDouble() * 2 - 1), yaw,
                            "kikkerguh", "textures/entity/kikkerguh_" + tint[r.nextInt(3)] + ".png",
                            "kikkerguh", "animation.kikkerguh.idle", 0.45f), r);
                }
            }
            case KONIJNTJES -> {
                String[] tint = {"", "_choco", "_grijs", "_roze", "_wit"};
                for (int i = 0; i < 2 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() * 2 - 1, 0, r.nextDouble() * 2 - 1), yaw,
                            "guh_konijntje", "textures/entity/guh_konijntje" + tint[r.nextInt(tint.length)] + ".png",
                            "guh_konijntje", "idle", 0.9f), r);
                }
            }
            case VLINDERS -> {
                String[] tint = {"kaasgeel", "lila", "mint", "roze"};
                for (int i = 0; i < 3 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(0, 1.5, 0), yaw,
                            "knabbelvlindertje", "textures/entity/knabbelvlindertje_" + tint[r.nextInt(4)] + ".png",
                            "knabbelvlindertje", "fly", 0.8f), r);
                }
            }
            case GUHKUDDE -> {
                String[] tint = {"", "_room", "_karamel", "_lavendel"};
                for (int i = 0; i < 3 + r.nextInt(3); i++) {
                    // The fourth and fifth kudde members, if any, are small.
                    boolean klein = i > 2;
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() * 4 - 2, 0, r.nextDouble() * 4 - 2), yaw,
                            "vadsrijk/beestjes/wilde_guh", "textures/vadsrijk/beestjes/wilde_guh" + tint[r.nextInt(tint.length)] + ".png",
                            "vadsrijk/beestjes/wilde_guh", "idle", klein ? 0.6f : 1f), r);
                }
            }
            case BLUBKUDDE -> {
                // elke blub krijgt een eigen look
                for (int i = 0; i < 3 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() * 3 - 1.5, 0, r.nextDouble() * 3 - 1.5), yaw,
                            "blubguh", BlubLook.textuur(r), "blubguh", "idle", 0.6f), r);
                }
            }
            case VOUWVOGELTJES -> {
                String kleur = "_blij";
                for (int i = 0; i < 2 + r.nextInt(3); i++) {
                    lid(g, NlBeest.maak(sl, c.add(0, 2.0, 0), yaw,
                            VOUWVOGEL + kleur, "textures/" + VOUWVOGEL + kleur + ".png", VOUWVOGEL, "loop", 0.3f + r.nextFloat() * 0.08f), r);
                }
            }
            case KAASMEESJES -> {
                for (int i = 0; i < 2 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() * 2 - 1, 0, r.nextDouble() * 2 - 1), yaw,
                            "kaasmeesje", "textures/entity/kaasmeesje.png", "kaasmeesje", "animation.kaasmeesje.idle", 0.8f), r);
                }
            }
            case WURMPJES -> {
                // krioelende mini-wurmpjes
                for (int i = 0; i < 1 + r.nextInt(2); i++) {
                    lid(g, NlBeest.maak(sl, c.add(r.nextDouble() * 2 - 1, 0, r.nextDouble() * 2 - 1), yaw,
                            WURM, "textures/" + WURM + ".png", WURM, "idle", 0.6f), r);
                }
            }
        }
        // een eerste, spreidende pauze
        for (Lid l : g.leden) l.pauze = 20 + r.nextInt(60);
    }

    static void ruim(Groep g) {
        // Entities already removed are not discarded again.
        for (Lid l : g.leden) if (!l.beest.isRemoved()) l.beest.discard();
        g.leden.clear();
    }

    /** Ruim álle beestjesgroepen op; geeft het aantal opgeruimde groepen. */
    public static int alleWeg() {
        // Counts and clears groups of every level.
        int n = GROEPEN.size();
        for (Groep g : GROEPEN) ruim(g);
        GROEPEN.clear();
        return n;
    }

    // ---- het bewegen (per groep, soort-specifiek) ---------------------------

    static void beweeg(ServerLevel sl, Groep g) {
        var r = sl.getRandom();
        switch (g.soort) {
            case EENDJES -> eendjes(sl, g, r);
            case VISJES -> visjes(sl, g, r);
            case OTTER -> otter(sl, g, r);
            case KIKKERS -> kikkers(sl, g, r);
            case KONIJNTJES -> loop(sl, g, r, 0.09, 6, "walk", new String[]{"idle", "eet", "zit", "binky"}, 3.5);
            case VLINDERS -> vlinders(sl, g);
            case GUHKUDDE -> kudde(sl, g, r, 0.045, "walk", new String[]{"idle", "eet", "idle"});
            case BLUBKUDDE -> kudde(sl, g, r, 0.05, "walk", new String[]{"idle", "blij", "idle"});
            case VOUWVOGELTJES -> vouwvogeltjes(sl, g, r);
            case KAASMEESJES -> loop(sl, g, r, 0.07, 5, "animation.kaasmeesje.hop",
                    new String[]{"animation.kaasmeesje.idle", "animation.kaasmeesje.peck"}, 3.0);
            case WURMPJES -> loop(sl, g, r, 0.03, 3, "hop", new String[]{"idle"}, 0);
        }
    }

    /** Stap een lid richting {@code naar} met snelheid {@code snel}; true als (bijna) aangekomen. */
    static boolean stap(Lid l, Vec3 naar, double snel) {
        Vec3 d = naar.subtract(l.pos);
        double len = d.length();
        // Within one step the member snaps onto the target, so it never overshoots and oscillates.
        if (len <= snel) {
            l.pos = naar;
            return true;
        }
        l.pos = l.pos.add(d.scale(snel / len));
        return false;
    }

    /** Een plek op het water binnen {@code straal} van het thuis; null als het water er hier niet is. */
    @Nullable
    static Vec3 waterDoel(ServerLevel sl, Groep g, RandomSource r, double straal, int diepte) {
        for (int i = 0; i < 6; i++) {
            double x = g.thuis.x + (r.nextDouble() * 2 - 1) * straal;
            double z = g.thuis.z + (r.nextDouble() * 2 - 1) * straal;
            double y = waterTop(sl, Mth.floor(x), Mth.floor(z), diepte);
            // Only water within 0.6 of the group's own level counts, so other water surfaces
            // nearby are ignored.
            if (!Double.isNaN(y) && Math.abs(y - g.waterY) < 0.6) return new Vec3(x, g.waterY, z);
        }
        return null;
    }

    /** Een droge plek binnen {@code straal} van {@code rond}, of null. {@code oever} = moet naast water liggen. */
    @Nullable
    static Vec3 landDoel(ServerLevel sl, Vec3 rond, RandomSource r, double straal, boolean oever) {
        for (int i = 0; i < 6; i++) {
            int x = Mth.floor(rond.x + (r.nextDouble() * 2 - 1) * straal);
            int z = Mth.floor(rond.z + (r.nextDouble() * 2 - 1) * straal);
            double y = land(sl, x, z);
            if (Double.isNaN(y)) continue;
            if (oever && !oever(sl, x, z)) continue;
            return new Vec3(x + 0.5, y, z + 0.5);
        }
        return null;
    }

    /** Eendjes: de moeder zwemt over het water, de kuikens volgen in een rijtje. */
    static void eendjes(ServerLevel sl, Groep g, RandomSource r) {
        // The mother is index 0 because vul adds her before the chicks.
        Lid moeder = g.leden.get(0);
        if (moeder.pauze > 0) {
            moeder.pauze--;
        } else if (stap(moeder, moeder.doel, 0.045)) {
            Vec3 d = waterDoel(sl, g, r, 7, 1);
            moeder.doel = d != null ? d : g.thuis;
            moeder.pauze = 40 + r.nextInt(120);
            if (r.nextInt(4) == 0) sl.playSound(null, BlockPos.containing(moeder.pos),
                    SoundEvent.createVariableRangeEvent(Guhs.id("waterdiertjes.kuiken_piep")), SoundSource.NEUTRAL, 0.3f, 1.2f);
        }
        moeder.beest.zet(moeder.pos);
        // de kuikens volgen, elk op 0,75 blok achter het beestje vóór zich
        Lid voor = moeder;
        for (int i = 1; i < g.leden.size(); i++) {
            Lid l = g.leden.get(i);
            // The point 0.75 blocks short of the member in front, on the line from this chick to
            // it.
            Vec3 achter = voor.pos.add(voor.pos.subtract(l.pos).normalize().scale(-0.75));
            // Moves only beyond 0.8, a little more than the 0.75 gap, so a chick at rest does not
            // jitter.
            if (l.pos.distanceToSqr(voor.pos) > 0.8 * 0.8) stap(l, achter, 0.06);
            // Chicks are pinned just under the group's water level, whatever their own y is.
            l.beest.zet(new Vec3(l.pos.x, g.waterY - 0.05, l.pos.z));
            voor = l;
        }
    }

    /** Visjes: elk visje een eigen rondje, af en toe een sprongetje uit het water. */
    static void visjes(ServerLevel sl, Groep g, RandomSource r) {
        for (Lid l : g.leden) {
            if (l.sprongT >= 0) {   // springt
                l.sprongT++;
                // A 14-tick jump. f runs from 1/14 to 1, and the arc peaks 1.1 blocks up at tick
                // 7.
                double f = l.sprongT / 14.0;
                Vec3 v = l.sprongVan.lerp(l.sprongNaar, f).add(0, Math.sin(f * Math.PI) * 1.1, 0);
                l.beest.zet(v);
                if (l.sprongT >= 14) {
                    l.sprongT = -1;
                    l.pos = l.sprongNaar;
                    sl.sendParticles(ParticleTypes.SPLASH, v.x, g.waterY, v.z, 8, 0.2, 0.05, 0.2, 0.05);
                    sl.playSound(null, BlockPos.containing(v), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.25f, 1.6f);
                    l.beest.anim("zwem");
                }
                continue;
            }
            if (stap(l, l.doel, 0.07)) {
                Vec3 d = waterDoel(sl, g, r, 5, 2);
                // Fish swim half a block below the group's water level.
                l.doel = d != null ? new Vec3(d.x, g.waterY - 0.5, d.z) : new Vec3(g.thuis.x, g.waterY - 0.5, g.thuis.z);
            }
            // About one jump per 500 ticks per fish.
            if (r.nextInt(500) == 0) {   // een sprong
                l.sprongT = 0;
                l.sprongVan = new Vec3(l.pos.x, g.waterY - 0.2, l.pos.z);
                Vec3 d = waterDoel(sl, g, r, 2, 2);
                // Without water nearby, the fish jumps straight back to where it was.
                l.sprongNaar = d != null ? new Vec3(d.x, g.waterY - 0.5, d.z) : l.pos;
                l.beest.anim("spring");
                sl.sendParticles(ParticleTypes.SPLASH, l.pos.x, g.waterY, l.pos.z, 6, 0.15, 0.05, 0.15, 0.05);
                // Skips zet this tick; the arc starts positioning next tick.
                continue;
            }
            l.beest.zet(l.pos);
        }
    }

    /** De otter dobbert traag, draait langzaam en klapt soms met zijn poten. */
    static void otter(ServerLevel sl, Groep g, RandomSource r) {
        Lid l = g.leden.get(0);
        // tel-af voor de eenmalige klap-animatie
        if (l.actieT > 0 && --l.actieT == 0) l.beest.anim("drijf");   // terug naar z'n eigen dobber-clipje
        if (l.pauze > 0) l.pauze--;
        else if (stap(l, l.doel, 0.018)) {
            Vec3 d = waterDoel(sl, g, r, 4, 2);
            l.doel = d != null ? new Vec3(d.x, g.waterY - 0.15, d.z) : l.pos;
            l.pauze = 60 + r.nextInt(200);
            if (r.nextInt(3) == 0) {    // een poot-klap
                l.beest.anim("klap");
                l.actieT = 40;
                sl.playSound(null, BlockPos.containing(l.pos), SoundEvents.TURTLE_EGG_CRACK, SoundSource.NEUTRAL, 0.4f, 1.6f);
            }
        }
        // de eigen, trage dobber: een sinusje rond de waterlijn
        double golf = Math.sin((g.ticks + l.fase * 30) * 0.08) * 0.04;
        l.beest.zet(new Vec3(l.pos.x, g.waterY - 0.15 + golf, l.pos.z));
        // 0.3 degrees per tick is a full turn every 1200 ticks.
        l.beest.setYRot(l.beest.getYRot() + 0.3f);
    }

    /** Kikkers: stilzitten, kwaken, en af en toe een sprongetje langs de oever. */
    static void kikkers(ServerLevel sl, Groep g, RandomSource r) {
        for (Lid l : g.leden) {
            // lopende sprong: een kleine boog naar de landingsplek
            if (l.sprongT >= 0) {   // springt
                l.sprongT++;
                // A 10-tick hop, peaking 0.7 blocks up.
                double f = l.sprongT / 10.0;
                l.beest.zet(l.sprongVan.lerp(l.sprongNaar, f).add(0, Math.sin(f * Math.PI) * 0.7, 0));
                if (l.sprongT >= 10) { l.sprongT = -1; l.pos = l.sprongNaar; l.beest.anim("animation.kikkerguh.idle"); }
                continue;
            }
            if (l.actieT > 0 && --l.actieT == 0) l.beest.anim("animation.kikkerguh.idle");
            // Decrements before testing, so the frog acts on the tick pauze reaches 0.
            if (--l.pauze > 0) continue;
            l.pauze = 60 + r.nextInt(160);
            if (r.nextInt(3) == 0) {    // een kwaakje
                l.beest.anim("animation.kikkerguh.croak");
                l.actieT = 30;
                sl.playSound(null, BlockPos.containing(l.pos), SoundEvents.FROG_AMBIENT, SoundSource.NEUTRAL, 0.5f, 1.3f);
                continue;
            }
            // een sprongetje naar een oeverplek niet ver van huis
            Vec3 d = landDoel(sl, l.pos, r, 3, true);
            // The landing spot must stay within 8 blocks of home (64 = 8 squared). Otherwise the
            // frog just waits out a new pause.
            if (d != null && d.distanceToSqr(g.thuis) < 64.0) {
                l.sprongT = 0;
                l.sprongVan = l.pos;
                l.sprongNaar = d;
                l.beest.anim("animation.kikkerguh.hop");
            }
        }
    }

    /** Knabbelvlindertjes: een zachte zwerm rond het thuis, boven de grond. */
    static void vlinders(ServerLevel sl, Groep g) {
        for (Lid l : g.leden) {
            // The path depends only on ticks and fase. Height follows the terrain each tick, 1.2 ±
            // 0.6 above the ground.
            double t = g.ticks * 0.03 + l.fase;
            double x = g.thuis.x + Math.cos(t) * 2.5 + Math.sin(t * 2.3) * 1.2;
            double z = g.thuis.z + Math.sin(t * 1.3) * 2.5;
            double grond = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            l.beest.zet(new Vec3(x, grond + 1.2 + Math.sin(t * 3) * 0.6, z));
        }
    }

    /** Vouwvogeltjes: ze cirkelen traag boven hun thuis, met af en toe een geluidje. */
    static void vouwvogeltjes(ServerLevel sl, Groep g, RandomSource r) {
        for (Lid l : g.leden) {
            double t = g.ticks * 0.022 + l.fase;
            // Each bird circles at radius 4 ± 1.5, squashed to 0.8 along z.
            double s = 4.0 + Math.sin(l.fase * 3) * 1.5;
            double x = g.thuis.x + Math.cos(t) * s;
            double z = g.thuis.z + Math.sin(t) * s * 0.8;
            // Height follows the home's y, not the terrain below.
            l.beest.zet(new Vec3(x, g.thuis.y + 3.2 + Math.sin(t * 2.1) * 0.9, z));
        }
        // Checked every 60 ticks, with a one-in-six chance of a sound.
        if (g.ticks % 60 == 0 && r.nextInt(6) == 0) {
            Vec3 v = g.leden.get(0).beest.position();
            sl.playSound(null, BlockPos.containing(v), SoundEvent.createVariableRangeEvent(Guhs.id("vr.z9leven.blad")),
                    SoundSource.NEUTRAL, 0.25f, 1.4f);
        }
    }

    /** Algemene rondloper: konijntje, kaasmeesje, wurmpje — ze treuzelen en vluchten soms weg van de speler. */
    static void loop(ServerLevel sl, Groep g, RandomSource r, double snel, double straal, String loop, String[] pauze, double wegvlucht) {
        for (Lid l : g.leden) {
            // een speler in de buurt? even wegdartelen in plaats van rustig te blijven zitten
            ServerPlayer dicht = (ServerPlayer) sl.getNearestPlayer(l.pos.x, l.pos.y, l.pos.z, wegvlucht, false);
            // A member flees only while resting. Once walking, it keeps its route.
            if (dicht != null && l.pauze > 0) {
                // Only the horizontal direction counts. When standing right on the player there is
                // no direction, and no flight.
                Vec3 weg = l.pos.subtract(dicht.position()).multiply(1, 0, 1);
                // Flees to a dry spot about 4 blocks away, ± 1.5.
                Vec3 d = weg.lengthSqr() < 0.01 ? null : landDoel(sl, l.pos.add(weg.normalize().scale(4)), r, 1.5, false);
                if (d != null) { l.doel = d; l.pauze = 0; }
            }
            if (l.pauze > 0) {
                l.pauze--;
                l.beest.zet(l.pos);
                continue;
            }
            if (stap(l, l.doel, snel)) {
                l.beest.anim(pauze[r.nextInt(pauze.length)]);
                l.pauze = 40 + r.nextInt(120);
                Vec3 d = landDoel(sl, g.thuis, r, straal, false);
                l.doel = d != null ? d : g.thuis;
            } else {
                l.beest.anim(loop);
            }
            // Follows the ground. Over water, where land is NaN, the member keeps its last y.
            double y = land(sl, Mth.floor(l.pos.x), Mth.floor(l.pos.z));
            l.beest.zet(new Vec3(l.pos.x, Double.isNaN(y) ? l.pos.y : y, l.pos.z));
            if (!Double.isNaN(y)) l.pos = new Vec3(l.pos.x, y, l.pos.z);
        }
    }

    /** Een landkudde: ze trekken samen naar een gras-plek, grazen, en drentelen weer op. */
    static void kudde(ServerLevel sl, Groep g, RandomSource r, double snel, String loop, String[] pauze) {
        // ticks is incremented before beweeg, so the first pass sees 1. The kudde therefore picks
        // a pasture at once, then every 400 ticks.
        if (g.ticks % 400 == 1) {   // de kudde kiest een nieuwe weiplek
            Vec3 d = landDoel(sl, g.thuis, r, 18, false);
            g.kuddeDoel = d != null ? d : g.thuis;
            for (Lid l : g.leden) {
                // The pattern test also covers a null result, which falls back to the kudde
                // target.
                l.doel = landDoel(sl, g.kuddeDoel, r, 3, false) instanceof Vec3 v ? v : g.kuddeDoel;
                // A pause of 0-39 ticks staggers the start so the kudde does not set off in step.
                l.pauze = r.nextInt(40);
            }
        }
        for (Lid l : g.leden) {
            if (l.pauze > 0) {
                l.pauze--;
                continue;
            }
            if (stap(l, l.doel, snel)) {
                l.beest.anim(pauze[r.nextInt(pauze.length)]);
                l.pauze = 100 + r.nextInt(200);
                Vec3 d = landDoel(sl, g.kuddeDoel, r, 3, false);
                // With no dry spot near the target, the member stays where it is.
                l.doel = d != null ? d : l.pos;
            } else {
                l.beest.anim(loop);
            }
            double y = land(sl, Mth.floor(l.pos.x), Mth.floor(l.pos.z));
            if (!Double.isNaN(y)) l.pos = new Vec3(l.pos.x, y, l.pos.z);
            l.beest.zet(l.pos);
        }
    }

    /** Aantal groepen per soort. */
    public static java.util.Map<Soort, Integer> telling() {
        java.util.Map<Soort, Integer> m = new java.util.LinkedHashMap<>();
        for (Groep g : GROEPEN) m.merge(g.soort, 1, Integer::sum);
        return m;
    }
}
