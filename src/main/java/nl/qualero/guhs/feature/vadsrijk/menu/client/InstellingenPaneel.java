/*
 * Draws the user settings as a two-column list of headings, sliders, enum choice buttons and
 * on/off button pairs, each bound to a ModConfigSpec value from a feature's client config. Reads
 * go through veilig, so a value whose get throws shows its given default. Writes set the value and
 * save it, and swallow any RuntimeException. Slider dragging uses shared state: the slider's
 * klikvlak callback stores the slider and its bar's x and width, mouseDragged keeps moving that
 * slider from the event x, and mouseReleased clears it.
 */
package nl.qualero.guhs.feature.vadsrijk.menu.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.common.ModConfigSpec;

import nl.qualero.guhs.feature.vadsrijk.dialoog.client.DialoogConfig;
import nl.qualero.guhs.feature.vadsrijk.geluid.client.GeluidConfig;
import nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.client.BelevingConfig;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.party.client.NepClientConfig;
import nl.qualero.guhs.feature.vadsrijk.ritme.client.RitmeConfig;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.client.StadslevenConfig;
import nl.qualero.guhs.feature.vadsrijk.vfx.client.VfxConfig;
import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerConfig;

/** Gebruiker-instellingen op een rij. Eén kapotte spec mag het paneel niet afknallen: elke
 *  {@code get} valt dan terug op de standaard. De schuif volgt de muis ook buiten de balk: dan
 *  loopt hij aan de rand vast. */
public class InstellingenPaneel extends MenuPaneel {
    /// één regel van het paneel: een naam en eventueel een uitleg
    private interface Optie {
        Component naam();

        /// hover-uitleg; null = geen tip
        @Nullable
        default Component uitleg() {
            // Kop does not override this, so headings never get a hover tip.
            return null;
        }
    }

    /// een schuif tussen min en max; procent zet een %-teken achter de waarde
    private record Schuif(String id, ModConfigSpec.IntValue opt, int min, int max, int standaard,
                          boolean procent) implements Optie {
        @Override
        public Component naam() {
            return Component.translatable("vadsrijk.menu.instellingen." + id);
        }

        @Override
        public Component uitleg() {
            return Component.translatable("vadsrijk.menu.instellingen." + id + ".uitleg");
        }

        int waarde() {
            // A spec whose get throws shows the slider's own standaard instead of breaking the
            // row.
            return veilig(() -> opt.get(), standaard);
        }

        void zet(int waarde) {
            try {
                // Clamps into min..max before storing, e.g. 120 on a 0..100 slider becomes 100 and
                // -5 becomes 0.
                opt.set(Math.max(min, Math.min(max, waarde)));
                // Saving right after set writes the change out; a RuntimeException from either
                // call is dropped so the panel keeps drawing.
                opt.save();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /// een enum-keuze: een knop per waarde
    private record Keuze<E extends Enum<E>>(String id, ModConfigSpec.EnumValue<E> opt,
                                            E standaard) implements Optie {
        @Override
        public Component naam() {
            return Component.translatable("vadsrijk.menu.instellingen." + id);
        }

        @Override
        public Component uitleg() {
            return Component.translatable("vadsrijk.menu.instellingen." + id + ".uitleg");
        }

        E waarde() {
            return veilig(() -> opt.get(), standaard);
        }

        void zet(E waarde) {
            try {
                // No clamping is needed here because only constants of the enum itself can be
                // passed.
                opt.set(waarde);
                opt.save();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /// een aan/uit-keuze
    private record AanUit(String id, ModConfigSpec.BooleanValue opt, boolean standaard) implements Optie {
        @Override
        public Component naam() {
            return Component.translatable("vadsrijk.menu.instellingen." + id);
        }

        @Override
        public Component uitleg() {
            return Component.translatable("vadsrijk.menu.instellingen." + id + ".uitleg");
        }
    }

    /// scheidt groepen, geen waarde
    private record Kop(String id) implements Optie {
        @Override
        public Component naam() {
            return Component.translatable("vadsrijk.menu.instellingen." + id);
        }
    }

    /// één kapotte spec trekt de rij niet omver
    private static <T> T veilig(Supplier<T> lees, T standaard) {
        // Only RuntimeException falls back to standaard; Errors and other throwables still
        // propagate.
        try {
            return lees.get();
        } catch (RuntimeException ignored) {
            return standaard;
        }
    }

    private static final String KEY_PREFIX = "vadsrijk.menu.instellingen.";
    /**
     * List order is draw order, and the last Kop after index 0 decides where the right column
     * starts.
     */
    private final List<Optie> opties = new ArrayList<>();
    @Nullable
    private Schuif sleep;
    /**
     * Left edge of the dragged slider's bar, captured at the click; zetSchuif measures the mouse
     * against it.
     */
    private int sleepX;
    /**
     * Bar width captured at the click, used as the full 0..1 range in zetSchuif.
     */
    private int sleepW;

    public InstellingenPaneel() {
        // An empty CompoundTag is passed because every value here comes from the config specs, not
        // from data.
        super("instellingen", Component.translatable("vadsrijk.menu.tab.instellingen"), new CompoundTag());
        // With this list the heading "kop.beeld" sits at index 7, so indices 0 to 6 form the left
        // column and 7 to 14 the right.
        opties.add(new Kop("kop.geluid"));
        opties.add(new Schuif("gebiedsmuziek", GeluidConfig.GEBIEDSMUZIEK, 0, 100, 70, true));
        opties.add(new Schuif("bazenmuziek", GeluidConfig.BAZENMUZIEK, 0, 100, 85, true));
        opties.add(new Schuif("stingers", GeluidConfig.STINGERS, 0, 100, 80, true));
        opties.add(new Schuif("omgeving", GeluidConfig.OMGEVING, 0, 100, 70, true));
        opties.add(new Schuif("stemmen", DialoogConfig.STEMMEN, 0, 100, 60, true));
        opties.add(new AanUit("stadsmuziek", SfeerConfig.STADSMUZIEK, true));
        opties.add(new Kop("kop.beeld"));
        opties.add(new Keuze<>("effecten", VfxConfig.NIVEAU, VfxConfig.Niveau.VOL));
        opties.add(new Keuze<>("sfeer", SfeerConfig.NIVEAU, SfeerConfig.Niveau.VOL));
        opties.add(new Schuif("weer", RitmeConfig.WEER, 0, 100, 70, true));
        opties.add(new Keuze<>("stadsleven", StadslevenConfig.NIVEAU, StadslevenConfig.Niveau.VOL));
        opties.add(new AanUit("nepspelers", NepClientConfig.AAN, true));
        opties.add(new Schuif("schermschud", BelevingConfig.SCHUD, 0, 100, 100, true));
        // The only non-percent slider: range 0..3, step 1, and its value shown as a translated
        // speed name.
        opties.add(new Schuif("tekstsnelheid", DialoogConfig.SNELHEID, 0, 3, 2, false));
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Two columns with gaps, e.g. w = 400 gives kolom = 188.
        int kolom = (w - 24) / 2;
        int x = left + 10;
        int y = top + 24;
        int rij = 16;
        // Rounded-up half, used only when there is no later heading; 15 options give 8.
        int helft = (opties.size() + 1) / 2;
        /// kolom links: tot vóór het laatste koptje; zonder koptje de helft
        int split = 0;
        // Starting at 1 means a heading at index 0 never splits; each later Kop overwrites split,
        // so the last one wins.
        for (int i = 1; i < opties.size(); i++) {
            if (opties.get(i) instanceof Kop) {
                split = i;
            }
        }
        if (split == 0) {
            split = helft;
        }
        for (int i = 0; i < opties.size(); i++) {
            // At the split, x jumps to the right column and y restarts at the top.
            if (i == split) {
                x = left + 14 + kolom;
                y = top + 24;
            }
            Optie optie = opties.get(i);
            teken(g, mx, my, optie, x, y, kolom - 6);
            // Headings take 13 points, every other row 20 (16 plus a 4-point gap).
            y += optie instanceof Kop ? 13 : rij + 4;
        }
        /// knoppen onderaan het paneel
        int by = top + h - 26;
        Minecraft mc = Minecraft.getInstance();
        // The key binds screen gets this screen as its parent.
        knop(g, mx, my, left + 10, by, 110, 16, Component.translatable("vadsrijk.menu.instellingen.toetsen"),
                true, () -> mc.setScreen(new KeyBindsScreen(this, mc.options)));
        // The HUD button only appears when a "hud" tab is found.
        MenuIndeling.Tab hud = VadsrijkMenu.vind("hud");
        if (hud != null) {
            knop(g, mx, my, left + 126, by, 110, 16, Component.translatable("vadsrijk.menu.instellingen.hud"),
                    true, () -> VadsrijkMenu.wissel(hud));
        }
        // The quest button needs both the gamemaster permission and a live connection.
        if (mc.player != null && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                && mc.getConnection() != null) {
            /// op een eigen regel boven de knoppen
            knop(g, mx, my, left + 10, by - 20, 110, 16, Component.translatable("vadsrijk.questlopen.knop.menu"),
                    true, () -> {
                        // The menu closes before the command is sent.
                        mc.setScreen(null);
                        mc.getConnection().sendCommand("guhs vadsrijk questlopen");
                    });
        }
        // Wraps the extra text to w - 260 and draws it right of the buttons at left + 246, 10
        // points per line.
        for (FormattedCharSequence regel : font.split(Component.translatable(
                        KEY_PREFIX + "meer"), w - 260)) {
            g.text(font, regel, left + 246, by - 2, 0xFF8A5A84, false);
            by += 10;
        }
    }

    private void teken(GuiGraphicsExtractor g, int mx, int my, Optie optie, int x, int y, int bw) {
        if (optie instanceof Kop) {
            kop(g, optie.naam(), x, y);
            g.fill(x, y + 10, x + bw, y + 11, 0xFFFFB0D8);
            return;
        }
        /// labelbreedte: standaard 9/20 van de kolom
        int lw = bw * 9 / 20;
        if (optie instanceof Schuif) {
            /// alle schuiven krijgen dezelfde labelbreedte, zodat de balken gelijk beginnen
            for (Optie o : opties) {
                if (o instanceof Schuif s) {
                    // A non-percent slider measures the text of its current value, because its
                    // label is a word rather than a number.
                    lw = Math.max(lw, font.width(o.naam())
                            + font.width(s.procent() ? "100%" : tekstSnelheid(s.waarde())) + 16);
                }
            }
            /// maar de balk houdt zo mogelijk 60 punten over
            lw = Math.min(lw, Math.max(bw * 9 / 20, bw - 60));
        }
        // "70%" for percent sliders, the speed name for the other, empty for all non-slider rows.
        String zijwaarde = optie instanceof Schuif s ? (s.procent() ? s.waarde() + "%" : tekstSnelheid(s.waarde())) : "";
        // The label is shortened so it ends before the right-aligned value text.
        g.text(font, SmidTabs.kort(font, optie.naam(), lw - 10 - font.width(zijwaarde)), x, y + 4, 0xFF4A1E46, false);
        // Value text ends 6 points before the control starts.
        g.text(font, zijwaarde, x + lw - 6 - font.width(zijwaarde), y + 4, 0xFF8A5A84, false);
        if (optie.uitleg() != null) {
            tip(mx, my, x, y, lw, 16, List.of(
                    optie.naam().copy().withStyle(ChatFormatting.LIGHT_PURPLE),
                    optie.uitleg().copy().withStyle(ChatFormatting.GRAY)));
        }
        // The control gets whatever the label leaves of the column.
        int cx = x + lw;
        int cw = bw - lw;
        if (optie instanceof Schuif s) {
            int waarde = s.waarde();
            // Fraction of the range, e.g. 70 on 0..100 gives 0.7.
            float deel = (float) (waarde - s.min()) / (s.max() - s.min());
            g.fill(cx, y + 6, cx + cw, y + 10, 0xFFF0D8E4);
            g.fill(cx, y + 6, cx + Math.round(cw * deel), y + 10, 0xFFFF5FAF);
            // The handle is 6 wide, so it moves over cw - 6; with cw = 100 and 0.7 it sits at cx +
            // 66.
            int hx = cx + Math.round((cw - 6) * deel);
            // The hover and click area reaches 2 points past each end of the bar.
            boolean over = binnen(mx, my, cx - 2, y + 1, cw + 4, 14);
            g.fill(hx, y + 2, hx + 6, y + 14, over ? 0xFFC0287C : 0xFFE0489A);
            g.fill(hx + 1, y + 3, hx + 5, y + 13, over ? 0xFFFF8CC8 : 0xFFFF6FB5);
            // The callback stores this slider and its bar geometry, then sets the value from the
            // current mouse x at once, so a click without dragging jumps to that spot.
            klikvlak(cx - 2, y + 1, cw + 4, 14, () -> {
                sleep = s;
                sleepX = cx;
                sleepW = cw;
                zetSchuif((int) Math.round(huidigeMuis()));
            });
        } else if (optie instanceof Keuze<?> k) {
            keuzeKnoppen(g, mx, my, k, cx, y, cw);
        } else if (optie instanceof AanUit a) {
            // Read fresh each frame, falling back to standaard if the spec throws.
            boolean aan = veilig(() -> a.opt.get(), a.standaard);
            int half = (cw - 4) / 2;
            // The button matching the current state gets false as its flag, the other true.
            knop(g, mx, my, cx, y, half, 15, Component.translatable(KEY_PREFIX + "aan"), !aan,
                    () -> zet(a, true));
            knop(g, mx, my, cx + half + 4, y, half, 15, Component.translatable(KEY_PREFIX + "uit"), aan,
                    () -> zet(a, false));
        }
    }

    /// één knop per enum-waarde; de huidige staat onderstreept
    private <E extends Enum<E>> void keuzeKnoppen(GuiGraphicsExtractor g, int mx, int my,
                                                  Keuze<E> keuze, int cx, int y, int cw) {
        // The constants come from standaard's enum class, so standaard must be non-null.
        E[] alle = keuze.standaard.getDeclaringClass().getEnumConstants();
        E nu = keuze.waarde();
        // Equal widths with 3-point gaps, e.g. cw = 100 and 3 values give 31 each.
        int bw = (cw - 3 * (alle.length - 1)) / alle.length;
        for (int i = 0; i < alle.length; i++) {
            E e = alle[i];
            // Locale.ROOT keeps the lower-casing, and so the translation key, the same in every
            // locale.
            Component label = Component.translatable(KEY_PREFIX + "niveau." + e.name().toLowerCase(Locale.ROOT));
            // The current value is underlined and gets false as its flag.
            knop(g, mx, my, cx + i * (bw + 3), y, bw, 15,
                    e == nu ? label.copy().withStyle(ChatFormatting.UNDERLINE) : label, e != nu,
                    () -> keuze.zet(e));
        }
    }

    private static void zet(AanUit a, boolean waarde) {
        try {
            a.opt.set(waarde);
            a.opt.save();
        } catch (RuntimeException ignored) {
        }
    }

    private static String tekstSnelheid(int stap) {
        // getString resolves the key to text so its width can be measured.
        return Component.translatable(KEY_PREFIX + "snelheid." + stap).getString();
    }

    /// muis-x in menupunten: venster naar GUI-schaal, dan door de menuschaal
    private double huidigeMuis() {
        Minecraft mc = Minecraft.getInstance();
        double s = menuSchaal();
        // E.g. xpos 1200 on a 1920-wide window with a GUI-scaled width of 480 and menu scale 1
        // gives 300.
        return mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()
                / mc.getWindow().getScreenWidth() / s;
    }

    private void zetSchuif(int muisX) {
        if (sleep == null) {
            return;
        }
        // Clamped to 0..1, so a mouse past either end pins the slider there; Math.max(1, ...)
        // keeps a zero width from dividing by zero.
        float deel = Math.max(0, Math.min(1, (float) (muisX - sleepX) / Math.max(1, sleepW)));
        int stap = sleep.procent() ? 5 : 1;
        // Percent sliders snap to 5: 0.62 on 0..100 gives round(12.4) * 5 = 60; the speed slider
        // gives round(0.62 * 3) = 2.
        int waarde = sleep.min() + Math.round(deel * (sleep.max() - sleep.min()) / stap) * stap;
        sleep.zet(waarde);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
        // While a slider is held, every drag is consumed and moves it using the event x directly.
        if (sleep != null) {
            zetSchuif((int) ev.x());
            return true;
        }
        return super.mouseDragged(ev, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent ev) {
        // Every release ends a drag, whichever button it was, before passing the event on.
        sleep = null;
        return super.mouseReleased(ev);
    }
}
