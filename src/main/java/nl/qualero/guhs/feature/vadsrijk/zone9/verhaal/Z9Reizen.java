package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Reizen naar zone 9: de bestemming "opengeslagen_boek" bij de kapiteins, en de reiskaart- en
 * Noordlint-opties bij z9_voetnoot.
 */
public final class Z9Reizen {
    private Z9Reizen() {}

    /** Kapiteins die de bestemming "opengeslagen_boek" krijgen. */
    static final List<String> KAPITEINS = List.of(
            "kapitein", "luchtschipper",
            "z2_kapitein", "z3_kapitein", "z5_havenmeester", "z6_zandloper");

    /** Zichtbaar als zone 9 niet dicht is en de speler de boekenlegger-vlag of een zone-9-quest heeft. */
    public static boolean magZien(ServerPlayer p) {
        // A closed zone hides the trip even when the flag is set.
        if (ZonePoort.serverDicht(p, 9)) return false;
        // Any quest status other than 0 makes the trip visible.
        return Questlog.vlag(p, "z9_boekenlegger")
                || Z9Ids.QUESTS.stream().anyMatch(q -> Questlog.statusLees(p, q) != 0);
    }

    /** De slotmelding, of null als de reis open is. */
    @Nullable
    public static String slot(ServerPlayer p) {
        // Only the flag unlocks the trip. A player who sees it through a quest alone still gets
        // the lock message.
        return Questlog.vlag(p, "z9_boekenlegger") ? null
                : "vadsrijk.npc.reis.slot.opengeslagen_boek";
    }

    /** Heeft de speler Noordlint al ontdekt? */
    static boolean noordlint(ServerPlayer p) {
        return Spelers.data(p).extra("z9verhaal").getBooleanOr("noordlint", false);
    }

    /** Markeert Noordlint als ontdekt zodra de speler er dichtbij staat. */
    static void kijk(ServerPlayer p) {
        // Returns early, so the save and the message happen only on the first discovery.
        if (noordlint(p)) return;
        // 14.0 is the radius passed to Z9Haken.bij.
        if (Z9Haken.bij(p, "z9_noordlint", 14.0)) {
            Spelers.data(p).extra("z9verhaal").putBoolean("noordlint", true);
            // Saves right after setting the flag, so the discovery is kept.
            Spelers.opgeslagen(p);
            Z9Verhaal.zeg(p, "noordlint", ChatFormatting.GOLD);
        }
    }

    /** Zet de speler bij Noordlint of de boekenlegger neer, als die reis open is. */
    static void reis(ServerPlayer p, String naar) {
        boolean noord = naar.equals("noordlint");
        // Any destination other than "noordlint" goes to the bookmark and needs only the flag.
        // Noordlint also needs its discovery, checked here again even though the menu option is
        // already hidden.
        if (slot(p) != null || (noord && !noordlint(p))) {
            Z9Verhaal.zeg(p, "reis.dicht", ChatFormatting.GRAY);
            return;
        }
        BlockPos b = noord
                ? Z9VerhaalPlekken.poi("z9_noordlint") : Z9WereldPlekken.BOEKENLEGGER;
        // Facing is 0 at Noordlint and 180 at the bookmark.
        Z9Verhaal.zet(p, b, noord ? 0f : 180f);
        Z9Verhaal.zeg(p, "reis", ChatFormatting.GOLD);
        Z9Verhaal.geluid(p, SoundEvents.BOOK_PAGE_TURN, 1f, 0.7f);
    }

    /** Voegt de boekbestemming toe aan de kapiteins en registreert de opties bij z9_voetnoot. */
    static void registreer() {
        // Alleen kapiteins die al reizen hebben krijgen de bestemming erbij.
        for (String kapitein : KAPITEINS) {
            // Works on a copy and stores it back with List.copyOf. Captains with no trips are
            // skipped, and the contains check keeps a second registreer call from adding the
            // destination twice.
            List<String> l = new ArrayList<>(
                    QuestMotor.REIZEN.getOrDefault(kapitein, List.of()));
            if (!l.isEmpty() && !l.contains("opengeslagen_boek")) {
                l.add("opengeslagen_boek");
                QuestMotor.REIZEN.put(kapitein, List.copyOf(l));
            }
        }
        // The travel map option is always shown.
        Z9VerhaalRegistry.optie("z9_voetnoot", "vadsrijk.npc.optie.reiskaart",
                p -> true, Reiskaart::open);
        // De Noordlint-optie verschijnt pas als Noordlint ontdekt is.
        Z9VerhaalRegistry.optie("z9_voetnoot", "vadsrijk.npc.optie.vlieg.z9_noordlint",
                Z9Reizen::noordlint, p -> reis(p, "noordlint"));
    }

}
