/*
 * Shows the client-side screen for a bouwkeet block from an NBT snapshot sent by the server, and
 * sends each button press back as a BouwkeetPayloads.Doe packet carrying the block position. init
 * lays out a row of tab buttons from the "Tabs" list, hands the middle area to the TabPagina
 * registered under the open tab's id, and adds the project buttons and a close button along the
 * bottom. Each frame, extractBackground draws the frame, level line, tab panel and project strip,
 * and extractRenderState picks at most one tooltip. update swaps in a new snapshot and rebuilds
 * the widgets unless an edit box has focus, so panels should read state through data() instead of
 * keeping their own copy.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Het scherm van de bouwkeet. Vaste kop met tabs, vaste projectstrook onderaan;
 * daartussen tekent het paneel van de gekozen tab. Elke keuze gaat als pakje naar de keet.
 */
public class BouwkeetScreen extends Screen {

    /**
     * Fixed window size in GUI pixels; init centres it, so every panel and strip offset is
     * relative to left and top.
     */
    public static final int W = 400, H = 268;
    /** Bovenkant van het paneel van de tabs, gemeten vanaf de bovenkant van het venster. */
    public static final int PAGINA_Y = 42;
    /**
     * Top of the project strip relative to the window top; the tab panel starts at PAGINA_Y and is
     * 146 high, so it ends at 188, just above the divider drawn at PROJECT_Y - 2.
     */
    public static final int PROJECT_Y = 192;
    private static final int PANEEL_DUMMY_UNUSED = 0;
    /**
     * ARGB colours, public so tab panels draw in the same palette as the frame.
     */
    public static final int PANEEL = 0xF0FFF9EC, RAND = 0xFFE7B04A, KOP = 0xFFFFE9B8;
    public static final int DONKER = 0xFF5A3A1E;
    public static final int TEKST = 0xFF6A4A2A, LICHT = 0xFFA0845E, GROEN = 0xFF4E8A3A;
    public static final int ROOD = 0xFFB0484A, ROZE = 0xFFE07AAE;

    /** Een tab: zijn eigen knoppen, zijn paneel en zijn tips. */
    public interface TabPagina {
        /** Voegt de knoppen van het paneel toe. */
        default void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int b, int h) {}
        /** Tekent het paneel, elke frame opnieuw. */
        default void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab, int x, int y, int b, int h) {}
        /** Tip onder de muis; `null` laat de projectstrook aan de beurt. */
        default List<Component> tip(BouwkeetScreen s, CompoundTag tab, int x, int y, int b, int h, int mx, int my) { return null; }
    }

    // Panelen per tab-id.
    private static final Map<String, TabPagina> PAGINAS = new ConcurrentHashMap<>();

    /**
     * Registers the panel for a tab id, replacing any earlier one under the same id; the map is
     * consulted again at each init and each frame, so a registration also reaches screens that are
     * already open.
     */
    public static void tab(String id, TabPagina pagina) {
        PAGINAS.put(id, pagina);
    }

    /**
     * Latest snapshot from the server; only update replaces it, and nothing here edits it.
     */
    private CompoundTag data;
    private final BlockPos pos;
    private int left, top;

    public BouwkeetScreen(CompoundTag data) {
        super(Component.translatable("block.guhs.bouwkeet"));
        this.data = data;
        // Pos holds the block position packed into a long; a missing key gives 0, which decodes to
        // the origin, and every packet this screen sends targets this position.
        this.pos = BlockPos.of(data.getLongOr("Pos", 0L));
    }

    public BlockPos pos() {
        return pos;
    }

    /** Nieuwe data van de server: herbouw de knoppen, maar niet midden in het intikken. */
    public void update(CompoundTag nieuw) {
        data = nieuw;
        // If an edit box has focus, the new data is stored but the widgets are kept so typed text
        // is not lost; backgrounds and tooltips read the new data at once, while the buttons
        // reflect it only at the next rebuild.
        for (GuiEventListener w : children()) {
            if (w instanceof EditBox e && e.isFocused()) return;
        }
        rebuildWidgets();
    }

    /** De laatste stand van de keet, voor de panelen. */
    public CompoundTag data() {
        return data;
    }

    /** Het lettertype van dit scherm, voor de panelen. */
    public Font lettertype() {
        return font;
    }

    public boolean magBewerken() {
        // When false, the build, pause and release buttons are created inactive.
        return data.getBooleanOr("Mag", false);
    }

    public int werkNiveau() {
        // Tabs whose Vanaf exceeds this value are greyed, and a value below Niveau turns the
        // header line red.
        return data.getIntOr("WerkNiveau", 0);
    }

    public String openTab() {
        // Chosen by the server; an id with no registered panel draws nothing and adds no panel
        // buttons.
        return data.getStringOr("Open", "");
    }

    /** Stuurt een handeling naar de keet op deze plek. */
    public void doe(String tab, int actie, int waarde, String tekst) {
        // Nothing changes locally; the visible state only changes when the server answers with new
        // data through update.
        ClientPacketDistributor.sendToServer(
                new BouwkeetPayloads.Doe(pos, tab, actie, waarde, tekst));
    }

    /** Een knop van 18 hoog, al dan niet actief. */
    public Button knop(Component tekst, int x, int y, int b, Runnable actie, boolean actief) {
        // The fixed 18-pixel height matches the bottom row; the button is registered for rendering
        // and input and returned so the caller can add a tooltip.
        Button k = Button.builder(tekst, x2 -> actie.run()).bounds(x, y, b, 18).build();
        k.active = actief;
        return addRenderableWidget(k);
    }

    /** Voegt een widget van een paneel aan het scherm toe. */
    public <T extends AbstractWidget> T voegToe(T widget) {
        return addRenderableWidget(widget);
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;

        ListTag tabs = data.getListOrEmpty("Tabs");
        // At least 1 so an empty tab list cannot divide by zero; the row width W - 12 is split
        // evenly, e.g. 4 tabs give 97 pixels each, drawn 95 wide with a 2-pixel gap.
        int n = Math.max(1, tabs.size());
        int tw = (W - 12) / n;
        String open = openTab();
        for (int i = 0; i < tabs.size(); i++) {
            CompoundTag t = tabs.getCompoundOrEmpty(i);
            String id = t.getStringOr("Id", "");
            int vanaf = t.getIntOr("Vanaf", 0);
            Component naam = Component.translatable("gui.guhs.bouwkeet.tab." + id);
            // A locked tab stays clickable: it only gets grey text and a tooltip naming the
            // required level, and a click still sends KIES with the tab id.
            Button k = Button.builder(vanaf > werkNiveau() ? naam.copy().withStyle(ChatFormatting.GRAY) : naam,
                            b -> doe("", BouwkeetPayloads.Actie.KIES.ordinal(), 0, id))
                    .bounds(left + 6 + i * tw, top + 20, tw - 2, 16).build();
            if (vanaf > werkNiveau()) {
                k.setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwkeet.tab.vanaf",
                        Component.translatable("gui.guhs.bouwkeet.niveau." + vanaf))));
            }
            // The open tab's button is disabled, which marks it as the selected one.
            k.active = !id.equals(open);
            addRenderableWidget(k);
        }

        // de knoppen van het paneel van de gekozen tab
        TabPagina pagina = PAGINAS.get(open);
        if (pagina != null) {
            // Panel rectangle: 10 pixels in from each side, 146 high; teken and tip get the same
            // rectangle so buttons, drawing and tooltips line up.
            pagina.knoppen(this, data.getCompoundOrEmpty("Tab"), left + 10, top + PAGINA_Y, W - 20, 146);
        }

        projectKnoppen();
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwkeet.sluit"), b -> onClose())
                .bounds(left + W - 56, top + H - 22, 48, 18).build());
    }

    /** De knoppen onderaan: terug zonder project, anders de bediening van het project. */
    private void projectKnoppen() {
        CompoundTag pr = data.getCompoundOrEmpty("Project");
        int y = top + H - 22;
        boolean mag = magBewerken();
        // Without a project only an always-enabled Terug button is shown.
        if (pr.isEmpty()) {
            Button b = knop(Component.translatable("gui.guhs.bouwkeet.terug"), left + 10, y, 70,
                    () -> doe("", BouwkeetPayloads.Actie.TERUG.ordinal(), 0, ""), true);
            b.setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.spook.terug.uitleg")));
            return;
        }
        // Status 1 means building: the first slot then offers pause instead of build, and release
        // is disabled.
        boolean bouwt = pr.getIntOr("Status", 0) == 1;
        if (bouwt) {
            knop(Component.translatable("gui.guhs.bouwhulp.spook.pauze"), left + 10, y, 64,
                    () -> doe("", BouwkeetPayloads.Actie.PAUZE.ordinal(), 0, ""), mag)
                    .setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwkeet.pauze.uitleg")));
        } else {
            // The Pof label replaces the build label only when Pof is set and nothing is short;
            // both send BOUW.
            Component label = pr.getBooleanOr("Pof", false) && pr.getListOrEmpty("Tekort").isEmpty()
                    ? Component.translatable("gui.guhs.bouwkeet.pof").withStyle(ChatFormatting.BOLD)
                    : Component.translatable("gui.guhs.bouwhulp.spook.bouw").withStyle(ChatFormatting.BOLD);
            knop(label, left + 10, y, 64,
                    () -> doe("", BouwkeetPayloads.Actie.BOUW.ordinal(), 0, ""), mag)
                    .setTooltip(Tooltip.create(Component.translatable(
                            mag ? "gui.guhs.bouwkeet.bouw.uitleg" : "gui.guhs.bouwkeet.niet_jouw.uitleg")));
        }
        // Enabled even for players who may not edit.
        knop(Component.translatable("gui.guhs.bouwkeet.bediening"), left + 78, y, 70,
                () -> doe("", BouwkeetPayloads.Actie.BEDIENING.ordinal(), 0, ""), true)
                .setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwkeet.bediening.uitleg")));

        // Ongedaan is both the count in the label and the switch: at 0 the button is disabled.
        Button terug = knop(Component.translatable("gui.guhs.bouwhulp.spook.terug",
                pr.getIntOr("Ongedaan", 0)), left + 152, y, 60,
                () -> doe("", BouwkeetPayloads.Actie.TERUG.ordinal(), 0, ""),
                pr.getIntOr("Ongedaan", 0) > 0);
        terug.setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.spook.terug.uitleg")));
        knop(Component.translatable("gui.guhs.bouwkeet.loslaten"), left + 216, y, 64,
                () -> doe("", BouwkeetPayloads.Actie.LOSLATEN.ordinal(), 0, ""), mag && !bouwt)
                .setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwkeet.loslaten.uitleg")));
        // Enabled only when something is short; the tooltip then says why it is not.
        knop(Component.translatable("gui.guhs.bouwhulp.lijstje.knop"), left + 284, y, 54,
                () -> doe("", BouwkeetPayloads.Actie.LIJSTJE.ordinal(), 0, ""),
                !pr.getListOrEmpty("Tekort").isEmpty())
                .setTooltip(Tooltip.create(Component.translatable(
                        pr.getListOrEmpty("Tekort").isEmpty() ? "gui.guhs.bouwhulp.lijstje.niets.uitleg"
                                : "gui.guhs.bouwhulp.lijstje.uitleg")));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // eerst de tip van de tab, dan die van de tekort-items
        List<Component> tip = null;
        TabPagina pagina = PAGINAS.get(openTab());
        if (pagina != null) {
            // The panel's tip takes precedence; the shortage icons are only tested while tip is
            // still null.
            tip = pagina.tip(this, data.getCompoundOrEmpty("Tab"), left + 10, top + PAGINA_Y,
                    W - 20, 146, mouseX, mouseY);
        }
        ListTag tekort = data.getCompoundOrEmpty("Project").getListOrEmpty("Tekort");
        int x = left + 10, y = top + PROJECT_Y + 2;
        for (int i = 0; tip == null && i < Math.min(12, tekort.size()); i++) {
            // Hit boxes mirror the icons drawn by project: 18x18 squares, 24 pixels apart,
            // starting 62 right of the strip, rows y+13 to y+30; e.g. the third item (i = 2) spans
            // x+110 to x+127.
            int ix = x + 62 + i * 24;
            if (mouseX >= ix && mouseX < ix + 18 && mouseY >= y + 13 && mouseY < y + 31) {
                tip = itemTip(tekort.getCompoundOrEmpty(i));
            }
        }
        // At most one tooltip is set per frame.
        if (tip != null) g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
    }

    /** De tip van een tekort-item; `null` als het item niet bestaat. */
    public static List<Component> itemTip(CompoundTag c) {
        Optional<Item> item = BuiltInRegistries.ITEM
                .getOptional(Identifier.parse(c.getStringOr("Id", "minecraft:air")));
        // An id not in the item registry gives null here, and project draws no icon for it either.
        if (item.isEmpty()) return null;

        // A water bucket gets an aqua explanatory line instead of the plain grey count.
        if (item.get() == Items.WATER_BUCKET) {
            return List.of(new ItemStack(item.get()).getHoverName(),
                    Component.translatable("gui.guhs.bouwhulp.water.regel", c.getIntOr("N", 0))
                            .withStyle(ChatFormatting.AQUA));
        }
        return List.of(new ItemStack(item.get()).getHoverName(),
                Component.translatable("gui.guhs.bouwhulp.tip.aantal", c.getIntOr("N", 0))
                        .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);

        // The border is a rectangle one pixel larger on each side, then the panel covers it,
        // leaving a 1-pixel frame; the header band and two divider lines follow.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, PANEEL);
        g.fill(left, top, left + W, top + 18, KOP);
        g.fill(left, top + 18, left + W, top + 19, RAND);
        g.fill(left, top + PROJECT_Y - 2, left + W, top + PROJECT_Y - 1, RAND);

        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, DONKER, false);
        int niveau = data.getIntOr("Niveau", 0);
        int werk = werkNiveau();
        Component nv = Component.translatable("gui.guhs.bouwkeet.niveau." + niveau);
        // When the working level is below the built level, the header adds the no-power text if
        // Aan is set (default true) or the off text otherwise, and the line is drawn in red.
        if (werk < niveau) {
            nv = nv.copy().append(" ").append(Component.translatable(
                    data.getBooleanOr("Aan", true) ? "gui.guhs.bouwkeet.geen_kracht" : "gui.guhs.bouwkeet.uit")
                    .withStyle(ChatFormatting.ITALIC));
        }
        GidsTekst.passend(g, nv, left + W - 8, top + 5, 200, 0.75F,
                werk < niveau ? ROOD : LICHT, true);

        // het paneel van de gekozen tab; een onbekend id blijft leeg
        TabPagina pagina = PAGINAS.get(openTab());
        if (pagina != null) {
            pagina.teken(this, g, data.getCompoundOrEmpty("Tab"), left + 10, top + PAGINA_Y, W - 20, 146);
        }
        // The strip starts 2 below PROJECT_Y, the same origin the tooltip hit test in
        // extractRenderState uses.
        project(g, left + 10, top + PROJECT_Y + 2);
    }

    /** De projectstrook: naam en grootte, voortgang, bereik en wat er nog ontbreekt. */
    private void project(GuiGraphicsExtractor g, int x, int y) {
        CompoundTag pr = data.getCompoundOrEmpty("Project");
        if (pr.isEmpty()) {
            GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwkeet.geen_project"),
                    x, y, W - 20, 0.75F, LICHT);
            return;
        }
        String naam = pr.getStringOr("Naam", "");
        // A missing size falls back to 0 x 0 x 0 so the heading always has its three size
        // arguments.
        int[] gr = pr.getIntArray("Grootte").orElse(new int[]{0, 0, 0});
        Component kop = Component.translatable("gui.guhs.bouwkeet.project",
                naam.isEmpty() ? Component.translatable("gui.guhs.bouwhulp.project") : Component.literal(naam),
                gr[0], gr[1], gr[2], pr.getIntOr("Totaal", 0));
        GidsTekst.passend(g, kop.copy().withStyle(ChatFormatting.BOLD), x, y, W - 120,
                0.75F, DONKER, false);

        // resterende tijd tijdens het bouwen
        int gedaan = pr.getIntOr("Gedaan", 0), rest = pr.getIntOr("Rest", 0);
        double tempo = pr.getDoubleOr("Tempo", 0);
        // Shown only while building with a positive Tempo and blocks left; Rest / Tempo is rounded
        // up to whole seconds, e.g. 250 left at 2.0 gives 125 s, shown as (125 + 30) / 60 = 2
        // minutes, while anything under 90 s is shown in seconds.
        if (pr.getIntOr("Status", 0) == 1 && tempo > 0 && rest > 0) {
            int sec = (int) Math.ceil(rest / tempo);
            Component tijd = sec >= 90
                    ? Component.translatable("gui.guhs.bouwkeet.nog.min", (sec + 30) / 60)
                    : Component.translatable("gui.guhs.bouwkeet.nog.sec", sec);
            GidsTekst.passend(g, tijd, x + W - 20, y, 110, 0.75F, GROEN, true);
        }
        int buiten = pr.getIntOr("Buiten", 0);
        // A red line at y+34 gives the out-of-reach count with Bereik, followed by the next reach
        // when BereikVolgend is present, else the maximum-reach notice.
        if (buiten > 0) {
            // blokken buiten bereik, met het volgende bereik als dat er is
            Component tip = pr.contains("BereikVolgend")
                    ? Component.translatable("gui.guhs.bouwhulp.bereik.tip.volgend", pr.getIntOr("BereikVolgend", 0))
                    : Component.translatable("gui.guhs.bouwhulp.bereik.tip.max");
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.bereik.buiten",
                    buiten, pr.getIntOr("Bereik", 0)).append(" ").append(tip),
                    x, y + 34, W - 20, 0.70f, ROOD, false);
        }
        // Guarded so 0/0 never reaches the bar; e.g. 30 done and 90 left fill a quarter.
        if (gedaan + rest > 0) {
            GidsTekst.balk(g, x, y + 10, W - 20, 4, (float) gedaan / (gedaan + rest));
        }

        // de eerste twaalf tekort-items met hun aantal
        ListTag tekort = pr.getListOrEmpty("Tekort");
        if (tekort.isEmpty()) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.spook.alles_er"),
                    x, y + 17, W - 20, 0.75F, GROEN, false);
        } else {
            // A missing Dekking gives -1, which selects the plain shortage heading; 80 or more
            // switches the heading colour away from red.
            int dekking = pr.getIntOr("Dekking", -1);
            Component tekortKop = dekking < 0
                    ? Component.translatable("gui.guhs.bouwhulp.spook.tekort")
                    : Component.translatable("gui.guhs.bouwkeet.dekking", dekking);
            GidsTekst.passend(g, tekortKop, x, y + 17, 60, 0.75F,
                    dekking >= 80 ? 0xFFC8862A : ROOD, false);
            // Capped at twelve, the same cap the tooltip loop uses, so every drawn icon has a hit
            // box.
            for (int i = 0; i < Math.min(12, tekort.size()); i++) {
                CompoundTag c = tekort.getCompoundOrEmpty(i);
                Optional<Item> item = BuiltInRegistries.ITEM
                        .getOptional(Identifier.parse(c.getStringOr("Id", "minecraft:air")));
                int ix = x + 62 + i * 24;
                if (item.isPresent()) {
                    g.item(new ItemStack(item.get()), ix, y + 13);
                    GidsTekst.schaal(g, Component.literal(String.valueOf(c.getIntOr("N", 0))),
                            ix + 17, y + 24, 0.6F, ROOD, true);
                }
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
