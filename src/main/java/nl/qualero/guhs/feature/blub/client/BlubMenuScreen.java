package nl.qualero.guhs.feature.blub.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubMenu;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.piep.PiepInstelling;

/**
 * Het blubguh-hoofdmenu: links de blubguh zelf, rechts de kop met meters en daaronder
 * de knoppen — naam, volgen en rondvadsen (aan/uit), de kledingkast, de trucjes
 * (zie {@link BlubTrucScreen}), op de schouder, oppakken en knuffel.
 * <p>
 * Alle knoppen sturen dezelfde {@code MenuActie} naar de server.
 */
public class BlubMenuScreen extends Screen {

    private static final int W = 300;
    /**
     * Breedte van het vak links waarin de blubguh getekend wordt.
     */
    private static final int PREVIEW = 76;
    private static final int ROW = 18;
    private static final int GAP = 3;

    static final int KLEUR_RAND = 0xFF8AC9F7;
    static final int KLEUR_PANEEL = 0xFFF4F8FF;
    static final int KLEUR_VAKJE = 0xFFDDEBFB;
    static final int KLEUR_TITEL = 0xFF3A5C8A;
    static final int KLEUR_SUB = 0xFF7A8FB0;
    static final int KLEUR_METER = 0xFFB0508A;

    private final BlubGuhEntity blub;
    private final int record;
    /**
     * Werken de aan/uit-labels elke tick bij. De naam hoort hier niet bij: die vult
     * het tekstveld alleen in {@code init}, zodat typen niet overschreven wordt.
     */
    private final List<Runnable> verversers = new ArrayList<>();
    private int left;
    private int top;
    private int hoogte;
    /**
     * Hoogte van de kop boven de knoppen, gerekend vanaf de bovenkant van het paneel.
     */
    private int kop;
    private EditBox naam;

    public BlubMenuScreen(BlubGuhEntity blub, int record) {
        super(blub.getDisplayName());
        this.blub = blub;
        this.record = record;
    }

    /**
     * Stuurt een {@code MenuActie} voor deze blubguh naar de server, met een getal
     * {@code waarde} en een {@code tekst} (bijvoorbeeld de nieuwe naam).
     */
    static void stuur(BlubGuhEntity blub, BlubMenu.Actie actie, int waarde, String tekst) {
        // The action travels as its ordinal, so reordering BlubMenu.Actie changes which action a
        // number stands for.
        ClientPacketDistributor.sendToServer(new BlubMenu.MenuActie(blub.getId(), actie.ordinal(), waarde, tekst));
    }

    private static Component aanUit(boolean aan) {
        return Component.translatable(aan ? "gui.guhs.piep.menu.aan" : "gui.guhs.piep.menu.uit")
                .withStyle(aan ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_GRAY);
    }

    @Override
    protected void init() {
        // init runs again on every resize. Without clearing, the refreshers for the old buttons
        // would pile up.
        verversers.clear();
        // De kop groeit mee met titel en baby-regel, dus eerst die hoogte uitrekenen
        // en daar de hoogte van het hele paneel op afstemmen.
        kop = 7 + BlubMenuScreen.kopHoogte(blub) + 4;
        // There are six button rows: name, follow/wander, wardrobe/tricks, shoulder/pick up,
        // knuffel and close. With no title and no baby, kop is 7 + 70 + 4 = 81, so hoogte is 81 +
        // 6 * 21 + 6 = 213.
        hoogte = kop + 6 * (ROW + GAP) + 6;
        left = (width - W) / 2;
        top = (height - hoogte) / 2;

        int x = left + PREVIEW + 10;
        int col = W - PREVIEW - 18;
        // With W = 300, col is 206, half is (206 - 3) / 2 = 101 and rb is 102.
        int half = (col - GAP) / 2;
        int rechts = x + half + GAP;
        int rb = col - half - GAP; // de restjespixel landt bíj de rechter-knoppenrij
        int y = top + kop;

        // Een naam geven. Enter of "Oké" zet 'm vast.
        naam = new EditBox(font, x + 1, y + 1, col - 42, 16, Component.translatable("gui.guhs.piep.menu.naam"));
        naam.setMaxLength(32);
        naam.setValue(blub.hasCustomName() ? blub.getCustomName().getString() : "");
        naam.setHint(Component.translatable("gui.guhs.piep.menu.naam").withStyle(ChatFormatting.GRAY));
        addRenderableWidget(naam);
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.piep.menu.naam_oke"), b -> hernoem())
                .bounds(x + col - 38, y, 38, ROW)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.piep.menu.naam.tooltip"))).build());
        y += ROW + GAP;

        // Volgen & rondvadsen, als aan/uit-knoppen.
        for (int i = 0; i < 2; i++) {
            PiepInstelling instelling = i == 0 ? PiepInstelling.VOLGEN : PiepInstelling.RONDVADSEN;
            // The setting also travels as its ordinal, in the waarde field. It is kept in a final
            // local so the lambda can capture it.
            final int s = instelling.ordinal();
            Button b = Button.builder(label(instelling), k -> stuur(blub, BlubMenu.Actie.WISSEL, s, ""))
                    .bounds(i == 0 ? x : rechts, y, i == 0 ? half : rb, ROW)
                    .tooltip(Tooltip.create(Component.translatable(instelling.key() + ".tooltip"))).build();
            addRenderableWidget(b);
            // Each refresher holds its own button and setting, so tick can relabel the button
            // after the server flips the value.
            verversers.add(() -> b.setMessage(label(instelling)));
        }
        y += ROW + GAP;

        // Kledingkast en trucjes, elk in een eigen scherm.
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.blubguh.menu.kast"),
                        k -> minecraft.setScreen(new BlubKledingkastScreen(blub, this)))
                .bounds(x, y, half, ROW)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.blubguh.menu.kast.tooltip"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.blubguh.menu.trucjes"),
                        k -> minecraft.setScreen(new BlubTrucScreen(blub, this, record)))
                .bounds(rechts, y, rb, ROW)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.blubguh.menu.trucjes.tooltip"))).build());
        y += ROW + GAP;

        // Op de schouder of oppakken; daarna sluit het menu.
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.blubguh.menu.schouder"),
                        k -> {
                            stuur(blub, BlubMenu.Actie.SCHOUDER, 0, "");
                            onClose();
                        })
                .bounds(x, y, half, ROW)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.blubguh.menu.schouder.tooltip"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.piep.menu.oppakken"),
                        k -> {
                            stuur(blub, BlubMenu.Actie.OPPAKKEN, 0, "");
                            onClose();
                        })
                .bounds(rechts, y, rb, ROW)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.piep.menu.oppakken.tooltip"))).build());
        y += ROW + GAP;

        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.blubguh.menu.knuffel"),
                        k -> stuur(blub, BlubMenu.Actie.KNUFFEL, 0, ""))
                .bounds(x, y, col, ROW)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.blubguh.menu.knuffel.tooltip"))).build());
        y += ROW + GAP;

        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.piep.menu.doei"), k -> onClose())
                .bounds(x, y, col, ROW).build());
        // This runs once here so the labels are correct before the first tick.
        verversers.forEach(Runnable::run);
    }

    private Component label(PiepInstelling instelling) {
        return Component.translatable(instelling.key(), aanUit(blub.aan(instelling)));
    }

    private void hernoem() {
        stuur(blub, BlubMenu.Actie.NAAM, 0, naam.getValue());
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Enter (of de nummerbalk-Enter) in het naam-vakje zet de naam vast, net als "Oké".
        if (naam.isFocused() && (input.key() == GLFW.GLFW_KEY_ENTER || input.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            hernoem();
            // Returning true consumes the Enter, so Screen's default key handling never sees it.
            return true;
        }
        return super.keyPressed(input);
    }

    /**
     * Of een blub-scherm moet sluiten: de blubguh is weg of dood, er is geen speler,
     * de blubguh is bezig, of de speler staat verder dan 14 blokken weg.
     */
    static boolean weg(Minecraft mc, BlubGuhEntity blub) {
        // The check compares squared distances, so 14 * 14 = 196 stands for 14 blocks.
        return blub.isRemoved() || !blub.isAlive() || mc.player == null || blub.isBezig()
                || mc.player.distanceToSqr(blub) > 14 * 14;
    }

    @Override
    public void tick() {
        if (weg(minecraft, blub)) {
            onClose();
            // This return keeps the refreshers from running on a screen that has just closed.
            return;
        }
        verversers.forEach(Runnable::run);
    }

    // ── Het kaartje + de blubguh naast de knoppen ─────────────────────

    /**
     * Kleur van het tintvakje, per soort en per tint.
     */
    private static final int[][] TINT_KLEUR = {
            {0xFF8AC9F7, 0xFFA4DAF8, 0xFFA7CBFA},
            {0xFF5CB28C, 0xFF8FCFA5, 0xFF96CCA0},
            {0xFFA0D6B6, 0xFFC6DBC3, 0xFFB5DED0},
            {0xFFA06CAC, 0xFFC095CB, 0xFFC291C0},
            {0xFFE2E8EE, 0xFFEDECE6, 0xFFE2EAF3}
    };
    static final int KLEUR_BALK_LEEG = 0xFFE3E9F4;
    static final int KLEUR_BALK_RAND = 0xFFB9C6DC;
    static final int KLEUR_BLUB = 0xFF8AC9F7;
    static final int KLEUR_GUH = 0xFFF2A0C8;
    static final int KLEUR_GROOT = 0xFF9FD8B0;
    private static final int BALK = 9;
    /**
     * Plek en maat van het vraagtekentje bij de meter (x, y, breedte, hoogte), zoals
     * {@code kop} het laatst tekende; {@code kopTooltip} leest het hier terug.
     */
    private static final int[] VRAAG = new int[4];

    /**
     * Hoe hoog de kop boven de knoppen is: de vaste regels uit {@code kop}, plus een
     * regel voor de titel en een voor baby's als die er zijn.
     */
    static int kopHoogte(BlubGuhEntity blub) {
        // These numbers must stay in step with the y steps in kop: 13 title, 10 label, 13 meter,
        // 10 label, 13 size bar and 11 kind/tint, plus 11 each for title and baby.
        return 13 + 10 + 13 + 10 + 13 + 11 + (blub.titel() != null ? 11 : 0) + (blub.isBaby() ? 11 : 0);
    }

    /**
     * Mengt kleur a met kleur b: t=0 is helemaal a, t=1 helemaal b.
     */
    private static int meng(int a, int b, float t) {
        // Each channel is interpolated on its own and truncated toward zero. For example, red 0 to
        // 255 at t = 0.5 gives 127. Alpha is always forced fully opaque.
        int r = (int) ((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
        int gr = (int) ((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }

    /**
     * Tekent een meter: rand, lege achtergrond, het gevulde deel pixel voor pixel als
     * verloop van kleur a naar kleur b, en de tekst in het midden.
     */
    private static void balk(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                             float vul, int a, int b, String tekst) {
        g.fill(x, y, x + w, y + BALK, KLEUR_BALK_RAND);
        g.fill(x + 1, y + 1, x + w - 1, y + BALK - 1, KLEUR_BALK_LEEG);
        // vul is clamped to 0..1, so values outside that range give an empty or full bar. For
        // example, w = 206 and vul = 0.5 fill 102 of the 204 inner pixels.
        int vol = Math.round((w - 2) * Math.max(0F, Math.min(1F, vul)));
        for (int i = 0; i < vol; i++) {
            g.fill(x + 1 + i, y + 1, x + 2 + i, y + BALK - 1,
                    meng(a, b, w - 2 <= 1 ? 1F : (float) i / (w - 3)));
        }
        g.text(font, tekst, x + (w - font.width(tekst)) / 2, y + 1, 0xFF3A3050, false);
    }

    /**
     * De kop van het paneel: naam, meter, grootte, soort en tint, en zo nodig titel en
     * baby-regel. Geeft de y onder de laatste regel terug.
     */
    static int kop(GuiGraphicsExtractor g, Font font, BlubGuhEntity blub,
                   int tx, int y, int tw) {
        Component titel = Component.literal("♥ ").append(blub.getDisplayName()).append(" ♥");
        g.text(font, font.plainSubstrByWidth(titel.getString(), tw), tx, y, KLEUR_TITEL, false);
        y += 13;

        int meter = blub.meter();
        // Klein vraagtekentje dat opklapt met de uitleg van de meter.
        g.text(font, Component.translatable("gui.guhs.blubguh.menu.meter_label").getString(), tx, y, KLEUR_METER, false);
        int qx = tx + tw - 9;
        g.fill(qx, y - 1, qx + 9, y + 8, KLEUR_RAND);
        g.fill(qx + 1, y, qx + 8, y + 7, KLEUR_PANEEL);
        g.text(font, "?", qx + 2, y, KLEUR_TITEL, false);
        VRAAG[0] = qx;
        VRAAG[1] = y - 1;
        VRAAG[2] = 9;
        VRAAG[3] = 9;
        // Als String, zodat we de breedte kunnen meten en het eindje vlak vóór het
        // vraagtekentje zetten.
        String eind = Component.translatable("gui.guhs.blubguh.menu.meter_eind").getString();
        g.text(font, eind, qx - 3 - font.width(eind), y, KLEUR_SUB, false);
        y += 10;
        balk(g, font, tx, y, tw, meter / 100F, KLEUR_BLUB, KLEUR_GUH, meter + "%");
        y += 13;
        // Grootte van 75% tot 125%, met streepjes bij 100% in het midden.
        int procent = blub.grootteProcent();
        g.text(font, Component.translatable("gui.guhs.blubguh.menu.grootte_label").getString(), tx, y, KLEUR_SUB, false);
        String uiterst = Component.translatable("gui.guhs.blubguh.menu.grootte_eind").getString();
        g.text(font, uiterst, tx + tw - font.width(uiterst), y, KLEUR_SUB, false);
        y += 10;
        // 75% maps to 0, 100% to 0.5 and 125% to 1. Sizes outside that range are clamped by balk.
        float vul = (procent - 75) / 50F;
        balk(g, font, tx, y, tw, vul, 0xFFCDEBD6, KLEUR_GROOT, procent + "%");
        // The tick marks sit over the inner middle pixel, which is where 100% falls.
        int midden = tx + 1 + Math.round((tw - 2) * 0.5F);
        g.fill(midden, y - 1, midden + 1, y, KLEUR_BALK_RAND);
        g.fill(midden, y + 9, midden + 1, y + 9 + 1, KLEUR_BALK_RAND);
        y += 13;

        BlubTrekking.Soort soort = blub.blubSoort();
        // The modulo and the clamp make any kind or tint value pick a swatch without an index
        // error. The translation key below still uses the raw tint.
        int kleur = TINT_KLEUR[soort.ordinal() % TINT_KLEUR.length][Math.max(0, Math.min(2, blub.tint()))];
        g.fill(tx, y, tx + 8, y + 8, KLEUR_BALK_RAND);
        g.fill(tx + 1, y + 1, tx + 7, y + 7, kleur);
        Component sub = Component.translatable("gui.guhs.blubguh.menu.soort_tint",
                Component.translatable("gui.guhs.blubguh.soort." + soort.id()),
                Component.translatable("gui.guhs.blubguh.tint." + soort.id() + "." + blub.tint()));
        // The text starts 11 pixels to the right of the 8-pixel swatch, so it gets 11 pixels less
        // width.
        g.text(font, font.plainSubstrByWidth(sub.getString(), tw - 11), tx + 11, y, KLEUR_SUB, false);
        y += 11;

        // Alleen tonen als hij een titel heeft.
        if (blub.titel() != null) {
            g.text(font, font.plainSubstrByWidth(
                            Component.translatable("gui.guhs.blubguh.menu.titel." + blub.titel()).getString(), tw),
                    tx, y, 0xFFC08A10, false);
            y += 11;
        }
        if (blub.isBaby()) {
            g.text(font, Component.translatable("gui.guhs.blubguh.menu.baby").getString(), tx, y, KLEUR_SUB, false);
            y += 11;
        }
        return y;
    }

    /**
     * Toont de uitleg van de meter als de muis op het vraagtekentje staat.
     */
    static void kopTooltip(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // The bounds are half-open, matching the 9x9 box drawn at qx.
        if (mouseX >= VRAAG[0] && mouseX < VRAAG[0] + VRAAG[2]
                && mouseY >= VRAAG[1] && mouseY < VRAAG[1] + VRAAG[3]) {
            g.setTooltipForNextFrame(font,
                    font.split(Component.translatable("gui.guhs.blubguh.menu.meter_uitleg"), 220),
                    mouseX, mouseY);
        }
    }

    /**
     * De blubguh in zijn vakje, geschaald naar zijn grootte, en met de muis meekijkend.
     */
    static void blub(GuiGraphicsExtractor g, BlubGuhEntity blub,
                     int px, int py, int pw, int ph, int mouseX, int mouseY) {
        g.fill(px, py, px + pw, py + ph, KLEUR_VAKJE);
        float groot = Math.max(blub.getBbHeight(), blub.getBbWidth() * 0.9F);
        // groot has a floor of 0.2, so a tiny hitbox cannot blow up the scale, and the result is
        // capped at 90% of the box. For example, groot 1.0 in a 76-wide box gives min(68.4, 34) =
        // 34.
        int schaal = (int) Math.min(Math.min(pw, ph) * 0.9F, 34F / Math.max(0.2F, groot) * (pw / (float) PREVIEW));
        InventoryScreen.extractEntityInInventoryFollowsMouse(g, px, py, px + pw, py + ph,
                schaal, 0.0625F, mouseX, mouseY, blub);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 2, top - 2, left + W + 2, top + hoogte + 2, KLEUR_RAND);
        g.fill(left, top, left + W, top + hoogte, KLEUR_PANEEL);
        int x = left + PREVIEW + 10;
        // kop must run before kopTooltip so VRAAG holds this frame's position.
        kop(g, font, blub, x, top + 7, W - PREVIEW - 18);
        blub(g, blub, left + 6, top + 6, PREVIEW, hoogte - 12, mouseX, mouseY);
        kopTooltip(g, font, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
