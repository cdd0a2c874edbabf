/*
 * Draws the panels of a smithing screen: a tab row, star-upgrade odds with pity and talisman
 * controls, a bonus polish panel, a level-up ("doorgroeien") preview and a bonus transfer
 * ("overvadsen") picker. Each drawing method reads the current piece and the screen data through a
 * Brug, draws lines top to bottom and returns the y below what it drew, so a caller can chain
 * panels. Buttons and click areas are registered through the Brug on every draw, and their
 * callbacks send a named action plus an NBT argument tag via Brug.doe. Only the transfer picker
 * keeps state between frames, in static fields that reset whenever Brug.kies() changes.
 */
package nl.qualero.guhs.feature.vadsrijk.items.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.economie.SterRegels;
import nl.qualero.guhs.feature.vadsrijk.items.Erfstukken;
import nl.qualero.guhs.feature.vadsrijk.items.ItemsBalans;
import nl.qualero.guhs.feature.vadsrijk.items.ItemsRegistry;
import nl.qualero.guhs.feature.vadsrijk.items.Vangnet;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De tabs van de smidspagina: sterren, bonussen, doorgroeien en overvadsen
 * (zie {@link nl.qualero.guhs.feature.vadsrijk.items.Erfstukken}).
 *
 * <p>Elke tab rekent vooraf voor wat een handeling oplevert. Overvadsen laat
 * ook zien wat je <em>weggooit</em>.</p>
 *
 * <p>Alleen tekenen; de handeling zelf gaat via de {@link Brug}.</p>
 */
public final class SmidTabs {

    /**
     * Tab indices match positions in TABS; tabRij hands index i to its callback and highlights the
     * tab whose index equals its tab argument.
     */
    public static final int STERREN = 0, BONUSSEN = 1, DOORGROEIEN = 2, OVERVADSEN = 3;

    /**
     * Each entry is appended to "vadsrijk.items.smid.tab." to form the label's translation key,
     * and the array length sets how many equal tab widths the row is split into.
     */
    private static final String[] TABS = {"sterren", "bonussen", "doorgroeien", "overvadsen"};

    /** Kleuren. */
    public static final int TEKST = -11919802, ZACHT = -7710076, GOUD = -5212160, ROOD = -3133334,
            GROEN = -13722022, PAARS = -7718208;

    /** Wat gekozen is voor overvadsen; gewist zodra een ander stuk gekozen wordt. */
    private static int offer = -1, offerBonus = -1, doelBonus = -1;
    /**
     * Holds the Brug.kies() value seen on the previous overvads call; a mismatch clears offer,
     * offerBonus and doelBonus.
     */
    private static int voorKies = -2;

    private SmidTabs() {}

    // ----------------------------------------------------------------- ingang

    /** De tabrij; geeft de y eronder terug. */
    public static int tabRij(Brug b, GuiGraphicsExtractor gfx, int mx, int my, int x, int y, int w, int tab, java.util.function.IntConsumer kies) {
        // Integer division leaves any remainder unused, e.g. w = 203 gives bw = 50 and 3 spare
        // pixels; each tab is drawn 2 pixels narrower than bw to leave a gap.
        int bw = w / TABS.length;
        Font f = b.font();
        for (int i = 0; i < TABS.length; i++) {
            int tx = x + i * bw;
            boolean aan = i == tab;
            // The hover box is the same rectangle as the filled tab and its click area.
            boolean hover = mx >= tx && mx < tx + bw - 2 && my >= y && my < y + TAB_H;
            gfx.fill(tx, y, tx + bw - 2, y + TAB_H, aan ? -41041 : hover ? -18212 : -10517);
            // The active tab also gets a 2-pixel strip along its bottom edge.
            if (aan) gfx.fill(tx, y + TAB_H - 2, tx + bw - 2, y + TAB_H, -4183940);
            Component t = Component.translatable("vadsrijk.items.smid.tab." + TABS[i]);
            // The label is shortened to bw - 6 and then centred within the visible width bw - 2.
            FormattedCharSequence s = kort(f, t, bw - 6);
            gfx.text(f, s, tx + (bw - 2 - f.width(s)) / 2, y + 3, aan ? 0xffffffff : TEKST, false);
            // A final copy of i is needed because the loop variable cannot be captured by the
            // lambda.
            final int tt = i;
            b.klikvlak(tx, y, bw - 2, TAB_H, () -> kies.accept(tt));
        }
        // Five pixels of spacing are added below the tab height.
        return y + TAB_H + 5;
    }

    /**
     * A compile-time constant, so its use in tabRij above this declaration still reads 15.
     */
    public static final int TAB_H = 15;

    // ----------------------------------------------------------------- helpers

    /** Kort een tekst in tot breedte {@code w}, met een beletselteken erachter. */
    public static FormattedCharSequence kort(Font f, Component tekst, int w) {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (f.width(tekst) <= w) return tekst.getVisualOrderText();
        // The cut leaves room for the ellipsis but keeps at least 4 pixels, so a very small w
        // still shows a sliver of text followed by "…".
        FormattedText deel = f.substrByWidth(tekst, Math.max(4, w - f.width("…")));
        return FormattedCharSequence.composite(net.minecraft.locale.Language.getInstance().getVisualOrder(deel), Component.literal("…").getVisualOrderText());
    }

    /** Tekent tekst over meerdere regels binnen breedte {@code w}; geeft de y eronder terug. */
    public static int regels(Font f, GuiGraphicsExtractor gfx, Component tekst, int x, int y, int w, int kleur) {
        // The wrap width is at least 20 pixels; each wrapped line advances y by 9.
        for (FormattedCharSequence s : f.split(tekst, Math.max(20, w))) {
            gfx.text(f, s, x, y, kleur, false);
            y += 9;
        }
        // One extra pixel of spacing below the last line.
        return y + 1;
    }

    /**
     * Turns a fraction into a percentage with one decimal: 0.1234 becomes round(123.4) = 123, then
     * 12.3, giving "12.3%".
     */
    private static String pct(double naakt) { return (Math.round(naakt * 1000) / 10.0) + "%"; }
    /**
     * Percentage stats get one decimal and a "%" sign, other stats are rounded to a whole number;
     * Locale.ROOT keeps the decimal point a dot.
     */
    private static String getal(Stat s, double v) { return s.procent ? String.format(Locale.ROOT, "%.1f%%", v) : String.format(Locale.ROOT, "%.0f", v); }

    // ----------------------------------------------------------------- sterren

    /** De kans, het geduld en, bij risico of als er talismannen zijn, de talisman. */
    public static int sterBoven(Brug b, GuiGraphicsExtractor gfx, int mx, int my, int x, int y, int w, Uitrusting u) {
        Font f = b.font();
        // The base chance is looked up by the current star count, while Vangnet.kans gives the
        // effective chance for this piece.
        double basis = SterRegels.KANS[u.sterren()];
        double kans = Vangnet.kans(u);
        MutableComponent k = Component.translatable("vadsrijk.economie.smid.kans", pct(kans));
        // Only when the effective chance exceeds the base is the difference appended in gold, e.g.
        // 0.30 against 0.25 shows "5.0%".
        if (kans > basis)
            k.append(Component.translatable("vadsrijk.items.smid.met_geduld", pct(kans - basis)).withStyle(ChatFormatting.GOLD));
        y = regels(f, gfx, k, x, y, w, GROEN);

        // Pity only appears below this star count; at or above it a line naming the limit is shown
        // instead.
        int tot = (int) ItemsBalans.get("pity_tot_ster");
        if (u.sterren() < tot) {
            int n = u.erf().pity();
            int mw = 50, mx0 = x + w - mw;
            gfx.fill(mx0, y + 1, mx0 + mw, y + 7, -10517);
            // The bar fills n*50/10 pixels, capped at 50: n = 3 gives 15 pixels, and n = 10 or
            // more fills it completely.
            gfx.fill(mx0, y + 1, mx0 + Math.min(mw, n * mw / 10), y + 7, -1005568);
            // The text is narrowed by the bar width plus 6 so it does not run under the bar on the
            // right.
            y = regels(f, gfx, Component.translatable(n > 0 ? "vadsrijk.items.smid.geduld" : "vadsrijk.items.smid.geduld_leeg"), x, y, w - mw - 6, ZACHT);
        } else {
            y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.geen_geduld", tot), x, y, w, ZACHT);
        }

        // De talisman
        CompoundTag d = b.data();
        // Talisman count and toggle come from the screen data, defaulting to 0 and off when the
        // keys are missing.
        int heb = d.getIntOr("talismannen", 0);
        boolean aan = d.getBooleanOr("talisman_aan", false);
        double[] risico = SterRegels.risico(u.sterren());
        // The talisman row appears when this star level carries risk or the player holds any
        // talismans.
        if (risico[0] > 0 || heb > 0) {
            Component vink = Component.literal(aan ? "☑ " : "☐ ").append(Component.translatable("vadsrijk.items.smid.talisman", heb));
            // The buy button is at least 50 pixels wide, or its label width plus 12 if that is
            // larger.
            int kw = Math.max(50, f.width(Component.translatable("vadsrijk.items.smid.koop")) + 12);
            FormattedCharSequence vr = kort(f, vink, w - kw - 6);
            int vw = f.width(vr);
            gfx.text(f, vr, x, y + 3, aan ? PAARS : ZACHT, false);
            // The checkbox click area is as wide as the drawn text; clicking sends the opposite
            // state, 1 when the toggle is currently off.
            b.klikvlak(x, y, vw, 14, () -> {
                CompoundTag t = new CompoundTag(); t.putInt("aan", aan ? 0 : 1); b.doe("talisman", t);
            });
            long prijs = Vangnet.talismanPrijs(u.level());
            b.knop(gfx, mx, my, x + w - kw, y, kw, 14, Component.translatable("vadsrijk.items.smid.koop"),
                    d.getLongOr("munten", 0L) >= prijs, () -> b.doe("koop_talisman", slotArgs(b)));
            // The talisman row takes 14 pixels plus 3 pixels of spacing.
            y += 17;
            // The extra note appears only when the talisman is on, at least one is held and the
            // level carries risk.
            if (aan && heb > 0 && risico[0] > 0)
                y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.talisman_aan"), x, y, w, PAARS);
        }
        return y;
    }

    /** Wat een geslaagde ster verandert, in hoogstens drie regels. */
    public static int sterVoorbeeld(Brug b, GuiGraphicsExtractor gfx, int x, int y, int w, Uitrusting u) {
        // No preview is drawn at 10 stars or for a piece marked verpluisd; y is returned
        // unchanged.
        if (u.sterren() >= 10 || u.verpluisd()) return y;
        // The preview builds a copy with one more star and lists the differences from verschil.
        Uitrusting na = u.metSterren(u.sterren() + 1);
        List<Component> l = verschil(u, na);
        y = regels(b.font(), gfx, Component.translatable("vadsrijk.items.smid.bij_succes"), x, y, w, ZACHT);
        // At most three difference lines are drawn, taken in the order verschil produced them.
        for (Component ln : l.subList(0, Math.min(3, l.size()))) {
            gfx.text(b.font(), ln, x + 6, y, GROEN, false);
            y += 9;
        }
        return y;
    }

    /** Wat merkbaar verandert tussen twee versies van een stuk uitrusting. */
    public static List<Component> verschil(Uitrusting voor, Uitrusting na) {
        List<Component> l = new ArrayList<>();
        // Weapon damage is compared only for pieces whose base type sits in the weapon slot;
        // changes below 0.5 are left out.
        if (voor.basisType() != null && voor.basisType().slot() == Slot.WAPEN) {
            double vs = Rollen.klapSchade(voor), ns = Rollen.klapSchade(na);
            if (Math.abs(ns - vs) >= 0.5)
                l.add(Component.translatable("vadsrijk.items.smid.schade_van_naar", String.format(Locale.ROOT, "%.0f", vs), String.format(Locale.ROOT, "%.0f", ns)));
        }
        // Every stat is compared in Stat.values() order; a change counts only if it reaches 0.05
        // for percentage stats or 0.5 for others.
        Stats vs = Rollen.stats(voor), ns = Rollen.stats(na);
        for (Stat s : Stat.values()) {
            double a = vs.get(s), c = ns.get(s);
            if (Math.abs(c - a) >= (s.procent ? 0.05 : 0.5))
                l.add(Component.translatable(s.key()).append(" " + getal(s, a) + " → " + getal(s, c)));
        }
        return l;
    }

    // ----------------------------------------------------------------- polijsten

    public static int polijst(Brug b, GuiGraphicsExtractor gfx, int mx, int my, int x, int y, int w, Uitrusting u, int gekozen) {
        Font f = b.font();
        // Any index outside the bonus list, including the -1 used for no selection, shows a prompt
        // instead of the panel.
        if (gekozen < 0 || gekozen >= u.bonussen().size())
            return regels(f, gfx, Component.translatable("vadsrijk.items.smid.polijst_kies"), x, y, w, ZACHT);

        Bonus bo = u.bonussen().get(gekozen);
        // The range ends and the current value are all multiplied by the piece's budget before
        // display.
        double[] r = Bonussen.bereik(bo.stat(), u.level());
        double budget = Rollen.budget(u);
        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.polijst_bereik",
                Component.translatable(bo.stat().key()), getal(bo.stat(), r[0] * budget), getal(bo.stat(), r[1] * budget), getal(bo.stat(), bo.waarde() * budget)),
                x, y, w, TEKST) + 1;

        long prijs = Erfstukken.polijstPrijs(u);
        // The coin block is right-aligned at x + w and returns its width, so the button takes the
        // remaining width minus an 8-pixel gap.
        int mb = b.munten(gfx, x + w, y + 5, prijs);
        b.knop(gfx, mx, my, x, y, w - mb - 8, 17, Component.translatable("vadsrijk.items.smid.knop.polijst"),
                b.data().getLongOr("munten", 0L) >= prijs, () -> { CompoundTag t = slotArgs(b); t.putInt("bonus", gekozen); b.doe("polijst", t); });
        return y + 21;
    }

    // ----------------------------------------------------------------- doorgroeien

    public static int doorgroei(Brug b, GuiGraphicsExtractor gfx, int mx, int my, int x, int y, int w, Uitrusting u) {
        Font f = b.font();
        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.doorgroei_uitleg"), x, y, w, ZACHT);
        // The count is shown green once it reaches 5 and red below that.
        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.vertrouwd",
                Erfstukken.vertrouwd(u), 5), x, y, w, Erfstukken.vertrouwd(u) >= 5 ? GROEN : ROOD);

        // An empty string means level-up is allowed; anything else is a translation key for the
        // reason, drawn red, and the panel stops there.
        String waarom = Erfstukken.kanDoorgroeien(u);
        if (!waarom.isEmpty()) {
            for (FormattedCharSequence s : f.split(Component.translatable(waarom), w)) { gfx.text(f, s, x, y, ROOD, false); y += 9; }
            return y;
        }
        Uitrusting na = Erfstukken.doorgroei(u);
        gfx.text(f, Component.translatable("vadsrijk.items.smid.level_van_naar", u.level(), na.level()).withStyle(ChatFormatting.BOLD),
                x, y, GOUD, false);
        y += 11;
        // Up to five difference lines between the current piece and its levelled preview are
        // shown.
        for (Component ln : verschil(u, na).subList(0, Math.min(5, verschil(u, na).size()))) {
            gfx.text(f, ln, x + 6, y, GROEN, false);
            y += 9;
        }
        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.doorgroei_gevolg"), x, y, w, ZACHT) + 1;

        int pluis = Erfstukken.groeipluis(u);
        int heb = b.data().getIntOr("groeipluis", 0);
        // The item icon is drawn 2 pixels above the count text so the two line up.
        gfx.item(new ItemStack((ItemLike) ItemsRegistry.GROEIPLUIS.get()), x, y - 2);
        gfx.text(f, Component.literal(heb + " / " + pluis), x + 18, y + 2, heb >= pluis ? GROEN : ROOD, false);
        long prijs = Erfstukken.doorgroeiPrijs(u);
        b.munten(gfx, x + w, y + 2, prijs);
        y += 18;
        // The button needs both enough groeipluis and enough coins.
        b.knop(gfx, mx, my, x, y, w, 18, Component.translatable("vadsrijk.items.smid.knop.doorgroei").withStyle(ChatFormatting.BOLD),
                heb >= pluis && b.data().getLongOr("munten", 0L) >= prijs, () -> b.doe("doorgroei", slotArgs(b)));
        return y + 22;
    }

    // ----------------------------------------------------------------- overvadsen

    public static int overvads(Brug b, GuiGraphicsExtractor gfx, int mx, int my, int x, int y, int w, Uitrusting u) {
        Font f = b.font();
        // Because these fields are static, choosing a different piece clears every earlier
        // selection before anything is drawn.
        if (voorKies != b.kies()) { voorKies = b.kies(); offer = -1; offerBonus = -1; doelBonus = -1; }

        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.overvads_uitleg"), x, y, w, ZACHT);

        // het offer: elk ander stuk dat bonussen te geven heeft
        ListTag l = b.data().getListOrEmpty("gear");
        int n = 0;
        Uitrusting o = null;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            int slot = e.getIntOr("slot", -1);
            ItemStack stapel = b.item(e.getIntOr("item", -1));
            Uitrusting r = Rollen.van(stapel);
            // The piece being worked on, entries that Rollen.van cannot read, and pieces without
            // bonuses are skipped as offers.
            if (slot == b.kies() || r == null || r.bonussen().isEmpty()) continue;
            // Only as many icons as fit at 20 pixels each are drawn, at least one, but n still
            // counts every candidate and o is still found for a selected offer beyond the visible
            // ones.
            if (n < Math.max(1, w / 20)) {
                int sx = x + n * 20;
                b.slot(gfx, mx, my, sx, y, stapel, slot == offer);
                // Picking a new offer clears the chosen offer bonus but keeps the target bonus.
                b.klikvlak(sx, y, 18, 18, () -> { offer = slot; offerBonus = -1; });
            }
            // If the selected offer slot is no longer among the candidates, o stays null and the
            // prompt to choose an offer is shown.
            if (slot == offer) o = r;
            n++;
        }
        if (n == 0)
            return regels(f, gfx, Component.translatable("vadsrijk.items.smid.overvads_geen"), x, y + 4, w, ROOD);
        y += 22;
        if (o == null)
            return regels(f, gfx, Component.translatable("vadsrijk.items.smid.overvads_kies_offer"), x, y, w, ZACHT);

        // tweemaal een kolom: wat het offer geeft, en waar het heen gaat
        int half = w / 2 - 2;
        gfx.text(f, kort(f, Component.translatable("vadsrijk.items.smid.overvads_van"), half), x, y, TEKST, false);
        gfx.text(f, kort(f, Component.translatable("vadsrijk.items.smid.overvads_naar"), half), x + half + 4, y, TEKST, false);
        y += 12;
        for (int i = 0; i < o.bonussen().size(); i++) {
            Bonus bo = o.bonussen().get(i);
            int by = y + i * 12;
            final int idx = i;
            gfx.text(f, kort(f, Component.literal(i == offerBonus ? "» " : "• ").append(Component.translatable(bo.stat().key())), half),
                    x, by, i == offerBonus ? GOUD : TEKST, false);
            // Each row of 12 pixels is clickable; its click area starts 2 pixels above the text.
            b.klikvlak(x, by - 2, half, 12, () -> offerBonus = idx);
        }
        int ty = y;
        // Index -1 stands for adding the bonus as a new one, which matches doelBonus = -1; that
        // row is shown only while the piece has fewer bonuses than its rarity allows.
        for (int j = -1; j < u.bonussen().size(); j++) {
            // "erbij" alleen zolang er nog plaats is voor een bonus
            if (j < 0 && u.bonussen().size() >= u.zeldzaamheid().maxBonus) continue;
            Component c = j < 0 ? Component.translatable("vadsrijk.items.smid.overvads_erbij") : Component.translatable(u.bonussen().get(j).stat().key());
            final int idx = j;
            gfx.text(f, kort(f, Component.literal(j == doelBonus ? "» " : "• ").append(c), half), x + half + 4, ty, j == doelBonus ? GOUD : TEKST, false);
            b.klikvlak(x + half + 4, ty - 2, half, 12, () -> doelBonus = idx);
            ty += 12;
        }
        // Drawing continues below whichever column is taller.
        y = Math.max(y + o.bonussen().size() * 12, ty) + 3;

        // Nothing further is shown until an offer bonus is picked.
        if (offerBonus < 0) return y;

        // Same empty-string convention as kanDoorgroeien: a non-empty result is a reason key shown
        // in red.
        String waarom = Erfstukken.kanOvervadsen(u, o, offerBonus, doelBonus);
        if (!waarom.isEmpty()) return regels(f, gfx, Component.translatable(waarom), x, y, w, ROOD);

        // The outcome computed with false is shown as the result, together with the
        // overvads_mislukking chance and the value from the outcome computed with true.
        Uitrusting na = Erfstukken.overvads(u, o, offerBonus, doelBonus, false);
        Uitrusting lief = Erfstukken.overvads(u, o, offerBonus, doelBonus, true);
        // When adding a new bonus, the resulting bonus is read from the last position of the list.
        Bonus nb = doelBonus < 0 ? na.bonussen().get(na.bonussen().size() - 1) : na.bonussen().get(doelBonus);
        Bonus lb = doelBonus < 0 ? lief.bonussen().get(lief.bonussen().size() - 1) : lief.bonussen().get(doelBonus);
        double budget = Rollen.budget(u);
        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.overvads_wordt",
                Component.translatable(nb.stat().key()), getal(nb.stat(), nb.waarde() * budget), pct(ItemsBalans.get("overvads_mislukking")),
                getal(lb.stat(), lb.waarde() * budget)), x, y, w, GROEN);
        y = regels(f, gfx, Component.translatable("vadsrijk.items.smid.overvads_weg"), x, y, w, ROOD) + 1;

        long prijs = Erfstukken.overvadsPrijs(u);
        int mb = b.munten(gfx, x + w, y + 5, prijs);
        b.knop(gfx, mx, my, x, y, w - mb - 8, 17, Component.translatable("vadsrijk.items.smid.knop.overvads"),
                b.data().getLongOr("munten", 0L) >= prijs, () -> {
                    CompoundTag t = slotArgs(b);
                    t.putInt("offer", offer); t.putInt("bonus", offerBonus); t.putInt("doel", doelBonus);
                    b.doe("overvads", t);
                    // The selections are cleared right after sending, so the next frame starts
                    // from the prompt again.
                    offer = -1; offerBonus = -1; doelBonus = -1;
                });
        return y + 21;
    }

    /**
     * The base argument tag holds the chosen slot; polish, level-up, transfer and the talisman
     * purchase all start from it.
     */
    private static CompoundTag slotArgs(Brug b) {
        CompoundTag t = new CompoundTag(); t.putInt("slot", b.kies()); return t;
    }

    // ----------------------------------------------------------------- de brug

    /** Wat deze tabs van het scherm nodig hebben. */
    public interface Brug {
        Font font();
        /**
         * The screen data supplies the keys read here: munten, talismannen, talisman_aan,
         * groeipluis and the gear list.
         */
        CompoundTag data();
        /**
         * Resolves the "item" value of a gear entry into the stack shown for it.
         */
        ItemStack item(int rang);
        /**
         * The slot of the piece being worked on, compared against gear entries and sent as "slot".
         */
        int kies();
        void knop(GuiGraphicsExtractor gfx, int mx, int my, int x, int y, int w, int h, Component etiket, boolean actief, Runnable klik);
        /**
         * Click areas are registered anew on every draw call of these panels.
         */
        void klikvlak(int x, int y, int w, int h, Runnable klik);
        void slot(GuiGraphicsExtractor gfx, int mx, int my, int x, int y, ItemStack s, boolean gekozen);
        /** Tekent het muntenblokje rechts uitgelijnd op {@code x}; geeft de breedte terug. */
        int munten(GuiGraphicsExtractor gfx, int x, int y, long bedrag);
        /**
         * Sends an action name such as "polijst" or "overvads" with its argument tag.
         */
        void doe(String actie, CompoundTag argumenten);
    }
}
