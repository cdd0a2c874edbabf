package nl.qualero.guhs.feature.einde2.spverhaal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * De STAND-IN voor stappen die nog niet uitgewerkt zijn.
 *
 * <p>Heeft de stap een plek, dan is hij klaar zodra de speler daar komt; tot
 * dan wijst een baken van deeltjes de plek aan. Zonder plek is de stap na een
 * paar seconden vanzelf klaar.</p>
 */
public final class SpStandIn {

    /** Zo dichtbij moet je zijn, op een paar blokken.*/
    public static final double DICHTBIJ = 4.5;

    /** Een stap zónder plek is na zoveel ticks vanzelf klaar.*/
    public static final int VANZELF_TICKS = 3 * 20;

    /** Tot deze afstand is het baken te zien.*/
    public static final double BAKEN = 160;
    private static final Map<UUID, Long> SINDS = new ConcurrentHashMap<>();

    private SpStandIn() {

    }

    /**
     * Handelt de stand-in af voor de eerste actieve Spons-lijn van de speler.
     */
    static void tick(ServerPlayer p) {
        // Paused during a cutscene and while the gate is closed.
        if (!GuheindeFeature.isGuheinde(p.level()) || !SpVerhaal.open(p) || Cutscenes.bezig(p)) {
            return;
        }
        for (String lijn : SpVerhaal.LIJNEN) {
            if (!SpVerhaal.actief(p, lijn)) {
                continue;
            }

            Verhaallijn l = SpVerhaal.lijn(lijn);
            int stap = l.stap(p);
            // A real step clears the wait, so a later step without a place starts counting fresh.
            if (SpStappen.isEcht(lijn, stap)) {
                SINDS.remove(p.getUUID());
                return;
            }

            stap(p, l, stap);

            return;
        }
    }

    private static void stap(ServerPlayer p, Verhaallijn l, int stap) {
        ServerLevel level = p.level();
        SpStappen.Plek plek = SpStappen.standIn(l.id(), stap);
        long nu = level.getServer().getTickCount();
        if (plek == null) {
            // computeIfAbsent keeps the first tick, so the wait runs across ticks.
            long sinds = SINDS.computeIfAbsent(p.getUUID(), u -> nu);
            // A wait started at tick 200 completes the step at tick 260.
            if (nu - sinds >= VANZELF_TICKS) {
                SINDS.remove(p.getUUID());
                voltooi(p, l.id(), stap);
            }

            return;
        }

        // A step with a place never uses the wait, so it is cleared.
        SINDS.remove(p.getUUID());
        Vec3 doel = SpStappen.wereld(level, plek);
        if (doel == null) {
            // plek nog niet bekend in deze wereld
            return;
        }

        double dx = p.getX() - doel.x;
        double dz = p.getZ() - doel.z;
        double dy = p.getY() - doel.y;
        // Near means a horizontal circle of radius 4.5 and at most 4 blocks up or down.
        boolean dichtbij = dx * dx + dz * dz <= DICHTBIJ * DICHTBIJ && Math.abs(dy) <= 4;
        if (dichtbij) {
            voltooi(p, l.id(), stap);
        } else if (p.position().distanceToSqr(doel) <= BAKEN * BAKEN && (nu % 20) < 10) {
            for (int i = 0; i < 12; i++) {
                // 12 particles, 1.5 apart, from 0.5 to 17 blocks above the place, sent only to
                // this player.
                level.sendParticles(p, ParticleTypes.END_ROD, true, true, doel.x, doel.y + 0.5 + i * 1.5, doel.z, 1, 0.05, 0.2, 0.05, 0.0);
            }
        }
    }

    /**
     * Maak de stand-in stap klaar. Alleen geldig op een stap zónder
     * uitwerking; een ECHTE stap wordt hier niet voltooid.
     *
     * @return true als de lijn verder is geschoven
     */
    public static boolean voltooi(ServerPlayer p, String lijn, int stap) {
        // A real step is never completed here.
        if (SpStappen.isEcht(lijn, stap)) {
            return false;
        }

        Verhaallijn l = SpVerhaal.lijn(lijn);
        // A line never begun is begun first, then advanced.
        if (!l.begonnen(p)) {
            l.begin(p);
        }

        boolean verder = l.verder(p, stap);
        // The message is sent only if the line actually moved on.
        if (verder) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_verhaal.standin.klaar",
                    Component.translatable("gui.guhs.verhalen." + lijn + ".stap." + stap))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        return verder;
    }

    /**
     * Meldt een nieuwe stap: is de lijn af, dan de lijn-voltooid-mededeling;
     * bij een stand-in stap wat en waar; bij een echte stap niets.
     */
    static void nieuweStap(ServerPlayer p, String lijn, int stap) {
        Verhaallijn l = SpVerhaal.lijn(lijn);
        // A step at or past stappen means the whole line is done.
        if (stap >= l.stappen()) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_verhaal.standin.lijn_klaar",
                    Component.translatable("gui.guhs.verhalen." + lijn + ".naam"))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }

        // A real step gets no message here.
        if (SpStappen.isEcht(lijn, stap)) {
            return;
        }

        String s = String.valueOf(stap);
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_verhaal.standin.stap",
                stap, Component.translatable("gui.guhs.verhalen." + lijn + ".stap." + s),
                Component.translatable("gui.guhs.verhalen." + lijn + ".waar." + s))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Vergeet de wachttijd van deze speler. */
    static void vergeet(UUID u) {
        SINDS.remove(u);
    }
}
