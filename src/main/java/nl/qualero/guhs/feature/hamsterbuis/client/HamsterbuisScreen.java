/*
 * Shows a station's network menu, built from the CompoundTag the server sends. Owners get a name
 * field, a rename button and a public/private toggle. Every listed station becomes a travel
 * button, paged to fit the window height. Each button press sends an Actie payload carrying an
 * action number. init lays out the widgets and records left, top, listY, perPage and page, and
 * both render methods read those values.
 */
package nl.qualero.guhs.feature.hamsterbuis.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.hamsterbuis.HamsterPayloads;
import nl.qualero.guhs.feature.hamsterbuis.HamsterbuisFeature;

/**
 * Het hamsterbuis-menu: de andere stations in het netwerk staan als knoppen
 * in het blok. Ben je de eigenaar, dan kun je hier ook het station hernoemen
 * en openbaar of prive maken.
 */
public class HamsterbuisScreen extends Screen {

    /**
     * Panel width and maximum height in pixels; ROW is the vertical step between list buttons, 2
     * pixels more than a button's height of 20.
     */
    private static final int W = 270;
    private static final int MAX_H = 250;
    private static final int ROW = 22;

    private final BlockPos station;
    /**
     * Replaced as a whole by update; every read uses a default, so missing keys show as false,
     * zero, empty or "?".
     */
    private CompoundTag data;

    private int left, top, h, listY, perPage, page;

    private EditBox naam;
    /**
     * Holds the name being typed so it can be restored after a rebuild; it stays null until update
     * runs while an owner's field exists.
     */
    private String getypt; // bewaard over herbouwen heen (paging/knoppen)

    public HamsterbuisScreen(HamsterPayloads.Open open) {
        super(Component.translatable("block.guhs.hamsterbuis_station"));
        this.station = open.station();
        this.data = open.data();
    }

    public BlockPos station() {
        return station;
    }

    /**
     * Called when a fresh payload for this same station arrives. It saves the edit box text first,
     * because rebuildWidgets discards the old widgets and init would otherwise refill the box with
     * the server's name.
     */
    public void update(HamsterPayloads.Open open) {
        if (naam != null) getypt = naam.getValue();
        this.data = open.data();
        rebuildWidgets();
    }

    /**
     * Action 0 carries a row's Id, 1 carries the typed name, and 2 carries an empty string for the
     * public toggle.
     */
    private void stuur(int actie, String tekst) {
        ClientPacketDistributor.sendToServer(new HamsterPayloads.Actie(station, actie, tekst));
    }

    private boolean eigen() {
        return data.getBooleanOr("Eigenaar", false);
    }

    /**
     * Copies the Stations list into compounds in order; an absent list gives an empty result.
     */
    private List<CompoundTag> rijen() {
        List<CompoundTag> uit = new ArrayList<>();
        ListTag l = data.getListOrEmpty("Stations");
        for (int i = 0; i < l.size(); i++) uit.add(l.getCompoundOrEmpty(i));
        return uit;
    }

    @Override
    protected void init() {
        // Keeps a 4-pixel margin on short windows and centres the panel on both axes.
        h = Math.min(MAX_H, height - 8);
        left = (width - W) / 2;
        top = (height - h) / 2;
        int y = top + 22;

        // The name field sits where extractBackground draws the name as plain text for non-owners.
        if (eigen()) {
            naam = new EditBox(font, left + 32, y, 160, 18,
                    Component.translatable("gui.guhs.hamsterbuis.naam"));
            naam.setMaxLength(24);
            naam.setValue(getypt != null ? getypt : data.getStringOr("Naam", ""));
            addRenderableWidget(naam);
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.guhs.menu.rename"),
                    btn -> stuur(1, naam.getValue()))
                    .bounds(left + W - 74, y - 1, 62, 20).build());
            // The label reflects Openbaar as it was at the last init, so it only changes after a
            // new payload triggers update.
            addRenderableWidget(Button.builder(Component.translatable(
                            data.getBooleanOr("Openbaar", false)
                                    ? "gui.guhs.hamsterbuis.openbaar"
                                    : "gui.guhs.hamsterbuis.prive"),
                    btn -> stuur(2, ""))
                    .bounds(left + W - 74, y + 21, 62, 16)
                    .tooltip(Tooltip.create(
                            Component.translatable("gui.guhs.hamsterbuis.openbaar.tooltip")))
                    .build());
        }

        // Het scherm telt zijn eigen rijen; een lange lijst krijgt een pagina.
        listY = top + 78;
        int reserve = 34;
        // The reserve leaves room for the bottom buttons. With h at 250, (250 - 78 - 34) / 22
        // gives 6 rows per page, and never fewer than 1.
        perPage = Math.max(1, (h - (listY - top) - reserve) / ROW);
        List<CompoundTag> rijen = rijen();
        // Ceiling division: 13 rows at 6 per page gives (13 + 5) / 6 = 3 pages, and an empty list
        // still counts as one page.
        int pages = Math.max(1, (rijen.size() + perPage - 1) / perPage);
        // Clamps page after the list or window shrinks; for example, page 2 becomes 1 when only 2
        // pages remain.
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < perPage; i++) {
            int idx = page * perPage + i;
            if (idx >= rijen.size()) break;
            CompoundTag r = rijen.get(idx);
            // Captured per button, so a click sends this row's Id even after data is replaced.
            String id = r.getStringOr("Id", "");
            Component tekst = Component.translatable("gui.guhs.hamsterbuis.rij",
                    r.getStringOr("Naam", "?"), r.getIntOr("X", 0), r.getIntOr("Y", 0),
                    r.getIntOr("Z", 0));
            // Choosing a destination sends action 0 and closes the menu straight away.
            Button b = Button.builder(tekst, x -> {
                stuur(0, id);
                onClose();
            }).bounds(left + 32, listY + i * ROW, W - 44, 20)
              .tooltip(Tooltip.create(Component.translatable(
                      r.getBooleanOr("Draait", true) ? "gui.guhs.hamsterbuis.ga"
                              : "gui.guhs.hamsterbuis.ga_stil",
                      r.getStringOr("Naam", "?"), r.getStringOr("Dim", ""))))
              .build();
            // Stations flagged as not running stay listed but cannot be clicked, and the tooltip
            // switches to the quiet variant to match.
            b.active = r.getBooleanOr("Draait", true);
            addRenderableWidget(b);
        }

        // Pagina-pijlen, alleen als het ertoe doet.
        if (pages > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), btn -> {
                // Adding pages - 1 before the modulo keeps the result non-negative, so going back
                // from page 0 of 3 lands on page 2.
                page = (page + pages - 1) % pages;
                rebuildWidgets();
            }).bounds(left + 12, top + h - 24, 20, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"), btn -> {
                page = (page + 1) % pages;
                rebuildWidgets();
            }).bounds(left + 36, top + h - 24, 20, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                        btn -> onClose())
                .bounds(left + W - 92, top + h - 24, 80, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Rand + papier.
        g.fill(left - 1, top - 1, left + W + 1, top + h + 1, 0xFFF0A0C8);
        // The border is a 1-pixel frame drawn first, then mostly covered by the panel fill.
        g.fill(left, top, left + W, top + h, 0xF02A1424);

        // Owners see the block title as the heading, and others see the station's own name in its
        // place.
        g.centeredText(font,
                (eigen() ? title : Component.literal(data.getStringOr("Naam", ""))).copy()
                        .withStyle(ChatFormatting.BOLD), width / 2, top + 8, 0xFFFFE0F0);

        int y = top + 64;
        if (!eigen()) {
            g.text(font, Component.literal(data.getStringOr("Naam", "")),
                    left + 32, top + 27, 0xFFF0D0E0);
        }
        // Without Knooppunt, a fixed message replaces the charge readout of Lading, Max and Kost;
        // either way, the colour follows Draait.
        Component stand = !data.getBooleanOr("Knooppunt", false)
                ? Component.translatable("gui.guhs.hamsterbuis.geen_knooppunt")
                : Component.translatable("gui.guhs.hamsterbuis.lading",
                        data.getLongOr("Lading", 0L), data.getLongOr("Max", 0L),
                        data.getIntOr("Kost", 0));
        g.text(font, stand, left + 12, y, data.getBooleanOr("Draait", false)
                ? 0xFF9FE8B0 : 0xFFF0B070);

        if (rijen().isEmpty()) {
            int py = listY + 2;
            // Wraps the empty-list message to the panel width minus margins, stepping 11 pixels
            // per line from just below listY.
            for (FormattedCharSequence regel : font.split(
                    Component.translatable("gui.guhs.hamsterbuis.geen"), W - 24)) {
                g.text(font, regel, left + 12, py, 0xFFE0B0C8);
                py += 11;
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Het station-icoon bij de titel en naast iedere rij.
        ItemStack icoon = new ItemStack(HamsterbuisFeature.STATION_ITEM.get());
        g.item(icoon, left + 12, top + 23);
        List<CompoundTag> rijen = rijen();
        // Uses the same page and perPage index maths as init, so each icon lines up with its
        // button, 2 pixels lower.
        for (int i = 0; i < perPage; i++) {
            if (page * perPage + i >= rijen.size()) break;
            g.item(icoon, left + 12, listY + i * ROW + 2);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }
}
