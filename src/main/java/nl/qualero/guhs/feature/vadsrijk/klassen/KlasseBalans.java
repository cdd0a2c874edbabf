/*
 * Keeps per-section balance numbers (XP scaling, mob, boss and combat tuning, mounts, items,
 * carpet, storage and one section per class) in memory, backed by a TOML-like file in the config
 * directory. laad parses the file into WAARDEN, runs migreer to upgrade old mob and boss defaults,
 * then pasToe pushes every value into the static live systems; schrijf writes the full set back,
 * defaults included. zet and standaardAlles change WAARDEN and re-apply immediately, while tick
 * polls the file's modification time and reloads on change. installeer hooks klapFactor, the
 * cooldown and energy modifiers and the stats adjustment into the damage, ability and stat
 * pipelines, all reading through get, which falls back to standaard.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.FMLPaths;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.items.ItemsBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagBalans;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtBalans;

/**
 * Per-klasse balansfactoren in {@code guhs-vadsrijk-balans.toml} — live bij te stellen met
 * {@code /guhs vadsrijk balans} (in-game) of door dit bestand te bewerken (wordt binnen 5 seconden
 * gelezen). Vermenigvuldigers bij de bestaande pijplijn: 1,0 = het vaste klasse-ontwerp. Ongeziene
 * klassen (addon) krijgen automatisch standaardregels zodra ze bestaan.
 */
public final class KlasseBalans {
    /**
     * Static-only holder; all state lives in the static fields below.
     */
    private KlasseBalans() {}

    /**
     * Resolved against the loader's config directory by pad().
     */
    public static final String BESTAND = "guhs-vadsrijk-balans.toml";
    /** Sectie voor meta-balans die geen klasse is. */
    public static final String ALGEMEEN = "algemeen";
    /** Sleutels per klasse. */
    public static final List<String> SLEUTELS =
            List.of("schade", "skillschade", "vads", "verdediging", "cooldowns", "energie",
                    "melee_reductie", "vads_per_klasselevel");
    /** Sleutels van de [algemeen]-sectie: de XP-schaal. */
    public static final List<String> ALGEMEEN_SLEUTELS =
            List.of("xp_schaal_generiek", "xp_schaal_klasse");
    /** Sectie voor de sterkte van mobs (niet van spelers). */
    public static final String MOBS = "mobs";
    /**
     * versie is stored as a double like every other value; migreer rounds it back to an int.
     */
    public static final List<String> MOBS_SLEUTELS = List.of("schade", "leven", "leven_hoog", "versie");

    /** Huidig versienummer van de [mobs]-standaardwaarden; lager betekent migreren bij het laden. */
    public static final int MOBS_VERSIE = 8;

    /** Sectie voor de sterkte van bazen (overschrijft de [mobs]-multipliers voor hun leven en klappen). */
    public static final String BAZEN = "bazen";
    /**
     * The two zone-4 keys are extra multipliers on top of leven and on enrage time; pasToe passes
     * them to the core balance separately.
     */
    public static final List<String> BAZEN_SLEUTELS =
            List.of("leven", "schade", "leven_vanaf_zone4", "enrage_vanaf_zone4");

    /** Sectie voor combat-tuning: hoeveel van gestapelde stats meetelt en het ster-verloop. */
    public static final String GEVECHT = "gevecht";
    /**
     * hoofd_rendement, kritiek_max and ster_schade have their own defaults in standaard; the other
     * three rendement keys fall through to 0.40.
     */
    public static final List<String> GEVECHT_SLEUTELS = List.of("hoofd_rendement",
            "kritiekschade_rendement", "elementschade_rendement", "aanvalssnelheid_rendement",
            "kritiek_max", "ster_schade");
    /** Sectie voor de sterkte van álle rijdieren (snelheid/sprong en hun groei per level). */
    public static final String RIJDIEREN = "rijdieren";
    /**
     * groei_* defaults come from the shared switch at the end of standaard; snelheid and sprong
     * fall to 1.0.
     */
    public static final List<String> RIJDIEREN_SLEUTELS =
            List.of("snelheid", "sprong", "groei_snelheid", "groei_sprong");

    /** Sectie voor itemisatie 2.0: het budget per uitrustingvak (zie {@link ItemsBalans}). */
    public static final String ITEMS = "items";

    /** Sectie voor het gevoel van het vliegend tapijt (zie {@link TapijtBalans}). */
    public static final String TAPIJT = "tapijt";

    /** Sectie voor opslag: hoeveel per opslag te koop is en de prijscurve van de kopen-knoppen. */
    public static final String OPSLAG = "opslag";

    /** Waarden per sectie per sleutel. */
    private static final Map<String, Map<String, Double>> WAARDEN = new LinkedHashMap<>();

    /** Standaardwaarde per sectie/sleutel. */
    public static double standaard(String klasse, String sleutel) {
        // Items, carpet and storage sections keep their own defaults; only the section name is
        // matched here, and the key is passed on unchecked.
        if (ITEMS.equals(klasse)) return ItemsBalans.standaard(sleutel);
        if (TAPIJT.equals(klasse)) return TapijtBalans.standaard(sleutel);
        if (OPSLAG.equals(klasse)) return OpslagBalans.standaard(sleutel);
        if (GEVECHT.equals(klasse)) return switch (sleutel) {
            case "hoofd_rendement" -> 0.35;
            case "kritiek_max" -> 40;
            case "ster_schade" -> 0.25;
            default -> 0.40;
        };
        // Any bazen key not listed, which in the key list is only schade, gets 1.4.
        if (BAZEN.equals(klasse)) return switch (sleutel) {
            case "leven" -> 3.74;
            case "leven_vanaf_zone4" -> 5.0;
            case "enrage_vanaf_zone4" -> 2.0;
            default -> 1.4;
        };
        // Shared switch for class sections, mobs, algemeen and rijdieren, so a key name means the
        // same default wherever it appears; for example leven gives 1.75 for mobs, and any class
        // key not listed (vads, cooldowns...) gives 1.0.
        return switch (sleutel) {
            case "melee_reductie" -> "knuffelridder".equals(klasse) ? 0.20 : 0;
            // +4 max Vads per klasselevel voor de knuffelridder.
            case "vads_per_klasselevel" -> "knuffelridder".equals(klasse) ? 4 : 0;
            case "groei_snelheid" -> 0.015;
            case "groei_sprong" -> 0.01;
            // The only key whose default differs by section here: mobs schade 2.028, class schade
            // 1.0.
            case "schade" -> MOBS.equals(klasse) ? 2.028 : 1.0;
            case "leven" -> 1.75;
            case "leven_hoog" -> 0.03;
            // Reading versie through get with nothing stored yields the current version, whereas
            // migreer reads the raw map and treats an absent versie as 1.
            case "versie" -> MOBS_VERSIE;
            default -> 1.0;
        };
    }

    /**
     * Rebuilt on every call, so a class registered later appears in zet, schrijf and toon without
     * a restart; the order here is the order of sections in the file and in toon.
     */
    private static List<String> secties() {
        var l = new ArrayList<String>();
        l.add(ALGEMEEN);
        l.add(MOBS);
        l.add(BAZEN);
        l.add(GEVECHT);
        l.add(RIJDIEREN);
        l.add(ITEMS);
        l.add(TAPIJT);
        l.add(OPSLAG);
        for (Klasse k : Klassen.alle()) l.add(k.id());
        return l;
    }

    /**
     * Any section name not matched here, including each class id, gets the per-class SLEUTELS
     * list.
     */
    private static List<String> sleutels(String sectie) {
        return ALGEMEEN.equals(sectie) ? ALGEMEEN_SLEUTELS
                : MOBS.equals(sectie) ? MOBS_SLEUTELS
                : BAZEN.equals(sectie) ? BAZEN_SLEUTELS
                : GEVECHT.equals(sectie) ? GEVECHT_SLEUTELS
                : RIJDIEREN.equals(sectie) ? RIJDIEREN_SLEUTELS
                : TAPIJT.equals(sectie) ? TapijtBalans.SLEUTELS
                : OPSLAG.equals(sectie) ? OpslagBalans.SLEUTELS
                : ITEMS.equals(sectie) ? ItemsBalans.SLEUTELS
                : SLEUTELS;
    }

    /** Lees een klasse-factor terug; onbekend = standaard voor die sleutel. */
    public static synchronized double get(String klasse, String sleutel) {
        // A section without a stored map and a stored map without the key both fall back to the
        // default.
        Map<String, Double> m = WAARDEN.get(klasse);
        Double v = m == null ? null : m.get(sleutel);
        return v != null ? v : standaard(klasse, sleutel);
    }

    /** Zet een waarde; geeft een foutmelding terug of {@code null} als het oké is. */
    @Nullable
    public static synchronized String zet(String klasse, String sleutel, double waarde,
            boolean opslaan) {
        // Validation uses the same section and key lists as the parser, so a value that zet
        // accepts is also one laad will read back.
        if (!secties().contains(klasse)) {
            return "onbekende klasse: " + klasse + " (" + String.join(", ", secties()) + ")";
        }
        if (!sleutels(klasse).contains(sleutel)) {
            return "onbekende sleutel: " + sleutel + " (" + String.join(", ", sleutels(klasse)) + ")";
        }
        // Stored first, then re-applied, so the live systems see the new value before the optional
        // save.
        WAARDEN.computeIfAbsent(klasse, x -> new LinkedHashMap<>()).put(sleutel, waarde);
        pasToe();
        // With opslaan false the file is untouched and gelezen is unchanged, so the value lasts
        // until the next laad or an edited file replaces WAARDEN.
        if (opslaan) schrijf();
        return null;
    }

    /** Alle wijzigingen terug naar de standaardwaarden (zonder op te slaan). */
    public static synchronized void standaardAlles() {
        // The file still holds the old values; a later laad or file change brings them back unless
        // schrijf runs first.
        WAARDEN.clear();
        pasToe();
    }

    /** Zet de live-systemen in sync met de opgeslagen waarden. */
    private static void pasToe() {
        // XP scales are floored at 0.05, so a value of 0 or below in the file becomes 0.05 and
        // never stops levelling entirely.
        Levels.SCHAAL_GENERIEK = Math.max(0.05, get(ALGEMEEN, "xp_schaal_generiek"));
        Levels.SCHAAL_KLASSE = Math.max(0.05, get(ALGEMEEN, "xp_schaal_klasse"));
        // Each setter receives get's result, so sections absent from the file still push their
        // standaard value.
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetMobSchade(get(MOBS, "schade"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetMobLeven(get(MOBS, "leven"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetMobLevenHoog(get(MOBS, "leven_hoog"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetBazenLeven(get(BAZEN, "leven"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetBazenSchade(get(BAZEN, "schade"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetGevecht(get(GEVECHT, "hoofd_rendement"),
                get(GEVECHT, "kritiekschade_rendement"), get(GEVECHT, "elementschade_rendement"),
                get(GEVECHT, "aanvalssnelheid_rendement"), get(GEVECHT, "kritiek_max"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetSterSchade(get(GEVECHT, "ster_schade"));
        nl.qualero.guhs.feature.vadsrijk.kern.Balans.zetBazenZone4(get(BAZEN, "leven_vanaf_zone4"),
                get(BAZEN, "enrage_vanaf_zone4"));
        RijdierSoort.Balans.zet(get(RIJDIEREN, "snelheid"), get(RIJDIEREN, "sprong"),
                get(RIJDIEREN, "groei_snelheid"), get(RIJDIEREN, "groei_sprong"));
        // These three get a lookup function rather than fixed numbers, so the balance classes pull
        // their own keys through get.
        ItemsBalans.zet(k -> get(ITEMS, k));
        TapijtBalans.zet(k -> get(TAPIJT, k));
        OpslagBalans.zet(k -> get(OPSLAG, k));
    }

    /**
     * Recomputed on each call rather than cached.
     */
    static Path pad() {
        return FMLPaths.CONFIGDIR.get().resolve(BESTAND);
    }

    /**
     * When true, laad, schrijf and tick skip all disk access and work purely in memory.
     */
    static boolean zonderBestand;
    /**
     * Modification time in millis of the file as last read or written here; MIN_VALUE makes the
     * first tick after startup reload an existing file.
     */
    private static long gelezen = Long.MIN_VALUE;
    /**
     * Call counter for tick; only every 100th call checks the file.
     */
    private static int tik;

    /** Laad het bestand (of maak het met standaardwaarden aan); geeft een statusregel terug. */
    public static synchronized String laad() {
        // No values are cleared or applied in this mode.
        if (zonderBestand) return "zonder bestand";
        Path p = pad();
        try {
            // A missing file is created from the current in-memory values (defaults where nothing
            // is set) and WAARDEN is left as is.
            if (!Files.exists(p)) {
                schrijf();
                return "nieuw bestand met standaardwaarden: " + p;
            }
            // Cleared before parsing so that keys removed from the file revert to their defaults
            // instead of keeping stale values.
            WAARDEN.clear();
            String sectie = null;
            int n = 0;
            for (String regel : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                String r = regel.strip();
                // Everything from the first # on is dropped, including a # inside a value.
                int h = r.indexOf('#');
                if (h >= 0) r = r.substring(0, h).strip();
                if (r.isEmpty()) continue;
                // Section headers may be quoted, so ["knuffelridder"] and [knuffelridder] name the
                // same section.
                if (r.startsWith("[") && r.endsWith("]")) {
                    sectie = r.substring(1, r.length() - 1).strip().replace("\"", "");
                    continue;
                }
                int is = r.indexOf('=');
                // Lines before the first header, or without =, are skipped silently.
                if (sectie == null || is < 0) continue;
                String sl = r.substring(0, is).strip();
                try {
                    // A non-numeric value is logged even in an unknown section; a numeric value
                    // under an unknown section or key is dropped without a log line and not
                    // counted in n.
                    double v = Double.parseDouble(r.substring(is + 1).strip());
                    if (secties().contains(sectie) && sleutels(sectie).contains(sl)) {
                        WAARDEN.computeIfAbsent(sectie, x -> new LinkedHashMap<>()).put(sl, v);
                        n++;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.getLogger().warn("Vadsrijk balans: '{}' in [{}] is geen getal", regel, sectie);
                }
            }
            // Migration runs on the parsed values before pasToe so the live systems never see the
            // outdated defaults.
            String migratie = migreer();
            pasToe();
            // Recorded so that tick does not reload the file just read.
            gelezen = Files.getLastModifiedTime(p).toMillis();
            if (migratie != null) {
                // schrijf also refreshes gelezen, so the rewritten file does not trigger a second
                // reload.
                schrijf(); // oude standaardwaarden opgeschoond, direct wegschrijven
                LogUtils.getLogger().info("Vadsrijk balans: {}", migratie);
                return n + " waarden gelezen uit " + p + "; " + migratie;
            }
            return n + " waarden gelezen uit " + p;
        } catch (IOException e) {
            LogUtils.getLogger().warn("Vadsrijk balans: could not read {}", p, e);
            return "kon " + p + " niet lezen: " + e.getMessage();
        }
    }

    /**
     * Migreert oude standaardwaarden van de [mobs]- en [bazen]-sectie (zie {@link #MOBS_VERSIE}): een
     * waarde die nog precies op een oud standaardgetal staat krijgt de nieuwe standaard, een eigen
     * aanpassing blijft staan.
     *
     * @return een statusregel als er iets is gemigreerd, anders {@code null}
     */
    @Nullable
    static String migreer() {
        // Creates an empty mobs map if the file had none, so a fresh map has no versie and goes
        // through every step from 1.
        Map<String, Double> m = WAARDEN.computeIfAbsent(MOBS, x -> new LinkedHashMap<>());
        // Rounded so a hand-edited 7.0000001 still counts as 7.
        int versie = (int) Math.round(m.getOrDefault("versie", 1.0));
        // Already current: nothing changes and laad does not rewrite the file.
        if (versie >= MOBS_VERSIE) return null;
        var l = new ArrayList<String>();
        // The steps chain: a stored mobs schade of 1.3 at version 1 becomes 1.69 here and then
        // 2.028 in the next step, because each step compares against the previous step's default.
        if (versie < 2) {
            Double schade = m.get("schade");
            // A value counts as an old default only within 1e-9 of it; anything else is treated as
            // a hand-set value and kept.
            if (schade == null || Math.abs(schade - 1.3) < 1e-9) {
                m.put("schade", 1.69);
                l.add("[mobs] schade " + (schade == null ? "-" : schade) + " -> 1.69");
            } else l.add("[mobs] schade " + schade + " blijft (met de hand gezet)");
            // Only fills leven when absent, so an existing hand-set leven is kept.
            if (!m.containsKey("leven")) {
                m.put("leven", 1.4);
                l.add("[mobs] leven -> 1.4");
            }
        }
        if (versie < 3) {
            Double schade = m.get("schade");
            if (schade == null || Math.abs(schade - 1.69) < 1e-9) {
                m.put("schade", 2.028);
                l.add("[mobs] schade " + (schade == null ? "-" : schade) + " -> 2.028");
            } else l.add("[mobs] schade " + schade + " blijft (met de hand gezet)");
            Double leven = m.get("leven");
            if (leven == null || Math.abs(leven - 1.4) < 1e-9) {
                m.put("leven", 1.75);
                l.add("[mobs] leven " + (leven == null ? "-" : leven) + " -> 1.75");
            } else l.add("[mobs] leven " + leven + " blijft (met de hand gezet)");
            // [bazen] krijgt de oude standaardwaarden als ze nog ontbreken.
            Map<String, Double> bz = WAARDEN.computeIfAbsent(BAZEN, x -> new LinkedHashMap<>());
            // putIfAbsent seeds the old boss defaults so the later steps can carry them forward:
            // an absent bazen leven goes 1.25 to 1.9 to 3.4 to 3.74.
            bz.putIfAbsent("leven", 1.25);
            bz.putIfAbsent("schade", 1.2);
            l.add("[bazen] leven=" + bz.get("leven") + " schade=" + bz.get("schade"));
        }
        if (versie < 4) {
            Map<String, Double> bz = WAARDEN.computeIfAbsent(BAZEN, x -> new LinkedHashMap<>());
            Double leven = bz.get("leven");
            if (leven == null || Math.abs(leven - 1.25) < 1e-9) {
                bz.put("leven", 1.9);
                l.add("[bazen] leven " + (leven == null ? "-" : leven) + " -> 1.9");
            } else l.add("[bazen] leven " + leven + " blijft (met de hand gezet)");
        }
        if (versie < 5) {
            Map<String, Double> bz = WAARDEN.computeIfAbsent(BAZEN, x -> new LinkedHashMap<>());
            Double leven = bz.get("leven");
            if (leven == null || Math.abs(leven - 1.9) < 1e-9) {
                bz.put("leven", 3.4);
                l.add("[bazen] leven " + (leven == null ? "-" : leven) + " -> 3.4");
            } else l.add("[bazen] leven " + leven + " blijft (met de hand gezet)");
        }
        // v6: bazen gingen van x3,4 / x1,2 naar x3,74 / x1,4.
        if (versie < 6) {
            Map<String, Double> bz = WAARDEN.computeIfAbsent(BAZEN, x -> new LinkedHashMap<>());
            Double leven = bz.get("leven");
            Double schade = bz.get("schade");
            if (leven == null || Math.abs(leven - 3.4) < 1e-9) {
                bz.put("leven", 3.74);
                l.add("[bazen] leven " + (leven == null ? "-" : leven) + " -> 3.74");
            } else l.add("[bazen] leven " + leven + " blijft (met de hand gezet)");
            if (schade == null || Math.abs(schade - 1.2) < 1e-9) {
                bz.put("schade", 1.4);
                l.add("[bazen] schade " + (schade == null ? "-" : schade) + " -> 1.4");
            } else l.add("[bazen] schade " + schade + " blijft (met de hand gezet)");
        }
        // v7: de nieuwe zone-4-boost (bazen vanaf zone 4 extra taai) en de ster-schalering.
        if (versie < 7) {
            // De nieuwe sleutels lopen via standaard() mee; overschrijf ondertussen niets van de speler.
            l.add("[bazen] leven_vanaf_zone4=" + get(BAZEN, "leven_vanaf_zone4")
                    + " enrage_vanaf_zone4=" + get(BAZEN, "enrage_vanaf_zone4")
                    + ", [gevecht] ster_schade=" + get(GEVECHT, "ster_schade"));
        }
        // v8: extra mob-leven per level boven 30 (leven_hoog).
        if (versie < 8) l.add("[mobs] leven_hoog=" + get(MOBS, "leven_hoog"));
        // Stamped as current even when every value was kept, so the next load skips migration.
        m.put("versie", (double) MOBS_VERSIE);
        return "migratie [mobs] versie " + versie + " -> " + MOBS_VERSIE + ": " + String.join(", ", l);
    }

    /** Testseam voor de mob-migratie: laadt een [mobs]-sectie en geeft het migratiebericht terug. */
    @Nullable
    public static synchronized String testMigreer(Map<String, Double> mobs) {
        // Replaces all sections, not just mobs, so after this call only the given mobs values and
        // the migration's boss values are set.
        WAARDEN.clear();
        WAARDEN.put(MOBS, new LinkedHashMap<>(mobs));
        String r = migreer();
        pasToe();
        return r;
    }

    /**
     * Writes every section and every key with its effective value, so defaults end up explicit in
     * the file and a later change to standaard does not reach a file that already holds the old
     * number unless migreer handles it.
     */
    private static void schrijf() {
        if (zonderBestand) return;
        var b = new StringBuilder();
        b.append("# Guhs Het Vadsrijk: balans per klasse. Live aanpassen: /guhs vadsrijk balans <klasse> <sleutel> <waarde>\n");
        b.append("# (of dit bestand bewerken: binnen 5 seconden opnieuw gelezen; /guhs vadsrijk balans herlaad kan ook).\n");
        b.append("# schade/skillschade/vads/verdediging/cooldowns/energie zijn vermenigvuldigers (1.0 = normaal).\n");
        b.append("# melee_reductie = minder schade (0.20 = 20 %) zolang deze klasse actief is met een melee-wapen.\n");
        b.append("# vads_per_klasselevel = extra max Vads per klasseniveau boven 1.\n");
        b.append("# [mobs] schade = vermenigvuldiger op de klappen van gewone wezens en elites (geen bazen); 2.028 = +102,8 %.\n");
        b.append("# [mobs] leven = vermenigvuldiger op de max Vads van gewone wezens en elites (geen bazen); 1.75 = +75 %.\n");
        b.append("# [mobs] leven_hoog = extra max Vads van wezens en elites in zone 3-7 per level boven 30 (0.03 = +3 % per level; geen bazen).\n");
        b.append("# [mobs] versie = niet aanpassen (de mod zet hiermee oude standaardwaarden om bij een update).\n");
        b.append("# [bazen] leven = vermenigvuldiger op de max Vads van alle bazen en baas-hulpjes (kerker-, zone- en raidbazen); 3.4 = +240 %.\n");
        b.append("# [bazen] schade = vermenigvuldiger op de eindschade van bazen (na Verdediging); 1.2 = +20 %. Hulpjes slaan via [mobs] schade.\n");
        b.append("# [bazen] leven_vanaf_zone4 = extra vermenigvuldiger (bovenop leven) op de max Vads van alle bazen vanaf zone 4 (zone-, kerker-,\n");
        b.append("# grot- en raidbazen; geen hulpjes); 5.0 = x5. enrage_vanaf_zone4 = hun enrage-/woedetijd x dit getal (2.0 = twee keer zo laat).\n");
        b.append("# [gevecht] = hoeveel van gestapelde aanvalsstats van spelers meetelt: hoofd_rendement = deel van Kracht/Behendigheid/\n");
        b.append("# Wijsheid BOVEN het balansmodel (14 + 3,2 x klasselevel); *_rendement = deel van Kritiekschade/Elementschade/\n");
        b.append("# Aanvalssnelheid BOVEN de eigen basis van je klasse (0.4 = 40 %; 1.0 = alles telt); kritiek_max = maximale Kritiek %.\n");
        b.append("# ster_schade = extra wapenschade van een +10 wapen bij de smid (0.25 = x1,25; was x1,55); lagere sterren naar verhouding.\n");
        b.append("# [rijdieren] snelheid/sprong = vermenigvuldigers op alle rijdieren; groei_snelheid = extra snelheid per rijdierlevel\n");
        b.append("# (0.015 = +1,5 %), groei_sprong = extra sprongkracht per rijdierlevel (0.01 = ongeveer +0,07 blok).\n");
        b.append("# [items] = itemisatie 2.0: budget_* = vermenigvuldiger op alles wat een stuk in dat vak geeft; pity, Vertrouwd,\n");
        b.append("# doorgroeien, overvadsen en de maxima van de nieuwe stats. Uitleg: NOTITIES_T_ITEMS.md.\n");
        b.append("# [tapijt] = het gevoel van het vliegend tapijt (vaart, uitglijden, drift, zweefhoogte...); uitleg per getal in\n");
        b.append("# tapijt/TapijtBalans.java. Live: /guhs vadsrijk tapijt tune <sleutel> <waarde>.\n");
        b.append("# [opslag] = gekochte opslag-uitbreidingen: max_koopbaar = hoeveel per opslag te koop zijn (rest = Binnenkort!),\n");
        b.append("# prijs van de n-de (n = 0, 1, ...) = <knapzak|bank>_basis x <knapzak|bank>_factor^n brons.\n");
        for (String s : secties()) {
            b.append('\n').append('[').append(s).append("]\n");
            for (String k : sleutels(s)) {
                // Locale.ROOT with %s prints the Double with a dot decimal, which
                // Double.parseDouble in laad reads back.
                b.append(k).append(" = ")
                        .append(String.format(Locale.ROOT, "%s", get(s, k))).append('\n');
            }
        }
        Path p = pad();
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, b.toString(), StandardCharsets.UTF_8);
            // Stored so the poll in tick treats this write as already seen.
            gelezen = Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            LogUtils.getLogger().warn("Vadsrijk balans: could not write {}", p, e);
        }
    }

    /** Lees het bestand elke 5 seconden opnieuw als het gewijzigd is. */
    static void tick() {
        // Only every 100th call checks the disk; at the usual 20 server ticks per second that is
        // the 5 seconds mentioned in the file header.
        if (zonderBestand || ++tik % 100 != 0) return;
        try {
            Path p = pad();
            // Compares for inequality, so a file whose timestamp moves backwards also triggers a
            // reload.
            if (Files.exists(p) && Files.getLastModifiedTime(p).toMillis() != gelezen) {
                LogUtils.getLogger().info("Vadsrijk balans: {}", laad());
            }
        } catch (IOException ignored) {}
    }

    /** Alle waarden per sectie (voor /guhs vadsrijk balans toon). */
    public static synchronized List<String> toon() {
        var lijst = new ArrayList<String>();
        for (String s : secties()) {
            var b = new StringBuilder("[" + s + "] ");
            for (String k : sleutels(s)) {
                // Rounded to two decimals for display only, so mobs schade 2.028 shows as 2.03.
                b.append(k).append('=').append(String.format(Locale.ROOT, "%.2f", get(s, k))).append(' ');
            }
            lijst.add(b.toString().strip());
        }
        return lijst;
    }

    // --- Toepassing in de bestaande pijplijn -------------------------------------------------

    /** Basisaanvallen en de kettingbolt krijgen geen skillschade-factor. */
    static boolean basisaanval(@Nullable String skill) {
        // A hit without a skill id counts as a basic attack.
        return skill == null || skill.startsWith("basis") || skill.equals("kettingbolt");
    }

    /** Slaat de speler met een melee-wapen in de hand? */
    static boolean melee(ServerPlayer p) {
        Uitrusting u = Spelers.wapen(p);
        // No weapon means not melee.
        return u != null && Schade.Soort.MELEE == Aanvalstempo.schadeSoort(u.basisType());
    }

    /** Klasse-balansvermenigvuldiger op een klap; {@code null}-klassen zijn 1,0. */
    public static double klapFactor(@Nullable String bronKlasse, @Nullable String skill,
            @Nullable String doelKlasse, boolean doelMelee) {
        // Factors multiply; for example attacker schade 1.2, a non-basic skill with skillschade
        // 1.1, and a melee target class with melee_reductie 0.20 give 1.2 × 1.1 × 0.8 = 1.056.
        double f = 1;
        if (bronKlasse != null) {
            f *= get(bronKlasse, "schade");
            if (!basisaanval(skill)) f *= get(bronKlasse, "skillschade");
        }
        if (doelKlasse != null && doelMelee) {
            // The reduction is clamped to 0..0.9, so a target never takes less than 10 % and a
            // negative value never increases damage.
            f *= 1 - Math.max(0, Math.min(0.9, get(doelKlasse, "melee_reductie")));
        }
        return f;
    }

    /** Hangt de klasse-balans in de pijplijn. */
    static void installeer() {
        // Applied before hooking in so the live systems hold the current values from the first
        // hit.
        pasToe();
        Spelers.STATS_NA.add((BiConsumer<ServerPlayer, Stats>) KlasseBalans::stats);
        Schade.VOOR_KLAP.add((Schade.Aanpasser) (k, n) -> {
            LivingEntity bronEntiteit = k.bron();
            // Only player attackers have a class; damage from any other entity gets no attacker
            // factor.
            String bron = bronEntiteit instanceof ServerPlayer bp ? Spelers.klasse(bp).id() : null;
            String doel = null;
            boolean melee = false;
            LivingEntity doelEntiteit = k.doel();
            // Damage of soort WAAR skips the target's class, so melee_reductie never reduces it.
            if (doelEntiteit instanceof ServerPlayer dp && k.soort() != Schade.Soort.WAAR) {
                doel = Spelers.klasse(dp).id();
                melee = melee(dp);
            }
            // When neither side is a player the amount is returned unchanged without calling
            // klapFactor.
            return bron == null && doel == null ? n : n * klapFactor(bron, k.skillId(), doel, melee);
        });
        Vaardigheden.COOLDOWN_MOD.add((BiFunction<ServerPlayer, Vaardigheid, Float>) (p, v) -> {
            double f = get(Spelers.klasse(p).id(), "cooldowns");
            // Returns null when the factor is exactly 1, so this hook gives no modifier in that
            // case.
            return f == 1 ? null : (float) f;
        });
        Vaardigheden.ENERGIE_MOD.add((BiFunction<ServerPlayer, Vaardigheid, Float>) (p, v) -> {
            double f = get(Spelers.klasse(p).id(), "energie");
            return f == 1 ? null : (float) f;
        });
    }

    /**
     * Runs after the base stats are built, via Spelers.STATS_NA.
     */
    static void stats(ServerPlayer p, Stats s) {
        String k = Spelers.klasse(p).id();
        double perLv = get(k, "vads_per_klasselevel");
        if (perLv != 0) {
            // Adds perLv for every class level above 1, e.g. 4 × (5 − 1) = 16 at level 5; added
            // before the vads multiplier below, so that multiplier scales these points too.
            s.plus(Stat.VADS, perLv * (Spelers.level(p, k) - 1));
        }
        double v = get(k, "vads");
        double d = get(k, "verdediging");
        // Multipliers of exactly 1 are skipped, so the stats are left untouched for classes at
        // their default.
        if (v != 1) s.zet(Stat.VADS, s.get(Stat.VADS) * v);
        if (d != 1) s.zet(Stat.VERDEDIGING, s.get(Stat.VERDEDIGING) * d);
    }
}
