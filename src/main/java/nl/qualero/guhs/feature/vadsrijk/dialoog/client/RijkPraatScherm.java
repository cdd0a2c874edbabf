/*
 * Runs a dialogue screen on top of PraatScherm: page data from NBT is turned into a measured
 * layout, the text is revealed character by character over time, and the screen shows option
 * buttons and a log of spoken pages. init runs on every widget rebuild. It compares the shown
 * data, page and goal flag with remembered values, so voice playback, typing restart and logging
 * happen only when one of them changed, while layout and buttons are rebuilt every time. The
 * navigation paths (verder, terug, naarEinde and the key and mouse handlers) change pagina,
 * doelOpen, logOpen or instOpen and then call rebuildWidgets, which runs init again. tick advances
 * the typing, plays a blip for each new word and keeps the typed line in view; the draw methods
 * read the fields that layout() fills. The static LOG deque belongs to the class, not to one
 * screen, so its entries outlive a single screen instance.
 */
package nl.qualero.guhs.feature.vadsrijk.dialoog.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.feature.knuffeldal.client.PraatScherm;
import nl.qualero.guhs.feature.vadsrijk.dialoog.Emotie;
import nl.qualero.guhs.feature.vadsrijk.geluid.client.StemSpeler;
import nl.qualero.guhs.taal.Tekst;

/**
 * Rijk-dialogen: eigen scherm met namen en labels in hun factiekleur, woord-voor-woord
 * typen (snelheid en stemmen instelbaar), emoties, een doelregel en een scrollbare
 * dialooglog waarin het gesprokene terug te lezen is.
 */
public class RijkPraatScherm extends PraatScherm {

    /** Factiekleuren voor de rand, het naamvlak en de portretlijst. */
    static final java.util.Map<String, Integer> KLEUR =
            java.util.Map.ofEntries(
                    java.util.Map.entry("z1", 0xFFFFB6D8),
                    java.util.Map.entry("z2", 0xFF9ED8FF),
                    java.util.Map.entry("z3", 0xFFFFC85A),
                    java.util.Map.entry("z4", 0xFFFF9F6B),
                    java.util.Map.entry("z5", 0xFFFFE89A),
                    java.util.Map.entry("orde", 0xFFB49CFF),
                    java.util.Map.entry("mika", 0xFFB8B8C4),
                    java.util.Map.entry("draak", 0xFFFF7A9A),
                    java.util.Map.entry("speler", 0xFF8EF0C0),
                    java.util.Map.entry("verteller", 0xFFE8D5A8),
                    java.util.Map.entry("wezen", 0xFFC8E6A0));

    /**
     * MAX_W caps the panel width, KOP is the header height above the text box, REGEL the pixel
     * height of one text line, and KNOP the vertical step between option rows; buttons themselves
     * are drawn 20 or KNOP - 2 high.
     */
    private static final int MAX_W = 330, KOP = 21, REGEL = 10, KNOP = 22;
    /**
     * PANEEL fills the panel behind everything; TEKST is the body text colour and also outlines
     * the current page dot.
     */
    private static final int PANEEL = 0xF0301A26, TEKST = 0xFF3A1C30;
    /** Eén regel in de dialooglog: naam, tekst en factiekleur. */
    record LogRegel(net.minecraft.network.chat.Component naam, net.minecraft.network.chat.Component tekst, int kleur) {}

    /**
     * Shared by every instance of the screen; log() appends at the end and drops from the front,
     * so the oldest entries go first.
     */
    static final java.util.ArrayDeque<LogRegel> LOG = new java.util.ArrayDeque<>();

    /**
     * With 80 entries, adding an 81st removes the oldest, so the deque never holds more than this
     * many.
     */
    static final int LOG_MAX = 80;

    /** Portretten die in de plaats van een spreker staan, per spreker-id. Alleen de debugregel leest deze map; niets vult hem. */
    static final java.util.Map<Integer, LivingEntity> STAND_INS = new java.util.HashMap<>();

    /**
     * All of these are filled by layout(): panel size and top-left (sw, sh, sx, sy), portrait size
     * (pic), text box (bx, by, bw, bh), first option row (optY), option row count (rijen), bottom
     * button row (onderY) and goal line (stripY).
     */
    private int sw, sh, sx, sy, pic, bx, by, bw, bh, optY, rijen, onderY, stripY;
    /**
     * kolommen is set when the options do not fit in one column; verteller and speler decide which
     * side the portrait sits on, or whether there is one at all.
     */
    private boolean kolommen, verteller, speler;

    /**
     * Number of text lines that fit in the box, never less than 1, so scrolling arithmetic never
     * divides the page into zero-line steps.
     */
    private int zichtRegels;
    /**
     * Data tag the screen was last set up for, compared by reference in init: a fresh tag counts
     * as a new dialogue even if its contents are equal.
     */
    @Nullable
    private CompoundTag getoondData;
    /**
     * Page index and goal flag that were last set up; init compares them with pagina and doelOpen
     * to tell a real page change from a rebuild or resize.
     */
    private int getoondPagina = -2;
    private boolean getoondDoel, doelOpen;
    @Nullable
    private CompoundTag doelPagina;
    /**
     * Keys of pages already written to the log in this dialogue, "3" for page 3 and "3?" for the
     * goal page; cleared when new data arrives.
     */
    private final java.util.Set<String> gelogd = new java.util.HashSet<>();
    /**
     * Wrapped lines of the current page, the code point count per line, all code points flattened
     * in order, and their total; an index into tekens equals the number of characters typed so
     * far.
     */
    private java.util.List<net.minecraft.util.FormattedCharSequence> regels = java.util.List.of();
    private int[] lengtes = new int[0];
    private int[] tekens = new int[0];
    private int totaal;
    /**
     * Wall-clock start of the current page; typing progress and the emotion hop animations are
     * measured from it.
     */
    private long start;
    /**
     * How many characters tick has already checked for word starts, so each character triggers at
     * most one check.
     */
    private int gemeld;
    /**
     * Time of the last blip, used to allow at most one blip per 70 ms.
     */
    private long laatsteBlip;
    private boolean typen;
    /**
     * Index of the first visible wrapped line of the page text.
     */
    private int scroll;
    private Emotie emotie = Emotie.NEUTRAAL;
    private String stem = "guh";
    private float toon = 1.3f;
    private int kleur = 0xFFFFB6D8;
    /**
     * The header buttons clear the other flag when they open one, so the log and the settings are
     * not shown together.
     */
    private boolean logOpen, instOpen;

    /**
     * Lines scrolled back from the end of the log; 0 shows the newest lines, and tekenLog clamps
     * the upper end.
     */
    private int logScroll;

    public RijkPraatScherm(int npcId, CompoundTag data) {
        super(npcId, data);
    }

    /**
     * Accepts new data only when it carries Rijk set to true; a tag without the flag counts as
     * false.
     */
    @Override
    public boolean past(CompoundTag newData) {
        return newData.getBooleanOr("Rijk", false);
    }

    /**
     * While the goal page is open, the synthetic goal page replaces the current page for every
     * caller of nu(): name, text, voice, colour and layout.
     */
    @Override
    protected CompoundTag nu() {
        return doelOpen && doelPagina != null ? doelPagina : super.nu();
    }

    /** Knoppen verschijnen pas op de laatste pagina, of bij de doelpagina. */
    private boolean opties() {
        return laatstePagina() || doelOpen;
    }

    @Override
    protected void init() {
        // Identity check: only a new data object resets the goal page, the logged-page set and the
        // log view.
        boolean nieuw = getoondData != data;
        if (nieuw) {
            getoondData = data;
            doelOpen = false;
            // Rebuilt from the new data; it stays null when the data has no Doel compound.
            doelPagina = maakDoelPagina();
            gelogd.clear();
            logOpen = false;
        }
        // Any of new data, another page or a toggled goal page means the visible page changed.
        boolean andere = nieuw || getoondPagina != pagina || getoondDoel != doelOpen;
        if (andere) {
            getoondPagina = pagina;
            getoondDoel = doelOpen;
            // kenmerken must run before the voice call and before log(), because both read the
            // stem, emotion and colour it sets.
            kenmerken();
            var pg = nu();
            // The faction falls back to z1 when the page has none, matching the colour default in
            // kenmerken.
            StemSpeler.pagina(npcId, nieuw, stem, pg.getStringOr("Factie", "z1"), emotie.id(), tekst(pg).getString());
        }
        // Runs on every init, including a window resize, because it reads the current width and
        // height.
        layout();
        if (andere) {
            // Timers reset only on a real page change, so a resize or button rebuild does not
            // restart typing.
            start = Util.getMillis();
            gemeld = 0;
            scroll = 0;
            // Snelheid 0: de tekst staat meteen helemaal in beeld.
            typen = DialoogConfig.snelheid() > 0 && totaal > 0;
            // Logged after kenmerken so the entry gets this page's faction colour; gelogd keeps a
            // revisited page from being added twice.
            log();
        }
        // rebuildWidgets clears all widgets, so the buttons are added again on every init.
        knoppen();
    }

    /**
     * Reads voice, pitch, faction colour and emotion from the current page; an unknown faction
     * gets the default colour, and a missing or unknown Emotie makes Emotie.raad guess from the
     * plain page text.
     */
    private void kenmerken() {
        var pg = nu();
        stem = pg.getStringOr("Stem", "guh");
        toon = pg.getFloatOr("Toon", 1.3f);
        kleur = KLEUR.getOrDefault(pg.getStringOr("Factie", "z1"), 0xFFFFB6D8);
        var e = Emotie.van(pg.getStringOr("Emotie", ""));
        emotie = e != null ? e : Emotie.raad(tekst(pg).getString());
    }

    private void layout() {
        var pg = nu();
        speler = pg.getBooleanOr("Speler", false);
        // The narrator case is derived from the portrait: a page that is not the player's and has
        // no portrait entity is laid out without one.
        verteller = !speler && portret() == null;

        // Maten uit de inhoud: de langste pagina bepaalt de hoogte van het tekstvak.
        sw = Math.min(MAX_W, width - 8);
        // Kleiner portret op een laag scherm.
        pic = height < 240 ? 54 : 70;
        // Width of the text column beside a portrait, used for measuring every page; for example
        // sw 330 and pic 70 give 330 - 16 - 70 - 8 = 236, wrapped at 226. Narrator pages are
        // wider, so this gives an upper bound on their line count.
        int smal = sw - 16 - pic - 8;
        int nodig = 0;
        // The tallest page, the goal page included, sets the box height, so the box does not jump
        // between pages; with no Paginas list the data itself is the only page.
        var paginas = data.getListOrEmpty("Paginas");
        if (paginas.isEmpty()) nodig = font.split(tekstVan(data), smal - 10).size();
        for (var t : paginas) nodig = Math.max(nodig, font.split(tekstVan((CompoundTag) t), smal - 10).size());
        if (doelPagina != null) nodig = Math.max(nodig, font.split(tekstVan(doelPagina), smal - 10).size());
        // Options plus one for the goal button when a goal page exists.
        int n = data.getListOrEmpty("Opties").size() + (doelPagina != null ? 1 : 0);
        // 13 px are reserved for the goal line only when there is a goal.
        int strip = doelPagina != null ? 13 : 0;
        // Never shorter than the portrait; for example 5 lines give 5 * 10 + 18 = 68, raised to
        // 70.
        int bhWens = Math.max(pic, nodig * REGEL + 18);
        // Zo hoog als de tekst vraagt; past het niet op het scherm, dan de opties in twee kolommen.
        kolommen = false;
        rijen = Math.max(1, n);
        // Space below the text box: margins, goal line, option rows, a 2 px gap and the bottom
        // button row; for example 3 options with a goal give 6 + 13 + 66 + 2 + 22 + 6 = 115.
        int rest = 6 + strip + rijen * KNOP + 2 + KNOP + 6;
        // Two columns are tried only with more than two options; 5 options then need (5 + 1) / 2 =
        // 3 rows.
        if (KOP + bhWens + rest > height - 4 && n > 2) {
            kolommen = true;
            rijen = (n + 1) / 2;
            rest = 6 + strip + rijen * KNOP + 2 + KNOP + 6;
        }
        // The box shrinks to whatever height is left, floored at 40 unless the text wants less;
        // for example a 200 px screen with rest 115 leaves 200 - 4 - 21 - 115 = 60.
        bh = Math.min(bhWens, Math.max(40, height - 4 - KOP - rest));
        // The portrait must fit inside the box, but never goes below 36 px.
        if (bh < pic) pic = Math.max(36, bh);
        sh = KOP + bh + rest;
        sx = (width - sw) / 2;
        // Centred vertically, but at least 2 px from the top when the panel is taller than the
        // screen.
        sy = Math.max(2, (height - sh) / 2);

        by = sy + KOP;
        // De verteller heeft geen portret: tekst over de hele breedte.
        if (verteller) {
            // Narrator: no portrait, so the text box spans the full inner width.
            bx = sx + 8;
            bw = sw - 16;
        } else if (speler) {
            // Player: the portrait goes on the right, so the text keeps the left edge.
            bx = sx + 8;
            bw = sw - 16 - pic - 8;
        } else {
            // Other speakers: portrait on the left, text starts after it.
            bx = sx + 8 + pic + 8;
            bw = sw - 16 - pic - 8;
        }
        stripY = by + bh + 5;
        optY = stripY + strip;
        onderY = sy + sh - KNOP - 4;
        // For example bh 70 gives (70 - 18) / 10 = 5 visible lines.
        zichtRegels = Math.max(1, (bh - 18) / REGEL);

        // Regels en tekens van deze pagina, voor het typen.
        regels = font.split(tekstVan(pg), bw - 10);
        lengtes = new int[regels.size()];
        // Each wrapped line is walked through accept to collect its code points; the difference in
        // list size is that line's length.
        java.util.List<Integer> l = new java.util.ArrayList<>();
        for (int i = 0; i < regels.size(); i++) {
            int voor = l.size();
            regels.get(i).accept((pos, style, cp) -> {
                l.add(cp);
                return true;
            });
            lengtes[i] = l.size() - voor;
        }
        tekens = l.stream().mapToInt(i -> i).toArray();
        totaal = tekens.length;
    }

    /** Tekst van een pagina, in cursief als de verteller spreekt. */
    private Component tekstVan(CompoundTag pg) {
        var t = tekst(pg);
        boolean v = pg.getStringOr("Stem", "").equals("verteller") && !pg.getBooleanOr("Speler", false);
        return v ? net.minecraft.network.chat.Component.empty().append(t).withStyle(net.minecraft.ChatFormatting.ITALIC) : t;
    }

    private void knoppen() {
        // Dialooglog en instellingen, rechts in de kop.
        addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("≡"),
                        b -> { logOpen = !logOpen; instOpen = false; logScroll = 0; rebuildWidgets(); })
                .bounds(sx + sw - 8 - 16 - 2 - 16, sy + 3, 16, 15)
                .tooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.knop.log")))
                .build());
        addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("⚙"),
                        b -> { instOpen = !instOpen; logOpen = false; rebuildWidgets(); })
                .bounds(sx + sw - 8 - 16, sy + 3, 16, 15)
                .tooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.knop.instellingen")))
                .build());

        // With the log open, only its close button is added beside the header buttons; navigation
        // and option buttons are left out.
        if (logOpen) {
            addRenderableWidget(Button.builder(
                            net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.knop.log_dicht"),
                            b -> { logOpen = false; rebuildWidgets(); })
                    .bounds(sx + sw - 8 - 90, onderY, 90, KNOP - 2).build());
            return;
        }
        // The back button appears only where terug() has something to undo, using the same two
        // conditions.
        if (pagina > 0 || doelOpen) {
            addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.knop.terug"),
                            b -> terug())
                    .bounds(sx + 8, onderY, 64, KNOP - 2).build());
        }
        int doeiW = 70;
        // A next button appears only before the options appear; afterwards the options take over.
        if (!opties()) {
            addRenderableWidget(Button.builder(
                            net.minecraft.network.chat.Component.translatable("gui.guhs.verhaal.verder"),
                            b -> verder())
                    .bounds(sx + sw - 8 - doeiW - 4 - 80, onderY, 80, KNOP - 2).build());
        }
        // Sluitknop.
        addRenderableWidget(new KeuzeKnop(sx + sw - 8 - doeiW, onderY, doeiW,
                net.minecraft.network.chat.Component.translatable("gui.guhs.knuffeldal.doei"),
                new ItemStack(Items.OAK_DOOR), 0xFF9A9A9A, 0, b -> onClose()));

        int x = sx + 8, w = sw - 16;
        // Column width for two columns; for example w 314 gives (314 - 4) / 2 = 155.
        int kw = kolommen ? (w - 4) / 2 : w;
        // Instellingen: snelheid van het typen en volume.
        if (instOpen) {
            // Open settings take the place of the options; the early return keeps the option
            // buttons hidden meanwhile.
            int hw = (w - 4) / 2;
            addRenderableWidget(Button.builder(snelheidTekst(), b -> {
                        // Each press asks DialoogConfig for the next speed and updates the label
                        // in place, without a rebuild.
                        DialoogConfig.zetSnelheid(DialoogConfig.snelheid() + 1);
                        b.setMessage(snelheidTekst());
                    })
                    .bounds(x, optY, hw, KNOP - 2).build());
            addRenderableWidget(new StemSchuif(x + hw + 4, optY, hw, KNOP - 2));
            return;
        }
        // Opties pas op de laatste pagina.
        if (!opties()) return;
        java.util.List<CompoundTag> lijst = new java.util.ArrayList<>();
        for (var t : data.getListOrEmpty("Opties")) lijst.add((CompoundTag) t);
        int i = 0;
        for (var o : lijst) {
            final int id = o.getIntOr("Id", 0);
            final String key = o.getStringOr("Tekst", "");
            Icoon ic = icoon(key);
            // In two columns, even indices go left and odd right; index 3 lands in column 1, row 3
            // / 2 = 1.
            int kx = kolommen ? x + (i % 2) * (kw + 4) : x;
            int ky = optY + (kolommen ? i / 2 : i) * KNOP;
            // Getal 1..9: cijfertoets kiest direct deze optie.
            addRenderableWidget(new KeuzeKnop(kx, ky, kw,
                    net.minecraft.network.chat.Component.translatable(key), ic.item(), ic.kleur(), i + 1, b -> send(id)));
            i++;
        }
        // "Wat doen?" opent de doelpagina. Hij verdwijnt zodra die open is.
        if (doelPagina != null && !doelOpen) {
            int kx = kolommen ? x + (i % 2) * (kw + 4) : x;
            int ky = optY + (kolommen ? i / 2 : i) * KNOP;
            addRenderableWidget(new KeuzeKnop(kx, ky, kw,
                    net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.knop.wat_doen"),
                    new ItemStack(Items.COMPASS), 0xFFFFD27A, i + 1, b -> { doelOpen = true; rebuildWidgets(); }));
        }
    }

    /**
     * The inner key ends with the current speed number, so each speed gets its own label text.
     */
    private static net.minecraft.network.chat.Component snelheidTekst() {
        return net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.snelheid",
                net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.snelheid." + DialoogConfig.snelheid()));
    }

    /** Icoon en streepkleur van een optieknop. */
    record Icoon(ItemStack item, int kleur) {
    }

    /**
     * Maps the option kind from RijkDialoog.optieSoort to an item and stripe colour; an unknown
     * kind gets no item and the z1 colour, and its text then starts further left.
     */
    static Icoon icoon(String key) {
        return switch (nl.qualero.guhs.feature.vadsrijk.dialoog.RijkDialoog.optieSoort(key)) {
            case "opdracht" -> new Icoon(new ItemStack(Items.WRITABLE_BOOK), 0xFFFFC83A);
            case "weg" -> new Icoon(new ItemStack(Items.OAK_DOOR), 0xFF9A9A9A);
            case "reis" -> new Icoon(new ItemStack(Items.FEATHER), 0xFF9ED8FF);
            // Afgesloten reis: grijze streep, en daardoor grijze tekst.
            case "reis_slot" -> new Icoon(new ItemStack(Items.FEATHER), 0xFF707070);
            case "kaart" -> new Icoon(new ItemStack(Items.FILLED_MAP), 0xFF9ED8FF);
            case "wapen" -> new Icoon(new ItemStack(Items.IRON_SWORD), 0xFFB49CFF);
            case "bank" -> new Icoon(new ItemStack(Items.CHEST), 0xFF68D88A);
            case "stal" -> new Icoon(new ItemStack(Items.SADDLE), 0xFF68D88A);
            case "smid" -> new Icoon(new ItemStack(Items.ANVIL), 0xFF68D88A);
            case "gondel" -> new Icoon(new ItemStack(Items.MINECART), 0xFF9ED8FF);
            case "orde" -> new Icoon(new ItemStack(Items.NETHER_STAR), 0xFFB49CFF);
            case "drinken" -> new Icoon(new ItemStack(Items.MILK_BUCKET), 0xFF68D88A);
            case "winkel" -> new Icoon(new ItemStack(Items.EMERALD), 0xFF68D88A);
            case "quiz" -> new Icoon(new ItemStack(Items.PAPER), 0xFFFFE6EE);
            default -> new Icoon(ItemStack.EMPTY, KLEUR.get("z1"));
        };
    }

    /**
     * "Wat doen?" als pagina: dezelfde spreker, met de tekst en argumenten uit het doel.
     */
    @Nullable
    private CompoundTag maakDoelPagina() {
        // No Doel compound means no goal page, which also hides the goal button and the goal line.
        var d = data.getCompoundOrEmpty("Doel");
        if (d.isEmpty()) return null;
        // Stand en stem van de eerste echte spreker overnemen.
        var paginas = data.getListOrEmpty("Paginas");
        // A dialogue without Paginas uses the data itself as the speaker source.
        CompoundTag bron = paginas.isEmpty() ? data : null;
        for (var t : paginas) {
            var pg = (CompoundTag) t;
            // The first page that is not the player's and has either a speaker id of 0 or more or
            // a Portret key is taken as the speaker.
            if (!pg.getBooleanOr("Speler", false) && (pg.getIntOr("Spreker", -1) >= 0 || pg.contains("Portret"))) {
                bron = pg;
                break;
            }
        }
        // If no page qualifies, the first page is used.
        if (bron == null) bron = paginas.getCompoundOrEmpty(0);
        var pg = new CompoundTag();
        // Only the speaker-related keys are copied, each as a copy, so the goal page shares no
        // tags with the data.
        for (String k : java.util.List.of("Spreker", "Portret", "Naam", "Factie", "Stem", "Toon", "Plek")) {
            var v = bron.get(k);
            if (v != null) pg.put(k, v.copy());
        }
        String soort = d.getStringOr("Soort", "actief");
        // The text key depends on the goal kind, defaulting to actief.
        pg.putString("Tekst", "vadsrijk.dialoog.doel.zin." + soort);
        // De extra toelichting gaat als laatste argument mee.
        var args = d.getListOrEmpty("Args").copy();
        var extra = new CompoundTag();
        // Without Extra an empty component is appended, so the translation always gets the same
        // number of arguments.
        Tekst.put(extra, "A", d.contains("Extra")
                ? net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.doel.extra",
                        Tekst.get(d.getCompoundOrEmpty("Extra"), "A"))
                : net.minecraft.network.chat.Component.empty());
        args.add(extra);
        pg.put("Args", args);
        return pg;
    }

    /** Korte doelregel boven de opties. */
    @Nullable
    private net.minecraft.network.chat.Component strip() {
        // Same Doel compound as the goal page; the short line passes Args entries 1 and 2,
        // skipping entry 0.
        var d = data.getCompoundOrEmpty("Doel");
        if (d.isEmpty()) return null;
        var a = d.getListOrEmpty("Args");
        return net.minecraft.network.chat.Component.translatable(
                "vadsrijk.dialoog.doel.strip." + d.getStringOr("Soort", "actief"),
                Tekst.get(a.getCompoundOrEmpty(1), "A"),
                Tekst.get(a.getCompoundOrEmpty(2), "A"));
    }

    /** Bewaart een pagina eenmalig in de dialooglog. */
    private void log() {
        // The "?" suffix keeps the goal page and the normal page under the same number apart.
        String k = pagina + (doelOpen ? "?" : "");
        if (!gelogd.add(k)) return;
        var pg = nu();
        // Uses the kleur field, which kenmerken set for this page just before.
        LOG.addLast(new LogRegel(naam(pg), tekst(pg), kleur));
        while (LOG.size() > LOG_MAX) LOG.removeFirst();
    }

    public static int logGrootte() {
        return LOG.size();
    }

    /**
     * Number of characters to show. The speed setting is clamped to 0..3 as an index, and for
     * example 40 per second after 250 ms gives 250 * 40 / 1000 = 10. It clears typen once
     * everything is shown, so callers must not rely on typen staying set across a call.
     */
    private int zichtbaar() {
        if (!typen) return totaal;
        int cps = DialoogConfig.LETTERS_PER_SECONDE[
                Math.max(0, Math.min(3, DialoogConfig.snelheid()))];
        // A speed of zero or less means instant text.
        if (cps <= 0) {
            typen = false;
            return totaal;
        }
        long ml = Util.getMillis() - start;
        int n = (int) Math.min(totaal, ml * cps / 1000);
        if (n >= totaal) typen = false;
        return n;
    }

    /** Eén stap verder: typen afmaken, doorscrollen of naar de volgende pagina. */
    private void verder() {
        // The order matters: a first press finishes typing, the next scrolls a screenful, and only
        // then does the page change.
        if (typen) {
            typen = false;
            return;
        }
        if (scroll + zichtRegels < regels.size()) {
            // For example 12 lines with 5 visible: scroll goes 0, 5, then min(7, 10) = 7, so the
            // last screen is always full.
            scroll = Math.min(regels.size() - zichtRegels, scroll + zichtRegels);
            return;
        }
        // On the last page or the goal page nothing happens; the options decide from there.
        if (!opties()) {
            pagina++;
            rebuildWidgets();
        }
    }

    /** Shift+spatie: meteen naar de laatste pagina. */
    private void naarEinde() {
        typen = false;
        if (!opties()) {
            // paginas() minus one is the last page, floored at 0 when there are none.
            pagina = Math.max(0, paginas() - 1);
            rebuildWidgets();
        }
    }

    private void terug() {
        // The goal page closes first, so going back from it returns to the same page.
        if (doelOpen) doelOpen = false;
        else if (pagina > 0) pagina--;
        else return;
        rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // zichtbaar() may also end typing here.
        int n = zichtbaar();
        if (n > gemeld) {
            // Alleen blippen als er een nieuw woord bij kwam, niet bij elk leesteken.
            boolean woord = false;
            // A word starts at a letter or digit that follows a non-letter or the start of the
            // text; for example revealing "Hoi, jij" finds starts at H and j. Several new words in
            // one tick still give one blip.
            for (int i = gemeld; i < n && i < tekens.length; i++) {
                if (Character.isLetterOrDigit(tekens[i])
                        && (i == 0 || !Character.isLetterOrDigit(tekens[i - 1]))) woord = true;
            }
            gemeld = n;
            if (woord) blip();
        }
        // Volg het typen.
        int regel = 0, som = 0;
        while (regel < lengtes.length && som + lengtes[regel] < n) som += lengtes[regel++];
        // Only while typing, so a reader who scrolled by hand is not pulled back afterwards.
        if (typen && regel >= scroll + zichtRegels) scroll = regel - zichtRegels + 1;
    }

    private void blip() {
        float vol = DialoogConfig.stemmen();
        long nu = Util.getMillis();
        // Skipped when the volume is zero, within 70 ms of the previous blip, or without a client.
        if (vol <= 0 || nu - laatsteBlip < 70 || minecraft == null) return;
        laatsteBlip = nu;
        SoundEvent ev;
        float hard;
        // The voice picks the note sound and a loudness factor, which is multiplied by the
        // configured volume.
        switch (stem) {
            // Blipgeluid en volume per stem.
            case "mika" -> {
                ev = SoundEvents.NOTE_BLOCK_XYLOPHONE.value();
                hard = 0.28f;
            }
            case "verteller" -> {
                ev = SoundEvents.NOTE_BLOCK_HARP.value();
                hard = 0.16f;
            }
            case "speler" -> {
                ev = SoundEvents.NOTE_BLOCK_PLING.value();
                hard = 0.14f;
            }
            case "draak" -> {
                ev = SoundEvents.NOTE_BLOCK_BASS.value();
                hard = 0.4f;
            }
            default -> {
                ev = SoundEvents.NOTE_BLOCK_BIT.value();
                hard = 0.2f;
            }
        }
        // Kleine toonvariatie per blip.
        float pitch = toon * (0.94f + (float) Math.random() * 0.12f);
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, vol * hard));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so clicking an option does not also advance.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Linksklik in het paneel: verder.
        if (logOpen || event.button() != 0) return false;
        // Any left click inside the panel advances; clicks outside fall through as unhandled.
        if (event.x() >= sx && event.x() < sx + sw && event.y() >= sy && event.y() < sy + sh) {
            verder();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (logOpen) {
            // Standaard blijft het laatste in beeld.
            logScroll = Math.max(0, logScroll + (int) Math.signum(scrollY));
            return true;
        }
        if (regels.size() > zichtRegels) {
            // Scrolling up moves toward the first line, clamped to 0 and to the last full screen;
            // it also stops typing so tick does not scroll back.
            scroll = Math.max(0, Math.min(regels.size() - zichtRegels, scroll - (int) Math.signum(scrollY)));
            typen = false;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // Esc of L sluit de dialooglog.
        if (logOpen && (k == 256 /* esc */ || k == 76 /* l */)) {
            logOpen = false;
            rebuildWidgets();
            return true;
        }
        // Spatie, en enter als geen knop focus heeft: verder, met shift naar het einde.
        if (k == 32 || ((k == 257 || k == 335) && getFocused() == null)) {
            if (event.hasShiftDown()) naarEinde(); else verder();
            return true;
        }
        // These keys go back a page or close the goal page.
        if (k == 259 || k == 263) {
            terug();
            return true;
        }
        // Advances only before the options appear; once they show, the key falls through.
        if (k == 262 && !opties()) {
            verder();
            return true;
        }
        // L: dialooglog open of dicht.
        if (k == 76 /* l */) {
            logOpen = !logOpen;
            logScroll = 0;
            rebuildWidgets();
            return true;
        }
        // Cijfertoetsen 1..9 kiezen direct de bijbehorende optie.
        if (k >= 49 && k <= 57 && opties() && !logOpen && !instOpen) {
            // For example key 51 gives n = 2 and picks the button numbered 3; buttons with number
            // 0 never match.
            int n = k - 49;
            for (var c : children()) {
                if (c instanceof KeuzeKnop kk && kk.nummer == n + 1) {
                    kk.onPress(event);
                    return true;
                }
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The one-pixel-larger fill in the faction colour shows as the border around the panel
        // fill.
        schermAchtergrond(g, mouseX, mouseY, partialTick);

        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, kleur); // kleurrand
        g.fill(sx, sy, sx + sw, sy + sh, PANEEL);

        // The log view replaces the whole page view.
        if (logOpen) {
            tekenLog(g);
            return;
        }

        CompoundTag pg = nu();

        // Kop: naam op een vlak in de factiekleur, daarnaast het label.
        Component naam = naam(pg).copy().withStyle(net.minecraft.ChatFormatting.BOLD);
        // 10 px padding around the bold name.
        int nw = font.width(naam) + 10;
        g.fill(sx + 8, sy + 4, sx + 8 + nw, sy + KOP - 4, kleur);
        g.text(font, naam, sx + 13, sy + 7, 0xFF2A1420, false);
        Component label = label(pg);
        if (label != null) {
            // 40 px are left free for the two header buttons.
            int ruimte = sw - 16 - nw - 4 - 40;
            // Alleen als er naast de kopknoppen nog ruimte is.
            if (ruimte > 20) {
                // Keeps the faction RGB and replaces the alpha, making the label slightly
                // transparent.
                g.text(font, font.plainSubstrByWidth(label.getString(), ruimte), sx + 8 + nw + 5, sy + 7, (kleur & 0xFFFFFF) | 0xC0000000, false);
            }
        }

        // Portret (als er een levende spreker is) met de factiekleur als lijst.
        LivingEntity portret = verteller ? null : portret();
        // Same side rule as the text box in layout: right for the player, left otherwise.
        int px = speler ? sx + sw - 8 - pic : sx + 8;
        int py = by;
        if (!verteller) {
            // A frame and a faint tint in the faction colour, drawn even when no portrait entity
            // exists.
            g.fill(px - 1, py - 1, px + pic + 1, py + pic + 1, (kleur & 0xFFFFFF) | 0xA0000000);
            g.fill(px, py, px + pic, py + pic, (kleur & 0xFFFFFF) | 0x30000000);
            if (portret != null) tekenPortret(g, portret, px, py, px + pic, py + pic, mouseX, mouseY, partialTick);
        }

        // De tekstballon, met een puntje naar de spreker.
        int vul = verteller ? 0xFFF3E7C9 : (speler ? 0xFFE6FFF4 : 0xFFFFF4F8);
        g.fill(bx, by, bx + bw, by + bh, vul);
        if (!verteller) {
            if (speler) g.fill(bx + bw, by + 12, bx + bw + 4, by + 18, vul);
            else g.fill(bx - 4, by + 12, bx, by + 18, vul);
        } else {
            // De verteller heeft geen lichaam; een boek in de hoek brengt hem in beeld.
            g.pose().pushMatrix();
            g.pose().translate(bx + bw - 14, by + bh - 14);
            g.pose().scale(0.75f, 0.75f);
            g.item(new ItemStack(Items.WRITABLE_BOOK), 0, 0);
            g.pose().popMatrix();
        }

        // Alleen de tekst die al getypt is.
        int over = zichtbaar();
        int kleurTekst = verteller ? 0xFF4A3520 : TEKST;
        for (int i = 0; i < regels.size(); i++) {
            int len = lengtes[i];
            if (i >= scroll && i < scroll + zichtRegels && over > 0) {
                g.text(font, kort(regels.get(i), Math.min(len, over)), bx + 5, by + 5 + (i - scroll) * REGEL, kleurTekst, false);
            }
            over -= len;
        }

        // Paginastippen en doorklik-hint.
        int onder = by + bh - REGEL;
        tekenStipjes(g, bx + 5, onder);
        boolean meer = scroll + zichtRegels < regels.size();
        // Blinks every 400 ms once typing is done: ▼ when more lines are below, » when more pages
        // follow.
        if (!typen && (meer || !opties()) && (Util.getMillis() / 400) % 2 == 0) {
            // The narrator hint moves left to clear the book icon in the corner.
            g.text(font, meer ? "▼" : "»", bx + bw - (verteller ? 20 : 9), onder, 0xFFB08AA0, false);
        }

        // Doelregel, alleen bij de opties.
        Component strip = strip();
        // The goal line shows only together with the options.
        if (strip != null && opties()) {
            Component kop = net.minecraft.network.chat.Component.translatable(
                            "vadsrijk.dialoog.doel.kop." + data.getCompoundOrEmpty("Doel").getStringOr("Soort", "actief"))
                    .withStyle(net.minecraft.ChatFormatting.BOLD);
            int kw = font.width(kop);
            g.text(font, kop, sx + 8, stripY, 0xFFFFD27A, false);
            String s = strip.getString();
            // The text is cut to the width beside the bold heading; the tooltip below shows it in
            // full.
            g.text(font, font.plainSubstrByWidth(s, sw - 16 - kw - 4), sx + 8 + kw + 4, stripY, 0xFFFFE6EE, false);
            // De volledige tekst als tooltip.
            if (mouseY >= stripY - 1 && mouseY < stripY + REGEL && mouseX >= sx && mouseX < sx + sw) {
                g.setTooltipForNextFrame(font, font.split(strip, 220), mouseX, mouseY);
            }
        }

        // Hint op de plek van de opties.
        if (!opties() && !instOpen) {
            g.text(font, net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.hint"), sx + 8, optY + 6, 0xFF9A7A8E, false);
        }

        // Debugregel onder het paneel bij geavanceerde tooltips.
        if (minecraft.options.advancedItemTooltips) {
            // "!" marks an emotion from the page tag, "~" one guessed from the text.
            String info = data.getStringOr("Sleutel", "-")
                    + " | " + pg.getStringOr("Tekst", "")
                    + " | " + pg.getStringOr("Factie", "?") + "/" + stem + "/" + emotie.id()
                    + (pg.contains("Emotie") ? "!" : "~")
                    + " | " + (portret == null ? "geen" : portret == minecraft.player ? "speler"
                    : STAND_INS.containsValue(portret) ? "stand-in" : "entity");
            g.text(font, font.plainSubstrByWidth(info, Math.max(sw, 300)), sx, sy + sh + 3, 0xFFB0B0B0, true);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draws the emotion badge after the normal rendering.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Emotiesymbool op de hoek van het portret.
        if (logOpen || verteller || emotie == Emotie.NEUTRAAL) return;
        // Nieuwe laag, zodat het symbool boven het portret ligt.
        g.nextStratum();
        int px = speler ? sx + sw - 8 - pic : sx + 8;
        // The badge sits just left of the player's portrait, or at the top-right corner of the
        // speaker's.
        int x = speler ? px - 4 : px + pic - 9, y = by - 4;
        var symbool = switch (emotie) {
            case BLIJ -> new Object[]{"♥", 0xFFFF6FAE};
            case VERRAST -> new Object[]{"!", 0xFFE0A000};
            case VERDRIETIG -> new Object[]{"…", 0xFF5A8FD8};
            // Every emotion other than the three above gets this sign.
            default -> new Object[]{"╬", 0xFFE04040};
        };
        String teken = (String) symbool[0];
        int col = (int) symbool[1];
        // Eén keer op, kort, en dan klaar.
        float t = (Util.getMillis() - start) / 1000f;
        // A sine hop over 0.3 s, peaking 3 px up at 0.15 s and then resting at 0.
        int hop = t < 0.3f ? (int) Math.round(Math.sin(t / 0.3f * Math.PI) * -3) : 0;
        g.fill(x, y + hop, x + 13, y + 12 + hop, 0xFFFFFFFF);
        g.outline(x, y + hop, 13, 12, col);
        g.centeredText(font, teken, x + 7, y + 2 + hop, col);
    }

    /** Paginastippen: hoeveel pagina's er zijn en waar je bent. */
    private void tekenStipjes(GuiGraphicsExtractor g, int x, int y) {
        // The goal page shows "?", a single page shows nothing, and more than 12 pages show a
        // counter such as "4/20" instead of dots.
        int n = paginas();
        // De doelpagina heeft geen nummer: een vraagteken.
        if (doelOpen) {
            g.text(font, "?", x, y, 0xFFB08AA0, false);
            return;
        }
        if (n <= 1) return;
        // Bij veel pagina's een teller in plaats van stippen.
        if (n > 12) {
            g.text(font, (Math.min(pagina, n - 1) + 1) + "/" + n, x, y, 0xFFB08AA0, false);
            return;
        }
        // Dots are 7 px apart; the current one gets an outline and the faction colour, earlier and
        // later ones different fills.
        for (int i = 0; i < n; i++) {
            if (i == pagina) {
                g.fill(x + i * 7 - 1, y + 1, x + i * 7 + 6, y + 8, TEKST);
                g.fill(x + i * 7, y + 2, x + i * 7 + 5, y + 7, kleur);
            } else {
                g.fill(x + i * 7, y + 2, x + i * 7 + 5, y + 7, i < pagina ? 0xFFC8A8B8 : 0xFFE8C170);
            }
        }
    }

    /**
     * Flattens every log entry into wrapped lines, each carrying its entry's colour, with an empty
     * separator line of colour 0 that gets no stripe.
     */
    private void tekenLog(GuiGraphicsExtractor g) {
        g.text(font, net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.log.kop").withStyle(net.minecraft.ChatFormatting.BOLD), sx + 8, sy + 7, 0xFFFFB6D8, false);
        int top = sy + KOP, bodem = onderY - 4, w = sw - 16;
        java.util.List<FormattedCharSequence> alle = new java.util.ArrayList<>();
        java.util.List<Integer> kleuren = new java.util.ArrayList<>();
        for (var r : LOG) {
            Component regel = net.minecraft.network.chat.Component.empty()
                    .append(r.naam().copy().withStyle(net.minecraft.ChatFormatting.BOLD)).append(": ").append(r.tekst());
            for (var s : font.split(regel, w)) {
                alle.add(s);
                kleuren.add(r.kleur());
            }
            alle.add(FormattedCharSequence.EMPTY);
            kleuren.add(0);
        }
        if (alle.isEmpty()) {
            g.text(font, net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.log.leeg"), sx + 8, top + 4, 0xFF9A7A8E, false);
            return;
        }
        int pas = Math.max(1, (bodem - top) / REGEL);
        logScroll = Math.min(logScroll, Math.max(0, alle.size() - pas));
        int eind = alle.size() - logScroll, begin = Math.max(0, eind - pas);
        g.enableScissor(sx + 4, top, sx + sw - 4, bodem);
        for (int i = begin; i < eind; i++) {
            int y = top + (i - begin) * REGEL;
            if (kleuren.get(i) != 0) g.fill(sx + 5, y, sx + 7, y + REGEL - 1, kleuren.get(i));
            g.text(font, alle.get(i), sx + 9, y, 0xFFFFE6EE, false);
        }
        g.disableScissor();
        // ▲ shows that older lines lie above the view.
        if (begin > 0) g.text(font, "▲", sx + sw - 16, top, 0xFF9A7A8E, false);
    }

    // ---- Hulpjes ----

    private Component naam(CompoundTag pg) {
        // A Naam key wins; otherwise the speaker entity's name, and without one the screen title.
        String naamKey = pg.getStringOr("Naam", "");
        if (!naamKey.isEmpty()) return net.minecraft.network.chat.Component.translatable(naamKey);
        Entity e = spreker(pg);
        return e != null ? e.getDisplayName() : title;
    }

    /** Label naast de naam: de factie bij orde, mika en draak, anders de plek of de factie. */
    @Nullable
    private Component label(CompoundTag pg) {
        String f = pg.getStringOr("Factie", "");
        if (f.equals("orde") || f.equals("mika") || f.equals("draak")) return net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.factie." + f);
        if (pg.contains("Plek")) return net.minecraft.network.chat.Component.translatable(pg.getStringOr("Plek", ""));
        // The regex must match the whole string, so z1 gets no label unless a Plek is present.
        if (f.matches("z[2-9]")) return net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.factie." + f);
        return null;
    }

    @Nullable
    private Entity spreker(CompoundTag pg) {
        // A Spreker key overrides the screen's own npcId; a negative id gives no entity.
        int id = pg.contains("Spreker") ? pg.getIntOr("Spreker", -1) : npcId;
        return minecraft != null && minecraft.level != null && id >= 0 ? minecraft.level.getEntity(id) : null;
    }

    /** Het portret van de spreker, met een beweging per emotie. */
    private void tekenPortret(GuiGraphicsExtractor g, LivingEntity living, int x0, int y0, int x1, int y1,
                                     int mouseX, int mouseY, float pt) {
        // De speltijd als klok: het portret ademt en springt in z'n eigen tempo.
        float tijd = ((minecraft.level == null ? 0 : minecraft.level.getGameTime()) + pt) / 20f;
        float t = (Util.getMillis() - start) / 1000f;
        int dx = 0, dy = 0;
        float groei = 1f, kijk = 0f;

        switch (emotie) {
            // Bounces up to 3 px above rest.
            case BLIJ -> dy = -(int) Math.round(Math.abs(Math.sin(tijd * 4.5f)) * 3); // opgewekt, kwiek
            case VERDRIETIG -> {
                dy = 3;
                kijk = -0.30f; // naar de grond
            }
            case VERRAST -> {
                // Eén keer op, kort, en dan klaar.
                if (t < 0.5f) dy = -(int) Math.round(Math.sin(t / 0.5f * Math.PI) * 6);
                groei = 1f + 0.12f * Math.max(0, 1f - t / 0.6f);
            }
            case BOOS -> {
                // Trillen bij binnenkomst en daarna af en toe.
                if (t < 0.7f || tijd % 2.5f < 0.3f) dx = (int) Math.round(Math.sin(tijd * 60) * 1.6f);
            }
            default -> {
            }
        }

        g.enableScissor(x0, y0, x1, y1);
        // These NPCs use the mouse-following renderer, scaled 26 per 70 px of box height; a 54 px
        // box gives round(26 * 54 / 70) = 20.
        if (living instanceof nl.qualero.guhs.entity.GuhNpcEntity npc) {
            // Bij een kop op de grond de kijkhoogte beperken.
            int kijkY = mouseY;
            if (SittingGuhRenderers.kopOpDeGrond(npc.getKind())) {
                int midden = (y0 + y1) / 2;
                // The look target is clamped to between 30 px above and 6 px below the box centre.
                kijkY = Math.max(midden - 30, Math.min(midden + 6, mouseY));
            }
            // Schaal naar de grootte van het vak.
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, x0 + dx, y0 + dy, x1 + dx, y1 + dy,
                    Math.round(26f * groei * (y1 - y0) / 70f), 0.0625f, mouseX, kijkY, living);
            g.disableScissor();
            return;
        }
        // The bounding box is divided by the entity's scale to get its unscaled shape; the 0.01
        // floor keeps a zero scale from dividing by zero.
        float hoog = living.getBbHeight() / Math.max(0.01f, living.getScale());
        float breed = living.getBbWidth() / Math.max(0.01f, living.getScale());
        float vak = y1 - y0;
        // Midden en zichtbare hoogte hangen af van de vorm van het wezen.
        float midden, span;
        if (living instanceof nl.qualero.guhs.entity.GuhEntity) {
            midden = 0.62f;
            span = 1.65f;
        } else if (hoog > 1.2f && breed < hoog * 0.7f) {        // smal en hoog
            midden = hoog * 0.68f;
            span = hoog * 0.68f;
        } else {
            midden = hoog * 0.5f;
            span = Math.max(hoog, breed) * 1.35f;
        }
        // For example a 70 px box and a span of 1.65 give round(70 / 1.65) = 42, never less than
        // 8.
        int maat = Math.max(8, Math.round(vak / span * groei));
        float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
        // The mouse offset from the box centre becomes an angle via atan, clamped to 0.55 sideways
        // and 0.35 up or down, plus a slow sway.
        float xHoek = clamp((float) Math.atan((cx - mouseX) / 40f), 0.55f) + (float) Math.sin(tijd * 0.9f) * 0.08f;
        float yHoek = clamp((float) Math.atan((cy - mouseY) / 40f), 0.35f) + (float) Math.sin(tijd * 0.6f + 1f) * 0.03f + kijk;
        // Mirrored for the player's portrait on the right, so it faces the text.
        if (speler) xHoek = -xHoek;
        InventoryScreen.renderEntityInInventoryFollowsAngle(g, x0 + dx, y0 + dy, x1 + dx, y1 + dy, maat,
                midden - hoog / 2f, xHoek, yHoek, living);
        g.disableScissor();
    }

    private static float clamp(float v, float max) {
        return Math.max(-max, Math.min(max, v));
    }

    /**
     * De eerste {@code n} zichtbare tekens van een regel, met behoud van de opmaak.
     */
    static FormattedCharSequence kort(FormattedCharSequence s, int n) {
        return sink -> {
            int[] i = {0};
            return s.accept((pos, style, cp) -> i[0]++ < n && sink.accept(pos, style, cp));
        };
    }

    /**
     * Option button with a coloured stripe, an optional item icon and a right-aligned digit; the
     * given action receives the button itself.
     */
    final class KeuzeKnop extends AbstractButton {
        private final ItemStack icoon;
        private final int streep;
        /** Volgnummer voor de cijfertoets; 0 = geen nummer. */
        final int nummer;
        private final java.util.function.Consumer<KeuzeKnop> actie;

        KeuzeKnop(int x, int y, int w, Component tekst, ItemStack icoon, int streep, int nummer, java.util.function.Consumer<KeuzeKnop> actie) {
            super(x, y, w, 20, tekst);
            this.icoon = icoon;
            this.streep = streep;
            this.nummer = nummer;
            this.actie = actie;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            actie.accept(this);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
            // An icon pushes the text right to make room for it.
            extractDefaultSprite(g);
            // Gekleurde streep links.
            g.fill(getX() + 1, getY() + 1, getX() + 3, getY() + getHeight() - 1, streep);
            int tx = getX() + 6;
            if (!icoon.isEmpty()) {
                // Icoon: het item dat zegt wat er gebeurt.
                g.item(icoon, getX() + 5, getY() + 2);
                tx = getX() + 24;
            }
            // Het getal, zodat je ziet wat een cijfertoets kiest.
            String nr = nummer > 0 && nummer <= 9 ? String.valueOf(nummer) : "";
            // Text space is the width minus the left offset, a 4 px margin and, when a number
            // shows, its width plus 4.
            int ruimte = getWidth() - (tx - getX()) - 4 - (nr.isEmpty() ? 0 : font.width(nr) + 4);
            // Afgesloten optie (grijze streep): grijze tekst.
            boolean slot = (streep & 0x00FFFFFF) == 0x707070;
            g.text(font, Language.getInstance().getVisualOrder(font.substrByWidth(getMessage(), ruimte)), tx, getY() + 6, slot ? 0xFFA0A0A0 : isHoveredOrFocused() ? 0xFFFFFFA0 : 0xFFFFFFFF, true);
            if (!nr.isEmpty()) {
                g.text(font, nr, getX() + getWidth() - 4 - font.width(nr), getY() + 6, 0xFF8A8A8A, false);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** Volume van de stemmen, van 0 tot 100. */
    final class StemSchuif extends AbstractSliderButton {
        StemSchuif(int x, int y, int w, int h) {
            super(x, y, w, h, net.minecraft.network.chat.Component.empty(), DialoogConfig.stemmen());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // For example a slider value of 0.456 shows as 46, and 0 shows the off text.
            int v = (int) Math.round(value * 100);
            setMessage(v == 0
                    ? net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.stemmen.uit")
                    : net.minecraft.network.chat.Component.translatable("vadsrijk.dialoog.stemmen", v));
        }

        @Override
        protected void applyValue() {
            DialoogConfig.zetStemmen((int) Math.round(value * 100));
            // Clearing the timestamp lets the 70 ms limit pass, so every slider change plays a
            // preview at once.
            laatsteBlip = 0; // meteen een blip op het nieuwe volume
            blip();
        }
    }
}
