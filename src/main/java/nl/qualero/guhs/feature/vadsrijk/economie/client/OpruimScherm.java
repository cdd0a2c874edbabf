/*
 * Renders a scrollable list of gear rows read from the "gear" list in data, each with an item
 * slot, a shortened name, a verdict label, a coin value, a half-size preview of the dismantle
 * yield and action buttons. Below the list it shows three material counts and, when "smelt" is
 * set, a grid of smelt recipes with a back button. Every button hands an action name to doe, some
 * with a tag carrying "slot" and "ok" or a recipe "id", and bulk or costly actions pass through
 * vraag first. The scroll offset is clamped on new data and on wheel input against the row count
 * minus the visible rows.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;

/** Het opruimen-scherm: een lijst van gear om te ontmantelen, te verkopen of op slot
 * te zetten, met daaronder je materiaal. */
public class OpruimScherm extends EcoScherm {
    /**
     * Row height in pixels; each row is filled RIJ - 2 tall, leaving a 2 px gap, and the scrollbar
     * track height is derived from it.
     */
    private static final int RIJ = 22;

    /**
     * Index of the first visible gear row, kept between 0 and max(0, size - zicht()).
     */
    private int scroll;

    /**
     * The title key depends on "verkoopt" and the height on "smelt": 250 px with the smelt block,
     * otherwise 236.
     */
    public OpruimScherm(CompoundTag data, List<ItemStack> items) {
        super("opruim", Component.translatable("vadsrijk.economie.opruim."
                + (data.getBooleanOr("verkoopt", false) ? "titel_smid" : "titel")),
                data, items, 330, data.getBooleanOr("smelt", false) ? 250 : 236);
    }

    /** Bij een smid komt er een omsmelt-blok onder het materiaal. */
    private boolean smid() {
        return data.getBooleanOr("smelt", false);
    }

    /** Hoeveel rijen er tegelijk zichtbaar zijn. */
    private int zicht() {
        // Smith mode shows two fewer rows because the material block starts 84 px above the bottom
        // instead of 30, leaving room for the recipes.
        return smid() ? 5 : 7;
    }

    @Override
    protected void opNieuweData() {
        // Clamps scroll when the list shrinks; for example, with 4 entries and 7 visible rows,
        // max(0, 4 - 7) is 0, so scroll resets to 0.
        scroll = Math.min(scroll, Math.max(0, data.getListOrEmpty("gear").size() - zicht()));
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        boolean verkoopt = data.getBooleanOr("verkoopt", false);
        int y = top + 22;
        CompoundTag sam = data.getCompoundOrEmpty("slechter");
        int n = sam.getIntOr("aantal", 0);
        // With two buttons side by side each gets (w - 20) / 2; for w = 330 that is 155, and the
        // second button at left + 167 ends at left + 322, mirroring the 8 px left margin.
        int bw = verkoopt ? (w - 20) / 2 : w - 16;
        // Both bulk buttons are disabled when "slechter.aantal" is 0, and a click only reaches doe
        // after the vraag prompt.
        knop(g, mx, my, left + 8, y, bw, 14,
                Component.translatable("vadsrijk.economie.winkel.ontmantel_slechter", n), n > 0,
                () -> vraag(vraagSlechter(sam, false), () -> doe("ontmantelslechter")));
        if (verkoopt) {
            knop(g, mx, my, left + 12 + bw, y, bw, 14,
                    Component.translatable("vadsrijk.economie.winkel.verkoop_slechter", n), n > 0,
                    () -> vraag(vraagSlechter(sam, true), () -> doe("verkoopslechter")));
        }
        y += 18;
        g.text(font, Component.translatable("vadsrijk.economie.opruim.uitleg"), left + 8, y, 0xFF8A5A84, false);
        y += 11;
        ListTag l = data.getListOrEmpty("gear");
        // The empty-list message is drawn but the loop and scrollbar below still run harmlessly
        // with zero entries.
        if (l.isEmpty()) {
            g.centeredText(font, Component.translatable("vadsrijk.economie.opruim.leeg"),
                    left + w / 2, y + 30, 0xFF8A5A84);
        }
        int zicht = zicht();
        // Draws rows scroll through min(size, scroll + zicht) - 1, placing each at its offset from
        // the first visible row.
        for (int i = scroll; i < Math.min(l.size(), scroll + zicht); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            int ry = y + (i - scroll) * RIJ;
            // A hovered row gets the highlight color; otherwise the stripe follows the absolute
            // index i, so stripes stay with their entries while scrolling.
            g.fill(left + 6, ry, left + w - 6, ry + RIJ - 2,
                    binnen(mx, my, left + 6, ry, w - 12, RIJ - 2) ? 0xFFFFB8DC
                            : i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            rij(g, mx, my, t, ry, verkoopt);
        }
        // The scrollbar appears only when there are more entries than visible rows.
        if (l.size() > zicht) {
            int bh = zicht * RIJ - 2;
            // The thumb height is proportional with a 12 px minimum; with 7 visible rows bh is
            // 152, and 14 entries give a thumb of 152 * 7 / 14 = 76.
            int kh = Math.max(12, bh * zicht / l.size());
            // With those numbers the thumb moves (152 - 76) * scroll / 7, so at the largest scroll
            // of 7 it sits at y + 76 and its bottom meets the track end.
            int ky = y + (bh - kh) * scroll / Math.max(1, l.size() - zicht);
            g.fill(left + w - 5, y, left + w - 2, y + bh, 0x40FF5FAF);
            g.fill(left + w - 5, ky, left + w - 2, ky + kh, 0xFFFF5FAF);
        }
        // het materiaal van de speler, onderaan het scherm
        int my0 = top + h - (smid() ? 84 : 30);
        kop(g, Component.translatable("vadsrijk.economie.opruim.jouw_materiaal"), left + 8, my0 + 4);
        // The first material slot starts 10 px past the header text, and each materiaal call
        // returns the x for the next one.
        int x = left + 8 + font.width(Component.translatable("vadsrijk.economie.opruim.jouw_materiaal")) + 10;
        x = materiaal(g, mx, my, x, my0, new ItemStack((ItemLike) EcoSpul.SMEEDSTOFJE.get()),
                data.getIntOr("stofjes", 0));
        x = materiaal(g, mx, my, x, my0, new ItemStack((ItemLike) EcoSpul.SMEEDSPLINTER.get()),
                data.getIntOr("splinters", 0));
        materiaal(g, mx, my, x, my0, new ItemStack((ItemLike) EcoSpul.SMEEDKRISTAL.get()),
                data.getIntOr("kristallen", 0));
        if (smid()) {
            // omsmelt-recepten, drie per rij, elk met een eigen knop
            int sy = my0 + 20;
            kop(g, Component.translatable("vadsrijk.economie.opruim.omsmelten"), left + 8, sy + 5);
            ListTag sm = data.getListOrEmpty("omsmelten");
            int sx = left + 70;
            for (int i = 0; i < sm.size(); i++) {
                CompoundTag t = sm.getCompoundOrEmpty(i);
                // Recipes form a grid of three 84 px columns with 20 px rows; entry 4, for
                // example, lands in column 1 of row 1.
                int cx = sx + (i % 3) * 84;
                int cy = sy + (i / 3) * 20;
                g.text(font, t.getIntOr("n", 1) + "x", cx, cy + 5, 0xFF4A1E46, false);
                slot(g, mx, my, cx + 12, cy, item(t.getIntOr("in", -1)), false);
                g.text(font, "→", cx + 32, cy + 5, 0xFF4A1E46, false);
                slot(g, mx, my, cx + 40, cy, item(t.getIntOr("uit", -1)), false);
                // The id is copied to a local so the button lambda sends this recipe's id; a
                // missing id is sent as an empty string.
                String id = t.getStringOr("id", "");
                knop(g, mx, my, cx + 60, cy + 2, 20, 14, Component.literal("✓"),
                        t.getBooleanOr("kan", false),
                        () -> { CompoundTag a = new CompoundTag(); a.putString("id", id);
                            doe("omsmelt", a); });
            }
            knop(g, mx, my, left + w - 100, my0 + 3, 90, 12,
                    Component.translatable("vadsrijk.economie.opruim.knop.terug"), true, () -> doe("terug"));
        }
    }

    /**
     * Draws one gear row and its buttons; each button captures this row's "slot", so an action
     * always targets the entry that was drawn.
     */
    private void rij(GuiGraphicsExtractor g, int mx, int my, CompoundTag t, int ry, boolean verkoopt) {
        ItemStack s = item(t.getIntOr("item", -1));
        slot(g, mx, my, left + 8, ry + 1, s, false);
        String naam = s.getHoverName().getString();
        int ruimte = 100;
        // Names wider than 100 px are cut to 100 minus the width of "..." before the dots are
        // appended, so the result stays within 100 px.
        if (font.width(naam) > ruimte) naam = font.plainSubstrByWidth(naam, ruimte - font.width("...")) + "...";
        g.text(font, naam, left + 30, ry + 2, 0xFF4A1E46, false);
        int o = t.getIntOr("oordeel", -9);
        // 'hand': het stuk kan niet verkocht of ontmanteld worden
        boolean hand = t.getBooleanOr("hand", false);
        // "hand" overrides the verdict; otherwise 1, -1, 0 and 9 pick a label, and any other
        // value, including the -9 default for a missing key, shows "geen".
        String ok = hand ? "hand" : o == 1 ? "beter" : o == -1 ? "slechter" : o == 0 ? "gelijk"
                : o == 9 ? "leeg" : "geen";
        int kleur = hand ? 0xFF8A5A84 : (o == 1 || o == 9) ? 0xFF2E9E5A : (o == -1 ? 0xFFD0306A : 0xFF8A5A84);
        g.text(font, Component.translatable("vadsrijk.economie.opruim.oordeel." + ok), left + 30, ry + 11, kleur, false);
        munten(g, left + 186, ry + 2, t.getLongOr("waarde", 0L), true, false);
        // wat ontmantelen oplevert, op halve grootte getekend
        ItemStack uit = item(t.getIntOr("opbrengst", -1));
        // The push, translate and scale are undone by popMatrix, so the half scale applies only to
        // the yield icon.
        g.pose().pushMatrix();
        g.pose().translate(left + 160, ry + 11);
        g.pose().scale(0.5F, 0.5F);
        g.item(uit, 0, 0);
        g.pose().popMatrix();
        g.text(font, "x" + uit.getCount(), left + 170, ry + 11, 0xFF4A1E46, false);
        tip(mx, my, left + 158, ry + 10, 30, 10, List.of(
                Component.translatable("vadsrijk.economie.opruim.tooltip.ontmantel",
                        uit.getCount() + "x " + uit.getHoverName().getString())));
        int slot = t.getIntOr("slot", -1);
        boolean op = t.getBooleanOr("slot_op", false);
        // knoppen van rechts naar links: verkoop (alleen als er verkocht wordt), ontmantel, slot
        int bx = left + w - 10;
        if (verkoopt) {
            // Sell and dismantle are disabled while the entry is locked or marked "hand"; the lock
            // button is always enabled.
            knop(g, mx, my, bx - 44, ry + 2, 44, 16,
                    Component.translatable("vadsrijk.economie.opruim.knop.verkoop"), !op && !hand,
                    () -> actie("verkoop", slot, false));
            bx -= 48;
        }
        boolean kostbaar = t.getBooleanOr("kostbaar", false);
        // A "kostbaar" entry asks for confirmation first and then sends ok = true; other entries
        // are dismantled at once with ok = false.
        knop(g, mx, my, bx - 56, ry + 2, 56, 16,
                Component.translatable("vadsrijk.economie.opruim.knop.ontmantel"), !op && !hand, () -> {
                    if (kostbaar) vraag(List.of(Component.translatable("vadsrijk.economie.opruim.vraag.een", s.getHoverName())
                                    .withStyle(ChatFormatting.BOLD),
                                    Component.translatable("vadsrijk.economie.opruim.tooltip.ontmantel",
                                            uit.getCount() + "x " + uit.getHoverName().getString())),
                            () -> actie("ontmantel", slot, true));
                    else actie("ontmantel", slot, false);
                });
        bx -= 60;
        knop(g, mx, my, bx - 18, ry + 2, 18, 16,
                Component.literal(op ? "🔒" : "🔓"), true, () -> actie("vergrendel", slot, false));
        tip(mx, my, bx - 18, ry + 2, 18, 16, List.of(Component.translatable(op
                ? "vadsrijk.economie.opruim.knop.van_slot" : "vadsrijk.economie.opruim.knop.op_slot")));
    }

    /**
     * Wraps the slot and confirmation flag in a tag and sends it under the given action name.
     */
    private void actie(String a, int slot, boolean ok) {
        CompoundTag t = new CompoundTag();
        t.putInt("slot", slot);
        t.putBoolean("ok", ok);
        doe(a, t);
    }

    /**
     * Draws one material slot with its count and returns the next x: 20 px for the slot, the width
     * of the count text, then an 8 px gap.
     */
    private int materiaal(GuiGraphicsExtractor g, int mx, int my, int x, int y, ItemStack s, int n) {
        slot(g, mx, my, x, y, s, false);
        g.text(font, "x" + n, x + 20, y + 5, 0xFF4A1E46, false);
        return x + 20 + font.width("x" + n) + 8;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, data.getListOrEmpty("gear").size() - zicht());
        // Each wheel event moves exactly one row, since signum drops the magnitude; scrolling up
        // (positive) lowers scroll, and the event is always reported as handled.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }
}
