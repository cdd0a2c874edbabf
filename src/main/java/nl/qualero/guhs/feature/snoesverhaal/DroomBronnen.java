package nl.qualero.guhs.feature.snoesverhaal;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.weer.WeerUnlocks;
import nl.qualero.guhs.feature.weer.Weertje;

/** Welk weerpotje bij welk stukje van de droom hoort. */
public final class DroomBronnen {
    private DroomBronnen() {}

    /** Elk stukje heeft een eigen weertje. */
    public static Weertje weertjeVoor(DroomVoortgang.Stukje stukje) {
        // The switch expression has no default, so every Stukje needs a case here or the code will
        // not compile; each of the five pieces maps to its own weertje.
        return switch (stukje) {
            case LIEDJE -> Weertje.PLUISJES;
            case BAD -> Weertje.BELLEN;
            case STER -> Weertje.STERREN;
            case DROOMZAND -> Weertje.KNUSMIST;
            case HERINNERING -> Weertje.HARTJES;
        };
    }

    /** Geeft het potje eenmalig; true als het nieuw was. */
    public static boolean geef(ServerPlayer player, Weertje weertje) {
        return WeerUnlocks.potjeEenmalig(player, weertje);
    }

    /** De fontein geeft het knabbelpotje. Eenmalig. */
    public static boolean fontein(ServerPlayer player) {
        // KNABBEL is not among the five piece weertjes, so the fountain potje is given apart from
        // the pieces and only the first call returns true.
        return geef(player, Weertje.KNABBEL);
    }
}
