/*
 * Keeps a shared, ordered registry of menu tabs and works out the screen frame a menu is drawn in.
 * Tabs are replaced by id and kept sorted by their order value. A tab with no parent is a main
 * tab, and any other tab names its parent's id. The layout part picks a scale factor and converts
 * the screen size into scaled units. It then centres a frame of clamped width and height;
 * containerPlek and echtVlak derive an inner position and the frame's pixel bounds from that
 * result.
 */
package nl.qualero.guhs.feature.vadsrijk.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MenuIndeling {

    /**
     * The id is the registry key, ouder is null for a main tab or the parent's id for a sub-tab,
     * and volgorde is the sort key.
     */
    public record Tab(String id, Supplier<ItemStack> icoon, Supplier<Component> naam, Runnable open,
                      int volgorde, @Nullable String ouder) {
    }

    /**
     * Guarded by the class lock through the synchronized methods, and re-sorted by volgorde after
     * every zet.
     */
    private static final List<Tab> TABS = new ArrayList<>();

    public static synchronized Tab zet(Tab t) {
        // Dropping any tab with the same id first makes zet a replace. The stable sort then puts
        // the new tab after existing tabs with an equal volgorde.
        TABS.removeIf(o -> o.id().equals(t.id()));
        TABS.add(t);
        TABS.sort(Comparator.comparingInt(Tab::volgorde));
        return t;
    }

    public static synchronized void alsNieuw(String id, int volgorde, Supplier<Component> naam, Runnable open) {
        // Registers only when the id is still free, so an existing entry with its own icon or
        // parent is left alone; the default is a book icon and no parent.
        if (vind(id) == null) zet(new Tab(id, () -> new ItemStack(Items.BOOK), naam, open, volgorde, null));
    }

    public static synchronized void weg(String id) {
        TABS.removeIf(o -> o.id().equals(id));
    }

    /**
     * Returns an immutable snapshot, so callers can iterate while other threads change the
     * registry.
     */
    public static synchronized List<Tab> alle() { return List.copyOf(TABS); }

    public static synchronized List<Tab> hoofdtabs() {
        return TABS.stream().filter(t -> t.ouder() == null).toList();
    }

    public static synchronized List<Tab> subtabs(String hoofd) {
        List<Tab> l = new ArrayList<>();
        for (Tab t : TABS) if (hoofd.equals(t.ouder())) l.add(t);
        // A main tab without children yields an empty list, not the main tab alone; otherwise the
        // main tab, if registered, is put first and its children follow in volgorde order.
        if (l.isEmpty()) return l;
        Tab h = vind(hoofd);
        if (h != null) l.add(0, h);
        return l;
    }

    public static synchronized @Nullable Tab vind(String id) {
        for (Tab t : TABS) if (t.id().equals(id)) return t;
        return null;
    }

    /**
     * Returns the parent id for a sub-tab and the given id itself for a main tab or an unknown id.
     */
    public static String hoofdVan(String id) {
        Tab t = vind(id);
        return (t != null && t.ouder() != null) ? t.ouder() : id;
    }

    /**
     * Holds the scale, the screen size in scaled units (lw, lh), and the frame position and size
     * in those same units.
     */
    public record Kader(float schaal, int lw, int lh, int left, int top, int w, int h) {
    }

    public static final float MAX_SCHAAL = 2.0f;
    public static final int RUIM_W = 480;
    public static final int RUIM_H = 280;
    public static final float AANDEEL_W = 0.80f, AANDEEL_H = 0.86f;
    public static final float LOS_H = 0.82f, LOS_MAX = 0.86f;

    public static final int TABS_H = 20;
    public static final int BAND = 18;

    static final int MARGE = 6;
    public static final int CONTAINER_BOVEN = 36;
    public static final int MIN_W = 430, MIN_H = 250;
    public static final int MAX_W = 560, MAX_H = 330;

    private MenuIndeling() {
    }

    public static Kader kader(int sw, int sh) {
        return kader(sw, sh, MIN_W, MIN_H);
    }

    /**
     * Centres horizontally in the frame and vertically in the part below CONTAINER_BOVEN. Content
     * taller than that part is pinned to its top; for example, top 40, h 250 and bh 180 give y =
     * 76 + 17 = 93.
     */
    public static int[] containerPlek(Kader k, int bw, int bh) {
        int x = k.left() + (k.w() - bw) / 2;
        int topEffectief = k.top() + CONTAINER_BOVEN;
        int hoogte = k.h() - CONTAINER_BOVEN;
        int y = topEffectief + Math.max(0, (hoogte - bh) / 2);
        return new int[]{x, y};
    }

    /**
     * Multiplies back to real pixels, flooring the start and ceiling the end so fractional edges
     * stay covered. The area starts TABS_H above top to include the tab strip, and the result is
     * {x, y, width, height}.
     */
    public static int[] echtVlak(Kader k) {
        float s = k.schaal();
        int x0 = (int) Math.floor(k.left() * s);
        int y0 = (int) Math.floor((k.top() - TABS_H) * s);
        int x1 = (int) Math.ceil((k.left() + k.w()) * s);
        int y1 = (int) Math.ceil((k.top() + k.h()) * s);
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    /**
     * Caller minimums can raise the class minimums (and with them the maximums) but never lower
     * them.
     */
    public static Kader kader(int sw, int sh, int minW, int minH, boolean opschalen, int guiScale) {
        int mw = Math.max(MIN_W, minW);
        int mh = Math.max(MIN_H, minH);
        int xw = Math.max(MAX_W, mw);
        int xh = Math.max(MAX_H, mh);
        final int nodigW = mw + 2 * MARGE;
        final int nodigH = mh + TABS_H + 2 * MARGE + 4;
        // Shrinks only, just enough that the minimum frame plus margins and tab strip fits; for
        // example, sw 400 against nodigW 442 gives about 0.905.
        float s = Math.min(1f, Math.min(sw / (float) nodigW, sh / (float) nodigH));
        // Past het kader ruim, dan mag het in hele gui-schaalstappen groter worden.
        if (s >= 1f && opschalen) {
            // Asks for the larger of the roomy size plus margins and the screen at which the roomy
            // size is the AANDEEL share. With default minimums that is max(500, 600) = 600 wide
            // and max(316, 349) = 349 high.
            s = opschaal(sw, sh,
                    Math.max(Math.max(RUIM_W, mw) + 2 * MARGE + 8, (int) Math.ceil(RUIM_W / AANDEEL_W)),
                    Math.max(Math.max(RUIM_H, mh) + TABS_H + 2 * MARGE + 4, (int) Math.ceil((RUIM_H + TABS_H) / AANDEEL_H)),
                    guiScale);
        }
        int ssw = (int) Math.floor(sw / s), ssh = (int) Math.floor(sh / s);
        // Takes the smaller of the free width and the 80% share, then clamps it into [mw, xw]; for
        // example, ssw 1000 gives min(980, 800) = 800, which is capped at 560.
        int w = Math.max(mw, Math.min(xw, Math.min(ssw - 2 * MARGE - 8, (int) (ssw * AANDEEL_W))));
        int h = Math.max(mh, Math.min(xh, Math.min(ssh - 2 * MARGE - TABS_H - 4, (int) (ssh * AANDEEL_H) - TABS_H)));
        int left = (ssw - w) / 2;
        // Centring adds TABS_H so the strip above the frame is counted, and 28 is the highest top
        // allowed.
        int top = Math.max(28, (ssh - h + TABS_H) / 2);
        return new Kader(s, ssw, ssh, left, top, w, h);
    }

    public static Kader kader(int sw, int sh, int minW, int minH) {
        // With guiScale 1, opschaal can only try a factor of 2.
        return kader(sw, sh, minW, minH, true, 1);
    }

    public static Kader los(int sw, int sh, int minW, int minH, int maxW, int maxH, int guiScale) {
        // The free-standing variant uses fixed margins of 16 and 20 and the caller's own bounds.
        float passend = Math.min((sw - 16) / (float) minW, (sh - 20) / (float) minH);
        float s;
        if (passend >= 1f) {
            s = opschaal(sw, sh, Math.max(minW + 16, (int) Math.ceil(minW / LOS_MAX)), Math.max(minH + 20, (int) Math.ceil(minH / LOS_MAX)), guiScale);
        } else {
            // When even scale 1 does not fit, it shrinks, but never below half size.
            s = Math.max(0.5f, passend);
        }
        int ssw = (int) Math.floor(sw / s), ssh = (int) Math.floor(sh / s);
        int w = Math.max(minW, Math.min(maxW, Math.min(ssw - 16, (int) (ssw * AANDEEL_W))));
        // Height uses the LOS_H share instead of AANDEEL_H.
        int h = Math.max(minH, Math.min(maxH, Math.min(ssh - 20, (int) (ssh * LOS_H))));
        int left = (ssw - w) / 2;
        int top = Math.max(8, (ssh - h) / 2);
        return new Kader(s, ssw, ssh, left, top, w, h);
    }

    // Grootste schaal k/guiScale (tot MAX_SCHAAL keer) waarbij het gevraagde vlak nog op het scherm past.
    public static float opschaal(int sw, int sh, int minW, int minH, int guiScale) {
        // A guiScale below 1 counts as 1. The loop tries k/g up to 2, for example 4/3, 5/3 and 2
        // for g = 3, and stops at the first scale that does not fit. It returns the last scale
        // that fitted, or 1 if none did.
        int g = Math.max(1, guiScale);
        float eerlijk = 1f;
        for (int k = g + 1; k <= Math.round(g * MAX_SCHAAL); k++) {
            float s = k / (float) g;
            if (sw / s < minW || sh / s < minH) break;
            eerlijk = s;
        }
        return eerlijk;
    }
}
