package nl.qualero.guhs.feature.vadsrijk.huizen;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * De rust-pot: wie thuis uitlogt spaart per uur 5% van één normale beloning
 * op, tot een harde bovengrens van 1,5 normale beloningen. Een bonus wordt
 * uit de pot betaald tot die opraakt.
 */
public final class RustXp {

    private RustXp() {}

    /** Per uur uit: 5% van een normale beloning. */
    public static final int PER_UUR_PROCENT = 5;

    /** Harde bovengrens: 1,5 normale beloningen. */
    public static final double MAX_LEVELS = 1.5;

    private static net.minecraft.nbt.CompoundTag tag(ServerPlayer p) {
        return nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p)
                .extra("huizen");
    }

    public static long pot(ServerPlayer p) {
        return tag(p).getLongOr("rust", 0);
    }

    static long max(ServerPlayer p) {
        // The level is clamped to 1 to 100. With a reward of 1000 the cap is 1500.
        int lv = Math.min(100, Math.max(1, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.level(p)));
        return (long) (nl.qualero.guhs.feature.vadsrijk.kern.Levels.beloningXpGeneriek(lv) * MAX_LEVELS);
    }

    /** Bijboeken na een uit. Geeft het bijgeschreven bedrag. */
    public static long geef(ServerPlayer p, double uren) {
        if (uren <= 0) return 0;
        int lv = Math.min(100, Math.max(1, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.level(p)));
        // For example, with a reward of 1000, 3 hours gives 1000 × 5 / 100 × 3 = 150. Fractions
        // are dropped.
        long erbij = (long) (nl.qualero.guhs.feature.vadsrijk.kern.Levels.beloningXpGeneriek(lv)
                * PER_UUR_PROCENT / 100.0 * uren);
        long oud = pot(p);
        // A pot above the cap, for example after a level drop, is cut to the cap, and the result
        // is then negative.
        long nieuw = Math.min(max(p), oud + erbij);
        tag(p).putLong("rust", nieuw);
        nl.qualero.guhs.feature.vadsrijk.kern.Spelers.opgeslagen(p);
        return nieuw - oud;
    }

    /** Uitbetalen uit de pot: tot n, hoogstens wat erin zit. */
    public static long bonus(ServerPlayer p, long n) {
        long pot = pot(p);
        if (pot <= 0 || n <= 0) return 0;
        // Pays out at most what is in the pot; the message is sent only when the pot reaches zero.
        long b = Math.min(pot, n);
        tag(p).putLong("rust", pot - b);
        if (pot - b <= 0) {
            p.sendSystemMessage(Component.translatable("vadsrijk.huizen.rust.op")
                    .withStyle(ChatFormatting.AQUA));
        }
        return b;
    }
}
