package nl.qualero.guhs.feature.einde2.spverhaal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * Ontwikkelhulpen voor de twee Sponsguh-reeksen.
 */
public final class SpVerhaalDev {

    private SpVerhaalDev() {}

    /** Zet de Guhvatar-finale op klaar, als die dat nog niet is. */
    public static void guhvatarKlaar(ServerPlayer player) {
        // Only touched when not yet finished, so finished progress is left as it is.
        if (!E2Verhaal.finaleKlaar(player)) {
            E2VerhaalDev.zetTot(player, "guhvatar_finale", 0);
            E2VerhaalDev.klaar(player, "guhvatar_finale");
        }
    }

    /** Zet een lijn opnieuw op de gegeven stap, met alle voorwaarden vooraf klaar. */
    public static void zetTot(ServerPlayer player, String lijn, int stap) {
        // Prerequisites first: the finale, and for the kroon line also the whole recept line.
        guhvatarKlaar(player);
        // De kroon-lijn komt pas na het recept.
        if (lijn.equals(SpVerhaal.KROON)) {
            klaar(player, SpVerhaal.RECEPT);
        }
        Verhaallijn l = SpVerhaal.lijn(lijn);
        // Wipe, then begin, then set the step. This way the line always restarts from scratch
        // before being placed on the requested step.
        l.wis(player);
        l.begin(player);
        l.zet(player, stap);
    }

    /** Zet een lijn op klaar. */
    public static void klaar(ServerPlayer player, String lijn) {
        Verhaallijn l = SpVerhaal.lijn(lijn);
        l.begin(player);
        // Sets the step to the line's step count, one past the last index, for example 11 for the
        // recept line.
        l.zet(player, l.stappen());
    }

    /** Wist beide lijnen. */
    public static void wis(ServerPlayer player) {
        for (String l : SpVerhaal.LIJNEN) {
            SpVerhaal.lijn(l).wis(player);
        }
    }

    /** Teleporteert de speler naar de stand-in-plek van de stap; {@code false} als die er niet is. */
    public static boolean naarPlek(ServerPlayer player, String lijn, int stap) {
        SpStappen.Plek plek = SpStappen.standIn(lijn, stap);
        ServerLevel guheinde = player.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        Vec3 naar = plek == null || guheinde == null ? null : SpStappen.wereld(guheinde, plek);
        if (naar == null) {
            return false;
        }
        // 0.1 above the bottom centre keeps the player out of the floor block. An empty flag set
        // makes the coordinates absolute, and pitch is reset to 0.
        player.teleportTo(guheinde, naar.x, naar.y + 0.1, naar.z, Set.of(),
            player.getYRot(), 0f, true);
        // Clears the fall distance built up before the teleport, so it is not counted on landing.
        player.resetFallDistance();
        return true;
    }
}
