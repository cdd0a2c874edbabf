/*
 * Shows the shipyard screen for a WerfMenu, where the player picks one of 16 dye colours, a sail
 * and a name of at most 24 characters. The picks live only in fields of this screen, seeded from
 * the menu. The paint button sends all three in one Kies packet to the server and closes the
 * screen; closing any other way sends nothing. init lays out the widgets on a fixed panel centred
 * in the window, extractBackground draws the panel and a sail preview, and extractRenderState
 * draws the swatches and highlights over the widgets.
 */
package nl.qualero.guhs.feature.einde2.vetbootje.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.vetbootje.WerfMenu;
import nl.qualero.guhs.feature.einde2.vetbootje.Zeil;

/**
 * Het werfscherm: kies kleur, zeil en naam van de boot.
 */
public class WerfScreen extends Screen implements MenuAccess<WerfMenu> {

    /**
     * Panel size in GUI pixels; init centres the panel using these values.
     */
    private static final int W = 276;
    private static final int H = 196;

    /**
     * ARGB colours; the background alpha of F0 leaves it slightly see-through.
     */
    private static final int BG = 0xF02A1A12;
    private static final int RAND = 0xFFF6B42E;
    private static final int TEKST = 0xFFFFF0D0;
    private static final int ZACHT = 0xFFD8B890;

    /**
     * Half size of the sail preview, which is drawn at twice these, 72 by 84.
     */
    private static final int ZEIL_B = 36;
    private static final int ZEIL_H = 42;
    /**
     * Suggestions are read from the keys naam.idee.0 up to naam.idee.11.
     */
    private static final int IDEEEN = 12;

    private final WerfMenu menu;
    private int kleur;
    private int zeil;

    private int left;
    private int top;
    private int idee;
    private EditBox naamVak;

    public WerfScreen(final WerfMenu menu, final Inventory inventory, final Component title) {
        super(title);
        this.menu = menu;
        // floorMod brings the menu's values into range, so a dye of -1 becomes 15.
        this.kleur = Math.floorMod(menu.kleur, 16);
        this.zeil = Math.floorMod(menu.zeil, Zeil.values().length);

        // The random start is between 0 and 11, and the first press of the suggest button shows
        // the next suggestion.
        this.idee = (int) (Math.random() * IDEEEN);
    }

    @Override
    public WerfMenu getMenu() {
        return menu;
    }

    private static Identifier plaatje(final int zeil) {
        // zeil must be a valid ordinal; callers pass the clamped field.
        return Guhs.id("textures/gui/einde2_vetbootje_zeil_" + Zeil.values()[zeil].id() + ".png");
    }

    private static int verf(final int kleur) {
        // The dye's diffuse RGB with full alpha added.
        return 0xFF000000 | DyeColor.byId(kleur).getTextureDiffuseColor();
    }

    @Override
    protected void init() {
        // Centres the panel; every widget and drawing position below is an offset from left and
        // top.
        left = (width - W) / 2;
        top = (height - H) / 2;
        // bij opnieuw opbouwen (bijvoorbeeld na schalen) blijft de getypte naam
        // staan; alleen de eerste keer komt hij uit het menu
        final String getypt = naamVak == null ? menu.naam : naamVak.getValue();

        // 16 kleurblokjes in twee rijen van acht
        for (int i = 0; i < 16; i++) {
            final int k = i;
            // Each button writes its own index into kleur, and its label is empty because the
            // swatch is painted over it later. Column is i % 8 and row is i / 8, 21 pixels apart,
            // so i = 10 sits at column 2, row 1.
            addRenderableWidget(Button.builder(Component.empty(), b -> kleur = k)
                    .bounds(left + 96 + (i % 8) * 21, top + 34 + (i / 8) * 21, 19, 19)
                    .build());
        }

        final Zeil[] zeilen = Zeil.values();
        for (int i = 0; i < zeilen.length; i++) {
            final int z = i;
            // Sail buttons go in rows of three, spaced 57 by 22; extractRenderState uses the same
            // formula to outline the chosen one.
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.guhs.einde2_vetbootje.zeil." + zeilen[i].id()),
                            b -> zeil = z)
                    .bounds(left + 96 + (i % 3) * 57, top + 94 + (i / 3) * 22, 55, 20)
                    .build());
        }

        // naamvak, hooguit 24 tekens
        naamVak = new EditBox(font, left + 97, top + 152, 108, 18,
                Component.translatable("gui.guhs.einde2_vetbootje.werf.naam"));
        naamVak.setHint(Component.translatable("gui.guhs.einde2_vetbootje.werf.naam_hint").withStyle(ChatFormatting.GRAY));
        naamVak.setMaxLength(24);
        naamVak.setValue(getypt);
        addRenderableWidget(naamVak);

        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.einde2_vetbootje.werf.verzin"), b -> {
            // Cycles through 0 to 11 and replaces whatever was typed.
            idee = (idee + 1) % IDEEEN;
            naamVak.setValue(I18n.get("gui.guhs.einde2_vetbootje.naam.idee." + idee));
        }).bounds(left + 209, top + 151, 57, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable("gui.guhs.einde2_vetbootje.werf.verf").withStyle(ChatFormatting.GOLD),
                b -> {
                    // The name is sent exactly as it stands in the box, which may be empty.
                    ClientPacketDistributor.sendToServer(new WerfMenu.Kies(kleur, zeil, naamVak.getValue()));
                    onClose();
                }).bounds(left + 10, top + 151, 76, 20).build());
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);

        // The rim is drawn one pixel larger, then the panel is filled over it, leaving a 1-pixel
        // border.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, BG);

        g.text(font, title, left + 10, top + 8, TEKST);
        g.text(font, Component.translatable("gui.guhs.einde2_vetbootje.werf.kleur"), left + 96, top + 23, RAND);
        g.text(font, Component.translatable("gui.guhs.einde2_vetbootje.werf.zeil"), left + 96, top + 83, RAND);
        g.text(font, Component.translatable("gui.guhs.einde2_vetbootje.werf.naam"), left + 96, top + 141, RAND);
        g.text(font, Component.translatable("gui.guhs.einde2_vetbootje.werf.voet"), left + 10, top + H - 14, ZACHT);

        // voorbeeld van het zeil in de gekozen kleur
        final int zx = left + 12;
        final int zy = top + 30;
        // mast en ra
        g.fill(zx + ZEIL_B - 2, zy - 6, zx + ZEIL_B + 2, zy + ZEIL_H * 2 + 22, 0xFF48301F);
        g.fill(zx - 4, zy - 2, zx + ZEIL_B * 2 + 4, zy + 2, 0xFF48301F);

        // The dye colour is filled under the sail texture, so transparent parts of the texture
        // show the chosen colour.
        g.fill(zx, zy + 2, zx + ZEIL_B * 2, zy + 2 + ZEIL_H * 2, verf(kleur));
        g.blit(RenderPipelines.GUI_TEXTURED, plaatje(zeil), zx, zy + 2, 0, 0, ZEIL_B * 2, ZEIL_H * 2, ZEIL_B * 2, ZEIL_H * 2);

        g.fill(zx - 2, zy + ZEIL_H * 2 + 20, zx + ZEIL_B * 2 + 2, zy + ZEIL_H * 2 + 24, 0xFFD4A146);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // Drawn after super, so the swatches and highlights lie on top of the buttons.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // rand om de gekozen kleur en het gekozen zeil, met de naam van het zeil
        for (int i = 0; i < 16; i++) {
            final int x = left + 96 + (i % 8) * 21;
            final int y = top + 34 + (i / 8) * 21;
            // The chosen swatch gets a border one pixel beyond its 19-pixel button. Every swatch
            // is a 13-pixel square, inset 3 pixels, in its dye colour.
            if (i == kleur) {
                g.fill(x - 1, y - 1, x + 19 + 1, y + 19 + 1, RAND);
            }
            g.fill(x + 3, y + 3, x + 16, y + 16, verf(i));
        }

        final Zeil[] zeilen = Zeil.values();
        final int x = left + 96 + (zeil % 3) * 57;
        final int y = top + 94 + (zeil / 3) * 22;
        g.outline(x - 1, y - 1, 55 + 2, 20 + 2, RAND);
        // The sail's name is centred under the preview, at the preview's middle x.
        g.centeredText(font, Component.translatable("gui.guhs.einde2_vetbootje.zeil." + zeilen[zeil].id()),
                left + 12 + ZEIL_B, top + 30 + ZEIL_H * 2 + 8, TEKST);
    }

    @Override
    public void onClose() {
        // ook het bijbehorende containermenu sluiten
        if (minecraft != null && minecraft.player != null) {
            // Closes the player's open container menu as well, before the screen itself closes.
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // het spel loopt door
    }
}
