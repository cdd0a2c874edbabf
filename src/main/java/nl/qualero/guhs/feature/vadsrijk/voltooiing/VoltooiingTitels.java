package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Titels rond het verkenningsboek: per zone-boek een beloningstitel, en de
 * continent-titel die (nog) door niemand te dragen is.
 */
final class VoltooiingTitels {

    private VoltooiingTitels() {
    }

    /** De zones die samen het continent vormen. */
    static final List<String> CONTINENT = List.of("zone6", "zone7", "zone8", "zone9",
            "zone6_niemandsland", "zone7_niemandsland", "zone8_niemandsland", "zone_piep");

    /** Het continent-boek is nog niet af. */
    static final boolean CONTINENT_AF = false;

    /** NBT-vlag: de speler heeft de uitleg over de afgenomen titel al gekregen. */
    private static final String UITGELEGD = "guhs_nerd_later";

    /** Titel-id van de kenner van het continent. */
    static final String CONTINENT_TITEL = "vr_kenner_van_het_continent";

    /** Registreert de continent-titel als die nog ontbreekt; voorlopig door niemand te dragen. */
    static void registreerContinent() {
        if (Titels.van(CONTINENT_TITEL) == null) {
            Titels.registreer(new Titels.Titel(CONTINENT_TITEL,
                    "gui.guhs.titels.naam." + CONTINENT_TITEL,
                    ChatFormatting.GOLD, "minecraft:filled_map", p -> false));
        }
    }

    /**
     * Neemt de continent-titel weer af, ook als die gekozen was, en legt dat
     * eenmalig uit.
     */
    static void nerdAf(ServerPlayer p) {
        CompoundTag t = GuhQuests.saved(p);
        List<String> bekend = new ArrayList<>(
                List.of(t.getStringOr("guhs_titels_bekend", "").split(",")));
        boolean droeg = Titels.keuze(p).equals(CONTINENT_TITEL);
        // A player who neither wears nor knows the title gets no change and no message.
        if (!droeg && !bekend.contains(CONTINENT_TITEL)) {
            return;
        }
        // Wie de titel droeg valt terug op geen titel.
        if (droeg) {
            t.putString("guhs_titel", "geen");
        }
        bekend.remove(CONTINENT_TITEL);
        t.putString("guhs_titels_bekend", String.join(",", bekend));
        // The flag sits in the same saved tag, so the explanation appears only once per player,
        // even on later removals.
        if (!t.getBooleanOr(UITGELEGD, false)) {
            t.putBoolean(UITGELEGD, true);
            p.sendSystemMessage(Component.translatable("vadsrijk.voltooiing.nerd_later")
                    .withStyle(ChatFormatting.GOLD));
        }
        // Runs after both the choice and the known list are written.
        Titels.ververs(p);
    }

    /**
     * Registreert de titel van een zone-boek als die nog ontbreekt; te dragen
     * zodra {@link Voltooiing#beloond} het boek als beloond meldt.
     */
    static void registreer(Voltooiing.ZoneBoek z) {
        // An empty title id means the book has no title. An id that is already registered is left
        // as the first registration.
        if (z.titelId().isEmpty() || Titels.van(z.titelId()) != null) {
            return;
        }
        Titels.registreer(new Titels.Titel(
                z.titelId(), "gui.guhs.titels.naam." + z.titelId(),
                ChatFormatting.LIGHT_PURPLE, "minecraft:writable_book", p -> Voltooiing.beloond(p, z.id())));
    }

}
