/*
 * Trade screen between the player and one other player, built entirely from the data compound sent
 * by the server. It shows two nine-slot offers, coin amounts for both sides, ready and confirm
 * statuses, and the player's own bag. Every inhoud pass rebuilds the click areas from the current
 * data. Clicks send "pak", "leg", "munten", "klaar", "bevestig" or "annuleer" through doe.
 * opNieuweData rings a bell when the other side becomes ready.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Twee keer negen vakjes: wat jij geeft, wat de ander geeft — en daaronder je eigen
 * tas, waaruit je op een klik iets inlegt.
 */
public class HandelScherm extends EcoScherm {

    private EditBox munten;
    /**
     * The previous hunKlaar value, kept so the bell sounds only on a change.
     */
    private boolean hunKlaarWas;

    public HandelScherm(CompoundTag data, List<ItemStack> items) {
        // The title includes the other player's name, or "?" when it is missing. The screen is 330
        // by 262.
        super("handel", Component.translatable("vadsrijk.economie.handel.titel",
                data.getStringOr("ander", "?")), data, items, 330, 262);
    }

    @Override
    protected void init() {
        super.init();
        // munten is null on the first init. On later inits the typed text is carried into the new
        // field so it is not lost.
        String oud = munten == null ? "" : munten.getValue();
        munten = new EditBox(font, left + 8, top + 112, 70, 14,
                Component.translatable("vadsrijk.economie.handel.munten_veld"));
        munten.setHint(Component.literal("bv. 1z 20b").withStyle(ChatFormatting.GRAY));
        munten.setValue(oud);
        addRenderableWidget(munten);
    }

    @Override
    protected void opNieuweData() {
        // een belletje zodra de ander klaar is
        boolean hk = data.getBooleanOr("hunKlaar", false);
        // Only a false-to-true change rings, so repeated updates while they stay ready are silent.
        // Un-readying and readying again rings a second time.
        if (hk && !hunKlaarWas) {
            geluid(SoundEvents.NOTE_BLOCK_BELL, 1.6f);
        }
        hunKlaarWas = hk;
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        String ander = data.getStringOr("ander", "?");
        int lx = left + 8;
        // The right column starts 8 px past the middle divider drawn below.
        int rx = left + w / 2 + 8;

        kop(g, Component.translatable("vadsrijk.economie.handel.jij_geeft"), lx, top + 24);
        kop(g, Component.translatable("vadsrijk.economie.handel.hij_geeft", ander), rx, top + 24);
        g.fill(left + w / 2, top + 22, left + w / 2 + 1, top + 150, 0x60FF5FAF);

        aanbod(g, mx, my, data.getListOrEmpty("mijn"), lx, top + 36, true);
        aanbod(g, mx, my, data.getListOrEmpty("hun"), rx, top + 36, false);

        // de munten van beide kanten
        munten(g, lx + 60, top + 98, data.getLongOr("mijnMunten", 0), false, false);
        g.text(font, Component.translatable("vadsrijk.economie.handel.munten"),
                lx, top + 98, 0xFF8A5A84, false);
        knop(g, mx, my, lx + 74, top + 112, 30, 14,
                Component.translatable("vadsrijk.economie.handel.zet"), true, () -> {
                    CompoundTag a = new CompoundTag();
                    // A negative parsed amount is clamped to 0 before it is sent as "n".
                    a.putLong("n", Math.max(0L, MarktScherm.leesPrijs(munten.getValue())));
                    doe("munten", a);
                });
        g.text(font, Component.translatable("vadsrijk.economie.handel.munten"),
                rx, top + 98, 0xFF8A5A84, false);
        munten(g, rx + 60, top + 98, data.getLongOr("hunMunten", 0), false, false);

        // de statussen
        status(g, lx, top + 132, data.getBooleanOr("mijnKlaar", false), data.getBooleanOr("mijnBevestigd", false));
        status(g, rx, top + 132, data.getBooleanOr("hunKlaar", false), data.getBooleanOr("hunBevestigd", false));

        // je eigen tas — gebonden spullen kunnen niet ingelegd worden
        kop(g, Component.translatable("vadsrijk.economie.handel.tas"), lx, top + 154);
        ListTag tas = data.getListOrEmpty("tas");
        for (int i = 0; i < tas.size(); i++) {
            CompoundTag t = tas.getCompoundOrEmpty(i);
            // The bag is a grid of 12 per row with a 19 px pitch. For example, i = 13 lands in
            // column 1 of row 1.
            int x = lx + (i % 12) * 19;
            int y = top + 165 + (i / 12) * 19;
            // Stops at the first row that would start lower than 40 px above the bottom; later bag
            // entries are not shown.
            if (y > top + h - 40) {
                break; // meer past niet in beeld
            }
            slot(g, mx, my, x, y, item(t.getIntOr("item", -1)), false);
            // A bound item gets a white overlay and a red tooltip but no click area, so it cannot
            // be laid in.
            if (t.getBooleanOr("gebonden", false)) {
                g.fill(x + 1, y + 1, x + 17, y + 17, 0x80FFFFFF);
                tip(mx, my, x, y, 18, 18, List.of(Component.translatable(
                        "vadsrijk.economie.handel.gebonden").withStyle(ChatFormatting.RED)));
            } else {
                // The bag slot is read before the lambda so the click sends it; it is -1 if the
                // key is missing.
                int slot = t.getIntOr("slot", -1);
                klikvlak(x, y, 18, 18, () -> {
                    CompoundTag a = new CompoundTag();
                    a.putInt("slot", slot);
                    doe("leg", a);
                });
            }
        }

        // de knoppenbalk
        int by = top + h - 34;
        boolean mk = data.getBooleanOr("mijnKlaar", false);
        boolean hk = data.getBooleanOr("hunKlaar", false);
        knop(g, mx, my, left + 8, by, 90, 18,
                Component.translatable(mk ? "vadsrijk.economie.handel.niet_klaar"
                        : "vadsrijk.economie.handel.klaar"), true, () -> doe("klaar"));
        // Trade is only enabled when both sides are ready and this player has not confirmed yet.
        knop(g, mx, my, left + 104, by, 120, 18,
                Component.translatable("vadsrijk.economie.handel.ruilen").withStyle(ChatFormatting.BOLD),
                mk && hk && !data.getBooleanOr("mijnBevestigd", false), () -> doe("bevestig"));
        knop(g, mx, my, left + w - 98, by, 90, 18,
                Component.translatable("vadsrijk.economie.handel.stop"), true, () -> doe("annuleer"));
    }

    private void aanbod(GuiGraphicsExtractor g, int mx, int my, ListTag l, int x0, int y0, boolean mijn) {
        // Always nine slots in a 3x3 grid; entries past the list are empty and entries past nine
        // are not drawn.
        for (int i = 0; i < 9; i++) {
            int x = x0 + (i % 3) * 19;
            int y = y0 + (i / 3) * 19;
            ItemStack s = i < l.size() ? item(l.getCompoundOrEmpty(i).getIntOr("item", -1)) : ItemStack.EMPTY;
            slot(g, mx, my, x, y, s, false);
            // Only your own filled slots are clickable, and a click sends "pak" with that slot's
            // index.
            if (mijn && !s.isEmpty()) {
                int idx = i;
                klikvlak(x, y, 18, 18, () -> {
                    CompoundTag a = new CompoundTag();
                    a.putInt("index", idx);
                    doe("pak", a);
                });
            }
        }
        if (mijn) {
            g.text(font, Component.translatable("vadsrijk.economie.handel.klik_terug"),
                    x0 + 62, y0 + 4, 0xFF8A5A84, false);
        }
    }

    private void status(GuiGraphicsExtractor g, int x, int y, boolean klaar, boolean bevestigd) {
        Component c;
        // Confirmed takes priority over ready, which takes priority over busy.
        if (bevestigd) {
            c = Component.translatable("vadsrijk.economie.handel.status.bevestigd");
        } else if (klaar) {
            c = Component.translatable("vadsrijk.economie.handel.status.klaar");
        } else {
            c = Component.translatable("vadsrijk.economie.handel.status.bezig");
        }
        g.fill(x - 2, y - 2, x + 140, y + 10, bevestigd ? 0xFFB8F0C8 : (klaar ? 0xFFFFF0B0 : 0xFFF4DCEA));
        g.text(font, c, x, y, bevestigd ? 0xFF2E9E5A : (klaar ? 0xFFB07800 : 0xFF8A5A84), false);
    }

}
