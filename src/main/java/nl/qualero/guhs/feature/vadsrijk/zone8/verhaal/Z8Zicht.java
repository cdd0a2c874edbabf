package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;

/** De regels welke z8-figuur een speler te zien krijgt, afhankelijk van
 *  zijn quests en vlaggen. */
public final class Z8Zicht {

    private Z8Zicht() {
    }

    /**
     * A figure with no entry here is always visible. Map.ofEntries rejects duplicate keys when the
     * class loads. z8_elf and z8_elf_na are exact opposites, so a player sees exactly one of the
     * two.
     */
    private static final Map<String, Predicate<ServerPlayer>> REGELS = Map.ofEntries(
            Map.entry("z8_trompetje_poort", p -> !Questlog.klaar(p, "z8_hq01_inschrijving")),
            Map.entry("z8_brie", p -> !Questlog.vlag(p, "z8_onthuld")),
            Map.entry("z8_brie_na", p -> Questlog.vlag(p, "z8_brie_om")),
            Map.entry("z8_streng", p -> !Questlog.vlag(p, "z8_onthuld")),
            Map.entry("z8_streng_na", p -> Questlog.vlag(p, "z8_brie_om")),
            Map.entry("z8_keurig_veld", Z8Zicht::veld),
            Map.entry("z8_recht_veld", Z8Zicht::veld),
            Map.entry("z8_elf", p -> !Questlog.vlag(p, "z8_onthuld")
                    || Questlog.actief(p, "z8_s08_elf")),
            Map.entry("z8_elf_na", p -> Questlog.vlag(p, "z8_onthuld")
                    && !Questlog.actief(p, "z8_s08_elf")),
            Map.entry("z8_knecht_1", p -> Questlog.actief(p, "z8_s08_elf")),
            Map.entry("z8_knecht_2", p -> Questlog.actief(p, "z8_s08_elf")),
            Map.entry("z8_knecht_3", p -> Questlog.actief(p, "z8_s08_elf")),
            Map.entry("z8_gloei", p -> Questlog.klaar(p, "z8_s03_heimwee")),
            // Alleen als zone 8 klaar is.
            Map.entry("z8_harnas", p -> Questlog.vlag(p, "zone8_klaar")),
            Map.entry("z8_graafgraaf_na", p -> molBoven(p))
    );

    /**
     * Both field figures share this rule: they show from the completion of z8_hq01_inschrijving
     * until z8_onthuld is set.
     */
    private static boolean veld(ServerPlayer p) {
        return Questlog.klaar(p, "z8_hq01_inschrijving") && !Questlog.vlag(p, "z8_onthuld");
    }

    /** Zijn de mollen boven? Ja bij de vlag, of als de mol3-quest actief is
     *  en doel 2 daarvan klaar. */
    static boolean molBoven(ServerPlayer p) {
        if (Questlog.vlag(p, "z8_mol_boven")) {
            return true;
        }
        // If this quest is not registered, only the flag can make this true.
        Quest mol3 = Quests.van("z8_mol3_boven");
        return mol3 != null && Questlog.actief(p, mol3.id()) && Questlog.doelKlaar(p, mol3, 2);
    }

    /** Ziet de speler deze z8-figuur? Zonder regel altijd. */
    public static boolean ziet(ServerPlayer p, String npc) {
        Predicate<ServerPlayer> regel = REGELS.get(npc);
        return regel == null || regel.test(p);
    }

    /** Welke figuren een zicht-regel hebben. */
    static Set<String> ids() {
        // This is the key set of an immutable map, so callers cannot change it.
        return REGELS.keySet();
    }
}
