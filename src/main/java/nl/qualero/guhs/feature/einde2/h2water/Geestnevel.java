package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * De Geestennevel: op bepaalde stappen zijn plekken in de Geestenwereld met een dichte nevel
 * afgesloten. Wie erin loopt wordt teruggeduwd of teruggezet en krijgt een bericht.
 */
public final class Geestnevel {

    /** Een rechthoekige nevel — lees: {@code [x0,x1] × [y0,y1] × [z0,z1]}. */
    public record Nevel(String id, int x0, int y0, int z0, int x1, int y1, int z1,
                        /** De richting naar buiten: -1/0/+1 per as. */
                        int terugX, int terugZ) {

        /**
         * The upper bounds are block-inclusive. The +1 makes the whole x1 block count, so LOTUS
         * runs from x -3.0 up to just below 6.0.
         */
        public boolean binnen(Vec3 p) {
            return p.x >= x0 && p.x < x1 + 1 && p.y >= y0 && p.y < y1 + 1
                    && p.z >= z0 && p.z < z1 + 1;
        }

        /** Diepte van {@code p} tot de buitenwand (de kleinste afstand langs de open assen). */
        double diepte(Vec3 p) {
            double d = Double.MAX_VALUE;
            // Only axes with an outward direction count. With both directions 0 the depth stays
            // MAX_VALUE, so the player is always put back.
            if (terugX < 0) d = Math.min(d, p.x - x0);
            else if (terugX > 0) d = Math.min(d, (x1 + 1) - p.x);
            if (terugZ < 0) d = Math.min(d, p.z - z0);
            else if (terugZ > 0) d = Math.min(d, (z1 + 1) - p.z);
            return d;
        }

        /** De buitenwaartse richting langs de open assen (schuin bij een hoek). */
        Vec3 terug() {
            // A corner fog such as THEE (-1, -1) gives a diagonal unit vector of about (-0.71, 0,
            // -0.71).
            return new Vec3(terugX, 0, terugZ).normalize();
        }

        /** Een plek net buiten de nevel — op de open assen, hoogte ongemoeid. */
        Vec3 buiten(Vec3 p) {
            // Both edges put the player 1.5 blocks outside the wall. For VIJVER, x0 33 gives x
            // 31.5. For LOTUS, z1 -34 gives z -31.5, which is 1.5 past the exclusive edge -33.
            double x = terugX < 0 ? x0 - 1.5 : terugX > 0 ? x1 + 2.5 : p.x;
            double z = terugZ < 0 ? z0 - 1.5 : terugZ > 0 ? z1 + 2.5 : p.z;
            return new Vec3(x, p.y, z);
        }

        Vec3 midden() {
            // The +1 matches the inclusive upper edge. For LOTUS, (-3 + 5 + 1) / 2 gives x 1.5.
            return new Vec3((x0 + x1 + 1) / 2.0, (y0 + y1 + 1) / 2.0, (z0 + z1 + 1) / 2.0);
        }
    }

    public static final Nevel LOTUS = new Nevel("lotus", -3, 80, -37, 5, 88, -34, 0, 1);
    public static final Nevel VIJVER = new Nevel("vijver", 33, 80, -5, 36, 88, 3, -1, 0);
    public static final Nevel THEE = new Nevel("thee", 23, 80, 25, 28, 88, 31, -1, -1);
    public static final Nevel LOTUS_KOH = new Nevel("lotus_koh", -90, 70, -149, -86, 78, -140, -1, 0);
    public static final Nevel VIJVER_FANG = new Nevel("vijver_fang", 168, 96, -42, 177, 104, -39, 0, 1);
    public static final Nevel THEE_VIJVER = new Nevel("thee_vijver", 168, 95, 31, 175, 103, 34, 0, -1);

    public static final List<Nevel> ALLE = List.of(LOTUS, VIJVER, THEE, LOTUS_KOH, VIJVER_FANG, THEE_VIJVER);

    private Geestnevel() {}

    /** De nevels die bij {@code stap} dicht zijn — leeg op alle andere stappen. */
    public static List<Nevel> dicht(int stap) {
        // VIJVER is only closed at step 12, while VIJVER_FANG and THEE_VIJVER are only closed at
        // step 13.
        switch (stap) {
            case 12:
                return List.of(LOTUS, VIJVER, THEE, LOTUS_KOH);
            case 13:
                return List.of(LOTUS, THEE, LOTUS_KOH, VIJVER_FANG, THEE_VIJVER);
            default:
                return List.of();
        }
    }

    /** De actieve nevels voor {@code p} — buiten de Geestenwereld, de beurt of met sluier-pas geen. */
    static List<Nevel> dicht(ServerPlayer p) {
        Verhaallijn l = E2H2Water.lijn();
        if ((Geestenwereld.in(p) || OVERAL) && l.aanDeBeurt(p) && !Sluiers.passeert(p)) {
            return dicht(l.stap(p));
        }
        return List.of();
    }

    /** Laat de nevels ook buiten de Geestenwereld gelden. */
    static volatile boolean OVERAL = false;

    // ---- spel-logica (de tick-loop) ----

    /** De laatste veilige plek buiten de nevel per speler. */
    private record Buiten(Vec3 plek, float yaw) {}

    private static final Map<UUID, Buiten> BUITEN = new ConcurrentHashMap<>();
    /**
     * Game time of the last message per player.
     */
    private static final Map<UUID, Long> BERICHT_OP = new ConcurrentHashMap<>();
    /** Tijdstip van de laatste duw per speler. */
    private static final Map<UUID, Long> DUW_OP = new ConcurrentHashMap<>();

    /** Tot deze diepte in de nevel wordt geduwd; dieper wordt teruggezet. */
    static final double DUW_DIEPTE = 1.5;
    static final int BERICHT_TICKS = 100;
    /** Afstand waarbinnen de deeltjes getoond worden. */
    static final double ZICHT = 80.0;

    public static final String BERICHT = "gui.guhs.einde2_h2_water.nevel";

    private static final ParticleOptions ROZE = new DustParticleOptions(0xFF8AD2, 3.6f);
    private static final ParticleOptions LICHT = new DustParticleOptions(0xFFC4EA, 2.6f);

    /** In welke nevel zit {@code p} nú — {@code null} als nergens. */
    @Nullable
    static Nevel waarIn(ServerPlayer p, List<Nevel> dicht) {
        Vec3 pos = p.position();
        for (Nevel n : dicht) if (n.binnen(pos)) return n;
        return null;
    }

    /** Tick: houd {@code p} buiten de dichte nevels en toon de deeltjes. */
    static void tick(ServerPlayer p) {
        List<Nevel> dicht = dicht(p);
        if (dicht.isEmpty()) return;
        houdBuiten(p, dicht);
        // Deeltjes ~5×/s, per speler verspreid over de ticks.
        if ((p.tickCount + p.getId()) % 4 == 0 && p.connection != null) toon(p, dicht);
    }

    /** Houdt {@code p} buiten elke dichte nevel: duw of terugzetten, plus bericht. */
    static void houdBuiten(ServerPlayer p, List<Nevel> dicht) {
        Nevel n = waarIn(p, dicht);
        if (n == null) {
            // Buiten de nevel: de plek onthouden als de speler staat (of de eerste keer).
            if (p.onGround() || !BUITEN.containsKey(p.getUUID())) {
                BUITEN.put(p.getUUID(), new Buiten(p.position(), p.getYRot()));
            }
            return;
        }
        // During a cutscene, or while dead, there is no push and no message either.
        if (Cutscenes.bezig(p) || !p.isAlive()) return;
        long nu = p.level().getGameTime();
        // Vlak bij de wand een duw naar buiten, dieper in de nevel terugzetten.
        if (n.diepte(p.position()) <= DUW_DIEPTE && Duwtje.mag(p)) {
            Long geduwd = DUW_OP.get(p.getUUID());
            // Pushes come at most once per 6 ticks. If the game time is earlier than the stored
            // time, the wait is dropped instead of lasting until the time catches up.
            if (geduwd == null || nu - geduwd >= 6L || nu < geduwd) {
                DUW_OP.put(p.getUUID(), nu);
                Duwtje.duw(p, n.terug(), 0.6);
            }
        } else {
            // Terug naar de laatste veilige plek als die dichtbij en buiten de nevel ligt,
            // anders naar een plek net buiten de nevel.
            Buiten b = BUITEN.get(p.getUUID());
            // The saved spot is used only within 32 blocks (1024 is 32 squared) and only if it
            // lies outside this fog.
            Vec3 naar = b != null && waarIn(p, List.of(n)) != null && !n.binnen(b.plek())
                    && b.plek().distanceToSqr(p.position()) < 1024.0
                    ? b.plek() : n.buiten(p.position());
            Duwtje.terug(p, p.level().dimension(), naar, b != null ? b.yaw() : p.getYRot());
        }
        Long gezegd = BERICHT_OP.get(p.getUUID());
        // 100 ticks is 5 seconds at 20 ticks per second, with the same handling for game time
        // going back.
        if (gezegd == null || nu - gezegd >= BERICHT_TICKS || nu < gezegd) {
            BERICHT_OP.put(p.getUUID(), nu);
            p.sendOverlayMessage(Component.translatable(BERICHT).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Stuurt deeltjes door elke {@code dicht}-nevel binnen zichtafstand. */
    static void toon(ServerPlayer p, List<Nevel> dicht) {
        ServerLevel level = p.level();
        RandomSource r = p.getRandom();
        for (Nevel n : dicht) {
            Vec3 m = n.midden();
            // The squared distance to the middle is compared with 80 blocks, the same value as
            // ZICHT.
            if (m.distanceToSqr(p.position()) > 80.0 * 80.0) continue;
            double bx = n.x1() + 1 - n.x0(), by = n.y1() + 1 - n.y0(), bz = n.z1() + 1 - n.z0();
            // Eén wolk licht, de rest roze.
            for (int i = 0; i < 4; i++) {
                double x = n.x0() + r.nextDouble() * bx;
                // Clouds start 1.5 above the floor. For LOTUS, with a height of 9, y runs from
                // 81.5 to 88.0.
                double y = n.y0() + 1.5 + r.nextDouble() * (by - 2.5);
                double z = n.z0() + r.nextDouble() * bz;
                // Only this player receives the particles: 5 per cloud, spread by a fifth of the
                // width and a sixth of the height.
                level.sendParticles(p, i == 0 ? LICHT : ROZE, true, false,
                        x, y, z, 5, bx / 5.0, by / 6.0, bz / 5.0, 0.0);
            }
        }
    }

    /** Ruimt de gegevens van een speler op. */
    static void vergeet(UUID speler) {
        // All three maps must be cleared when a player leaves, or their entries stay behind.
        BUITEN.remove(speler);
        BERICHT_OP.remove(speler);
        DUW_OP.remove(speler);
    }
}
