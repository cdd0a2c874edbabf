/*
 * Builds and draws a spec's "Opties" list as a grid of rows, one or two columns wide, with the
 * label in the left 42 % of each cell and the control from 44 % for 54 %. knoppen adds the
 * interactive widgets through a Houder and teken draws the labels, values and block icons. Both
 * recompute the same cell geometry, so the two must change together. Every edit goes out through
 * Stuur.zet as a key, an int and a text. The static kiezer records which block option has its
 * hotbar picker open; knoppen clears it when the spec has no such option, and teken draws the
 * picker's band while it is set.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.bouwhulp.gereedschap.Optie;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Option list for a tool spec. The caller supplies a Houder to place widgets
 * in and a Stuur that sends every change on; the list itself knows nothing of
 * the screen around it.
 */
final class OptieLijst {

    /** Height of one option row. */
    static final int RIJ = 20;
    /**
     * A choice option with at least this many choices opens KeuzeRaster on a plain click instead
     * of stepping.
     */
    static final int RASTER_VANAF = 6;
    /**
     * Key of the block option whose hotbar picker is open, or null; static, so it outlives
     * rebuilds of the widgets.
     */
    @Nullable
    static String kiezer;

    interface Stuur {
        /**
         * The int is a choice index, number, 0/1 toggle, hotbar slot (0–8, -1 for the offhand) or
         * -2 to clear a mix; tekst is only filled for text options.
         */
        void zet(String key, int waarde, String tekst);
    }

    /** The few widget facts the list needs, supplied by whoever owns the screen. */
    interface Houder {
        Font font();

        <T extends AbstractWidget> T voegToe(T widget);

        /**
         * Returns the button so callers can attach a tooltip.
         */
        Button knop(Component naam, int x, int y, int breedte, Runnable doe, boolean aan);

        /**
         * Called right after kiezer is toggled so the owner can show the changed picker state.
         */
        void opnieuw();
    }

    /** Two columns once the panel is at least 300 wide, otherwise one. */
    private static int kolommen(int w) {
        return w >= 300 ? 2 : 1;
    }

    /** Adds the option widgets and, while a block option is being picked, the hotbar picker. */
    static void knoppen(Houder h, CompoundTag spec, int x, int y, int w, int hoog, boolean mag, Stuur s) {
        ListTag opties = spec.getListOrEmpty("Opties");
        int kol = kolommen(w);
        // For w = 320: two columns of 160, so bx = cx + 70 and bw = 86 after truncation.
        int kw = w / kol;
        boolean kiezerGeldig = false;
        for (int i = 0; i < opties.size(); i++) {
            CompoundTag o = opties.getCompoundOrEmpty(i);
            String key = o.getStringOr("Key", "");
            int cx = x + (i % kol) * kw;
            int cy = y + (i / kol) * RIJ;
            int bx = cx + (int) (kw * 0.44);
            int bw = (int) (kw * 0.54);
            // Every lambda below captures this value from the current build, so a second click
            // before the list is rebuilt repeats the step from the same old value.
            int waarde = o.getIntOr("Waarde", 0);
            // The kind is stored as the enum ordinal, 0 when missing.
            Optie.Soort soort = Optie.Soort.values()[o.getIntOr("Soort", 0)];
            switch (soort) {
                case KEUZE -> {
                    ListTag k = o.getListOrEmpty("Keuzes");
                    // A value past the end shows the last choice.
                    CompoundTag nu = k.getCompoundOrEmpty(Math.min(waarde, k.size() - 1));
                    Button b = h.knop(keuze(key, nu), bx, cy, bw, () -> {
                        // Shift bypasses the grid, so with many choices a shift-click steps
                        // backwards instead.
                        if (k.size() >= RASTER_VANAF && !Minecraft.getInstance().hasShiftDown()) {
                            Minecraft mc = Minecraft.getInstance();
                            // The current screen becomes the grid's return target, and the grid's
                            // pick is sent as the new index.
                            mc.setScreen(new KeuzeRaster(mc.screen, key, k, waarde, j -> s.zet(key, j, "")));
                            return;
                        }
                        // Steps one forward (back with shift), wraps around and skips closed
                        // choices; with 4 choices and waarde 3, forward tries 0, then 1 if 0 is
                        // closed.
                        int stap = Minecraft.getInstance().hasShiftDown() ? -1 : 1;
                        for (int n = 1; n <= k.size(); n++) {
                            // At n = size the step lands on waarde itself, so nothing is sent only
                            // when every choice including the current one is closed.
                            int j = Math.floorMod(waarde + stap * n, k.size());
                            if (!k.getCompoundOrEmpty(j).contains("Dicht")) {
                                s.zet(key, j, "");
                                return;
                            }
                        }
                    }, mag);
                    // A closed current choice explains itself, which takes precedence over the
                    // grid hint.
                    if (nu.contains("Dicht")) {
                        b.setTooltip(Tooltip.create(Component.translatable(
                                nu.getStringOr("Dicht", ""))));
                    } else if (k.size() >= RASTER_VANAF) {
                        b.setTooltip(Tooltip.create(Component.translatable(
                                "gui.guhs.bouwhulp.raster.knop")));
                    }
                }
                case GETAL -> {
                    int min = o.getIntOr("Min", 0);
                    int max = o.getIntOr("Max", 0);
                    // Minus at the left and plus at the right of the control area, with the number
                    // drawn between them by teken; shift steps 5, clamped to Min and Max, so 3
                    // minus 5 with Min 1 sends 1.
                    h.knop(Component.literal("−"), bx, cy, 18,
                            () -> s.zet(key, Math.max(min, waarde - (Minecraft.getInstance().hasShiftDown() ? 5 : 1)), ""),
                            mag && waarde > min);
                    h.knop(Component.literal("+"), bx + bw - 18, cy, 18,
                            () -> s.zet(key, Math.min(max, waarde + (Minecraft.getInstance().hasShiftDown() ? 5 : 1)), ""),
                            mag && waarde < max);
                }
                // Any nonzero value counts as on, and the click sends the opposite 0 or 1.
                case AAN_UIT -> h.knop(Component.translatable(
                        waarde != 0 ? "gui.guhs.bouwhulp.aan" : "gui.guhs.bouwhulp.uit"),
                        bx, cy, bw, () -> s.zet(key, waarde != 0 ? 0 : 1, ""), mag);
                case BLOK, MIX -> {
                    boolean mix = o.getIntOr("Soort", 0) == Optie.Soort.MIX.ordinal();
                    // For a mix, the picker toggle is 18 wide at bw - 38, leaving the last 18
                    // pixels for the clear button; for a block, it is 22 wide at the right edge.
                    int kw2 = mix ? 18 : 22;
                    // Shows "…" while its own picker is open; clicking toggles kiezer between this
                    // key and null.
                    h.knop(Component.literal(key.equals(kiezer) ? "…" : "+"),
                            bx + bw - (mix ? 38 : 22), cy, kw2,
                            () -> { kiezer = key.equals(kiezer) ? null : key; h.opnieuw(); }, mag)
                            .setTooltip(Tooltip.create(Component.translatable(
                                    "gui.guhs.bouwhulp.kies.uitleg")));
                    if (mix) {
                        // Sends -2 to empty the mix; disabled while no blocks are set.
                        h.knop(Component.literal("✕"), bx + bw - 18, cy, 18,
                                () -> s.zet(key, -2, ""),
                                mag && !o.getListOrEmpty("Blokken").isEmpty());
                    }
                    // Confirms kiezer still names an option in this spec; otherwise it is cleared
                    // below.
                    if (key.equals(kiezer)) {
                        kiezerGeldig = true;
                    }
                }
                case TEKST -> {
                    EditBox e = new EditBox(h.font(), bx, cy, bw, 18,
                            Component.translatable("gui.guhs.bouwhulp.optie." + key));
                    e.setMaxLength(24);
                    // The value is set before the responder, so filling in the stored text does
                    // not send a change.
                    e.setValue(o.getStringOr("Tekst", ""));
                    // Every keystroke is sent as a change, with 0 as the int.
                    e.setResponder(v -> s.zet(key, 0, v));
                    e.setEditable(mag);
                    h.voegToe(e);
                }
            }
        }
        if (kiezerGeldig && mag) {
            LocalPlayer speler = Minecraft.getInstance().player;
            int py = y + hoog - 19;
            // Ten buttons 19 apart take exactly 190 pixels, ending at the right edge of the area.
            int px = x + w - 190;
            for (int i = 0; i < 10; i++) {
                // Buttons 0–8 map to hotbar slots; the tenth uses -1 for the offhand.
                int slot = i < 9 ? i : -1;
                ItemStack st = speler == null ? ItemStack.EMPTY
                        : slot >= 0 ? speler.getInventory().getItem(slot) : speler.getOffhandItem();
                // Copied now because kiezer is set to null when a slot is clicked.
                String key = kiezer;
                h.voegToe(new ItemKnop(px + i * 19, py, st, () -> {
                    s.zet(key, slot, "");
                    kiezer = null;
                }));
            }
        } else if (!kiezerGeldig) {
            kiezer = null;
        }
    }

    /** De begeleidingsteksten. De knoppen zelf lopen als widgets door Houder. */
    static void teken(GuiGraphicsExtractor g, CompoundTag spec, int x, int y, int w, int hoog,
                      int tekst, int licht) {
        ListTag opties = spec.getListOrEmpty("Opties");
        int kol = kolommen(w);
        int kw = w / kol;
        for (int i = 0; i < opties.size(); i++) {
            CompoundTag o = opties.getCompoundOrEmpty(i);
            String key = o.getStringOr("Key", "");
            int cx = x + (i % kol) * kw;
            int cy = y + (i / kol) * RIJ;
            // The same cell geometry as knoppen, so labels and values line up with the widgets.
            int bx = cx + (int) (kw * 0.44);
            int bw = (int) (kw * 0.54);
            // The label is fitted into 42 % of the cell width, leaving a gap before the control at
            // 44 %.
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.optie." + key),
                    cx, cy + 5, (int) (kw * 0.42), 0.75F, tekst, false);
            switch (Optie.Soort.values()[o.getIntOr("Soort", 0)]) {
                case GETAL -> {
                    String v = String.valueOf(o.getIntOr("Waarde", 0));
                    // Centres by estimating 6 pixels per digit, so "12" starts 6 pixels left of
                    // the middle.
                    GidsTekst.schaal(g, Component.literal(v).withStyle(ChatFormatting.BOLD),
                            bx + bw / 2 - v.length() * 3, cy + 5, 0.875F, tekst, false);
                }
                case BLOK, MIX -> {
                    ListTag b = o.getListOrEmpty("Blokken");
                    if (b.isEmpty()) {
                        // An empty block list shows the default text in italics, with its width
                        // reduced by 40 to keep clear of the buttons on the right.
                        GidsTekst.passend(g, Component.translatable(
                                        "gui.guhs.bouwhulp.standaard").withStyle(ChatFormatting.ITALIC),
                                bx, cy + 5, bw - 40, 0.7F, licht, false);
                    }
                    for (int j = 0; j < b.size(); j++) {
                        // Block ids are drawn as item icons 17 pixels apart; an id with no
                        // registered item is skipped.
                        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(
                                Identifier.parse(b.getStringOr(j, "minecraft:air")));
                        if (item.isPresent()) {
                            g.item(new ItemStack(item.get()), bx + j * 17, cy + 1);
                        }
                    }
                }
                default -> {
                }
            }
        }
        // A band behind the picker row, with the instruction text squeezed into the space left of
        // the item buttons.
        if (kiezer != null) {
            int py = y + hoog - 19;
            int px = x + w - 190;
            g.fill(x, py - 2, x + w, py + 19, 0xE0F3E7D3);
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.kies"),
                    x + 2, py + 5, px - x - 6, 0.7F, tekst, false);
        }
    }

    static int rijen(CompoundTag spec, int w) {
        // Rows needed for the caller's layout; e.g. 5 options at w = 320 give (5 + 1) / 2 = 3.
        int n = spec.getListOrEmpty("Opties").size();
        int kol = kolommen(w);
        return (n + kol - 1) / kol;
    }

    private static Component keuze(String key, CompoundTag k) {
        Component c = Component.translatable("gui.guhs.bouwhulp.keuze." + key + "."
                + k.getStringOr("Id", ""));
        // Closed choices appear in dark grey on the button.
        return k.contains("Dicht") ? c.copy().withStyle(ChatFormatting.DARK_GRAY) : c;
    }

    /**
     * Static methods only; never instantiated.
     */
    private OptieLijst() {
    }
}
