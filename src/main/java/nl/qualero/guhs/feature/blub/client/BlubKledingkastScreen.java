/*
 * Shows a wardrobe screen with the Blubguh preview on the left, one tab button per clothing slot,
 * and a grid holding a "nothing" cell followed by the pieces of the chosen slot. Tabs only change
 * the plek field; keuzes() and onder() rebuild the grid and hit-test it from that field on every
 * frame and click, using the same cell geometry as the drawing code. A left click on "nothing" or
 * on an owned piece (any piece in creative) sends a KLEED action through BlubMenuScreen, while
 * unowned pieces only get a refusal sound. The screen closes itself once BlubMenuScreen.weg
 * reports the Blubguh gone.
 */
package nl.qualero.guhs.feature.blub.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubKleding;
import nl.qualero.guhs.feature.blub.BlubKledingItem;
import nl.qualero.guhs.feature.blub.BlubMenu;

/**
 * De kledingkast: links de Blubguh, rechts per plek een tabje met de kledingstukken om aan te
 * trekken. Stukken die je niet hebt staan op slot, behalve in creative.
 */
public class BlubKledingkastScreen extends Screen {
    private static final int W = 400, H = 196, PREVIEW_W = 110;
    /**
     * Cells are VAK pixels wide and placed every VAK + 2 pixels, KOLOMMEN per row; for example
     * index 10 lands in column 1, row 1, at lijstX() + 24, lijstY() + 24.
     */
    private static final int VAK = 22, KOLOMMEN = 9, TAB_W = 52, TAB_H = 18;
    private static final int GOUD = 0xFFF2C14E;

    private final BlubGuhEntity blub;
    private final Screen parent;
    /**
     * The only state the tabs change; the grid, hover and the "wearing" line all read it on each
     * frame.
     */
    private BlubKleding.Plek plek = BlubKleding.Plek.STRIK;

    /**
     * Set in init, which runs again when the window is resized, so every position derived from
     * these follows the centred panel.
     */
    private int left, top;

    public BlubKledingkastScreen(BlubGuhEntity blub, Screen parent) {
        super(Component.translatable("gui.guhs.blubguh.kast.titel", blub.getDisplayName()));
        this.blub = blub;
        this.parent = parent;
    }

    private List<BlubKleding.Stuk> keuzes() {
        List<BlubKleding.Stuk> out = new ArrayList<>();
        // The null at index 0 stands for "nothing"; onder and the draw loop both treat it
        // separately from real pieces.
        out.add(null); // het eerste vakje is altijd "niets"
        out.addAll(BlubKleding.van(plek));
        return out;
    }

    /** De linkerrand van het rooster — rechts van het popje. */
    private int lijstX() {
        return left + PREVIEW_W + 16;
    }

    /** De bovenrand van het rooster — onder de tabjes. */
    private int lijstY() {
        // The tab row starts 30 below top and is TAB_H high, so with the 8-pixel gap the grid
        // begins 56 pixels below top.
        return top + 30 + TAB_H + 8;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        BlubKleding.Plek[] plekken = BlubKleding.Plek.values();
        for (int i = 0; i < plekken.length; i++) {
            BlubKleding.Plek p = plekken[i];
            // Tabs share the grid's left edge and sit TAB_W + 2 apart; the lambda only switches
            // plek, so the grid changes on the next draw.
            this.addRenderableWidget(Button.builder(p.naam(),
                            b -> plek = p)
                    .bounds(lijstX() + i * (TAB_W + 2), top + 30, TAB_W, TAB_H).build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> minecraft.setScreen(parent))
                .bounds(left + W - 98, top + H - 26, 90, 20).build());
    }

    /** Het vakje onder de muis — een kledingstuk, "niets", of null als er geen vakje is. */
    private @Nullable Object onder(double mx, double my) {
        List<BlubKleding.Stuk> keuzes = keuzes();
        for (int i = 0; i < keuzes.size(); i++) {
            int x = lijstX() + i % KOLOMMEN * (VAK + 2);
            int y = lijstY() + i / KOLOMMEN * (VAK + 2);
            if (mx >= x && mx < x + VAK && my >= y && my < y + VAK) {
                // Returns the string "niets" for the empty cell so that null can mean no cell
                // under the cursor; callers tell the cases apart with instanceof.
                return keuzes.get(i) == null ? "niets" : keuzes.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Object o = onder(event.x(), event.y());
        // Checked before the button test, so any mouse button on a locked piece plays the refusal
        // sound and consumes the click.
        if (o instanceof BlubKleding.Stuk s && !BlubKleding.Client.heeft(s) && !minecraft.player.isCreative()) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1.4F));
            return true;
        }
        // Clicks outside the grid and non-left clicks fall through to the default handling, which
        // reaches the tab and back buttons.
        if (o == null || event.button() != 0) return super.mouseClicked(event, doubleClick);
        // Sends the slot ordinal plus the piece id, or an empty id when the "nothing" cell was
        // clicked.
        BlubMenuScreen.stuur(blub, BlubMenu.Actie.KLEED, plek.ordinal(),
                o instanceof BlubKleding.Stuk s ? s.id() : "");
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        return true;
    }

    @Override
    public void tick() {
        if (BlubMenuScreen.weg(minecraft, blub)) onClose();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, GOUD);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, 0xFF8AC9F7);
        g.fill(left, top, left + W, top + H, 0xFFF4F8FF);
        g.text(font, getTitle(), left + 8, top + 8, 0xFF3A5C8A, false);
        g.text(font, Component.translatable("gui.guhs.blubguh.kast.uitleg"), left + 8, top + 19, 0xFF7A8FB0, false);

        // links: het popje, zoals in het menu
        BlubMenuScreen.blub(g, blub, left + 8, top + 32, PREVIEW_W, H - 40, mouseX, mouseY);

        // May be null; the null "nothing" cell then equals it below, so that cell gets the gold
        // border.
        BlubKleding.Stuk aan = blub.draagt(plek);
        List<BlubKleding.Stuk> keuzes = keuzes();
        Object over = onder(mouseX, mouseY);
        for (int i = 0; i < keuzes.size(); i++) {
            BlubKleding.Stuk s = keuzes.get(i);
            int x = lijstX() + i % KOLOMMEN * (VAK + 2);
            int y = lijstY() + i / KOLOMMEN * (VAK + 2);
            boolean gekozen = s == aan;
            // The "nothing" cell matches the "niets" marker; real pieces match by identity.
            boolean hover = over != null && (s == null ? "niets".equals(over) : over == s);
            g.fill(x - 1, y - 1, x + VAK + 1, y + VAK + 1,
                    gekozen ? GOUD : hover ? 0xFF3A5C8A : 0xFFB8C8E0);
            if (s == null) {
                // het "niets"-vakje: uittrekken
                g.fill(x, y, x + VAK, y + VAK, 0xFFFFFFFF);
                g.centeredText(font, Component.literal("\u2715"), x + VAK / 2, y + 7, 0xFFB04060);
                continue;
            }
            // Tinted pieces are drawn as a plain colour square, with no item icon and no lock
            // overlay.
            if (s.getint()) {
                // een getint stuk: alleen de kleur
                g.fill(x, y, x + VAK, y + VAK, 0xFF000000 | s.kleur());
            } else {
                boolean heeft = BlubKleding.Client.heeft(s) || minecraft.player.isCreative();
                g.fill(x, y, x + VAK, y + VAK, heeft ? 0xFFF7EEFA : 0xFFB0A8B8);
                DeferredItem<BlubKledingItem> item = BlubFeature.KLEDING_ITEMS.get(s.id());
                if (item != null) g.item(new ItemStack(item.get()), x + 3, y + 3);
                if (!heeft) {
                    // donker waas met een slotje: nog niet in bezit
                    g.fill(x, y, x + VAK, y + VAK, 0x88303040);
                    // The lock fills a 7 by 8 area at the cell's bottom-right: a shackle from
                    // three thin rectangles, a body, and a dark keyhole.
                    int lx = x + VAK - 9, ly = y + VAK - 9;
                    g.fill(lx + 1, ly,     lx + 6, ly + 1, GOUD);
                    g.fill(lx + 1, ly,     lx + 2, ly + 3, GOUD);
                    g.fill(lx + 5, ly,     lx + 6, ly + 3, GOUD);
                    g.fill(lx,     ly + 3, lx + 7, ly + 8, GOUD);
                    g.fill(lx + 3, ly + 4, lx + 4, ly + 6, 0xFF6A4A10);
                }
            }
        }

        if (over != null) {
            // Tooltip lines wrap at 200 pixels; locked pieces get an extra grey line.
            List<FormattedCharSequence> tip = new ArrayList<>(font.split(over instanceof BlubKleding.Stuk s
                    ? s.naam() : Component.translatable("gui.guhs.kleding.niets"), 200));
            if (over instanceof BlubKleding.Stuk s && !BlubKleding.Client.heeft(s) && !minecraft.player.isCreative()) {
                tip.addAll(font.split(Component.translatable("gui.guhs.blubguh.kast.op_slot")
                        .withStyle(ChatFormatting.GRAY), 200));
            }
            g.setTooltipForNextFrame(tip, mouseX, mouseY);
        }
        // Names the piece currently worn in the chosen slot, placed above the back button.
        g.text(font, Component.translatable("gui.guhs.blubguh.kast.aan",
                        aan == null ? Component.translatable("gui.guhs.kleding.niets") : aan.naam()),
                lijstX(), top + H - 40, 0xFF7A8FB0, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
