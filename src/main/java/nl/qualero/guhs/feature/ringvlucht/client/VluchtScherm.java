/*
 * Builds a centred panel with one button per halt from the server's compound list, stacked below a
 * title and a short explanation. Locked halts appear as disabled buttons with a reason, and the
 * halt marked as next is shown in gold with a star. Picking an open halt sends its id with the
 * stored Rookguh number to the server and closes the screen. The panel's position is set in init
 * and reused when drawing the background, so init must run before that drawing.
 */
package nl.qualero.guhs.feature.ringvlucht.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.ringvlucht.VluchtPayloads;

/**
 * The destination pick-list for a Rookguh. Picking a halt sends the choice to the
 * server and closes the screen; the "blijf" button just closes it.
 */
public class VluchtScherm extends Screen {
    /**
     * Panel width in pixels; the buttons are 20 narrower to leave a 10-pixel margin on each side.
     */
    private static final int W = 300;
    /**
     * Height of each halt row: a 20-pixel button plus a 2-pixel gap.
     */
    private static final int RIJ = 22;
    /**
     * Header height, leaving room for the title at +8 and two explanation lines at +21 and +31.
     */
    private static final int KOP = 46;

    private static final int PANEL = 0xF0301A26;
    private static final int BORDER = 0xFFF7B6CB;
    private static final int TEXT = 0xFFFFE6EE;

    /**
     * Echoed back unchanged in every choice packet so the server knows which Rookguh the choice is
     * for.
     */
    private final int rookguh;
    private final List<CompoundTag> haltes = new ArrayList<>();

    private int left;
    private int top;

    public VluchtScherm(int rookguh, CompoundTag data) {
        super(Component.translatable("gui.guhs.ringvlucht.titel"));
        this.rookguh = rookguh;
        // A missing list gives no halts; any entry that is not a compound tag is skipped.
        for (Tag tag : data.getListOrEmpty("Haltes")) {
            if (tag instanceof CompoundTag compound) haltes.add(compound);
        }
    }

    private int hoogte() {
        // Header, rows and a 32-pixel footer for the close button; three halts give 46 + 66 + 32 =
        // 144.
        return KOP + haltes.size() * RIJ + 32;
    }

    @Override
    protected void init() {
        // Recomputed on every init, including after a resize.
        left = (width - W) / 2;
        // Clamped to 4 so a tall list starts near the top edge instead of above the screen; a list
        // taller than the screen then runs past the bottom.
        top = Math.max(4, (height - hoogte()) / 2);
        int y = top + KOP;

        for (CompoundTag halteTag : haltes) {
            // A halt without an id sends an empty string when picked.
            String id = halteTag.getStringOr("Id", "");
            boolean volgende = halteTag.getBooleanOr("Volgende", false);

            if (halteTag.getBooleanOr("Grijs", false)) {
                // Locked: a disabled button that shows the reason.
                Component label = Component.translatable(halteTag.getStringOr("Naam", ""))
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("  "))
                        .append(Component.translatable(halteTag.getStringOr("Waarom", ""))
                                .withStyle(ChatFormatting.DARK_GRAY));

                Button op = Button.builder(label, b -> {}).bounds(left + 10, y, W - 20, RIJ - 2).build();
                // A disabled button cannot be clicked, so the no-op handler never runs.
                op.active = false;
                addRenderableWidget(op);
            } else {
                MutableComponent label = Component.empty();
                if (volgende) {
                    label.append(Component.literal("★ ").withStyle(ChatFormatting.GOLD));
                }
                label.append(Component.translatable(halteTag.getStringOr("Naam", ""))
                        .withStyle(volgende ? ChatFormatting.GOLD : ChatFormatting.WHITE));
                label.append(Component.literal("  "))
                        .append(Component.translatable(halteTag.getStringOr("Wereld", ""))
                                .withStyle(ChatFormatting.GRAY));
                if (volgende) {
                    label.append(Component.literal("  (").withStyle(ChatFormatting.GOLD))
                            .append(Component.translatable("gui.guhs.ringvlucht.volgende")
                                    .withStyle(ChatFormatting.GOLD))
                            .append(Component.literal(")").withStyle(ChatFormatting.GOLD));
                }

                addRenderableWidget(Button.builder(label, b -> kies(id))
                        .bounds(left + 10, y, W - 20, RIJ - 2).build());
            }
            // Each halt takes one row whether or not it is locked, so the rows stay aligned.
            y += RIJ;
        }

        // Right-aligned in the footer: with three halts it spans top+118 to top+138, inside the
        // area that starts at top+112.
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.ringvlucht.blijf"), b -> onClose())
                .bounds(left + W - 10 - 96, top + hoogte() - 26, 96, 20).build());
    }

    private void kies(String halte) {
        ClientPacketDistributor.sendToServer(new VluchtPayloads.Kies(rookguh, halte));
        // The screen closes right after sending; any reply from the server is not awaited here.
        onClose();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        // The border rectangle is one pixel larger on every side, and the panel drawn on top
        // leaves only a 1-pixel frame.
        g.fill(left - 1, top - 1, left + W + 1, top + hoogte() + 1, BORDER);
        g.fill(left, top, left + W, top + hoogte(), PANEL);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 10, top + 8, 0xFFFFB6D8, false);
        List<FormattedCharSequence> regels = font.split(Component.translatable("gui.guhs.ringvlucht.uitleg"), W - 20);
        // At most two wrapped lines are drawn, because the header holds only two; any further text
        // is dropped.
        for (int i = 0; i < regels.size() && i < 2; i++) {
            g.text(font, regels.get(i), left + 10, top + 21 + i * 10, TEXT, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the world keeps running while the screen is open
    }
}
