package nl.qualero.guhs.feature.vadsrijk.ambacht;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;

/**
 * Meesterschap: level 60 in een ambacht. Geeft een titel per ambacht,
 * penningen en het meesterschort; meester in alle ambachten geeft de
 * titel 'Grootmeester'.
 */
public final class Meesterschap {

    /** [Cosmetica]-id van het meesterschort. */
    public static final String KAAP = "kaap:meesterschort";
    /** Penningen voor het meester worden. */
    public static final int PENNINGEN = 20;
    /** Het level waarop je meester wordt. */
    public static final int NIVEAU = 60;

    private Meesterschap() {}

    /**
     * Registreert het meesterschort, de titels en de level-op-haak.
     * Slaat wat al geregistreerd is over.
     */
    static void registreer() {
        // Skips what already exists, so repeated calls register nothing twice.
        if (Cosmetica.van(KAAP) == null)
            Cosmetica.registreer(new Cosmetica.Ding(KAAP, Cosmetica.Soort.KAAP,
                    "geheim:meesterschort", null, 0, 0));
        for (Ambacht a : Ambacht.values()) {
            String id = titelId(a);
            if (Titels.van(id) == null)
                Titels.registreer(new Titels.Titel(id,
                        "gui.guhs.titels.naam." + id, ChatFormatting.LIGHT_PURPLE,
                        a.icoon, p -> meester(p, a)));
        }
        // De grootmeester: meester in alle ambachten.
        if (Titels.van("vr_amb_grootmeester") == null)
            Titels.registreer(new Titels.Titel("vr_amb_grootmeester",
                    "gui.guhs.titels.naam.vr_amb_grootmeester", ChatFormatting.GOLD,
                    "minecraft:nether_star",
                    p -> {
                        // Grootmeester needs NIVEAU in every Ambacht value, including any added
                        // later.
                        for (Ambacht m : Ambacht.values())
                            if (AmbachtData.level(p, m) < NIVEAU) return false;
                        return true;
                    }));
        Meesterproeven.registreer();
        // Fires for every level-up from NIVEAU upward; the voegToe gate in beloon keeps the payout
        // to once.
        AmbachtData.LEVEL_OP.add((p, a, lv) -> {
            if (lv >= NIVEAU) beloon(p, a);
        });
    }

    /** [Titels]-id, afgeleid van het ambacht. */
    public static String titelId(Ambacht a) { return "vr_amb_" + a.id + "_meester"; }

    /** Meester zodra het level is bereikt. */
    public static boolean meester(ServerPlayer p, Ambacht a) {
        return AmbachtData.level(p, a) >= NIVEAU;
    }

    /** Beloont alsnog elk ambacht waarin de speler al meester is. */
    static void check(ServerPlayer p) {
        // Catches up ambachten already at or above NIVEAU; beloon returns early where the reward
        // was already given.
        for (Ambacht a : Ambacht.values())
            if (meester(p, a)) beloon(p, a);
    }

    /** De beloning, eenmalig per ambacht. */
    static void beloon(ServerPlayer p, Ambacht a) {
        // The marker includes NIVEAU, e.g. "<id>@60", so a different NIVEAU gives a marker that
        // earlier ones do not match.
        if (!AmbachtData.voegToe(p, "meester", a.id + "@" + NIVEAU)) return;
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.meester.nu",
                Component.translatable(a.naamKey()), NIVEAU)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        EcoUtil.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 1.0F);
        Knutselwinkel.geef(p, PENNINGEN);
        try {
            Kledingkast.ontgrendel(p, KAAP, true);
        } catch (RuntimeException | LinkageError e) {
            // Een mislukte ontgrendeling mag de beloning niet breken.
        }
    }
}
