/*
 * Draws the house menu as a bordered panel with slot frames, status texts, three sliders and three
 * buttons, reading all shown state through the menu's accessors. Every control reports back by
 * sending one integer as an inventory button click for this container. Buttons send 50, 51 or 52,
 * and each slider sends its base id plus its current whole value. The slot frames drawn in
 * extractBackground and the hover areas checked in extractRenderState use the same offsets, so
 * moving a slot means changing both.
 */
package nl.qualero.guhs.feature.mijnhuisje.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import nl.qualero.guhs.feature.mijnhuisje.MijnhuisjeMenu;

/** Het huisje-scherm: status, slot-vakken en de instellingen. */
public class MijnhuisjeScherm extends AbstractContainerScreen<MijnhuisjeMenu> {

    /**
     * Colours are ARGB with full alpha, as used by the fill and text calls below.
     */
    private static final int BG = 0xFF3A1F2C, PANEL = 0xFFF3DCE8, SLOT = 0xFF8A5A76, SLOT_IN = 0xFFC79BB3,
            TEXT = 0xFF4A2A40, GRIJS = 0xFF85707E, GROEN = 0xFF2E8B4A, ORANJE = 0xFFC2661A, ROOD = 0xFFB02A4A;
    /**
     * Kept so its label can be swapped each frame when flag 8 changes.
     */
    private Button aan;

    public MijnhuisjeScherm(final MijnhuisjeMenu menu, final Inventory inventory, final Component title) {
        // The panel is 176 by 258; the hotbar items end at 234 + 16 = 250, which leaves an 8 pixel
        // bottom margin.
        super(menu, inventory, title, 176, 258);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        // Sits 10 pixels above the first inventory row at 176.
        this.inventoryLabelY = 166;
    }

    @Override
    protected void init() {
        super.init();
        final int mx = this.leftPos + 8;
        final int w = this.imageWidth - 16;

        // X slider runs 0 to 20 with base 0, so it sends ids 0 to 20.
        this.addRenderableWidget(
                new Schuif(mx, this.topPos + 28, w, "gui.guhs.mijnhuisje.x", 0, 20, this.menu.startRx, 0));
        // Z slider uses base 100, so it sends ids 100 to 120.
        this.addRenderableWidget(
                new Schuif(mx, this.topPos + 46, w, "gui.guhs.mijnhuisje.z", 0, 20, this.menu.startRz, 100));
        // The floor range lies between 10 and one below the menu position's height, whichever is
        // lower. For example, y 64 gives 10 to 63 and sends ids 1110 to 1163.
        final int boven = this.menu.pos.getY() - 1;
        final Schuif bodem = new Schuif(mx, this.topPos + 64, w, "gui.guhs.mijnhuisje.bodem",
                Math.min(10, boven), Math.max(10, boven), this.menu.startBodem, 1100);
        // Disabled when boven is 10 or lower; at exactly 10, min equals max and Schuif starts at
        // 0.
        bodem.active = boven > 10;
        this.addRenderableWidget(bodem);

        // With w = 160 this gives bw = 50, so the three buttons start at offsets 0, 54 and 108
        // with 4 pixel gaps.
        final int bw = (w - 8) / 3;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.guhs.mijnhuisje.laat_zien"),
                b -> this.klik(50)).bounds(mx, this.topPos + 83, bw, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.mijnhuisje.laat_zien.tooltip")))
                .build());
        this.aan = this.addRenderableWidget(Button.builder(this.aanTekst(), b -> this.klik(51))
                .bounds(mx + bw + 4, this.topPos + 83, bw, 16)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.guhs.mijnhuisje.rugzak_legen"),
                b -> this.klik(52)).bounds(mx + 2 * (bw + 4), this.topPos + 83, bw, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.mijnhuisje.rugzak_legen.tooltip")))
                .build());
    }

    /**
     * Shows the pause text while flag 8 is set and the continue text otherwise.
     */
    private Component aanTekst() {
        return Component.translatable(this.menu.vlag(8)
                ? "gui.guhs.mijnhuisje.pauze" : "gui.guhs.mijnhuisje.verder");
    }

    /**
     * Skipped when there is no client or no game mode, so clicks are then dropped.
     */
    private void klik(final int knop) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, knop);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // Relabelled before super draws the widgets, so a flag change shows in the same frame.
        if (this.aan != null) {
            this.aan.setMessage(this.aanTekst());
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Uitleg-tooltips boven lege vakken.
        for (int i = 0; i < 4; i++) {
            // Forms a 2 by 2 grid at a 19 pixel pitch; i = 3 gives (153, 121). These are menu
            // slots 2 to 5.
            final int bx = 134 + i % 2 * 19;
            final int by = 102 + i / 2 * 19;
            if (this.isHovering(bx, by, 16, 16, mouseX, mouseY) && !this.menu.getSlot(2 + i).hasItem()) {
                g.setTooltipForNextFrame(this.font, this.font.split(
                        Component.translatable("gui.guhs.mijnhuisje.vak.bewoner"), 170), mouseX, mouseY);
            }
        }
        // The slot 0 and 1 hints show only when nothing is carried and the hovered slot is empty.
        if (this.menu.getCarried().isEmpty()) {
            for (int i = 0; i < 2; i++) {
                if (this.isHovering(8, 102 + i * 20, 16, 16, mouseX, mouseY) && !this.menu.getSlot(i).hasItem()) {
                    g.setTooltipForNextFrame(this.font, this.font.split(Component.translatable(
                            i == 0 ? "gui.guhs.mijnhuisje.vak.knabbels" : "gui.guhs.mijnhuisje.vak.sleutel"), 170),
                            mouseX, mouseY);
                }
            }
        }
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        final int x = this.leftPos;
        final int y = this.topPos;
        // A 1 pixel border in BG, then the panel drawn over the inside.
        g.fill(x - 1, y - 1, x + this.imageWidth + 1, y + this.imageHeight + 1, BG);
        g.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL);

        for (int i = 0; i < 2; i++) {
            this.vak(g, x + 8 - 1, y + 102 - 1 + i * 20);
        }
        for (int i = 0; i < 4; i++) {
            this.vak(g, x + 134 - 1 + i % 2 * 19, y + 102 - 1 + i / 2 * 19);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                this.vak(g, x + 8 - 1 + c * 18, y + 176 - 1 + r * 18);
            }
        }
        for (int c = 0; c < 9; c++) {
            // The hotbar frame at y + 233 puts items at 234, 4 pixels below the third row, which
            // ends at 230.
            this.vak(g, x + 8 - 1 + c * 18, y + 176 + 57);
        }
    }

    /**
     * Draws an 18 by 18 frame with a 16 by 16 inner area; callers pass the slot position minus
     * one.
     */
    private void vak(final GuiGraphicsExtractor g, final int x, final int y) {
        g.fill(x, y, x + 18, y + 18, SLOT);
        g.fill(x + 1, y + 1, x + 17, y + 17, SLOT_IN);
    }

    @Override
    protected void extractLabels(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        g.text(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT, false);
        g.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT, false);

        // Status.
        final int status = this.menu.status();
        // Status 1 and 3 are green, 2 and 6 red, and any other value orange. The key gets the
        // number appended, such as status.3, with werkers and aantal as arguments.
        final int kleur = status == 1 ? GROEN : status == 3 ? GROEN : status == 2 || status == 6 ? ROOD : ORANJE;
        g.text(this.font, Component.translatable("gui.guhs.mijnhuisje.status." + status,
                this.menu.werkers(), this.menu.aantal()), 8, 17, kleur, false);

        // De twee schakelaars naast de vakken.
        g.text(this.font, Component.translatable("gui.guhs.mijnhuisje.knabbels"
                + (this.menu.vlag(16) ? ".aan" : "")), 28, 106,
                this.menu.vlag(16) ? GROEN : GRIJS, false);
        g.text(this.font, Component.translatable("gui.guhs.mijnhuisje.bank"
                + (this.menu.vlag(2) ? ".aan" : "")), 28, 126,
                this.menu.vlag(2) ? GROEN : GRIJS, false);

        // Bewoners rechts uitgelijnd, opslag links op dezelfde regel.
        final Component bewoners = Component.translatable("gui.guhs.mijnhuisje.bewoners",
                this.menu.aantal(), 4);
        // Right-aligned so the text ends 8 pixels from the panel's right edge.
        g.text(this.font, bewoners, this.imageWidth - 8 - this.font.width(bewoners), 145, TEXT, false);

        // Shows yes or no from flag 1, plus the backpack count only when flag 4 is set. The text
        // turns orange when flag 1 is clear.
        final Component opslag = Component.translatable("gui.guhs.mijnhuisje.opslag",
                Component.translatable(this.menu.vlag(1)
                        ? "gui.guhs.mijnhuisje.ja" : "gui.guhs.mijnhuisje.nee"),
                this.menu.vlag(4)
                        ? Component.translatable("gui.guhs.mijnhuisje.rugzak", this.menu.rugzak())
                        : Component.empty());
        g.text(this.font, opslag, 8, 145, this.menu.vlag(1) ? GRIJS : ORANJE, false);
        final Component info = Component.translatable("gui.guhs.mijnhuisje.info",
                this.menu.gemijnd(), this.menu.laag());
        g.text(this.font, info, 8, 156, GRIJS, false);
    }

    /** Een schuifknop die bij elke nieuwe waarde knop + waarde als knopklik verstuurt. */
    private class Schuif extends AbstractSliderButton {

        private final String sleutel;
        private final int min;
        private final int max;
        private final int knop;
        /**
         * The last whole value sent; it starts at the clamped start value, so the initial position
         * is never sent.
         */
        private int laatst;

        Schuif(final int x, final int y, final int w, final String sleutel, final int min, final int max,
               final int waarde, final int knop) {
            // Normalises the start value to 0..1 after clamping, so 5 in 0..20 gives 0.25. When
            // min equals max the value is 0, which avoids dividing by zero.
            super(x, y, w, 16, Component.empty(),
                    max == min ? 0.0 : (Math.clamp(waarde, min, max) - min) / (double) (max - min));
            this.sleutel = sleutel;
            this.min = min;
            this.max = max;
            this.knop = knop;
            this.laatst = Math.clamp(waarde, min, max);
            this.updateMessage();
        }

        /**
         * Maps the 0..1 position back to the nearest whole value; 0.26 over 0..20 gives 5.2, which
         * rounds to 5.
         */
        private int getal() {
            return this.min + (int) Math.round(this.value * (this.max - this.min));
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable(this.sleutel, this.getal()).withStyle(ChatFormatting.WHITE));
        }

        @Override
        protected void applyValue() {
            final int nu = this.getal();
            // Sends only when the whole value changes, so dragging within one step sends nothing.
            if (nu != this.laatst) {
                this.laatst = nu;
                // For example, the floor slider at 40 sends 1100 + 40 = 1140.
                MijnhuisjeScherm.this.klik(this.knop + nu);
            }
        }
    }
}
