package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/**
 * Zone 8's eigen rijdieren. Ze landen in de gewone rijdierenstal (Rijdieren);
 * aankleden loopt via 'vacht:' net als bij elk ander rijdier, hier worden
 * alleen hun vachten en modelmaten geregistreerd.
 */
public final class Z8Rijdieren {

    /** onze rijdieren */
    public static final List<RijdierSoort> SOORTEN = List.of(
        RijdierSoort.RIDDERPAARD, RijdierSoort.REUZENZWAAN, RijdierSoort.ZEEPKIST);

    /** de vachten per soort */
    static final Map<RijdierSoort, Object[][]> VACHTEN = new LinkedHashMap<>();
    static {
        // {id, kleur, bron} - bron = hoe je de vacht krijgt
        VACHTEN.put(RijdierSoort.RIDDERPAARD, new Object[][]{
            {"naturel",      -1253684, Uiterlijk.Bron.START},
            {"dikke_pony",   -3238292, Uiterlijk.Bron.api("z8_steek")},
            {"moorkop",      -10726308, Uiterlijk.Bron.api("z8_lintjes")},
            {"goudvos",      -2186140, Uiterlijk.Bron.api("z8_lintjes")},
            {"ridderzadel",  -3918766, Uiterlijk.Bron.api("z8_zadelriem")},
        });
        VACHTEN.put(RijdierSoort.REUZENZWAAN, new Object[][]{
            {"naturel", -328962, Uiterlijk.Bron.START},
            {"guhzwaan", -10444578, Uiterlijk.Bron.api("z8_ballet")},
            {"zwart",    -11645860, Uiterlijk.Bron.prestatie("lv10_reuzenzwaan")},
            {"roze",     -10522, Uiterlijk.Bron.veren(8)},
        });
        VACHTEN.put(RijdierSoort.ZEEPKIST, new Object[][]{
            {"naturel", -2710424, Uiterlijk.Bron.START},
            {"badkuip", -328964, Uiterlijk.Bron.api("z8_race")},
            {"zuurstok", -19764, Uiterlijk.Bron.api("z8_lintjes")},
        });
    }

    /** de B-vacht per soort (zie geefB) */
    public static final Map<RijdierSoort, String> B = Map.of(
        RijdierSoort.RIDDERPAARD, "dikke_pony",
        RijdierSoort.REUZENZWAAN, "guhzwaan",
        RijdierSoort.ZEEPKIST,     "badkuip");

    /** het ridderzadel is geen rijdier maar een vacht op het paard */
    public static final String ZADEL = "ridderpaard_zadel";
    private Z8Rijdieren() {}

    /** idempotent - registreer() loopt maar één keer. */
    private static boolean klaar = false;

    static void register() {
        Z8Rijdieren.registreer();
        QuestMotor.ACTIES.put("z8_rijdier", Z8Rijdieren::actie);

        NpcRollen.koppelMet("z8_rijdier", Z8Rijdieren::actie);

        // drie sterren in een Z8-spel levert de B-vacht op
        NpcApi.MELD.add((p, soort, waarde) -> {
            // Only three-star results count. Other star counts and other report kinds do nothing.
            if (!"z8spel".equals(soort)) return;
            if ("steek:ster3".equals(waarde)) geefB(p, RijdierSoort.RIDDERPAARD);
            else if ("zeepkist:ster3".equals(waarde)) geefB(p, RijdierSoort.ZEEPKIST);
        });

        // eens per seconde een tip zolang je op een eigen Z8-rijdier zit
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Runs on one tick in every 20 per player, about once a second at 20 ticks per second.
            // The offset 13 keeps it off the ticks that are multiples of 20.
            if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 13) return;
            // No tip on someone else's mount type or on a ride without an owner (eigenaar() null).
            if (p.getVehicle() instanceof RijdierEntity r
                    && SOORTEN.contains(r.soort()) && r.eigenaar() != null)
                Tips.toon(p, "vadsrijk.z8rijdier.tip." + r.soort().id());
        });
    }

    public static void registreer() {
        // Both register() and outside callers may call this. Without the flag the vachten and
        // model sizes would be registered twice.
        if (klaar) return; klaar = true;
        for (var e : VACHTEN.entrySet()) {
            RijdierSoort s = e.getKey();
            Uiterlijk.zonderGarderobe(s);
            for (var v : e.getValue())
                Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, (String) v[0], s, (int) (Integer) v[1], (Uiterlijk.Bron) v[2]));
            // Each Z8 soort gets its own source key, "z8_" + s.id().
            Aankleden.SOORT_BRON.put(s,
                    Uiterlijk.Bron.api("z8_" + s.id()));
        }
        // eigen modelmaat per vacht ("" = standaard)
        Uiterlijk.eigenModel(RijdierSoort.RIDDERPAARD, "", 2.05, -0.13);
        Uiterlijk.eigenModel(RijdierSoort.RIDDERPAARD, "dikke_pony", 1.76, -0.20);
        Uiterlijk.eigenModel(RijdierSoort.REUZENZWAAN, "", 1.25, -0.28);
        Uiterlijk.eigenModel(RijdierSoort.REUZENZWAAN, "guhzwaan", 1.72, -0.28);
        Uiterlijk.eigenModel(RijdierSoort.ZEEPKIST, "", 0.52, -0.34);
        Uiterlijk.eigenModel(RijdierSoort.ZEEPKIST, "badkuip", 0.82, -0.31);
    }

    static void actie(ServerPlayer p, String arg) {
        // Trimmed and lowercased with ROOT so " Zeepkist_B" and "zeepkist_b" mean the same. A null
        // arg is treated as "".
        String naam = (arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT));
        // Checked before the "_b" suffix. The saddle is a vacht on the horse, not a mount.
        if (naam.equals(ZADEL)) {
            Aankleden.geef(p, "vacht:ridderpaard:ridderzadel");
            return;
        }
        // "<soort>_b" geeft de B-vacht in plaats van het rijdier
        boolean alsB = naam.endsWith("_b");
        // Strips the two suffix characters, so "zeepkist_b" becomes "zeepkist".
        RijdierSoort s = soort(alsB ? naam.substring(0, naam.length() - 2) : naam);
        // Logs the raw argument, not the normalized name.
        if (s == null) { LogUtils.getLogger().warn("z8_rijdier: unknown mount '{}'", arg); return; }
        if (alsB) geefB(p, s); else geef(p, s);
    }

    /** hoort dit ID bij ONS? */
    @Nullable
    public static RijdierSoort soort(String id) {
        RijdierSoort s = RijdierSoort.van(id);
        // Known mount types outside SOORTEN also give null, so other zones' mounts never go
        // through these actions.
        return (s != null && SOORTEN.contains(s)) ? s : null;
    }

    /** het rijdier zelf. false = had 'm al. */
    public static boolean geef(ServerPlayer p, RijdierSoort s) {
        boolean nieuw = Rijdieren.geef(p, s);
        // The message is only shown when the player already had the mount. A new mount is silent
        // here.
        if (!nieuw) EcoUtil.zeg(p, "vadsrijk.z8rijdier.al");
        return nieuw;
    }

    /** de B-vacht van deze soort */
    public static boolean geefB(ServerPlayer p, RijdierSoort s) {
        // Builds the key as "vacht:<soort id>:<B-vacht>", e.g. "vacht:" + s.id() + ":badkuip" for
        // the zeepkist.
        return Aankleden.geef(p,
                "vacht:" + s.id() + ":" + B.get(s));
    }

    /** uiterlijk van je paard; zonder paard de dikke pony. */
    public static String paardLook(ServerPlayer p) {
        // Without a horse, the look is built from the "dikke_pony" vacht rather than left empty.
        return Rijdieren.heeft(p, RijdierSoort.RIDDERPAARD)
                ? Aankleden.uiterlijk(p, RijdierSoort.RIDDERPAARD)
                : Uiterlijk.maak("dikke_pony", "", "");
    }

    /** uiterlijk van je zeepkist; zonder kist leeg. */
    public static String kistLook(ServerPlayer p) {
        // Without a kist, callers get "" and must handle an empty look.
        return Rijdieren.heeft(p, RijdierSoort.ZEEPKIST)
                ? Aankleden.uiterlijk(p, RijdierSoort.ZEEPKIST)
                : "";
    }

}
