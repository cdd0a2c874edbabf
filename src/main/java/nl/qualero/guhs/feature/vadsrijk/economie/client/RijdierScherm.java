/*
 * Draws a paged list of ridable animal kinds and a detail view of the selected kind, all read from
 * the server-supplied `data` compound. `init` picks the starting row. Each `inhoud` call then
 * draws the list, the detail view and the buttons, and registers their click areas. Clicks only
 * change local state (`pagina`, `gekozen`, `kleurKeuze`, `paneel`) or send an action through
 * `doe`; owned status, prices and pity counters are never computed here. One preview entity per
 * kind is cached and reused by the rotating preview. When `paneel` is open, it takes over the
 * right column through the public `paneel*` forwarding methods.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.menu.Paginas;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.rijdier.client.AankleedPaneel;
import nl.qualero.guhs.feature.vadsrijk.tapijt.client.TapijtClient;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class RijdierScherm extends EcoScherm {

    private static final int RIJ = 20;
    /**
     * PER_PAGINA is the number of list rows per page. With a row height of 19 plus a 1-pixel gap,
     * the ninth row (n = 8) starts 160 pixels below lijstTop.
     */
    public static final int PER_PAGINA = 9, RIJ_PAGINA = 19;
    /**
     * -1 means the page has not been chosen yet. The first `inhoud` call derives it from
     * `gekozen`, so the list opens on the page holding the selected row.
     */
    private int pagina = -1;
    /**
     * One preview entity per kind, created lazily in `voorbeeld` and kept for the lifetime of the
     * screen.
     */
    private final Map<RijdierSoort, RijdierEntity> voorbeelden = new EnumMap<>(RijdierSoort.class);
    /**
     * Absolute index into the `rijdieren` list, not into the current page. It stays -1 only until
     * `init` runs.
     */
    private int gekozen = -1;
    /** Gepreviewde variant in de stal. Alleen puur visueel, raakt de eigen kleur niet aan. */
    private @Nullable RijdierSoort.PluimKleur kleurKeuze;
    /**
     * Holds the open/closed state of the dressing panel and its pending appearance changes. It is
     * cleared whenever another row is clicked.
     */
    private final AankleedPaneel paneel = new AankleedPaneel();
    /**
     * Colour shared by the pity text in `pechRegels` and the hidden-colour header in
     * `verborgenPech`.
     */
    private static final int PECH_PAARS = 0xFF7A4AB0;

    /**
     * The same `stal` flag that picks the title also switches on the buy buttons, the whistle
     * button and the joke text in `inhoud`. The 410 and 256 are passed to EcoScherm as they stand.
     */
    public RijdierScherm(CompoundTag data, List<ItemStack> items) {
        super("stal", Component.translatable(data.getBooleanOr("stal", false)
            ? "vadsrijk.economie.stal.titel" : "vadsrijk.economie.rijdieren.titel"),
            data, items, 410, 256);
    }

    /** Vanuit de stal geen collectietab. */
    @Override protected String collectieTab() {
        // Outside the stable the tab is named `rijdieren`.
        return data.getBooleanOr("stal", false) ? null : "rijdieren";
    }

    /**
     * Read fresh on each call, so a data update shows at once. A missing key yields an empty list,
     * which makes every loop over it run zero times.
     */
    private ListTag lijst() { return data.getListOrEmpty("rijdieren"); }

    private CompoundTag rij(int i) { return lijst().getCompoundOrEmpty(i); }

    @Override
    protected void init() {
        // Runs the base setup first. The selection is chosen only while `gekozen` is still
        // negative, so a later re-init (for example on resize) keeps the player's current row.
        super.init();
        if (gekozen < 0) {
            gekozen = 0;
            // The last row flagged `actief` wins; with none flagged, row 0 stays selected.
            // Example: rows 0–4 with only row 3 active give `gekozen` = 3.
            for (int i = 0; i < lijst().size(); i++) {
                if (rij(i).getBooleanOr("actief", false)) gekozen = i;
            }
        }
    }

    private @Nullable RijdierEntity voorbeeld(RijdierSoort s) {
        var mc = Minecraft.getInstance();
        // Without a loaded level no entity can be created, and the caller then skips the preview.
        if (mc.level == null) return null;
        // `computeIfAbsent` does not store a null result, so a failed `create` is simply tried
        // again on the next frame.
        return voorbeelden.computeIfAbsent(s, x -> {
            RijdierEntity e = EcoSpul.type(x).create(mc.level, EntitySpawnReason.LOAD);
            if (e != null) e.voorbeeld = true;
            return e;
        });
    }

    /** Welke variant je in de stal bekijkt. Zonder kleurKeuze is dat gewoon de jouwe. */
    private RijdierSoort.PluimKleur toonKleur(CompoundTag t) {
        // A colour picked in the swatches overrides the stored colour; a missing `kleur` falls
        // back to `roze`.
        return kleurKeuze != null ? kleurKeuze
            : RijdierSoort.PluimKleur.van(t.getStringOr("kleur", "roze"));
    }

    private static boolean heeftKleur(CompoundTag t, RijdierSoort.PluimKleur k) {
        // Linear scan over `kleuren`: the first entry whose id matches decides. A colour absent
        // from the list counts as not owned.
        ListTag kl = t.getListOrEmpty("kleuren");
        for (int i = 0; i < kl.size(); i++) {
            CompoundTag c = kl.getCompoundOrEmpty(i);
            if (c.getStringOr("id", "").equals(k.id())) return c.getBooleanOr("heeft", false);
        }
        return false;
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        ListTag l = lijst();
        int rh = 19;
        int lijstTop = top + 38;
        // Clamping on every frame keeps `pagina` valid if the list shrinks between data updates.
        int paginas = Paginas.aantal(l.size(), PER_PAGINA);
        if (pagina < 0) pagina = Paginas.van(gekozen, PER_PAGINA);
        pagina = Paginas.klem(pagina, l.size(), PER_PAGINA);
        int kx = left + 8, ky = top + 21, kw = 122;
        Component vorige = Component.literal("<");
        Component volgende = Component.literal(">");
        // The arrows are disabled at either end. Their lambdas only step `pagina`, and the clamp
        // on the next frame keeps it in range.
        knop(g, mx, my, kx, ky, 16, 14, vorige, pagina > 0, () -> pagina--);
        knop(g, mx, my, kx + kw - 16, ky, 16, 14, volgende, pagina < paginas - 1, () -> pagina++);
        // Shown one-based, so page index 0 reads as page 1.
        g.centeredText(font, Component.translatable("vadsrijk.menu.pagina", pagina + 1, paginas),
            kx + kw / 2, ky + 3, 0xFF4A1E46);
        int i = Paginas.eerste(pagina, PER_PAGINA);
        int eind = Paginas.eind(pagina, l.size(), PER_PAGINA);
        int n = 0;
        // `i` walks the absolute indices of this page while `n` counts slots on screen. Example:
        // for n = 3 the row is drawn at lijstTop + 60.
        for (; i < eind; i++, n++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            RijdierSoort s = RijdierSoort.van(t.getStringOr("soort", ""));
            // An unknown kind is skipped, but the loop update still increments `n`, so its slot
            // stays empty instead of the next rows moving up.
            if (s == null) continue;
            boolean heeft = t.getBooleanOr("heeft", false);
            boolean sel = i == gekozen;
            int x = left + 8, y = lijstTop + n * (rh + 1), bw = 122;
            boolean hover = binnen(mx, my, x, y, bw, rh);
            // Outer fill as the border (selected, hovered or normal), then an inset fill that is
            // grey for kinds the player does not own.
            g.fill(x, y, x + bw, y + rh, sel ? 0xFFFF5FAF : hover ? 0xFFFFB8DC : 0xFFF0B8D8);
            g.fill(x + 1, y + 1, x + bw - 1, y + rh - 1,
                heeft ? (sel ? 0xFFFFE0F0 : 0xFFFFF4FA) : 0xFFE6DCE4);
            // Icoon in de kleur die je draagt
            var icoon = EcoSpul.icoon(s, s.kleuren()
                ? RijdierSoort.PluimKleur.van(t.getStringOr("kleur", "roze")) : RijdierSoort.PluimKleur.ROZE);
            // Centres the 16-pixel item icon vertically in the row: with rh = 19 the offset is 1.
            g.item(icoon, x + 4, y + (rh - 16) / 2);
            // Unowned kinds get a translucent cover and a question mark over the icon.
            if (!heeft) {
                g.fill(x + 3, y + 1, x + 21, y + rh - 1, 0xB0E6DCE4);
                g.text(font, "?", x + 10, y + rh / 2 - 4, 0xFF8A5A84, false);
            }
            boolean tweeRegels = rh >= 20;
            g.text(font, Component.translatable(s.naamKey()).withStyle(ChatFormatting.BOLD),
                x + 26, tweeRegels ? y + 1 : y + (rh - 8) / 2,
                heeft ? 0xFF4A1E46 : 0xFF8A5A84, false);
            if (tweeRegels) {
                Component sub = heeft
                    ? Component.translatable("vadsrijk.economie.stal.level", t.getIntOr("level", 1), 10)
                    : Component.translatable("vadsrijk.economie.rijdieren.nog_niet");
                g.text(font, sub, x + 26, y + rh - 9,
                    heeft ? 0xFFB07800 : 0xFF8A5A84, false);
            }
            // A star marks the row the server flags as active.
            if (t.getBooleanOr("actief", false)) {
                g.text(font, "★", x + bw - 12, tweeRegels ? y + 2 : y + (rh - 8) / 2, 0xFFFF5FAF, false);
            }
            // A copy of `i` is needed because the lambda must capture an effectively final value.
            int idx = i;
            // The click area is registered during drawing, at the same place and size as the drawn
            // row.
            klikvlak(x, y, bw, rh, () -> {
                gekozen = idx;
                // Elke nieuwe soort start weer bij de kleur die je werkelijk draagt
                kleurKeuze = null;
                paneel.wis();
            });
        }
        // Guards an empty list (where `gekozen` is 0) and a selection left behind after the list
        // shrank.
        if (gekozen < 0 || gekozen >= l.size()) return;
        CompoundTag t = rij(gekozen);
        RijdierSoort s = RijdierSoort.van(t.getStringOr("soort", ""));
        if (s == null) return;
        boolean heeft = t.getBooleanOr("heeft", false);
        // The colour being viewed, which may be one the player does not own.
        var kleur = toonKleur(t);
        // Eigen: je hebt de soort, en bij soorten met kleuren ook deze kleur.
        boolean eigen = heeft && (!s.kleuren() || heeftKleur(t, kleur));

        boolean stal = data.getBooleanOr("stal", false);
        // Preview box of 130 by 118. The bottom 22 pixels get a separate fill, drawn by the next
        // fills.
        int px = left + 136, py = top + 24, pw = 130, ph = 118;
        g.fill(px, py, px + pw, py + ph, 0xFFF0B8D8);
        g.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, eigen ? 0xFFFFF8FC : 0xFFEDE6EE);
        g.fill(px + 1, py + ph - 22, px + pw - 1, py + ph - 1, eigen ? 0xFFFFE6F3 : 0xFFE2DAE4);

        // The cached entity is shared by every frame of this kind, so its silhouette, colour and
        // appearance are set again each time before drawing.
        RijdierEntity e = voorbeeld(s);
        if (e != null) {
            e.silhouet = !eigen;
            e.zetKleur(kleur);
            // `pasAan` applies the panel's pending changes to the stored look, so choices in the
            // dressing panel show at once.
            e.zetUiterlijk(paneel.pasAan(s, t)); // live voorbeeld
            teken(g, e, px + 1, py + 1, px + pw - 1, py + ph - 1);
        }
        // Not owned: the preview is drawn as a silhouette with a question mark above it.
        if (!eigen) g.centeredText(font, Component.literal("?").withStyle(ChatFormatting.BOLD),
            px + pw / 2, py + 8, 0xFF8A5A84);

        // Jouw kleuren: welke heb je al, welke niet. Bron staat in de tip.
        int sy = py + ph + 6;
        // Swatches sit under the preview, 14 pixels apart, wrapping before a 12-pixel square would
        // cross the preview's right edge.
        if (s.kleuren()) {
            int sx = px;
            for (var k : RijdierSoort.PluimKleur.values()) {
                boolean hk = heeftKleur(t, k);
                // Hidden colours only show up once owned.
                if (k.verborgen() && !hk) continue; // verborgen tot je hem hebt
                boolean sel = k == kleur;
                g.fill(sx, sy, sx + 12, sy + 12, sel ? 0xFFFF2F8F : 0xFFB890AC);
                // Unowned colours keep their RGB but get their alpha replaced by 0x50, so they
                // look faded.
                g.fill(sx + 1, sy + 1, sx + 11, sy + 11, hk ? k.kleur : (k.kleur & 0x00FFFFFF) | 0x50000000);
                if (!hk) g.text(font, "?", sx + 3, sy + 2, 0xFF6A4A64, false);
                tip(mx, my, sx, sy, 12, 12, List.of(
                    Component.translatable(k.naamKey()).withStyle(ChatFormatting.BOLD),
                    Component.translatable(hk ? "vadsrijk.economie.rijdieren.van_jou"
                        : "vadsrijk.economie.pluimkleur.bron." + k.id()).withStyle(ChatFormatting.GRAY)));
                // Ook als je die kleur niet hebt, klik erop, zodat je ziet wat je nog mist
                klikvlak(sx, sy, 12, 12, () -> kleurKeuze = k);
                sx += 14;
                // Example with pw = 130: squares start at offsets 0, 14, …, 112. The next would
                // start at 126, and 126 + 12 > 130, so there are nine per row.
                if (sx + 12 > px + pw) { sx = px; sy += 14; }
            }
        }
        // In de stal staat bij de voorbeelden een klein grapje
        int gy = sy + 18;
        // The joke text is split at pw / 0.75 (about 173 pixels) because it is drawn at 0.75
        // scale, so each line fills about pw on screen.
        if (stal && s.kleuren()) {
            for (FormattedCharSequence line : font.split(
                    Component.translatable("vadsrijk.economie.stal.grapje").withStyle(ChatFormatting.ITALIC), (int) (pw / 0.75f))) {
                // Push and pop keep the translate and scale from leaking into later drawing.
                g.pose().pushMatrix();
                g.pose().translate(px, gy);
                g.pose().scale(0.75f, 0.75f);
                g.text(font, line, 0, 0, 0xFF8A5A84, false);
                g.pose().popMatrix();
                // 7 pixels of advance per line, roughly a 9-pixel line at 0.75 scale.
                gy += 7;
            }
            gy += 3;
        }
        // Pech op verborgen kleuren onder de stalen
        if (s.kleuren()) verborgenPech(g, mx, my, t, px, gy, pw);

        // Rechter helft: info of aankleden
        int ix = px + pw + 8;
        // The right column runs from 8 pixels past the preview to 8 pixels before the right edge.
        // For a w of 410 that gives iw = 410 − 8 − 274 = 128.
        int iw = left + w - 8 - ix;
        int iy = py;
        // Geen aankleedtab zonder dier of zonder varianten
        if (heeft && Uiterlijk.heeftVarianten(s)) {
            // The info tab gets what is left after the dressing tab's label plus 8 pixels of
            // padding, but never less than 26 pixels.
            int hw = Math.max(26, iw - 2 - font.width(Component.translatable("vadsrijk.rijdier.tab.aankleden")) - 8);
            boolean ak = paneel.open;
            knop(g, mx, my, ix, iy - 2, hw, 12, Component.translatable("vadsrijk.rijdier.tab.info"),
                ak, () -> paneel.open = false);
            knop(g, mx, my, ix + hw + 2, iy - 2, iw - hw - 2, 12, Component.translatable("vadsrijk.rijdier.tab.aankleden"),
                !ak, () -> paneel.open = true);
            iy += 13;
            if (ak) {
                // With the panel open it fills the right column down to top + h − 16. The early
                // return skips the info, pity, trade and choose/buy buttons.
                paneel.teken(this, g, mx, my, s, t, data, ix, iy, iw, top + h - 16);
                return;
            }
        } else {
            // Closed here so the panel does not reopen by itself when the player comes back to a
            // kind that has variants.
            paneel.open = false;
        }
        Component naam = Component.translatable(s.naamKey());
        if (s.kleuren()) naam = Component.translatable("vadsrijk.economie.rijdieren.naam_kleur",
            naam, Component.translatable(kleur.naamKey()));
        // The name is wrapped to the column, with 10 pixels per line.
        for (FormattedCharSequence line : font.split(naam.copy().withStyle(ChatFormatting.BOLD), iw)) {
            g.text(font, line, ix, iy, eigen ? 0xFF4A1E46 : 0xFF8A5A84, false);
            iy += 10;
        }
        iy += 2;
        for (FormattedCharSequence line : font.split(
                Component.translatable("vadsrijk.economie.rijdier.eigen." + s.id()), iw)) {
            g.text(font, line, ix, iy, 0xFF8A5A84, false);
            iy += 9;
        }
        iy += 4;
        // `level` defaults to 1 and is shown out of 10.
        int level = t.getIntOr("level", 1);
        if (heeft) {
            g.text(font, Component.translatable("vadsrijk.economie.stal.level", level, 10), ix, iy, 0xFFB07800, false);
            iy += 11;
            long xp = t.getLongOr("xp", 0), nodig = t.getLongOr("nodig", 0);
            g.fill(ix, iy, ix + iw, iy + 5, 0xFFE8C8DC);
            // A positive `nodig` fills the bar by xp / nodig, capped at 1; for example, xp 30 of
            // 120 fills 32 of 128 pixels. A `nodig` of 0 is treated as max level and fills the bar
            // completely.
            if (nodig > 0) {
                g.fill(ix, iy, ix + (int) (iw * Math.min(1.0, (double) xp / nodig)), iy + 5, 0xFFFF5FAF);
                iy += 7;
                g.text(font, xp + " / " + nodig + " xp", ix, iy, 0xFF8A5A84, false);
            } else {
                g.fill(ix, iy, ix + iw, iy + 5, 0xFFFFC040);
                iy += 7;
                g.text(font, Component.translatable("vadsrijk.economie.stal.max"), ix, iy, 0xFFB07800, false);
            }
            iy += 12;
        }
        double sn = t.getDoubleOr("snelheid", 0), sp = t.getDoubleOr("sprong", 0);
        // Speed label and bar are both derived from `snelheid`: 0.2 shows as round(0.2 / 0.1 ×
        // 100) = 200 and fills 0.2 / 0.45 ≈ 44% of the bar.
        balkje(g, ix, iy, iw, Component.translatable("vadsrijk.economie.stal.snelheid",
            Math.round(sn / 0.1 * 100)), sn / 0.45);
        iy += 16;
        // Melding als het dier getraind is
        if (t.getBooleanOr("getraind", false)) {
            g.text(font, Component.translatable("vadsrijk.rijdier.pluimtraining.scherm"),
                ix, iy - 3, 0xFFB07800, false);
            iy += 9;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the client's language.
        balkje(g, ix, iy, iw, Component.translatable("vadsrijk.economie.stal.sprong",
            String.format(Locale.ROOT, "%.1f", RijdierSoort.springHoogte(sp))), sp / 1.05);
        iy += 18;
        // Returns the y below its own lines, so the lines after it move down with it.
        iy = TapijtClient.statRegels(g, font, s, ix, iy, iw);

        // Rechts onderaan: status en aanschaf.
        int stop = top + h - 40;
        if (!eigen) {
            // Colour kinds explain where this colour comes from; other kinds explain the kind
            // itself.
            String bron = s.kleuren() ? "vadsrijk.economie.pluimkleur.bron." + kleur.id()
                : "vadsrijk.economie.stal.nog_niet." + s.id();
            for (FormattedCharSequence line : font.split(Component.translatable(bron), iw)) {
                g.text(font, line, ix, iy, 0xFF9A3A7A, false);
                iy += 9;
            }
            // Progress towards the source comes per colour from `kleurBron` or per kind from
            // `soortBron`; a `nodig` of 0 hides the progress line.
            CompoundTag sb = s.kleuren() ? t.getCompoundOrEmpty("kleurBron").getCompoundOrEmpty(kleur.id())
                : t.getCompoundOrEmpty("soortBron");
            if (sb.getIntOr("nodig", 0) > 0) {
                g.text(font, Component.translatable("vadsrijk.rijdier.voortgang",
                    sb.getIntOr("heb", 0), sb.getIntOr("nodig", 0)), ix, iy, 0xFFB07800, false);
                iy += 10;
            }
            // The feather trade is only offered when the source is `veren`, and for colour kinds
            // only once the kind itself is owned.
            if (sb.getStringOr("bron", "").equals("veren") && (heeft || !s.kleuren())) {
                long kosten = sb.getLongOr("waarde", 0);
                int veren = data.getIntOr("veren", 0);
                stop = top + h - 62;
                g.text(font, Component.translatable("vadsrijk.rijdier.veren", veren),
                    ix, top + h - 58, 0xFFB07800, false);
                knop(g, mx, my, ix, top + h - 48, iw, 14,
                    Component.translatable("vadsrijk.rijdier.ruil_knop", kosten), veren >= kosten, () -> {
                        CompoundTag a = new CompoundTag();
                        a.putString("soort", s.id());
                        a.putString("as", s.kleuren() ? "pluimkleur" : "soort");
                        a.putString("id", kleur.id());
                        doe("ruil", a);
                    });
            }
        }
        // Pech per bron voor deze soort en kleur
        pechRegels(g, mx, my, t, kleur, ix, iy + 2, iw, stop);

        // Onderaan rechts: één grote knop
        int by = top + h - 34;
        // Owned: either a label that this is already the active choice, or a button to choose it.
        if (eigen) {
            // For colour kinds, being active also needs the viewed colour to match the stored
            // `kleur`, so another owned colour of the active kind still gets a choose button.
            boolean isActief = t.getBooleanOr("actief", false)
                && (!s.kleuren() || kleur.id().equals(t.getStringOr("kleur", "")));
            if (isActief) {
                // Geen knop als het al je gekozene is
                g.centeredText(font, Component.translatable("vadsrijk.economie.stal.gekozen_label")
                        .withStyle(ChatFormatting.BOLD), ix + iw / 2, by + 5, 0xFF2E9E5A);
            } else {
                knop(g, mx, my, ix, by, iw, 18, Component.translatable("vadsrijk.economie.rijdieren.kies"),
                    true, () -> {
                        CompoundTag a = new CompoundTag();
                        a.putString("soort", s.id());
                        a.putString("kleur", kleur.id());
                        doe("kies", a);
                    });
            }
        } else if (stal) {
            // Colour kinds take the price from the colour constant, other kinds from the data. A
            // price of 0 or less shows no buy button.
            long prijs = s.kleuren() ? kleur.prijs : t.getLongOr("prijs", 0);
            if (prijs > 0) {
                // Enabled only when the `munten` in the data cover the price.
                boolean kan = data.getLongOr("munten", 0) >= prijs;
                knop(g, mx, my, ix, by, iw, 18, Component.translatable("vadsrijk.economie.stal.koop",
                    Spelers.munten(prijs)), kan, () -> {
                        CompoundTag a = new CompoundTag();
                        a.putString("soort", s.id());
                        a.putString("kleur", kleur.id());
                        doe("koop", a);
                    });
            }
        }
        if (stal) {
            boolean fluitje = data.getBooleanOr("fluitje", false);
            // The whistle button is disabled once `fluitje` is set.
            knop(g, mx, my, left + 8, by, 122, 18, Component.translatable("vadsrijk.economie.stal.koop_fluitje",
                25L), !fluitje, () -> doe("fluitje"));
        } else {
            // Outside the stable, the riding key's current binding is put into the explanation
            // text.
            String toets = RijdierClient.RIJDEN.getTranslatedKeyMessage().getString();
            for (FormattedCharSequence line : font.split(
                    Component.translatable("vadsrijk.economie.rijdieren.uitleg", toets), 124)) {
                g.text(font, line, left + 8, by, 0xFF8A5A84, false);
                by += 9;
            }
        }
    }

    /** De kans per bron, of dat de volgende zeker is. */
    static Component kansTekst(CompoundTag c) {
        // `per` defaults to `kill`; the same component fills two slots of the sure-drop text.
        Component per = Component.translatable("vadsrijk.vint.pech.per." + c.getStringOr("per", "kill"));
        // Remaining tries until the drop is guaranteed, never below 0. Example: pity 15 and pech
        // 12 give 3; pech 15 or more gives 0 and the "sure" text.
        int nog = Math.max(0, c.getIntOr("pity", 15) - c.getIntOr("pech", 0));
        return nog == 0
            ? Component.translatable("vadsrijk.vint.pech.zeker", c.getIntOr("kans", 10), per, per)
            : Component.translatable("vadsrijk.vint.pech.kans", c.getIntOr("kans", 10), per, nog);
    }

    /** Waar het vandaan moet komen. */
    static Component waarTekst(CompoundTag c) {
        String arg = c.getStringOr("waarArg", "");
        // With a non-empty `waarArg` it is translated and passed as the argument of the `waar`
        // key.
        Component waar = arg.isEmpty()
            ? Component.translatable(c.getStringOr("waar", ""))
            : Component.translatable(c.getStringOr("waar", ""), Component.translatable(arg));
        return Component.translatable("vadsrijk.vint.pech.valt_bij", waar);
    }

    /** Pech per bron voor deze kleur, tot aan stop. Geeft de y onder de laatste regel terug. */
    private int pechRegels(GuiGraphicsExtractor g, int mx, int my, CompoundTag t,
            RijdierSoort.PluimKleur kleur, int x, int y, int bw, int stop) {
        // Entries with an empty `kleur` apply to every colour; all others only to the colour being
        // viewed.
        ListTag l = t.getListOrEmpty("pech");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            String k = c.getStringOr("kleur", "");
            boolean kb = k.isEmpty() || k.equals(kleur.id());
            if (!kb) continue;
            // An entry needs at least 20 pixels above `stop`. Once that is missing, the rest are
            // dropped and the current y is returned.
            if (y + 20 > stop) return y;
            // An entry with `mag` false shows a single message with its chance instead of the bar.
            if (!c.getBooleanOr("mag", true)) {
                for (var line : font.split(Component.translatable("vadsrijk.vint.pech.mag_niet",
                        c.getIntOr("kans", 10)), bw)) {
                    if (y + 9 > stop) break;
                    g.text(font, line, x, y, 0xFF8A5A84, false);
                    y += 9;
                }
                y += 2;
                continue;
            }
            // Kans, dan de pechbalk, daarna pas waar het vandaan moet komen
            for (var line : font.split(kansTekst(c), bw)) {
                if (y + 9 > stop) break;
                g.text(font, line, x, y, PECH_PAARS, false);
                y += 9;
            }
            int pech = c.getIntOr("pech", 0);
            // Clamped to at least 1 so the width division below cannot divide by zero.
            int pity = Math.max(1, c.getIntOr("pity", 15));
            g.fill(x, y + 1, x + bw, y + 5, 0xFFE8C8DC);
            // It multiplies before dividing, so integer rounding stays small: bw 128 with pech 6
            // of 15 fills 768 / 15 = 51 pixels. The bar is full once pech reaches pity.
            g.fill(x, y + 1, x + bw * Math.min(pech, pity) / pity, y + 5,
                pech >= pity ? 0xFFFFC040 : 0xFFB070E0);
            // Hovering the 6-pixel bar band shows the raw pech/pity counts and a general
            // explanation.
            tip(mx, my, x, y, bw, 6, List.of(
                Component.translatable("vadsrijk.vint.pech.balk", pech, pity)
                    .withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("vadsrijk.dungeon.pech.uitleg").withStyle(ChatFormatting.GRAY)));
            y += 8;
            for (var line : font.split(waarTekst(c), bw)) {
                if (y + 9 > stop) break;
                g.text(font, line, x, y, 0xFF8A5A84, false);
                y += 9;
            }
            y += 3;
        }
        return y;
    }

    /** Verborgen kleuren waar al pech op loopt, klein en met hun kans. */
    private void verborgenPech(GuiGraphicsExtractor g, int mx, int my, CompoundTag t, int x, int y, int bw) {
        // Only hidden colours with a positive `pech` are listed, each as one small line under the
        // swatches and the joke.
        ListTag l = t.getListOrEmpty("pech");
        boolean kop = false;
        // Lines stop 10 pixels above the bottom. Entries past that use `continue`, but since y no
        // longer grows, all later ones are skipped as well.
        int stop = top + h - 10;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            String id = c.getStringOr("kleur", "");
            var k = id.isEmpty() ? null : RijdierSoort.PluimKleur.vanOfNull(id);
            // Alleen kleuren waar je pech op hebt lopen, en niet onder het scherm uit
            if (k == null || !k.verborgen() || c.getIntOr("pech", 0) <= 0 || y + 8 > stop) continue;
            // The header is drawn only once, and only if at least one entry qualifies.
            if (!kop) {
                klein(g, Component.translatable("vadsrijk.vint.pech.verborgen")
                    .withStyle(ChatFormatting.BOLD), x, y, PECH_PAARS);
                y += 8;
                kop = true;
            }
            // Same remaining-count rule as `kansTekst`; at 0 the short "sure" text is shown in the
            // level colour.
            int nog = Math.max(0, c.getIntOr("pity", 15) - c.getIntOr("pech", 0));
            Component naam = Component.translatable(k.naamKey());
            Component r = nog == 0
                ? Component.translatable("vadsrijk.vint.pech.kort.zeker", naam)
                : Component.translatable("vadsrijk.vint.pech.kort", naam,
                    c.getIntOr("pech", 0), c.getIntOr("pity", 15), nog);
            // A 5-pixel square in the colour itself sits in front of the text.
            g.fill(x, y + 1, x + 5, y + 6, k.kleur);
            klein(g, r, x + 7, y, nog == 0 ? 0xFFB07800 : 0xFF8A5A84);
            tip(mx, my, x, y, bw, 7, List.of(
                Component.translatable(k.naamKey()).withStyle(ChatFormatting.BOLD),
                kansTekst(c).copy().withStyle(ChatFormatting.LIGHT_PURPLE),
                waarTekst(c).copy().withStyle(ChatFormatting.GRAY)));
            y += 8;
        }
    }

    /** Tekst op drie kwart grootte, puur voor wat extra regels ruimte. */
    private void klein(GuiGraphicsExtractor g, Component c, int x, int y, int kleur) {
        // Push and pop keep the 0.75 scale limited to this one text.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, c, 0, 0, kleur, false);
        g.pose().popMatrix();
    }

    /** Doorgeefluiken voor het aankleedpaneel. */
    public void paneelKnop(GuiGraphicsExtractor g, int mx, int my, int x, int y, int bw, int bh,
            Component label, boolean actief, Runnable actie) {
        knop(g, mx, my, x, y, bw, bh, label, actief, actie);
    }

    public void paneelKlik(int x, int y, int bw, int bh, Runnable actie) {
        klikvlak(x, y, bw, bh, actie);
    }

    public void paneelTip(int mx, int my, int x, int y, int bw, int bh, List<Component> tekst) {
        tip(mx, my, x, y, bw, bh, tekst);
    }

    public void paneelDoe(String actie, CompoundTag a) { doe(actie, a); }

    /**
     * Gives the dressing panel the screen's font, so its text measurements match.
     */
    public Font paneelFont() { return font; }

    private void balkje(GuiGraphicsExtractor g, int x, int y, int bw, Component label, double frac) {
        g.text(font, label, x, y, 0xFF4A1E46, false);
        g.fill(x, y + 10, x + bw, y + 13, 0xFFE8C8DC);
        // The fraction is clamped to 0.05–1.0, so a stat of 0 still shows a sliver and values
        // above the reference never overflow the bar.
        g.fill(x, y + 10, x + (int) (bw * Mth.clamp(frac, 0.05, 1.0)), y + 13, 0xFFFF7FC0);
    }

    /**
     * Tekent het voorbeelddier draaiend in het vlak, binnen de randen geknipt.
     */
    private void teken(GuiGraphicsExtractor g, RijdierEntity e, int x1, int y1, int x2, int y2) {
        var mc = Minecraft.getInstance();
        // The scissor clips the model to the preview box, and is disabled again at the end.
        g.enableScissor(x1, y1, x2, y2);
        float hoog = Math.max(1.2f, e.getBbHeight() * 1.2f);
        float breed = e.soort() == RijdierSoort.VOORLEESBOEK ? 3.3f : 2.0f;
        // The scale fits the model to 62% of the box height or 72% of its width, whichever is
        // tighter. Example: a 116-pixel-high box and a 1.5 bounding box give hoog 1.8 and about 40
        // from the height, against 46 from a 128-pixel width.
        float schaal = Math.min((y2 - y1) * 0.62f / hoog, (x2 - x1) * 0.72f / breed);
        // Draaiend op de tafel, één rondje per twaalf seconden.
        float yaw = (System.currentTimeMillis() % 12000) / 12000.0f * 360.0f;
        // Rotates the model half a turn around Z, then combines it with the slight downward camera
        // tilt.
        var pose = new Quaternionf().rotateZ((float) Math.PI);
        var camera = new Quaternionf().rotateX(0.2443461f); // ~14° van boven
        pose.mul(camera);
        // Body, head and yaw all get the same angle, and each previous value is set equal to it,
        // so interpolation cannot blend in an older angle.
        e.yBodyRot = 180 + yaw;
        e.yBodyRotO = e.yBodyRot;
        e.setYRot(180 + yaw);
        e.yRotO = e.getYRot();
        e.setXRot(0);
        e.yHeadRot = e.getYRot();
        e.yHeadRotO = e.getYRot();
        // Extracted at partial tick 1.0 after the rotations are set, so the render state holds
        // this frame's angle.
        EntityRenderState state = mc.getEntityRenderDispatcher().extractEntity(e, 1.0f);
        // Geen schaduw en geen omlijning in het menu
        state.shadowPieces.clear();
        state.outlineColor = 0;
        float ms = menuSchaal;
        // The offset of 4f / schaal shifts the model by a fixed amount of screen pixels at any
        // scale. The box corners are multiplied by `menuSchaal` before being handed over.
        g.entity(state, schaal * ms,
            new Vector3f(0, hoog * 0.5f + 4f / schaal, 0), pose, camera,
            Math.round(x1 * ms), Math.round(y1 * ms), Math.round(x2 * ms), Math.round(y2 * ms));
        g.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Alleen boven de lijst bladeren
        if (sy == 0.0 || !binnen((int) mx, (int) my, left, top, 136, h)) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        int oud = pagina;
        // Net als de pijltjes: omlaag is volgende pagina
        pagina = Paginas.klem(pagina + (sy < 0 ? 1 : -1), lijst().size(), PER_PAGINA);
        // The click sound plays only when the page actually changed, so scrolling past an end
        // stays silent.
        if (pagina != oud) geluid(SoundEvents.UI_BUTTON_CLICK, 1.2f);
        return true;
    }
}
