/*
 * Draws a shop panel entirely from one server CompoundTag: the balance under Saldo, offers under
 * Aanbod sorted into tabs by their Groep, six offers per page, and an optional Melding line. init
 * builds the tab, buy, page and close buttons for the current group and page. extractBackground
 * draws the texts and icons at the same row positions. Subclasses supply the buy request and
 * whether an offer may be bought. update swaps in new data and rebuilds the buttons, keeping the
 * chosen tab and page.
 */
package nl.qualero.guhs.client.screen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

/**
 * Een winkelscherm: het saldo, een tab per groep, en per aanbod het icoon, de naam, een regel
 * eronder en een koopknop. Wat er staat komt helemaal van de server; een koop gaat terug via
 * {@link #koop}. De teksten staan onder één sleutel ({@code sleutel + ".titel"}, {@code ".groep."},
 * {@code ".koop"}, {@code ".sluit"}, {@code ".saldo"}, {@code ".gekocht_van"}).
 */
public abstract class WinkelScherm extends Screen {

    /**
     * Panel size in pixels; init centres it on the screen.
     */
    static final int W = 300, H = 214;
    /** Zoveel aanbod past er op één bladzijde. */
    static final int PER_PAGINA = 6;
    /**
     * Height of one offer row: the texts and buy button of row i both sit at top + 42 + i * 26.
     */
    static final int RIJ = 26;

    /** De kleuren van het scherm; {@code naam} is die van de naam van een aanbod. */
    public record Kleuren(int rand, int paneel, int kop, int donker, int naam, int licht) {}

    private final String sleutel;
    private final List<String> groepen;
    private final Kleuren kleur;
    /**
     * Replaced as a whole by update, and every read goes to this tag, so nothing of the old state
     * survives.
     */
    private CompoundTag data;
    /**
     * Index into groepen of the chosen tab; 0 when the screen opens.
     */
    private int groep;
    /**
     * Zero-based page within the chosen group, kept below paginas() by init.
     */
    private int pagina;
    /**
     * Panel corner, set in init because the screen size is only known then.
     */
    private int left, top;

    protected WinkelScherm(String sleutel, List<String> groepen, Kleuren kleur, CompoundTag data) {
        super(Component.translatable(sleutel + ".titel"));
        this.sleutel = sleutel;
        this.groepen = groepen;
        this.kleur = kleur;
        this.data = data;
    }

    /** Stuurt de koop van dit aanbod naar de server. */
    protected abstract void koop(String id);

    /** Zegt de server dat dit aanbod te koop is? */
    protected abstract boolean kan(CompoundTag aanbod);

    /** Wat er staat als de gekozen groep leeg is, of null voor niets. */
    @Nullable
    protected Component leeg() {
        // By default an empty group shows no text.
        return null;
    }

    /** Een nieuwe stand van de server: het scherm bouwt zich opnieuw op, op dezelfde tab. */
    public void update(CompoundTag nieuw) {
        data = nieuw;
        // rebuildWidgets runs init again, which clamps pagina if the new data has fewer offers in
        // this group.
        rebuildWidgets();
    }

    /** Het aanbod in de gekozen groep. */
    private List<CompoundTag> aanbod() {
        String g = groepen.get(groep);
        // Rebuilt on every call by scanning the whole list; entries that are not compound tags, or
        // whose Groep differs, are skipped, and a missing Groep counts as the empty string.
        List<CompoundTag> uit = new ArrayList<>();
        for (Tag t : data.getListOrEmpty("Aanbod")) {
            if (t instanceof CompoundTag c && g.equals(c.getStringOr("Groep", ""))) uit.add(c);
        }
        return uit;
    }

    private int paginas() {
        // Rounded up and at least 1: 13 offers give 3 pages, and none gives 1, so the footer reads
        // 1/1 and pagina clamps to 0.
        return Math.max(1, (aanbod().size() + PER_PAGINA - 1) / PER_PAGINA);
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        pagina = Math.min(pagina, paginas() - 1);

        // Een tab per groep.
        int tb = (W - 16) / groepen.size();
        // Tabs share the width minus 16 pixels of margin evenly: with 4 groups each gets 71
        // pixels, drawn 69 wide with a 2-pixel gap.
        for (int i = 0; i < groepen.size(); i++) {
            // Copied to a final local so each tab's lambda keeps its own index.
            final int g = i;
            Button tab = Button.builder(Component.translatable(sleutel + ".groep." + groepen.get(i)),
                    b -> {
                        groep = g;
                        // Switching tab returns to the first page, since the old page may not
                        // exist in the new group.
                        pagina = 0;
                        rebuildWidgets();
                    }).bounds(left + 8 + i * tb, top + 20, tb - 2, 16).build();
            // The current tab is disabled, which both marks it and makes clicking it do nothing.
            tab.active = i != groep;
            addRenderableWidget(tab);
        }

        // Een koopknop per aanbod; alleen actief als de server zegt dat het kan.
        List<CompoundTag> lijst = aanbod();
        for (int i = 0; i < PER_PAGINA; i++) {
            // Offer index across pages: page 1, row 2 is offer 8.
            int n = pagina * PER_PAGINA + i;
            if (n >= lijst.size()) break;
            CompoundTag a = lijst.get(n);
            // The id is captured when the button is built; an offer without Id sends the empty
            // string.
            String id = a.getStringOr("Id", "");
            // The price, 0 if absent, is the argument of the .koop translation.
            Button knop = Button.builder(Component.translatable(sleutel + ".koop", a.getIntOr("Prijs", 0)),
                    b -> koop(id))
                    .bounds(left + W - 70, top + 42 + i * RIJ, 60, 18).build();
            knop.active = kan(a);
            addRenderableWidget(knop);
        }

        // Bladeren en sluiten.
        Button terug = Button.builder(Component.literal("<"), b -> {
            pagina--;
            rebuildWidgets();
        }).bounds(left + 8, top + H - 22, 20, 18).build();
        // Back is active only past the first page and forward only before the last, so clicking
        // keeps pagina within 0 through paginas() - 1.
        terug.active = pagina > 0;
        addRenderableWidget(terug);
        Button verder = Button.builder(Component.literal(">"), b -> {
            pagina++;
            rebuildWidgets();
        }).bounds(left + 60, top + H - 22, 20, 18).build();
        verder.active = pagina < paginas() - 1;
        addRenderableWidget(verder);
        addRenderableWidget(Button.builder(Component.translatable(sleutel + ".sluit"), b -> onClose())
                .bounds(left + W - 58, top + H - 22, 50, 18).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The one-pixel border is a larger fill under the panel; the 18-pixel header is then drawn
        // over the panel's top.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, kleur.rand());
        g.fill(left, top, left + W, top + H, kleur.paneel());
        g.fill(left, top, left + W, top + 18, kleur.kop());
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, kleur.donker(), false);
        Component saldo = Component.translatable(sleutel + ".saldo", data.getIntOr("Saldo", 0));
        // Right-aligned: the balance text ends 8 pixels from the panel's right edge.
        g.text(font, saldo, left + W - 8 - font.width(saldo), top + 5, kleur.donker(), false);

        List<CompoundTag> lijst = aanbod();
        Component leeg = leeg();
        if (lijst.isEmpty() && leeg != null) {
            g.text(font, leeg, left + 10, top + 46, kleur.licht(), false);
        }
        // Without a loaded level there is no registry access to parse item stacks, so icons are
        // left out.
        var reg = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.registryAccess();
        for (int i = 0; i < PER_PAGINA; i++) {
            int n = pagina * PER_PAGINA + i;
            if (n >= lijst.size()) break;
            CompoundTag a = lijst.get(n);
            int y = top + 42 + i * RIJ;
            // Parsed from the offer's Icoon tag on every frame; an empty result draws no icon.
            ItemStack icoon = reg == null ? ItemStack.EMPTY : Nbt.parseStack(reg, a.getCompoundOrEmpty("Icoon"));
            if (!icoon.isEmpty()) g.item(icoon, left + 10, y + 1);
            g.text(font, Tekst.get(a, "Naam"), left + 30, y, kleur.naam(), false);
            // The second line is the condition when there is one, else the count bought when there
            // is a maximum, else the explanation.
            int max = a.getIntOr("Max", 0);
            Component onder = a.contains("Eis") ? Tekst.get(a, "Eis")
                    : max > 0 ? Component.translatable(sleutel + ".gekocht_van", a.getIntOr("Gekocht", 0), max)
                    : Tekst.get(a, "Uitleg");
            g.text(font, onder, left + 30, y + 10, kleur.licht(), false);
        }

        if (data.contains("Melding")) {
            // The message sits between the page controls and the close button.
            g.text(font, Tekst.get(data, "Melding"), left + 90, top + H - 17, kleur.donker(), false);
        }
        // Page number counted from one, e.g. 2/3, between the < and > buttons.
        g.text(font, Component.literal((pagina + 1) + "/" + paginas()), left + 34, top + H - 17, kleur.licht(), false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the shop is open.
        return false;
    }
}
