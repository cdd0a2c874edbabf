package nl.qualero.guhs.feature.vadsrijk.menu.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;

/**
 * Centrale ingang voor het Vadsrijk-menu: register van tabbladen en sneltoetsen,
 * en het gedeelde kader met de tabbladen. De indeling zelf staat in
 * {@link MenuIndeling}; de naam van een tab komt uit de vertaling
 * <code>vadsrijk.menu.tab.&lt;id&gt;</code>.
 */
public final class VadsrijkMenu {
    private VadsrijkMenu() {}

    /** Hoogte van de tabbladstrook boven het kader. */
    public static final int TABS_H = 20;
    /** Hoogte van de kaderkop. */
    public static final int BAND = 18;

    /** Grenzen voor de afmetingen van het kader. */
    public static final int MIN_W = 430;
    public static final int MIN_H = 250;
    public static final int MAX_W = 560;
    public static final int MAX_H = 330;

    /** Kleuren. */
    static final int RAND = 0xFFFF5FAF;
    static final int BAND_KLEUR = 0xFFFF7FC0;
    static final int UIT = 0xFFFFC8E4;
    static final int UIT_HOVER = 0xFFFFDDEE;
    static final int TEKST_UIT = 0xFF8A5A84;

    /** Tab-id -> eigen sneltoets. */
    private static final Map<String, KeyMapping> TOETSEN = new HashMap<>();
    /** Laatst bezochte hoofdtab; {@link #open} valt hierop terug zonder id. */
    private static String laatste = "karakter";

    /** Een hoofdtab met de vertaalde naam <code>vadsrijk.menu.tab.&lt;id&gt;</code>. */
    public static MenuIndeling.Tab tab(String id, Supplier<ItemStack> icoon, Runnable open, int volgorde) {
        // The translation key is built from the id. The component is rebuilt on each draw.
        return tab(id, icoon, () -> Component.translatable("vadsrijk.menu.tab." + id), open, volgorde);
    }

    /**
     * Een hoofdtab met een <em>dynamische</em> naam. De naam-Supplier wordt bij
     * elk tekenen bevraagd; lever dus een goedkope component.
     */
    public static synchronized MenuIndeling.Tab tab(String id, Supplier<ItemStack> icoon, Supplier<Component> naam, Runnable open, int volgorde) {
        return zet(new MenuIndeling.Tab(id, icoon, naam, open, volgorde, null));
    }

    /**
     * Als {@link #tab(String, Supplier, Runnable, int)}, maar maakt een <em>nieuw</em> scherm elke
     * keer dat men de tab opent.
     */
    public static MenuIndeling.Tab scherm(String id, Supplier<ItemStack> icoon, Supplier<? extends Screen> maak, int volgorde) {
        // The supplier is called on every open, so each visit builds a fresh screen.
        return tab(id, icoon, () -> Minecraft.getInstance().setScreen(maak.get()), volgorde);
    }

    /** Een subtab zonder icoon onder de hoofdtab {@code ouder}. */
    public static synchronized MenuIndeling.Tab subtab(String ouder, String id, Supplier<Component> naam, Runnable open, int volgorde) {
        // An empty icon makes a tab draw as text only.
        return zet(new MenuIndeling.Tab(id, () -> ItemStack.EMPTY, naam, open, volgorde, ouder));
    }

    /** Koppelt een eigen sneltoets aan een tab. */
    public static synchronized void toets(String id, KeyMapping toets) {
        // Replaces an earlier key for the same id.
        TOETSEN.put(id, toets);
    }

    public static void alsNieuw(String id, int volgorde, Supplier<Component> naam, Runnable open) {
        MenuIndeling.alsNieuw(id, volgorde, naam, open);
    }

    private static MenuIndeling.Tab zet(MenuIndeling.Tab t) {
        return MenuIndeling.zet(t);
    }

    /** Alle tabs, hoofd en sub. */
    public static List<MenuIndeling.Tab> alle() {
        return MenuIndeling.alle();
    }

    /** De hoofdtabs. */
    public static List<MenuIndeling.Tab> hoofdtabs() {
        return MenuIndeling.hoofdtabs();
    }

    /** De subtabs van {@code hoofd}. */
    public static List<MenuIndeling.Tab> subtabs(String hoofd) {
        return MenuIndeling.subtabs(hoofd);
    }

    /** Zoek een tab op id; {@code null} als die niet bestaat. */
    @Nullable
    public static MenuIndeling.Tab vind(String id) {
        return MenuIndeling.vind(id);
    }

    /** De hoofdtab waar {@code id} onder valt. */
    public static String hoofdVan(String id) {
        return MenuIndeling.hoofdVan(id);
    }

    /** De eigen sneltoets van een tab, of {@code null} als die er niet is. */
    @Nullable
    public static KeyMapping toetsVan(String id) {
        return TOETSEN.get(id);
    }

    /**
     * Opent het tabblad bij {@code id}, of zonder id het laatst bezochte; bestaat
     * dat niet, dan de eerste hoofdtab.
     */
    public static void open(@Nullable String id) {
        MenuIndeling.Tab t = vind(id == null ? laatste : id);
        // Falls back to the first main tab when the id is unknown. With no main tabs at all,
        // nothing opens.
        if (t == null && !hoofdtabs().isEmpty()) t = hoofdtabs().get(0);
        if (t != null) t.open().run();
    }

    /** Onthoudt de hoofdtab van {@code id} als laatst bezochte. */
    static void gezien(String id) {
        laatste = hoofdVan(id);
    }

    /** De laatst bezochte hoofdtab (standaard karakter). */
    public static String laatste() {
        return laatste;
    }

    /** Het kader voor een schermmaat, zonder minimummaat. */
    public static MenuIndeling.Kader kader(int sw, int sh) {
        // Passing 0 means no minimum size.
        return kader(sw, sh, 0, 0);
    }

    /** Het kader voor een schermmaat met minimummaat, op de huidige GUI-schaal. */
    public static MenuIndeling.Kader kader(int sw, int sh, int minW, int minH) {
        return MenuIndeling.kader(sw, sh, minW, minH, true, guiSchaal());
    }

    /** Als {@link #kader(int,int,int,int)}, maar voor een vast kader. */
    public static MenuIndeling.Kader kaderVast(int sw, int sh, int minW, int minH) {
        return MenuIndeling.kader(sw, sh, minW, minH, false, guiSchaal());
    }

    /** De actuele GUI-schaal van het spel, afgerond. */
    public static int guiSchaal() {
        // The GUI scale is rounded to a whole number for the layout calculation.
        return Math.round(Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * Een klikbaar vakje voor een tab: zijn doel, positie en grootte.
     */
    private record Vlak(MenuIndeling.Tab tab, int x, int y, int w, int h) {
        /** {@code true} als muis(x,y) in dit vakje valt. */
        boolean binnen(double mx, double my) {
            // Bounds are half-open, so neighbouring boxes never both match. The 2 px gap between
            // them matches no box.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** De hoofdtabs als klikbare vakjes in de {@link #TABS_H}-hoge band boven het kader. */
    private static List<Vlak> hoofdIndeling(int left, int top, int w) {
        List<Vlak> l = new ArrayList<>();
        List<MenuIndeling.Tab> tabs = hoofdtabs();
        if (tabs.isEmpty()) return l;
        int gat = 2;
        int n = tabs.size();
        // Each tab gets an equal share of the width minus 4 px padding per side and 2 px gaps, but
        // never less than 18. For w=430 and n=5 that is (430-8-8)/5 = 82.
        int tw = Math.max(18, (w - 8 - gat * (n - 1)) / n);
        // Centres the row using the rounding remainder. For the example above that is
        // (430-8-410-8)/2 = 2. With many tabs the 18 px minimum can make the row wider than the
        // frame; the offset is then clamped to 0 and the row runs off to the right.
        int x = left + 4 + Math.max(0, (w - 8 - n * tw - gat * (n - 1)) / 2);
        for (MenuIndeling.Tab t : tabs) {
            l.add(new Vlak(t, x, top - TABS_H, tw, TABS_H));
            x += tw + gat;
        }
        return l;
    }

    /** De subtabs van de actieve hoofdtab als klikbare vakjes, rechts van de titel. */
    private static List<Vlak> subIndeling(Font font, String actief, int left, int top, int w, int titelBreed) {
        List<Vlak> l = new ArrayList<>();
        List<MenuIndeling.Tab> subs = subtabs(hoofdVan(actief));
        if (subs.isEmpty()) return l;
        int x = left + 8 + titelBreed + 10;
        int gat = 2;
        int ruimte = (left + w * 2 / 3) - x;
        // Each subtab width is clamped to 30..100 within the space from the title to two-thirds of
        // the frame. For left=0, w=430 and a title 60 wide: x=78, space 286-78=208, three subtabs
        // get (208-4)/3 = 68. When space is short, the 30 px floor lets the buttons pass the
        // two-thirds mark.
        int elk = Math.max(30, Math.min(100, (ruimte - gat * (subs.size() - 1)) / subs.size()));
        for (MenuIndeling.Tab t : subs) {
            l.add(new Vlak(t, x, top + 2, elk, 16));
            x += elk + gat;
        }
        return l;
    }

    /**
     * Tekent het gedeelde kader (band met titel, hoofdtabs erboven, subtabs
     * rechts van de titel) en geeft de breedte van de titel terug.
     *
     * <p>{@code actief} is het id van de actieve <em>tab</em>; de hoofdtab
     * erboven licht op voor de hoofdtab waar die onder valt.
     */
    public static int tekenKader(GuiGraphicsExtractor g, Font font, int left, int top, int w, int h, Component titel, String actief, int mx, int my) {
        g.fill(left - 3, top - 3, left + w + 3, top + h + 3, RAND);
        g.fill(left - 1, top - 1, left + w + 1, top + h + 1, 0xFFFFB0D8);
        g.fill(left, top, left + w, top + h, 0xFFFFE6F3);
        g.fill(left, top, left + w, top + BAND, BAND_KLEUR);
        Component t = titel.copy().withStyle(ChatFormatting.BOLD);
        g.text(font, t, left + 8, top + 5, 0xFFFFFFFF, true);
        // The width is measured on the bold copy that is drawn, because subtab placement starts
        // from this width.
        int tb = font.width(t);
        tekenTabs(g, font, left, top, w, actief, mx, my);
        tekenSubtabs(g, font, left, top, w, tb, actief, mx, my);
        return tb;
    }

    /**
     * Tekent de hoofdtabs met icoon en/of naam, met een tooltip onder de muis.
     */
    public static void tekenTabs(GuiGraphicsExtractor g, Font font, int left, int top, int w, String actief, int mx, int my) {
        String hoofd = hoofdVan(actief);
        // Drawing also records the visited main tab, so open(null) later returns to whatever main
        // tab was last drawn.
        gezien(actief);
        for (Vlak v : hoofdIndeling(left, top, w)) {
            boolean aan = v.tab().id().equals(hoofd);
            boolean over = !aan && v.binnen(mx, my);
            int x0 = v.x();
            int y0 = v.y() + (aan ? 0 : 3); // inactieve tabs wat korter voor diepte
            int x1 = v.x() + v.w();
            int y1 = top;
            g.fill(x0, y0, x1, y1, RAND);
            // The active tab is filled down to the band so it merges with it. Inactive tabs stop 1
            // px higher, leaving the border line visible.
            g.fill(x0 + 1, y0 + 1, x1 - 1, aan ? y1 : top - 1, aan ? BAND_KLEUR : (over ? UIT_HOVER : UIT));
            if (aan) g.fill(x0 + 1, top - 1, x1 - 1, top, BAND_KLEUR); // aansluiten bij de band
            ItemStack ic = v.tab().icoon().get();
            Component naam = v.tab().naam().get();
            int tekstBreed = font.width(naam);
            // The name is shown beside the icon only if icon, name and 8 px margin fit. A name 40
            // px wide needs a tab at least 64 wide.
            boolean metNaam = !ic.isEmpty() && v.w() >= 16 + tekstBreed + 8;
            // Centres the 16 px icon in the tab's visible height. Active: (20-16)/2+1 = 3 below
            // y0. Inactive tabs start 3 px lower and are 17 high: (17-16)/2+1 = 1.
            int iy = y0 + (TABS_H - (aan ? 0 : 3) - 16) / 2 + 1;
            if (ic.isEmpty()) {
                // The name is cut to fit with 2 px on each side.
                String s = font.plainSubstrByWidth(naam.getString(), v.w() - 4);
                g.centeredText(font, Component.literal(s), x0 + v.w() / 2, iy + 4, aan ? 0xFFFFFFFF : TEKST_UIT);
            } else if (metNaam) {
                // icoon met de naam ernaast, samen gecentreerd
                int bx = x0 + (v.w() - 16 - 2 - tekstBreed) / 2;
                g.item(ic, bx, iy);
                g.text(font, naam, bx + 18, iy + 4, aan ? 0xFFFFFFFF : TEKST_UIT, aan);
            } else {
                g.item(ic, x0 + (v.w() - 16) / 2, iy);
            }
            if (v.binnen(mx, my)) g.setComponentTooltipForNextFrame(font, tip(v.tab()), mx, my);
        }
    }

    /** De tooltip van een tab: naam, dan eventueel uitleg en sneltoets. */
    public static List<Component> tip(MenuIndeling.Tab t) {
        List<Component> l = new ArrayList<>();
        l.add(t.naam().get().copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        String k = "vadsrijk.menu.tab." + t.id() + ".uitleg";
        // The explanation line is added only when the translation exists.
        if (Language.getInstance().has(k)) {
            l.add(Component.translatable(k).withStyle(ChatFormatting.GRAY));
        }
        KeyMapping km = TOETSEN.get(t.id());
        // An unbound key is left out of the tooltip.
        if (km != null && !km.isUnbound()) {
            l.add(Component.translatable("vadsrijk.menu.toets", km.getTranslatedKeyMessage()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return l;
    }

    /** De subtabs op de titelregel als kleine knoppen. */
    public static void tekenSubtabs(GuiGraphicsExtractor g, Font font, int left, int top, int w, int titelBreed, String actief, int mx, int my) {
        for (Vlak v : subIndeling(font, actief, left, top, w, titelBreed)) {
            boolean aan = v.tab().id().equals(actief);
            boolean over = !aan && v.binnen(mx, my);
            g.fill(v.x(), v.y(), v.x() + v.w(), v.y() + v.h(),
                    aan ? 0xFFFFE6F3 : (over ? 0xFFFFB0D8 : 0xFFFF9ACC));
            String s = font.plainSubstrByWidth(v.tab().naam().get().getString(), v.w() - 6);
            g.centeredText(font, Component.literal(s), v.x() + v.w() / 2, v.y() + 4,
                    aan ? 0xFF4A1E46 : 0xFFFFFFFF);
            // Subtabs show a tooltip only when hovered and not active. Main tabs above show one
            // whenever hovered.
            if (over) g.setComponentTooltipForNextFrame(font, tip(v.tab()), mx, my);
        }
    }

    /** Verwerkt een klik op een hoofd- of subtab; {@code true} als er een tab geraakt is. */
    public static boolean klik(Font font, double mx, double my, int left, int top, int w, int titelBreed, String actief) {
        String hoofd = hoofdVan(actief);
        for (Vlak v : hoofdIndeling(left, top, w)) {
            if (v.binnen(mx, my)) {
                // A click on the already active tab is still consumed, but gives no sound and no
                // switch.
                if (!v.tab().id().equals(hoofd)) {
                    klikGeluid();
                    wissel(v.tab());
                }
                return true;
            }
        }
        for (Vlak v : subIndeling(font, actief, left, top, w, titelBreed)) {
            if (v.binnen(mx, my)) {
                // Subtabs compare against the full active id. Main tabs compare against its main
                // tab.
                if (!v.tab().id().equals(actief)) {
                    klikGeluid();
                    wissel(v.tab());
                }
                return true;
            }
        }
        return false;
    }

    /** Loopt rondje door de hoofdtabs: {@code richting} +1 voorwaarts, -1 achterwaarts, vanaf de actieve hoofdtab. */
    public static void volgende(String actief, int richting) {
        List<MenuIndeling.Tab> l = hoofdtabs();
        String hoofd = hoofdVan(actief);
        // If the active main tab is not in the list, nothing happens and no sound plays.
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).id().equals(hoofd)) {
                klikGeluid();
                // floorMod wraps in both directions. From index 0 with -1 among 5 tabs this gives
                // 4.
                wissel(l.get(Math.floorMod(i + richting, l.size())));
                return;
            }
        }
    }

    /**
     * Toetsen in het menu: Ctrl+Tab (met Shift terug) wisselt van hoofdtab, de menu-toets
     * of de eigen toets van de actieve (hoofd)tab sluit het scherm, en de eigen toets van
     * een andere tab wisselt daarheen. {@code true} als de toets verwerkt is.
     */
    public static boolean toetsInMenu(Screen s, KeyEvent e, String actief) {
        // Ctrl+Tab is handled first, so a tab key mapping on Tab cannot take it over.
        if (e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB && e.hasControlDown()) {
            volgende(actief, e.hasShiftDown() ? -1 : 1);
            return true;
        }
        String hoofd = hoofdVan(actief);
        KeyMapping eigen = TOETSEN.get(hoofd);
        KeyMapping eigenSub = TOETSEN.get(actief);
        // This is checked before the switch loop below, so the active tab's own key (or its main
        // tab's key) closes the screen instead of reopening the same tab.
        if (MenuClient.MENU.matches(e)
                || (eigen != null && eigen.matches(e))
                || (eigenSub != null && eigenSub.matches(e))) {
            s.onClose();
            return true;
        }
        // eigen sneltoets van een andere tab: daarheen wisselen
        for (Map.Entry<String, KeyMapping> en : Map.copyOf(TOETSEN).entrySet()) {
            MenuIndeling.Tab t = vind(en.getKey());
            if (t != null && en.getValue().matches(e)) {
                klikGeluid();
                wissel(t);
                return true;
            }
        }
        return false;
    }

    /**
     * {@code true} als er in een EditBox van het scherm getypt wordt.
     */
    public static boolean typt(Screen s) {
        return s.getFocused() instanceof EditBox b && b.isFocused();
    }

    /**
     * Wisselt naar een andere tab; een open container wordt eerst gesloten.
     */
    public static void wissel(MenuIndeling.Tab t) {
        Minecraft mc = Minecraft.getInstance();
        // An open container is closed on the player first, before the next tab's screen replaces
        // it.
        if (mc.screen instanceof AbstractContainerScreen && mc.player != null) mc.player.closeContainer();
        t.open().run();
    }

    static void klikGeluid() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2F));
    }
}
