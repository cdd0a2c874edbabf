package nl.qualero.guhs.feature.erfenis;

import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import nl.qualero.guhs.feature.erfenis.kaart.BestelGoed;
import nl.qualero.guhs.feature.erfenis.kaart.Bestellingen;
import nl.qualero.guhs.feature.erfenis.kaart.Handje;
import nl.qualero.guhs.feature.erfenis.kaart.KaartGebouwType;
import nl.qualero.guhs.feature.erfenis.kaart.KaartLeven;
import nl.qualero.guhs.feature.erfenis.sherlock.Zaken;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de Erfenis-taallaag: meldingen in de taal van de speler en alle Erfenis-sleutels
 * in de gebundelde talen.
 */
public class ErfenisTaalGameTests {

    private static final String BATCH = "erfenis_taal";

    private static Map<String, String> taalNl;
    private static Map<String, String> taalEn;

    /** Laadt een gebundeld taalbestand één keer; bij een fout blijft de tabel (deels) leeg. */
    private static synchronized Map<String, String> taal(String naam) {
        if ("nl_nl".equals(naam) && taalNl != null) {
            return taalNl;
        }
        if ("en_us".equals(naam) && taalEn != null) {
            return taalEn;
        }
        var m = new HashMap<String, String>();
        try (var inStream = ErfenisTaalGameTests.class.getResourceAsStream("/assets/guhs/lang/" + naam + ".json")) {
            if (inStream != null) {
                var o = JsonParser.parseReader(
                                new InputStreamReader(inStream, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (var k : o.keySet()) {
                    m.put(k, o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "");
                }
            }
        } catch (Exception ignored) {
        }
        if ("nl_nl".equals(naam)) {
            taalNl = m;
        } else {
            taalEn = m;
        }
        return m;
    }

    /** Leest een statisch (ook privé) veld — de meetlat leest de werkelijke bron, geen gekopieerde lijst. */
    private static Object veld(Class<?> c, String naam) {
        try {
            var f = c.getDeclaredField(naam);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * De ophaalregel gaat als component-JSON naar de client, die de goederennamen zelf in zijn
     * eigen taal oplost; getallen en taalsleutels blijven gewone argumenten.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opgehaaldInSpelersTaal(GameTestHelper helper) {
        var reg = helper.getLevel().registryAccess();
        var erin = new LinkedHashMap<Goed, Integer>();
        var weg = new LinkedHashMap<Goed, Integer>();
        erin.put(Goed.EI, 12);
        erin.put(Goed.VEER, 3);
        weg.put(Goed.STAM, 30);
        var arg = ErfenisPayloads.Melding.tekst(Erfenis.ophaalRegel(erin, weg), reg);
        helper.assertTrue(arg.startsWith("\u0001json:"),
                "the goods go as a whole text (component JSON): " + arg);
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        ErfenisPayloads.Melding.STREAM_CODEC.encode(
                buf, new ErfenisPayloads.Melding("erfenis.ok.opgehaald", List.of(arg, "7"), true));
        var m = ErfenisPayloads.Melding.STREAM_CODEC.decode(buf);
        var c = ErfenisPayloads.Melding.leesTekst(m.args().get(0), reg);
        helper.assertTrue(c != null, "the client reads the text back");
        var keys = new LinkedHashSet<String>();
        var letterlijk = new StringBuilder();
        loop(c, keys, letterlijk);
        for (var k : List.of(
                "guhs.erfenis.goed.ei", "guhs.erfenis.goed.veer", "guhs.erfenis.goed.stam",
                "erfenis.ok.overloop")) {
            helper.assertTrue(keys.contains(k), "the client resolves " + k + " itself: " + keys);
        }
        for (var g : List.of(Goed.EI, Goed.VEER, Goed.STAM)) {
            // De op de server opgeloste naam mag niet letterlijk in de tekst staan.
            var engels = Language.getInstance().getOrDefault(g.naamKey());
            helper.assertTrue(engels.equals(g.naamKey()) || !letterlijk.toString().contains(engels),
                    "no text resolved on the server (\"" + engels + "\") in the toast: " + letterlijk);
        }
        helper.assertTrue(letterlijk.toString().contains("12") && letterlijk.toString().contains("30"),
                "the numbers stay: " + letterlijk);
        helper.assertTrue(ErfenisPayloads.Melding.leesTekst(m.args().get(1), reg) == null
                        && ErfenisPayloads.Melding.leesTekst("guhs.erfenis.goed.ei", reg) == null,
                "numbers and lang keys stay plain arguments");
        helper.succeed();
    }

    private static void loop(Component c,
            Set<String> keys, StringBuilder letterlijk) {
        if (c.getContents() instanceof TranslatableContents t) {
            keys.add(t.getKey());
            // een genest component als argument van een vertaalde tekst wordt ook doorlopen
            for (var a : t.getArgs()) {
                if (a instanceof Component ac) {
                    loop(ac, keys, letterlijk);
                } else {
                    letterlijk.append(a).append('|');
                }
            }
        } else if (c.getContents() instanceof PlainTextContents p) {
            letterlijk.append(p.text()).append('|');
        }
        for (var s : c.getSiblings()) {
            loop(s, keys, letterlijk);
        }
    }

    // Elke taalsleutel die de Erfenis kan aanwijzen, verzameld uit de databronnen zelf, moet in
    // nl_nl en en_us staan.

    @GuhTest(template = "empty", batch = BATCH)
    public static void erfenisSleutelsBestaan(GameTestHelper helper) {
        var fam = new LinkedHashMap<String, Set<String>>();
        BiConsumer<String, String> key =
                (familie, sleutel) -> fam.computeIfAbsent(familie, x -> new LinkedHashSet<>()).add(sleutel);

        for (var t : GebouwType.values()) {
            key.accept("gebouw", t.naamKey());
            key.accept("gebouw.uitleg", t.uitlegKey());
            for (var r : Productie.recepten(t)) {
                key.accept("recept", r.naamKey());
            }
        }
        for (var f : GebouwType.Familie.values()) {
            key.accept("familie", f.naamKey());
        }
        for (var g : Goed.values()) {
            key.accept("goed", g.naamKey());
        }
        for (int naar = 2; naar <= 10; naar++) {
            for (var d : Prijzen.doelen(naar)) {
                key.accept("doel", "erfenis.doel." + d.soort());
            }
        }
        for (var c : DecoWinkel.Categorie.values()) {
            key.accept("decowinkel.cat", c.naamKey());
        }
        for (var s : DecoWinkel.alle()) {
            key.accept("decowinkel.stuk", s.naamKey());
        }
        for (var id : GebouwVormen.decoIds()) {
            key.accept("deco", "erfenis.deco." + id);
        }

        // Deco uit andere bronnen: burenstukken, de trekguh, het bestelbord en Sherlocks zaken.
        var anderen = new ArrayList<String>(List.of(Handje.BURENSTUKKEN));
        anderen.add("trekguh");
        var besteldeco = veld(Bestellingen.class, "DECO");
        if (besteldeco instanceof List<?> l) {
            for (var d : l) {
                try {
                    var id = d.getClass().getDeclaredMethod("id");
                    id.setAccessible(true);
                    anderen.add((String) id.invoke(d));
                } catch (ReflectiveOperationException e) {
                    helper.fail("Bestellingen.DECO: " + e);
                }
            }
        } else {
            helper.fail("Bestellingen.DECO not readable");
        }
        var sterDeco = veld(Bestellingen.class, "STER_DECO");
        helper.assertTrue(sterDeco instanceof String, "Bestellingen.STER_DECO readable");
        var sterDecoId = (String) sterDeco;
        anderen.add(sterDecoId);
        for (var id : anderen) {
            key.accept("deco (andere slices)", "erfenis.deco." + ErfenisDeco.vorm(id));
            // De trekguh heeft geen eigen kaarttitel.
            if (!id.equals("trekguh")) {
                key.accept("kaart.deco", "erfenis.kaart.deco." + id);
            }
        }
        for (var id : Zaken.DECO) {
            key.accept("deco (sherlock)", "erfenis.deco." + ErfenisDeco.vorm(id));
        }
        var vondsten = new ArrayList<String>(List.of("roestig_sleuteltje"));
        for (int n = 0; n < 72; n++) {
            var v = Base.vasteVondst(n);
            if (v != null) {
                vondsten.add(v);
            }
        }
        // De decovondsten per ring, met hun eigen vormnamen.
        if (veld(Base.class, "DECO_VONDST") instanceof String[][] dv) {
            for (var ring : dv) {
                for (var d : ring) {
                    vondsten.add("deco_" + d);
                    key.accept("deco (vondst)", "erfenis.deco." + ErfenisDeco.vorm(d));
                }
            }
        } else {
            helper.fail("Base.DECO_VONDST not readable");
        }
        if (veld(Base.class, "ZELDZAAM") instanceof String[] zz) {
            vondsten.addAll(List.of(zz));
        } else {
            helper.fail("Base.ZELDZAAM not readable");
        }
        // De ansichtkaarten: een naam en vier tekstregels per kaart.
        for (int nr = 4; nr <= 8; nr++) {
            vondsten.add("ansichtkaart_" + nr);
            key.accept("ansicht", "erfenis.afwerking.ansicht." + nr + ".naam");
            for (int i = 0; i < 4; i++) {
                key.accept("ansicht", "erfenis.afwerking.ansicht." + nr + ".tekst." + i);
            }
        }
        for (var v : vondsten) {
            key.accept("vondst", "erfenis.vondst." + v);
            // Het vondstenkistje noemt deco en namen zonder '_' bij hun deconaam, de rest bij hun vondstnaam.
            key.accept("vondstenkistje",
                    v.startsWith("deco_")
                            || (!v.contains("_") && !v.startsWith("ansicht"))
                            ? "erfenis.deco." + v.replace("deco_", "")
                            : "erfenis.vondst." + v);
        }
        // De boeken: een titel plus drie regels per boek.
        for (var boek : List.of("testament", "dagboek")) {
            key.accept("boek", "erfenis.afwerking.boek." + boek + ".titel");
            for (int i = 0; i < 3; i++) {
                key.accept("boek", "erfenis.afwerking.boek." + boek + "." + i);
            }
        }
        for (var m : Knusheid.MIJLPALEN) {
            key.accept("knus.mijlpaal", "erfenis.knus.mijlpaal." + m);
        }
        for (var t : List.of("erfenis_knus_250", "erfenis_knus_1000", "erfenis_knus_2500")) {
            key.accept("titel", "gui.guhs.titels.naam." + t);
        }
        for (int s = 1; s < 6; s++) {
            key.accept("tut", "erfenis.tut." + s);
        }
        for (int p = 1; p <= 5; p++) {
            key.accept("palet", "erfenis.palet." + p);
        }
        for (int s = 0; s < 6; s++) {
            key.accept("plukje.soort", "erfenis.plukje.soort." + s);
        }
        for (int s = 1; s <= Bouwkeet.sets().size(); s++) {
            key.accept("bouwkeet.set", "erfenis.bouwkeet.set." + s);
        }
        for (var n : List.of("al", "niet_jouw", "dood", "weg", "kwijt", "bezig")) {
            key.accept("pension.niet", "erfenis.pension.niet." + n);
        }
        for (var rol : List.of("ander", "iemand", "morris", "pim", "oehoe", "knabbelhamer")) {
            key.accept("sherlock.klik", "sherlock.klik." + rol);
        }

        // Het bestelscherm: goederen, gebouwen, redenen, sterredenen, relatie en grootte.
        for (var g : BestelGoed.values()) {
            key.accept("kaart.goed", g.naamKey());
        }
        for (var t : KaartGebouwType.values()) {
            key.accept("kaart.gebouw", t.naamKey());
        }
        for (int r = 0; r < 20; r++) {
            key.accept("kaart.reden", "erfenis.kaart.bestel.reden." + r);
        }
        for (int r = 0; r < 8; r++) {
            key.accept("kaart.ster_reden", "erfenis.kaart.bestel.ster_reden." + r);
        }
        for (int r = -1; r <= 1; r++) {
            key.accept("kaart.relatie", "erfenis.kaart.bestel.relatie." + (r + 1));
        }
        for (int lvl = 1; lvl <= 10; lvl++) {
            key.accept("kaart.grootte", "erfenis.kaart.grootte." + (lvl + 1) / 2);
        }
        // Het aantal gezellige nieuwsregels komt uit de bron zelf.
        var gezellig = veld(KaartLeven.class, "GEZELLIG");
        helper.assertTrue(gezellig instanceof Integer, "KaartLeven.GEZELLIG readable");
        for (int i = 0; i < (Integer) gezellig; i++) {
            key.accept("kaart.nieuws.gezellig", "erfenis.kaart.nieuws.gezellig." + i);
        }

        // Elke verzamelde sleutel moet in beide gebundelde talen staan.
        var nl = taal("nl_nl");
        var en = taal("en_us");
        var fout = new TreeMap<String, TreeSet<String>>();
        int n = 0;
        for (var f : fam.entrySet()) {
            for (var k : f.getValue()) {
                n++;
                boolean inNl = nl.containsKey(k);
                boolean inEn = en.containsKey(k);
                if (!inNl || !inEn) {
                    fout.computeIfAbsent(f.getKey(), x -> new TreeSet<>())
                            .add(k + (inNl ? " (en)" : inEn ? " (nl)" : " (nl+en)"));
                }
            }
        }
        helper.assertTrue(n > 400, "only " + n + " keys found: a source was not read");
        helper.assertTrue(fout.isEmpty(), "missing Erfenis texts: " + fout);
        helper.succeed();
    }

}
