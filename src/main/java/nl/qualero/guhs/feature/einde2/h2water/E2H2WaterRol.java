package nl.qualero.guhs.feature.einde2.h2water;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Rollen van de NPC's in de noordelijke waterstam. Elke NPC kiest per gesprek de regel
 * die bij de huidige stap van de verhaallijn past.
 */
final class E2H2WaterRol implements NpcRole {

    private static final String K = "quest.guhs.einde2_h2_water.rol.";

    /** Eén dialoogregel voor stappen in [{@code van}, {@code tot}]. */
    record Regel(int van, int tot, String key) {}

    /** Bouwt een regellijst uit leesbare {@code van, tot, key}-drietallen. */
    private static List<Regel> regels(Object... v) {
        List<Regel> uit = new ArrayList<>();
        // Arguments are read in groups of three, so the list length must be a multiple of three.
        // Each group must be an Integer, an Integer and a String, or the class fails to
        // initialise.
        for (int i = 0; i < v.length; i += 3) uit.add(new Regel((int) v[i], (int) v[i + 1], (String) v[i + 2]));
        return uit;
    }

    static final Map<String, List<Regel>> REGELS = Map.ofEntries(
        Map.entry("pakguh", regels(
            0, 1, K + "pakguh.0",
            2, 2, K + "pakguh.zweep",
            3, 3, K + "pakguh.golf",
            4, 4, K + "pakguh.ijsbrug",
            5, 7, K + "pakguh.vrij",
            8, 17, K + "pakguh.beleg",
            18, 18, K + "pakguh.klaar"
        )),
        Map.entry("katara", regels(
            0, 1, K + "katara.0",
            2, 4, K + "katara.training",
            5, 5, K + "katara.slee",
            6, 6, K + "katara.gondel",
            7, 9, K + "katara.yue",
            10, 15, K + "katara.beleg",
            16, 17, K + "katara.golf",
            18, 18, K + "katara.klaar"
        )),
        Map.entry("sokka", regels(
            0, 4, K + "sokka.0",
            5, 5, K + "sokka.slee",
            6, 6, K + "sokka.gondel",
            7, 7, K + "sokka.yue",
            8, 17, K + "sokka.beleg",
            18, 18, K + "sokka.klaar"
        )),
        // Bij stap 7 heeft Yue geen regel: dan neemt E2H2Water.yue het gesprek over.
        Map.entry("yue", regels(
            0, 6, K + "yue.0",
            8, 15, K + "yue.beleg",
            16, 18, K + "yue.0"
        )),
        Map.entry("hoofdman", regels(
            0, 6, K + "hoofdman.0",
            7, 15, K + "hoofdman.beleg",
            16, 18, K + "hoofdman.na"
        )),
        Map.entry("poortwachter", regels(
            0, 17, K + "poortwachter.0",
            18, 18, K + "poortwachter.klaar"
        )),
        Map.entry("zhao", regels(
            0, 18, K + "zhao.0",
            0, 18, K + "zhao.1"
        )),
        Map.entry("wacht", regels(
            0, 18, K + "wacht.0"
        )),
        Map.entry("bewoner", regels(
            0, 6, K + "bewoner.0",
            0, 6, K + "bewoner.1",
            7, 15, K + "bewoner.beleg",
            16, 18, K + "bewoner.na",
            16, 18, K + "bewoner.na2"
        )),
        Map.entry("storm_zuka", regels(
            0, 18, K + "storm_zuka.0",
            0, 18, K + "storm_zuka.1"
        )),
        Map.entry("yue_maan", regels(
            0, 18, K + "yue_maan.0",
            0, 18, K + "yue_maan.1"
        ))
    );

    /** De plek — laat dezelfde rol bij meerdere NPC's werken. */
    private final String plek;

    E2H2WaterRol(String plek) { this.plek = plek; }

    /** Koppelt alle rollen van de noordelijke waterstam. */
    static void registreer() {
        String s = "noordelijke_waterstam/";
        NpcRollen.zet(GuhNpcEntity.Kind.PAKGUH,            s + "pakguh",       new E2H2WaterRol("pakguh"));
        NpcRollen.zet(GuhNpcEntity.Kind.KATARA_GUH,        s + "katara",       new E2H2WaterRol("katara"));
        NpcRollen.zet(GuhNpcEntity.Kind.SOKKA_GUH,         s + "sokka",        new E2H2WaterRol("sokka"));
        NpcRollen.zet(GuhNpcEntity.Kind.YUE_GUH,           s + "yue",          new E2H2WaterRol("yue"));
        NpcRollen.zet(GuhNpcEntity.Kind.ARNOOK_GUH,        s + "hoofdman",     new E2H2WaterRol("hoofdman"));
        NpcRollen.zet(GuhNpcEntity.Kind.WATERSTAM_WACHTER, s + "poortwachter", new E2H2WaterRol("poortwachter"));
        NpcRollen.zet(GuhNpcEntity.Kind.ZHAO_MIKA,         s + "zhao",         new E2H2WaterRol("zhao"));
        for (int i = 1; i <= 5; i++) {
            // The five guards each get their own instance, but all share the "wacht" rules.
            NpcRollen.zet(GuhNpcEntity.Kind.VUURNATIE_MIKA, s + "sluip_wacht_" + i, new E2H2WaterRol("wacht"));
        }
        for (int i = 1; i <= 8; i++) {
            NpcRollen.zet(GuhNpcEntity.Kind.WATERSTAM_GUH, s + "bewoner_" + i, new E2H2WaterRol("bewoner"));
        }
        NpcRollen.zet(GuhNpcEntity.Kind.ZUKA_BALLING,  s + "storm_zuka",  new E2H2WaterRol("storm_zuka"));
        NpcRollen.zet(GuhNpcEntity.Kind.YUE_GUH_MAAN,  s + "yue_maan",    new E2H2WaterRol("yue_maan"));
    }

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer player) {
        Verhaallijn l = E2H2Water.lijn();
        // A player whose turn it isn't counts as step 0 and hears the opening lines.
        int stap = l.aanDeBeurt(player) ? l.stap(player) : 0;
        npc.speel("praat");
        // Op bepaalde stappen handelt de verhaallijn het gesprek zelf af.
        if (plek.equals("pakguh") && stap == 1 && E2H2Water.pakguh(player)) return;
        // If the handler does not take over, Yue has no rule at step 7 and says nothing.
        if (plek.equals("yue") && stap == 7 && E2H2Water.yue(player)) return;
        // At steps 9 and 14 a guard never speaks. Talking to one only counts as being seen.
        if (plek.equals("wacht") && (stap == 9 || stap == 14)) {
            // Tijdens het sluipen betekent aanspreken dat de wacht je ziet.
            Sluipen.gezien(player, new Sluipen.Wacht(1, npc.getEyePosition(), npc.getYRot()));
            return;
        }
        // nextInt(2) only gives 0 or 1, so with three equal-range variants the third would never
        // be picked.
        String key = regel(plek, stap, player.getRandom().nextInt(2));
        if (key != null) GuhQuests.say(player, npc, key);
    }

    /**
     * De juiste regel voor {@code plek} bij {@code stap}: de eerste passende regel wint, samen
     * met direct volgende regels met precies hetzelfde bereik. {@code keuze} kiest tussen die
     * varianten.
     */
    static String regel(String plek, int stap, int keuze) {
        List<Regel> regels = REGELS.get(plek);
        // An unknown place gives null, and talk then says nothing.
        if (regels == null) return null;
        // Na de laatste aaneengesloten passende regel stopt het zoeken.
        List<Regel> passend = new ArrayList<>();
        for (Regel r : regels) {
            if (stap >= r.van() && stap <= r.tot()) {
                // Only rules with exactly the same range as the first match are added. A later
                // overlapping rule with a different range ends the search. For example, a villager
                // at step 3 matches two 0–6 rules and gets one of two variants.
                if (passend.isEmpty() || (passend.get(0).van() == r.van() && passend.get(0).tot() == r.tot())) passend.add(r);
                else break;
            } else if (!passend.isEmpty()) break;
        }
        if (passend.isEmpty()) return null;
        // floorMod keeps the index in range, even for a negative choice. For example, a choice of
        // 3 with two variants gives index 1.
        return passend.get(Math.floorMod(keuze, passend.size())).key();
    }
}
