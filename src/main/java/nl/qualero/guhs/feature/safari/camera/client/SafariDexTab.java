package nl.qualero.guhs.feature.safari.camera.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.band.client.GuhPop;
import nl.qualero.guhs.feature.gids.client.GidsTekst;
import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.camera.CameraPayloads;
import nl.qualero.guhs.feature.safari.camera.Foto;
import nl.qualero.guhs.feature.safari.camera.Missies;
import nl.qualero.guhs.feature.safari.gedrag.Bewoners;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.safari.kern.SafariSync;
import nl.qualero.guhs.feature.safari.quests.QuestTracker;

/**
 * De Dex-tab van de gids, met vijf weergaves: Dieren (het rooster links, de
 * gekozen soort rechts met een 3D-dier dat je kunt draaien), Missies (het
 * dagbord), Geheimpjes, Bewoners en Quests.
 *
 * <p>{@code init(...)} bouwt de knoppen; {@code teken(...)} tekent de gekozen
 * weergave; {@code tip(...)} geeft de tooltip als je over een vakje hangt;
 * {@code klik(...)} kiest een dier of begint het draaien.
 */
public final class SafariDexTab {

    private static final int TEKST = 0xFF5A3A4A;
    private static final int DONKER = 0xFF3A1C30;
    private static final int ROZE = 0xFF7A2848;
    private static final int LICHT = 0xFFB0708A;

    private static final int GEHEIMPJES = 8;
    /** Grootte van een vakje in het rooster, in pixels. */
    private static final int CEL = 30;

    /** De vijf weergaves van de pagina (kies via knoppen onder de titel). */
    private enum Weergave { DIEREN, MISSIES, GEHEIMPJES, BEWONERS, QUESTS }

    /**
     * Static, so the chosen view stays the same when the gids is opened again.
     */
    private static Weergave weergave = Weergave.DIEREN;

    /** Het gekozen dier (links gekozen; rechts getoond). */
    @Nullable
    private static String gekozen;

    /** Hoeveel rijen het rooster omlaag is gescrolld. Zie {@link #maxScroll}. */
    private static int rijScroll;

    /** Verhoogd bij nieuwe voortgang, zodat de 3D-standen opnieuw gemaakt worden. */
    private static int versie;

    /** Hoe het geselecteerde dier is gedraaid. */
    private static float draai = 25;

    /** De 3D-standen van de dieren — één per soort. */
    private final Map<String, SafariDier> standen = new HashMap<>();
    private int standenVersie = -1;

    private Font font;
    private int left;
    private int top;
    private int w;
    private int h;
    private int gx;
    private int gy;
    private int gw;
    private int gh;
    /** Het paneel rechts (het gekozen dier). */
    private int px1;
    private int px2;
    private boolean slepen;
    private double sleepX;

    /** Meld dat de voortgang is veranderd, zodat de 3D-standen opnieuw gemaakt worden. */
    public static void vernieuwd() {
        versie++;
    }

    public void init(Font font, int left, int top, int w, int h,
                     java.util.function.Consumer<AbstractWidget> knop, Runnable herbouw) {
        this.font = font;
        this.left = left;
        this.top = top;
        this.w = w;
        this.h = h;
        // standenVersie starts at -1 so the first init always syncs with the static versie. After
        // that, the cached entities are dropped only when vernieuwd has been called since the last
        // init.
        if (standenVersie != versie) {
            standen.clear();
            standenVersie = versie;
        }
        // De weergave-knoppen onder de titel.
        int bx = left + 8;
        for (Weergave v : Weergave.values()) {
            // The translation key is built from the lowercase enum name, so renaming a constant
            // changes the key.
            Component naam = Component.translatable("gui.guhs.safari.dex.weergave." + v.name().toLowerCase(Locale.ROOT));
            int bw = Math.max(44, font.width(naam) + 8);
            var b = Button.builder(naam, btn -> {
                        weergave = v;
                        net.minecraft.client.Minecraft.getInstance().getSoundManager()
                                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                                        .forUI(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.2f));
                        herbouw.run();
                    })
                    .bounds(bx, top + 28, bw, 13)
                    .build();
            // The button for the current view is disabled, which marks it as the chosen one.
            b.active = weergave != v;
            knop.accept(b);
            bx += bw + 3;
        }
        // Linker helft = het rooster (een heel aantal vakjes breed).
        gx = left + 8;
        gy = top + 46;
        // Rounds the grid width down to whole cells. With w = 300: 284 * 0.52 = 147.68, which
        // becomes 147, then 147 / 30 * 30 = 120, so four columns.
        gw = (int) ((w - 16) * 0.52f) / CEL * CEL;
        gh = h - 46 - 8;
        // Rechter helft = de pagina van het gekozen dier.
        px1 = gx + gw + 8;
        px2 = left + w - 8;
        if (weergave == Weergave.DIEREN) {
            List<String> lijst = soorten();
            // Standaard het eerste gevonden dier, anders het eerste in de lijst.
            if (gekozen == null || !lijst.contains(gekozen)) {
                gekozen = lijst.stream().filter(s -> sterren(s) > 0).findFirst()
                        .orElse(lijst.isEmpty() ? null : lijst.get(0));
            }
            // rijScroll is static and survives rebuilds, so it is clamped again in case the list
            // or the grid size has changed.
            rijScroll = Math.max(0, Math.min(rijScroll, maxScroll()));
            if (gekozen != null) {
                // Copies the choice into a local, so the buttons send the species they were built
                // for even if gekozen changes later.
                String soort = gekozen;
                // Two equal halves with a 2 px gap between them. The second button takes whatever
                // is left, so an odd width is still filled exactly.
                int half = (px2 - px1 - 2) / 2;
                var print = Button.builder(Component.translatable("gui.guhs.safari.dex.afdrukken"),
                                klik -> ClientPacketDistributor.sendToServer(
                                        new CameraPayloads.Afdrukken(soort)))
                        .bounds(px1, top + h - 22, half, 14)
                        .build();
                print.active = sterren(soort) > 0;
                print.setTooltip(Tooltip.create(Component.translatable("gui.guhs.safari.dex.afdrukken.tip")));
                knop.accept(print);
                var doek = Button.builder(Component.translatable("gui.guhs.safari.dex.schilderij"),
                                klik -> ClientPacketDistributor.sendToServer(
                                        new CameraPayloads.Afdrukken("schilderij:" + soort)))
                        .bounds(px1 + half + 2, top + h - 22, px2 - px1 - half - 2, 14)
                        .build();
                doek.active = sterren(soort) > 0;
                doek.setTooltip(Tooltip.create(Component.translatable("gui.guhs.safari.dex.schilderij.tip")));
                knop.accept(doek);
            }
        }
    }

    // --- voortgang (uit de gespiegelde stand) ---

    /** De gespiegelde stand van de speler die de Dex leest. */
    private static CompoundTag stand() {
        return SafariSync.stand;
    }

    /** De Dex-regel van een soort in de stand. */
    public static CompoundTag dexRegel(String soort) {
        // Missing tags read as empty, so an unknown species has 0 stars.
        return stand().getCompoundOrEmpty("Dex").getCompoundOrEmpty(soort);
    }

    /** Hoeveel sterren je van een soort hebt (0 = nog geen foto). */
    static int sterren(String soort) {
        return dexRegel(soort).getIntOr("Sterren", 0);
    }

    /** De dieren in de Dex, per hoofdstuk (de zone waar ze voorkomen; het
     *  Kriebelhuis-hoofdstuk verder verdeeld in zijn secties). Alleen soorten
     *  die volgens {@link SafariSpeler#telt} meetellen. */
    static List<String> soorten() {
        var d = ParkData.get();
        List<String> uit = new ArrayList<>();
        for (String zone : d.dexHoofdstukken()) {
            List<String> secties = zone.equals("kriebelhuis")
                    ? ParkData.KRIEBEL_SECTIES : List.of("");
            for (String sectie : secties) {
                for (var s : d.soorten.values()) {
                    // De laatste sectie vangt ook de soorten zonder Kriebel-sectie op.
                    boolean hier = sectie.isEmpty() || sectie.equals(s.sectie())
                            || sectie.equals(secties.get(secties.size() - 1))
                            && !ParkData.KRIEBEL_SECTIES.contains(s.sectie());
                    if (zone.equals(s.zone()) && hier && SafariSpeler.telt(s.naam())) uit.add(s.naam());
                }
            }
        }
        // De gouden dikdik staat alleen in de lijst als je hem al hebt.
        if (sterren("gouden_dikdik") > 0) uit.add("gouden_dikdik");
        return uit;
    }

    /** Hoeveel dieren uit de Dex je minstens één ster hebt. */
    static int geteld() {
        int n = 0;
        // soorten() already filters park species by telt, but gouden_dikdik is added without that
        // check. This check decides whether it counts.
        for (String s : soorten()) if (SafariSpeler.telt(s) && sterren(s) > 0) n++;
        return n;
    }

    /** Hoeveel soorten van het park in de Dex meetellen. */
    static int totaal() {
        // Counts every park species that telt, whether or not its zone is one of the Dex chapters.
        return (int) ParkData.get().soorten.keySet().stream().filter(SafariSpeler::telt).count();
    }

    /** Kolommen in het rooster. */
    private int kolommen() {
        // At least one column, so maxScroll never divides by zero on a very narrow panel.
        return Math.max(1, gw / CEL);
    }

    /** Hoeveel rijen er passen zonder te scrollen. */
    private int rijenZichtbaar() {
        // At least one row, for the same reason as kolommen().
        return Math.max(1, gh / CEL);
    }

    /** De grootste waarde van {@link #rijScroll}. */
    private int maxScroll() {
        // Rounds the row count up. With 13 species and 4 columns that gives 4 rows; with 3 visible
        // rows maxScroll is 1.
        int rijen = (soorten().size() + kolommen() - 1) / kolommen();
        return Math.max(0, rijen - rijenZichtbaar());
    }

    // --- teken ---

    /** De 3D-stand van een dier — {@code null} als er nog geen level is. */
    @Nullable
    private SafariDier stand(String soort) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return null;
        // If create returns null, computeIfAbsent stores nothing, so the next call tries again
        // instead of caching a missing entity.
        return standen.computeIfAbsent(soort, s -> {
            SafariDier d = SafariFeature.DIER.get().create(
                    mc.level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            if (d != null) {
                // An empty variant falls back to "vrouw", just like a missing one.
                String variant = dexRegel(s).getCompoundOrEmpty("Foto").getStringOr("Variant", "vrouw");
                d.zet(s, variant.isEmpty() ? "vrouw" : variant, BlockPos.ZERO, 8, -1, 0, 0);
                // Recomputes the entity's dimensions after zet has set the species.
                d.refreshDimensions();
            }
            return d;
        });
    }

    public void teken(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Teller rechtsboven: gevonden, totaal en munten.
        Component kop = Component.translatable("gui.guhs.safari.dex.teller", geteld(), totaal(),
                stand().getIntOr("Munten", 0));
        GidsTekst.passend(g, kop, left + w - 8, top + 31, 160, 0.75f, ROZE, true);
        // Scheiding onder de werkbalk.
        g.fill(left + 8, top + 43, left + w - 8, top + 44, 0x60F7B6CB);
        switch (weergave) {
            case MISSIES -> tekenMissies(g);
            case GEHEIMPJES -> tekenGeheimpjes(g);
            case BEWONERS -> tekenBewoners(g);
            case QUESTS -> tekenQuests(g);
            default -> tekenDieren(g, mouseX, mouseY);
        }
    }

    /** De Dieren-weergave: het rooster links, de dierpagina rechts. */
    private void tekenDieren(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        List<String> lijst = soorten();
        int kol = kolommen();
        int rijen = rijenZichtbaar();
        int start = rijScroll * kol;
        // Only the visible rows starting at rijScroll are drawn; the loop stops at the end of the
        // list.
        for (int i = start; i < Math.min(lijst.size(), start + kol * rijen); i++) {
            int k = i - start;
            int cx = gx + (k % kol) * CEL;
            int cy = gy + (k / kol) * CEL;
            String soort = lijst.get(i);
            int st = sterren(soort);
            // The hover area leaves out the 2 px gap between cells.
            boolean hover = mouseX >= cx && mouseX < cx + CEL - 2 && mouseY >= cy && mouseY < cy + CEL - 2;
            boolean kies = soort.equals(gekozen);
            int kleur = kies ? 0xFFF7B6CB
                    : st > 0 ? (hover ? 0x70F7B6CB : 0x40F7B6CB)
                    : (hover ? 0xFF4A2A3A : 0xFF2A1420);
            g.fill(cx, cy, cx + CEL - 2, cy + CEL - 2, kleur);
            if (st > 0) {
                // Het dier in 3D, met daaronder zijn sterren.
                var stand = stand(soort);
                // Leaves the bottom 7 px of the cell free for the stars.
                if (stand != null) GuhPop.teken(g, cx + 1, cy, cx + CEL - 3, cy + CEL - 7,
                        stand, 25, -8);
                // The stars are drawn at half scale, so a quarter of their full width is half of
                // their drawn width, which centres them in the cell.
                GidsTekst.schaal(g, Component.literal("★".repeat(st)).withStyle(ChatFormatting.GOLD),
                        cx + CEL / 2 - Math.round(font.width("★".repeat(st)) * 0.25f), cy + CEL - 8, 0.5f, 0xFFD89A10, false);
            } else {
                g.centeredText(font, "?", cx + CEL / 2, cy + CEL / 2 - 4, 0xFF8A6A7A);
            }
        }
        // Scrollbalk.
        int max = maxScroll();
        if (max > 0) {
            int bx = gx + gw + 1;
            int bh = gh;
            g.fill(bx, gy, bx + 3, gy + bh, 0x30D27A9C);
            // The thumb height is the visible share of all rows, at least 10 px. With bh = 120,
            // four visible rows and max = 4, it is 120 * 4 / 8 = 60.
            int dh = Math.max(10, bh * rijen / (rijen + max));
            // Moves the thumb from gy to gy + bh - dh as rijScroll goes from 0 to max. max > 0 is
            // checked above, so this never divides by zero.
            int dy = gy + (bh - dh) * rijScroll / max;
            g.fill(bx, dy, bx + 3, dy + dh, 0xFFD27A9C);
        }

        tekenPagina(g, mouseX, mouseY);
    }

    /** Rechterpagina: het gekozen dier — 3D-stand, naam, hoofdstuk, sterren, onderschrift. */
    private void tekenPagina(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Nothing is drawn when the list was empty and no species is chosen.
        if (gekozen == null) return;
        String soort = gekozen;
        int st = sterren(soort);
        int y = gy;
        int bw = px2 - px1;
        // The drag area in klik uses the same 0.42 share of the height; change both together.
        int beeldH = Math.max(50, (int) ((h - 46) * 0.42f));
        // Een gouden foto krijgt een gouden rand.
        if (st > 0 && dexRegel(soort).getCompoundOrEmpty("Foto").getBooleanOr("Goud", false)) {
            // Draw order matters: first the gold border, then the cream fill, then the light tint
            // on line 327 over it.
            g.fill(px1 - 2, y - 2, px2 + 2, y + beeldH + 2, 0xFFE8B830);
            g.fill(px1, y, px2, y + beeldH, 0xFFFFF4D8);
        }
        g.fill(px1, y, px2, y + beeldH, st > 0 ? 0x30F7B6CB : 0xFF2A1420);
        if (st > 0) {
            var stand = stand(soort);
            if (stand != null) {
                GuhPop.teken(g, px1, y, px2, y + beeldH, stand, draai, -8);
            }
        } else {
            g.centeredText(font, "???", (px1 + px2) / 2, y + beeldH / 2 - 4, 0xFF8A6A7A);
        }
        y += beeldH + 4;

        // Naam (of ??? als je hem nog niet hebt gefotografeerd).
        Component naam = st > 0 ? Component.translatable("entity.guhs.safari." + soort).withStyle(ChatFormatting.BOLD)
                : Component.literal("???");
        // The returned height is added to y, so each line starts below the previous one.
        y += GidsTekst.passend(g, naam, px1, y, bw, 1.0f, DONKER, false) + 1;
        // In welk hoofdstuk dit dier woont.
        ParkData.Soort info = ParkData.get().soort(soort);
        String zone = info != null && info.zone() != null ? info.zone() : "";
        if (!zone.isEmpty()) {
            y += GidsTekst.passend(g, hoofdstuk(info), px1, y, bw, 0.75f, LICHT, false) + 2;
        }
        // Assumes 0 to 3 stars. String.repeat throws on a negative count.
        Component ster = Component.literal("★".repeat(st) + "☆".repeat(3 - st)).withStyle(ChatFormatting.GOLD);
        y += GidsTekst.passend(g, ster, px1, y, bw, 1.0f, 0xFFD89A10, false) + 2;

        // The lowest y for text, kept above the print buttons at top + h - 22.
        int onder = top + h - 26;
        if (st > 0) {
            CompoundTag foto = dexRegel(soort).getCompoundOrEmpty("Foto");
            y += GidsTekst.alinea(g, Foto.onderschrift(foto), px1, y, bw, 0.75f, TEKST) + 3;
        } else {
            y += GidsTekst.alinea(g, Component.translatable("gui.guhs.safari.dex.nog_niet"), px1, y, bw, 0.75f, 0xFF9A8090) + 3;
        }
        // Badge-regel onderaan — alleen zolang er ruimte is.
        if (!zone.isEmpty() && !"entree".equals(zone) && y < onder - 8) {
            GidsTekst.alinea(g, badge(zone), px1, y, bw, 0.625f, ROZE);
        }
    }

    /** Waar een dier woont — het hoofdstuk, plus de sectie als die er is. */
    static Component hoofdstuk(ParkData.Soort info) {
        Component zone = Component.translatable("biome.guhs.safari_" + info.zone());
        return info.sectie().isEmpty() ? zone : Component.translatable("gui.guhs.safari.dex.sectie",
                zone, Component.translatable("gui.guhs.safari.dex.sectie." + info.sectie()));
    }

    // --- hulp ---

    /** De badge-regel onderaan: de badge als je hem hebt, anders hoeveel soorten
     *  van deze zone je nog mist. */
    private Component badge(String zone) {
        if (stand().getCompoundOrEmpty("Badges").getBooleanOr(zone, false))
            return Component.translatable("gui.guhs.safari.dex.badge.ja", Component.translatable("biome.guhs.safari_" + zone));
        int nog = 0;
        for (var s : ParkData.get().soorten.values())
            if (zone.equals(s.zone()) && SafariSpeler.telt(s.naam()) && sterren(s.naam()) == 0) nog++;
        return nog == 0 ? Component.translatable("gui.guhs.safari.dex.badge.klaar")
                : Component.translatable("gui.guhs.safari.dex.badge.nog", nog, Component.translatable("biome.guhs.safari_" + zone));
    }

    /** De Missies-weergave: het dagbord (met wat er vandaag al klaar is en de tijd
     *  tot de nieuwe missies) en de uitleg over sterren. */
    private void tekenMissies(GuiGraphicsExtractor g) {
        long dag = stand().getLongOr("DagNr", Klok.dag());
        List<Missies.Missie> missies = Missies.van(dag);
        // The day's progress is used only when the stand has a DagNr equal to the day shown.
        // Without DagNr the Long.MIN_VALUE default never matches, so every mission is shown as not
        // done.
        CompoundTag vandaag = stand().getLongOr("DagNr", Long.MIN_VALUE) == dag
                ? stand().getCompoundOrEmpty("Dag") : new CompoundTag();
        int y = gy + 2;
        int x = left + 12;
        int bw = w - 24;
        y += GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.missies.kop").withStyle(ChatFormatting.BOLD),
                x, y, bw, 1.0f, DONKER, false) + 4;
        for (int i = 0; i < missies.size(); i++) {
            // Done flags are keyed by the mission's position in the list, as "missie0", "missie1"
            // and so on.
            boolean klaar = vandaag.getIntOr("missie" + i, 0) > 0;
            g.fill(x - 2, y - 2, x + bw + 2, y + 18, klaar ? 0x3868D88A : 0x22F7B6CB);
            Component regel = Component.literal(klaar ? "✔ " : "○ ").withStyle(klaar ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY)
                    .append(missies.get(i).tekst());
            // Leaves 60 px on the right for the reward text.
            GidsTekst.passend(g, regel, x + 2, y + 1, bw - 60, 1.0f, klaar ? 0xFF2A7A48 : DONKER, false);
            // De beloning rechts — elke missie dezelfde.
            GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.missies.loon", 40),
                    x + bw - 2, y + 3, 56, 0.75f, 0xFFD89A10, true);
            y += 22;
        }
        // Clamped so a passed deadline shows 0 h 0 min. For example, 5,430,000 ms gives 1 hour and
        // 30 minutes.
        long ms = Math.max(0, Klok.totMorgen());
        long uur = ms / 3_600_000L;
        long min = (ms % 3_600_000L) / 60_000L;
        y += 2;
        y += GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.missies.nieuw", uur, min),
                x, y, bw, 0.75f, LICHT, false) + 8;
        // Drawn inside the 8 px gap added above, as a line over the stars heading.
        g.fill(x, y - 4, x + bw, y - 3, 0x60F7B6CB);
        // Uitleg over de sterren.
        y += GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.sterren.kop").withStyle(ChatFormatting.BOLD),
                x, y, bw, 0.875f, ROZE, false) + 3;
        GidsTekst.alinea(g, Component.translatable("gui.guhs.safari.dex.sterren.uitleg"), x, y, bw, 0.75f, TEKST);
    }

    /** De Bewoners-weergave: gevonden bewoners met naam en soort, de rest als ???
     *  met hun zone. */
    private void tekenBewoners(GuiGraphicsExtractor g) {
        List<Bewoners.Bewoner> alle = Bewoners.get();
        CompoundTag vlaggen = stand().getCompoundOrEmpty("Vlaggen");
        int gevonden = (int) alle.stream().filter(bewoner -> vlaggen.getBooleanOr("bewoner:" + bewoner.id(), false)).count();
        int x = left + 12;
        int y = gy + 2;
        int bw = w - 24;
        y += GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.bewoners.kop", gevonden, alle.size())
                .withStyle(ChatFormatting.BOLD), x, y, bw, 1.0f, DONKER, false) + 4;
        // Twee kolommen — de rijhoogte rekt mee met de beschikbare ruimte.
        int kol = 2;
        // At least one row, so an empty list doesn't divide by zero on the next line.
        int rijen = Math.max(1, (alle.size() + kol - 1) / kol);
        int cw = (bw - 6) / kol;
        // The row height shares out the free space, kept between 14 and 24 px.
        int rij = Math.min(24, Math.max(14, (top + h - 30 - y) / rijen));
        for (int i = 0; i < alle.size(); i++) {
            Bewoners.Bewoner b = alle.get(i);
            int cx = x + (i % kol) * (cw + 6);
            int cy = y + (i / kol) * rij;
            boolean heeft = vlaggen.getBooleanOr("bewoner:" + b.id(), false);
            g.fill(cx, cy, cx + cw, cy + rij - 3, heeft ? 0x40F7B6CB : 0xFF2A1420);
            Component soort = Component.translatable("entity.guhs.safari." + b.soort());
            Component tekst = heeft
                    ? Component.literal("✿ " + b.naam() + " ").append(Component.literal("(").append(soort).append(")").withStyle(ChatFormatting.GRAY))
                    : Component.literal("??? ").append(Component.literal("(").append(Component.translatable("biome.guhs.safari_" + b.zone())).append(")"));
            GidsTekst.passend(g, tekst, cx + 4, cy + (rij - 3) / 2 - 3, cw - 8, 0.75f, heeft ? DONKER : 0xFF8A6A7A, false);
        }
        GidsTekst.alinea(g, Component.translatable("gui.guhs.safari.dex.bewoners.uitleg"), x, top + h - 22, bw, 0.625f, LICHT);
    }

    /** De Quests-weergave: elke quest met naam, of hij klaar is, en zijn stand. */
    private void tekenQuests(GuiGraphicsExtractor g) {
        List<QuestTracker.Quest> quests = QuestTracker.overzicht(stand());
        int x = left + 12;
        int y = gy + 2;
        int bw = w - 24;
        y += GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.quests.kop").withStyle(ChatFormatting.BOLD),
                x, y, bw, 1.0f, DONKER, false) + 4;
        for (QuestTracker.Quest q : quests) {
            g.fill(x - 2, y - 2, x + bw + 2, y + 26, q.klaar() ? 0x3868D88A : 0x22F7B6CB);
            // Titel vetgedrukt, dan de stand eronder.
            Component kop = Component.literal(q.klaar() ? "✔ " : "○ ").withStyle(q.klaar() ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY)
                    .append(q.naam().copy().withStyle(ChatFormatting.BOLD));
            GidsTekst.passend(g, kop, x + 2, y + 1, bw - 4, 0.875f, q.klaar() ? 0xFF2A7A48 : DONKER, false);
            GidsTekst.passend(g, q.stand(), x + 12, y + 13, bw - 16, 0.75f, TEKST, false);
            y += 32;
        }
        GidsTekst.alinea(g, Component.translatable("gui.guhs.safari.dex.quests.uitleg"), x, top + h - 22, bw, 0.625f, LICHT);
    }

    /** De Geheimpjes-weergave: de gevonden geheimpjes bij naam, de rest als ???. */
    private void tekenGeheimpjes(GuiGraphicsExtractor g) {
        // Gevonden = de sleutels in de geheimpjes-stand (vertaald als daar een tekst voor is).
        List<String> gevonden = new ArrayList<>(stand().getCompoundOrEmpty("Geheimpjes").keySet());
        int x = left + 12;
        int y = gy + 2;
        int bw = w - 24;
        y += GidsTekst.passend(g, Component.translatable("gui.guhs.safari.dex.geheimpjes.kop", gevonden.size(), GEHEIMPJES)
                .withStyle(ChatFormatting.BOLD), x, y, bw, 1.0f, DONKER, false) + 4;
        int kol = 2;
        int cw = (bw - 6) / kol;
        // Always eight slots in two columns, so the free height is split over four rows.
        int rij = Math.min(24, Math.max(16, (top + h - 30 - y) / (GEHEIMPJES / kol)));
        for (int i = 0; i < GEHEIMPJES; i++) {
            int cx = x + (i % kol) * (cw + 6);
            int cy = y + (i / kol) * rij;
            // Found secrets fill the first slots and the rest show ???. Only the first GEHEIMPJES
            // keys are drawn, while the heading shows the full count.
            boolean heeft = i < gevonden.size();
            g.fill(cx, cy, cx + cw, cy + rij - 3, heeft ? 0x40F7B6CB : 0xFF2A1420);
            Component naam;
            if (heeft) {
                String key = "gui.guhs.safari.geheimpje." + gevonden.get(i);
                // A key without a translation is shown as its raw name.
                naam = net.minecraft.client.resources.language.I18n.exists(key)
                        ? Component.translatable(key) : Component.literal(gevonden.get(i));
            } else {
                naam = Component.literal("???");
            }
            GidsTekst.passend(g, Component.literal(heeft ? "✿ " : "").append(naam),
                    cx + 4, cy + (rij - 3) / 2 - 3, cw - 8, 0.875f, heeft ? DONKER : 0xFF8A6A7A, false);
        }
        GidsTekst.alinea(g, Component.translatable("gui.guhs.safari.dex.geheimpjes.uitleg"), x, top + h - 22, bw, 0.625f, LICHT);
    }

    // --- invoer ---

    /** De tooltip als je over een vakje in het rooster hangt. */
    public List<Component> tip(double mouseX, double mouseY) {
        if (weergave != Weergave.DIEREN) return List.of();
        String s = onder(mouseX, mouseY);
        if (s == null) return List.of();
        int st = sterren(s);
        if (st == 0) return List.of(Component.literal("???"),
                Component.translatable("gui.guhs.safari.dex.nog_niet").withStyle(ChatFormatting.GRAY));
        var info = ParkData.get().soort(s);
        List<Component> uit = new ArrayList<>();
        uit.add(Component.translatable("entity.guhs.safari." + s).withStyle(ChatFormatting.BOLD));
        uit.add(Component.literal("★".repeat(st) + "☆".repeat(3 - st)).withStyle(ChatFormatting.GOLD));
        if (info != null && info.zone() != null && !info.zone().isEmpty())
            uit.add(hoofdstuk(info).copy().withStyle(ChatFormatting.GRAY));
        return uit;
    }

    /** De soort onder de cursor in het rooster, of {@code null} buiten een vakje. */
    @Nullable
    private String onder(double mouseX, double mouseY) {
        // gw is a whole number of cells, so the column index stays below kolommen(). The bottom
        // edge uses the visible rows rather than gh, so the strip below the last full row selects
        // nothing. Unlike hover, the 2 px gap inside a cell still counts as that cell.
        if (mouseX < gx || mouseY < gy || mouseX >= gx + gw
                || mouseY >= gy + rijenZichtbaar() * CEL) return null;
        int k = ((int) ((mouseY - gy) / CEL)) * kolommen() + (int) ((mouseX - gx) / CEL);
        int i = rijScroll * kolommen() + k;
        List<String> lijst = soorten();
        return i >= 0 && i < lijst.size() ? lijst.get(i) : null;
    }

    /** In het rooster: kies een dier (zijn pagina opent rechts). Op het beeld
     *  rechts: begin met slepen om het dier te draaien. */
    public boolean klik(double mouseX, double mouseY, int button, Runnable herbouw) {
        // Only the left button picks or drags.
        if (weergave != Weergave.DIEREN || button != 0) return false;
        String s = onder(mouseX, mouseY);
        if (s != null) {
            gekozen = s;
            net.minecraft.client.Minecraft.getInstance().getSoundManager()
                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.4f));
            herbouw.run();
            return true;
        }
        // Rechter pagina: sleep om te draaien.
        if (mouseX >= px1 && mouseX < px2 && mouseY >= gy && mouseY < gy + (h - 46) * 0.42f) {
            slepen = true;
            sleepX = mouseX;
            return true;
        }
        return false;
    }

    /** Draai het 3D-dier zolang er gesleept wordt. */
    public boolean sleep(double mouseX) {
        if (!slepen) return false;
        // Two units of rotation per pixel dragged. draai is static, so the angle is kept when the
        // gids is opened again.
        draai += (float) (mouseX - sleepX) * 2;
        sleepX = mouseX;
        return true;
    }

    /**
     * Ends the drag started in klik; until this is called, sleep keeps rotating.
     */
    public void los() {
        slepen = false;
    }

    /** Wiel over het rooster (of de scrollbalk) scrollt de dieren. */
    public boolean wiel(double mouseX, double mouseY, double dy) {
        if (weergave != Weergave.DIEREN) return false;
        // The extra 4 px take in the scrollbar just right of the grid.
        if (mouseX < gx || mouseX >= gx + gw + 4 || mouseY < gy || mouseY >= gy + gh || dy == 0) return false;
        // One row per wheel notch; a positive dy scrolls up.
        rijScroll = Math.max(0, Math.min(maxScroll(), rijScroll + (dy > 0 ? -1 : 1)));
        return true;
    }
}
