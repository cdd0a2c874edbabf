/*
 * Game tests that collect every translation key the Vadsrijk feature can show and fail when nl_nl
 * or en_us lacks one. Each test fills an Eisen collector. Some keys are read from registries by
 * reflection (statisch, bron, items, roep, sleutelsVan); others are built from naming patterns
 * plus ids read from those registries. controleer then looks each key up in both bundled language
 * files, which taal parses once and caches. Name checks (eisNaam) go further: they render a
 * Component through a temporarily injected Language to get the text a player would see. Each test
 * that calls controleer also demands a minimum key count, so a source that quietly yields nothing
 * still fails.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtNpcs;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepRol;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;

/**
 * Proeflabor: elke tekst die Vadsrijk in beeld of gesprek brengt moet in beide talen
 * een echte naam zijn, en die namen worden uit de registers zelf gelezen.
 */
public class VadsrijkAlleLabelsGameTests {

    /**
     * Batch name shared by every test annotation in this class.
     */
    private static final String BATCH = "vadsrijk_alle_labels";
    /**
     * Logs the X-LABELS lines: the key count per test, reflective reads that failed, and the full
     * list of missing keys.
     */
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Package prefix that statisch and bron put in front of short class names; wezens also uses it
     * to keep only methods declared in Vadsrijk classes.
     */
    private static final String V = "nl.qualero.guhs.feature.vadsrijk.";

    /** De twee talen waarin elke naam echt moet zijn. */
    private static Map<String, String> taalNl;
    /**
     * Null until taal first reads the matching file; after that, the parsed map is reused for
     * every later lookup, including those made by toon and terugval.
     */
    private static Map<String, String> taalEn;

    /**
     * Returns the cached map when there is one; otherwise it reads /assets/guhs/lang/<naam>.json
     * from the classpath. Synchronized so that the null check and the later assignment to the
     * field happen as one step for concurrent callers.
     */
    static synchronized Map<String, String> taal(String naam) {
        if ("nl_nl".equals(naam) && taalNl != null) return taalNl;
        if ("en_us".equals(naam) && taalEn != null) return taalEn;
        Map<String, String> m = new HashMap<>();
        try (var in = VadsrijkAlleLabelsGameTests.class
                .getResourceAsStream("/assets/guhs/lang/" + naam + ".json")) {
            // A missing resource leaves the map empty, and that empty map is still cached, so
            // every key then counts as missing in that language.
            if (in != null) {
                var o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Only primitive values are read as text; an object or array value is stored as an
                // empty string, so the key still counts as present.
                for (String k : o.keySet()) m.put(k, o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "");
            }
        } catch (Exception ignored) {}
        // Any name other than nl_nl is stored in taalEn. The map is cached even if parsing stopped
        // part way, and then holds only the keys read before the exception.
        if ("nl_nl".equals(naam)) taalNl = m; else taalEn = m;
        return m;
    }

    /** Een familie eisen keys op, en houdt bij welke ontbreken in welke taal. */
    static final class Eisen {
        /**
         * Keys per family, kept in the order they were added. The set drops duplicates, so a key
         * requested twice by one family counts once, while two families that request the same key
         * each count it.
         */
        final Map<String, Set<String>> keys = new LinkedHashMap<>();
        /**
         * Missing entries per family. Both the families and the entries are sorted, so the failure
         * report has the same order on every run.
         */
        final TreeMap<String, TreeSet<String>> fout = new TreeMap<>();

        void key(String familie, String k) {
            // Null and empty keys are skipped silently, so callers can pass the result of a lookup
            // that found nothing. A key built by concatenation, such as "vadsrijk.x." + null, is
            // not null: it ends in "null" and is then reported as missing.
            if (k == null || k.isEmpty()) return;
            keys.computeIfAbsent(familie, f -> new LinkedHashSet<>()).add(k);
        }

        void fout(String familie, String wat) {
            // Also called directly for problems that are not missing keys, such as an unreadable
            // source, a failed spawn or a bad visible name.
            fout.computeIfAbsent(familie, f -> new TreeSet<>()).add(wat);
        }

        int aantal() {
            // Sum of the set sizes, so a key requested by two families counts twice.
            return keys.values().stream().mapToInt(Set::size).sum();
        }

        /** nl_nl EN en_us moeten elke key zelf bevatten, met een echte naam. */
        void controleer(GameTestHelper helper, String wat, int minimaal) {
            // Only presence is checked, with containsKey on each map. Example: a key found only in
            // nl_nl is recorded as "key (en)", one found only in en_us as "key (nl)", and one
            // found in neither as "key (nl+en)".
            Map<String, String> n = taal("nl_nl"), e = taal("en_us");
            for (var f : keys.entrySet()) for (String k : f.getValue()) {
                boolean inNl = n.containsKey(k), inEn = e.containsKey(k);
                if (!inNl || !inEn) fout(f.getKey(), k + (inNl ? " (en)" : inEn ? " (nl)" : " (nl+en)"));
            }
            LOG.info("X-LABELS {}: {} keys in {} families checked in nl_nl + en_us",
                    wat, aantal(), keys.size());
            // The minimum-count assertion runs before the missing list is reported, so a source
            // that yielded too few keys fails with this message even when keys are also missing.
            helper.assertTrue(aantal() >= minimaal,
                    wat + ": only " + aantal() + " keys found (expected " + minimaal
                            + "+): a source was not read");
            // With nothing missing, control returns to the caller, which then calls succeed.
            if (fout.isEmpty()) return;
            // The report starts with the total number of missing entries over all families, then
            // adds one line per family with its count and sorted list, for example "  [npc.naam]
            // 2: [a (en), b (nl+en)]".
            StringBuilder sb = new StringBuilder(wat + ": "
                    + fout.values().stream().mapToInt(Set::size).sum() + " ontbreken\n");
            fout.forEach((fam, l) -> sb.append("  [").append(fam).append("] ")
                    .append(l.size()).append(": ").append(l).append('\n'));
            LOG.error("X-LABELS {}", sb);
            // helper.fail throws, so the caller's succeed is never reached after a failure.
            helper.fail(sb.toString());
        }
    }

    // ---------- spiegelen ----------

    /** Een statisch veld, of de uitkomst van een statische methode zonder argumenten. */
    @SuppressWarnings("unchecked")
    static Object statisch(String klasse, String lid) {
        // Any failure becomes null after a warning: a class that cannot be found, a member that
        // does not exist, refused access, or an exception inside the called method. Callers must
        // treat null as an unreadable source.
        try {
            // A name starting with "nl." is used as is; anything else is taken relative to V, so
            // "huizen.Poorten" becomes nl.qualero.guhs.feature.vadsrijk.huizen.Poorten.
            Class<?> c = Class.forName(klasse.startsWith("nl.") ? klasse : V + klasse);
            try {
                // A field takes precedence: a method of the same name is only tried when no such
                // field is declared. Both lookups see only members declared on that class itself,
                // not inherited ones, and the null target means the member must be static.
                var f = c.getDeclaredField(lid);
                f.setAccessible(true);
                return f.get(null);
            } catch (NoSuchFieldException ignored) {}
            // getDeclaredMethod with no parameter types matches only the overload that takes no
            // arguments.
            Method m = c.getDeclaredMethod(lid);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Throwable t) {
            LOG.warn("X-LABELS: cannot read {}#{}: {}", klasse, lid, t.toString());
            return null;
        }
    }

    /** Maakt van wat een bron ook is een lijst, zodat de classificatie één vorm hoeft te begrijpen. */
    @SuppressWarnings("unchecked")
    static List<Object> items(Object o) {
        // Always returns a new mutable list, empty for null, so callers can loop over the result
        // without a null check.
        List<Object> l = new ArrayList<>();
        if (o == null) return l;
        // An enum Class expands to its constants, which is how the "values" entries from bron are
        // read; a Class that is not an enum falls through to the last branch and becomes a single
        // item. Map is tested before Collection, so a map yields its values, not its keys.
        if (o instanceof Class<?> c && c.isEnum())
            l.addAll(java.util.List.of(c.getEnumConstants()));
        else if (o instanceof Map<?, ?> m) l.addAll(m.values());
        else if (o instanceof Collection<?> coll) l.addAll(coll);
        else if (o.getClass().isArray())
            for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++)
                l.add(java.lang.reflect.Array.get(o, i));
        else l.add(o);
        return l;
    }

    /**
     * Calls an instance method without parameters by name and returns its result, or null on any
     * failure. getMethod finds public methods, inherited ones included; the getDeclaredMethod
     * fallback also reaches non-public methods declared on the object's own class.
     */
    static Object roep(Object o, String methode) {
        try {
            Method m = o.getClass().getMethod(methode);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Throwable t) {
            try {
                Method m = o.getClass().getDeclaredMethod(methode);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * A null result stays null instead of becoming "null", but callers that concatenate the result
     * into a key still end up with "null" in it.
     */
    static String str(Object o, String methode) {
        Object r = roep(o, methode);
        return r == null ? null : r.toString();
    }

    /** Meldt elke taalsleutel die een parameterloze methode van het object teruggeeft, als String of in een Component. */
    static void sleutelsVan(Object o, Consumer<String> uit) {
        // Used by registers for each register entry, and for Lijn ends, skills and tree nodes, so
        // a new getter that returns a Vadsrijk key is checked without being listed anywhere.
        if (o == null) return;
        for (Method m : o.getClass().getMethods()) {
            // Only instance methods without parameters are called, so no arguments ever have to be
            // made up.
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
            // Methods declared by Object, Enum or Record are skipped, which drops getters such as
            // name() that return plain strings. toString is skipped by name because a class may
            // override it.
            if (m.getDeclaringClass() == Object.class || m.getDeclaringClass() == Enum.class
                    || m.getDeclaringClass() == Record.class) continue;
            if (m.getName().equals("toString")) continue;
            Class<?> r = m.getReturnType();
            // Only String and Component results are considered; a Component subtype such as
            // MutableComponent also passes the isAssignableFrom check.
            if (r != String.class && !Component.class.isAssignableFrom(r)) continue;
            try {
                m.setAccessible(true);
                Object v = m.invoke(o);
                // A String counts only when it starts with "vadsrijk." and Labels.isSleutel
                // accepts it. An exception thrown by the getter is ignored, and that method then
                // adds nothing.
                if (v instanceof String s && s.startsWith("vadsrijk.") && Labels.isSleutel(s)) uit.accept(s);
                else if (v instanceof Component c) translatables(c, uit);
            } catch (Throwable ignored) {}
        }
    }

    /** Vindt de vertaalsleutels die achter een {@link Component} schuilen, ook in zijn argumenten en broertjes. */
    static void translatables(Component c, Consumer<String> uit) {
        // Only translatable contents carry a key; for literal or other contents only the siblings
        // are searched. Arguments are searched even when the outer key lies outside "vadsrijk.",
        // so a Vadsrijk name placed inside some other message is still found.
        if (c.getContents() instanceof TranslatableContents tc) {
            if (tc.getKey().startsWith("vadsrijk.")) uit.accept(tc.getKey());
            for (Object arg : tc.getArgs())
                if (arg instanceof Component argComponent) translatables(argComponent, uit);
        }
        // Siblings are searched after the contents and their arguments; the recursion stops at
        // components that have neither siblings nor component arguments.
        for (Component sibling : c.getSiblings()) translatables(sibling, uit);
    }

    /** Een {@link net.minecraft.locale.Language} die uit een ingelezen taalbestand leest. */
    static final class EenTaal extends net.minecraft.locale.Language {
        /**
         * The map returned by taal; EenTaal only reads it.
         */
        final Map<String, String> m;
        EenTaal(Map<String, String> m) { this.m = m; }
        /**
         * An unknown key gives the caller's fallback, which is how a missing translation can come
         * out as raw key text in eisNaam.
         */
        @Override public String getOrDefault(String key, String fallback) { return m.getOrDefault(key, fallback); }
        @Override public boolean has(String key) { return m.containsKey(key); }
        @Override public boolean isDefaultRightToLeft() { return false; }
        @Override public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
            return net.minecraft.util.FormattedCharSequence.EMPTY;
        }
    }

    /** Schrijft een {@link Component} als de tekst die de speler in die taal ziet. */
    static synchronized String toon(Component c, String taal) {
        // Language has a single global instance, so it is swapped, read from and put back.
        // Synchronized so that two renders for different languages cannot overlap and read each
        // other's language.
        net.minecraft.locale.Language oud = net.minecraft.locale.Language.getInstance();
        try {
            net.minecraft.locale.Language.inject(new EenTaal(taal(taal)));
            return c.copy().getString();
        } finally {
            // The previous language is restored in finally, even when rendering throws, so the
            // rest of the game keeps its own language.
            net.minecraft.locale.Language.inject(oud);
        }
    }

    /** Eist een naam die de speler echt ziet, in beide talen: geen sleutel, geen leeg. */
    static void eisNaam(Eisen e, String familie, String wie, Component naam) {
        // A missing name is recorded once, not once per language.
        if (naam == null) { e.fout(familie, wie + ": no name at all"); return; }
        // Each language is rendered separately, so one name can fail twice, once for each
        // language.
        for (String t : java.util.List.of("nl_nl", "en_us")) {
            String s = toon(naam, t);
            // The name passes only when the rendered text is not blank, is not a key as
            // Labels.isSleutel sees it after stripping, and contains "vadsrijk." nowhere. Example:
            // a name whose en_us translation is missing renders as its raw key, which starts with
            // "vadsrijk.", and is recorded as "<wie> (en_us) shows \"vadsrijk....\"".
            if (!s.isBlank() && !Labels.isSleutel(s.strip()) && !s.contains("vadsrijk."))
                continue;
            e.fout(familie, wie + " (" + t + ") shows \"" + s + "\"");
        }
    }

    /** NPC-bronnen die geen id gaven. */
    static final Set<String> ONGELEZEN = ConcurrentHashMap.newKeySet();

    /**
     * Maps every NPC id to a definition. The TreeMap sorts by id, so the reports come out in a
     * fixed order. Npcs.alle() goes in first, and the side sources below only add ids that are not
     * yet present.
     */
    static Map<String, NpcDef> alleNpcs() {
        Map<String, NpcDef> l = new TreeMap<>();
        for (NpcDef d : Npcs.alle()) l.put(d.id(), d);

        java.util.function.Consumer<String> extra = id -> {
            if (id == null) { // een id die niet te lezen was is een NPC die we nooit in beeld krijgen
                LOG.warn("X-LABELS: an NPC source gave no id");
                // The marker is a fixed string, so several unreadable sources show as a single
                // entry. The set is static and nothing here removes entries, so once a marker is
                // added it stays for the rest of the process.
                ONGELEZEN.add("npc-bron");
                return;
            }
            // An id known only from a side source gets a placeholder NpcDef built from the id
            // alone, at BlockPos.ZERO with GuhVariant.NORMAL and Gedrag.STAAN, so its name can
            // still be checked. computeIfAbsent keeps the real definition when one exists.
            l.computeIfAbsent(id, i -> new NpcDef(i, BlockPos.ZERO, 0, GuhVariant.NORMAL,
                    List.of(), NpcDef.Gedrag.STAAN, null, 1f));
        };
        // Each hub's npc() value is read by reflection; a hub without a readable npc gives null,
        // which is logged as an unreadable source.
        for (Object h : items(statisch("huizen.Poorten", "HUBS"))) extra.accept(str(h, "npc"));
        // statisch returns null when the read fails, and the consumer then reports an unreadable
        // source.
        extra.accept((String) statisch("huizen.Figuranten", "MOLLIE"));
        for (String f : java.util.List.of("KLERK", "POORT", "PLEIN"))
            extra.accept((String) statisch("gilden.BondNpcs", f));
        // This board id is added by name, in addition to the keys of BORDEN.
        extra.accept("bond_bord_vallei");
        Object borden = statisch("gilden.BondNpcs", "BORDEN");
        // Only the keys of BORDEN are used as ids; its values are ignored. A BORDEN that is not a
        // Map adds nothing and is not reported.
        if (borden instanceof Map<?, ?> m) m.keySet().forEach(k -> extra.accept(k.toString()));
        for (Object w : items(statisch("ambacht.AmbachtPlekken", "WERKPLAATSEN")))
            extra.accept(str(w, "npc"));
        extra.accept((String) statisch("npc.Werver", "ID"));
        return l;
    }

    /** Elke NPC heeft een naamsleutel in beide talen, en zijn naamkaartje toont een echte naam. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void npcNamen(GameTestHelper helper) {
        // veilig turns an unexpected exception into a test failure with a short trace that points
        // into project code.
        veilig(helper, () -> npcNamen0(helper));
    }

    /** Vangt een crash in een test en meldt waar hij in de eigen code zat. */
    static void veilig(GameTestHelper helper, Runnable r) {
        // GameTestException is rethrown unchanged, so assertion failures keep their own message.
        // Anything else is logged with its full stack trace and then shortened for the failure
        // text.
        try { r.run(); } catch (GameTestException ex) { throw ex; }
            catch (Throwable t) {
                LOG.error("X-LABELS crash", t);
                StringBuilder sb = new StringBuilder(t.toString());
                // Only frames from nl.qualero classes are appended, each as " @ " plus the simple
                // class name (package removed, nested-class suffix kept) and its source line.
                // Example: an exception in nl.qualero.guhs.x.Foo appends " @ Foo:" followed by
                // that line.
                for (StackTraceElement el : t.getStackTrace())
                    if (el.getClassName().startsWith("nl.qualero"))
                        sb.append(" @ ").append(el.getClassName().substring(el.getClassName().lastIndexOf('.') + 1))
                                .append(':').append(el.getLineNumber());
                // fail throws, which ends the test with this shortened text.
                helper.fail(sb.toString());
            }
    }

    /**
     * Runs over the full NPC map from alleNpcs, placeholders included. For each NPC it requires
     * the name key and checks the name rendered on a freshly created entity.
     */
    static void npcNamen0(GameTestHelper helper) {
        Eisen e = new Eisen();
        Map<String, NpcDef> npcs = alleNpcs();
        for (NpcDef d : npcs.values()) {
            // The name key comes from the definition, so placeholder definitions are checked in
            // the same way as real ones.
            e.key("npc.naam", d.naamKey());
            // Ook het naamkaartje boven de NPC toont een echte naam.
            RijkGuh g = (RijkGuh) ((EntityType<?>) NpcRegistry.GUH.get())
                    .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            // create can return null; that NPC then gets a spawn failure instead of a name check,
            // and the loop moves on.
            if (g == null) { e.fout("npc.spawn", d.id() + ": no guh"); continue; }
            // The custom name is read only after stelIn has applied the definition to the bare
            // entity.
            g.stelIn(d);
            eisNaam(e, "npc.naamkaartje", d.id(), g.getCustomName());
            // The entity is created but never added to the level; discard marks it removed before
            // the next one is made.
            g.discard();
        }

        // De Kwartiermeesters staan er allemaal, en elke hoofdstad heeft een eigen.
        for (String hub : java.util.List.of("zwamzoet", "kandijkom", "honingtak",
                "lampionhaven", "hoogvads"))
            helper.assertTrue(npcs.containsKey("kk_poort_" + hub),
                    "Kwartiermeester of " + hub + " is enumerated");

        // An unreadable NPC source makes this test fail even when every key it did find exists.
        if (!ONGELEZEN.isEmpty())
            e.fout("bronnen", "unreadable NPC sources: " + ONGELEZEN + " (see the log)");
        // 150 is the smallest number of name keys for which the NPC list counts as fully read.
        e.controleer(helper, "NPC-namen", 150);
        helper.succeed();
    }

    /** Elke NPC zonder eigen klik-scherm heeft drie (of vier) praatregels in beide talen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void npcRegels(GameTestHelper helper) { veilig(helper, () -> npcRegels0(helper)); }

    static void npcRegels0(GameTestHelper helper) {
        Eisen e = new Eisen();
        for (NpcDef d : alleNpcs().values()) {
            if (heeftEigenKlik(d.id())) continue;
            // Example: an id listed in VIER_REGELS needs vadsrijk.npc.praat.<id>.1 through .4; any
            // other id needs .1 through .3.
            int n = NpcDef.VIER_REGELS.contains(d.id()) ? 4 : 3;
            for (int i = 1; i <= n; i++)
                e.key("npc.praat", "vadsrijk.npc.praat." + d.id() + "." + i);
        }
        // Talk lines need at least 300 keys in total across all NPCs.
        e.controleer(helper, "NPC-regels", 300);
        helper.succeed();
    }

    /** Heeft deze NPC een eigen klik-UI, dan heeft hij geen praatregels. */
    static boolean heeftEigenKlik(String id) {
        // The prefix and exact-name rules are checked first, then the workshop NPCs. WERKPLAATSEN
        // is read by reflection on every call, and a list that cannot be read matches nothing.
        return id.startsWith("bond_") || id.startsWith("kk_poort_") || id.equals("kk_mollie")
                || id.equals("werver")
                || items(statisch("ambacht.AmbachtPlekken", "WERKPLAATSEN")).stream()
                .anyMatch(w -> id.equals(str(w, "npc")));
    }

    // ---------- de registers: elke naam die de speler kan zien ----------

    /** De registers waarvan elke taalsleutel gecontroleerd wordt. */
    static final List<String[]> BRONNEN = List.of(
            new String[]{"kern.Stat", "values"}, new String[]{"kern.Status", "values"},
            new String[]{"kern.Element", "values"}, new String[]{"kern.loot.Slot", "values"},
            new String[]{"kern.loot.Zeldzaamheid", "values"}, new String[]{"kern.mob.Affix", "values"},
            new String[]{"kern.loot.BasisTypes", "alle"},
            new String[]{"kern.klasse.Klassen", "alle"},
            new String[]{"klassen.spec.Spec", "values"},
            new String[]{"huisdieren.Huisdieren", "alle"},
            new String[]{"economie.RijdierSoort", "values"},
            new String[]{"economie.RijdierSoort$PluimKleur", "values"},
            new String[]{"economie.Winkels", "WINKELS"},
            new String[]{"huizen.HuisSoort", "values"}, new String[]{"huizen.Ontwerp", "PALETTEN"},
            new String[]{"huizen.HuizenData$Deur", "values"},
            new String[]{"karakter.Modus", "values"}, new String[]{"hud.Emote", "values"},
            new String[]{"luchtschip.Lijnen", "ALLE"},
            new String[]{"stadsleven.Steden", "ALLE"},
            new String[]{"gilden.Rang", "values"}, new String[]{"ambacht.Ambacht", "values"},
            new String[]{"ambacht.Recepten", "ALLE"},
            new String[]{"ambacht.Maatwerk$Eigenschap", "values"}, new String[]{"kleding.Cosmetica", "alle"},
            new String[]{"kleding.Cosmetica$Soort", "values"},
            new String[]{"kleding.Cosmetica$Kracht", "values"},
            new String[]{"puzzels.Puzzels", "DEFS"},
            new String[]{"zone4.boot.BootVariant", "values"}, new String[]{"zone4.boot.BootVariant$As", "values"},
            new String[]{"zone4.boot.BootZee", "PLACEHOLDERS"},
            new String[]{"party.nep.NepRol", "values"}, new String[]{"rijdier.Maatjes$Rol", "values"},
            new String[]{"rijdier.Maatjes", "KRACHTEN"},
            new String[]{"vfx.BaasProfielen", "alle"}, new String[]{"dungeon.DungeonType", "values"},
            new String[]{"zone3.systemen.Premies", "POOL"}, new String[]{"zone3.systemen.Premies", "WINKEL"},
            new String[]{"rijdier.Uiterlijk", "alle"}, new String[]{"rijdier.Uiterlijk$As", "values"},
            new String[]{"ambacht.NodeSoort", "values"},
            new String[]{"grotkerker.GrotBazen", "alle"},
            new String[]{"vint.RijdierBuit", "DOELEN"});

    /** De bron: een enum als {@code values}, een verzameling als {@code alle}, een veld als {@code DEFS}. */
    static Object bron(String klasse, String lid) {
        // "values" stands for the class itself, which items expands to its enum constants. Unlike
        // statisch, the name here is always taken relative to V. A class that cannot be loaded
        // gives null, which becomes an empty list.
        if (lid.equals("values")) {
            try { return Class.forName(V + klasse); } catch (Throwable t) { return null; }
        }
        return statisch(klasse, lid);
    }

    /**
     * Elke sleutel in elk register uit {@link #BRONNEN}, zonder lijst met sleutels: een nieuw
     * element gaat vanzelf mee.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void registers(GameTestHelper helper) {
        // Every entry of every source in BRONNEN goes through sleutelsVan, so keys are found from
        // the getters themselves and not from a list of expected keys.
        Eisen e = new Eisen();
        for (String[] b : BRONNEN) {
            // An empty list covers both an unreadable source and a source that truly has no
            // entries. Either case is recorded as a source failure, and that source adds no keys.
            List<Object> l = items(bron(b[0], b[1]));
            if (l.isEmpty()) { e.fout("bronnen", b[0] + "#" + b[1] + " is empty or gone"); continue; }
            // plat, want een bron kan een lijst van lijsten zijn.
            List<Object> plat = new ArrayList<>();
            // Only one level is flattened: a Collection item is replaced by its elements, while
            // deeper nesting or a Map item stays as a single object.
            for (Object o : l) plat.addAll(o instanceof Collection<?> c ? c : java.util.List.of(o));
            for (Object o : plat) {
                // The family name is the source's class name, so the report groups missing keys by
                // register.
                sleutelsVan(o, k -> e.key(b[0], k));
                // Een luchtschiplijn verbindt twee kanten a en b; ook hun sleutels tellen.
                if (o.getClass().getSimpleName().equals("Lijn")) {
                    sleutelsVan(roep(o, "a"), k -> e.key(b[0], k));
                    sleutelsVan(roep(o, "b"), k -> e.key(b[0], k));
                }
            }
        }
        // De klassen: de sleutels van elke vaardigheid en elke boomknoop.
        for (nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse k : Klassen.alle()) {
            // Skills and tree nodes are reached through the typed Klasse API and get families of
            // their own.
            k.vaardigheden().forEach(v -> sleutelsVan(v, s -> e.key("klassen.skill", s)));
            k.boom().forEach(n -> sleutelsVan(n, s -> e.key("klassen.knoop", s)));
        }
        // Minstens 400 sleutels, anders is een bron niet gelezen.
        e.controleer(helper, "registers", 400);
        helper.succeed();
    }

    /** Families van sleutels die per id uit een register worden opgebouwd. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void familiesPerId(GameTestHelper helper) {
        // Unlike registers, keys here are built from naming patterns plus ids read from each
        // register. A source that cannot be read usually shows up as a low count or as keys ending
        // in "null", not as an explicit failure; LEIDERS is the exception.
        Eisen e = new Eisen();
        // ---- een sleutel per ID, gelezen uit het register zelf ----
        for (Object g : items(statisch("grotten.GrotData", "ALLE"))) {
            // Example: a cave with id "abc" needs vadsrijk.grotten.naam.abc,
            // vadsrijk.grotten.onder.abc and so on, seven keys for each cave.
            String id = str(g, "id");
            for (String k : java.util.List.of("naam.", "onder.", "elite.naam.", "boek.ontdekt.",
                    "boek.elite.", "boek.puzzel.", "boek.schat."))
                e.key("grotten", "vadsrijk.grotten." + k + id);
        }
        for (Object k : items(statisch("grotkerker.KerkerData", "ALLE"))) {
            // Each dungeon needs four keys, one of them in the grotten book family and not the
            // grotkerker one.
            String id = str(k, "id");
            e.key("grotkerker", "vadsrijk.grotkerker.grot." + id);
            e.key("grotkerker", "vadsrijk.grotkerker.baas." + id);
            e.key("grotkerker", "vadsrijk.grotkerker.baas." + id + ".onder");
            e.key("grotkerker", "vadsrijk.grotten.boek.baas." + id);
        }
        for (Object u : items(statisch("wereld.WereldPlekken", "UITKIJKEN")))
            e.key("uitkijk", "vadsrijk.wereld.uitkijk." + str(u, "id"));
        for (Object d : items(statisch("wereld.WereldDeuren", "alle"))) {
            String id = str(d, "id");
            for (String k : java.util.List.of("titel.", "onder.", "dicht."))
                e.key("wereld.deur", "vadsrijk.wereld.deur." + k + id);
        }
        // Each view needs a title key and a matching .onder key.
        for (Object u : items(statisch("zone5.wolkwal.WolkwalUitzicht", "UITZICHTEN"))) {
            e.key("wolkwal.uitzicht", "vadsrijk.wolkwal.uitzicht." + str(u, "id"));
            e.key("wolkwal.uitzicht", "vadsrijk.wolkwal.uitzicht." + str(u, "id") + ".onder");
        }
        for (Object h : items(statisch("gilden.BondPaneel", "HUBS")))
            e.key("gilden.hub", "vadsrijk.gilden.hub." + str(h, "id"));
        // PLEKKEN items are used as ids directly through their string form, not through an id()
        // method.
        for (Object p : items(statisch("npc.Reiskaart", "PLEKKEN")))
            e.key("reiskaart", "vadsrijk.npc.reiskaart.plek." + p);
        // De gebiedsnamen op de reiskaart.
        for (nl.qualero.guhs.feature.vadsrijk.npc.ReiskaartIndeling.Naam n
                : nl.qualero.guhs.feature.vadsrijk.npc.ReiskaartIndeling.NAMEN)
            e.key("reiskaart.naam", "vadsrijk.kern.gebied." + n.gebied());
        // The campfire entry on the travel map is a single fixed key.
        e.key("reiskaart", "vadsrijk.npc.reiskaart.kampvuur");
        for (Object k : items(statisch("npc.KamerTips", "KAMERS"))) {
            String id = str(k, "id");
            // Rooms whose id starts with "z2_" are skipped here, so no kamer key is required for
            // them.
            if (!id.startsWith("z2_"))
                e.key("kamertips", "vadsrijk.npc.kamer." + id);
        }

        // ---- families per klasse, spec, ambacht en meer ----
        for (nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse k : Klassen.alle()) {
            // Each class needs one role key and three title keys, .1 to .3.
            e.key("klassen", "vadsrijk.klassen.kies.rol." + k.id());
            for (int s = 1; s <= 3; s++) e.key("klassen", "vadsrijk.klassen.titel." + k.id() + "." + s);
            // De uitleg en de korte tekst van elke vaardigheid.
            for (Vaardigheid v : k.vaardigheden()) {
                // Each skill id needs both an explanation and a short text.
                e.key("klassen.skilluitleg", "vadsrijk.klassen.skilluitleg." + v.id());
                e.key("klassen.kort", "vadsrijk.klassen.kort." + v.id());
            }
            // De uitleg van elke boomknoop.
            for (nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop n : k.boom())
                e.key("klassen.knoop.uitleg", "vadsrijk.klassen.knoop." + n.id() + ".uitleg");
        }
        // The spec id is read from the field, and String.valueOf turns a missing field into
        // "null", which then shows up in the keys.
        for (Object s : items(bron("klassen.spec.Spec", "values"))) {
            String id = String.valueOf(veld(s, "id"));
            e.key("spec", "vadsrijk.klassen.spec." + id + ".rol");
            e.key("spec", "vadsrijk.klassen.spec." + id + ".kort");
            for (int st = 1; st <= 3; st++) e.key("spec", "vadsrijk.klassen.titel." + id + "." + st);
        }
        for (Object a : items(bron("ambacht.Ambacht", "values"))) {
            // AmbachtNpcs.rol gives the role segment of the key. Only crafts whose verzamel flag
            // is set also need an uitleg line.
            String rol = AmbachtNpcs.rol((Ambacht) a);
            e.key("ambacht.npc", "vadsrijk.ambacht.npc." + rol + ".hallo");
            if (((Ambacht) a).verzamel) e.key("ambacht.npc", "vadsrijk.ambacht.npc." + rol + ".uitleg");
        }
        // rol(null) is also asked for its role, and only the greeting is required for that role.
        e.key("ambacht.npc", "vadsrijk.ambacht.npc." + AmbachtNpcs.rol(null) + ".hallo");
        for (Object m : items(bron("karakter.Modus", "values"))) {
            String id = str(m, "id");
            // The id is tried as a method first and then as a field, so either form of Modus
            // works; if both fail, the keys end in "null".
            if (id == null) { Object f = veld(m, "id"); id = f == null ? null : f.toString(); }
            e.key("karakter.modus", "vadsrijk.karakter.modus." + id + ".regel");
            e.key("karakter.modus", "vadsrijk.karakter.scherm.nieuw." + id);
            e.key("karakter.modus", "vadsrijk.karakter.scherm.maak." + id);
        }
        for (Object s : items(statisch("stadsleven.Steden", "ALLE")))
            e.key("stadsleven", "vadsrijk.stadsleven.stad." + str(s, "id"));
        // Each hub NPC needs a place key for the map.
        for (Object h : items(statisch("huizen.Poorten", "HUBS")))
            e.key("kk_poort.plek", "vadsrijk.npc.plek.npc." + str(h, "npc"));
        // De geheime vondsten van zone 1 en 2.
        for (String[] f : java.util.List.of(new String[]{"KNUFFEL", "vadsrijk.npc.knuffel."},
                new String[]{"AANWIJZING", "vadsrijk.npc.aanwijzing."}, new String[]{"AANWIJZING", "vadsrijk.npc.aanwijzing.titel."},
                new String[]{"SCHAT", "vadsrijk.npc.schat."}, new String[]{"SCHAT", "vadsrijk.npc.schat.naam."}))
            if (statisch("npc.NpcPlekken", f[0]) instanceof Map<?, ?> m) m.keySet().forEach(k -> e.key("geheim.z1", f[1] + k));
        // Each pair is a map field and a key prefix, and every key of the map is appended to that
        // prefix, so one map can feed two prefixes. A field that is missing or not a Map is
        // skipped without a failure.
        for (String[] f : java.util.List.of(new String[]{"KNUFFEL", "vadsrijk.z2npc.knuffel."},
                new String[]{"AANWIJZING", "vadsrijk.z2npc.aanwijzing."}, new String[]{"SCHAT", "vadsrijk.z2npc.schat."}))
            if (statisch("zone2.npc.Z2NpcPlekken", f[0]) instanceof Map<?, ?> m) m.keySet().forEach(k -> e.key("geheim.z2", f[1] + k));

        // De rijdieren en hun pluimkleuren.
        for (Object o : items(bron("economie.RijdierSoort", "values"))) {
            String id = str(o, "id");
            e.key("rijdier", "vadsrijk.economie.rijdier.eigen." + id);
            // The nog_niet key is needed unless kleuren() returns exactly Boolean.TRUE; false,
            // null or an unreadable method all require it.
            if (!Boolean.TRUE.equals(roep(o, "kleuren")))
                e.key("rijdier", "vadsrijk.economie.stal.nog_niet." + id);
        }
        for (Object o : items(bron("economie.RijdierSoort$PluimKleur", "values")))
            e.key("rijdier", "vadsrijk.economie.pluimkleur.bron." + str(o, "id"));

        // Elke bondtaak heeft een korte en een lange tekst.
        for (Object t : items(statisch("gilden.BondXp", "TAKEN"))) {
            // Each task needs a short text and a long text, the latter ending in .lang.
            e.key("gilden.taak", "vadsrijk.gilden.taak." + str(t, "id"));
            e.key("gilden.taak", "vadsrijk.gilden.taak." + str(t, "id") + ".lang");
        }

        // Elk onderdeel van het bondkasteel, met uitleg.
        for (int i = 1; statisch("gilden.Kasteel", "MAX") instanceof Integer max && i <= max; i++) {
            // MAX is read again by reflection on each pass of the loop condition; if it is not an
            // Integer, the loop runs zero times and nothing fails. Numbering starts at 1 and
            // includes MAX itself, so MAX 3 gives .1 to .3 and uitleg.1 to .3.
            e.key("gilden.kasteel", "vadsrijk.gilden.kasteel." + i);
            e.key("gilden.kasteel", "vadsrijk.gilden.kasteel.uitleg." + i);
        }

        // De leiders van zone 3, 5 en 6.
        for (String z : java.util.List.of("zone3.wezens.Z3WezensPlekken:z3wezens",
                "zone5.wezens.Z5WezensPlekken:z5wezens", "zone6.wezens.Z6WezensPlekken:z6wezens")) {
            // Each entry is "class:segment", and the segment after the colon goes into the key, so
            // z3wezens gives vadsrijk.z3wezens.leider.<key>.
            String[] d = z.split(":");
            Object m = statisch(d[0], "LEIDERS");
            if (m instanceof Map<?, ?> mm) mm.keySet()
                    .forEach(k -> e.key("leider", "vadsrijk." + d[1] + ".leider." + k));
            // Een register dat verdwijnt is een fout, geen stil niets.
            else e.fout("bronnen", d[0] + "#LEIDERS is gone");
        }
        // De contractdoelen van de wezens en van de systemen in zone 3.
        if (statisch("zone3.wezens.Z3Contracten", "DOELWITTEN") instanceof Map<?, ?> m)
            m.keySet().forEach(k -> e.key("z3.contract", "vadsrijk.z3wezens.contract." + k));
        // Z3Contracten contributes map keys, while the DOELWITTEN of Contracten goes through
        // items, which yields a Map's values or a collection's elements.
        for (Object k : items(statisch("zone3.systemen.Contracten", "DOELWITTEN")))
            e.key("z3.contract", "vadsrijk.z3.systemen.contract." + k);

        // De Ruiters: namen en regels per zone, op nummer.
        Object namen = statisch("ruiters.Ruiters", "NAMEN");
        Object z1 = statisch("ruiters.Ruiters", "REGELS_Z1");
        Object z3 = statisch("ruiters.Ruiters", "REGELS_Z3");
        // NAMEN, REGELS_Z1 and REGELS_Z3 are used as counts, and keys are numbered from 0, so a
        // count of 3 gives .0, .1 and .2. A value that is not an Integer adds no keys.
        for (int i = 0; namen instanceof Integer aantal && i < aantal; i++)
            e.key("ruiters", "vadsrijk.ruiters.naam." + i);
        for (int i = 0; z1 instanceof Integer aantal && i < aantal; i++)
            e.key("ruiters", "vadsrijk.ruiters.z1." + i);
        for (int i = 0; z3 instanceof Integer aantal && i < aantal; i++)
            e.key("ruiters", "vadsrijk.ruiters.z3." + i);

        // Elke puzzel: naam, aanwijzing, uitleg en soort, plus wat het goede antwoord oplevert.
        for (Object o : items(statisch("puzzels.Puzzels", "DEFS"))) {
            // Each puzzle needs four keys, and a fluistersteen puzzle also needs .vraag. The soort
            // key is shared by all puzzles of that soort and is stored once.
            String id = str(o, "id"), soort = str(o, "soort");
            e.key("puzzels", "vadsrijk.puzzels.p." + id + ".naam");
            e.key("puzzels", "vadsrijk.puzzels.p." + id + ".aanwijzing");
            e.key("puzzels", "vadsrijk.puzzels.p." + id + ".uitleg");
            e.key("puzzels", "vadsrijk.puzzels.soort." + soort);
            if ("fluistersteen".equals(soort)) e.key("puzzels", "vadsrijk.puzzels.p." + id + ".vraag");
            // De beloning: een bladzijde in het boek en/of iets dat ontgrendeld wordt.
            Object bel = roep(o, "beloning");
            if (bel != null) {
                Object bl = roep(bel, "bladzijde"), on = roep(bel, "ontgrendel");
                // A page needs keys only when its number is positive; zero, a negative number or a
                // value that is not an Integer means there is no page. An unlock needs a key only
                // when the string is not empty.
                if (bl instanceof Integer blad && blad > 0) {
                    e.key("puzzels.bladzijde", "vadsrijk.puzzels.bladzijde." + blad + ".titel");
                    e.key("puzzels.bladzijde", "vadsrijk.puzzels.bladzijde." + blad + ".tekst");
                }
                if (on instanceof String os && !os.isEmpty())
                    e.key("puzzels.ontgrendel", "vadsrijk.puzzels.ontgrendel." + os);
            }
        }

        // At least 300 keys are expected across all families built per id.
        e.controleer(helper, "families per id", 300);
        helper.succeed();
    }

    /** Een veld, ook een privaat veld van een record. */
    static Object veld(Object o, String naam) {
        // Reads a field declared on the object's own runtime class, private fields included; an
        // inherited field or any failure gives null.
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(naam);
            f.setAccessible(true);
            return f.get(o);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Elk Vadsrijk-wezen: zijn typenaam, zijn getoonde naam en de sleutels die hij zelf teruggeeft. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void wezens(GameTestHelper helper) {
        // Goes through the entity registry itself, so a new vr_ entity type is checked without
        // being listed here.
        Eisen e = new Eisen();
        int n = 0;
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
            // Only types in the guhs namespace whose path starts with "vr_" are checked.
            if (!id.getNamespace().equals("guhs") || !id.getPath().startsWith("vr_")) continue;
            Entity ent;
            // A type whose create throws or returns null is skipped and not counted in n.
            try { ent = t.create(helper.getLevel(), EntitySpawnReason.TRIGGERED); }
            catch (Throwable th) { continue; /* een wezen zonder losse spawn levert niets aan */ }
            if (ent == null) continue;
            n++;
            // The type's description id is required whether or not the entity has other names.
            e.key("entity.type", t.getDescriptionId());
            // Een RijkGuh krijgt zijn naam pas als NPC; die wordt in {@link #npcNamen} gecontroleerd.
            if (!(ent instanceof RijkGuh))
                eisNaam(e, "entity.naam", id.getPath(), ent.getName());
            // Elke eigen methode die op "key" eindigt en een String geeft.
            for (Method m : ent.getClass().getMethods())
                if (m.getParameterCount() == 0 && m.getReturnType() == String.class
                        && m.getName().toLowerCase(java.util.Locale.ROOT).endsWith("key")
                        // alleen methoden uit de Vadsrijk-code zelf
                        && m.getDeclaringClass().getName().startsWith(V))
                    try {
                        // Candidates are public methods without parameters that return String,
                        // have a lower-cased name ending in "key", and are declared in a class
                        // under V. Only results starting with "vadsrijk." are recorded, in a
                        // family per entity path, and exceptions are ignored.
                        Object v = m.invoke(ent);
                        if (v instanceof String s && s.startsWith("vadsrijk."))
                            e.key("entity." + id.getPath(), s);
                    } catch (Throwable ignored) {}
            // Discarded after all its checks; the entity was never added to the level.
            ent.discard();
        }
        // More than 50 entities must be created; a smaller number points to a broad failure of the
        // registry or of creation.
        helper.assertTrue(n > 50, "Vadsrijk entity types found: " + n);
        e.controleer(helper, "wezens", 50);
        helper.succeed();
    }

    /** Gebieden en quests. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void gebiedenEnQuests(GameTestHelper helper) {
        // Area names plus, for each quest, its title, text, one key per goal and the giver's name.
        Eisen e = new Eisen();
        // One name key per area.
        for (Gebieden.Gebied g : Gebieden.alle()) e.key("gebied", g.naamKey());
        for (Quest q : Quests.alle().values()) {
            e.key("quest", q.titelKey());
            e.key("quest", q.tekstKey());
            // elk doel heeft een zin in het boek
            for (int i = 0; i < q.doelen().size(); i++) e.key("quest.doel", q.doelKey(i));
            // The giver is read through str, so a giver that cannot be read and an empty giver
            // both add no key.
            String gever = str(q, "gever");
            if (gever != null && !gever.isEmpty()) e.key("quest.gever", "vadsrijk.npc.naam." + gever);
        }
        e.controleer(helper, "gebieden + quests", 300);
        helper.succeed();
    }

    // ---------- de ambachten: elke plek, elk materiaal, elk verhaal ----------

    /** Elke verzamelgroep, elk materiaal, elk ambachtverhaal en het bestelbord. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void ambachten(GameTestHelper helper) { veilig(helper, () -> ambachten0(helper)); }

    /**
     * Gathering groups, node kinds, materials, the craft stories and the order board are read
     * through their typed classes, except GEVERS, which is read by reflection.
     */
    static void ambachten0(GameTestHelper helper) {
        Eisen e = new Eisen();
        int groepen = 0;
        for (nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken.Groep g
                : nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken.GROEPEN) {
            // Every group is counted, so the assertion below sees the full size of GROEPEN.
            groepen++;
            e.key("ambacht.groep", "vadsrijk.ambacht.groep." + g.id());
            e.key("ambacht.soort", g.soort().naamKey());
        }
        // Alle verzamelgroepen staan erin, ook die in een grot.
        helper.assertTrue(groepen >= 60 && AmbachtPlekken.GROEPEN.stream()
                        .anyMatch(gr -> gr.id().startsWith("grot_")),
                "all gathering groups are registered, the cave ones too: " + groepen);
        for (nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort s
                : nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort.values()) {
            e.key("ambacht.soort", s.naamKey());
            // The oud field of each NodeSoort is the key suffix for its mini text.
            e.key("ambacht.mini", "vadsrijk.ambacht.mini." + s.oud);
        }
        // Per materiaal: de vistijd, de boekhint en de tier.
        for (nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen.Materiaal m
                : nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen.ALLE.values()) {
            // Example: a fish material with an empty wanneer needs
            // vadsrijk.ambacht.boek.hint.vis.altijd. A non-empty wanneer is used in the hint key,
            // and it also requires vadsrijk.ambacht.vis.<wanneer>, whether or not the material is
            // a fish.
            if (m.vis())
                e.key("ambacht.boek.vis",
                        "vadsrijk.ambacht.boek.hint.vis." + (m.wanneer().isEmpty() ? "altijd" : m.wanneer()));
            if (!m.wanneer().isEmpty()) e.key("ambacht.vis", "vadsrijk.ambacht.vis." + m.wanneer());
            // A tier of 0 or less needs no tier key.
            if (m.tier() > 0) e.key("ambacht.tier", "vadsrijk.ambacht.tier." + m.tier());
        }

        // Drie verhaalregels per ambacht en per verhaalstap.
        int gilde = nl.qualero.guhs.feature.vadsrijk.ambacht.HoogvadsGilde.stappen();
        for (Ambacht a : Ambacht.values()) {
            for (int stap = 0; stap < nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtNpcs
                    .VERHAAL_LEVELS.length; stap++)
                for (int r = 0; r < 3; r++)
                    e.key("ambacht.verhaal",
                            "vadsrijk.ambacht.verhaal." + a.id + "." + stap + "." + r);
            // Drie regels per ambacht en per stap van het Hoogvads Gilde.
            for (int i = 0; i < gilde; i++)
                for (int r = 0; r < 3; r++)
                    e.key("ambacht.gilde",
                            "vadsrijk.ambacht.gilde." + a.id + "." + i + "." + r);
        }
        // Het bestelbord: de gevers, en wat ze gebracht willen hebben.
        for (Object g : items(statisch("ambacht.Bestelbord", "GEVERS")))
            e.key("ambacht.bestel.gever", "vadsrijk.npc.naam." + g);
        // Only orders of soort "breng" need an item name.
        for (nl.qualero.guhs.feature.vadsrijk.ambacht.Bestelbord.Bestelling b
                : nl.qualero.guhs.feature.vadsrijk.ambacht.Bestelbord.POOL.values())
            if (b.soort().equals("breng")) {
                String w = b.wat();
                // Each prefix is cut off by its length: "eten:" has five characters and "drank:"
                // has six. Example: "eten:x" becomes item.guhs.vr_amb_eten_x; a value without a
                // prefix becomes item.guhs.vr_amb_ plus the whole value.
                e.key("ambacht.bestel.ding", w.startsWith("eten:") ? "item.guhs.vr_amb_eten_" + w.substring(5)
                        : w.startsWith("drank:") ? "item.guhs.vr_amb_drank_" + w.substring(6)
                        : "item.guhs.vr_amb_" + w);
            }
        e.controleer(helper, "ambachten", 300);
        helper.succeed();
    }

    /** Elke keuze in een NPC-gesprek heeft een tekst in beide talen: klassen, reizen, rollen en extra opties. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void npcKeuzes(GameTestHelper helper) { veilig(helper, () -> npcKeuzes0(helper)); }

    /**
     * Collects the texts on NPC dialogue buttons from the typed class, travel and offer tables,
     * plus role options for NPCs from alleNpcs.
     */
    static void npcKeuzes0(GameTestHelper helper) {
        Eisen e = new Eisen();

        // De klassen, ook die van de nep-partyleden.
        for (nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse k : Klassen.alle()) {
            e.key("klasse.party", "vadsrijk.klassen.klasse." + k.id());
            e.key("klasse.naam", k.naamKey());
        }
        // The klasse of each NepRol needs the same party label; a class already added above is
        // stored only once.
        for (NepRol r : NepRol.values()) e.key("klasse.party", "vadsrijk.klassen.klasse." + r.klasse);

        // De reis-NPC's en hun bestemmingen.
        Map<String, List<String>> reizen = QuestMotor.REIZEN;
        // At least seven travel NPCs must be registered.
        helper.assertTrue(reizen.size() >= 7,
                "the travel NPCs are registered: " + reizen.keySet());
        // Each travel NPC needs a choice prompt and a name, and each destination needs two
        // options: the plain one and its .slot variant.
        reizen.forEach((npc, doelen) -> {
            e.key("reis.kies", "vadsrijk.npc.reis.kies." + npc);
            e.key("reis.npc", "vadsrijk.npc.naam." + npc);
            for (String naar : doelen) {
                e.key("reis.vlieg", "vadsrijk.npc.optie.vlieg." + naar);
                e.key("reis.vlieg", "vadsrijk.npc.optie.vlieg." + naar + ".slot");
            }
        });

        // Rollen met een eigen afhandeling krijgen geen rolknop.
        Set<String> zelf = Set.of("training", "kampwacht", "marktguh", "klasse", "questbord",
                "versteend", "luchtschip", "luchtschip_kamp", "luchtschip_z2", "luchtschip_z3",
                "luchtschip_z5");
        for (NpcDef d : alleNpcs().values()) {
            // NPCs without a role, with a role that is handled elsewhere, or with their own click
            // screen need no role option. NPCs that share a role share one key.
            if (d.rol() == null || zelf.contains(d.rol()) || heeftEigenKlik(d.id())) continue;
            e.key("npc.rol", "vadsrijk.npc.optie.rol." + d.rol());
        }

        // De keuzes achter een aanbod.
        QuestMotor.EXTRA.forEach((npc, l) -> l.forEach(o -> e.key("npc.extra", o.tekstKey())));

        // At least 60 keys are expected across all dialogue choices.
        e.controleer(helper, "NPC-keuzes", 60);
        helper.succeed();
    }

    // ---------- de quests: elk gesprek dat ze voeren ----------

    /** Elke regel van elk questgesprek, de sprekers, en de kaartplek van elke stap. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void questTeksten(GameTestHelper helper) { veilig(helper, () -> questTeksten0(helper)); }

    /**
     * Runs over every quest and requires the keys for all its dialogue lines, the names of the
     * NPCs that speak, give or take the quest, and a map place for each goal.
     */
    static void questTeksten0(GameTestHelper helper) {
        Eisen e = new Eisen();
        // Prefix for every map-place key built below.
        String plek = "vadsrijk.npc.plek.";

        java.util.function.Consumer<String> spreker = tekst -> {
            // Example: "abc:text" gives the speaker id "abc", and a line without a colon is taken
            // whole as the id. "npc" and "jij" are excluded, and ids unknown to Npcs.van add no
            // key.
            String id = tekst.contains(":") ? tekst.substring(0, tekst.indexOf(':')) : tekst;
            if (!id.equals("npc") && !id.equals("jij") && Npcs.van(id) != null)
                e.key("quest.spreker", "vadsrijk.npc.naam." + id);
        };
        for (Quest q : Quests.alle().values()) {
            // sleutel() is the quest's base key, and lines are numbered from 0 in list order.
            String s = q.sleutel();
            // Each offer, completion and talk line needs its own key and may also name its
            // speaker.
            for (int i = 0; i < q.aanbod().size(); i++) { e.key("quest.aanbod", s + ".aanbod." + i); spreker.accept(q.aanbod().get(i)); }
            for (int i = 0; i < q.klaar().size(); i++) { e.key("quest.klaar", s + ".klaar." + i); spreker.accept(q.klaar().get(i)); }
            q.praat().forEach((npc, l) -> { for (int i = 0; i < l.size(); i++) { e.key("quest.praat", s + ".praat." + npc + "." + i); spreker.accept(l.get(i)); } });
            // The in-progress key is needed when the quest has a giver or a hand-in NPC.
            if (!q.gever().isEmpty() || !q.inleveren().isEmpty()) e.key("quest.bezig", s + ".bezig");

            // De gever en de inleveraar hebben een naam en een plek op de kaart.
            for (String n : java.util.List.of(q.gever(), q.inleveren())) if (!n.isEmpty()) {
                // When the giver is also the hand-in NPC, the same keys are added twice and the
                // set stores them once.
                e.key("quest.npc", "vadsrijk.npc.naam." + n);
                e.key("stap.npc", "vadsrijk.npc.plek.npc." + n);
            }
            // Elke stap wijst naar een plek met een naam op de kaart.
            for (nl.qualero.guhs.feature.vadsrijk.npc.Quest.Doel d : q.doelen()) {
                // Een benoemde plek heeft haar eigen tekst.
                if (d.plek() != null && !d.plek().isEmpty() && QuestPlek.pos(null, d.plek()) != null) {
                    // A place that QuestPlek can resolve takes its own text key, and continue
                    // skips both the type-based key and the NPC key below.
                    e.key("stap.plek", QuestPlek.tekstKey(d.plek()));
                    continue;
                }
                String doel = d.doel();
                // Examples: GEBIED "a|b" gives plek.gebied.a, GEBIED "poi:x" gives plek.poi.x,
                // GEHEIM "y" gives plek.overal.y, KAMPVUUR "*" gives plek.overal, and BAAS
                // "gebied:z" gives plek.baas.z. Types not listed give null, which e.key ignores.
                String k = switch (d.type()) {
                    case PRAAT -> plek + "npc." + d.doel();
                    case ESCORTE -> plek + "poi." + (d.bron().startsWith("poi:") ? d.bron().substring(4) : d.bron());
                    case GEBIED, GEHEIM -> doel.startsWith("poi:") ? plek + "poi." + doel.substring(4)
                            : d.type() == Quest.Doel.Type.GEBIED
                              ? plek + "gebied." + doel.split("\\|")[0]
                              : plek + "overal." + doel;
                    case KAMPVUUR -> doel.equals("*") ? plek + "overal" : plek + "kampvuur." + doel;
                    case OPVROLIJK, ELITE -> doel.startsWith("gebied:")
                            ? plek + "gebied." + doel.substring(7) : plek + "overal";
                    case VERZAMEL -> d.bron().startsWith("gebied:") ? plek + "gebied." + d.bron().substring(7) : plek + "overal";
                    // For a BAAS goal without "gebied:", everything after the first colon is used;
                    // with no colon, indexOf gives -1, so the whole doel is used.
                    case BAAS -> plek + "baas." + (doel.startsWith("gebied:") ? doel.substring(7) : doel.substring(doel.indexOf(':') + 1));
                    default -> null;
                };
                // The family is "stap." plus the lower-case type name, such as stap.kampvuur.
                e.key("stap." + d.type().name().toLowerCase(java.util.Locale.ROOT), k);
                // Een praat- of escortestap noemt ook de NPC zelf.
                if (d.type() == nl.qualero.guhs.feature.vadsrijk.npc.Quest.Doel.Type.PRAAT
                        || d.type() == nl.qualero.guhs.feature.vadsrijk.npc.Quest.Doel.Type.ESCORTE)
                    e.key("stap.npc", plek + "npc." + d.doel());
            }
        }
        // The quest texts need at least 1000 keys in total.
        e.controleer(helper, "quest-teksten", 1000);
        helper.succeed();
    }

    // ---------- de geheimen van zone 3 tot en met 6 ----------

    /** Elke geheime vondst in zone 3 tot en met 6, per id uit zijn register. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geheimenZones(GameTestHelper helper) { veilig(helper, () -> geheimenZones0(helper)); }

    /**
     * Each secret source is a map field whose keys are fed into one or more key templates through
     * the kaart helper; tablets are handled separately below.
     */
    static void geheimenZones0(GameTestHelper helper) {
        Eisen e = new Eisen();
        // bron is "klasse#veld"; in elk sjabloon wordt {id} de sleutel en {nr} het deel na de laatste '_'.
        BiConsumer<String, String[]> kaart = (bron, sjablonen) -> {
            String[] d = bron.split("#");
            if (statisch(d[0], d[1]) instanceof Map<?, ?> m && !m.isEmpty()) {
                for (Object id : m.keySet())
                    for (String s : sjablonen) {
                        // Example: the id "mistbrief_3" gives nr "3". An id without '_' gives the
                        // whole id as nr, because lastIndexOf returns -1.
                        String nr = id.toString().substring(id.toString().lastIndexOf('_') + 1);
                        e.key(bron, s.replace("{id}", id.toString()).replace("{nr}", nr));
                    }
                return;
            }
            // Reached alike for a missing field, a value that is not a Map, and an empty map.
            e.fout("bronnen", bron + " is empty or gone");
        };
        String z3 = "vadsrijk.z3npc.";
        String z4 = "vadsrijk.z4verhaal.";
        String z5 = "vadsrijk.z5verhaal.";
        String z6 = "vadsrijk.z6verhaal.";
        kaart.accept("zone3.npc.Z3NpcPlekken#KNUFFEL", new String[]{z3 + "knuffel.{id}"});
        kaart.accept("zone3.npc.Z3NpcPlekken#AANWIJZING", new String[]{z3 + "aanwijzing.{id}"});
        kaart.accept("zone3.npc.Z3NpcPlekken#SCHAT", new String[]{z3 + "schat.{id}"});
        kaart.accept("zone3.npc.Z3NpcPlekken#RELIEF", new String[]{z3 + "relief.{id}"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#KNUFFEL", new String[]{z4 + "knuffel.{id}"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#FLESSENPOST",
                new String[]{z4 + "fles.{id}", z4 + "fles.titel.{id}"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#SCHAT", new String[]{z4 + "schat.{id}"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#UITZICHT",
                new String[]{z4 + "uitzicht.{id}", z4 + "uitzicht.titel.{id}"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#TIJKNUFFEL",
                new String[]{z4 + "tijknuffel.{id}.naam", z4 + "tijknuffel.{id}.verhaal"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#WRAKKNUFFEL",
                new String[]{z4 + "tijknuffel.{id}.naam", z4 + "tijknuffel.{id}.verhaal"});
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#GROTE_KNUFFEL",
                new String[]{z4 + "tijknuffel.{id}.naam", z4 + "tijknuffel.{id}.verhaal.0",
                        z4 + "tijknuffel.{id}.verhaal.1", z4 + "tijknuffel.{id}.verhaal.2"});
        // The MISTBRIEVEN key uses only nr and puts a fixed "mistbrief_" back in front of it.
        kaart.accept("zone4.verhaal.Z4VerhaalPlekken#MISTBRIEVEN", new String[]{z4 + "mistbrief.mistbrief_{nr}"});
        kaart.accept("zone5.verhaal.Z5VerhaalPlekken#KNUFFEL", new String[]{z5 + "knuffel.{id}"});
        kaart.accept("zone5.verhaal.Z5VerhaalPlekken#SCHAT", new String[]{z5 + "schat.{id}"});
        kaart.accept("zone6.verhaal.Z6VerhaalPlekken#KNUFFEL", new String[]{z6 + "knuffel.{id}"});
        kaart.accept("zone6.verhaal.Z6VerhaalPlekken#SCHAT", new String[]{z6 + "schat.{id}"});
        kaart.accept("zone6.verhaal.Z6VerhaalPlekken#BAKEN", new String[]{z6 + "bakens.{id}"});
        kaart.accept("zone6.verhaal.Z6VerhaalPlekken#VONDST", new String[]{z6 + "vondst.{id}"});
        // De tabletten onder de vondsten van zone 6.
        if (statisch("zone6.verhaal.Z6VerhaalPlekken", "VONDST") instanceof Map<?, ?> v
                && v.get("z6_tabletten") instanceof Map<?, ?> t)
            t.keySet().forEach(id -> e.key("z6.tablet", z6 + "tablet." + id));
        // The tablets come from a nested map stored under "z6_tabletten" inside VONDST, next to
        // that entry's own vondst key. At least 80 keys are expected across zones 3 to 6.
        e.controleer(helper, "geheimen zone 3-6", 80);
        helper.succeed();
    }

    // ---------- voorwerpen en bazen ----------

    /** Elk Vadsrijk-voorwerp, elke baas in het bazenboek, de sets, de rijdierbuit en de zegeldeuren. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void itemsEnBazen(GameTestHelper helper) { veilig(helper, () -> itemsEnBazen0(helper)); }

    /**
     * Reads the item registry, the boss book, sets, mount drops and sealed dungeon doors through
     * their typed classes or by reflection.
     */
    static void itemsEnBazen0(GameTestHelper helper) {
        Eisen e = new Eisen();
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (!id.getNamespace().equals("guhs") || !id.getPath().startsWith("vr_")) continue;
            // Every vr_ item needs its description id. A BaasItem whose type field reads as null
            // fails under item.effect; otherwise its effect key is built from that type.
            e.key("item.naam", item.getDescriptionId());
            // Een baasvoorwerp moet een effecttype hebben.
            if (item instanceof nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot.BaasItem
                    && veld(item, "type") == null)
                e.fout("item.effect", id.getPath() + ": no type");
            else if (item instanceof nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot.BaasItem)
                e.key("item.effect", "vadsrijk.bazen.effect." + veld(item, "type"));
        }

        // Het bazenboek: naam, gebied, grot en huisdier.
        for (nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek.Baas b
                : nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek.alle()) {
            // naamKey is read as a field of the boss entry.
            e.key("bazenboek.naam", b.naamKey);
            // zonder eigen gebied valt het terug op de zone
            Object gebied = veld(b, "gebiedKey"), grot = veld(b, "dungeon"), pet = veld(b, "grotPet");
            // A boss without gebiedKey falls back to the zone key built from its zone field, so
            // exactly one of the two is required.
            e.key("bazenboek.gebied", gebied != null ? gebied.toString()
                    : "vadsrijk.zonepoort.zone." + b.zone)
                    ;
            // The cave key and the pet key are required only when those fields are set.
            if (grot != null) e.key("bazenboek.grot", "vadsrijk.grotten.naam." + grot);
            if (pet != null) e.key("bazenboek.huisdier", "vadsrijk.huisdier." + pet + ".naam");
        }

        // De setnamen.
        for (Object set : items(statisch("items.Sets", "SET_VAN")))
            e.key("item.set", "vadsrijk.items.set." + set);

        // De pechteller van elk rijdierbuitdoel.
        for (nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit.Doel d
                : nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit.DOELEN.values())
            e.key("rijdierbuit.per", "vadsrijk.vint.pech.per." + d.per());

        // Elke verzegelde deur heeft een bordtekst en een melding.
        for (nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData.Deur d
                : nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData.ALLE)
            if (d.zegel()) {
                // Only sealed doors need a sign text and a message, both keyed by their dungeon;
                // two sealed doors of the same dungeon share these keys.
                e.key("dungeon.zegel", "vadsrijk.dungeon.zegel.bord." + d.dungeon());
                e.key("dungeon.zegel", "vadsrijk.dungeon.zegel.msg." + d.dungeon());
            }

        // At least 500 keys are expected for items and bosses together.
        e.controleer(helper, "items + bazen", 500);
        helper.succeed();
    }

    /**
     * De terugval van {@link Labels}: een onbekende kwartiermeester krijgt de algemene naam,
     * en een onbekende sleutel wordt leesbaar gemaakt.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void terugval(GameTestHelper helper) {
        // The lookup reads the cached nl_nl map. The first check expects Labels.terugval to return
        // exactly "Kwartiermeester" for a kk_poort_ id.
        Map<String, String> n = taal("nl_nl");
        helper.assertTrue("Kwartiermeester".equals(
                        Labels.terugval("vadsrijk.npc.naam.kk_poort_nergenshuizen", n::get)),
                "kk_poort_<onbekend> -> the generic Kwartiermeester: "
                        + Labels.terugval("vadsrijk.npc.naam.kk_poort_nergenshuizen", n::get));
        // Een onbekende sleutel wordt leesbaar omgezet, nooit de rauwe sleutel.
        String r = Labels.terugval("vadsrijk.foo.bar.iets_heel_raars", k -> null);
        // Here the lookup returns null for every key, so only the conversion to readable text is
        // exercised. The result must not be blank, must not look like a key, and must not contain
        // "vadsrijk".
        helper.assertTrue(!Labels.isSleutel(r) && !r.isBlank() && !r.contains("vadsrijk"), "humanised: " + r);
        helper.succeed();
    }
}
