/*
 * A client screen that shows one class's skill tree, its three advancement badges and a right-hand
 * column, all read from a CompoundTag the server supplies. Player actions go back to the server as
 * KlassenPayloads.Actie packets through stuur, and the server answers with a new tag through zet,
 * which rebuilds the widgets. init must run before rendering or mouse handling, because it sets
 * the kader, the BoomIndeling layout and the panel bounds that every later step reads. The mouse
 * handlers share the press, drag and scroll fields: a press records where it began, a drag
 * scrolls, and a release with little movement counts as a click on a node. Two clicks on the same
 * buyable node buy it.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlassenPayloads;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.BoomIndeling;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.client.Geschaald;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;

/**
 * Het skillscherm: de skillboom plus de advancement-badges, in de menu-vorm
 * (MenuClient). De knopenboom scrollt verticaal binnen zijn venster.
 */
public final class BoomScherm extends Screen implements Geschaald {

    /**
     * ARGB colours used for fills and text; the top byte is the alpha, so 0xF0 in PANEEL makes the
     * panel slightly see-through.
     */
    private static final int ROZE = 0xFFFF7AC8;
    private static final int LICHT = 0xFFFFC2E8;
    private static final int DIEP = 0xFF2A1022;
    private static final int PANEEL = 0xF0401A34;
    private static final int GOUD = 0xFFFFD24A;
    private static final int GRIJS = 0xFF8A6A7E;
    /**
     * Side of a node's square in pixels; drawing, the 5-pixel icon inset and the hit test in
     * knoopOp all use it.
     */
    private static final int KNOOP = 26;
    /**
     * A node's x position is the column-0 origin plus kolom times DX.
     */
    private static final int DX = 44;            // horizontale afstand tussen kolommen

    /**
     * Server-supplied screen state; every read passes a default, so a missing key never fails but
     * falls back to that default.
     */
    private CompoundTag t;
    /**
     * The starting sizes are only placeholders: init overwrites all four from the BoomIndeling.
     */
    private int left, top, W = 384, H = 240;     // het boompaneel
    /**
     * Overwritten by in.dy() in init; it also sets the scroll-wheel step of one row per notch.
     */
    private int DY = 38;                         // verticale afstand tussen rijen
    private MenuIndeling.Kader kader;
    private BoomIndeling in;             // het boomvenster (zie BoomIndeling)
    /**
     * Kept as a double so fractional drag deltas add up; render, release and wheel code clamp it
     * with in.klem.
     */
    private double scroll;               // hoe ver de boom verticaal gescrold is
    @Nullable
    private String scrollKlasse;         // scroll opnieuw instellen bij een ander tabblad
    private boolean druk, balkSleep;             // slepen met de muis door de boom / scrollbalk
    /**
     * Sum of absolute mouse movement since the press; below 4 pixels the release still counts as a
     * click.
     */
    private double sleep;                        // hoe ver er al gesleept is (klik vs. slepen)
    @Nullable
    private String drukKnoop;                    // het knoopje waarop de druk begon (null = leeg vlak)
    private boolean badgesRechts;        // zijn de advancements onder de vaardigheden gezet?
    /**
     * badgesRechtsY is measured from top; hintRegels is how many lines of the temple hint fit,
     * worked out in init and reused in render.
     */
    private int badgesRechtsY, hintRegels;
    @Nullable
    private String gekozen;                      // de gekozen knoop: een tweede klik koopt hem

    /**
     * Only stores the state and reports the learned nodes to SkillInfo; the widgets are built
     * later by init.
     */
    public BoomScherm(CompoundTag t) {
        super(Component.translatable("vadsrijk.klassen.scherm.boom"));
        this.t = t;
        SkillInfo.bekend(knopen());
    }

    /**
     * Clearing the selection means that after any state update the next click on a node only
     * selects it again and never buys it straight away; rebuildWidgets reruns init so the button
     * labels and enabled states follow the new tag.
     */
    public void zet(CompoundTag t) {
        this.t = t;
        SkillInfo.bekend(knopen());
        this.gekozen = null;
        rebuildWidgets();
    }

    /**
     * Balie mode replaces the skill column with per-class weapon rows and respec, advancement and
     * spec buttons; without a "modus" key the screen is in tree mode.
     */
    private boolean balie() { return t.getStringOr("modus", "boom").equals("balie"); }

    private Klasse klasse() { return Klassen.ofRidder(t.getStringOr("klasse", "knuffelridder")); }

    /**
     * Nodes arrive as one comma-separated string; the empty case is handled apart because
     * splitting "" would give a set holding one empty id. The LinkedHashSet keeps the order and
     * merges duplicates.
     */
    private Set<String> knopen() {
        String s = t.getStringOr("knopen", "");
        return s.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(List.of(s.split(",")));
    }

    private static void stuur(String soort, String arg) {
        ClientPacketDistributor.sendToServer(new KlassenPayloads.Actie(soort, arg));
    }

    /**
     * The tree always reserves at least four rows; with a highest node in row 5 it returns 6.
     */
    private int rijen() {
        int r = 4;                                           // minstens vier rijen
        for (BoomKnoop b : klasse().boom()) r = Math.max(r, b.rij() + 1);
        return r;
    }

    /** Hoeveel regels het vaardigheden-blok heeft: tot vier vaardigheden plus de knuffelsprong.
     *  @return aantal regels. */
    private int skillRegels() { return Math.min(4, klasse().vaardigheden().size()) + 1; }

    /** Regelafstand van de vaardigheden in de rechterkolom; op krappe hoogte wat kleiner. */
    private int skillStap() { return in.krap() ? 17 : 19; }

    /** De verticale maten van de balie-modus. */
    private record Balie(int rijY, int rijStap, int rijH, int respecTekstY, int respecY,
                         int advY, int specY, int advTekstY, int knopH) {}

    /**
     * Offsets are relative to top. Roomy, with advancements shown: stap 30, so y = 138, respec at
     * 144, advancement at 144 + 18 + 4 = 166, spec at 188 and the advancement text at 209. Cramped
     * mode gives -1 for the respec text, which hides it. Without advancements the spec button
     * follows the respec button directly.
     */
    private Balie balieIndeling() {
        boolean krap = in.krap();
        boolean adv = t.getBooleanOr("advBalie", true);
        int stap = krap ? 24 : 30, rijH = krap ? 22 : 26, knopH = krap ? 16 : 18, gat = krap ? 2 : 4;
        int y = 48 + 3 * stap;                            // onder de wapenrijen
        int respecY = krap ? y + 2 : y + 6;
        int advY = adv ? respecY + knopH + gat : -1;
        int specY = (adv ? advY : respecY) + knopH + gat;
        return new Balie(48, stap, rijH, krap ? -1 : y - 3, respecY, advY, specY,
                adv ? specY + knopH + 3 : -1, knopH);
    }

    @Override
    protected void init() {
        // The screen takes the frame's logical size, so all coordinates below are in the menu's
        // scaled space (see menuSchaal).
        kader = MenuClient.kader();
        width = kader.lw();
        height = kader.lh();
        // The spec button in the right column exists only in tree mode, and only when the server
        // marks spec choice as open.
        boolean specKnop = !balie() && t.getBooleanOr("specOpen", false);
        in = BoomIndeling.van(kader, rijen(), true);
        badgesRechts = false;
        hintRegels = 0;
        if (!balie()) {
            // Passen de tempel-hint volledig en de badges onder de vaardigheden in de
            // rechterkolom, dan gaan de badges daarheen; anders staan ze bij de boom.
            int onder = in.h() - 6 - (specKnop ? 22 : 0);
            int hintY = 50 + skillRegels() * skillStap() + 4;
            int regels = font.split(Component.translatable("vadsrijk.klassen.scherm.ordetempel"),
                    in.rw()).size();
            // Each hint line takes 9 pixels; the count is clamped between zero and the full number
            // of wrapped lines.
            hintRegels = Math.max(0, Math.min(regels, (onder - hintY) / 9));
            int vrij = hintY + hintRegels * 9 + 4;
            // Badges move right only when the whole hint fits, the column is at least 248 wide,
            // and a 10-pixel heading plus the 22-pixel badge row fit above onder; the layout is
            // then rebuilt with the flag set to false.
            badgesRechts = hintRegels == regels && in.rw() >= 248
                    && vrij + 10 + 22 <= onder;
            badgesRechtsY = vrij + 10;
            if (badgesRechts) in = BoomIndeling.van(kader, rijen(), false);
        }
        left = in.left();
        top = in.top();
        W = in.w();
        H = in.h();
        DY = in.dy();
        // Scroll is reset only when the shown class changes, so a rebuild after zet on the same
        // class keeps the player's scroll position.
        if (!klasse().id().equals(scrollKlasse)) {
            scrollKlasse = klasse().id();
            scroll = in.scrollVoor(volgendeRij());       // de boom opent op de eerstvolgende keuze
        }
        // Clamped again because the rebuilt layout can have a smaller maximum scroll than before.
        scroll = in.klem(scroll);
        int rx = in.rx(), rw = in.rw();
        // Klas-tabbladen boven het venster.
        int tx = left;
        for (Klasse k : Klassen.alle()) {
            boolean nu = k.id().equals(klasse().id());
            boolean actief = k.id().equals(t.getStringOr("actief", ""));
            Component naam = Component.translatable(k.naamKey());
            Button b = Button.builder(actief ? Component.literal("⚔ ").append(naam) : naam,
                    x -> stuur("tab", k.id())).bounds(tx, top - 21, 100, 18)
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.scherm.tab.tip",
                            naam, t.getIntOr("lv_" + k.id(), 1)))).build();
            b.active = !nu;
            addRenderableWidget(b);
            tx += 104;
        }
        if (balie()) {
            // Per klas een wapenknop, daarna respec, advancement en specialisatie.
            Balie bl = balieIndeling();
            int y = top + bl.rijY();
            // A class whose starter weapon was already taken gets a paid button at this price,
            // otherwise a free one.
            long prijs = t.getLongOr("prijs", 30L);
            for (Klasse k : Klassen.alle()) {
                boolean had = t.getBooleanOr("start_" + k.id(), false);
                Button b = Button.builder(had
                        ? Component.translatable("vadsrijk.klassen.scherm.wapen.koop", Spelers.munten(prijs))
                        : Component.translatable("vadsrijk.klassen.scherm.wapen.gratis"),
                        x -> stuur("wapen", k.id())).bounds(rx + rw - 74, y + (bl.rijH() - 16) / 2, 72, 16)
                        .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.scherm.wapen.tip",
                                Component.translatable(k.naamKey())))).build();
                addRenderableWidget(b);
                y += bl.rijStap();
            }
            // Respec — alleen als er gewone knopen (geen advancement of spec) te resetten zijn.
            long respec = t.getLongOr("respec", 0L);
            Button r = Button.builder(respec > 0
                    ? Component.translatable("vadsrijk.klassen.scherm.respec.wacht", tijd(respec))
                    : Component.translatable("vadsrijk.klassen.scherm.respec"),
                    x -> stuur("respec", "")).bounds(rx, top + bl.respecY(), rw, bl.knopH())
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.scherm.respec.tip"))).build();
            // Respec needs no running cooldown and at least one node whose id holds neither "_adv"
            // nor "_spec_"; with no nodes at all allMatch is true, so the button stays disabled
            // then as well.
            r.active = respec <= 0 && !knopen().stream().allMatch(id -> id.contains("_adv")
                    || id.contains("_spec_"));
            addRenderableWidget(r);
            // Advancement-knop, alleen als de balie die toont.
            if (bl.advY() >= 0) {
            Button a = Button.builder(Component.translatable("vadsrijk.klassen.scherm.adv")
                    .withStyle(ChatFormatting.GOLD),
                    x -> { stuur("adv", ""); onClose(); }).bounds(rx, top + bl.advY(), rw, bl.knopH())
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.scherm.adv.tip"))).build();
            a.active = t.getBooleanOr("kanAdv", false);
            addRenderableWidget(a);
            }
            // Specialisaties — onder de advancements, op het balie-scherm zelf.
            addRenderableWidget(Button.builder(Component.translatable(
                            t.getBooleanOr("specOpen", false) ? "vadsrijk.klassen.spec.knop.kies"
                                    : "vadsrijk.klassen.spec.knop").withStyle(ChatFormatting.GOLD),
                    x -> stuur("spec_scherm", "")).bounds(rx, top + bl.specY(), rw, bl.knopH())
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.spec.knop.tip"))).build());
        } else if (specKnop) {
            // Knop om de specialisatie te kiezen, onderaan de rechterkolom.
            addRenderableWidget(Button.builder(
                    Component.translatable("vadsrijk.klassen.spec.knop.kies").withStyle(ChatFormatting.GOLD),
                    x -> stuur("spec_scherm", "")).bounds(rx, top + H - 24, rw, 18).build());
        }
        // The done button sits at the top right inside the frame.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), klaar -> onClose())
                .bounds(kader.left() + kader.w() - 56, kader.top() + 2, 52, 14).build());
    }

    /** De eerstvolgende rij waar er iets te kiezen valt — daarop opent de boom, zodat de
     *  volgende keuze nooit uit beeld begint. Is er op de hele boom niets meer te kiezen,
     *  dan de hoogste rij met een geleerde knoop. */
    private int volgendeRij() {
        Klasse k = klasse();
        Set<String> heeft = knopen();
        int level = t.getIntOr("level", 1), kan = -1, had = -1;
        for (BoomKnoop b : k.boom()) {
            // Nodes with a negative row are not part of the grid and are skipped here, as in every
            // other loop over the tree.
            if (b.rij() < 0) continue;
            if (heeft.contains(b.id())) {
                had = Math.max(had, b.rij());
                continue;
            }
            // Among the nodes not yet learned, keeps the lowest row holding one that
            // Boom.waaromNiet allows right now.
            if (Boom.waaromNiet(k, heeft, level, b.id()) == null && (kan < 0 || b.rij() < kan)) kan = b.rij();
        }
        // With nothing buyable and nothing learned, had stays -1 and row 0 is used.
        return kan >= 0 ? kan : Math.max(0, had);
    }

    /**
     * Whole minutes plus one: 90 s shows as 2 min and 59 s as 59 s.
     */
    private static String tijd(long sec) {
        return sec >= 60 ? (sec / 60 + 1) + " min" : sec + " s";
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Frame and menu chrome first, then three nested rectangles 3, 2 and 0 pixels in, so the
        // pink border and light inner edge show around the dark panel.
        super.extractBackground(g, mx, my, pt);
        VadsrijkMenu.tekenKader(g, font, kader.left(), kader.top(), kader.w(), kader.h(), title, "skillboom", mx, my);
        // Het boompaneel zelf: roze lijst, donker vlak, en een scheidingslijn naar de skillkolom.
        g.fill(left - 3, top - 3, left + W + 3, top + H + 3, ROZE);
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, LICHT);
        g.fill(left, top, left + W, top + H, PANEEL);
        g.fillGradient(left, top, left + W, top + 34, 0xF0C2457E, PANEEL);
        // The separator sits 220 pixels in from the left, the same width mouseScrolled uses for
        // the tree area.
        g.fill(left + 220, top + 38, left + 220 + 1, top + H - 8, 0x60FFC2E8);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        Klasse k = klasse();
        Set<String> heeft = knopen();
        int level = t.getIntOr("level", 1);
        // Kop boven het venster.
        g.pose().pushMatrix();
        // The title is drawn at 1.5 times size inside its own pose push, so the scaling does not
        // reach the lines after it.
        g.pose().translate(left + 12, top + 8);
        g.pose().scale(1.5f, 1.5f);
        g.text(font, Component.translatable(t.getStringOr("titel", k.naamKey())).withStyle(ChatFormatting.BOLD), 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        g.text(font, Component.translatable("vadsrijk.klassen.scherm.niveau2",
                Component.translatable(k.naamKey()), level, t.getIntOr("generiek", 1)), left + 12, top + 23, LICHT, false);
        int punten = t.getIntOr("punten", 0);
        Component pc = Component.translatable("vadsrijk.klassen.scherm.punten", punten);
        // Right-aligned by subtracting the text width; gold when unspent points are left.
        g.text(font, pc, left + W - 12 - font.width(pc), top + 10, punten > 0 ? GOUD : LICHT, true);
        if (punten > 0) {
            // Bij vrije punten een korte uitleg eronder.
            Component h = Component.translatable("vadsrijk.klassen.scherm.punten.tip");
            g.text(font, h, left + W - 12 - font.width(h), top + 22, 0xFFFFE7A0, false);
        }

        int sc = in.klem(scroll);
        // gx and gy are the screen position of column 0, row 0 after scrolling; every node, line
        // and row label is placed from them.
        int gx = in.knoopX(0), gy = in.vy0() + in.knoopY(0) - sc;
        boolean inKijk = in.inKijk(mx, my);
        // The branch headers are drawn outside the scissor, so they stay fixed while the tree
        // scrolls; a node or badge hovered later replaces their tooltip.
        List<Component> tip = takken(g, k, gx, sc, mx, my);   // ook de taknamen hebben een tooltip

        // Knoopjes als vierkantjes; verbindingslijnen gebroken (haaks→haaks).
        // Alles knipt keurig aan het venster.
        g.enableScissor(in.vx0(), in.vy0(), in.vx1() - 6, in.vy1());
        for (BoomKnoop b : k.boom()) {
            if (b.rij() < 0) continue;
            int x = gx + b.kolom() * DX, y = gy + b.rij() * DY;
            // A requirement may list alternatives split by "|"; each one gets its own line, from
            // the bottom centre of the parent to the top of the child, pink when that alternative
            // is already learned.
            for (String v : b.vereist()) for (String alt : v.split("\\|")) {
                BoomKnoop o = Boom.knoop(k, alt);
                if (o != null) lijn(g, gx + o.kolom() * DX + KNOOP / 2, gy + o.rij() * DY + KNOOP,
                        x + KNOOP / 2, y, heeft.contains(alt) ? ROZE : 0xFF5A3A4E);
            }
        }
        // Links per rij de puntenkosten (dik), rechts ervan het minimumlevel van die rij.
        for (int r = 0; r < rijen(); r++) {
            // Row cost defaults to 1 for row 0, 3 for row 3 and 2 otherwise, then takes the kosten
            // of the last node in the row; the minimum level is the highest of the row.
            int kost = r == 0 ? 1 : r == 3 ? 3 : 2, minLv = 0;
            for (BoomKnoop b : k.boom()) if (b.rij() == r) {
                kost = b.kosten();
                minLv = Math.max(minLv, Boom.MIN_LEVEL.getOrDefault(b.id(), 0));
            }
            g.text(font, Component.literal(String.valueOf(kost)).withStyle(ChatFormatting.BOLD),
                    gx - 12, gy + r * DY + 9, 0x90FFC2E8, false);
            if (minLv > 0) g.text(font,
                    Component.translatable("vadsrijk.klassen.scherm.rij_lv", minLv),
                    gx + 3 * DX + KNOOP + 7, gy + r * DY + 9,
                    level >= minLv ? 0x90FFC2E8 : 0xFFFF9A9A, false);
        }
        for (BoomKnoop b : k.boom()) {
            if (b.rij() < 0) continue;
            int x = gx + b.kolom() * DX, y = gy + b.rij() * DY;
            // Nodes wholly above or below the viewport are skipped, with a few pixels of slack for
            // the border and check mark.
            if (y + KNOOP + 2 < in.vy0() || y - 4 >= in.vy1()) continue;   // buiten beeld: niet tekenen
            String nee = Boom.waaromNiet(k, heeft, level, b.id());
            boolean al = heeft.contains(b.id());
            boolean kan = nee == null, uit = "uitgesloten".equals(nee);
            boolean hover = inKijk && mx >= x && mx < x + KNOOP && my >= y && my < y + KNOOP;
            boolean sel = b.id().equals(gekozen);
            // Het vakje is groter dan het icoon, zodat de kleur rondom goed zichtbaar is.
            int rand = al ? GOUD : sel ? 0xFFFFFFFF
                    : kan ? ((System.currentTimeMillis() / 400) % 2 == 0 ? 0xFFFFFFFF : LICHT) : 0xFF6A4A5A;
            int vul = al ? ROZE : kan ? 0xFF9A3C7A : uit ? 0xFF22121C : 0xFF3A2433;
            g.fill(x - 2, y - 2, x + KNOOP + 2, y + KNOOP + 2, rand);
            g.fill(x - 1, y - 1, x + KNOOP + 1, y + KNOOP + 1, DIEP);
            // Hover brightens the fill by OR-ing 0x20 into each colour channel.
            g.fill(x, y, x + KNOOP, y + KNOOP, hover ? vul | 0x202020 : vul);
            g.item(icoon(b.id()), x + 5, y + 5);
            if (!al && !kan) g.fill(x, y, x + KNOOP, y + KNOOP, 0x90200A18); // nog niet
            if (uit) {                                   // uitgesloten: rood kruis
                // Two 1-pixel diagonals from 2 to KNOOP-3 draw the cross.
                for (int i = 2; i < KNOOP - 2; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFFF5A5A);
                    g.fill(x + KNOOP - 1 - i, y + i, x + KNOOP - i, y + i + 1, 0xFFFF5A5A);
                }
            }
            if (al) g.text(font, "\u2714", x + KNOOP - 6, y - 4, GOUD, true);  // afvinkje: geleerd
            // A hovered node's tooltip replaces any tooltip found before it.
            if (hover) tip = knoopTip(b, nee, al, sel);
        }
        // Staan de advancements niet in de rechterkolom, dan in het boomvenster,
        // meescrollend met de boom.
        if (!badgesRechts) {
            g.text(font, Component.translatable("vadsrijk.klassen.scherm.adv.kop").withStyle(ChatFormatting.BOLD),
                    in.badgeX(0), in.vy0() + in.badgeKopY() - sc + 1, LICHT, false);
            for (int s = 1; s <= 3; s++) {
                List<Component> bt = badge(g, k, s, in.badgeX(s - 1),
                        in.vy0() + in.badgeY(s - 1) - sc, 90, mx, my, inKijk);
                // Only the hovered badge returns a list, so the last non-null one wins.
                tip = bt != null ? bt : tip;
            }
        }
        g.disableScissor();

        // Scrollbalk (alleen als er te scrollen valt).
        if (in.maxScroll() > 0) {
            int x0 = in.vx0(), sx1 = in.vx1() - 6;
            int kleur = 0x401A34;
            // Vervaging aan de randen waar nog meer inhoud zit.
            if (sc > 0) g.fillGradient(x0, in.vy0(), sx1, in.vy0() + 8, 0xF0000000 | kleur, kleur);
            if (sc < in.maxScroll()) g.fillGradient(x0, in.vy1() - 8, sx1, in.vy1(), kleur, 0xF0000000 | kleur);
            int hoog = in.kijkH();
            // The thumb's length matches the visible share of the content, at least 14 pixels: a
            // 150 view over 300 of content gives 75.
            int duim = Math.max(14, hoog * hoog / in.inhoudH());
            // The thumb moves over the track in proportion to sc / maxScroll; this branch only
            // runs when maxScroll is above zero, so the division is defined.
            int dy0 = in.vy0() + (hoog - duim) * sc / in.maxScroll();
            g.fill(in.vx1() - 5, in.vy0(), in.vx1() - 2, in.vy1(), 0x40FFC2E8);
            g.fill(in.vx1() - 5, dy0, in.vx1() - 2, dy0 + duim,
                    balkSleep || mx >= in.vx1() - 7 && mx < in.vx1() && inKijk ? 0xFFFFFFFF : ROZE);
        }

        // Rechts: de vaardigheden met geel kopje, toetsvakjes en icoontjes; daaronder de tempel-hint.
        int stap = t.getIntOr("adv_" + k.id(), 0);
        int rx = in.rx(), rw = in.rw();
        if (!balie()) {
            g.text(font, Component.translatable("vadsrijk.klassen.scherm.skills").withStyle(ChatFormatting.BOLD),
                    rx, top + 38, GOUD, false);
            // Up to four class skills take key slots 0 to 3, and the extra knuffelsprong entry
            // always takes slot 4.
            String[] toets = {"R", "V", "G", "Z", "C"};
            int y = top + 50, ss = skillStap();
            List<Vaardigheid> vs = k.vaardigheden();
            List<String> ids = new ArrayList<>(), namen = new ArrayList<>();
            for (int i = 0; i < vs.size() && i < 4; i++) { ids.add(vs.get(i).id()); namen.add(vs.get(i).naamKey()); }
            ids.add("knuffelsprong"); namen.add("vadsrijk.kern.skill.knuffelsprong");
            for (int i = 0; i < ids.size(); i++) {
                // With two skills the list has three entries: indices 0 and 1 keep their slot,
                // index 2 gets slot 4.
                int slot = i < ids.size() - 1 ? i : 4;
                boolean hover = mx >= rx && mx < rx + rw && my >= y - 1 && my < y + ss - 2;
                if (hover) g.fill(rx - 2, y - 1, rx + rw, y + ss - 2, 0x40FFC2E8);   // rij licht op
                // The key box is gold for slot 3, blue for slot 4 and pink otherwise.
                g.fill(rx, y + 1, rx + 12, y + 15, slot == 3 ? GOUD : slot == 4 ? 0xFF8FD4FF : ROZE);
                g.centeredText(font, toets[slot], rx + 6, y + 4, DIEP);
                Identifier ic = RijkHud.skillIcoon(ids.get(i));
                if (ic != null) RijkHud.tekenIcoon(g, ic, rx + 14, y, 16);
                g.text(font, Component.translatable(namen.get(i)), rx + 34, y + 4, 0xFFFFFFFF, false);
                if (hover) tip = SkillInfo.tip(ids.get(i), slot, font, heeft::contains);
                y += ss;
            }
            // Zoveel regels van het tempel-zinnetje als er passen (vastgesteld in init).
            int yy = y + 4;
            int n = 0;
            for (FormattedCharSequence l : font.split(Component.translatable("vadsrijk.klassen.scherm.ordetempel"), rw)) {
                if (n++ >= hintRegels) break;                // knop eronder: liever afgekapt dan erop
                g.text(font, l, rx, yy, GRIJS, false);
                yy += 9;
            }
            if (badgesRechts) {
                // De drie advancements in een rij onder de vaardigheden.
                int by = top + badgesRechtsY, bw = (rw - 8) / 3;
                g.text(font, Component.translatable("vadsrijk.klassen.scherm.adv.kop").withStyle(ChatFormatting.BOLD),
                        rx, by - 10, LICHT, false);
                for (int s = 1; s <= 3; s++) {
                    List<Component> bt = badge(g, k, s, rx + (s - 1) * (bw + 4), by, bw, mx, my, true);
                    tip = bt != null ? bt : tip;
                }
            }
        } else {
            Balie bl = balieIndeling();
            g.text(font, Component.translatable("vadsrijk.klassen.scherm.balie").withStyle(ChatFormatting.BOLD), rx, top + 38, GOUD, false);
            int y = top + bl.rijY();
            for (Klasse x : Klassen.alle()) {
                // The active class's row is highlighted; with no "actief" key the class being
                // shown counts as active.
                boolean nu = x.id().equals(t.getStringOr("actief", k.id()));
                g.fill(rx, y, rx + rw, y + bl.rijH(), nu ? 0x70FF7AC8 : 0x40FFFFFF);
                g.text(font, Component.translatable(t.getStringOr("titel_" + x.id(), x.naamKey())), rx + 4, y + 2, nu ? 0xFFFFFFFF : LICHT, false);
                g.text(font, Component.translatable("vadsrijk.klassen.scherm.nv", t.getIntOr("lv_" + x.id(), 1)), rx + 4, y + bl.rijH() - 10, GOUD, false);
                y += bl.rijStap();
            }
            // Uitleg bij respec en advancement.
            long respec = t.getLongOr("respec", 0L);
            if (bl.respecTekstY() >= 0) g.text(font,
                    Component.translatable(respec > 0 ? "vadsrijk.klassen.scherm.respec.uitleg_wacht"
                            : "vadsrijk.klassen.scherm.respec.uitleg"),
                    rx, top + bl.respecTekstY(), GRIJS, false);
            if (bl.advTekstY() >= 0) {
                // Ready text when the server allows an advancement, a finished text after three
                // steps, otherwise the level the next step needs.
                Component a = t.getBooleanOr("kanAdv", false) ? Component.translatable("vadsrijk.klassen.scherm.adv.klaar")
                        : stap >= 3 ? Component.translatable("vadsrijk.klassen.scherm.adv.alles")
                        : Component.translatable("vadsrijk.klassen.scherm.adv.nog", Advancement.nodigLevel(stap));
                int yy = top + bl.advTekstY();
                for (FormattedCharSequence l : font.split(a, rw)) {
                    // Wrapped lines stop before they would run past the bottom of the panel.
                    if (yy + 9 > top + H - 2) break;          // niet onder het paneel uit
                    g.text(font, l, rx, yy, LICHT, false);
                    yy += 9;
                }
            }
        }

        // The widgets are drawn after the custom content, and the tooltip is set last so it sits
        // above everything.
        super.extractRenderState(g, mx, my, pt);
        if (tip != null) g.setComponentTooltipForNextFrame(font, tip, mx, my);
    }

    /** Eén advancement-badge: ster, daarnaast titel en level. Tekent zichzelf en geeft
     *  zijn tooltip terug (null = muis er niet op). */
    @Nullable
    private List<Component> badge(GuiGraphicsExtractor g, Klasse k, int s, int bx, int by, int bw,
                                  int mx, int my, boolean raakbaar) {
        // A badge is open once the class's advancement count has reached its index s.
        boolean open = t.getIntOr("adv_" + k.id(), 0) >= s;
        int bh = 22;
        g.fill(bx, by, bx + bw, by + bh, open ? 0xFFB8436F : 0xFF3A2433);
        g.outline(bx, by, bw, bh, open ? GOUD : 0xFF6A4A5A);
        g.item(new ItemStack(open ? Items.NETHER_STAR : Items.GRAY_DYE), bx + 3, by + 3);
        Component titel = Component.translatable(t.getStringOr("adv_titel_" + s,
                "vadsrijk.klassen.titel." + k.id() + "." + s));
        // The title shrinks to fit bw minus 24 pixels, at most 0.75: bw 90 and a title 120 wide
        // give 66 / 120 = 0.55; Math.max(1, …) avoids dividing by zero for empty text.
        float ts = Math.min(0.75f, (bw - 24f) / Math.max(1, font.width(titel)));
        g.pose().pushMatrix();
        g.pose().translate(bx + 22, by + 4);
        // The nested push undoes the title scale, so the level line always uses a fixed 0.75.
        g.pose().pushMatrix();
        g.pose().scale(ts, ts);
        g.text(font, titel, 0, 0, open ? 0xFFFFFFFF : GRIJS, false);
        g.pose().popMatrix();
        g.pose().scale(0.75f, 0.75f);
        g.text(font, Component.translatable("vadsrijk.klassen.scherm.adv.lv", Advancement.levelVan(s)),
                0, 11, open ? GOUD : GRIJS, false);
        g.pose().popMatrix();
        // raakbaar is false for badges inside the tree when the mouse is outside the viewport, so
        // clipped badges give no tooltip.
        if (raakbaar && mx >= bx && mx < bx + bw && my >= by && my < by + bh) {
            List<Component> tip = new ArrayList<>();
            tip.add(titel.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            tip.addAll(regels(t.getStringOr("adv_uitleg_" + s,
                    "vadsrijk.klassen.adv.uitleg.geen." + s), ChatFormatting.WHITE));
            tip.add(Component.translatable(open ? "vadsrijk.klassen.scherm.adv.open"
                            : "vadsrijk.klassen.scherm.adv.dicht", Advancement.levelVan(s))
                    .withStyle(open ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            return tip;
        }
        return null;
    }

    /** Teken de vier takkoppen boven de boomkolommen en geef hun tooltip. */
    @Nullable
    private List<Component> takken(GuiGraphicsExtractor g, Klasse k, int gx, int sc, int mx, int my) {
        // Column 0 shows the class's first spec and column 2 its second if there is one; column 1
        // is the trunk and the rest use the side-branch key.
        List<Spec> specs = Spec.vanKlasse(k.id());
        String mijn = t.getStringOr("spec", "");
        int kopY = top + 34;                                 // net onder de koprij
        // The tint reaches the scrolled bottom of the tree but never below the viewport; the
        // Math.max below keeps the fill from turning upside down when the tree is scrolled far
        // down.
        int onder = Math.min(in.vy1(), in.vy0() + in.boomOnder() - sc);
        List<Component> tip = null;
        for (int kol = 0; kol < 4; kol++) {
            Spec sp = kol == 0 && !specs.isEmpty() ? specs.get(0)
                    : kol == 2 && specs.size() > 1 ? specs.get(1) : null;
            // A spec colour is stored as RGB, so full alpha is added; the trunk is light and the
            // other columns blue.
            int kleur = sp != null ? 0xFF000000 | sp.kleur : kol == 1 ? LICHT : 0xFF8FD4FF;
            boolean dicht = sp != null && !sp.id.equals(mijn);   // een andere spec dan de jouwe
            int x0 = gx + kol * DX - 6, x1 = x0 + KNOOP + 12;
            g.fill(x0, kopY, x1, Math.max(in.vy0(), onder),
                    (dicht ? 0x10000000 : 0x26000000) | (kleur & 0xFFFFFF));   // heel voorzichtig getint
            g.fill(x0, kopY, x1, kopY + 1, (kleur & 0xFFFFFF) | 0xA0000000);
            String sleutel = kol == 1 ? "stam" : "zij." + k.id();
            Component kop = sp != null ? Component.translatable(sp.naamKey())
                    : Component.translatable("vadsrijk.klassen.tak." + sleutel);
            g.pose().pushMatrix();
            g.pose().translate(x0 + (x1 - x0) / 2f, kopY + 3);
            g.pose().scale(0.6f, 0.6f);
            g.centeredText(font, dicht ? Component.literal("× ").append(kop) : kop, 0, 0,
                    dicht ? GRIJS : kleur);
            g.pose().popMatrix();
            // Only the 10-pixel header band gives the branch tooltip.
            if (mx >= x0 && mx < x1 && my >= kopY && my < kopY + 10) {
                tip = new ArrayList<>();
                tip.add(kop.copy().withStyle(ChatFormatting.BOLD));
                tip.addAll(regels(sp != null ? "vadsrijk.klassen.spec." + sp.id + ".kort"
                        : "vadsrijk.klassen.tak." + sleutel + ".uitleg", ChatFormatting.WHITE));
                // The extra red line differs between having no spec yet and having a different
                // one.
                if (dicht) tip.add(Component.translatable(mijn.isEmpty()
                        ? "vadsrijk.klassen.tak.dicht_nog" : "vadsrijk.klassen.tak.dicht_ander")
                        .withStyle(ChatFormatting.RED));
            }
        }
        return tip;
    }

    /** Gebroken verbindingslijn (haaks→haaks) van de ouder naar het kind: het dwarse
     *  stuk zit halverwege. */
    private static void lijn(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int kleur) {
        // Vertical from the parent, across at the midpoint, vertical into the child: y0 100 and y1
        // 140 put the cross piece at 120.
        int midY = (y0 + y1) / 2;
        g.fill(x0 - 1, y0 + 2, x0 + 1, midY + 1, kleur);               // omlaag uit de ouder
        g.fill(Math.min(x0, x1) - 1, midY - 1, Math.max(x0, x1) + 1, midY + 1, kleur); // dwars
        g.fill(x1 - 1, midY - 1, x1 + 1, y1 - 2, kleur);               // omlaag naar het kind
    }

    private static ItemStack icoon(String id) {
        String s = Bomen.ICOON.get(id);
        // Ids with no icon entry show pink dye.
        Item it = s == null ? null : BuiltInRegistries.ITEM.getValue(Identifier.parse(s));
        return new ItemStack(it == null ? Items.PINK_DYE : it);
    }

    /** De tooltip van een knoop: naam, kosten, verbeteringen, uitleg en status. */
    private List<Component> knoopTip(BoomKnoop b, @Nullable String nee, boolean al, boolean sel) {
        List<Component> l = new ArrayList<>();
        l.add(Component.translatable(b.naamKey()).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        l.add(Component.translatable("vadsrijk.klassen.scherm.kost", b.kosten()).withStyle(ChatFormatting.GOLD));
        // Wat deze knoop verbetert, daarna zijn vaste bonussen.
        l.addAll(SkillInfo.verbetert(b));
        // Each fixed bonus shows as a whole number with a plus sign, a percent sign for percent
        // stats; Locale.ROOT keeps the output the same in every locale, so 7.0 becomes "+7%".
        if (b.bonus() != null) b.bonus().alles().forEach((st, waarde) -> l.add(
                Component.literal(st.procent ? String.format(Locale.ROOT, "+%.0f%% ", waarde)
                        : String.format(Locale.ROOT, "+%.0f ", waarde))
                        .withStyle(ChatFormatting.GREEN)
                        .append(Component.translatable(st.key()).withStyle(ChatFormatting.GRAY))));
        // The explanation key is the name key plus ".uitleg", wrapped into white lines.
        l.addAll(regels(b.naamKey() + ".uitleg", ChatFormatting.WHITE));
        // Status: geleerd / klaar om te kopen (nogmaals klikken = kopen) / wat er mist.
        if (al) {
            l.add(Component.translatable("vadsrijk.klassen.scherm.geleerd").withStyle(ChatFormatting.GREEN));
        } else if (nee == null) {
            // A buyable node tells whether the next click selects it or confirms the purchase,
            // going by sel.
            l.add(Component.translatable(sel ? "vadsrijk.klassen.scherm.bevestig"
                    : "vadsrijk.klassen.scherm.klik").withStyle(ChatFormatting.YELLOW));
        } else {
            // The reason string picks a generic message key; level, vereist and uitgesloten are
            // replaced by texts with details.
            MutableComponent w = Component.translatable("vadsrijk.klassen.boom.nee." + nee);
            if (nee.equals("level")) w = Component.translatable("vadsrijk.klassen.scherm.pas_op",
                    Boom.MIN_LEVEL.getOrDefault(b.id(), 0));
            else if (nee.equals("vereist")) {
                // De vereiste knopen bij naam, alternatieven gescheiden door " / ".
                List<Component> namen = new ArrayList<>();
                // Every alternative of every requirement is listed in one flat row, joined with "
                // / ".
                for (String v : b.vereist()) for (String alt : v.split("\\|"))
                    namen.add(Component.translatable("vadsrijk.klassen.knoop." + alt));
                w = Component.translatable("vadsrijk.klassen.scherm.eerst",
                        Component.literal(String.join(" / ", namen.stream().map(Component::getString).toList())));
            }
            else if (nee.equals("uitgesloten")) w = Component.translatable("vadsrijk.klassen.scherm.uitgesloten",
                    Component.literal(String.join(" / ", Bomen.uitgesloten(b.id()).stream()
                            .map(x -> Component.translatable("vadsrijk.klassen.knoop." + x).getString()).toList())));
            l.add(w.withStyle(ChatFormatting.RED));
        }
        return l;
    }

    /** Eén vertaalsleutel als tooltip-regels, afgebroken op 200 pixels breed. */
    private List<Component> regels(String key, ChatFormatting kleur) {
        List<Component> l = new ArrayList<>();
        // The key is turned into a plain string, so any styling in the translation is dropped and
        // each wrapped line gets the given colour.
        String tekst = Component.translatable(key).getString();
        for (FormattedText r : font.getSplitter().splitLines(tekst, 200, Style.EMPTY))
            l.add(Component.literal(r.getString()).withStyle(kleur));
        return l;
    }

    /**
     * Hit test against the scrolled node squares, using the same clamped scroll as rendering;
     * returns null outside the viewport or over empty space.
     */
    @Nullable
    private BoomKnoop knoopOp(double mx, double my) {
        if (!in.inKijk(mx, my)) return null;
        int sc = in.klem(scroll);
        for (BoomKnoop b : klasse().boom()) {
            if (b.rij() < 0) continue;
            int x = in.knoopX(b.kolom()), y = in.vy0() + in.knoopY(b.rij()) - sc;
            if (mx >= x && mx < x + KNOOP && my >= y && my < y + KNOOP) return b;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The shared menu frame gets first go at a left click, so its controls take priority over
        // the tree.
        if (event.button() == 0 && kader != null && VadsrijkMenu.klik(font, event.x(), event.y(),
                kader.left(), kader.top(), kader.w(),
                font.width(title.copy().withStyle(ChatFormatting.BOLD)), "skillboom")) return true;
        if (event.button() == 0 && in != null && in.inKijk(event.x(), event.y())) {
            // Op de scrollbalk sleept de balk, elders sleept de boom zelf; een druk
            // zonder slepen op een knoop telt bij het loslaten als klik.
            balkSleep = in.maxScroll() > 0 && event.x() >= in.vx1() - 7;
            druk = !balkSleep;
            sleep = 0;
            BoomKnoop b = druk ? knoopOp(event.x(), event.y()) : null;
            drukKnoop = b == null ? null : b.id();
            // The press is consumed here, so widgets never see presses inside the viewport.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (druk) {
            sleep += Math.abs(dx) + Math.abs(dy);
            // Dragging the tree moves the content with the mouse: dragging down lowers scroll.
            scroll = Math.max(0, Math.min(in.maxScroll(), scroll - dy));
            return true;
        }
        if (balkSleep) {
            // The bar drag is scaled by content over view height so the thumb follows the mouse:
            // 300 over 150 makes each mouse pixel scroll two.
            scroll = Math.max(0, Math.min(in.maxScroll(), scroll + dy * in.inhoudH() / Math.max(1, in.kijkH())));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (balkSleep) { balkSleep = false; scroll = in.klem(scroll); return true; }
        if (druk) {
            druk = false;
            scroll = in.klem(scroll);
            // A release counts as a click only if the mouse moved less than 4 pixels in total and
            // is over the same node the press began on.
            BoomKnoop b = sleep < 4 ? knoopOp(event.x(), event.y()) : null;
            if (b != null && b.id().equals(drukKnoop)) klikKnoop(b);
            drukKnoop = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    private void klikKnoop(BoomKnoop b) {
        // Clicks on nodes that cannot be bought are ignored silently; the first click on a buyable
        // node selects it, a second on the same node sends the purchase and clears the selection.
        if (Boom.waaromNiet(klasse(), knopen(), t.getIntOr("level", 1), b.id()) == null) {
            if (b.id().equals(gekozen)) { stuur("koop", b.id()); gekozen = null; }
            else gekozen = b.id();                   // eerste klik kiest, tweede koopt
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Alleen boven de boom scrollt het wiel; de informatie rechts blijft stil.
        if (in != null && in.maxScroll() > 0 && mx >= left && mx < left + 220 && my >= top && my < top + H) {
            scroll = in.klem(in.klem(scroll) - dy * DY);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Before init has set kader the scale is 1.
     */
    @Override
    public float menuSchaal() { return kader == null ? 1f : kader.schaal(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Menu key handling comes first, so its shortcuts override the screen's default keys.
        if (VadsrijkMenu.toetsInMenu(this, event, "skillboom")) return true;
        return super.keyPressed(event);
    }
}
