package nl.qualero.guhs.feature.maagwand.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.maagwand.Maagwand;

/** Tekent de Maagwand-tong links naast het inventarisscherm, in de vorm van de actieve laag, en toont bij hover een tooltip met laag, teller, bonus en wat nog op slot ligt ([MaagwandTooltip]). */
public final class MaagwandClient {

    /** tong-sheet: 5 kolommen van 24 breed (kolom = laag−1), drie rijen van 74 hoog (achterkant, vulling, voorkant); 120×222. */
    private static final Identifier TONG = Guhs.id("textures/gui/maagwand/tong.png");

    /** cel-sheet: 6 celsoorten van 7×7, horizontaal. */
    private static final Identifier CELLEN = Guhs.id("textures/gui/maagwand/cellen.png");

    private static final int W = 24; // één tong-frame, breed
    private static final int H = 74; // één tong-frame, hoog
    private static final int RIJEN = 3; // rijen in de tong-sheet
    private static final int LAGEN = 5; // aantal lagen
    private static final int CEL = 7; // cel-sprites zijn 7×7
    private static final int CEL_SOORTEN = 6; // vijf laag-soorten + één gouden
    private static final int RAND_BOVEN = 6; // ruimte boven de vulling in het frame

    private static final int MARGE_BOVEN = 6; // afstand onder de bovenkant van het paneel

    /** Aantal cellen per laag. */
    private static final int[] AANTAL = {5, 9, 14, 20, 30};

    private MaagwandClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(MaagwandClient::fabrieken);
        NeoForge.EVENT_BUS.addListener(MaagwandClient::tekenen);
        // Bij inloggen de laag-spiegel terugzetten.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn _e) -> {
            // Reset on login so a value left from the previous server isn't shown before the first
            // Sync arrives.
            Maagwand.klantLaag = 1;
            Maagwand.klantTeller = 0;
        });
    }

    private static void fabrieken(RegisterClientTooltipComponentFactoriesEvent e) {
        // Without this factory, the MaagwandTooltip raster passed to the tooltip in hover would
        // have no renderer.
        e.register(MaagwandTooltip.class, MaagwandTooltip.Klant::new);
    }

    // ---------------------------------------------------------------------------------------------
    // Tekenen — de tong staat links naast het paneel, of links naast het recept-boek als dat open is.
    // ---------------------------------------------------------------------------------------------

    private static final int BOEK_BREED = 147;
    private static final int BOEK_VERSCHUIF = 86;
    private static final int BOEK_SMAL = 379; // onder deze breedte geen ruimte als het boek open is

    /** Linkerrand van de tong, of −1 als er links geen ruimte is (minstens [W] px nodig). */
    static int linkerRand(InventoryScreen s) {
        boolean boek = s.recipeBookComponent.isVisible();
        // With the book open and width under BOEK_SMAL there is no room, so nothing is drawn.
        if (boek && s.width < BOEK_SMAL) return -1; // boek open op een smal scherm: geen ruimte
        // Example with the book open and width 400: (400 − 147) / 2 − 86 = 40, so the tong starts
        // at 40 − 24 = 16.
        int rand = boek
                ? (s.width - BOEK_BREED) / 2 - BOEK_VERSCHUIF // links van het boek
                : s.getGuiLeft(); // links van het paneel
        return rand >= W ? rand - W : -1; // tong links ernaast, anders geen ruimte
    }

    private static void tekenen(ScreenEvent.Render.Background event) {
        if (!(event.getScreen() instanceof InventoryScreen s)) return;
        int x = linkerRand(s);
        if (x < 0) return;
        int y = s.getGuiTop() + MARGE_BOVEN;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        tong(g, x, y, Maagwand.klantLaag, Maagwand.klantTeller);
        // Eigen hover-test over het tong-blok.
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // The tong lies outside the screen's own widgets, so hover is tested by hand over the W×H
        // block.
        if (mx >= x && mx < x + W && my >= y && my < y + H) {
            hover(g, mx, my, Maagwand.klantLaag, Maagwand.klantTeller);
        }
    }

    /** Tekent een stuk uit tong.png op (x,y). */
    private static void blok(GuiGraphicsExtractor g, int x, int y, int u, int v, int w, int h) {
        // The sheet size 120×222 is passed so u/v map to pixels in tong.png.
        g.blit(RenderPipelines.GUI_TEXTURED, TONG, x, y, u, v, w, h, 5 * W, RIJEN * H);
    }

    /** Vul-fractie naar de volgende laag: minstens 0.25, vol op de hoogste laag. */
    private static float vul(int laag, int teller) {
        // stapNaar returns null on the top layer, which counts as full. The 0.25 floor keeps some
        // fill visible: teller 3 of doel 24 still gives 0.25.
        Maagwand.Stap s = Maagwand.stapNaar(laag + 1);
        return s == null ? 1f : Math.max(.25f, teller / (float) s.doel());
    }

    /** Tekent de tong: achterkant, deinende vulling, cellen, voorkant en voortgangs-pips. */
    private static void tong(GuiGraphicsExtractor g, int x, int y, int laag, int teller) {
        // laag must be 1..LAGEN. Other values fall outside the sheet and make AANTAL[laag − 1]
        // throw.
        int kol = (laag - 1) * W;
        // Taking the time modulo one hour keeps t small (0..3600 s), so the float keeps enough
        // precision for smooth motion.
        float t = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        float vul = vul(laag, teller);
        // vul 1 gives top 6, and vul 0.25 gives 6 + 43 = 49.
        int top = RAND_BOVEN + (int) ((1f - vul) * 58f); // bovenrand van de vulling
        blok(g, x, y, kol, 0, W, H); // achterkant
        for (int c = 0; c < W; c++) { // vulling, per kolom deinend
            // The 0.7 amplitude rounds to a wave of −1..1 px per column.
            int cy = top + Math.round(0.7f * Mth.sin(c + t * 4f));
            // Column c is copied from the fill row at the same offset. Its height is H − cy, so it
            // stops at the frame's bottom.
            blok(g, x + c, y + cy, kol + c, H + cy, 1, H - cy);
        }
        cellen(g, x, y, laag, top, t); // cellen in de vulling
        // The front is drawn last so it covers the fill edges and any cells that stick out.
        blok(g, x, y, kol, 2 * H, W, H); // voorkant over de vulling
        // Voortgangs-pips links in het blok: één per laag, gevuld tot de huidige laag.
        for (int i = 0; i < 5; i++) {
            // Pips are 3×2 px, 4 px apart, with i = 0 at the bottom.
            g.fill(x + 3, y + H - 19 - i * 4, x + 6, y + H - 17 - i * 4,
                    i < laag ? 0xFFFFD45A : 0x66501828);
        }
    }

    /** De zwevende cellen in de vulling. */
    private static void cellen(GuiGraphicsExtractor g, int x, int y, int laag, int top, float t) {
        int boven = top + 2;
        int onder = H - 13;
        float tempo = 0.6f + laag * 0.25f;
        for (int i = 0; i < AANTAL[laag - 1]; i++) {
            // Multiples of 0.618 and 0.382 spread the cells fairly evenly without lining them up.
            float fx = (i * 0.618f) % 1f;
            float fy = (i * 0.382f + 0.13f) % 1f;
            // The 0.92 factor keeps cells above onder. max(0, …) stops them moving upward when top
            // is below onder.
            int cy = boven + Math.round(Math.max(0, onder - boven) * (fy + 0.08f * Mth.sin(t * tempo + i)) * 0.92f);
            int smal = cy > 52 ? 3 : 0; // onderin is de tong smaller
            // x ranges over 3..14 normally and 6..11 in the narrow bottom, so a 7 px cell stays
            // inside the 24 px frame.
            int cx = 3 + smal + Math.round((11 - 2 * smal) * (0.5f + 0.5f * Mth.sin(t * tempo * 0.6f + fx * 6.28f)));
            // On layer 5, every fourth cell (i = 0, 4, 8, …) uses the sixth, golden sprite.
            boolean goud = laag == 5 && i % 4 == 0;
            int soort = goud ? 5 : laag - 1;
            g.blit(RenderPipelines.GUI_TEXTURED, CELLEN, x + cx, y + cy, soort * CEL, 0f, CEL, CEL, CEL_SOORTEN * CEL, CEL);
        }
        // Op de hoogste laag: fonkelingen.
        if (laag == 5) {
            for (int i = 0; i < 3; i++) {
                // Each sparkle shows only while its sine is above 0.4, so the three blink out of
                // step.
                if (Mth.sin(t * 2f + i * 2) > 0.4f) {
                    int sx = x + 6 + i * 5;
                    int sy = y + 16 + i * 17;
                    g.fill(sx - 1, sy, sx + 2, sy + 1, 0xFFFFF0AA);
                    g.fill(sx, sy - 1, sx + 1, sy + 2, 0xFFFFF0AA);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tooltip — leest direct uit `Maagwand`.
    // ---------------------------------------------------------------------------------------------

    private static final int TIP_BREED = 170;

    /** Breek `tekst` in regels van hoogstens [TIP_BREED] px, elk met `stijl`. */
    private static void regel(List<Component> regels, Font font, Component tekst, Style stijl) {
        // Each wrapped line becomes a literal carrying only stijl, so styling inside tekst is
        // replaced.
        font.getSplitter().splitLines(tekst, TIP_BREED, stijl)
                .forEach(r -> regels.add(Component.literal(r.getString()).withStyle(stijl)));
    }

    /** Tooltip bij hover over de tong: laag, teller, trainvoer, bonus en wat nog op slot ligt. */
    private static void hover(GuiGraphicsExtractor g, int mx, int my, int laag, int teller) {
        Font font = Minecraft.getInstance().font;
        Style grijs = Style.EMPTY.withColor(ChatFormatting.GRAY);
        List<Component> regels = new ArrayList<>();
        regels.add(Component.translatable("gui.guhs.maagwand.tip.titel",
                Component.translatable("gui.guhs.maagwand.laag." + laag), laag, LAGEN)
                .withStyle(ChatFormatting.GOLD));
        // On the top layer there is no next step, so the counter and trainvoer lines are left out.
        Maagwand.Stap stap = Maagwand.stapNaar(laag + 1);
        if (stap != null) {
            regels.add(Component.translatable("gui.guhs.maagwand.tip.teller", teller, stap.doel())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            Component namen = Maagwand.trainvoerNamen(stap);
            if (namen != null) regel(regels, font, Component.translatable("gui.guhs.maagwand.tip.eet", namen), grijs);
        }
        // Layer 1 has no bonus line.
        if (laag > 1) regel(regels, font, Component.translatable("gui.guhs.maagwand.tip.bonus",
                Component.translatable("gui.guhs.maagwand.bonus." + laag)), grijs);
        List<ItemStack> opSlot = Maagwand.opSlot(laag);
        Optional<TooltipComponent> raster = Optional.empty();
        // An empty list shows the "alles" line and no grid.
        if (opSlot.isEmpty()) {
            regels.add(Component.translatable("gui.guhs.maagwand.tip.alles").withStyle(ChatFormatting.YELLOW));
        } else {
            regels.add(Component.translatable("gui.guhs.maagwand.tip.op_slot").withStyle(ChatFormatting.WHITE));
            raster = Optional.of(new MaagwandTooltip(opSlot));
        }
        // The tooltip is queued and drawn on top later in the frame, not here.
        g.setTooltipForNextFrame(font, regels, raster, mx, my);
    }
}
