/*
 * Shows a spec picker for the player's class, built from a CompoundTag the server sends. init
 * places one card per spec and one button under each card; its label and action depend on the
 * tag's spec, specOpen and specWisselNee fields. extractRenderState draws the headings, the cards
 * and their three steps, then the buttons on top. zet swaps in a newer tag and rebuilds the
 * buttons while the screen stays open. Buttons send a KlassenPayloads.Actie to the server, and
 * choosing a spec also closes the screen.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlassenPayloads;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;

/**
 * De spec-kiezer: een kaart per spec van de klasse, naast elkaar gecentreerd, met
 * kop en onderkop erboven en per kaart een knop onderaan.
 */
public final class SpecScherm extends Screen {

    /**
     * Card width and height and the gap between cards, in GUI pixels; layout, hover tests and
     * button positions all derive from these.
     */
    private static final int KAART_B = 170;
    private static final int KAART_H = 214;
    private static final int GAT = 12;

    /**
     * Read anew on each init and each frame, so replacing it through zet updates both the buttons
     * and the drawing.
     */
    private CompoundTag t;
    private int left, top;

    public SpecScherm(CompoundTag t) { super(Component.translatable("vadsrijk.klassen.spec.kop")); this.t = t; }

    /**
     * rebuildWidgets clears the buttons and runs init again, so the new tag's state shows at once.
     */
    public void zet(CompoundTag t) { this.t = t; rebuildWidgets(); }

    /**
     * A tag without a class falls back to "knuffelridder".
     */
    private String klasse() { return t.getStringOr("klasse", "knuffelridder"); }

    private List<Spec> specs() { return Spec.vanKlasse(klasse()); }

    @Override
    protected void init() {
        // Centres the width of two cards plus one gap: with width 480 this is (480 - 352) / 2 =
        // 64.
        left = (this.width - (2 * KAART_B + GAT)) / 2;
        // Keeps at least 30 px above the cards for the headings drawn at top - 26 and top - 11;
        // height 240 gives (240 - 214) / 2 + 8 = 21, raised to 30.
        top = Math.max(30, (this.height - KAART_H) / 2 + 8);
        // An empty spec means none is chosen yet; an empty specWisselNee means switching is
        // allowed.
        String mijn = t.getStringOr("spec", "");
        boolean open = t.getBooleanOr("specOpen", false);
        String nee = t.getStringOr("specWisselNee", "");
        int i = 0;
        for (Spec s : specs()) {
            // Each next card starts KAART_B + GAT = 182 px further right.
            int x = left + i * (KAART_B + GAT);
            Component naam = Component.translatable(s.naamKey());
            Button b;
            // The branches are tried in order: an open choice overrides everything, then the own
            // spec, then a switch offer once a spec is chosen, else a disabled "later" button.
            if (open) {
                // Spec-keuze staat open: deze knop kiest de spec.
                b = Button.builder(
                        Component.translatable("vadsrijk.klassen.spec.word", naam).withStyle(ChatFormatting.BOLD),
                        k -> { ClientPacketDistributor.sendToServer(new KlassenPayloads.Actie("spec_kies", s.id)); onClose(); })
                        .bounds(x + 8, top + KAART_H - 24, KAART_B - 16, 18)
                        .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.spec.word.tip"))).build();
            } else if (s.id.equals(mijn)) {
                // The own spec's button does nothing and is disabled; it only labels the card.
                b = Button.builder(Component.translatable("vadsrijk.klassen.spec.jouw"), k -> {})
                        .bounds(x + 8, top + KAART_H - 24, KAART_B - 16, 18).build();
                b.active = false;
            } else if (!mijn.isEmpty()) {
                // specWissel is a number of seconds, 0 when absent.
                long sec = t.getLongOr("specWissel", 0);
                // Seconds of a minute or more are shown as whole minutes plus one: 125 s gives "3
                // min", 60 s gives "2 min", 45 s stays "45 s".
                Component tip = nee.isEmpty()
                        ? Component.translatable("vadsrijk.klassen.spec.wissel.tip")
                        : Component.translatable("vadsrijk.klassen.spec.nee." + nee,
                        sec >= 60 ? (sec / 60 + 1) + " min" : sec + " s");
                // The switch action carries an empty argument instead of this card's spec id, so
                // every switch button sends the same request.
                b = Button.builder(Component.translatable("vadsrijk.klassen.spec.wissel", naam),
                        k -> ClientPacketDistributor.sendToServer(new KlassenPayloads.Actie("spec_wissel", "")))
                        .bounds(x + 8, top + KAART_H - 24, KAART_B - 16, 18).tooltip(Tooltip.create(tip)).build();
                // Switching is clickable only when the server gave no refusal reason; the reason
                // still shows in the tooltip.
                b.active = nee.isEmpty();
            } else {
                b = Button.builder(Component.translatable("vadsrijk.klassen.spec.later"), k -> {})
                        .bounds(x + 8, top + KAART_H - 24, KAART_B - 16, 18)
                        .tooltip(Tooltip.create(Component.translatable("vadsrijk.klassen.spec.later.tip"))).build();
                b.active = false;
            }
            addRenderableWidget(b);
            i++;
        }
        // An 80 px wide close button, centred 8 px below the cards.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), k -> onClose())
                .bounds(this.width / 2 - 40, top + KAART_H + 8, 80, 18).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        // A translucent gradient is drawn over the default background.
        g.fillGradient(0, 0, this.width, this.height, 0xA0401A34, 0xD02A1022);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Kop + onderkop boven de kaarten.
        g.pose().pushMatrix();
        // Translating before scaling makes the 1.5x heading scale around the screen centre, so it
        // is drawn at 0, 0.
        g.pose().translate(this.width / 2F, top - 26);
        g.pose().scale(1.5F, 1.5F);
        g.centeredText(this.font, Component.translatable("vadsrijk.klassen.spec.kop").withStyle(ChatFormatting.BOLD), 0, 0, 0xFFFFC2E8);
        // Popping restores the pose so later drawing is not scaled.
        g.pose().popMatrix();
        g.centeredText(this.font, Component.translatable(
                t.getBooleanOr("specOpen", false) ? "vadsrijk.klassen.spec.onderkop.kies" : "vadsrijk.klassen.spec.onderkop",
                Component.translatable(Klassen.ofRidder(klasse()).naamKey())),
                this.width / 2, top - 11, 0xFFD8B8CC);
        String mijn = t.getStringOr("spec", "");
        // Counts the steps reached in this class, 0 when absent; only the player's own spec card
        // uses it.
        int stap = t.getIntOr("adv_" + klasse(), 0);
        int i = 0;
        for (Spec s : specs()) {
            int x = left + i * (KAART_B + GAT), y = top;
            // ORing in full alpha makes a colour given without alpha opaque, e.g. 0x3366CC becomes
            // 0xFF3366CC.
            int kl = 0xFF000000 | s.kleur;
            // Rand: wit bij hover of bij de eigen spec, anders in de spec-kleur.
            boolean hover = mx >= x && mx < x + KAART_B && my >= y && my < y + KAART_H;
            boolean jouw = s.id.equals(mijn);
            // The border is a rectangle 2 px larger on each side, which the inner fill then covers
            // except for the rim.
            g.fill(x - 2, y - 2, x + KAART_B + 2, y + KAART_H + 2, hover || jouw ? 0xFFFFFFFF : kl);
            g.fill(x, y, x + KAART_B, y + KAART_H, 0xF0301424);
            g.fillGradient(x, y, x + KAART_B, y + 40, kl, 0xF0301424); // kop-band in de spec-kleur
            g.item(stack(s.icoon), x + 6, y + 6);
            g.pose().pushMatrix();
            g.pose().translate(x + KAART_B / 2F, y + 7);
            g.pose().scale(1.3F, 1.3F);
            g.centeredText(this.font, Component.translatable(s.naamKey()).withStyle(ChatFormatting.BOLD), 0, 0, 0xFFFFFFFF);
            g.pose().popMatrix();
            g.centeredText(this.font, Component.translatable("vadsrijk.klassen.spec." + s.id + ".rol"),
                    x + KAART_B / 2, y + 23, 0xFFFFF0F8);

            // ty is a running y cursor; each block sets it to just below what it drew.
            int ty = y + 42;
            // Korte omschrijving, gewikkeld op de kaartbreedte.
            ty = tekst(g, Component.translatable("vadsrijk.klassen.spec." + s.id + ".kort"),
                    x + 7, ty, KAART_B - 14, 0xFFE8C8DA, 0.8F) + 4;
            // De drie stappen: nummer, titel, level en korte uitleg; behaalde stappen gemarkeerd.
            for (int st = 1; st <= 3; st++) {
                // Step st is highlighted gold only on the player's own card and only once stap has
                // reached it, e.g. stap 2 marks steps 1 and 2.
                boolean heeft = jouw && stap >= st;
                g.fill(x + 6, ty, x + 16, ty + 10, heeft ? 0xFFFFD24A : kl);
                g.centeredText(this.font, String.valueOf(st), x + 11, ty + 1, 0xFF2A1022);
                g.text(this.font, Component.translatable(s.titelKey(st)).withStyle(ChatFormatting.BOLD),
                        x + 19, ty + 1, heeft ? 0xFFFFD24A : 0xFFFFFFFF, false);
                Component lv = Component.translatable("vadsrijk.klassen.spec.stap_lv",
                        st == 1 ? 17 : st == 2 ? 35 : 58);
                // Right-aligned 6 px from the card's right edge by subtracting the text width.
                g.text(this.font, lv, x + KAART_B - 6 - this.font.width(lv), ty + 1, 0xFF8A6A7E, false);
                ty += 11;
                ty = tekst(g, Component.translatable("vadsrijk.klassen.adv.kort." + s.id + "." + st),
                        x + 9, ty, KAART_B - 16, 0xFFE8C8DA, 0.7F) + 3;
            }
            i++;
        }
        // Called last so the buttons are drawn over the cards.
        super.extractRenderState(g, mx, my, pt); // widgets (knoppen) eroverheen
    }

    /** Tekst wikkelen op {@code breed} px, op {@code schaal}. Geeft de y ná de tekst terug. */
    private int tekst(GuiGraphicsExtractor g, Component c, int x, int y, int breed, int kleur, float schaal) {
        // The wrap width is divided by the scale so the scaled lines fit breed: 156 px at 0.8
        // wraps at 195 unscaled px.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(schaal, schaal);
        int ry = 0;
        for (FormattedCharSequence r : this.font.split(c, (int) (breed / schaal))) {
            g.text(this.font, r, 0, ry, kleur, false);
            // Each line advances 9 unscaled pixels.
            ry += 9;
        }
        g.pose().popMatrix();
        // The used height is scaled back and rounded up: three lines at 0.8 give 27 * 0.8 = 21.6,
        // so y + 22; no lines return y unchanged.
        return y + (int) Math.ceil(ry * schaal);
    }

    private static ItemStack stack(String id) {
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        // Pink dye stands in when the lookup yields null.
        return new ItemStack(it == null ? Items.PINK_DYE : it);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
