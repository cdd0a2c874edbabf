/*
 * Builds hover tooltips for the five skill-hotbar slots in the inventory screen, plus a "improved
 * by" line for upgrade-node tooltips. The static initializer fills a skill-to-upgrade-nodes table
 * and its inverse once. init registers two listeners: one drops the cached unlocked-node set on
 * login, the other hit-tests the mouse against each slot after the inventory renders and shows the
 * list built by tip. tip resolves class and skill by id, then stacks title, cost and cooldown,
 * wrapped explanation and one tick or cross line per upgrade, coloured by the unlock predicate.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;

/**
 * Informatie bij skill-hotbar-vakken: een uitleg-tooltip bij het aanwijzen van een skill-vak
 * in het inventaris-scherm. De positie van de vakken komt uit RijkHud (skillVak).
 */
public final class SkillInfo {
    // skill -> de upgrade-knopen die hem verbeteren
    static final Map<String, List<String>> VERBETERINGEN = new LinkedHashMap<>();

    // Omgekeerde kaart: upgrade-knoop -> de skills die hij verbetert, voor de knoop-tooltip.
    private static final Map<String, List<String>> VOOR = new HashMap<>();

    static {
        // Argument order sets the order of upgrade lines in the tooltip, since VERBETERINGEN keeps
        // insertion order; m_tijdsprong is listed under both roze_vuurbal and blink, so VOOR maps
        // it to both skills.
        registerSkill("kussenklap", "r_vuurkussen", "r_slijmkussen", "r_kussenstorm", "r_ijsklap");
        registerSkill("stormsprong", "r_aanloop", "r_schokgolf", "r_galmstoot");
        registerSkill("knuffelschild", "r_doornknuffel", "r_beschermknuffel", "r_bolwerk", "r_onbreekbaar");
        registerSkill("vahoege_plof", "r_reuzenkussen", "r_drakenkussen");
        registerSkill("pluizenregen", "j_vuurregen", "j_kleefregen", "j_splinterregen");
        registerSkill("rolsalto", "j_plakbom", "j_pluizenmantel", "j_windloper");
        registerSkill("knuffelpijl", "j_hartjespijl");
        registerSkill("sterrenschot", "j_vallende_ster", "j_sterrenzwerm");
        registerSkill("roze_vuurbal", "m_reuzenbal", "m_drievuur", "m_tijdsprong", "m_lantaarnvlam");
        registerSkill("blink", "m_glitterblink", "m_tijdsprong");
        registerSkill("vadsbron", "m_grote_bron", "m_bronschild");
        registerSkill("meteoorguh", "m_meteoorregen", "m_ijsnova");
    }

    private static void registerSkill(String skill, String... knopen) {
        // List.of makes the list immutable; registering the same skill twice would replace this
        // entry while VOOR keeps the entries from both calls.
        VERBETERINGEN.put(skill, List.of(knopen));
        for (String k : knopen) {
            // The inverse list is created on the first skill that names a node and appended to for
            // each later one.
            VOOR.computeIfAbsent(k, x -> new ArrayList<>()).add(skill);
        }
    }

    /** Ontgrendelde knopen zoals laatst gemeld; null = nog niet ontvangen. */
    @Nullable
    private static volatile Set<String> bekend;

    private SkillInfo() {}

    static void bekend(Set<String> knopen) {
        // Stored as an immutable copy, so later changes to the caller's set are not seen by the
        // render listener reading this field.
        bekend = Set.copyOf(knopen);
    }

    /** Registreert de event-luisteraars. */
    static void init() {
        // Bij het inloggen is de bekende lijst niet meer geldig.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> bekend = null);

        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) -> {
            if (!(event.getScreen() instanceof InventoryScreen) || !RijkHud.skillsZichtbaar()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            int w = mc.getWindow().getGuiScaledWidth();
            int h = mc.getWindow().getGuiScaledHeight();
            // Five slots, indices 0 to 4, matching the key labels R, V, G, Z, C in tip.
            for (int i = 0; i < 5; i++) {
                int[] r = RijkHud.skillVak(i, w, h);
                // r holds x, y and a size; r[2] serves as both width and height, so each slot is a
                // square and the test is half-open on the right and bottom edges.
                if (event.getMouseX() >= r[0] && event.getMouseX() < r[0] + r[2]
                        && event.getMouseY() >= r[1] && event.getMouseY() < r[1] + r[2]) {
                    String id = RijkHud.skillId(i);
                    // Returning here stops the search, so a hovered empty slot shows no tooltip at
                    // all.
                    if (id == null || mc.player == null) {
                        return;
                    }
                    KernPayloads.Hud hud = KernPayloads.laatsteHud;
                    // The node list from the latest HUD payload wins over the set stored by
                    // bekend; copying into a local gives the predicate lambda one fixed snapshot,
                    // and b stays null only when neither source has arrived.
                    Set<String> b = hud != null ? Set.copyOf(hud.knopen()) : bekend;
                    List<Component> tip = tip(id, i, mc.font, knoop -> b != null && b.contains(knoop));
                    // With no known nodes every upgrade line is grey, so slots 0 to 3 get a hint
                    // to open the tree; slot 4 never gets it.
                    if (b == null && i < 4) { // nog geen knopen bekend: hint om de boom te openen
                        tip.add(Component.translatable("vadsrijk.klassen.skilltip.open_boom")
                                .withStyle(ChatFormatting.DARK_AQUA));
                    }
                    event.getGuiGraphics().setComponentTooltipForNextFrame(mc.font, tip, event.getMouseX(), event.getMouseY());
                    return;
                }
            }
        });
    }

    /** De klasse + de skill voor een skill-id, of null als geen klasse die skill heeft. */
    @Nullable
    static Object[] zoek(String id) {
        for (var k : Klassen.alle()) {
            for (var v : k.vaardigheden()) {
                if (v.id().equals(id)) {
                    // Positional pair of Klasse then Vaardigheid; callers cast by index, and the
                    // first class in Klassen.alle order that has the id wins.
                    return new Object[]{k, v};
                }
            }
        }
        return null;
    }

    /** De skill-tooltip: titel + kost/cooldown + uitleg + per upgrade die in de boom van deze
     *  klasse bestaat (adv-knopen altijd) een groene (✔)/grijze (✖) regel. */
    public static List<Component> tip(String id, int slot, Font font, Predicate<String> heeft) {
        List<Component> l = new ArrayList<>();
        String[] toetsen = {"R", "V", "G", "Z", "C"};
        // knuffelsprong skips the class lookup: its name key lives under kern, its cooldown is
        // fixed at 100 ticks, it is shown as free and the tip ends before the upgrade section.
        boolean sprong = "knuffelsprong".equals(id);
        Object[] gevonden = sprong ? null : zoek(id);
        var k = gevonden == null ? null : (Klasse) gevonden[0];
        var v = gevonden == null ? null : (Vaardigheid) gevonden[1];

        String naamKey = v != null ? v.naamKey()
                : sprong ? "vadsrijk.kern.skill.knuffelsprong" : "vadsrijk.klassen.skill." + id;
        // The slot is clamped to 0..4 for the key label, so slot 7 shows [C] and slot -1 shows
        // [R].
        l.add(Component.translatable(naamKey).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                .append(Component.literal("  [" + toetsen[Math.max(0, Math.min(4, slot))] + "]").withStyle(ChatFormatting.GRAY)));

        // kost + cooldown
        int cd = v != null ? v.cooldownTicks() : sprong ? 100 : 0;
        // Ticks become seconds at 20 per second, with no decimal for whole seconds and a decimal
        // comma otherwise: 100 gives "5", 30 gives "1,5"; Locale.ROOT guarantees the dot that
        // replace then swaps.
        String sec = String.format(Locale.ROOT, cd % 20 == 0 ? "%.0f" : "%.1f", cd / 20.0).replace('.', ',');
        // An ult skill shows the ult label instead of energy; an id no class knows shows the free
        // label.
        Component kost = v != null && v.ult()
                ? Component.translatable("vadsrijk.klassen.skilltip.ult").withStyle(ChatFormatting.GOLD)
                : v != null
                ? Component.translatable("vadsrijk.klassen.skilltip.energie",
                        String.format(Locale.ROOT, "%.0f", v.energie())).withStyle(ChatFormatting.AQUA)
                : Component.translatable("vadsrijk.klassen.skilltip.gratis").withStyle(ChatFormatting.AQUA);
        l.add(kost.copy().append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("vadsrijk.klassen.skilltip.cooldown", sec).withStyle(ChatFormatting.YELLOW)));
        l.addAll(regels(font, "vadsrijk.klassen.skilluitleg." + id, Style.EMPTY.withColor(ChatFormatting.WHITE)));

        List<String> knopen = VERBETERINGEN.getOrDefault(id, List.of());
        if (sprong) {
            return l;
        }
        // alleen knopen die in de boom van deze klasse bestaan (adv-knopen altijd)
        var echt = new ArrayList<String>();
        for (String n : knopen) {
            // When the skill's class is unknown every listed node is kept; otherwise only nodes
            // that Boom finds for that class, plus any id containing "_adv".
            if (k == null || Boom.knoop(k, n) != null || n.contains("_adv")) {
                echt.add(n);
            }
        }
        // No blank line or header is added when nothing survives the filter.
        if (echt.isEmpty()) {
            return l;
        }
        l.add(Component.empty());
        l.add(Component.translatable("vadsrijk.klassen.skilltip.verbeteringen").withStyle(ChatFormatting.GOLD));
        for (String n : echt) {
            boolean al = heeft.test(n);
            var naam = Component.translatable(knoopNaam(n, k));
            l.add(Component.literal(al ? "✔ " : "✖ ")
                    .withStyle(al ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                    .append(naam.copy().withStyle(al ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
            // Unlocked upgrades get white explanation text, locked ones dark grey, each wrapped
            // line indented by three spaces.
            l.addAll(regels(font, knoopUitleg(n, k),
                    Style.EMPTY.withColor(al ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY), "   "));
        }
        return l;
    }

    /** De "wordt verbeterd door"-regel voor een knoop-tooltip (leeg als geen skill 'm verbetert). */
    public static List<Component> verbetert(BoomKnoop b) {
        // VOOR is keyed by node id, so a node that improves no skill yields an empty list and no
        // tooltip line.
        List<String> skills = VOOR.getOrDefault(b.id(), List.of());
        if (skills.isEmpty()) {
            return List.of();
        }
        List<String> namen = new ArrayList<>();
        for (String s : skills) {
            Object[] g = zoek(s);
            // getString resolves each name in the current language now, so the names are joined as
            // plain text into the single argument of the verbetert key.
            namen.add(Component.translatable(g != null ? ((Vaardigheid) g[1]).naamKey() : "vadsrijk.klassen.skill." + s).getString());
        }
        return List.of(Component.translatable("vadsrijk.klassen.skilltip.verbetert", String.join(", ", namen))
                .withStyle(ChatFormatting.AQUA));
    }

    private static String klasseVan(String knoop) {
        // Only the prefix decides: "j_" gives pluisjager, "m_" vadsmagier, and anything else,
        // including "r_", knuffelridder.
        return knoop.startsWith("j_") ? "pluisjager" : knoop.startsWith("m_") ? "vadsmagier" : "knuffelridder";
    }

    /** Naam-key van een knoop: adv-knopen per klasse onder "vadsrijk.klassen.titel.<klasse>.<rest>",
     *  de gewone per knoop-id onder "vadsrijk.klassen.knoop". */
    private static String knoopNaam(String n, @Nullable Klasse k) {
        // The part after "_adv" becomes the last key segment: with k null, "j_adv2" has i = 1 and
        // yields "vadsrijk.klassen.titel.pluisjager.2"; a given class id replaces the prefix
        // guess.
        int i = n.indexOf("_adv");
        return i >= 0
                ? "vadsrijk.klassen.titel." + (k != null ? k.id() : klasseVan(n)) + "." + n.substring(i + 4)
                : "vadsrijk.klassen.knoop." + n;
    }

    /** Uitleg-key per boom (alleen adv-knopen hebben zo'n versie per boom, de rest is algemeen). */
    private static String knoopUitleg(String n, @Nullable Klasse k) {
        // Same split as knoopNaam, but into the per-class adv explanation keys; plain nodes use
        // their own id with ".uitleg" appended.
        int i = n.indexOf("_adv");
        return i >= 0
                ? "vadsrijk.klassen.adv.uitleg." + (k != null ? k.id() : klasseVan(n)) + "." + n.substring(i + 4)
                : "vadsrijk.klassen.knoop." + n + ".uitleg";
    }

    /** Breekt een vertaalde uitleg op woordgrens in tooltip-regels (smalle kolom). */
    private static List<Component> regels(Font font, String key, Style stijl) {
        return regels(font, key, stijl, "");
    }

    private static List<Component> regels(Font font, String key, Style stijl, String inspring) {
        List<Component> l = new ArrayList<>();
        // A key with no translation resolves to the key text itself, which is then wrapped like
        // any explanation.
        String tekst = Component.translatable(key).getString();
        // Wraps at 210 GUI pixels; each piece becomes a fresh literal, so only the given style and
        // the indent apply to every line.
        for (FormattedText r : font.getSplitter().splitLines(tekst, 210, Style.EMPTY)) {
            l.add(Component.literal(inspring + r.getString()).withStyle(stijl));
        }
        return l;
    }
}
