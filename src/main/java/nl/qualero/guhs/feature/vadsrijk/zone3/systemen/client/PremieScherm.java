/*
 * Client screen for the bounty board. It draws one of three tabs from the CompoundTag data sent by
 * the server and turns each button click into a Premiebord.Doe packet. It changes no state of its
 * own: the tab shown always follows the "tab" value in data, and clicking a tab only asks the
 * server to change it. Every read has a default, so missing keys draw as empty lists, zero or
 * fixed fallbacks. Layout uses the EcoScherm fields left, top, w, h and font, and its knop and
 * slot helpers.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Premiebord;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Spul;

/** Het premiebord (EcoScherm). Drie tabs: 'premies' (claimen en ruilen),
 *  'jacht' (contracten) en 'winkel' (kopen voor penningen). De penningstand
 *  staat altijd rechtsboven; onderaan: reset-timer + veren.
 */
public class PremieScherm extends EcoScherm {

    public static final String SCHERM = "z3_premiebord";

    private static final String[] TABS = {"premies", "jacht", "winkel"};

    /**
     * The screen id SCHERM and a size of 320 by 216 are passed to EcoScherm.
     */
    public PremieScherm(CompoundTag data, List<ItemStack> items) {
        super(SCHERM, Component.translatable("vadsrijk.z3.systemen.bord.titel"), data, items, 320, 216);
    }

    private String tab() {
        // A missing key gives "premies"; an unknown value also ends up on premies through the
        // default branch in inhoud.
        return data.getStringOr("tab", "premies");
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        args.putString("tab", tab()); // de server weet zo op welke tab de speler staat
        // Every action sent through doe goes out as a Premiebord.Doe packet that carries the
        // current tab.
        ClientPacketDistributor.sendToServer(new Premiebord.Doe(actie, args));
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    private void tabKnop(String t) {
        CompoundTag args = new CompoundTag();
        args.putString("tab", t);
        // Sent directly rather than through doe, because "tab" here is the target tab and doe
        // would overwrite it with the current one.
        ClientPacketDistributor.sendToServer(new Premiebord.Doe("tab", args));
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Tabs op de titelbalk.
        int tx = left + 8;
        // Tabs are laid out left to right, each as wide as its label plus 14, with 4 between them.
        // The current tab is underlined and gets false as knop's flag, the same flag that claim
        // and buy buttons use for their conditions.
        for (String t : TABS) {
            boolean nu = t.equals(tab());
            Component naam = Component.translatable("vadsrijk.z3.systemen.bord.tab." + t);
            int bw = font.width(naam) + 14;
            knop(g, mx, my, tx, top + 22, bw, 14, nu ? naam.copy().withStyle(ChatFormatting.UNDERLINE) : naam,
                    !nu, () -> tabKnop(t));
            tx += bw + 4;
        }
        // Penningstand altijd zichtbaar.
        int rx = left + w - 8;
        Component pen = Component.translatable("vadsrijk.z3.systemen.bord.penningen", data.getIntOr("penningen", 0));
        // Right-aligned by subtracting the text width from the inner right edge.
        g.text(font, pen, rx - font.width(pen), top + 25, 0xFFB07800, false);

        switch (tab()) {
            case "jacht" -> jacht(g, mx, my);
            case "winkel" -> winkel(g, mx, my);
            default -> premies(g, mx, my);
        }

        // Footer: timer + veren.
        long s = data.getLongOr("reset", 0);
        // reset is read as seconds and split into hours and remaining minutes. Example: 5400 gives
        // 1 and 30.
        Component reset = Component.translatable("vadsrijk.z3.systemen.bord.reset", s / 3600, (s / 60) % 60);
        g.text(font, reset, left + 8, top + h - 26, 0xFF8A5A84, false);
        Component veren = Component.translatable("vadsrijk.z3.systemen.bord.veren",
                data.getIntOr("veren", 0), data.getIntOr("verenNodig", 25));
        g.text(font, veren, left + w - 8 - font.width(veren), top + h - 26, 0xFFB07800, false);
    }

    private void midden(GuiGraphicsExtractor g, Component c, int y) {
        // Wraps the text to w - 24 and centres each line, moving down 10 pixels per line.
        for (FormattedCharSequence regel : font.split(c, w - 24)) {
            g.centeredText(font, regel, left + w / 2, y, 0xFF8A5A84);
            y += 10;
        }
    }

    // --- tab: premies -----------------------------------------------------

    private void premies(GuiGraphicsExtractor g, int mx, int my) {
        int lv = data.getIntOr("level", 1);
        int min = data.getIntOr("minLevel", 40);
        // Below minLevel, which defaults to 40, only the message is drawn and no rows.
        if (lv < min) {
            midden(g, Component.translatable("vadsrijk.z3.systemen.premie.te_laag_lv", min), top + 80);
            return;
        }
        ListTag l = data.getListOrEmpty("premies");
        boolean geruild = data.getBooleanOr("geruild", false);
        int y = top + 42;
        // Each bounty row is 36 pixels high, rows are spaced 40 apart, and their colours
        // alternate.
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            // A final copy of i so the button lambdas send this row's index.
            final int slot = i;
            int n = e.getIntOr("aantal", 1);
            int v = e.getIntOr("voortgang", 0);
            boolean claimd = e.getBooleanOr("geclaimd", false);
            // A bounty is complete once voortgang reaches aantal; aantal defaults to 1.
            boolean klaar = v >= n;
            g.fill(left + 6, y, left + w - 6, y + 36, i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, left + 10, y + 9, new ItemStack(
                    claimd ? Items.LIME_DYE : (e.getBooleanOr("baas", false) ? Items.WITHER_SKELETON_SKULL : Items.PAPER)), false);
            g.text(font, Component.translatable(e.getStringOr("key", ""), n), left + 34, y + 5,
                    claimd ? 0xFF8A5A84 : 0xFF4A1E46, false);
            // Voortgangsbalkje.
            int bx = left + 34, bw = 120;
            g.fill(bx, y + 20, bx + bw, y + 26, 0xFFE8C8DC);
            // The fill is clamped at the full 120 pixels. Example: 3 of 5 gives 120 * 0.6 = 72
            // pixels, in green once complete.
            g.fill(bx, y + 20, bx + (int) (bw * Math.min(1.0D, (double) v / n)), y + 26,
                    klaar ? 0xFF4AC87A : 0xFFFF6FB5);
            g.text(font, v + "/" + n, bx + bw + 4, y + 19, 0xFF8A5A84, false);
            if (claimd) {
                g.text(font, Component.translatable("vadsrijk.z3.systemen.bord.geclaimd"), left + w - 70, y + 13,
                        0xFF2E9E5A, false);
            } else {
                // Claim is tied to klaar. The swap flag depends only on the board-wide geruild
                // value, so every unclaimed row shares it.
                knop(g, mx, my, left + w - 82, y + 4, 70, 13,
                        Component.translatable("vadsrijk.z3.systemen.bord.claim"), klaar, () -> {
                            CompoundTag args = new CompoundTag();
                            args.putInt("slot", slot);
                            doe("claim", args);
                        });
                knop(g, mx, my, left + w - 82, y + 19, 70, 13,
                        Component.translatable("vadsrijk.z3.systemen.bord.ruil"), !geruild, () -> {
                            CompoundTag args = new CompoundTag();
                            args.putInt("slot", slot);
                            doe("ruil", args);
                        });
            }
            y += 40;
        }
        // Wekelijkse uitdaging.
        Component week = Component.translatable(data.getBooleanOr("weekKist", false)
                        ? "vadsrijk.z3.systemen.bord.week_klaar" : "vadsrijk.z3.systemen.bord.week",
                Math.min(data.getIntOr("weekN", 0), data.getIntOr("weekDoel", 15)),
                data.getIntOr("weekDoel", 15));
        g.text(font, week, left + 8, y + 2, 0xFF8A5A84, false);
    }

    // --- tab: jacht -------------------------------------------------------

    private void jacht(GuiGraphicsExtractor g, int mx, int my) {
        int lv = data.getIntOr("level", 1);
        // The contract level defaults to 45. The explanation line is drawn even when the level is
        // too low.
        int min = data.getIntOr("contractLevel", 45);
        g.text(font, Component.translatable("vadsrijk.z3.systemen.bord.jacht_uitleg"),
                left + 8, top + 42, 0xFF8A5A84, false);
        if (lv < min) {
            midden(g, Component.translatable("vadsrijk.z3.systemen.contract.te_laag_lv", min), top + 90);
            return;
        }
        String actief = data.getStringOr("actief", "");
        ListTag l = data.getListOrEmpty("contracten");
        int y = top + 56;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            String id = e.getStringOr("id", "");
            g.fill(left + 6, y, left + w - 6, y + 40, i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, left + 10, y + 11, new ItemStack(Items.TARGET), false);
            g.text(font, Component.translatable(e.getStringOr("key", ""))
                    .withStyle(ChatFormatting.BOLD), left + 34, y + 6, 0xFF4A1E46, false);
            g.text(font, Component.translatable(e.getStringOr("key", "") + ".uitleg"),
                    left + 34, y + 18, 0xFF8A5A84, false);
            // The contract whose id matches actief shows the busy label and gets false as knop's
            // flag; all others show take.
            boolean bezig = id.equals(actief);
            knop(g, mx, my, left + w - 82, y + 24, 70, 13,
                    Component.translatable(bezig ? "vadsrijk.z3.systemen.bord.bezig" : "vadsrijk.z3.systemen.bord.neem"),
                    !bezig, () -> {
                        CompoundTag args = new CompoundTag();
                        args.putString("id", id);
                        doe("contract", args);
                    });
            y += 44;
        }
    }

    // --- tab: winkel ------------------------------------------------------

    private void winkel(GuiGraphicsExtractor g, int mx, int my) {
        ListTag l = data.getListOrEmpty("winkel");
        int pen = data.getIntOr("penningen", 0);
        int y = top + 42;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            int col = i % 2;
            // A two-column grid. Even indices sit left and odd ones right; with w=320 each column
            // is 154 wide and each cell 152.
            int x = left + 6 + col * ((w - 12) / 2);
            int bw = (w - 12) / 2 - 2;
            // y moves down 24 only when a new grid row starts after the first. Example: i=2 is
            // column 0, so it goes one row lower than i=0 and i=1.
            if (col == 0 && i > 0) y += 24;
            String id = e.getStringOr("id", "");
            int prijs = e.getIntOr("prijs", 0);
            // The colour alternates per grid row (i / 2), not per cell.
            g.fill(x, y, x + bw, y + 22, (i / 2) % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            // The item number defaults to -1 when the entry has none.
            slot(g, mx, my, x + 2, y + 2, item(e.getIntOr("item", -1)), false);
            g.text(font, Component.translatable(e.getStringOr("key", "")), x + 23, y + 3, 0xFF4A1E46, false);
            knop(g, mx, my, x + bw - 46, y + 11, 44, 10,
                    Component.translatable("vadsrijk.z3.systemen.bord.prijs", prijs), pen >= prijs, () -> {
                        CompoundTag args = new CompoundTag();
                        args.putString("id", id);
                        doe("koop", args);
                    });
        }
        // With no shop entries, only a VAHOEGZEGEL item slot is drawn at the first row position.
        if (l.isEmpty()) {
            slot(g, mx, my, left + 10, y, new ItemStack(Z3Spul.VAHOEGZEGEL.get()), false);
        }
    }

    private static boolean isCompound(Tag t) {
        return t instanceof CompoundTag;
    }
}
