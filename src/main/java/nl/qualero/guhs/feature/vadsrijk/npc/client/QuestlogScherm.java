/*
 * Shows a server-supplied compound tag as a questlog with four tabs: quests, secrets, creatures
 * and guide pages. init sizes everything from MenuClient.kader(), then builds tab buttons, a paged
 * list from rijen() and, on the quest tab, toggle and pin buttons whose clicks go to the server
 * through kies. extractBackground draws the frame and then the detail pane of the active tab; each
 * pane calls rijen() again and clamps keuze to it. The fields tab, keuze and pagina are shared by
 * init, the button callbacks and the drawing code, and every change to them ends in
 * rebuildWidgets. update swaps the data but keeps those three fields, so the selection survives a
 * refresh from the server.
 */
package nl.qualero.guhs.feature.vadsrijk.npc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.client.Geschaald;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.RozeKnop;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Gids;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9Gids;
import nl.qualero.guhs.taal.Tekst;

/**
 * Het questlog: quests, geheimen, wezens en de gids, elk in een eigen tab.
 */
public class QuestlogScherm extends Screen implements Geschaald {

    /**
     * Row height in pixels: list buttons are 13 high, which leaves a 1 pixel gap, and init divides
     * the usable height by this value to get PER_PAGINA.
     */
    private static final int RIJ = 14;
    // Het kader groeit met het menu; de lijstkolom groeit een deel mee.
    private int W = 360;
    private int H = 240;
    private int LIJST = 120;
    private int PER_PAGINA = 11;

    /**
     * All colours are ARGB with a fully opaque alpha byte.
     */
    private static final int RAND = 0xFFF7B6CB;
    private static final int TEKST = 0xFF4A1E46;
    private static final int ZACHT = 0xFF8A5A84;
    private static final int GOUD = 0xFFB07800;
    private static final int GROEN = 0xFF2E9E5A;

    /** Sleutels onder vadsrijk.npc.gids.<id>.* */
    static final String[] GIDS = {"begin", "vastzitten", "weergave", "klassen", "vaardigheden", "loot",
            "sterren", "opruimen", "kampvuren", "flauw", "zonepoort", "elementen", "statussen", "party",
            "quests", "munten", "markt", "rijdieren", "geheimen",
            "z2_splinterpieken", "z2_kristalwezens", "z2_bevroren", "z2_edelstenen", "z2_reizen", "z2_titel",
            "z3_schemerwortel", "z3_pluimguh", "z3_lantaarn", "z3_premiebord", "z3_reizen", "z3_titel",
            "z4_lampionkust", "z4_zeilboot", "z4_knuffeltij", "z4_reizen",
            "z5_hoogvads", "z5_speuren", "z5_soepkeuken", "z5_ambachten", "z5_reizen",
            "z6_zijdeland", "z6_bakens", "z6_rijdieren", "z6_steden", "z6_toren",
            "z7_vadswatt", "z7_wijken", "z7_rijdieren", "z7_reizen", "z7_steden", "z7_wijstoren"};

    /** Alle gidspagina's, met die van zone 8 en 9 erachter. */
    static String[] gids() {
        // The order is the base pages, then the zone 8 pages, then the zone 9 pages; on the guide
        // tab keuze indexes a filtered copy of this order.
        return Stream.of(Arrays.stream(GIDS),
                        Z8Gids.PAGINAS.stream(),
                        Z9Gids.PAGINAS.stream())
                .flatMap(s -> s).toArray(String[]::new);
    }
    /**
     * Indexes match the tab field (0 quests, 1 secrets, 2 creatures, 3 guide) and also form each
     * tab's translation key.
     */
    private static final String[] TABS = {"quests", "geheimen", "wezens", "gids"};

    private CompoundTag data;
    private int tab;       // 0 quests
    /**
     * This is an absolute index across all pages, not a position on the current page; update does
     * not reset it, so every reader clamps it to the list size.
     */
    private int keuze;     // index in de zichtbare lijst
    private int pagina;
    private int left;
    private int top;

    public QuestlogScherm(CompoundTag data) {
        super(Component.translatable("vadsrijk.npc.log.titel"));
        this.data = data;
    }

    /** Nieuwe stand — tab, keuze en pagina blijven staan. */
    public void update(CompoundTag nieuw) {
        // rebuildWidgets runs init again, so the list, the toggle labels and the pin button
        // reflect the new data straight away.
        this.data = nieuw;
        this.rebuildWidgets();
    }

    /** Rijen van de actieve tab: quests, wezens of gidspagina's. */
    private List<CompoundTag> rijen() {
        // Builds a fresh list on every call; the secrets tab (1) falls to the default case and
        // ends up with an empty list.
        List<CompoundTag> l = new ArrayList<>();
        String lijst = switch (tab) {
            case 0 -> "Actief";
            case 2 -> "Wezens";
            default -> "";
        };
        // Gidspagina's van latere zones verschijnen pas als de data ze kent.
        if (tab == 3) {
            // The check searches the text form of the whole tag, so "z7_" appearing anywhere in a
            // key or value unlocks the zone 7 pages. Zone 8 pages need that substring and
            // Z8Gids.zichtbaar; zone 9 pages depend only on Z9Gids.zichtbaar.
            boolean z7 = data.toString().contains("z7_");
            boolean z8 = data.toString().contains("z8_");
            for (String g : gids()) {
                if (g.startsWith("z7_") && !z7)
                    continue;
                if (g.startsWith("z8_") && (!z8 || !Z8Gids.zichtbaar(g, data.toString())))
                    continue;
                if (g.startsWith("z9_")
                        && !Z9Gids.zichtbaar(
                                g, data.toString()))
                    continue;
                // A guide row carries only its page Id; rijNaam and gids build the translation
                // keys from it.
                CompoundTag t = new CompoundTag();
                t.putString("Id", g);
                l.add(t);
            }
            return l;
        }
        // Reached by the secrets tab, whose empty key means it has no rows.
        if (lijst.isEmpty())
            return l;
        // The quest order is: the main quest that has not started yet, then the class task, then
        // the "Actief" entries. The synthetic row is marked HOOFD and Volgende, which hides the
        // pin button and makes the detail pane show the not-yet text instead of objectives.
        if (tab == 0 && data.get("Hoofd") instanceof CompoundTag h && !h.getBooleanOr("Actief", false)) {
            // De volgende hoofdquest, nog niet gestart
            CompoundTag t = new CompoundTag();
            t.putString("Id", h.getStringOr("Id", ""));
            t.putString("Soort", "HOOFD");
            t.putBoolean("Volgende", true);
            l.add(t);
        }
        if (tab == 0 && data.get("Klasse") instanceof CompoundTag k) {
            // De klasse-opdracht staat ook in de lijst
            l.add(k);
        }
        // Entries in the list that are not compound tags are skipped.
        for (Tag t : data.getListOrEmpty(lijst))
            if (t instanceof CompoundTag c)
                l.add(c);
        return l;
    }

    @Override
    protected void init() {
        // kader must be set first: the sizes below, menuSchaal and mouseClicked all read it.
        kader = MenuClient.kader();
        this.width = kader.lw();
        this.height = kader.lh();
        this.left = kader.left();
        // The book starts 18 pixels below the frame top, so H below gives up the same 18 pixels.
        this.top = kader.top() + 18;
        // Het boek groeit mee; de lijstkolom loopt door de extra breedte mee (spaarzaam).
        W = kader.w();
        H = kader.h() - 18;
        // The list column takes a third of the extra width, e.g. W=480 gives 120+40=160. For rows
        // per page, H=222 gives (222-58)/14=11, with a floor of 6.
        LIJST = 120 + (W - 360) / 3;
        PER_PAGINA = Math.max(6, (H - 58) / RIJ);

        // Tabs split the width evenly, e.g. W=360 gives 340/4=85 per tab, and each button is 4
        // pixels narrower to leave a gap.
        int bw = (W - 20) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            int t = i;
            Component naam = Component.translatable("vadsrijk.npc.log.tab." + TABS[i]);
            // The active tab gets a bold, underlined label. Switching tabs resets keuze and
            // pagina, because the old indexes belong to another list.
            this.addRenderableWidget(Button.builder(i == tab ? naam.copy().withStyle(
                            ChatFormatting.BOLD, ChatFormatting.UNDERLINE) : naam,
                            b -> { tab = t; keuze = 0; pagina = 0; rebuildWidgets(); })
                    .bounds(left + 10 + i * bw, top + 6, bw - 4, 18)
                    .build(RozeKnop::new));
        }

        // De lijst
        List<CompoundTag> rijen = rijen();
        // Clamps pagina to the last existing page, e.g. 23 rows at 11 per page gives (22)/11=2, so
        // pages 0 to 2. With no rows, (-1)/11 truncates to 0.
        pagina = Math.min(pagina, Math.max(0, (rijen.size() - 1) / PER_PAGINA));
        int van = pagina * PER_PAGINA;
        // Only rows van to van+PER_PAGINA-1 get buttons; the i==keuze test uses the absolute
        // index, so a selection on another page is not marked here.
        for (int i = van; i < Math.min(rijen.size(), van + PER_PAGINA); i++) {
            int r = i;
            // Stores the absolute row index, so the detail pane shows this row after the rebuild.
            this.addRenderableWidget(Button.builder(rijNaam(rijen.get(i), i == keuze),
                            b -> { keuze = r; rebuildWidgets(); })
                    .bounds(left + 10, top + 30 + (i - van) * RIJ, LIJST, 13)
                    .build(RozeKnop::new));
        }
        // Arrows appear only when there is more than one page: the left arrow from page 1 onward,
        // the right arrow while rows remain after this page.
        if (rijen.size() > PER_PAGINA) {
            if (pagina > 0)
                this.addRenderableWidget(Button.builder(Component.literal("◀"), b -> { pagina--; rebuildWidgets(); })
                        .bounds(left + 10, top + H - 24, 20, 16).build(RozeKnop::new));
            if ((pagina + 1) * PER_PAGINA < rijen.size())
                this.addRenderableWidget(Button.builder(Component.literal("▶"), b -> { pagina++; rebuildWidgets(); })
                        .bounds(left + 10 + LIJST - 20, top + H - 24, 20, 16).build(RozeKnop::new));
        }

        this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.guhs.knuffeldal.doei"), b -> onClose())
                .bounds(left + W - 70, top + H - 24, 60, 16).build(RozeKnop::new));

        // Schakelaars voor de volger en de straal
        if (tab == 0) {
            // Same x as the detail pane in extractBackground, so the toggles line up under it.
            int bx = left + 10 + LIJST + 10;
            // The label shows the state stored in the data (VolgUit). A click only sends the
            // request; the label changes once the server sends new data through update.
            this.addRenderableWidget(Button.builder(
                            Component.translatable("vadsrijk.npc.log.volger."
                                    + (data.getBooleanOr("VolgUit", false) ? "uit" : "aan")),
                            b -> kies(1, ""))
                    .bounds(bx, top + H - 24, 70, 16).build(RozeKnop::new));
            this.addRenderableWidget(Button.builder(
                            Component.translatable("vadsrijk.npc.log.straal."
                                    + (data.getBooleanOr("StraalUit", false) ? "uit" : "aan")),
                            b -> kies(2, ""))
                    .bounds(bx + 74, top + H - 24, 70, 16).build(RozeKnop::new));
            // Vastpinnen — niet voor de hoofdquest of een nog niet gestarte quest
            if (!rijen.isEmpty()) {
                // Clamps keuze the same way as the drawing code, so the button always belongs to
                // the quest shown in the detail pane.
                CompoundTag q = rijen.get(Math.min(keuze, rijen.size() - 1));
                if (!q.getStringOr("Soort", "").equals("HOOFD") && !q.getBooleanOr("Volgende", false)) {
                    String id = q.getStringOr("Id", "");
                    // The label becomes "los" when this quest is already the pinned one in the
                    // data; either way the click sends kind 0 with the quest id.
                    boolean vast = id.equals(data.getStringOr("Pin", ""));
                    this.addRenderableWidget(Button.builder(
                                    Component.translatable(vast ? "vadsrijk.npc.log.pin.los" : "vadsrijk.npc.log.pin.vast"),
                                    b -> kies(0, id))
                            .bounds(left + W - 110, top + 28, 100, 14).build(RozeKnop::new));
                }
            }
        }
    }

    /**
     * init uses kind 0 with a quest id for pinning, and kinds 1 and 2 with an empty string for the
     * follower and beam toggles.
     */
    private static void kies(int soort, String quest) {
        ClientPacketDistributor
                .sendToServer(new NpcPayloads.VolgKeuze(soort, quest));
    }

    /**
     * Builds the label of one list button from the active tab; the gekozen flag adds the selection
     * marker.
     */
    private Component rijNaam(CompoundTag r, boolean gekozen) {
        Component naam = switch (tab) {
            case 0 -> {
                boolean hoofd = r.getStringOr("Soort", "").equals("HOOFD");
                // De vastgepinde quest krijgt een ruit
                boolean pin = r.getStringOr("Id", "").equals(data.getStringOr("Pin", ""));
                // The prefix follows a priority order: finished (✔) beats main quest (★), which
                // beats pinned (◆); anything else gets a bullet.
                MutableComponent g = Component.literal(r.getBooleanOr("Klaar", false) ? "✔ "
                                : hoofd ? "★ "
                                : pin ? "◆ " : "• ")
                        .append(Component.translatable("vadsrijk.npc.q." + r.getStringOr("Id", "") + ".titel"));
                yield hoofd ? g.withStyle(ChatFormatting.BOLD) : g;
            }
            // A creature row shows its count N before the translated name of type T, e.g. "3× "
            // followed by the name.
            case 2 -> Component.literal(r.getIntOr("N", 0) + "× ")
                    .append(wezenNaam(r.getStringOr("T", "")));
            default -> Component.translatable("vadsrijk.npc.gids." + r.getStringOr("Id", "") + ".titel");
        };
        // The marker is added before the width check, so it counts toward the truncation width.
        if (gekozen)
            naam = Component.literal("» ").append(naam);
        String s = naam.getString();
        // Labels wider than LIJST-8 are cut to LIJST-14 and get an ellipsis. Only the top-level
        // style carries over to the shortened literal.
        if (font.width(s) > LIJST - 8)
            return Component.literal(font.plainSubstrByWidth(s, LIJST - 14) + "…").withStyle(naam.getStyle());
        return naam;
    }

    /** Vertaalde naam van een entity-type (namespace:pad, zonder namespace is het minecraft). */
    private static Component wezenNaam(String type) {
        // For example "minecraft:zombie" and "zombie" both give entity.minecraft.zombie, and
        // "mod:x" gives entity.mod.x.
        int d = type.indexOf(':');
        String key = "entity." + (d < 0 ? "minecraft" : type.substring(0, d)) + "."
                + (d < 0 ? type : type.substring(d + 1));
        return Component.translatable(key);
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draws the default background first, then the shared menu frame with the title and the
        // "questlog" entry.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        VadsrijkMenu.tekenKader(g, font, kader.left(), kader.top(),
                kader.w(), kader.h(), title, "questlog", mouseX, mouseY);
        // Detail pane geometry: with W=360 and LIJST=120, x is left+140 and w is 360-130-10=220.
        int x = left + 10 + LIJST + 10;
        int y = top + 32;
        int w = W - (x - left) - 10;
        // A 1 pixel divider that is semi-transparent (alpha 0x60), ending 28 pixels above the
        // bottom so it stays clear of the footer buttons.
        g.fill(x - 5, top + 28, x - 4, top + H - 28, 0x60F7B6CB); // scheidingslijn

        switch (tab) {
            case 0 -> quests(g, x, y, w);
            // The secrets tab has no list, so it draws across the full book width instead of the
            // right-hand pane.
            case 1 -> geheimen(g, left + 12, y, W - 24);
            case 2 -> wezen(g, x, y, w);
            default -> gids(g, x, y, w);
        }
    }

    /** Tekent een (voor)opgemaakte Component als regels, geeft de volgende y terug. */
    private int alinea(GuiGraphicsExtractor g, Component c, int x, int y, int w, int kleur, int maxY) {
        // Wraps the component to width w at 10 pixels per line. It stops once y has passed maxY,
        // so a line that starts exactly at maxY is still drawn. The returned y lets callers stack
        // blocks one after another.
        for (FormattedCharSequence l : font.split(c, w)) {
            if (y > maxY)
                break;
            g.text(font, l, x, y, kleur, false);
            y += 10;
        }
        return y;
    }

    private void quests(GuiGraphicsExtractor g, int x, int y, int w) {
        List<CompoundTag> rijen = rijen();
        // The finished-quest count is the size of the "Af" list, shown at the bottom left.
        int af = data.getListOrEmpty("Af").size();
        g.text(font, Component.translatable("vadsrijk.npc.log.af", af),
                left + 12, top + H - 38, ZACHT, false);

        if (rijen.isEmpty()) {
            // The Zone1 flag picks the beginner text for the empty message.
            boolean beginner = data.getBooleanOr("Zone1", false);
            y = alinea(g, Component.translatable(
                            beginner ? "vadsrijk.npc.log.leeg.zone1" : "vadsrijk.npc.log.leeg"),
                    x, y, w, ZACHT, top + H - 30);
            return;
        }
        CompoundTag q = rijen.get(Math.min(keuze, rijen.size() - 1));
        String id = q.getStringOr("Id", "");
        boolean hoofd = q.getStringOr("Soort", "").equals("HOOFD");

        // De kop — de hoofdquest in goud, naast de pin-knop is minder ruimte
        int tw = hoofd ? w : w - 104;
        y = alinea(g, Component.translatable("vadsrijk.npc.q." + id + ".titel").withStyle(ChatFormatting.BOLD),
                x, y, tw, hoofd ? GOUD : TEKST, top + H - 30);
        // The type key is lower-cased with Locale.ROOT; a row without Soort shows the "zij" text.
        g.text(font, Component.translatable("vadsrijk.npc.log.soort." + q.getStringOr("Soort", "ZIJ").toLowerCase(Locale.ROOT)),
                x, y, ZACHT, false);
        y += 13;

        // NU + WAAR + EXTRA — de opdracht; bij een hoofdquest de actieve stap.
        CompoundTag stap = (hoofd && data.get("Hoofd") instanceof CompoundTag h
                && h.getStringOr("Id", "").equals(id)) ? h : q;
        Component wat = Tekst.read(stap, "Wat").orElse(null);
        // The task block is drawn only when "Wat" exists; "Waar" is always drawn inside it, and
        // "Extra" only when present.
        if (wat != null) {
            int y0 = y;
            y = alinea(g, Component.translatable("vadsrijk.npc.log.nu").append(wat), x + 4, y + 2, w - 6, GOUD, top + H - 30);
            y = alinea(g, Tekst.get(stap, "Waar"), x + 4, y, w - 6, 0xFFB0602A, top + H - 30);
            Component ex = Tekst.read(stap, "Extra").orElse(null);
            if (ex != null)
                y = alinea(g, ex, x + 4, y, w - 6, 0xFFD0307A, top + H - 30);
            // The gold bar is drawn after the text so it can run from y0 down to the final y,
            // which makes its height follow the length of the block.
            g.fill(x, y0, x + 2, y + 1, 0xFFFFC94A);
            y += 5;
        }

        if (q.getBooleanOr("Volgende", false)) {
            y = alinea(g, Component.translatable("vadsrijk.npc.log.nog_niet"), x, y, w, ZACHT, top + H - 30) + 4;
        } else {
            // De voortgang — afgevinkt zodra er genoeg is
            for (Tag t : q.getListOrEmpty("Doelen")) {
                // V is the progress, N the target (default 1) and K the translation key. For
                // example V=3, N=5 gives "□ … 3/5" in the text colour, and V=5 gives a green ✔.
                // The counter is left out when N is 1.
                CompoundTag d = (CompoundTag) t;
                int v = d.getIntOr("V", 0), n = d.getIntOr("N", 1);
                boolean klaar = v >= n;
                Component regel = Component.literal((klaar ? "✔ " : "□ "))
                        .append(Component.translatable(d.getStringOr("K", "")))
                        .append(n > 1 ? Component.literal("  " + v + "/" + n) : Component.empty());
                y = alinea(g, regel, x, y, w, klaar ? GROEN : TEKST, top + H - 30);
            }
            y += 4;
        }
        // De questtekst
        Component tekst = Component.translatable("vadsrijk.npc.q." + id + ".tekst");
        y = alinea(g, tekst, x, y, w, ZACHT, top + H - 30) + 4;

        // Van de hoofdquest: het pad dat achter je ligt, als geheugensteuntje
        if (hoofd) {
            // History is shown newest first, since it walks the list from its end, and stops once
            // y passes top+H-40.
            ListTag gesch = data.getListOrEmpty("Geschiedenis");
            if (!gesch.isEmpty() && y < top + H - 40) {
                y = alinea(g, Component.translatable("vadsrijk.npc.log.eerder"), x, y, w, TEKST, top + H - 30);
                for (int i = gesch.size() - 1; i >= 0 && y <= top + H - 40; i--)
                    y = alinea(g, Component.literal("✔ ").append(Component.translatable(
                            "vadsrijk.npc.q." + gesch.get(i).asString().orElse("") + ".titel")), x + 4, y, w - 4, GROEN, top + H - 30);
            }
        }
    }

    /**
     * The secrets pane uses top+H as its limit, so unlike the quest pane it reserves no space
     * above the footer.
     */
    private void geheimen(GuiGraphicsExtractor g, int x, int y, int w) {
        // Knuffels
        y = alinea(g, Component.translatable("vadsrijk.npc.log.knuffels",
                data.getIntOr("Knuffels", 0), data.getIntOr("KnuffelsMax", 10))
                .withStyle(ChatFormatting.BOLD), x, y, w, 0xFFD0307A, top + H) + 2;
        y = alinea(g, Component.translatable("vadsrijk.npc.log.knuffels.uitleg"), x, y, w, ZACHT, top + H) + 8;

        // Aanwijzingen
        ListTag aanw = data.getListOrEmpty("Aanwijzingen");
        y = alinea(g, Component.translatable("vadsrijk.npc.log.aanwijzingen",
                aanw.size(), data.getIntOr("AanwijzingenMax", 5)).withStyle(ChatFormatting.BOLD),
                x, y, w, 0xFF7A4AC0, top + H) + 2;
        for (Tag t : aanw)
            y = alinea(g, Component.literal("• ").append(Component.translatable(
                    "vadsrijk.npc.aanwijzing.titel." + t.asString().orElse(""))), x + 6, y, w - 6, TEKST, top + H);
        if (aanw.isEmpty())
            y = alinea(g, Component.translatable("vadsrijk.npc.log.aanwijzingen.uitleg"), x, y, w, ZACHT, top + H);
        y += 8;

        // Schatten
        ListTag schat = data.getListOrEmpty("Schatten");
        y = alinea(g, Component.translatable("vadsrijk.npc.log.schatten", schat.size(),
                data.getIntOr("SchattenMax", 4)).withStyle(ChatFormatting.BOLD), x, y, w, GOUD, top + H) + 2;
        for (Tag t : schat)
            y = alinea(g, Component.literal("• ").append(Component.translatable(
                    "vadsrijk.npc.schat.naam." + t.asString().orElse(""))), x + 6, y, w - 6, TEKST, top + H);

        // This note is placed at a fixed y near the bottom, independent of how far the lists above
        // have reached.
        if (data.getBooleanOr("Zone1", false))
            alinea(g, Component.translatable("vadsrijk.npc.log.zone1"), x, top + H - 40, w, GOUD, top + H);
    }

    /** Details van het gekozen wezen: naam, teller en beschrijving. */
    private void wezen(GuiGraphicsExtractor g, int x, int y, int w) {
        List<CompoundTag> rijen = rijen();
        if (rijen.isEmpty()) {
            alinea(g, Component.translatable("vadsrijk.npc.log.wezens.leeg"), x, y, w, ZACHT, top + H - 30);
            return;
        }
        CompoundTag r = rijen.get(Math.min(keuze, rijen.size() - 1));
        String type = r.getStringOr("T", "");
        y = alinea(g, wezenNaam(type).copy().withStyle(ChatFormatting.BOLD), x, y, w, 0xFFD0307A, top + H) + 2;
        y = alinea(g, Component.translatable("vadsrijk.npc.log.wezens.teller", r.getIntOr("N", 0)),
                x, y, w, ZACHT, top + H) + 6;
        // Beschrijving op het pad van het type, anders de onbekend-tekst
        String pad = type.substring(type.indexOf(':') + 1);
        String key = "vadsrijk.npc.wezen." + pad;
        // I18n.exists checks the client's loaded language, so creatures without their own
        // description get the unknown text.
        alinea(g, I18n.exists(key)
                ? Component.translatable(key)
                : Component.translatable("vadsrijk.npc.wezen.onbekend"), x, y, w, TEKST, top + H - 30);
    }

    private void gids(GuiGraphicsExtractor g, int x, int y, int w) {
        // De gekozen pagina uit de zichtbare lijst, die ook zone 8 en 9 bevat
        List<CompoundTag> rijen = rijen();
        // Falls back to the first base page when the list is empty.
        String id = rijen.isEmpty() ? GIDS[0]
                : rijen.get(Math.min(keuze, rijen.size() - 1)).getStringOr("Id", "");
        y = alinea(g, Component.translatable("vadsrijk.npc.gids." + id + ".titel").withStyle(ChatFormatting.BOLD),
                x, y, w, 0xFFD0307A, top + H) + 4;
        // De elementen-pagina krijgt het driehoek-diagram onder de tekst
        boolean driehoek = id.equals("elementen");
        alinea(g, Component.translatable("vadsrijk.npc.gids." + id + ".tekst"), x, y, w, TEKST,
                driehoek ? top + H - 122 : top + H - 30);
        if (driehoek)
            driehoek(g, x + w / 2, top + H - 104, w);
    }

    /** De driehoek van de gids: Vuur op de top, Zwam rechts, Slijm links. */
    private void driehoek(GuiGraphicsExtractor g, int cx, int y0, int w) {
        // Each slanted side is about 72 pixels long (sqrt(52²+50²)) and the base is 104.
        int[][] p = {{cx, y0}, {cx + 52, y0 + 50}, {cx - 52, y0 + 50}}; // top, rechts, links
        String[] naam = {"Vuur", "Zwam", "Slijm"};
        int[] kleur = {0xFFFF6A3A, 0xFFD08A4A, 0xFF5AD08A};
        // De zijden — stippellijn van elke hoek naar de volgende
        for (int i = 0; i < 3; i++) {
            int[] a = p[i];
            int[] b = p[(i + 1) % 3];
            double dx = b[0] - a[0], dy = b[1] - a[1];
            double l = Math.sqrt(dx * dx + dy * dy);
            // Dots every 3 pixels, skipping 14 pixels at each end so the line stays clear of the
            // name labels at the corners; each side takes the colour of its starting corner.
            for (double t = 14; t < l - 14; t += 3) {
                int px = (int) (a[0] + dx * t / l), py = (int) (a[1] + dy * t / l);
                g.fill(px, py, px + 1, py + 1, kleur[i]);
            }
            // …en een pijlpunt vlak voor de volgende hoek, trapsgewijs dunner
            for (int k = 0; k < 4; k++) {
                double t = l - 14 - k * 2;
                int px = (int) (a[0] + dx * t / l), py = (int) (a[1] + dy * t / l);
                int h = 3 - k / 2;
                g.fill(px - h + 1, py - h + 1, px + h, py + h, kleur[i]);
            }
        }
        // De hoeken — een naamkaartje per element
        for (int i = 0; i < 3; i++) {
            String n = naam[i];
            int tw = font.width(n);
            // A dark, translucent box 12 pixels high, centred on the corner and 3 pixels wider
            // than the name on each side.
            g.fill(p[i][0] - tw / 2 - 3, p[i][1] - 6, p[i][0] + tw / 2 + 3, p[i][1] + 6, 0xC0201018);
            // onderlijn in de eigen kleur
            g.fill(p[i][0] - tw / 2 - 3, p[i][1] + 5, p[i][0] + tw / 2 + 3, p[i][1] + 6, kleur[i]);
            g.text(font, n, p[i][0] - tw / 2, p[i][1] - 4, kleur[i], false);
        }
        // De winregel met pijl, gecentreerd in de driehoek
        Component wint = Component.translatable("vadsrijk.npc.gids.driehoek");
        // The width used for centring includes the arrow and the translated text, matching what is
        // drawn.
        g.text(font, Component.literal("→ ").append(wint),
                cx - font.width("→ " + wint.getString()) / 2, y0 + 22, ZACHT, false);
        // Uitleg onder de driehoek
        alinea(g, Component.translatable("vadsrijk.npc.gids.driehoek.uitleg"),
                cx - w / 2, y0 + 62, w, ZACHT, top + H - 28);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the questlog is open.
        return false;
    }

    /**
     * Stays null until the first init; menuSchaal falls back to a scale of 1 in that case.
     */
    private MenuIndeling.Kader kader;

    @Override
    public float menuSchaal() {
        return kader == null ? 1f : kader.schaal();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left clicks go to the shared menu bar first, using the same frame geometry and bold
        // title width as the drawing code; if it handles the click, the widgets never see it.
        if (event.button() == 0 && kader != null && VadsrijkMenu.klik(font,
                event.x(), event.y(), kader.left(), kader.top(), kader.w(),
                font.width(title.copy().withStyle(ChatFormatting.BOLD)), "questlog"))
            return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys go to the shared menu handler first, and only unhandled keys reach the default
        // screen handling.
        if (VadsrijkMenu.toetsInMenu(this, event, "questlog"))
            return true;
        return super.keyPressed(event);
    }
}
