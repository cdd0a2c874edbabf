/*
 * Shows one card per available class side by side, each with a choose button that sends that
 * class's id to the server and then closes the screen. init works out the centred layout from the
 * class count and stores left and top. The render pass reuses those two fields to draw the cards
 * at the same positions, so it depends on init having run first. On every frame it draws the
 * title, then each card's border, header, name, role, three weapon icons and up to four skills
 * with short wrapped descriptions, and finally the buttons.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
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

import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlassenPayloads;

/** De klassekeuze: een kaart per klasse, met kleur, rol, wapens en vaardigheden (met toets-blokje).
 * Klik 'Kies' → {@code Actie("kies", id)} naar de server. */
public final class KeuzeScherm extends Screen {

    private static final int KAART_B = 126;
    private static final int KAART_H = 206;
    private static final int GAT = 8;
    /**
     * Labels for the key squares, taken by skill position; with four entries, the render loop
     * stops at index 3.
     */
    private static final String[] TOETS = {"R", "V", "G", "Z"}; // 1..4

    private CompoundTag t;
    private int left;
    private int top;

    public KeuzeScherm(CompoundTag t) {
        super(Component.translatable("vadsrijk.klassen.kies.kop"));
        this.t = t;
    }

    public void zet(CompoundTag t) {
        this.t = t;
    }

    /**
     * Gives the card's ARGB accent colour; any other id, including knuffelridder, falls back to
     * pink.
     */
    private static int kleur(String id) {
        return switch (id) {
            case "pluisjager" -> 0xFF6FD8A8;
            case "vadsmagier" -> 0xFFB58CFF;
            default -> 0xFFFF7AC8;
        };
    }

    /** De 3 basiswapens per klasse. */
    private static String[] wapens(String id) {
        // The returned ids are parsed by stack(), which shows pink dye for an id the item registry
        // does not know.
        return switch (id) {
            case "pluisjager" -> new String[]{"guhs:vr_kl_pluisboog", "guhs:vr_kl_snoepkruisboog", "guhs:vr_kl_eikelkatapult"};
            case "vadsmagier" -> new String[]{"guhs:vr_kl_rozenstaf", "guhs:vr_kl_zwamstokje", "guhs:vr_kl_slijmboek"};
            default -> new String[]{"guhs:vr_kussenzwaard", "guhs:vr_knuffelknots", "guhs:vr_pluishamer"};
        };
    }

    /**
     * Rebuilt on every call, in a fixed order, and skips ids for which Klassen.van returns null,
     * so init and each frame see the same cards in the same order.
     */
    private List<Klasse> klassen() {
        List<Klasse> l = new ArrayList<>();
        for (String id : new String[]{"knuffelridder", "pluisjager", "vadsmagier"}) {
            Klasse k = Klassen.van(id);
            if (k != null) {
                l.add(k);
            }
        }
        return l;
    }

    @Override
    protected void init() {
        int n = klassen().size();
        // Example with three classes: 3*126 + 2*8 = 394 wide, so on a screen 854 wide left is
        // (854-394)/2 = 230; with no classes no buttons are added.
        int totaal = n * KAART_B + (n - 1) * GAT;
        left = (this.width - totaal) / 2;
        // The floor of 26 keeps the title, drawn at top-22, from leaving the screen.
        top = Math.max(26, (this.height - KAART_H) / 2 + 8);

        // "Kies"-knop per kaart.
        int i = 0;
        for (Klasse k : klassen()) {
            // Uses the same x formula as the render loop, so the buttons line up with the drawn
            // cards.
            int x = left + i * (KAART_B + GAT);
            addRenderableWidget(Button.builder(
                            Component.translatable("vadsrijk.klassen.kies.knop", Component.translatable(k.naamKey())).withStyle(ChatFormatting.BOLD),
                            b -> {
                                // The lambda captures k, so each button sends its own class id
                                // before closing.
                                ClientPacketDistributor.sendToServer(new KlassenPayloads.Actie("kies", k.id()));
                                onClose();
                            })
                    .bounds(x + 6, top + KAART_H - 24, KAART_B - 12, 18)
                    .build());
            i++;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        // Draws a translucent purple wash over the default background.
        g.fillGradient(0, 0, this.width, this.height, 0xA0401A34, 0xD02A1022);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Kop (groot) + onderschrift.
        g.pose().pushMatrix();
        // Translating before scaling keeps the scaled title centred on the screen's midpoint.
        g.pose().translate(this.width / 2f, top - 22);
        g.pose().scale(1.6f, 1.6f);
        g.centeredText(this.font, Component.translatable("vadsrijk.klassen.kies.kop").withStyle(ChatFormatting.BOLD), 0, 0, 0xFFFFC2E8);
        g.pose().popMatrix();
        g.centeredText(this.font, Component.translatable("vadsrijk.klassen.kies.onderkop"), this.width / 2, top - 8, 0xFFD8B8CC);

        int i = 0;
        for (Klasse k : klassen()) {
            int x = left + i * (KAART_B + GAT);
            int y = top;
            int kl = kleur(k.id());
            // The bounds are half-open, so the hover test matches the card's filled area.
            boolean hover = mx >= x && mx < x + KAART_B && my >= y && my < y + KAART_H;
            // kaart + kleurrand
            g.fill(x - 2, y - 2, x + KAART_B + 2, y + KAART_H + 2, hover ? 0xFFFFFFFF : kl);
            g.fill(x, y, x + KAART_B, y + KAART_H, 0xF0301424);
            g.fillGradient(x, y, x + KAART_B, y + 40, kl, 0xF0301424); // kleur-kop

            // naam
            g.pose().pushMatrix();
            g.pose().translate(x + KAART_B / 2f, y + 6);
            g.pose().scale(1.25f, 1.25f);
            g.centeredText(this.font, Component.translatable(k.naamKey()).withStyle(ChatFormatting.BOLD), 0, 0, 0xFFFFFFFF);
            g.pose().popMatrix();
            g.centeredText(this.font, Component.translatable("vadsrijk.klassen.kies.rol." + k.id()), x + KAART_B / 2, y + 20, 0xFFFFF0F8);

            // wapens — de drie basiswapens
            String[] w = wapens(k.id());
            for (int j = 0; j < w.length; j++) {
                // Three icons 20 apart, starting at centre-28; for a card 126 wide they begin at
                // 35, 55 and 75 from its left edge.
                g.item(stack(w[j]), x + KAART_B / 2 - 28 + j * 20, y + 31);
            }

            // vaardigheden (met toets-blokje)
            int ty = y + 52;
            List<Vaardigheid> vs = k.vaardigheden();
            for (int j = 0; j < vs.size() && j < 4; j++) {
                Vaardigheid v = vs.get(j);
                // The fourth skill's square is gold; the others use the class colour.
                g.fill(x + 5, ty, x + 15, ty + 10, j == 3 ? 0xFFFFD24A : kl);
                g.centeredText(this.font, TOETS[j], x + 10, ty + 1, 0xFF2A1022);
                g.text(this.font, Component.translatable(v.naamKey()).withStyle(ChatFormatting.BOLD), x + 18, ty + 1, 0xFFFFFFFF, false);
                ty += 11;
                // korte beschrijving onder de vaardigheid
                g.pose().pushMatrix();
                g.pose().translate(x + 7, ty);
                g.pose().scale(0.75f, 0.75f);
                int ry = 0;
                // The 152 wrap width is in scaled units, which at 0.75 is 114 pixels and fits
                // inside the card after the 7-pixel indent.
                for (FormattedCharSequence regel : this.font.split(Component.translatable("vadsrijk.klassen.kort." + v.id()), 152)) {
                    g.text(this.font, regel, 0, ry, 0xFFE8C8DA, false);
                    ry += 9;
                }
                g.pose().popMatrix();
                // ry is in scaled units, so three lines (ry 27) advance 20 pixels plus a 4-pixel
                // gap.
                ty += (int) (ry * 0.75f) + 4;
            }
            i++;
        }
        // Called last so that the buttons are drawn on top of the cards.
        super.extractRenderState(g, mx, my, pt);
    }

    private static ItemStack stack(String id) {
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        // Falls back to pink dye when the lookup yields null.
        return new ItemStack(it == null ? Items.PINK_DYE : it);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
