/*
 * Client-side screen for a network gate block. It builds its widgets from a tag of network data
 * that the server sends, sends numbered actions back to the server, and draws the panel, the
 * charge line and the row icons. init lays out the rows for the current page. update swaps in
 * fresh data and rebuilds the screen while keeping any text the user has typed. Both drawing
 * methods read the same data, plus the page and perPage values that init computed. Rename, icon
 * and allow/deny controls are created only when the data's "Eigenaar" flag is true.
 */
package nl.qualero.guhs.feature.einde2.trap5.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.einde2.trap5.T5Payloads;

/**
 * Het poort-menu van trap 5: een paneel met je eigen netwerk, pagineerbaar.
 * Het beheer (naam, toelating, icoon) is alleen voor de eigenaar; vreemden
 * zien netwerk + laden + "ga".
 */
public class ThuispoortScreen extends Screen {
    /**
     * Panel width; the panel is horizontally centred on this value.
     */
    private static final int W = 270;
    /**
     * Upper bound on panel height; init lowers it further on small windows.
     */
    private static final int MAX_H = 250;
    /**
     * Vertical pitch between gate rows: a 20-pixel button plus a 2-pixel gap.
     */
    private static final int ROW = 22;
    private static final int BOTTOM = 56; // paginabalk + beheer-strook

    private final BlockPos poort;
    /**
     * Replaced on every update; every widget and drawing step reads from it.
     */
    private CompoundTag data;
    /**
     * Geometry is recomputed in each init. page is not reset there, only clamped, so it survives
     * rebuilds.
     */
    private int left, top, h, listY, perPage, page;
    private EditBox naam, wie;
    /**
     * Stays null until the first update; while null, init fills the name field from the stored
     * "Naam".
     */
    private String getypt;
    /** Wie-veld bewaren over pagina-heropbouwen / server-updates heen. */
    private String wieGetypt = "";

    public ThuispoortScreen(T5Payloads.PoortOpen open) {
        super(Component.translatable("block.guhs.thuispoort"));
        this.poort = open.poort();
        this.data = open.data();
    }

    public BlockPos poort() {
        return poort;
    }

    /** Netwerk-update terwijl het scherm open is — widgets mee laten gaan. */
    public void update(T5Payloads.PoortOpen open) {
        // rebuildWidgets creates new edit boxes, so the typed text is saved first. The null checks
        // cover non-owner screens, which never create these boxes.
        if (naam != null) {
            getypt = naam.getValue();
        }
        if (wie != null) {
            wieGetypt = wie.getValue();
        }
        this.data = open.data();
        rebuildWidgets();
    }

    /**
     * Action codes used in this screen: 0 travel to a gate id, 1 rename, 2 allow a player, 3 deny
     * a player, 4 choose an icon.
     */
    private void stuur(int actie, String tekst) {
        ClientPacketDistributor.sendToServer(new T5Payloads.PoortActie(poort, actie, tekst));
    }

    private boolean eigen() {
        return data.getBooleanOr("Eigenaar", false);
    }

    /**
     * An unparsable or unregistered id gives an empty stack, so no icon is drawn.
     */
    private static ItemStack icoon(String id) {
        Identifier rl = Identifier.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
            ? new ItemStack(BuiltInRegistries.ITEM.getValue(rl)) : ItemStack.EMPTY;
    }

    private List<CompoundTag> rijen() {
        List<CompoundTag> uit = new ArrayList<>();
        ListTag l = data.getListOrEmpty("Poorten");
        for (int i = 0; i < l.size(); i++) {
            uit.add(l.getCompoundOrEmpty(i));
        }
        return uit;
    }

    @Override
    protected void init() {
        // Keeps at least a 4-pixel margin above and below the panel on short windows.
        h = Math.min(MAX_H, height - 8);
        left = (width - W) / 2;
        top = (height - h) / 2;
        int y = top + 22;

        if (eigen()) {
            // Hernoemen.
            naam = new EditBox(font, left + 32, y, 160, 18, Component.translatable("gui.guhs.einde2_trap5_machines.poort.naam"));
            naam.setMaxLength(24);
            naam.setValue(getypt != null ? getypt : data.getStringOr("Naam", ""));
            addRenderableWidget(naam);
            addRenderableWidget(Button.builder(Component.translatable("gui.guhs.menu.rename"),
                    b -> stuur(1, naam.getValue()))
                .bounds(left + W - 74, y - 1, 62, 20).build());
            // Icoon kiezen.
            addRenderableWidget(Button.builder(Component.translatable("gui.guhs.einde2_trap5_machines.poort.icoon"),
                    b -> stuur(4, ""))
                .bounds(left + W - 74, y + 21, 62, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.einde2_trap5_machines.poort.icoon.tooltip")))
                .build());
        }
        listY = top + 78;
        // Rows that fit between the list top and the reserved bottom strip, at least 1. Example:
        // h=250 gives (250-78-56)/22 = 5.
        perPage = Math.max(1, (h - (listY - top) - BOTTOM) / ROW);
        List<CompoundTag> rijen = rijen();
        // Ceiling division. For example, 11 rows at 5 per page gives (11+4)/5 = 3 pages; an empty
        // list still counts as 1 page.
        int pages = Math.max(1, (rijen.size() + perPage - 1) / perPage);
        // Clamped because an update or a resize can shrink the page count below the current page.
        page = Math.max(0, Math.min(page, pages - 1));

        // Stops at perPage or at the end of the list. With 11 rows and 5 per page, page 2 shows
        // only index 10.
        for (int i = 0; i < perPage && page * perPage + i < rijen.size(); i++) {
            CompoundTag r = rijen.get(page * perPage + i);
            String id = r.getStringOr("Id", "");
            Component tekst = Component.translatable("gui.guhs.einde2_trap5_machines.poort.rij",
                r.getStringOr("Naam", "?"), r.getIntOr("X", 0), r.getIntOr("Y", 0), r.getIntOr("Z", 0));
            // Each row captures its own id. A click sends action 0 for that gate and closes the
            // screen.
            addRenderableWidget(Button.builder(tekst, b -> {
                stuur(0, id);
                onClose();
            }).bounds(left + 32, listY + i * ROW, W - 44, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.einde2_trap5_machines.poort.ga",
                    r.getStringOr("Naam", "?"), r.getStringOr("Dim", "")))).build());
        }

        // Top of the bottom strip plus 4; the paging buttons sit 24 pixels above this line.
        int by = top + h - BOTTOM + 4;
        if (pages > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                // Adding pages-1 before the modulo keeps the result non-negative, so stepping back
                // from page 0 wraps to the last page.
                page = (page + pages - 1) % pages;
                rebuildWidgets();
            }).bounds(left + 12, by - 24, 20, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                page = (page + 1) % pages;
                rebuildWidgets();
            }).bounds(left + 36, by - 24, 20, 20).build());
        }
        if (eigen()) {
            wie = new EditBox(font, left + 12, by + 4, 110, 18, Component.translatable("gui.guhs.einde2_trap5_machines.poort.wie"));
            wie.setMaxLength(16);
            // Restores the player name kept across rebuilds; it starts empty.
            wie.setValue(wieGetypt);
            addRenderableWidget(wie);
            addRenderableWidget(Button.builder(Component.translatable("gui.guhs.einde2_trap5_machines.poort.toelaten"),
                    b -> stuur(2, wie.getValue()))
                .bounds(left + 126, by + 3, 64, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.guhs.einde2_trap5_machines.poort.weigeren"),
                    b -> stuur(3, wie.getValue()))
                .bounds(left + 194, by + 3, 64, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(left + W - 92, top + h - 24, 80, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Fills a rectangle one pixel larger first, then the panel over it, leaving a 1-pixel
        // border.
        g.fill(left - 1, top - 1, left + W + 1, top + h + 1, 0xFFB07CE8);
        g.fill(left, top, left + W, top + h, 0xF01C1230);
        // Owners see the block title; other players see the network name in bold instead.
        g.centeredText(font, (eigen() ? title : Component.literal(data.getStringOr("Naam", ""))).copy().withStyle(ChatFormatting.BOLD),
            width / 2, top + 8, 0xFFF0E0FF);

        if (!eigen()) {
            g.text(font, Component.literal(data.getStringOr("Naam", "")), left + 32, top + 27, 0xFFE0D0F0);
        }
        // Missing charge, maximum or cost values default to 0. The text turns green when the
        // charge covers the cost and orange otherwise.
        g.text(font, Component.translatable("gui.guhs.einde2_trap5_machines.poort.lading", data.getLongOr("Lading", 0L), data.getLongOr("Max", 0L), data.getIntOr("Kost", 0)),
            left + 12, top + 64, data.getLongOr("Lading", 0L) >= data.getIntOr("Kost", 0) ? 0xFF9FE8B0 : 0xFFF0B070);

        // Wraps the empty-list message to the panel width minus margins, stepping 11 pixels per
        // line.
        if (rijen().isEmpty()) {
            int y = listY + 2;
            for (FormattedCharSequence regel : font.split(Component.translatable("gui.guhs.einde2_trap5_machines.poort.geen"), W - 24)) {
                g.text(font, regel, left + 12, y, 0xFFC0B0D8);
                y += 11;
            }
        }
        if (eigen()) {
            ListTag toe = data.getListOrEmpty("Toegelaten");
            List<String> namen = new ArrayList<>();
            for (int i = 0; i < toe.size(); i++) {
                namen.add(toe.getCompoundOrEmpty(i).getStringOr("Naam", ""));
            }
            Component regel = namen.isEmpty() ? Component.translatable("gui.guhs.einde2_trap5_machines.poort.alleen_jij")
                : Component.translatable("gui.guhs.einde2_trap5_machines.poort.ook", String.join(", ", namen));
            // Resolves to by+26, just under the player-name field, which spans by+4 to by+22.
            g.text(font, regel, left + 12, top + h - BOTTOM - 4 + 34, 0xFFC0B0D8);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The icons are drawn after the widgets. At x = left+12 they sit in the margin to the left
        // of the row buttons, which start at left+32.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.item(icoon(data.getStringOr("Icoon", "guhs:thuispoort")), left + 12, top + 23);
        List<CompoundTag> rijen = rijen();
        // Uses the same index arithmetic as init so each icon lines up with its button. The +2
        // centres a 16-pixel item in a 20-pixel row.
        for (int i = 0; i < perPage && page * perPage + i < rijen.size(); i++) {
            g.item(icoon(rijen.get(page * perPage + i).getStringOr("Icoon", "guhs:thuispoort")), left + 12, listY + i * ROW + 2);
        }
    }
}
