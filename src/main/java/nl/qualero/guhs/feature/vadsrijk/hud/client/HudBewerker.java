/*
 * A screen for placing and sizing the HUD parts held by HudIndeling. Each frame it draws every
 * part's current box from HudIndeling.huidig and records the part under the mouse. A left press
 * starts a drag; while dragging, the new top-left is snapped, clamped and stored as an offset from
 * the part's default box. Scrolling changes a part's scale in steps of 0.1, and a right click or R
 * resets it. The dragged id and grab offset are shared by mouseClicked, mouseDragged and
 * mouseReleased, and the layout is saved both in onClose and in removed.
 */
package nl.qualero.guhs.feature.vadsrijk.hud.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * De HUD-bewerker: sleep elk HUD-deel waar je 'm wil, blijf in het
 * frame. Scrollen schaalt, rechtsklik of R zet een deel terug.
 *
 * Bewaart bij elk sluiten, dus weggaan kan altijd.
 */
public final class HudBewerker extends Screen {
    /** Raaklijn: zo glijdt het naar rand, hart en uitgelijnde naast-broers. */
    private static final int SNAP = 4;

    /**
     * Screen to return to on close, passed straight to setScreen; it may be null.
     */
    @Nullable
    private final Screen terug;
    /**
     * Id of the part being dragged, set on left press and cleared on release; null when no drag is
     * under way.
     */
    @Nullable
    private String sleept;
    /**
     * Cursor offset from the part's top-left at grab time, so the part keeps its place under the
     * mouse instead of its corner jumping to the cursor.
     */
    private double grijpX;
    private double grijpY;
    /**
     * Part highlighted in the last drawn frame; the R key resets this one.
     */
    @Nullable
    private String zweeft;
    private boolean bevestigReset;

    public HudBewerker(@Nullable Screen terug) {
        super(Component.translatable("vadsrijk.uhud.bewerker"));
        this.terug = terug;
    }

    @Override
    protected void init() {
        // Twee knoppen, naast elkaar onderaan het scherm.
        int bw = 90;
        // The buttons sit 26 px from the bottom; the hover label at height - 38 falls just above
        // them.
        int y = height - 26;
        addRenderableWidget(Button.builder(
                Component.translatable("vadsrijk.uhud.bewerker.alles_terug"), knop -> {
                    // The first click only arms the button and changes its label; the second click
                    // resets everything and restores the label.
                    if (bevestigReset) {
                        HudIndeling.resetAlles();
                        bevestigReset = false;
                        knop.setMessage(Component.translatable("vadsrijk.uhud.bewerker.alles_terug"));
                    } else {
                        // Eerste klik vraagt, de tweede pas daadt.
                        bevestigReset = true;
                        knop.setMessage(Component.translatable("vadsrijk.uhud.bewerker.zeker"));
                    }
                }).bounds(width / 2 - bw - 2, y, bw, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("vadsrijk.uhud.bewerker.klaar"), knop -> onClose())
                .bounds(width / 2 + 2, y, bw, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        // Nooit pauze in single-player.
        return false;
    }

    @Override
    public void onClose() {
        // removed also saves, so a save happens whichever way the screen is left.
        HudIndeling.bewaar();
        if (minecraft != null) {
            minecraft.setScreen(terug);
        }
    }

    @Override
    public void removed() {
        // Ook bij andere uitgangen dan Klaar bewaren.
        HudIndeling.bewaar();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x38000000);
        // Assen midden-scherm: zo zie je als eerste wat "gecentreerd" is.
        g.fill(width / 2, 0, width / 2 + 1, height, 0x30FFFFFF);
        g.fill(0, height / 2, width, height / 2 + 1, 0x30FFFFFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // During a drag the highlight stays on the dragged part even when the cursor leaves its
        // box, for example while the part is clamped at an edge.
        zweeft = sleept != null ? sleept : onder(mouseX, mouseY);

        for (HudIndeling.Deel d : HudIndeling.delen()) {
            float[] b = HudIndeling.huidig(d.id(), width, height);
            int x0 = (int) b[0];
            int y0 = (int) b[1];
            // Right and bottom edges use ceil so fractional scaled sizes stay covered: x 10.5 with
            // width 20.2 gives x0 10 and x1 31.
            int x1 = (int) Math.ceil(b[0] + b[2]);
            int y1 = (int) Math.ceil(b[1] + b[3]);
            boolean aan = d.id().equals(zweeft);
            boolean veranderd = !HudIndeling.stand(d.id()).standaard();
            // Border priority is dragged (pink), then hovered (yellow), then moved from its
            // default (blue), then plain white.
            int rand = d.id().equals(sleept) ? 0xFFFF7AC8
                    : aan ? 0xFFFFD24A : veranderd ? 0xC0A0E0FF : 0x90FFFFFF;
            g.fill(x0, y0, x1, y1, aan ? 0x40FFD24A : 0x20FFFFFF);
            g.fill(x0, y0, x1, y0 + 1, rand);
            g.fill(x0, y1 - 1, x1, y1, rand);
            g.fill(x0, y0, x0 + 1, y1, rand);
            g.fill(x1 - 1, y0, x1, y1, rand);

            g.pose().pushMatrix();
            g.pose().translate(x0 + 2, y0 + 2);
            g.pose().scale(0.6F, 0.6F);
            g.text(font, d.naam(), 0, 0, aan ? 0xFFFFFFFF : 0xC0FFFFFF, true);
            g.pose().popMatrix();
        }

        g.centeredText(font, Component.translatable("vadsrijk.uhud.bewerker.uitleg"),
                width / 2, 4, 0xFFFFE8F4);

        if (zweeft != null) {
            HudIndeling.Deel d = HudIndeling.deel(zweeft);
            HudIndeling.Stand s = HudIndeling.stand(zweeft);
            if (d != null) {
                Component c = Component.translatable("vadsrijk.uhud.bewerker.deel",
                        d.naam(), Math.round(s.schaal() * 100));
                g.centeredText(font, c, width / 2, height - 38, 0xFFFFD24A);
            }
        }
    }

    /** Het kleinste deel onder de muis wint. */
    @Nullable
    private String onder(double mx, double my) {
        // The smallest area wins, so a small part lying over a larger one can still be grabbed;
        // the strict comparison keeps the earlier part on a tie.
        String beste = null;
        float opp = Float.MAX_VALUE;
        for (HudIndeling.Deel d : HudIndeling.delen()) {
            float[] b = HudIndeling.huidig(d.id(), width, height);
            // Right and bottom edges are exclusive.
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3] && b[2] * b[3] < opp) {
                opp = b[2] * b[3];
                beste = d.id();
            }
        }
        return beste;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets (knoppen) eerst.
        if (super.mouseClicked(event, doubleClick)) {
            // The buttons get the click first, even where they overlap a HUD part.
            return true;
        }
        String id = onder(event.x(), event.y());
        if (id == null) {
            return false;
        }
        if (event.button() == 1) {
            HudIndeling.reset(id);
            return true;
        }
        if (event.button() == 0) {
            float[] b = HudIndeling.huidig(id, width, height);
            sleept = id;
            // The grab offset is taken from the current box, including any earlier offset and
            // scale.
            grijpX = event.x() - b[0];
            grijpY = event.y() - b[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (sleept == null) {
            return super.mouseDragged(event, dx, dy);
        }
        // Size is the default box times the current scale, and the position is stored relative to
        // the default top-left: a default x of 100 dropped at 130 stores dx 30.
        int[] b = HudIndeling.standaardBox(sleept, width, height);
        HudIndeling.Stand s = HudIndeling.stand(sleept);
        float bw = b[2] * s.schaal();
        float bh = b[3] * s.schaal();
        float x = (float) (event.x() - grijpX);
        float y = (float) (event.y() - grijpY);
        // Holding Shift skips snapping; clamping still applies.
        if (!event.hasShiftDown()) {
            x = snap(x, bw, width, true);
            y = snap(y, bh, height, false);
        }
        // Clamping comes after snapping so no snap target can push the part off screen;
        // Math.max(0, ...) pins a part larger than the screen at 0.
        x = Mth.clamp(x, 0, Math.max(0, width - bw));
        y = Mth.clamp(y, 0, Math.max(0, height - bh));
        HudIndeling.zet(sleept, Math.round(x) - b[0], Math.round(y) - b[1], s.schaal());
        return true;
    }

    /** Rand en hart, plus de naast-broer: zo passen kantlijnen uit vanzelf op elkaar. */
    private float snap(float v, float maat, int scherm, boolean xas) {
        // NaN marks that no candidate was within range.
        float beste = Float.NaN;
        // The threshold is just above SNAP, so a distance of exactly 4 still snaps.
        float afstand = SNAP + 0.01F;
        // The candidates are the start edge, flush with the far edge, and centred.
        float[] kandidaten = {0, scherm - maat, scherm / 2.0F - maat / 2.0F};
        for (float k : kandidaten) {
            if (Math.abs(v - k) < afstand) {
                afstand = Math.abs(v - k);
                beste = k;
            }
        }
        List<HudIndeling.Deel> delen = HudIndeling.delen();
        for (HudIndeling.Deel d : delen) {
            // The dragged part is skipped, so it never snaps to its own old position.
            if (d.id().equals(sleept)) {
                continue;
            }
            float[] o = HudIndeling.huidig(d.id(), width, height);
            float a = xas ? o[0] : o[1];
            float e = xas ? o[0] + o[2] : o[1] + o[3];
            // a and e line up our start with the other part's start or end; a - maat and e - maat
            // line up our end with them. A closer hit replaces an earlier one because afstand
            // shrinks.
            for (float k : new float[]{a, e, a - maat, e - maat}) {
                if (Math.abs(v - k) < afstand) {
                    afstand = Math.abs(v - k);
                    beste = k;
                }
            }
        }
        // Without a candidate, the value rounds to a 4 px grid: 13.7 / 4 = 3.425, which rounds to
        // 3 and gives 12.
        return Float.isNaN(beste) ? Math.round(v / (float) SNAP) * SNAP : beste;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (sleept != null) {
            sleept = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        String id = onder(mx, my);
        // sy of 0 means a purely horizontal scroll, which leaves the scale alone.
        if (id == null || sy == 0) {
            return false;
        }
        HudIndeling.Stand s = HudIndeling.stand(id);
        // Rounding to one decimal stops float drift, so repeated steps from 1.0 give exactly 1.1,
        // 1.2 and so on.
        float n = Math.round((s.schaal() + (sy > 0 ? 0.1F : -0.1F)) * 10) / 10.0F;
        HudIndeling.zet(id, s.dx(), s.dy(), n);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // This acts on the part highlighted in the last frame, not on a fresh hit test at the key
        // press.
        if (event.key() == GLFW.GLFW_KEY_R && zweeft != null) {
            HudIndeling.reset(zweeft);
            return true;
        }
        return super.keyPressed(event);
    }
}
