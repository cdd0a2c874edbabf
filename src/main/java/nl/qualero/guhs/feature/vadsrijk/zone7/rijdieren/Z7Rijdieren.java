/*
 * Hooks the four zone-7 mount species into the shared mount systems. These are coat variants in
 * Uiterlijk, species sources in Aankleden, a quest and NPC action, a Tandwielspin raid loot
 * source, the z7rijdier command and a periodic riding tip. register is the entry point: it first
 * calls registreer, which a flag limits to one run, then adds listeners to the NeoForge event bus.
 * Quest and NPC actions enter through actie, which either rolls the raid loot or grants a species
 * through soort and geef.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.rijdieren;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;

public final class Z7Rijdieren {
    /** Quest-actie-sleutel; arg is een soort-id of {@code rol_tandwielspin}. */
    public static final String ACTIE = "z7_rijdier";
    /** Actie-arg die de raid-buitworp voor de Tandwielspin doet. */
    public static final String ROL = "rol_tandwielspin";
    /**
     * This loot-source key is shared by the loot registration, rolRaid and the command's pech
     * display.
     */
    public static final String RAID_BRON = "z7raid_tandwielspin";

    /** De vier zone-7-rijdieren. */
    public static final List<RijdierSoort> SOORTEN =
            List.of(RijdierSoort.VADSFIETS, RijdierSoort.STOOMSTAPPER,
                    RijdierSoort.STOOMPONY, RijdierSoort.TANDWIELSPIN);

    /** Per soort de vachten: id, kleur, bron. */
    static final Map<RijdierSoort, Object[][]> VACHTEN = new LinkedHashMap<>();
    static {
        // Each row must hold a String id, an int colour and a Uiterlijk.Bron in that order,
        // because registreer casts the cells by position. A wrong type fails there with
        // ClassCastException, and the LinkedHashMap keeps the listed registration order.
        VACHTEN.put(RijdierSoort.VADSFIETS, new Object[][]{
                {"naturel", -2192792, Uiterlijk.Bron.START},
                {"messing", -1524126, Uiterlijk.Bron.stal(1800L)},
                {"patina", -9386326, Uiterlijk.Bron.prestatie("lv10_vadsfiets")},
                {"zuurstok", -20270, Uiterlijk.Bron.veren(6)}});
        VACHTEN.put(RijdierSoort.STOOMSTAPPER, new Object[][]{
                {"naturel", -1272202, Uiterlijk.Bron.START},
                {"messing", -1524126, Uiterlijk.Bron.stal(1800L)},
                {"patina", -9386326, Uiterlijk.Bron.prestatie("lv10_stoomstapper")},
                {"nachtstaal", -10723178, Uiterlijk.Bron.veren(8)}});
        VACHTEN.put(RijdierSoort.STOOMPONY, new Object[][]{
                {"naturel", -1928588, Uiterlijk.Bron.START},
                {"messing", -1524126, Uiterlijk.Bron.stal(1800L)},
                {"patina", -9386326, Uiterlijk.Bron.prestatie("lv10_stoompony")},
                {"roze", -23348, Uiterlijk.Bron.veren(6)}});
        VACHTEN.put(RijdierSoort.TANDWIELSPIN, new Object[][]{
                {"naturel", -2192792, Uiterlijk.Bron.START},
                {"messing", -1524126, Uiterlijk.Bron.stal(2400L)},
                {"patina", -9386326, Uiterlijk.Bron.prestatie("lv10_tandwielspin")},
                {"nachtkoper", -8892796, Uiterlijk.Bron.veren(10)}});
    }

    /** Rij-tip per soort. */
    static final Map<RijdierSoort, String> TIP = Map.of(
            RijdierSoort.VADSFIETS, "vadsrijk.z7rijdier.tip.weg",
            RijdierSoort.STOOMSTAPPER, "vadsrijk.z7rijdier.tip.stap",
            RijdierSoort.STOOMPONY, "vadsrijk.z7rijdier.tip.opwind",
            RijdierSoort.TANDWIELSPIN, "vadsrijk.z7rijdier.tip.klim");

    /**
     * The first registreer call sets this flag, and any later call returns at once.
     */
    private static boolean klaar;

    private Z7Rijdieren() {}

    /** Registreert vachten, quest-actie, raid-buit, het commando en de rij-tips. */
    public static void register(IEventBus modBus) {
        registreer();
        // The quest engine and NPC roles both route the ACTIE key to the same actie method.
        QuestMotor.ACTIES.put(ACTIE, Z7Rijdieren::actie);
        NpcRollen.koppelMet(ACTIE, Z7Rijdieren::actie);
        // The eligibility lambda accepts every player, and the last two lambdas check for and
        // grant the Tandwielspin.
        RijdierBuit.bron(RAID_BRON, "Tandwielspin (De Wijstoren, zone 7)",
                null, p -> true,
                p -> Rijdieren.heeft(p, RijdierSoort.TANDWIELSPIN), p -> Rijdieren.geef(p, RijdierSoort.TANDWIELSPIN));
        RijdierBuit.doel(RAID_BRON, new RijdierBuit.Doel(RijdierSoort.TANDWIELSPIN, null,
                "clear", "vadsrijk.z7rijdier.pech.waar.raid", null));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> Z7RijdierCommando.register(e));

        // Eens per seconde de tip van het rijdier waar je op zit.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Only server players on ticks where tickCount % 20 is 11 go further, so the check
            // runs at ticks 11, 31, 51 and so on.
            if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 11) return;
            if (p.getVehicle() instanceof RijdierEntity r) {
                // Species without a TIP entry, meaning any outside the four, get no tip.
                String tip = Z7Rijdieren.TIP.get(r.soort());
                if (tip != null) Tips.toon(p, tip);
            }
        });
    }

    /** Registreert de vachten en de soort-bronnen (eenmalig). */
    public static void registreer() {
        if (klaar) return;
        klaar = true;
        for (var e : VACHTEN.entrySet()) {
            for (Object[] v : e.getValue()) {
                Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, (String) v[0],
                        e.getKey(), (Integer) v[1], (Uiterlijk.Bron) v[2]));
            }
        }
        // Elke soort krijgt een api-bron.
        for (RijdierSoort s : SOORTEN) {
            Aankleden.SOORT_BRON.put(s, Uiterlijk.Bron.api("z7_" + s.id()));
        }
    }

    // --- quest-actie ---

    static void actie(ServerPlayer p, String arg) {
        // The arg is trimmed and lower-cased, so " ROL_TANDWIELSPIN " still matches ROL. A null
        // arg becomes the empty string and goes through soort like any other name.
        String naam = arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT);
        if (naam.equals("rol_tandwielspin")) { rolRaid(p); return; }
        RijdierSoort s = soort(naam);
        // Unknown names are only logged, and the player receives nothing.
        if (s == null) { LogUtils.getLogger().warn("{}: unknown mount '{}'", ACTIE, arg); return; }
        geef(p, s);
    }

    @Nullable
    public static RijdierSoort soort(String id) {
        // RijdierSoort.van may resolve species outside SOORTEN. Those come back as null here,
        // which both the command and the quest action treat as unknown.
        RijdierSoort s = RijdierSoort.van(id);
        return s != null && SOORTEN.contains(s) ? s : null;
    }

    // --- geven en raid-buit ---

    public static boolean geef(ServerPlayer p, RijdierSoort s) {
        // When Rijdieren.geef returns false, the player gets the vadsrijk.z7rijdier.al message,
        // and the boolean is passed on unchanged.
        boolean nieuw = Rijdieren.geef(p, s);
        if (!nieuw) EcoUtil.zeg(p, "vadsrijk.z7rijdier.al");
        return nieuw;
    }

    /**
     * The command reads a true result as a hit.
     */
    public static boolean rolRaid(ServerPlayer p) { return RijdierBuit.rol(p, RAID_BRON); }
}
