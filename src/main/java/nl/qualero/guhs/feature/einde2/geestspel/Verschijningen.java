package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De verschijningen in de geestenwereld: de maan bij de hemelvijver tijdens een
 * maannacht, en de reiger, het vosje en de koh die af en toe in het gezichtsveld
 * opduiken. Wie ze ziet, krijgt een aandenken.
 *
 * Daarnaast houdt deze klasse de maannacht en de geestentij bij, die voor de hele
 * dimensie gelden.
 */
public final class Verschijningen {
    /**
     * Durations are in ticks: 3000 ticks is 150 seconds at 20 ticks per second, and 2000 ticks is
     * 100 seconds.
     */
    public static final int MAAN_DUUR = 3000;
    public static final int TIJ_DUUR = 2000;

    public static final int PROBEER = 1200; // 1 minuut

    /** Kans per minuut dat een maannacht of geestentij begint, als 1 op X. */
    static final int MAAN_KANS = 40;
    static final int TIJ_KANS = 12;

    private record Zicht(String soort, long tot, Vec3 van, Vec3 naar, long start) {}

    /**
     * At most one active appearance per player.
     */
    private static final Map<UUID, Zicht> NU = new ConcurrentHashMap<>();
    /** Hoe vaak er bij een poging niets verscheen; elke mislukte poging verhoogt de kans. */
    private static final Map<UUID, Integer> PECH = new ConcurrentHashMap<>();

    /** Kijkteller per speler voor de huidige verschijning. */
    private static final Map<UUID, Integer> GEKEKEN = new ConcurrentHashMap<>();

    /** Tot wanneer maannacht en geestentij duren; gedeeld over de hele dimensie. */
    private static volatile long maanTot;
    private static volatile long tijTot;
    /** De reuzen tijdens Geestentij, zodat ze straks weer opgeruimd kunnen worden. */
    private static final List<net.minecraft.world.entity.Entity> REUZEN =
            new java.util.ArrayList<>();

    private Verschijningen() {}

    public static boolean maannacht(ServerLevel level) {
        return level.getGameTime() < maanTot;
    }

    public static boolean geestentij(ServerLevel level) {
        return level.getGameTime() < tijTot;
    }

    /** Het aandenken dat bij een gezien verschijning hoort. */
    static net.minecraft.world.item.Item aandenken(String soort) {
        return switch (soort) {
            case "reiger" -> E2GeestSpelFeature.VEER.get();
            case "vosje" -> E2GeestSpelFeature.GOUDEN_ROL.get();
            case "koh" -> E2GeestSpelFeature.KOH_SCHUB.get();
            default -> E2GeestSpelFeature.MAANDRUPPEL.get();
        };
    }

    // ------------------------------------------------------------------ gezien

    /** Een verschijning wordt voor het eerst gezien. */
    static void gezien(ServerPlayer p, String soort) {
        // Each kind is rewarded once. A repeat call changes nothing.
        if (lijn().vlag(p, soort)) return;
        lijn().vlag(p, soort, true);
        // The total is recounted from the flags rather than incremented, so a kind can never count
        // twice.
        int n = 0;
        for (String s : GeestLijnen.ZELDZAAM) if (lijn().vlag(p, s)) n++;
        lijn().zet(p, n);

        GeestSpel.geef(p, aandenken(soort), 1);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.zicht." + soort + ".gezien");
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.zicht.teller", n, 4);
        GeestSpel.geluid(p, "geest.maannacht", 0.6f, 1.4f);
        VerhaalSync.sync(p);
    }

    private static Verhaallijn lijn() {
        return GeestLijnen.verschijningen();
    }

    // --------------------------------------------------------------- het zicht

    /** Uit de looptick, in de dimensie. */
    static void tick(ServerPlayer p) {
        Zicht z = NU.get(p.getUUID());
        long nu = p.level().getGameTime();
        if (z != null) {
            beweeg(p, z, nu);
            return;
        }
        // De maan is een plek, geen loterij.
        if (maannacht(p.level()) && !lijn().vlag(p, "maan")
                && GeestToegang.zoneOpen(p, "hemelvijver")) {
            Vec3 v = GeestPlek.midden("plek_hemelvijver");
            if (v != null && p.position().closerThan(v, 40)) {
                GeestScenes.speel(p, "einde2_geest_spel_maannacht",
                        s -> gezien(s, "maan"));
                return;
            }
        }
        // De reiger, het vosje en de koh komen naar Mink toe. Eens in de 30 sec meten
        if ((p.tickCount + p.getId()) % 600 >= 10) return;
        java.util.List<String> open = new java.util.ArrayList<>();
        for (String s : java.util.List.of("reiger", "vosje", "koh")) {
            if (!lijn().vlag(p, s)) open.add(s);
        }
        if (open.isEmpty()) return;
        // Verschijningen laten zich niet afdwingen; na elke mislukte poging wordt de kans groter.
        int pech = PECH.getOrDefault(p.getUUID(), 0);
        // The first roll is 1 in 14, and each miss lowers X by one until it stops at 1 in 3 after
        // 11 misses.
        int kans = Math.max(3, 14 - pech);
        if (p.getRandom().nextInt(kans) != 0) {
            PECH.put(p.getUUID(), pech + 1);
            return;
        }
        PECH.remove(p.getUUID());
        verschijn(p, open.get(p.getRandom().nextInt(open.size())));
    }

    /** Een verschijning komt in haar gezichtsveld tevoorschijn. */
    static boolean verschijn(ServerPlayer p, String soort) {
        weg(p);
        long nu = p.level().getGameTime();
        // Adds a random offset of up to 45 degrees either side of where the player is looking.
        double kijk = Math.toRadians(p.getYRot()
                + (p.getRandom().nextDouble() - 0.5) * 90);
        // Een punt voor haar uit (tot 45 graden naast haar kijkrichting),
        //  en een lijn opzij waarlangs het loopt
        Vec3 voor = new Vec3(-Math.sin(kijk), 0, Math.cos(kijk));
        Vec3 opzij = new Vec3(-voor.z, 0, voor.x);
        Vec3 van;
        Vec3 naar;
        String type;
        java.util.function.Consumer<net.minecraft.nbt.CompoundTag> nbt;
        switch (soort) {
            case "reiger" -> {
                Vec3 m = p.position().add(voor.scale(34)).add(0, 14, 0);
                van = m.add(opzij.scale(-30));
                naar = m.add(opzij.scale(30));
                type = "guhs:mistreiger";
                nbt = t -> { t.putInt("Soort", 1); t.putBoolean("Stil", true);
                    t.putString("Houding", "vlieg"); };
            }
            case "vosje" -> {
                Vec3 eiland = eiland(p);
                // PECH was already cleared, so the next attempt starts again at 1 in 14.
                if (eiland == null) return false; // geen plek; volgende keer weer
                van = eiland; naar = eiland;
                type = "guhs:kennisvosje";
                nbt = t -> { t.putInt("Soort", 1); t.putBoolean("Gouden", true);
                    t.putBoolean("Stil", true); };
            }
            default -> { // koh
                Vec3 m = p.position().add(voor.scale(30)).add(0, -4, 0);
                van = m.add(opzij.scale(-24));
                naar = m.add(opzij.scale(24));
                type = "guhs:koh";
                nbt = t -> { t.putInt("Soort", 0); t.putBoolean("Stil", true);
                    t.putString("Houding", "kruip"); };
            }
        }
        // vosje blijft staan en kijkt naar haar
        float yaw = (float) (Math.toDegrees(Math.atan2(naar.z - van.z, naar.x - van.x)) - 90);
        net.minecraft.world.entity.Entity e = GeestActeurs.zorg(p, "zicht", type, van,
                soort.equals("vosje") ? p.getYRot() + 180 : yaw, nbt);
        if (e == null) return false;
        e.setNoGravity(true);
        // The fox stays for 500 ticks and the others for 360.
        NU.put(p.getUUID(), new Zicht(soort, nu + (soort.equals("vosje") ? 500 : 360), van, naar, nu));
        GEKEKEN.remove(p.getUUID());
        GeestSpel.geluid(p, soort.equals("koh") ? "geest.koh_kraak" : "geest.lantaarn_tinkel", 0.5f, 0.6f);
        return true;
    }

    /** Een plek op enige afstand waar het vosje kan verschijnen. */
    @Nullable
    private static Vec3 eiland(ServerPlayer p) {
        java.util.List<Vec3> kandidaten = new java.util.ArrayList<>();
        for (String prefix : java.util.List.of("kennisvos_", "libelkonijnguh_",
                "bezienswaardigheid_", "plek_")) {
            for (String id : GeestPlek.alleMet(prefix)) {
                Vec3 v = GeestPlek.midden(id);
                if (v == null) continue;
                // Only places 24 to 64 blocks away qualify.
                if (p.position().closerThan(v, 24)) continue; // te dichtbij is geen verrassing
                if (p.position().closerThan(v, 64)) kandidaten.add(v);
            }
        }
        return kandidaten.isEmpty() ? null
                : kandidaten.get(p.getRandom().nextInt(kandidaten.size()));
    }

    private static void beweeg(ServerPlayer p, Zicht z, long nu) {
        net.minecraft.world.entity.Entity e = GeestActeurs.van(p, "zicht");
        if (e == null || nu >= z.tot()) {
            weg(p);
            return;
        }
        // Linear progress from start to end, capped at 1. A heron lives 360 ticks, so at 180 ticks
        // f is 0.5 and it sits halfway along its 60-block line.
        double f = Math.min(1, (double) (nu - z.start()) / (z.tot() - z.start()));
        Vec3 waar = z.van().add(z.naar().subtract(z.van()).scale(f));
        // The fox has the same start and end point, so it is never moved.
        if (!z.van().equals(z.naar())) e.setPos(waar);
        // Wie te dichtbij komt, laat de verschijning verdwijnen; het vosje telt dan als gezien.

        if (p.position().closerThan(e.position(), 9)) {
            if (z.soort().equals("vosje") && !lijn().vlag(p, "vosje")) gezien(p, "vosje");
            p.level().sendParticles(p, net.minecraft.core.particles.ParticleTypes.END_ROD, false, false,
                    e.getX(), e.getY() + 0.6, e.getZ(), 20, 0.3, 0.4, 0.3, 0.05);
            weg(p);
            return;
        }
        if (z.soort().equals("vosje")) {
            p.level().sendParticles(p, net.minecraft.core.particles.ParticleTypes.WAX_ON, false, false,
                    e.getX(), e.getY() + 0.5, e.getZ(), 3, 0.3, 0.3, 0.3, 0.01);
        }
        // Wie er lang genoeg naar kijkt, heeft het gezien.
        if (GeestSpel.kijktNaar(p, e.position().add(0, e.getBbHeight() / 2f, 0), 14, 96)) {
            // Adds 10 for every tick of looking, so two looking ticks reach 20. They need not be
            // consecutive, because the count only resets when a new appearance starts or this one
            // is removed.
            int g = GEKEKEN.merge(p.getUUID(), 10, Integer::sum);
            if (g >= 20 && !lijn().vlag(p, z.soort())) {
                gezien(p, z.soort());
            }
        }
    }

    /** Rechtsklik op een eigen zicht: telt als gezien en haalt het weg. */
    static boolean klik(ServerPlayer p, net.minecraft.world.entity.Entity e) {
        // Only the clicking player's own appearance is handled; anything else returns false.
        if (!"zicht".equals(GeestActeurs.naam(e)) || !p.getUUID().equals(GeestActeurs.eigenaar(e))) return false;
        Zicht z = NU.get(p.getUUID());
        // When no appearance is recorded, the entity is still removed, but nothing is marked as
        // seen.
        if (z != null) gezien(p, z.soort());
        weg(p);
        return true;
    }

    /** Haalt de huidige verschijning van deze speler weg. */
    static void weg(ServerPlayer p) {
        NU.remove(p.getUUID());
        GEKEKEN.remove(p.getUUID());
        GeestActeurs.weg(p, "zicht", true);
    }

    /**
     * Clears all per-player state, including PECH, but does not remove the entity.
     */
    static void vergeet(ServerPlayer p) {
        NU.remove(p.getUUID());
        GEKEKEN.remove(p.getUUID());
        PECH.remove(p.getUUID());
    }

    // ----------------------------------------------------------------- de wereld

    static void levelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Geestenwereld.DIM) return;
        long nu = level.getGameTime();

        // De reuzen blijven niet eeuwig staan: na de geestentij opruimen.

        if (nu == tijTot) eindeTij(level);
        // Na de maannacht het filter bijwerken.
        if (nu == maanTot) sfeer(level);

        // De maankracht: de hemel valt in de vijver
        if (maannacht(level) && nu % 20 == 0) {
            // Falls back to the pond's place centre, and the box centre is preferred over both.
            Vec3 v = GeestPlek.midden("vijver") != null ? GeestPlek.midden("vijver")
                    : GeestPlek.midden("plek_hemelvijver");
            net.minecraft.world.phys.AABB d = GeestPlek.doos("vijver");
            Vec3 m = d != null ? d.getCenter() : v;
            if (m != null) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        m.x, m.y + 1, m.z, 12, 10, 1, 10, 0.01);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                        m.x, m.y + 0.5, m.z, 8, 10, 0.5, 10, 0.0);
            }
        }

        // Eens in de minuut kan er een maannacht of geestentij beginnen.
        if (nu % 1200 != 41 || level.players().isEmpty()) return;
        // The moon night is rolled first. A spirit tide is rolled only when that roll fails, and
        // nothing starts while either is running.
        if (!maannacht(level) && !geestentij(level) && level.getRandom().nextInt(MAAN_KANS) == 0) {
            begin(level, true);
        } else if (!maannacht(level) && !geestentij(level)
                && level.getRandom().nextInt(TIJ_KANS) == 0) {
            begin(level, false);
        }
    }

    static void begin(ServerLevel level, boolean maan) {
        long nu = level.getGameTime();
        if (maan) {
            maanTot = nu + MAAN_DUUR;
            for (ServerPlayer q : level.players()) {
                GeestSpel.verteller(q, "gui.guhs.einde2_geest_spel.maannacht.begin");
                GeestSpel.geluid(q, "geest.maannacht", 1f, 1f);
            }
        } else {
            tijTot = nu + TIJ_DUUR;
            for (ServerPlayer q : level.players()) {
                GeestSpel.verteller(q, "gui.guhs.einde2_geest_spel.geestentij.begin");
                GeestSpel.geluid(q, "geest.geestentij", 1f, 1f);
                GuhAdvancements.grant(q, "einde2_geest_spel_geestentij");
            }
            reuzen(level);
        }
        // De schermkleur volgt meteen voor wie in deze wereld is.
        sfeer(level);
    }

    /** Brengt het filter van een wereld bij haar inwoners. */
    static void sfeer(ServerLevel level) {
        for (ServerPlayer q : level.players()) sfeer(q);
    }

    static void sfeer(ServerPlayer q) {
        ServerLevel level = q.level();
        // Players outside the dimension always get both effects switched off.
        boolean hier = level.dimension() == Geestenwereld.DIM;
        nl.qualero.guhs.network.ModNetworking.sendTo(q, new GeestSpelPayloads.Sfeer(
                hier && geestentij(level), hier && maannacht(level)));
    }

    private static void reuzen(ServerLevel level) {
        // Removes the giants of an earlier tide first, so a restart never leaves two sets
        // standing.
        eindeTij(level); // eerst de vorige reuzen opruimen
        // Vier reuzen op hun vaste plekken
        for (int i = 1; i <= 4; i++) {
            Vec3 v = GeestPlek.midden("geestreus_" + i);
            if (v == null) continue;
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putString("id", "guhs:geestreus");
            t.putInt("Soort", i - 1);
            t.putBoolean("Stil", true);
            t.putBoolean("NoAI", true);
            net.minecraft.world.entity.Entity e =
                    net.minecraft.world.entity.EntityType.loadEntityRecursive(t, level,
                            net.minecraft.world.entity.EntitySpawnReason.TRIGGERED,
                            ent -> ent);
            if (e == null) continue;
            e.snapTo(v.x, v.y, v.z, level.getRandom().nextFloat() * 360, 0f);
            e.setInvulnerable(true);
            e.addTag("guhs_geestspel_acteur");
            // Only entities the level accepted are tracked for cleanup.
            if (level.addFreshEntity(e)) REUZEN.add(e);
        }
    }

    private static void eindeTij(ServerLevel level) {
        for (net.minecraft.world.entity.Entity e : REUZEN) {
            if (!e.isRemoved()) e.discard();
        }
        REUZEN.clear();
        // Het filter bijwerken.
        sfeer(level);
    }

    /** Zet maannacht en geestentij stil en ruimt de reuzen op. */
    static void stopSfeer(ServerLevel level) {
        maanTot = 0;
        tijTot = 0;
        eindeTij(level);
    }
}
