package nl.qualero.guhs.feature.vadsrijk.toetsen.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.toetsen.ToetsenIndeling;

import org.joml.Matrix3x2fStack;

/**
 * Overzicht van alle toetsen, ingedeeld via {@link ToetsenIndeling}. Gedeeld door het
 * pauze-scherm ({@link ToetsenClient}) en het volledige venster ({@link ToetsenScherm}).
 */
final class ToetsenPaneel {

    /**
     * Colours are ARGB; ACHTER and HOVER are partly transparent.
     */
    static final int ACHTER = 0xC8301726;
    static final int RANDKLEUR = 0xFFE88AC0;
    static final int KOP = 0xFFFFB6DA;
    static final int TITEL = 0xFFFFD6EC;
    static final int TEKST = 0xFFF4E8EF;
    static final int GRIJS = 0xFF8A7A84;
    static final int ROOD = 0xFFFF5A5A;
    static final int TOETS_ACHTER = 0xFF5A2E4C;
    static final int TOETS_RAND = 0xFFB0628E;
    static final int HOVER = 0x40FFB6DA;

    /** Bovengrens van de toets-kolom; overige ruimte gaat naar de beschrijving. */
    private static final int TOETS_MAX = 64;

    /**
     * Click area of one row in absolute screen coordinates, so after translation and scaling.
     */
    private record Vak(VadsrijkToetsen.Toets toets, int x0, int y0, int x1, int y1) {}

    private final List<Vak> vakken = new ArrayList<>();
    private ToetsenIndeling.Uitkomst laatste;
    private int px, py; // oorsprong van het laatst getekende paneel

    /** Indeling voor {@code toetsen} in {@code maxBreedte x maxHoogte}; {@code null} als het niet past. */
    ToetsenIndeling.Uitkomst plan(List<VadsrijkToetsen.Toets> toetsen, int maxBreedte, int maxHoogte, float minSchaal) {
        Font f = Minecraft.getInstance().font;
        int tk = toetsKolom(f, toetsen);
        // The title width is passed so the layout is never narrower than the title.
        return ToetsenIndeling.kies(regels(f, toetsen, tk), maxBreedte, maxHoogte, minSchaal, f.width(titel()));
    }

    static Component titel() {
        return Component.translatable("vadsrijk.toetsen.titel");
    }

    private static int toetsKolom(Font f, List<VadsrijkToetsen.Toets> toetsen) {
        // Key column is at least 14 wide, text width plus 6 padding, capped at TOETS_MAX. Example:
        // a key name 20 wide gives 26; longer names are cut off when drawn.
        int tk = 14;
        for (VadsrijkToetsen.Toets t : toetsen) tk = Math.max(tk, f.width(toetsTekst(t)) + 6);
        return Math.min(tk, TOETS_MAX);
    }

    /** De toets-naam in het vakje; een losse toets wordt een streepje. */
    private static Component toetsTekst(VadsrijkToetsen.Toets t) {
        return t.los() ? Component.literal("—") : t.toets();
    }

    /**
     * Emits a header line whenever the group changes, then one line per key. This relies on
     * toetsen being sorted by group, otherwise a group header repeats. Row width is key column, 4
     * gap, description, plus 8 for the conflict "!".
     */
    private static List<ToetsenIndeling.Regel> regels(Font f, List<VadsrijkToetsen.Toets> toetsen, int tk) {
        List<ToetsenIndeling.Regel> uit = new ArrayList<>();
        VadsrijkToetsen.Groep vorige = null;
        for (VadsrijkToetsen.Toets t : toetsen) {
            if (t.groep() != vorige) {
                uit.add(new ToetsenIndeling.Regel(true, f.width(t.groep().naam()) + 4));
                vorige = t.groep();
            }
            uit.add(new ToetsenIndeling.Regel(false, tk + 4 + f.width(t.beschrijving())
                    + (t.conflictMet() != null ? 8 : 0)));
        }
        return uit;
    }

    /**
     * Teken op {@code (x, y)} in indeling {@code u}. De klikvakken worden in absolute
     * schermcoördinaten bewaard; het paneel zelf wordt geschaald getekend, de tooltip niet.
     */
    void teken(GuiGraphicsExtractor g, List<VadsrijkToetsen.Toets> toetsen, ToetsenIndeling.Uitkomst u,
               int x, int y, int mx, int my) {
        Font f = Minecraft.getInstance().font;
        // Layout and origin are kept for binnen(); the click areas are rebuilt on every draw.
        laatste = u;
        px = x;
        py = y;
        vakken.clear();
        int tk = toetsKolom(f, toetsen);
        float s = u.schaal();

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(s, s);
        int b = u.breedte(), h = u.hoogte();
        g.fill(0, 0, b, h, ACHTER);
        g.outline(0, 0, b, h, RANDKLEUR);
        g.fill(1, 1, b - 1, 2, 0x60FFFFFF);

        g.text(f, titel(), 5, 5, TITEL, true);

        // Mouse position converted to the panel's unscaled coordinates so the hover test matches
        // the scaled drawing. Example: x=100, s=0.5, mx=150 gives vmx=100.
        float vmx = (mx - x) / s, vmy = (my - y) / s;
        VadsrijkToetsen.Groep vorige = null;
        int i = 0;
        VadsrijkToetsen.Toets hover = null; // de toets onder de muis, voor de tooltip
        for (VadsrijkToetsen.Toets t : toetsen) {
            if (t.groep() != vorige) {
                // Places are consumed in the same order regels() produced them: header first, then
                // its rows. Any divergence shifts every later row.
                ToetsenIndeling.Plek p = u.plekken().get(i++);
                g.text(f, t.groep().naam(), p.x(), p.y() + 3, KOP, true);
                g.fill(p.x(), p.y() + 12, p.x() + u.kolomBreedte(), p.y() + 13, 0x50E88AC0);
                vorige = t.groep();
            }
            ToetsenIndeling.Plek p = u.plekken().get(i++);
            int x0 = p.x(), y0 = p.y(), x1 = p.x() + u.kolomBreedte(), y1 = p.y() + 11;

            boolean over = vmx >= x0 && vmx < x1 && vmy >= y0 && vmy < y1;
            if (over) {
                g.fill(x0 - 1, y0, x1 + 1, y1, HOVER);
                hover = t;
            }

            // De toets-naam in een klein vakje (los/conflict gekleurd).
            int kleur = t.los() ? GRIJS : t.conflictMet() != null ? ROOD : TEKST;
            g.fill(x0, y0, x0 + tk, y0 + 10, t.conflictMet() != null ? 0xFF6A2030 : TOETS_ACHTER);
            // Same rectangle as the fill above, given as width and height rather than end
            // coordinates.
            g.outline(x0, y0, tk, 10, t.conflictMet() != null ? ROOD : TOETS_RAND);
            String ts = f.plainSubstrByWidth(toetsTekst(t).getString(), tk - 4);
            g.text(f, ts, x0 + (tk - f.width(ts)) / 2, y0 + 1, kleur, false);

            // Rechts de beschrijving, zo nodig afgekapt.
            int dx = x0 + tk + 4;
            // Reserves 8 for the "!" marker on conflicting keys.
            int ruimte = x1 - dx - (t.conflictMet() != null ? 8 : 0);
            String d = t.beschrijving().getString();
            // Leaves room for the ellipsis; Math.max keeps the width non-negative in very narrow
            // columns.
            if (f.width(d) > ruimte) d = f.plainSubstrByWidth(d, Math.max(0, ruimte - f.width("…"))) + "…";
            g.text(f, d, dx, y0 + 1, t.los() ? GRIJS : TEKST, true);
            if (t.conflictMet() != null)
                g.text(f, "!", x1 - 6, y0 + 1, ROOD, true);

            // Scaled and rounded to screen pixels so onder() can test raw mouse coordinates.
            vakken.add(new Vak(t, x + Math.round(x0 * s), y + Math.round(y0 * s),
                    x + Math.round(x1 * s), y + Math.round(y1 * s)));
        }

        String voet = Component.translatable("vadsrijk.toetsen.voet").getString();
        g.text(f, f.plainSubstrByWidth(voet, b - 10), 5, h - 5 - 8, GRIJS, false);
        pose.popMatrix();

        // Drawn after popMatrix so the tooltip is not scaled with the panel.
        if (hover != null) tooltip(g, mx, my, f, hover);
    }

    /** Naam van de toets, eventueel met los-/conflictregel, plus de klik-hint. */
    private static void tooltip(GuiGraphicsExtractor g, int mx, int my, Font f, VadsrijkToetsen.Toets hover) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable(hover.mapping().getName()));
        if (hover.los()) {
            tip.add(Component.translatable("vadsrijk.toetsen.tip.los").withColor(GRIJS));
        }
        if (hover.conflictMet() != null) {
            tip.add(Component.translatable("vadsrijk.toetsen.tip.conflict", hover.conflictMet())
                    .withColor(ROOD));
        }
        tip.add(Component.translatable("vadsrijk.toetsen.tip.klik").withColor(KOP));
        g.setTooltipForNextFrame(f, tip, Optional.empty(), mx, my);
    }

    /** Welke toets onder de muis ligt (absolute schermcoördinaten), of {@code null}. */
    VadsrijkToetsen.Toets onder(double mx, double my) {
        for (Vak v : vakken)
            if (mx >= v.x0() && mx < v.x1() && my >= v.y0() && my < v.y1()) return v.toets();
        return null;
    }

    /** Valt de muis binnen het laatst getekende paneel? */
    boolean binnen(double mx, double my) {
        // Uses the scaled on-screen size, not the unscaled layout size.
        return laatste != null && mx >= px && my >= py
                && mx < px + laatste.schermBreedte() && my < py + laatste.schermHoogte();
    }

    /** Vergeet de laatst gebruikte indeling en klikvakken. */
    void vergeet() {
        vakken.clear();
        laatste = null;
    }
}
