/*
 * Adds the knight realm to travel. It appends "ridderrijk" to existing captains' destination lists
 * in QuestMotor.REIZEN and registers NPC options that move the player. slot locks travel on the
 * flag "z8_driesprong". magZien is wider, since it is also true once the enrolment quest has any
 * nonzero status, so the destination can be visible while still locked. reis places the player
 * through Z8Verhaal.zet.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Zone 8 · reizen naar en binnen het ridderrijk.
 */
public final class Z8Reizen {

    /** kapiteins bij wie ridderrijk aan de reislijst wordt toegevoegd. */
    static final List<String> KAPITEINS = List.of(
            "kapitein", "luchtschipper", "z2_kapitein", "z3_kapitein", "z5_havenmeester", "z6_zandloper");

    private Z8Reizen() {}

    /** zichtbaar met de driesprong-vlag of zodra de inschrijving-quest een status heeft. */
    public static boolean magZien(ServerPlayer p) {
        return Questlog.vlag(p, "z8_driesprong") || Questlog.status(p, "z8_hq01_inschrijving") != 0;
    }

    /** null als reizen mag, anders de sleutel van de slot-melding. */
    @Nullable
    public static String slot(ServerPlayer p) {
        // Returns a message key rather than a boolean, so callers can show why travel is locked.
        return Questlog.vlag(p, "z8_driesprong") ? null : "vadsrijk.npc.reis.slot.ridderrijk";
    }

    // ---------- het reizen zelf ----------

    static void reis(ServerPlayer p, String naar) {
        // Checks again because the z8_ruiltje option is always visible, so a locked player gets
        // the "reis.dicht" message instead of being moved.
        if (slot(p) != null) {
            Z8Verhaal.zeg(p, "reis.dicht", ChatFormatting.GRAY);
            return;
        }
        // Only "tapijtrust" goes to the court, facing 90. Any other value goes to DRIESPRONG
        // facing 0 and adds the field greeting.
        boolean hof = naar.equals("tapijtrust");
        BlockPos b = hof ? Z8WereldPlekken.plek("z8_nl_tapijtrust") : Z8WereldPlekken.DRIESPRONG;
        Z8Verhaal.zet(p, b, hof ? 90 : 0);
        Z8Verhaal.zeg(p, "reis.wagen", ChatFormatting.GOLD);
        Z8Verhaal.geluid(p, SoundEvents.HORSE_GALLOP, 0.8F, 0.8F);
        if (!hof) Z8Verhaal.zeg(p, "groet.veld", ChatFormatting.GOLD, Component.translatable(Z8Haken.trompet(p)));
    }

    static void registreer() {
        // Vadsrijk in elke bestaande kaart-lijst.
        for (String kapitein : KAPITEINS) {
            // Works on a mutable copy and puts back List.copyOf. Only captains that already have a
            // non-empty list gain the entry, and the contains check stops a repeated registreer
            // from adding it twice.
            List<String> l = new ArrayList<>(QuestMotor.REIZEN.getOrDefault(kapitein, List.of()));
            if (!l.isEmpty() && !l.contains("ridderrijk")) {
                l.add("ridderrijk");
                QuestMotor.REIZEN.put(kapitein, List.copyOf(l));
            }
        }
        Z8VerhaalRegistry.optie("z8_ruiltje", "vadsrijk.npc.optie.vlieg.z8_wagen", p -> true, p -> reis(p, "driesprong"));
        Z8VerhaalRegistry.optie("z8_hinkepoot", "vadsrijk.npc.optie.vlieg.z8_hof", p -> slot(p) == null, p -> reis(p, "tapijtrust"));
        // z8_hinkepoot gets two options: the court trip, shown only when travel is unlocked, and
        // the travel map.
        Z8VerhaalRegistry.optie("z8_hinkepoot", "vadsrijk.npc.optie.reiskaart", p -> true, Reiskaart::open);
        Z8VerhaalRegistry.optie("z8_suizebol", "vadsrijk.npc.optie.vlieg.z8_lange_baan",
                p -> Questlog.klaar(p, "z8_he3_lange_baan"), p -> langeBaan(p));
    }

    /** de lange baan als die er is, anders direct naar het eind ervan. */
    private static void langeBaan(ServerPlayer p) {
        // When "z8_baan" is available, its lange_baan action runs. Otherwise the player is put
        // straight at the end of the track, facing 90.
        if (Z8Verhaal.heeft("z8_baan")) {
            Z8Verhaal.doe(p, "z8_baan:lange_baan");
            return;
        }
        Z8Verhaal.zet(p, Z8WereldPlekken.plek("z8_lange_baan_eind"), 90);
        Z8Verhaal.zeg(p, "vlieg", ChatFormatting.GREEN);
    }
}
