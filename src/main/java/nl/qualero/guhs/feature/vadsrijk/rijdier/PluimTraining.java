package nl.qualero.guhs.feature.vadsrijk.rijdier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * Pluimguh-training: een NPC-actie zet een vlag, en met die vlag krijgt de Pluimguh een kleine bonus.
 */
public final class PluimTraining {

    /** De NPC-actie die de training zet. */
    public static final String ACTIE = "nl_pluimguh";

    /** De persistente vlag in {@code gezien}. */
    public static final String VLAG = "pluimguh:getraind";

    /** Bonus voor een getrainde Pluimguh. */
    public static final double BONUS = 0.05;

    private PluimTraining() {
    }

    /** Koppelt "nl_pluimguh" aan de NPC-actiehandler. */
    static void register() {
        // This replaces any handler already stored under the same action name.
        QuestMotor.ACTIES.put(ACTIE, (p, arg) -> {
            // A null argument counts as empty. Only "training", after trimming, sets the flag, and
            // nothing here ever clears it.
            if ("training".equals(arg == null ? "" : arg.trim())) zet(p, true);
        });
    }

    /**
     * @return true als de speler de training heeft gedaan.
     */
    public static boolean getraind(ServerPlayer p) {
        return Spelers.data(p).gezien.contains(VLAG);
    }

    /**
     * Zet of wist de trainingsvlag; de eerste keer aanzetten geeft een melding.
     */
    public static void zet(ServerPlayer p, boolean aan) {
        // This must be computed before the flag changes, so the message only comes the first time
        // the flag is set.
        boolean nieuw = aan && !getraind(p);
        if (aan) Spelers.data(p).gezien.add(VLAG);
        else Spelers.data(p).gezien.remove(VLAG);
        if (nieuw) {
            p.sendSystemMessage(Component.translatable("vadsrijk.rijdier.pluimtraining.klaar")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * De trainingsbonus voor een rijdier.
     *
     * @param p De ruiter.
     * @param s De soort van het rijdier.
     * @return {@code BONUS} voor een getrainde Pluimguh, anders 0.
     */
    public static double bonus(ServerPlayer p, RijdierSoort s) {
        // Both checks are needed; other species, or an untrained rider, get 0.
        return s == RijdierSoort.PLUIMGUH && getraind(p) ? BONUS : 0.0;
    }
}
