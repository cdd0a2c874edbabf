/*
 * Wraps one frame of drawing: the graphics, font and mouse position, plus a list of Klik areas
 * owned by the caller. Drawing calls go straight to g, while vlak, knop and klik append areas with
 * an optional action and tooltip, which the caller can hit-test later with Klik.op. Static caches
 * hand out one ItemStack per Goed or item id, and two formatters render counts and durations.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.erfenis.Goed;

/**
 * De kleine helpers waar de schermen van Erfenis op tekenen. Naast het tekenen houdt dit bij welke
 * vakken aanklikbaar zijn of een tip hebben.
 */
final class Ui {

    final GuiGraphicsExtractor g;
    final Font font;
    final int mx;
    final int my;
    final List<Klik> klikken;

    /**
     * A half-open rectangle: x1 and y1 lie just outside. A null actie means clicking does nothing;
     * a null tip means no tooltip.
     */
    record Klik(int x0, int y0, int x1, int y1, @Nullable Runnable actie, @Nullable List<Component> tip) {
        boolean op(double mx, double my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }

    Ui(GuiGraphicsExtractor g, Font font, int mx, int my, List<Klik> klikken) {
        this.g = g;
        this.font = font;
        this.mx = mx;
        this.my = my;
        this.klikken = klikken;
    }

    /** Of de muis in dit vak staat. */
    boolean op(int x0, int y0, int x1, int y1) {
        // Tests the mouse position captured when this Ui was built, not a live one.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    void vlak(int x0, int y0, int x1, int y1, @Nullable List<Component> tip) {
        // Registers a tooltip-only area; nothing is drawn.
        klikken.add(new Klik(x0, y0, x1, y1, null, tip));
    }

    void knop(Component tekst, int x0, int y0, int x1, int y1, boolean kan, int kleur, @Nullable Runnable actie, @Nullable List<Component> tip) {
        Teken.knop(g, font, tekst, x0, y0, x1, y1, mx, my, kan, kleur);
        // A disabled button keeps its tooltip but loses its action.
        klikken.add(new Klik(x0, y0, x1, y1, kan ? actie : null, tip));
    }

    void klik(int x0, int y0, int x1, int y1, @Nullable Runnable actie, @Nullable List<Component> tip) {
        klikken.add(new Klik(x0, y0, x1, y1, actie, tip));
    }

    void tekst(Component t, int x, int y, int kleur) {
        g.text(font, t, x, y, kleur, false);
    }

    void tekst(String t, int x, int y, int kleur) {
        g.text(font, t, x, y, kleur, false);
    }

    void tekst(FormattedCharSequence t, int x, int y, int kleur) {
        g.text(font, t, x, y, kleur, false);
    }

    /**
     * Een tekst die krimpt in plaats van af te knippen als hij breder is dan {@code breed}.
     */
    void passend(Component t, int x, int y, int breed, int kleur) {
        int w = font.width(t);
        if (w <= breed) {
            g.text(font, t, x, y, kleur, false);
            return;
        }
        // With w = 120 and breed = 90, s = 0.75 and the text moves down (1 - 0.75) * 4 = 1 pixel,
        // centring the shrunken line within the 8-pixel line height.
        float s = (float) breed / w;
        g.pose().pushMatrix();
        g.pose().translate(x, y + (1f - s) * 4f);
        g.pose().scale(s, s);
        g.text(font, t, 0, 0, kleur, false);
        g.pose().popMatrix();
    }

    void item(ItemStack st, int x, int y) {
        g.item(st, x, y);
    }

    void item(ItemStack st, int x, int y, float schaal) {
        // The matrix push/pop keeps the translate and scale from affecting later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(schaal, schaal);
        g.item(st, 0, 0);
        g.pose().popMatrix();
    }

    // De iconen, per goed en per id eenmaal gemaakt.

    private static final Map<Goed, ItemStack> GOED = new EnumMap<>(Goed.class);
    /**
     * computeIfAbsent builds each stack once; later calls return the same instance.
     */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();

    static ItemStack icoon(Goed g) {
        return GOED.computeIfAbsent(g, Goed::icoon);
    }

    /** Het item bij een id, of een barrière als dat item er niet is. */
    static ItemStack item(String id) {
        // An id that Goed.item cannot resolve is cached as a barrier stack too, so the lookup is
        // not repeated.
        return ITEMS.computeIfAbsent(id, k -> {
            Item i = Goed.item(k);
            return new ItemStack(i == null ? Items.BARRIER : i);
        });
    }

    /**
     * Fixed icons, each a single shared instance.
     */
    static final ItemStack GUHLDEN = new ItemStack(Items.GOLD_NUGGET);
    static final ItemStack BEWONER = new ItemStack(Items.TOTEM_OF_UNDYING);
    static final ItemStack OPSLAG = new ItemStack(Items.CHEST);
    static final ItemStack KNUS = new ItemStack(Items.PINK_TULIP);
    static final ItemStack BOUWER = new ItemStack(Items.GOLDEN_SHOVEL);
    static final ItemStack KLOK = new ItemStack(Items.CLOCK);
    static final ItemStack VK = new ItemStack(Items.REDSTONE);
    static final ItemStack SLOT = new ItemStack(Items.IRON_BARS);

    // Opmaak

    /** Een getal kort geschreven: 1.234, 12,3k of 1,2M. */
    static String getal(long n) {
        // Examples: 1_234_567 gives "1,2M", 12_345 gives "12,3k", 1_005 gives "1.005" (padded to
        // three digits) and 999 stays "999".
        if (n >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0).replace('.', ',');
        }
        if (n >= 10_000) {
            return String.format(Locale.ROOT, "%.1fk", n / 1000.0).replace('.', ',');
        }
        if (n >= 1000) {
            return n / 1000 + "." + String.format("%03d", n % 1000);
        }
        return Long.toString(n);
    }

    /** Een duur in uren en minuten, minuten of seconden, naar boven afgerond op hele seconden. */
    static String duur(long ms) {
        // Rounds up: 1 ms becomes 1 s. 3_720_000 ms is 3720 s, giving "1 u 2 m"; exactly 3600 s
        // gives "1 u"; 90 s gives "1 m", because the seconds are dropped.
        long s = Math.max(0, (ms + 999) / 1000);
        if (s >= 3600) {
            return (s / 3600) + " u" + (s / 60 % 60 > 0 ? " " + s / 60 % 60 + " m" : "");
        }
        if (s >= 60) {
            return (s / 60) + " m";
        }
        return s + " s";
    }
}
