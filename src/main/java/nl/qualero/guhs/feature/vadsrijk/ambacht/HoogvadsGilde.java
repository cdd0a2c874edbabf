package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Koppelt de ambacht-opties aan de gilde-NPC's en speelt de gildetrappen die
 * op het gedeelde ambachtverhaal volgen.
 */
public final class HoogvadsGilde {

    private HoogvadsGilde() {
    }

    // Leermeesters die een werkplaats openen, met het ambacht van die werkplaats.
    private static final Map<String, Ambacht> LEERMEESTERS = Map.of(
            "z5_leermeester_koken", Ambacht.KOKEN,
            "z5_leermeester_brouwen", Ambacht.KOKEN,
            "z5_leermeester_smeden", Ambacht.SMEDEN,
            "z5_leermeester_naaien", Ambacht.SMEDEN);
    // Leermeesters die de gildetrappen van hun ambacht vertellen.
    private static final Map<String, Ambacht> VERTELLERS = Map.of(
            "z5_leermeester_koken", Ambacht.KOKEN,
            "z5_leermeester_smeden", Ambacht.SMEDEN);

    /** Vereist ambacht-level per gildetrap, index = trap (0-basis). */
    public static final int[] LEVELS = {40, 48, 54, 60};

    /** Ambachten waarvan de gildemeester de gildetrappen vertelt. */
    static final List<Ambacht> VERZAMELAARS = List.of(Ambacht.VERZAMELEN, Ambacht.VISSEN);

    /** Werkplaats-NPC's met hun ambacht. */
    public static final Map<String, Ambacht> LAMPIONHAVEN = Map.of("z4_werkplaats", Ambacht.SMEDEN, "z4_kok",
            Ambacht.KOKEN);

    /** Schakelaar voor zone 6; staat uit. */
    static final boolean MET_ZONE6 = false;

    static void koppel() {
        NpcRollen.koppel("werkplaats", p -> AmbachtSchermen.werkplaats(p, Ambacht.SMEDEN, "z4_werkplaats"));
        optie("z4_kok", new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.keuken", p -> true,
                p -> AmbachtSchermen.werkplaats(p, Ambacht.KOKEN, "z4_kok")));
        // Map.of has no fixed iteration order, so the order of options across these NPCs is not
        // fixed.
        LEERMEESTERS.forEach((npc, a) -> optie(npc,
                new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.werk", p -> true,
                        p -> AmbachtSchermen.werkplaats(p, a, npc))));
        optie("z5_gildemeester", new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.boek", p -> true,
                p -> AmbachtSchermen.boek(p, "overzicht", null)));
        optie("z5_leermeester_imkeren", new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.boek", p -> true,
                p -> AmbachtSchermen.boek(p, "recepten", Ambacht.VERZAMELEN)));
        VERTELLERS.forEach((npc, a) -> optie(npc,
                new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.verhaal", p -> true,
                        p -> verhaal(p, npc, List.of(a)))));
        optie("z5_gildemeester", new QuestMotor.ExtraOptie("vadsrijk.ambacht.optie.verhaal", p -> true,
                p -> verhaal(p, "z5_gildemeester", VERZAMELAARS)));
    }

    private static void optie(String npc, QuestMotor.ExtraOptie o) {
        // Each call appends, so one NPC can have several options in registration order. For
        // example, z5_gildemeester gets boek and then verhaal. Calling koppel again adds
        // duplicates.
        QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>()).add(o);
    }

    /** Aantal gildetrappen na het gedeelde verhaal. */
    public static int stappen() {
        return 2;
    }

    /** Totaal spelverhaal: het gedeelde hoofdverhaal plus de eigen gildetrappen. */
    public static int totaal() {
        // This is the length of the shared story plus the 2 gildetrappen.
        return AmbachtNpcs.VERHAAL_LEVELS.length + stappen();
    }

    /** De sprekende NPC in de buurt, of {@code null} (valt terug op tekst). */
    @Nullable
    static Entity spreker(ServerPlayer p, String npc) {
        // The search covers 12 blocks around the player's box. The first match speaks.
        List<RijkGuh> l = p.level().getEntitiesOfClass(RijkGuh.class,
                p.getBoundingBox().inflate(12.0), g -> npc.equals(g.npcId()));
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Speelt de eerste rijpe gildetrap uit {@code ambachten} (in lijstvolgorde)
     * en geeft dat ambacht terug. Is er geen, dan volgt een wacht-, eerst- of
     * uit-regel en is het resultaat {@code null}.
     */
    @Nullable
    public static Ambacht verhaal(ServerPlayer p, String npc, List<Ambacht> ambachten) {
        Entity spreker = spreker(p, npc);
        // The name key is used only when no matching NPC entity is nearby.
        String naam = spreker == null ? "vadsrijk.npc.naam." + npc : "";
        int basis = AmbachtNpcs.VERHAAL_LEVELS.length;
        List<Praat.Regel> regels = new ArrayList<>();
        Ambacht eerst = null;      // eerste ambacht waarvan het gedeelde verhaal nog niet af is
        Ambacht wacht = null;      // ambacht met het laagste nog ontbrekende level
        int wachtLevel = Integer.MAX_VALUE;
        for (Ambacht a : ambachten) {
            int stap = AmbachtData.verhaal(p, a);
            if (stap < basis) {
                eerst = eerst == null ? a : eerst;   // gedeelde verhaal nog niet af
                continue;
            }
            // This is the gildetrap index. stap == basis gives trap 0 and basis + 1 gives trap 1.
            // From basis + stappen() on, every trap is done.
            int i = stap - basis;
            if (i >= stappen()) {
                continue;  // alle gildetrappen al gedaan
            }
            // Only traps 0 up to stappen() - 1 get here, so only the first stappen() entries of
            // LEVELS are read. With stappen() at 2: trap 0 needs level 40 and trap 1 needs level
            // 48.
            if (AmbachtData.level(p, a) < LEVELS[i]) {
                // The strict < keeps the earlier ambacht in the list when two wait for the same
                // level.
                if (LEVELS[i] < wachtLevel) {
                    wachtLevel = LEVELS[i];
                    wacht = a;
                }
                continue;  // nog niet toe aan deze trap
            }
            String k = "vadsrijk.ambacht.gilde." + a.id + "." + i + ".";
            for (int r = 0; r < 3; r++) {
                // Lines 0 and 2 are spoken by the NPC and line 1 by the player. The keys run k +
                // "0" to k + "2".
                regels.add(new Praat.Regel(r == 1 ? p : spreker, r == 1 ? "vadsrijk.npc.jij" : naam, k + r));
            }
            Praat.scene(p, "vr_amb", regels);
            // The reward gets the stap from before this trap, after the scene is queued.
            AmbachtNpcs.beloon(p, a, stap);
            return a;
        }
        // The fallback order is wacht, then eerst, then uit. A reachable level is named before an
        // unfinished shared story.
        if (wacht != null) {
            regels.add(new Praat.Regel(spreker, naam, "vadsrijk.ambacht.verhaal.wacht",
                    wachtLevel, Component.translatable(wacht.naamKey())));
        } else if (eerst != null) {
            regels.add(new Praat.Regel(spreker, naam, "vadsrijk.ambacht.gilde.eerst",
                    Component.translatable(eerst.naamKey())));
        } else {
            regels.add(new Praat.Regel(spreker, naam, "vadsrijk.ambacht.gilde.uit"));
        }
        Praat.scene(p, "vr_amb", regels);
        return null;
    }
}
