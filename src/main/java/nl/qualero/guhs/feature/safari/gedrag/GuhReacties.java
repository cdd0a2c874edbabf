package nl.qualero.guhs.feature.safari.gedrag;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.safari.SafariDier;

/**
 * Tamme guhs reageren op Safari-dieren in de buurt met een emote, en de eigenaar krijgt
 * af en toe een chatregel over wat zijn guh ziet.
 */
public final class GuhReacties {

    /** Hoe ver een guh een dier opmerkt. */
    static final double AFSTAND = 6.0;

    /** Ticks die een guh na een reactie wacht. */
    static final int COOLDOWN = 20 * 45;

    /**
     * Weak keys let entries vanish once a guh is no longer referenced elsewhere.
     */
    private static final Map<GuhEntity, Long> LAATST = new WeakHashMap<>();

    /** Ticks die een speler na een chatregel wacht. */
    static final int LIJN_COOLDOWN = 20 * 60;

    /** Aantal zinnen per soort chatregel. */
    static final int LIJNEN = 3;

    /** Binnen deze afstand van zijn guh krijgt de eigenaar de chatregel. */
    static final double LIJN_AFSTAND = 24.0;

    /** Laatste chatregel per speler. */
    private static final Map<UUID, Long> LAATSTE_LIJN = new ConcurrentHashMap<>();

    private GuhReacties() {}

    /**
     * De reactie bij een soort, of {@code null} als de guh niet reageert.
     */
    @Nullable
    public static Emote reactie(String soort, boolean baby) {
        return switch (soort) {
            case "krokodil", "sabeltandtijger", "ijsbeer", "leeuw", "nijlpaard" -> Emote.SCHRIKKEN;
            case "zeehond", "otter", "pinguin", "toekan", "flamingo", "ooievaar", "gibbon" -> Emote.ZWAAIEN;
            case "zebra", "giraffe", "olifant", "kangoeroe" -> Emote.VAHOEG;
            case "stokstaartje" -> Emote.RECHTOP;
            // Een babydier met géén eigen soortreactie krijgt wel een hartje.
            default -> baby ? Emote.HARTJES : null;
        };
    }

    /** Laat (een op de drie keer) een tamme guh in de buurt op dit dier reageren. */
    public static void kijk(ServerLevel level, SafariDier dier) {
        // Sleeping animals are ignored; otherwise there is a 1-in-3 chance per call.
        if (dier.slaapt() || level.getRandom().nextInt(3) != 0) return;

        long nu = level.getGameTime();
        for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class, dier.getBoundingBox().inflate(AFSTAND),
                g -> g.isTame() && g.getOwner() != null && g.isAlive() && !g.isPassenger())) {

            Long t = LAATST.get(guh);
            // COOLDOWN is 900 ticks, which is 45 seconds per guh.
            if (t != null && nu - t < COOLDOWN) continue;

            // Een volwassen capibara neemt de guh mee voor een ritje.
            if ("capibara".equals(dier.soort()) && !dier.isBaby() && dier.neemMee(guh)) {
                LAATST.put(guh, nu);
                lijn(level, guh, dier, "rit");
                // At most one guh reacts per call; the first one that does ends the scan.
                return;
            }

            Emote e = reactie(dier.soort(), dier.isBaby());
            if (e == null) continue;

            guh.getLookControl().setLookAt(dier, 30.0F, 30.0F);
            // The cooldown is only set if the emote actually started, so a refused emote leaves
            // this guh free next time and lets the next guh try.
            if (guh.emotes.start(e, false, GuhEmotes.Source.SELF)) {
                LAATST.put(guh, nu);
                lijn(level, guh, dier, soortLijn(e, dier.isBaby()));
                return;
            }
        }
    }

    /** Welke soort chatregel bij deze emote hoort. */
    static String soortLijn(Emote e, boolean baby) {
        if (baby) return "baby";
        // For example, VAHOEG gives "groot". A baby always gives "baby", including the HARTJES
        // case.
        return e == Emote.SCHRIKKEN ? "eng" : e == Emote.ZWAAIEN ? "zwaai" : e == Emote.VAHOEG ? "groot" : "zie";
    }

    /** Stuurt de eigenaar een chatregel over wat zijn guh ziet. */
    static void lijn(ServerLevel level, GuhEntity guh, SafariDier dier, String soort) {
        // The owner must be an online player in the same level, within 24 blocks; the squared
        // distance is compared with 576.
        if (!(guh.getOwner() instanceof ServerPlayer p) || p.level() != level
                || p.distanceToSqr(guh) > LIJN_AFSTAND * LIJN_AFSTAND) return;

        long nu = level.getGameTime();
        Long t = LAATSTE_LIJN.get(p.getUUID());
        // This cooldown is per player, 1200 ticks (60 seconds), shared across all his guhs.
        if (t != null && nu - t < LIJN_COOLDOWN) return;
        LAATSTE_LIJN.put(p.getUUID(), nu);

        int n = level.getRandom().nextInt(LIJNEN);
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.guhziet." + soort + "." + n,
                guh.getDisplayName(),
                Component.translatable("gui.guhs.safari.foto.naam." + dier.soort()))
                .withStyle(ChatFormatting.YELLOW));
    }
}
