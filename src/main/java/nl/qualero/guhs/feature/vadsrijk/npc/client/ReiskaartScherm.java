package nl.qualero.guhs.feature.vadsrijk.npc.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.client.Geschaald;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.ReiskaartIndeling;

/**
 * De reiskaart-GUI: een verschuifbare kaart van Vads — de landkaart als achtergrond, het reisnet erover
 * gelegd: routes tussen de plekken, een vuurtje op elk kampvuur, en op elke plek een klein icoontje met
 * zijn naam. Je sleept de kaart met je muis; je eigen positie staat erop als pijltje.
 * Klik een vrijgespeelde plek aan om er heen te vliegen — de server doet de rest.
 */
public final class ReiskaartScherm extends Screen implements Geschaald {

    static final Identifier KAART = Guhs.id("textures/gui/vadsrijk/reiskaart.png");
    /** Breedte/hoogte van de kaart-PNG in pixels. */
    static final int KW = 1930, KH = 1346;

    private static final int INKT = 0xFF4A3A55;      // donkere inkt-kleur
    private static final int PAPIER = 0xF2FFF6EC;    // licht vlak eronder
    private static final int ROZE = 0xFFF2A9C4;      // huisstijl-roze accenten
    private static final int GRIJS = 0xFF9A93A2;
    private static final int GOUD = 0xFFFFD54A;

    private final NpcPayloads.Reiskaart kaart;
    private float camX, camY;        // beeldpositie van de linker-boven-hoek van het zicht
    private boolean druk;
    private double sleep;
    @Nullable private String hover;  // id van de plek onder de muis, of null
    @Nullable private Component hoverTip;   // korte verklaring bij iets zonder plek-id (bv. een vuurtje)
    private final boolean menu;     // true = geopend vanuit het pauze-menu (compacte weergave in het kader)
    private MenuIndeling.Kader kader;
    private static final int SLUIT = 16;    // maat van het sluitknopje

    public ReiskaartScherm(NpcPayloads.Reiskaart kaart) {
        this(kaart, false);
    }

    /** Vanuit het pauze-menu: de kaart past in het randkader. */
    public ReiskaartScherm(NpcPayloads.Reiskaart kaart, boolean menu) {
        super(Component.translatable("vadsrijk.npc.reiskaart.titel"));
        this.kaart = kaart;
        this.menu = menu;
    }

    @Override
    public float menuSchaal() {
        // Before init, kader is still null, so the scale stays 1.
        return (menu && kader != null) ? kader.schaal() : 1f;
    }

    // De viewport waarin de bewegende kaart zichtbaar is (in schaal-ruimte).
    private int vx0() { return menu ? kader.left() + 4 : 12; }
    private int vy0() { return menu ? kader.top() + 18 + 3 : 30; }
    private int vx1() { return menu ? kader.left() + kader.w() - 4 : width - 12; }
    private int vy1() { return menu ? kader.top() + kader.h() - 14 : height - 30; }

    /** Het x-sluitknopje rechts bovenaan, boven het zicht. */
    private int sluitX() { return vx1() - SLUIT; }
    /**
     * This centres the button in the strip above the viewport. With vy0 30 it gives 6, so the
     * button spans 6..22 and stays clear of the 3 px frame starting at 27.
     */
    private int sluitY() { return (vy0() - SLUIT) / 2 - 1; }
    private boolean opSluit(double mx, double my) {
        return mx >= sluitX() && mx < sluitX() + SLUIT && my >= sluitY() && my < sluitY() + SLUIT;
    }

    @Override
    protected void init() {
        // In menu mode kader must be set first, because vx0..vy1, sluitX/Y and menuSchaal all read
        // it. Width and height are also replaced before the camera is placed from them.
        if (menu) {
            kader = MenuClient.kader();
            width = kader.lw();     // onze standaard-coördinaten lijnen 1-op-1 met het beeldscherm
            height = kader.lh();
        }
        // Begin óp jouw plek als je op een bekende plek staat, anders bij zwamzoet.
        ReiskaartIndeling.Plek h = ReiskaartIndeling.plek(kaart.hier());
        float fx, fy;
        if (h != null) {
            fx = ReiskaartIndeling.px(kaart.x());
            fy = ReiskaartIndeling.py(kaart.z(), h.zone());
        } else {
            h = ReiskaartIndeling.plek("zwamzoet");
            fx = h.bx(); fy = h.by();
        }
        // This centres the start point in the viewport. With a 400 px wide viewport and fx 900,
        // camX is 700 before clamping.
        camX = fx - (vx1() - vx0()) / 2f;
        camY = fy - (vy1() - vy0()) / 2f;
        klem();
    }

    private void klem() {
        int vw = vx1() - vx0(), vh = vy1() - vy0();
        // When the viewport is at least as wide as the map (KW), camX becomes negative so the map
        // sits centred, e.g. vw 2000 gives camX -35 and a 35 px margin on each side. Otherwise
        // camX is clamped to 0..KW-vw so no edge of the map scrolls into view. The same rule
        // applies vertically with KH.
        camX = vw >= KW ? (KW - vw) / 2f : Mth.clamp(camX, 0, KW - vw);
        camY = vh >= KH ? (KH - vh) / 2f : Mth.clamp(camY, 0, KH - vh);
    }

    /**
     * Map pixels map 1-to-1 onto screen units. A map point at ix lands at vx0 - camX + ix, so camX
     * is the map x shown at the viewport's left edge.
     */
    private int sx(float ix) { return Math.round(vx0() - camX + ix); }
    private int sy(float iy) { return Math.round(vy0() - camY + iy); }

    private boolean inVenster(double mx, double my) {
        return mx >= vx0() && mx < vx1() && my >= vy0() && my < vy1();
    }

    @Nullable
    private NpcPayloads.ReisPlek plek(String id) {
        // This returns the first matching entry, or null when the id is not in the payload.
        for (NpcPayloads.ReisPlek p : kaart.plekken()) if (p.id().equals(id)) return p;
        return null;
    }

    // --- TEKENEN ---------------------------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xE0281A30);    // donkere omgeving om de kaart

        if (menu) {
            VadsrijkMenu.tekenKader(
                    g, font, kader.left(), kader.top(), kader.w(), kader.h(), title, "reiskaart", mouseX, mouseY);
        }

        // De "passe-partout" (een roze lijst rond het zicht) — in de menu-variant iets dunner.
        g.fill(vx0() - (menu ? 1 : 3), vy0() - (menu ? 1 : 3),
                vx1() + (menu ? 1 : 3), vy1() + (menu ? 1 : 3), ROZE);
        // The scissor is set after the pink frame is filled, so the frame is not clipped.
        // Everything drawn up to disableScissor is clipped to the viewport.
        g.enableScissor(vx0(), vy0(), vx1(), vy1());

        // Stap 1 — de schone landkaart (1-op-1 in beeld-pixels).
        g.blit(RenderPipelines.GUI_TEXTURED, KAART, sx(0), sy(0), 0, 0, KW, KH, KW, KH);

        // Stap 2 — mist over plekken met staat 2 of 3; bij staat 3 is de mist dikker.
        for (NpcPayloads.ReisPlek p : kaart.plekken()) {
            ReiskaartIndeling.Plek d = ReiskaartIndeling.plek(p.id());
            // Only staat 2 and 3 get fog, and staat 3 gets the denser colours. Places missing from
            // ReiskaartIndeling are skipped.
            if (d != null && (p.staat() == 2
                    || p.staat() == 3)) {
                mist(g, d, p.staat() == 3);
            }
        }

        // Stap 3 — de routes: open routes (beide plekken vrij of hier) wit en bewegend, de rest grijs.
        long t = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0;
        for (String[] r : ReiskaartIndeling.ROUTES) {
            NpcPayloads.ReisPlek aReis = plek(r[0]), bReis = plek(r[1]);
            ReiskaartIndeling.Plek aPlek = ReiskaartIndeling.plek(r[0]), bPlek = ReiskaartIndeling.plek(r[1]);
            // A route is dropped when either end is missing from the payload or from the layout.
            if (aReis == null || bReis == null || aPlek == null || bPlek == null) continue;

            // A route is only "open" when both ends have staat 0 or 1. Other routes are drawn
            // faint and with fase 0, so they stand still.
            boolean open = aReis.staat() <= 1
                    && bReis.staat() <= 1;
            route(g, sx(aPlek.bx()), sy(aPlek.by()), sx(bPlek.bx()), sy(bPlek.by()),
                    open ? 0xFFFFFFFF : 0x90E0DCE6, open ? (int) (t % 8) : 0);
        }

        // Stap 4 — de gebiedsnamen op de kaart, klein en zacht; bij het paradijs ook zijn plaatje.
        for (NpcPayloads.ReisNaam n : kaart.namen()) {
            // The paradise image is drawn just before its own name, so the name lies on top. It
            // only appears when that area is in the name list.
            if (n.gebied().equals(ReiskaartIndeling.PARADIJS.gebied())) paradijs(g);
            Component c = Component.translatable("vadsrijk.kern.gebied." + n.gebied());
            int x = sx(ReiskaartIndeling.px(n.x())), y = sy(ReiskaartIndeling.py(n.z(), n.zone()));
            int w = font.width(c);
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            // At half scale, the unscaled width w offset by -w/2 still centres the label on x. The
            // shadow's 1-unit offset becomes half a pixel.
            g.pose().scale(0.5f, 0.5f);
            g.text(font, c, -w / 2 + 1, -3, 0xD0FFFBF4, false);     // lichte schaduw
            g.text(font, c, -w / 2, -4, 0xFF3E3048, false);
            g.pose().popMatrix();
        }

        g.disableScissor();
    }

    /** Het paradijs: een eigen plaatje, gecentreerd op zijn plek op de kaart. */
    private void paradijs(GuiGraphicsExtractor g) {
        int half = PARADIJS_PX / 2;
        g.blit(RenderPipelines.GUI_TEXTURED, PARADIJS,
                sx(ReiskaartIndeling.px(ReiskaartIndeling.PARADIJS.x())) - half,
                sy(ReiskaartIndeling.py(ReiskaartIndeling.PARADIJS.z())) - half,
                0, 0, PARADIJS_PX, PARADIJS_PX, PARADIJS_PX, PARADIJS_PX);
    }

    private static final Identifier PARADIJS = Guhs.id("textures/gui/vadsrijk/reiskaart_paradijs.png");
    private static final int PARADIJS_PX = 168;

    /** Een ellipsvormige mist over een plek — bedekt het land zacht, niet als een hakkerig vakje.
     *  Middelpunt + straal volgen de landgrenzen van de plek. */
    private void mist(GuiGraphicsExtractor g, ReiskaartIndeling.Plek d, boolean dicht) {
        int[] b = d.land();
        float x0 = ReiskaartIndeling.px(b[0]), x1 = ReiskaartIndeling.px(b[2]);
        float y0 = ReiskaartIndeling.py(b[1], d.zone()), y1 = ReiskaartIndeling.py(b[3], d.zone());
        int cx = sx((x0 + x1) / 2), cy = sy((y0 + y1) / 2);
        // The fog reaches 12% (x) and 15% (y) past the land bounds, plus 6 px. This keeps small
        // places covered.
        float rx = (x1 - x0) / 2f * 1.12f + 6, ry = (y1 - y0) / 2f * 1.15f + 6;
        // Twee lagen: een brede sluier en een kleinere kern erbovenop.
        sluier(g, cx, cy, rx, ry, dicht ? 0x8A746E80 : 0x70746E80);
        sluier(g, cx, cy, rx * 0.8f, ry * 0.8f, dicht ? 0x50857F90 : 0x30857F90);
    }

    private static void sluier(GuiGraphicsExtractor g, int cx, int cy, float rx, float ry, int kleur) {
        for (int dy = (int) -ry; dy <= ry; dy++) {
            // Math.max keeps the square-root argument from going negative at the top and bottom
            // rows because of rounding.
            int w = (int) (rx * Math.sqrt(Math.max(0, 1 - dy * dy / (ry * ry))));
            g.fill(cx - w, cy + dy, cx + w, cy + dy + 1, kleur);
        }
    }

    /** Een stippellijn die over een route beweegt, licht gebogen. */
    private static void route(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int kleur, int fase) {
        double l = Math.hypot(x1 - x0, y1 - y0);
        double nx = -(y1 - y0) / l, ny = (x1 - x0) / l;         // de loodlijn (voor de kleine boog)
        // The bulge is 12% of the length at the midpoint, where sin peaks, and zero at both ends.
        // A 200 px route bends 24 px sideways.
        double bocht = l * 0.12;
        // Dots are 8 px apart, so a fase of t % 8 shifts them one pixel per tick and wraps without
        // a jump. Routes shorter than 52 px get no dots, and that includes a route whose two
        // places share one position (l is 0).
        for (double s = 26 + fase; s < l - 26; s += 8) {        // 8px van elkaar, 26px vrij bij de plekken
            double f = s / l;
            double boog = Math.sin(f * Math.PI) * bocht;        // de lijn buigt licht
            int x = (int) (x0 + (x1 - x0) * f + nx * boog);
            int y = (int) (y0 + (y1 - y0) * f + ny * boog);
            g.fill(x - 1, y - 1, x + 2, y + 2, kleur);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // hover and hoverTip are rebuilt every frame here. mouseReleased uses the hover from the
        // last drawn frame to decide what a click picks.
        hover = null;
        hoverTip = null;
        g.enableScissor(vx0(), vy0(), vx1(), vy1());
        // Without a level, t stays 0, so routes, flames and pulses freeze.
        long t = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0;
        boolean binnen = inVenster(mouseX, mouseY);

        // De kampvuren, zacht knetterend over het land.
        for (NpcPayloads.ReisVuur v : kaart.vuren()) {
            int x = sx(ReiskaartIndeling.px(v.x())), y = sy(ReiskaartIndeling.py(v.z(), v.zone()));
            vuurtje(g, x, y, t);
            if (binnen && Math.abs(mouseX - x) <= 4 && mouseY >= y - 6 && mouseY <= y + 2) {
                hoverTip = Component.translatable("vadsrijk.npc.reiskaart.kampvuur");
            }
        }

        // De plekken: icoontjes uit HET GEWONE SPEL — die kun je herkennen zonder uitleg.
        for (NpcPayloads.ReisPlek p : kaart.plekken()) {
            ReiskaartIndeling.Plek d = ReiskaartIndeling.plek(p.id());
            if (d == null) continue;
            int x = sx(d.bx()), y = sy(d.by());
            boolean over = binnen && Math.abs(mouseX - x) <= 13 && Math.abs(mouseY - y) <= 13;
            // When hit areas overlap, the later place in the list wins. The 13 px box is one pixel
            // wider than the 12 px badge rim.
            if (over) hover = p.id();
            badge(g, p, x, y, over, t, partialTick);
        }

        // JIJ — de pijl op je eigen positie.
        ReiskaartIndeling.Plek hier = ReiskaartIndeling.plek(kaart.hier());
        if (hier != null) {
            int x = sx(ReiskaartIndeling.px(kaart.x())), y = sy(ReiskaartIndeling.py(kaart.z(), hier.zone()));
            float yaw = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getYRot() : 180;
            pijl(g, x, y, yaw, t, partialTick);
            // The "you" tip only shows when no place is hovered. It replaces a campfire tip set
            // earlier in the same frame.
            if (binnen && hover == null && Math.abs(mouseX - x) <= 6 && Math.abs(mouseY - y) <= 6) {
                hoverTip = Component.translatable("vadsrijk.npc.reiskaart.jij");
            }
        }

        g.disableScissor();

        if (menu) {
            // In de menu-variant: de uitleg onder het kader, geen eigen titel of sluitknopje.
            g.centeredText(font, Component.translatable("vadsrijk.menu.reiskaart.uitleg"),
                    kader.left() + kader.w() / 2, vy1() + 3, 0xFF8A5A84);
            hoverKaartje(g, mouseX, mouseY);
            return;
        }

        // De titel.
        g.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD), width / 2, 11, 0xFFFFE6EE);
        // Het instructie-regeltje.
        g.centeredText(font, Component.translatable("vadsrijk.npc.reiskaart.uitleg"),
                width / 2, height - 20, 0xFFE6D6EE);

        // Het x-sluitknopje rechts bovenaan — buiten de verschuifbare kaart, dus altijd in beeld.
        boolean overX = opSluit(mouseX, mouseY);
        int kx = sluitX(), ky = sluitY();
        g.fill(kx - 1, ky - 1, kx + 16 + 1, ky + 16 + 1, INKT);
        g.fill(kx, ky, kx + 16, ky + 16, overX ? ROZE : PAPIER);
        g.centeredText(font, Component.literal("✕"), kx + 8, ky + 4,
                overX ? 0xFFFFFFFF : INKT);
        if (overX) g.setTooltipForNextFrame(font, Component.translatable("vadsrijk.npc.reiskaart.sluit"), mouseX, mouseY);

        hoverKaartje(g, mouseX, mouseY);
    }

    /** Het plek-kaartje bij de muis, of anders de korte tooltip (in zowel gewone als menu-modus). */
    private void hoverKaartje(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A place card always takes priority. The short tip only shows when no place is under the
        // mouse.
        if (hover == null && hoverTip != null) {
            g.setTooltipForNextFrame(font, hoverTip, mouseX, mouseY);
        }
        if (hover != null) {
            NpcPayloads.ReisPlek p = plek(hover);
            if (p != null) {
                // In the menu, travel by click is blocked in mouseReleased, so staat 0 shows the
                // menu's own text instead of the fly prompt.
                Component n = naam(p), r = (menu && p.staat() == 0)
                        ? Component.translatable("vadsrijk.menu.reiskaart.open")
                                .withStyle(ChatFormatting.LIGHT_PURPLE)
                        : regel(p);
                int w = Math.max(font.width(n), font.width(r)) + 8;
                // This keeps the card 2 px inside the right edge and 2 px below the top, flipping
                // it nowhere.
                int tx = Math.min(mouseX + 12, width - w - 2), ty = Math.max(2, mouseY - 26);
                g.fill(tx, ty, tx + w, ty + 23, 0xF0301A26);
                g.fill(tx, ty, tx + 2, ty + 23, ROZE);     // een roze kantlijn
                g.text(font, n.copy().withStyle(ChatFormatting.BOLD), tx + 5, ty + 3, 0xFFFFE6EE, true);
                g.text(font, r, tx + 5, ty + 13, 0xFFFFFFFF, true);
            }
        }
    }

    /** Een klein pixel-kampvuurtje. */
    private static void vuurtje(GuiGraphicsExtractor g, int x, int y, long t) {
        g.fill(x - 4, y, x + 4, y + 2, INKT);                    // de takjes
        g.fill(x - 3, y, x + 3, y + 1, 0xFF8A5A3A);
        // The flame toggles every 6 ticks. Adding x makes neighbouring fires at odd and even x
        // flicker out of phase.
        boolean flik = (t / 6 + x) % 2 == 0;                      // de vlam knettert zacht op en neer
        g.fill(x - 2, y - 3, x + 2, y, 0xFFFF7A3A);              // oranje basis
        g.fill(x - 1, y - (flik ? 6 : 5), x + 1, y - 3, 0xFFFF9A40); // de tippen
        g.fill(x - 1, y - 2, x + 1, y, 0xFFFFE070);                // lichte kernvlam
    }

    /** Jouw positie: een pulserende stip met een goudgele pijl in je kijkrichting. */
    private static void pijl(GuiGraphicsExtractor g, int x, int y, float yaw, long t, float partialTick) {
        float puls = 0.5f + 0.5f * Mth.sin((t + partialTick) * 0.25f);
        // The halo grows from radius 7 to 10 while its alpha falls from 150 to 40. It fades as it
        // widens.
        sluier(g, x, y, 7 + puls * 3, 7 + puls * 3, ((int) (110 * (1 - puls)) + 40) << 24 | 0xFFFFFF);
        sluier(g, x, y, 6, 6, 0xFFFFFFFF);      // een witte stip onder de pijl
        sluier(g, x, y, 5, 5, INKT);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Draai mee met de yaw, plus een halve slag.
        g.pose().rotate((float) Math.toRadians(yaw) + (float) Math.PI);
        for (int i = 0; i < 7; i++) {           // gevulde pijl: smal-van-boven, breed-naar-beneden
            // Rows get widths 2, 2, 4, 4, 6, 6, 8 over y -4..2, forming a point at the top.
            int w = i / 2 + 1;
            g.fill(-w, -4 + i, w, -3 + i, GOUD);
        }
        g.pose().popMatrix();
    }

    private void badge(GuiGraphicsExtractor g, NpcPayloads.ReisPlek p, int x, int y,
                       boolean over, long t, float partialTick) {
        // staat 0 is unlocked, 1 is your current place, and 2 or more is unknown. Unknown places
        // get grey colours and a "?" instead of an item.
        boolean onbekend = p.staat() >= 2;
        int rand = p.staat() == 1 ? GOUD
                : onbekend ? GRIJS : (over ? 0xFFFFFFFF : ROZE);
        // Jouw plek pulseert zacht (rand + een flauwe gloed).
        if (p.staat() == 1) {
            float puls = 0.5f + 0.5f * Mth.sin((t + partialTick) * 0.2f);
            // The glow radius pulses between 15 and 19, just outside the 12 px rim.
            int r = 15 + (int) (puls * 4);
            sluier(g, x, y, r, r, ((int) (90 * (1 - puls)) + 40) << 24 | 0xFFD54A);
        }
        sluier(g, x, y, 12, 12, rand);                    // de gekleurde ronde rand
        sluier(g, x, y, 10, 10, onbekend ? 0xFF6E6878 : PAPIER);   // papieren vlak (donker-grijs als onbekend)
        if (onbekend) {
            g.pose().pushMatrix();                          // een groot vraagteken midden in de badge
            g.pose().translate(x, y - 7);
            g.pose().scale(2f, 2f);
            g.centeredText(font, Component.literal("?"), 0, 0, 0xFFFFFFFF);
            g.pose().popMatrix();
        } else {
            // The 16 px item icon is centred on the badge.
            g.item(icoon(p.id()), x - 8, y - 8);
        }

        // Het naam-labeltje eronder.
        Component n = naam(p);
        int w = font.width(n);
        g.fill(x - w / 2 - 3, y + 14, x + w / 2 + 3, y + 25, onbekend ? 0xC0403848 : 0xD0FFF6EC);
        g.centeredText(font, n, x, y + 16, onbekend ? 0xFFD8D2DE : INKT);

        if (p.staat() == 1) {
            // "Jij" boven de badge van de plek waar je nu bent.
            Component h = Component.translatable("vadsrijk.npc.reiskaart.jij");
            g.centeredText(font, h, x, y - 24, GOUD);
        }
    }

    /** Een symbool-icoontje per plek, geplukt uit het GEWONE spel. */
    static ItemStack icoon(String id) {
        // Unknown ids fall back to a map icon.
        Item item = switch (id) {
            case "zwamzoet" -> Items.RED_MUSHROOM;
            case "knuffelkamp" -> Items.CAMPFIRE;
            case "schemerwortel" -> Items.OAK_SAPLING;
            case "kandijkom" -> Items.AMETHYST_CLUSTER;
            case "hoogvads" -> Items.FEATHER;
            case "lampionkust" -> Items.LANTERN;
            case "zijdeland" -> Items.STRING;
            default -> Items.MAP;
        };
        return new ItemStack(item);
    }

    /** De (vertaalde) naam van een plek — voor de badge en het kaartje. */
    static Component naam(NpcPayloads.ReisPlek p) {
        return Component.translatable("vadsrijk.npc.reiskaart.plek." + p.id());
    }

    static Component regel(NpcPayloads.ReisPlek p) {
        return switch (p.staat()) {
            case 0 -> Component.translatable("vadsrijk.npc.reiskaart.vlieg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
            case 1 -> Component.translatable("vadsrijk.npc.reiskaart.hier")
                    .withStyle(ChatFormatting.GOLD);
            // For locked places, the server's reden key and argument supply the reason text.
            default -> Component.translatable(p.reden(), p.arg()).withStyle(ChatFormatting.GRAY);
        };
    }

    // --- INTERACTIE ------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;    // knoppen e.d. eerst
        if (menu && event.button() == 0 && VadsrijkMenu.klik(
                font, event.x(), event.y(), kader.left(), kader.top(), kader.w(),
                font.width(title.copy().withStyle(ChatFormatting.BOLD)), "reiskaart")) {
            return true;
        }
        // In menu mode, a press outside the viewport is not consumed. No drag starts and the close
        // button is never checked there.
        if (menu && (event.x() < vx0() || event.x() >= vx1() || event.y() < vy0() || event.y() >= vy1())) {
            return false;   // in het menu: klikken buiten het zicht doen niets met de kaart
        }
        if (!menu && event.button() == 0 && opSluit(event.x(), event.y())) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(
                            SoundEvents.UI_BUTTON_CLICK, 1f));
            onClose();
            return true;
        }
        // Outside menu mode a left press starts a drag anywhere on screen. The place is only
        // chosen on release.
        if (event.button() == 0) {      // links-klik begint een sleep; een korte klik kiest bij loslaten een plek
            druk = true;
            sleep = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (druk) {
            // Subtracting the delta makes the map follow the mouse. klem runs after every step so
            // the camera never leaves the allowed range.
            camX -= (float) dx;
            camY -= (float) dy;
            sleep += Math.abs(dx) + Math.abs(dy);
            klem();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (druk) {
            druk = false;
            // Een (bijna) stil-gehouden klik op een vrijgespeelde plek = "ik wil HIERHEEN".
            if (sleep < 4 && hover != null && !menu) {
                NpcPayloads.ReisPlek p = plek(hover);
                if (p != null && p.staat() == 0) {
                    ClientPacketDistributor.sendToServer(new NpcPayloads.ReisKies(p.id()));
                    onClose();
                }
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    /** Kiest een plek rechtstreeks (zelfde als een klik op de kaart). */
    public void kies(String id) {
        NpcPayloads.ReisPlek p = plek(id);
        // This applies the same staat 0 check as a click, but without the drag or menu conditions.
        if (p != null && p.staat() == 0) {
            ClientPacketDistributor.sendToServer(new NpcPayloads.ReisKies(id));
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;       // de wereld loopt door onder het scherm
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Menu shortcuts get the key first. Only keys they leave unhandled reach the default
        // handling.
        if (menu && VadsrijkMenu
                .toetsInMenu(this, event, "reiskaart")) return true;
        return super.keyPressed(event);
    }
}
