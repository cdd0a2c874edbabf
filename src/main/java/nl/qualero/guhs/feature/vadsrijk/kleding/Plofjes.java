package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;

/**
 * Plofjes: het cosmetische effect bij het verslaan van een rijk-mob.
 *
 * <ul>
 *   <li>Elke helper telt een kill.</li>
 *   <li>De speler die als laatste raakte (of anders de eerste helper) toont
 *       z'n gekozen plof-effect, of confetti.</li>
 *   <li>Bij een zone-3-baas met vahoeg krijgt elke helper bron {@code vahoegkill},
 *       en met een kleine kans bron {@code vahoeg}.</li>
 * </ul>
 *
 * Wie het laatst raakte wordt in {@link #LAATSTE} bijgehouden. Het plofje gaat als
 * {@link KledingPayloads.Plof} naar spelers binnen {@link #BEREIK}.
 */
public final class Plofjes {

    /** Plof-bereik rond de mob, in blokken. */
    public static final double BEREIK = 48.0;

    /** Kans op de {@code vahoeg}-beloning per helper (gewone baas / eindbaas). */
    public static final double VAHOEG_KANS = 0.03;
    public static final double VAHOEG_KANS_EIND = 0.08;

    /** Mob-UUID → UUID van de speler die het laatst raakte. */
    private static final Map<UUID, UUID> LAATSTE = new ConcurrentHashMap<>();

    private Plofjes() {}

    /** Bijhouden wie de mob het laatst raakte. */
    static void klap(Schade.Uitkomst u) {
        if (u.klap().bron() instanceof ServerPlayer p
                && u.klap().doel() instanceof VadsrijkMob m) {
            // begrensd geheugen: bij te veel vermeldingen alles wissen
            if (LAATSTE.size() > 4096) LAATSTE.clear();
            LAATSTE.put(m.getUUID(), p.getUUID());
        }
    }

    /** De mob is verslagen: kills tellen, plofje tonen, vahoeg-beloningen. */
    static void verslagen(Haken.Verslagen v) {
        VadsrijkMob m = v.mob();
        // Removed rather than read so the entry for a dead mob does not linger.
        UUID laatste = LAATSTE.remove(m.getUUID());
        // wie het plofje toont: de laatste raker, of de eerste helper als er geen was
        ServerPlayer wie = null;
        for (ServerPlayer p : v.helpers()) {
            Kledingkast.telKill(p);
            // A recorded last hitter who is not among the helpers leaves wie null, so no effect is
            // shown at all. The first-helper fallback applies only when no hitter was recorded.
            if (p.getUUID().equals(laatste)) wie = p;
            else if (laatste == null && wie == null) wie = p;
        }
        if (wie != null && m.level() instanceof ServerLevel sl) {
            // z'n eigen plofje, of confetti als er geen (bezeten) gekozen is
            String effect = Kledingkast.keuze(wie, "plof");
            // An unowned or empty choice shows confetti, so a lost item is never displayed.
            if (effect.isEmpty() || !Kledingkast.heeft(wie, effect))
                effect = Cosmetica.PLOF_CONFETTI.id();
            // Spawned at 60% of the mob's height, roughly mid-body.
            toon(sl, wie, effect, m.getX(), m.getY() + m.getBbHeight() * 0.6, m.getZ());
        }
        vahoeg(v);
    }

    /** Stuurt een plof naar de spelers binnen {@link #BEREIK}. */
    public static void toon(ServerLevel sl, ServerPlayer wie, String effect,
                            double x, double y, double z) {
        var pl = new KledingPayloads.Plof(wie.getUUID(), effect, x, y, z);
        for (ServerPlayer p : sl.players())
            if (p.distanceToSqr(x, y, z) < BEREIK * BEREIK) KledingPayloads.stuur(p, pl);
    }

    /**
     * Beloningen voor een verslagen vahoeg-baas: elke helper krijgt bron
     * {@code vahoegkill}; wie de schemer nog niet heeft, krijgt met kans bron
     * {@code vahoeg} en een melding aan de hele server.
     */
    private static void vahoeg(Haken.Verslagen v) {
        if (!(v.mob() instanceof Z3Baas b) || !b.vahoeg()) return;
        // Roll per helper: 3% for a regular boss, 8% for the final boss.
        double kans = b.eindbaas() ? VAHOEG_KANS_EIND : VAHOEG_KANS;
        for (ServerPlayer p : v.helpers()) {
            Kledingkast.geefBron(p, "vahoegkill");
            // wie de schemer al heeft, doet niet meer mee aan de kans
            if (Kledingkast.heeft(p, Cosmetica.SCHEMER.id())) continue;
            if (p.getRandom().nextDouble() < kans) {
                Kledingkast.geefBron(p, "vahoeg");
                var server = p.level().getServer();
                if (server != null) server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("vadsrijk.kleding.schemer.melding",
                                p.getDisplayName())
                                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
            }
        }
    }
}
