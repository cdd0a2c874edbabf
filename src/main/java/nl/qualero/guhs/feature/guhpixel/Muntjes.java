/*
 * Keeps a player's Guhpixel coin balance in his saved quest tag, next to a daily tally per kind
 * and a list of kinds already paid once. Both ways of earning work out what to pay first and then
 * book it through geef.
 */
package nl.qualero.guhs.feature.guhpixel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.quest.GuhQuests;

/** De Guhpixel-muntjes van een speler: verdiend met spelen, per dag met een plafond, en eenmalige bonussen. */
public final class Muntjes {

    public static final String KEY = "guhs_guhpixel_muntjes";
    static final String DAG = "guhs_guhpixel_muntjes_dag";
    static final String EENS = "guhs_guhpixel_muntjes_eens";

    private Muntjes() {}

    private static int stand(ServerPlayer p) {
        return GuhQuests.saved(p).getIntOr(KEY, 0);
    }

    private static void geef(ServerPlayer p, int n) {
        // Zero or negative amounts are ignored, so the balance never goes down here.
        if (n <= 0) return;
        // The game tells the player what he earned; this only books it.
        GuhQuests.saved(p).putInt(KEY, stand(p) + n);
    }

    /** Verdient {@code n} muntjes onder {@code soort}, hooguit {@code max} per dag; geeft wat er betaald is. */
    public static int verdienDagelijks(ServerPlayer p, String soort, int n, int max) {
        CompoundTag q = GuhQuests.saved(p);
        CompoundTag dag = q.getCompoundOrEmpty(DAG);
        // A missing or older day record is replaced by an empty one for today, so every kind's
        // daily tally resets at local midnight.
        if (dag.getLongOr("Dag", Long.MIN_VALUE) != Klok.dag()) {
            dag = new CompoundTag();
            dag.putLong("Dag", Klok.dag());
        }
        int al = dag.getIntOr(soort, 0);
        // Pays what still fits under the cap: with max 10, 7 already paid and n 5, it pays min(5,
        // 3) = 3; at or over the cap it pays 0.
        int betaald = Math.max(0, Math.min(n, max - al));
        dag.putInt(soort, al + betaald);
        q.put(DAG, dag);
        geef(p, betaald);
        return betaald;
    }

    /** Eenmalig {@code n} muntjes onder {@code soort}; geeft false als die al gegeven waren. */
    public static boolean verdienEens(ServerPlayer p, String soort, int n) {
        CompoundTag q = GuhQuests.saved(p);
        ListTag l = q.getListOrEmpty(EENS);
        // An earlier entry for this kind means the bonus was already paid, so nothing is booked.
        for (int i = 0; i < l.size(); i++) if (soort.equals(l.getStringOr(i, ""))) return false;
        l.add(StringTag.valueOf(soort));
        q.put(EENS, l);
        geef(p, n);
        return true;
    }
}
