/*
 * Builds the side panels of an overview screen for one chosen building, one clearable patch
 * (plukje) or one buyable plot (kavel). Each panel method draws a background, lays out lines,
 * bars, chips and buttons from top to bottom, and returns its bottom y so more panels can be
 * stacked below it. All layout goes through the nested Regels helper, which carries a running y
 * and skips drawing anything outside a vertical band. Only the building panel scrolls: it clips
 * with a scissor, clamps scroll against the content height stored by the previous draw, and stores
 * the new height at the end. Buttons send ErfenisPayloads.Actie messages through
 * ErfenisClient.stuur or open windows on the OverzichtScherm.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.ErfenisPayloads;
import nl.qualero.guhs.feature.erfenis.Gebouw;
import nl.qualero.guhs.feature.erfenis.GebouwType;
import nl.qualero.guhs.feature.erfenis.Goed;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.erfenis.Prijzen;
import nl.qualero.guhs.feature.erfenis.Productie;
import nl.qualero.guhs.feature.erfenis.Recept;

/**
 * Het zijpaneel met wat er over een gekozen gebouw, plukje of kavel te weten is, en de knoppen
 * die erbij horen.
 *
 * <p>Het gebouwpaneel is scrollbaar met het wieltje; wat buiten beeld valt wordt uitgeknipt, en
 * regels en knoppen tekenen alleen waar ze zichtbaar zijn.
 */
final class GebouwPaneel {
    /** De breedte van zo'n zijpaneel. */
    static final int B = 168;
    /** Vulkleuren van de vijf verfpaletten. */
    static final int[] PALET = {0xFFC79A5B, 0xFFD8735F, 0xFFEFE2C8, 0xFFE8B830, 0xFFB5DDF5};
    /** Randkleuren van de vijf verfpaletten. */
    static final int[] PALET_RAND = {0xFF7A5A30, 0xFF9A3F35, 0xFF6B4A35, 0xFF9A7410, 0xFFC08AD8};

    /** Hoe ver je dit paneel hebt weggescrold. */
    int scroll;
    /** Of de verfkeuze open staat. */
    boolean verven;

    /** Hoe hoog de inhoud was, al bekend uit de vorige tekenbeurt: zo weet het scrollen z'n grens. */
    private int inhoud;
    /**
     * Starts at Integer.MIN_VALUE so the first reset call with any other key counts as a change.
     */
    private int vorigeKeuze = Integer.MIN_VALUE;

    /** Een ander gebouw gekozen: begin weer bovenin, en sluit de verfkeuze. */
    void reset(int keuze) {
        // Only a changed key clears scroll and the paint row, so calling this every frame with the
        // same key keeps the user's scroll position.
        if (keuze != vorigeKeuze) {
            scroll = 0;
            verven = false;
            vorigeKeuze = keuze;
        }
    }

    /** Wieltje over het paneel: scrollen, nooit voorbij de bovenkant. */
    void scrol(double stappen) {
        // Each wheel step moves 18 pixels, and positive steps scroll toward the top. From scroll
        // 30, one step gives 12 and two steps give max(0, -6) = 0. Only the top is clamped here;
        // the bottom limit is applied in gebouw on the next draw.
        scroll = (int) Math.max(0, scroll - stappen * 18);
    }

    /**
     * Een gebouwpaneel. Geeft de onderkant terug, zodat er onder meer panelen nog kan schuiven.
     *
     * @param maxH de hoogte die er nog vrij is; past niet alles, dan scrolt de inhoud.
     */
    int gebouw(Ui ui, OverzichtScherm s, Base b, Gebouw geb, long nu, int x0, int y0, int maxH, boolean eigen) {
        int x1 = x0 + B;
        // Content height plus 10 pixels of padding, capped at maxH. inhoud comes from the previous
        // frame, so on the very first draw it is 0 and the panel is only 10 pixels high.
        int hoogte = Math.min(maxH, inhoud + 10);
        Teken.paneel(ui.g, x0, y0, x1, y0 + hoogte);
        ui.vlak(x0, y0, x1, y0 + hoogte, null);

        // The clip is inset 2 pixels on every side. It is switched off again before the scroll bar
        // is drawn and before returning, so later drawing is not clipped.
        ui.g.enableScissor(x0 + 2, y0 + 2, x1 - 2, y0 + hoogte - 2);
        // Clamps scroll to 0 .. overflow. With inhoud 300 and hoogte 200 the overflow is 110, so a
        // scroll of 150 becomes 110. Content that fits gives an overflow of 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, inhoud + 10 - hoogte)));

        // The first line starts 6 below the top, shifted up by scroll. The band handed to Regels
        // is the panel's own height, so lines scrolled above or below it are skipped.
        Regels r = new Regels(ui, x0 + 8, y0 + 6 - scroll, 152, y0, y0 + hoogte);
        ui.item(geb.type.icoon(), x0 + 6, r.y);
        ui.tekst(Component.translatable(geb.type.naamKey()).withStyle(ChatFormatting.BOLD),
            x0 + 26, r.y, 0xFF7A2848);
        // Level 0 shows the under-construction text; any other level shows level and palette.
        Component sub = geb.level == 0
            ? Component.translatable("erfenis.ui.in_aanbouw")
            : Component.translatable("erfenis.ui.level_palet", geb.level, geb.palet);
        ui.tekst(sub, x0 + 26, r.y + 10, 0xFFD27A9C);
        // Moves past the icon and the two header lines.
        r.y += 22;

        // A non-null result means a job is running for this building. Its target level, end time
        // and progress feed the line and the bar below.
        Base.Bouw bouw = b.bouwVan(0, geb.id);
        if (bouw != null) {
            // Level 0 picks the "being built" key, otherwise "being improved". The remaining time
            // is eind minus nu.
            r.regel(Component.translatable(geb.level == 0 ? "erfenis.ui.wordt_gebouwd" : "erfenis.ui.wordt_verbeterd",
                bouw.naar()).append(" · " + Teken.tijd(bouw.eind() - nu)), 0xFF7A2848);
            // The bar is drawn only when visible, but y still moves 9, so the layout is the same
            // whether it is drawn or not.
            if (r.zichtbaar(r.y, r.y + 5)) {
                Teken.balk(ui.g, r.x, r.y, r.x + r.w, r.y + 5, bouw.voortgang(nu), 0xFFF2C14E);
            }
            r.y += 9;
        }
        // Hooguit zes regels uitleg van het type.
        List<FormattedCharSequence> uitleg = ui.font.split(Component.translatable(geb.type.uitlegKey()), r.w);
        for (int i = 0; i < Math.min(6, uitleg.size()); i++) {
            r.regel(uitleg.get(i), 0xFFB0708A);
        }
        r.y += 3;

        // lvl is at least 1, so a level-0 building still under construction shows the effects of
        // level 1.
        int lvl = Math.max(1, geb.level);
        // The production block appears only for producing types that are actually built.
        if (geb.type.maakt() && geb.level > 0) {
            r.streep();
            productie(ui, s, r, b, geb, eigen);
        }
        List<Component> effect = effecten(b, geb, lvl);
        if (!effect.isEmpty()) {
            r.streep();
            for (Component l : effect) {
                r.regelWrap(Component.literal("• ").append(l), 0xFF5A3448);
            }
        }
        // The candle colour picker appears only for a built KAARSENMAKERIJ.
        if (geb.type == GebouwType.KAARSENMAKERIJ && geb.level > 0) {
            kleuren(ui, r, geb, eigen);
        }

        r.streep();
        // A running job is passed as bezig, which hides the next-level block and its price.
        volgende(ui, r, b, geb, bouw != null);
        // Action buttons are only laid out for the owner's own base.
        if (eigen) {
            r.y += 2;
            knoppen(ui, s, r, b, geb);
        }

        inhoud = r.y + scroll - (y0 + 6);
        ui.g.disableScissor();
        scrolBalk(ui, x1, y0, hoogte);
        return y0 + hoogte;
    }

    /** Schuifbalkje aan de rechterrand, alleen als de inhoud niet past. */
    private void scrolBalk(Ui ui, int x1, int y0, int hoogte) {
        if (inhoud + 10 > hoogte) {
            // The thumb length is proportional to the visible share, with a minimum of 12. With
            // hoogte 200 and inhoud 390, h = 40000 / 400 = 100. The track is 200 - 6 - 100 = 94,
            // so scroll 100 out of a maximum of 200 puts the thumb at y0 + 3 + 47.
            int h = Math.max(12, hoogte * hoogte / (inhoud + 10));
            int y = y0 + 3 + (int) ((hoogte - 6 - h) * (scroll / (float) Math.max(1, inhoud + 10 - hoogte)));
            ui.g.fill(x1 - 4, y, x1 - 2, y + h, 0x80D27A9C);
        }
    }

    // Recept, opbrengst, bemanning, bonus, vadskracht en mandje van een producerend gebouw.
    private void productie(Ui ui, OverzichtScherm s, Regels r, Base b, Gebouw geb, boolean eigen) {
        // All recipes of the type, next to the one this building currently uses.
        List<Recept> recepten = Productie.recepten(geb.type);
        Recept nu = Productie.recept(geb);
        // Een receptkeuze alleen als er meer dan één recept is.
        if (recepten.size() > 1) {
            r.regel(Component.translatable(geb.type == GebouwType.AKKER ? "erfenis.ui.gewas" : "erfenis.ui.recept")
                    .append(": ").append(Component.translatable(nu.naamKey()).withStyle(ChatFormatting.BOLD)),
                0xFF5A3448);
            int x = r.x;
            for (int i = 0; i < recepten.size(); i++) {
                Recept rc = recepten.get(i);
                // A skipped recipe takes no slot, so x only advances for shown ones, but the index
                // sent on click is still i, its place in the full list.
                if (!Productie.magRecept(b, rc)) continue;  // nog niet ontgrendeld: niet tonen
                boolean gekozen = rc == nu;
                // Recipes above the building's level (at least 1) are still shown, on a grey face
                // with the level error in their tip.
                boolean mag = rc.minLevel() <= Math.max(1, geb.level);
                if (r.zichtbaar(r.y, r.y + 20)) {
                    // The outer rim is gold for the chosen recipe; otherwise ui.op picks between
                    // two pinks.
                    Teken.rond(ui.g, x, r.y, x + 20, r.y + 20,
                        gekozen ? 0xFFF2C14E : ui.op(x, r.y, x + 20, r.y + 20) ? 0xFFD27A9C : 0xFFF7B6CB, 3);
                    Teken.rond(ui.g, x + 1, r.y + 1, x + 19, r.y + 19, mag ? 0xFFFFF6FA : 0xFFE2D6DC, 2);
                    ui.item(Ui.icoon(rc.uit()), x + 2, r.y + 2);
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.translatable(rc.naamKey()).withStyle(ChatFormatting.BOLD));
                    tip.add(receptRegel(rc));
                    // Basisopbrengst per uur op het huidige level.
                    tip.add(Component.translatable("erfenis.ui.per_uur_basis",
                        Ui.getal(Math.round(Productie.perUur(geb.type, rc, Math.max(1, geb.level))))
                    ).withColor(0xFFB0708A));
                    if (!mag) tip.add(Component.translatable("erfenis.fout.recept_level", rc.minLevel()).withColor(0xFFE06C7E));
                    // Copies i because the lambda needs an effectively final value.
                    int keuze = i;
                    // The click action exists only for the owner, for an allowed recipe that is
                    // not already chosen; otherwise null goes in, and the tip is still passed.
                    ui.klik(x, r.y, x + 20, r.y + 20,
                        eigen && mag && !gekozen ? () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                            12, geb.id, keuze, 0, 0, 0, 0, "")) : null, tip);
                }
                // Slots are 20 wide with 2 pixels between them, in one row without wrapping.
                x += 22;
            }
            // 20 for the slot plus 3 of spacing.
            r.y += 23;
        } else if (!nu.in().isEmpty()) {
            r.regel(receptRegel(nu), 0xFF5A3448);
        }

        // The live rate from nuPerUur, rounded for display, followed by one "and also" part for
        // each by-product of the recipe.
        double perUur = Productie.nuPerUur(b, geb);
        MutableComponent maakt = Component.translatable("erfenis.ui.maakt",
            Ui.getal(Math.round(perUur)), Component.translatable(nu.uit().naamKey()));
        for (Map.Entry<Goed, Double> e : nu.bij().entrySet()) {
            maakt.append(Component.translatable("erfenis.ui.en_bij", Component.translatable(e.getKey().naamKey())));
        }
        r.regelWrap(maakt, 0xFF7A2848);
        int plekken = Productie.plekken(geb.type, geb.level);
        // A building with no bemanning entry counts as 0 workers. The line turns red when staffed
        // below its places.
        int bemand = Productie.bemanning(b).getOrDefault(geb.id, 0);
        r.regel(Component.translatable("erfenis.ui.werkers", bemand, plekken).withColor(
            bemand < plekken ? 0xFFE06C7E : 0xFF5A3448), 0xFF5A3448);
        // A bonus fraction becomes a rounded percentage: 0.125 gives 12.5, which rounds to 13. The
        // line appears only when the result is above 0.
        int bonus = (int) Math.round(Productie.bonus(b, geb) * 100);
        if (bonus > 0) r.regel(Component.translatable("erfenis.ui.bonus", bonus, b.logesBij(geb.id)), 0xFF3F9A62);
        // Vadskracht: genoeg, of het gebouw slaapt of werkt traag zonder.
        int vk = Productie.vkNodig(geb.type, geb.level);
        if (vk > 0) {
            // A missing entry counts as enough; only an explicit false turns the line red. The red
            // text then depends on whether the type sleeps without vadskracht or only slows down.
            Boolean genoeg = Productie.vadskracht(b).get(geb.id);
            boolean ok = genoeg == null || genoeg;
            r.regelWrap(Component.translatable(ok ? "erfenis.ui.vk_ok"
                : Productie.slaaptZonderVk(geb.type) ? "erfenis.ui.vk_slaapt" : "erfenis.ui.vk_traag",
                vk, 6), ok ? 0xFF3F9A62 : 0xFFE06C7E);
        }
        // Melden als een invoergoed ontbreekt terwijl er wel productie zou zijn.
        if (!nu.in().isEmpty()) {
            boolean wacht = false;
            // wacht becomes true if any input is stocked below its required amount. It is only
            // reported while perUur is above 0.
            for (Map.Entry<Goed, Integer> e : nu.in().entrySet()) wacht |= b.goed(e.getKey()) < e.getValue();
            if (wacht && perUur > 0) r.regelWrap(Component.translatable("erfenis.ui.wacht_op_invoer"), 0xFFE06C7E);
        }

        // The amount is floored and the cap is rounded: 37.8 of 50 reads "37/50" with a bar at
        // 0.756. A cap of 0 or less gives an empty bar instead of dividing by it.
        double cap = Productie.bufferCap(geb);
        double in = geb.inBuffer(nu.uit());
        r.regel(Component.translatable("erfenis.ui.mandje",
            Ui.getal((long) Math.floor(in)), Ui.getal(Math.round(cap)),
            Productie.bufferUren(geb.level)), geb.vol() ? 0xFFE06C7E : 0xFF5A3448);
        if (r.zichtbaar(r.y, r.y + 5)) {
            Teken.balk(ui.g, r.x, r.y, r.x + r.w, r.y + 5,
                (float) (cap <= 0 ? 0 : in / cap), geb.vol() ? 0xFFF2C14E : 0xFFD27A9C);
        }
        // The 5-pixel bar plus 3 of spacing.
        r.y += 8;

        if (eigen) {
            // A null Fout means collecting is allowed and the button is enabled. Otherwise the
            // button is disabled and its tip is built from the error key and arguments. The label
            // carries geb.klaar().
            Base.Fout f = b.kanOphalen(geb.id);
            MutableComponent t = Component.translatable("erfenis.ui.ophalen").append(" (" + geb.klaar() + ")");
            r.knop(t, r.x, r.x + r.w, f == null, 0xFFF2C14E,
                () -> ErfenisClient.stuur(ErfenisPayloads.Actie.op(6, geb.id)),
                f == null ? null : List.of(ErfenisClient.tekst(f.key(), List.of(f.args()))));
        }
        // Everyone sees the block-choice button for BOUWBLOKKENWERKPLAATS, but only the owner gets
        // it enabled. The label counts the current selectie.
        if (geb.type == GebouwType.BOUWBLOKKENWERKPLAATS) {
            r.knop(Component.translatable("erfenis.ui.blokken_kiezen", geb.selectie.size()), r.x, r.x + r.w,
                eigen, 0xFF9C7BC8, () -> s.open(new Vensters.Bouwkeet(geb.id)), null);
        }
    }

    /**
     * Joins inputs as "amount name" with " + ", then adds an arrow and the output count. For
     * example, {wood 2, stone 1} becomes "2 wood + 1 stone → 1 plank". The input order is the
     * map's iteration order. A recipe without inputs yields just the output name.
     */
    static Component receptRegel(Recept r) {
        MutableComponent t = Component.empty();
        boolean eerste = true;
        for (Map.Entry<Goed, Integer> e : r.in().entrySet()) {
            if (!eerste) t.append(" + ");
            eerste = false;
            t.append(e.getValue() + " ").append(Component.translatable(e.getKey().naamKey()));
        }
        if (r.in().isEmpty()) return Component.translatable(r.uit().naamKey());
        return t.append(" → " + r.uitN() + " ").append(Component.translatable(r.uit().naamKey()));
    }

    /** Wat het gebouw op dit level voor het dorp doet; leeg als er niets te melden is. */
    static List<Component> effecten(Base b, Gebouw g, int lvl) {
        List<Component> l = new ArrayList<>();
        // Gives one or two lines per listed type, mixing Productie values for lvl with live base
        // numbers. Types not listed return an empty list, and gebouw then draws no separator for
        // them.
        switch (g.type) {
            case HOEVE -> {
                l.add(Component.translatable("erfenis.ui.e.guhlden", Ui.getal(Productie.guhldenCap(lvl))));
                l.add(Component.translatable("erfenis.ui.e.opslag", 450));
                l.add(Component.translatable("erfenis.ui.e.paletten", b.maxPalet()));
            }
            case OPSLAGSCHUUR -> l.add(Component.translatable("erfenis.ui.e.opslag", Ui.getal(Productie.opslagschuur(lvl))));
            case TIMMERSCHUUR -> l.add(Component.translatable("erfenis.ui.e.bouwers", Productie.bouwers(lvl)));
            case GUHHUTJE -> l.add(Component.translatable("erfenis.ui.e.bewoners", Productie.hutjeBewoners(lvl)));
            case SPEELTUIN -> {
                l.add(Component.translatable("erfenis.ui.e.speeltuin", Productie.speeltuinBewoners(lvl)));
                l.add(Component.translatable("erfenis.ui.e.intrek_sneller"));
            }
            case GUHPENSION -> l.add(Component.translatable("erfenis.ui.e.pension", b.loges.size(), Productie.pensionPlekken(lvl)));
            case MARKTPLEIN -> l.add(Component.translatable("erfenis.ui.e.markt", Productie.marktKarren(lvl), b.bestellingen));
            case DORPSCAFE, MUZIEKTENT -> l.add(Component.translatable("erfenis.ui.e.bonus", Productie.bonusProcent(lvl)));
            case VADSMAST -> {
                l.add(Component.translatable("erfenis.ui.e.vadsmast", b.vkInDorp(), Productie.vadsmastCap(lvl),
                    b.vk));
            }
            case DETECTIVEBUREAU -> l.add(Component.translatable("erfenis.ui.e.bureau"));
            // Sums every count stored in the loket map.
            case LOKET -> l.add(Component.translatable("erfenis.ui.e.loket", b.loket.values().stream().mapToInt(Integer::intValue).sum()));
            default -> {
            }
        }
        return l;
    }

    // Keuze van de kaarskleur: naturel plus de zestien verfkleuren.
    private void kleuren(Ui ui, Regels r, Gebouw g, boolean eigen) {
        // Seventeen swatches: k 0 is natural, and k 1–16 map to DyeColor ids 0–15.
        r.regel(Component.translatable("erfenis.ui.kaarskleur"), 0xFF5A3448);
        int x = r.x;
        for (int k = 0; k <= 16; k++) {
            // OR-ing in 0xFF000000 forces full alpha on the dye colour.
            int kleur = k == 0 ? 0xFFF3E7C6 : 0xFF000000 | DyeColor.byId(k - 1).getTextureDiffuseColor();
            if (r.zichtbaar(r.y, r.y + 8)) {
                ui.g.fill(x, r.y, x + 8, r.y + 8, g.kleur == k ? 0xFFF2C14E : 0xFF8A6A7A);
                ui.g.fill(x + 1, r.y + 1, x + 7, r.y + 7, kleur);
                int kk = k;
                ui.klik(x, r.y, x + 8, r.y + 8, eigen ? () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                        13, g.id, kk, 0, 0, 0, 0, "")) : null,
                    List.of(Component.translatable(k == 0 ? "erfenis.ui.kaars_naturel"
                        : "color.minecraft." + DyeColor.byId(k - 1).getSerializedName())));
            }
            // Swatches are 8 wide with a 9-pixel step, so the last one ends at r.x + 152, exactly
            // the line width.
            x += 9;
        }
        r.y += 11;
    }

    private void volgende(Ui ui, Regels r, Base b, Gebouw g, boolean bezig) {
        // Nothing is shown while a job runs; at top level only the max line appears.
        if (bezig) return;
        if (g.level >= g.type.topLevel()) {
            r.regel(Component.translatable("erfenis.ui.max").withColor(0xFF3F9A62), 0xFF3F9A62);
            return;
        }
        int naar = g.level + 1;
        r.regel(Component.translatable("erfenis.ui.volgende", naar).withStyle(ChatFormatting.BOLD), 0xFF7A2848);
        // Voor de hoeve tellen ook de doelen van het volgende level.
        if (g.type == GebouwType.HOEVE) {
            // The HOEVE lists each goal of the next level with a tick or cross. The shown count is
            // capped at the goal, so a stand of 7 against 5 reads 5/5.
            for (Prijzen.Doel d : Prijzen.doelen(naar)) {
                int stand = b.doelStand(d.soort());
                boolean ok = stand >= d.n();
                r.regel(Component.literal(ok ? "✔ " : "✘ ").append(Component.translatable(
                        "erfenis.doel." + d.soort(), Math.min(stand, d.n()), d.n())),
                    ok ? 0xFF3F9A62 : 0xFFE06C7E);
            }
        } else if (naar > g.type.maxLevel(b.hoeveLevel())) {
            r.regelWrap(Component.translatable("erfenis.fout.hoeve_level", g.type.ontgrendeltLevel(naar)), 0xFFE06C7E);
        }
        // Reached only when no job runs and the top level is not reached.
        prijs(ui, r, b, b.prijsVolgende(g));
    }

    /** Een prijs als chips in de breedte van z'n paneel: geld, wel of niet genoeg, en de tijd. */
    static void prijs(Ui ui, Regels r, Base b, Prijzen.Prijs p) {
        List<Object[]> chips = new ArrayList<>(); // icoon, waarde, genoeg, tooltip
        // The money chip appears only for a price above 0.
        if (p.guhlden() > 0) chips.add(new Object[] {Ui.GUHLDEN, Ui.getal(p.guhlden()), b.guhlden >= p.guhlden(),
            Component.translatable("erfenis.ui.guhlden")});
        for (Map.Entry<Goed, Integer> e : p.goederen().entrySet()) chips.add(new Object[] {Ui.icoon(e.getKey()),
            Ui.getal(e.getValue()), b.heeft(e.getKey()) >= e.getValue(),
            Component.translatable(e.getKey().naamKey()).append(" (" + b.heeft(e.getKey()) + "/" + e.getValue() + ")")});
        // Spullen uit de hoofdwereld, geteld in het loket.
        for (Map.Entry<String, Integer> e : p.hoofdwereld().entrySet()) {
            // Unknown item ids are skipped; items absent from the loket count as 0.
            if (Goed.item(e.getKey()) == null) continue;
            int heeft = b.loket.getOrDefault(e.getKey(), 0);
            chips.add(new Object[] {Ui.item(e.getKey()), heeft + "/" + e.getValue(), heeft >= e.getValue(),
                Component.translatable(Goed.item(e.getKey()).getDescriptionId()).append(" ")
                    .append(Component.translatable("erfenis.ui.via_loket"))});
        }
        int x = r.x;
        for (Object[] c : chips) {
            String t = (String) c[1];
            // The icon takes 12 pixels, then the text, then 4 of padding.
            int w = 12 + ui.font.width(t) + 4;
            // Wraps when a chip would pass the line end. With widths 40, 50 and 60 on 152 pixels,
            // x goes 0, 42, 94, and 94 + 60 = 154 wraps the third chip to a new row 12 lower.
            if (x + w > r.x + r.w) { x = r.x; r.y += 12; }
            if (r.zichtbaar(r.y, r.y + 11)) {
                boolean ok = (boolean) c[2];
                Teken.rond(ui.g, x, r.y, x + w, r.y + 11, ok ? 0xFFF6E9EF : 0xFFFBD9DE, 2);
                ui.item((ItemStack) c[0], x + 1, r.y + 1, 0.56f);
                ui.tekst(t, x + 12, r.y + 2, ok ? 0xFF7A2848 : 0xFFE06C7E);
                ui.klik(x, r.y, x + w, r.y + 11, null, List.of((Component) c[3]));
            }
            x += w + 2;
        }
        // The chip rows are closed only when at least one chip was laid out.
        r.y += chips.isEmpty() ? 0 : 13;
        // Shows the duration unless ErfenisClient.snel is set or the time is 0; in those cases it
        // shows the instant text.
        r.regel(!ErfenisClient.snel && p.tijdMs() != 0
            ? Component.translatable("erfenis.ui.tijd", Ui.duur(p.tijdMs()))
            : Component.translatable("erfenis.ui.direct"), 0xFFB0708A);
    }

    private void knoppen(Ui ui, OverzichtScherm s, Regels r, Base b, Gebouw g) {
        int id = g.id;
        // The Fout is computed before the visibility test but is only used by the button.
        Base.Fout f = b.kanVerbeteren(id);
        boolean kanV = f == null;
        // The upgrade button is hidden at top level and while the building is in aanbouw.
        if (g.level < g.type.topLevel() && !b.inAanbouw(g)) {
            r.knop(Component.translatable("erfenis.ui.verbeteren"), r.x, r.x + r.w, kanV, 0xFF6CC08A,
                () -> ErfenisClient.stuur(ErfenisPayloads.Actie.op(5, id)),
                f == null ? null : List.of(ErfenisClient.tekst(f.key(), List.of(f.args()))));
        }
        // Verplaatsen en draaien naast elkaar
        int mid = r.x + r.w / 2;
        // These two half-width buttons go straight to ui.knop, so visibility is checked here, and
        // y moves the same 17 as Regels.knop.
        if (r.zichtbaar(r.y, r.y + 14)) {
            ui.knop(Component.translatable("erfenis.ui.verplaatsen"), r.x, r.y, mid - 2, r.y + 14, true,
                0xFFD27A9C, () -> s.verplaatsStart(id), null);
            Base.Fout fd = b.kanDraaien(id);
            ui.knop(Component.translatable("erfenis.ui.draaien"), mid + 2, r.y, r.x + r.w, r.y + 14, fd == null,
                0xFFD27A9C, () -> ErfenisClient.stuur(ErfenisPayloads.Actie.op(4, id)),
                fd == null ? null : List.of(ErfenisClient.tekst(fd.key(), List.of(fd.args()))));
        }
        r.y += 17;

        // Verven klapt een rij paletkeuzes open, met een knop om het hele dorp te verven.
        r.knop(Component.translatable(verven ? "erfenis.ui.verven_dicht" : "erfenis.ui.verven"), r.x, r.x + r.w, g.level > 0,
            0xFFB98AA6, () -> verven = !verven, null);
        if (verven) {
            int x = r.x;
            // Palettes 1–5 index PALET and PALET_RAND at p - 1. Only palettes up to b.maxPalet()
            // are allowed, and a click only acts on an allowed palette that is not the current
            // one.
            for (int p = 1; p <= 5; p++) {
                boolean mag = p <= b.maxPalet();
                if (r.zichtbaar(r.y, r.y + 16)) {
                    int pp = p;
                    boolean op = ui.op(x, r.y, x + 24, r.y + 16);
                    Teken.rond(ui.g, x, r.y, x + 24, r.y + 16,
                        g.palet == p ? 0xFFF2C14E : op && mag ? 0xFF7A2848 : PALET_RAND[p - 1], 3);
                    Teken.rond(ui.g, x + 1, r.y + 1, x + 23, r.y + 15,
                        mag ? PALET[p - 1] : 0xFFD9D0D4, 2);
                    ui.tekst("T" + p, x + 7, r.y + 4, mag ? 0xFF7A2848 : 0xFF9A8A92);
                    ui.klik(x, r.y, x + 24, r.y + 16, mag && g.palet != p ? () -> ErfenisClient.stuur(
                            new ErfenisPayloads.Actie(11, id, pp, 0, 0, 0, 0, "")) : null,
                        List.of(Component.translatable("erfenis.palet." + p).withStyle(ChatFormatting.BOLD),
                            mag ? Component.translatable("erfenis.ui.verven_gratis")
                                : Component.translatable("erfenis.fout.palet", p * 2 - 1).withColor(0xFFE06C7E)));
                }
                // The step is 27, so five tiles span 132 pixels, inside the 152-pixel line.
                x += 27;
            }
            r.y += 19;
            // Sends -1 in place of a building id, together with this building's current palette.
            r.knop(Component.translatable("erfenis.ui.heel_dorp", g.palet), r.x, r.x + r.w, true, 0xFF9C7BC8,
                () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(11, -1, g.palet, 0, 0, 0, 0, "")),
                List.of(Component.translatable("erfenis.ui.heel_dorp_uitleg")));
        }

        // Extra per-type buttons appear only for built buildings; other types add nothing.
        if (g.level > 0) {
            switch (g.type) {
                case HOEVE, OPSLAGSCHUUR -> r.knop(Component.translatable("erfenis.ui.opslag_bekijken"), r.x, r.x + r.w, true,
                    0xFFC8A060, () -> s.open(new Vensters.Opslag()), null);
                case GUHPENSION -> r.knop(Component.translatable("erfenis.ui.loges"), r.x, r.x + r.w, true, 0xFFE07FA8,
                    () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(19, 0, 0, 0, 0, 0, 0, "")), null);
                case MARKTPLEIN -> r.knop(Component.translatable("erfenis.ui.bestellingen"), r.x, r.x + r.w, true, 0xFF7FA8D8,
                    () -> ErfenisClient.stuur(ErfenisPayloads.Actie.op(18, id)), null);
                case DETECTIVEBUREAU -> {
                    r.knop(Component.translatable("erfenis.ui.naar_bureau"), r.x, r.x + r.w, true, 0xFF7F6A55, () -> {
                        ErfenisClient.stuur(ErfenisPayloads.Actie.op(17, id));
                        // Closes every screen right after sending, so the message goes out first.
                        OverzichtScherm.sluitAlles();
                    }, null);
                }
                case LOKET -> r.knop(Component.translatable("erfenis.ui.loket"), r.x, r.x + r.w, true, 0xFFC8A060,
                    () -> s.open(new Vensters.Loket()), null);
                default -> {
                }
            }
        }
    }

    // -- plukje en kavel: kleine panelen zonder scrollen ----------------------------------------

    /** Paneel van een plukje dat opgeruimd kan worden. */
    int plukje(Ui ui, Base b, int n, long nu, int x0, int y0, boolean eigen) {
        int x1 = x0 + B;
        // The ring number picks both the price and the unlock check.
        int ring = Plot.ring(n);
        new ArrayList<>();
        Base.Bouw bouw = b.bouwVan(1, n);
        Prijzen.Prijs p = Prijzen.plukje(ring);
        // A fixed height without scrolling, 10 pixels taller while a clearing job runs.
        int h = 112 + (bouw != null ? 10 : 0);
        Teken.paneel(ui.g, x0, y0, x1, y0 + h);
        ui.vlak(x0, y0, x1, y0 + h, null);
        Regels r = new Regels(ui, x0 + 8, y0 + 6, 152, y0, y0 + h);
        // plukjeSoort indexes PLUKJE_ICOON, so it has to stay within its six entries.
        ui.item(PLUKJE_ICOON[b.plukjeSoort(n)], x0 + 6, r.y);
        ui.tekst(Component.translatable("erfenis.plukje.soort." + b.plukjeSoort(n)).withStyle(ChatFormatting.BOLD),
            x0 + 26, r.y, 0xFF7A2848);
        ui.tekst(Component.translatable("erfenis.ui.ring", ring), x0 + 26, r.y + 10, 0xFFD27A9C);
        r.y += 22;
        r.regelWrap(Component.translatable("erfenis.ui.plukje_uitleg"), 0xFFB0708A);
        if (bouw != null) {
            r.regel(Component.translatable("erfenis.ui.wordt_opgeruimd").append(" · " + Teken.tijd(bouw.eind() - nu)), 0xFF7A2848);
            Teken.balk(ui.g, r.x, r.y, r.x + r.w, r.y + 5, bouw.voortgang(nu), 0xFFF2C14E);
            r.y += 9;
        } else {
            // The lock warning is shown above the price, but price and button still follow.
            // Whether the button is enabled comes from kanOpruimen alone.
            if (b.hoeveLevel() < Prijzen.ringOpent(ring)) {
                r.regel(Component.translatable("erfenis.fout.slot", Prijzen.ringOpent(ring)), 0xFFE06C7E);
            }
            prijs(ui, r, b, p);
            if (eigen) {
                Base.Fout f = b.kanOpruimen(n);
                r.knop(Component.translatable("erfenis.ui.opruimen"), r.x, r.x + r.w, f == null, 0xFF6CC08A,
                    () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(9, 0, n, 0, 0, 0, 0, "")),
                    f == null ? null : List.of(ErfenisClient.tekst(f.key(), List.of(f.args()))));
            }
        }
        return y0 + h;
    }

    /**
     * One icon per patch kind, indexed by b.plukjeSoort.
     */
    private static final ItemStack[] PLUKJE_ICOON = {
        new ItemStack(Items.OAK_LEAVES), new ItemStack(Items.OAK_LOG), new ItemStack(Items.MOSSY_COBBLESTONE),
        new ItemStack(Items.TALL_GRASS), new ItemStack(Items.BARREL), new ItemStack(Items.ROOTED_DIRT)};

    /** Paneel van een kavel die gekocht kan worden. */
    int kavel(Ui ui, Base b, int k, int x0, int y0, boolean eigen) {
        int x1 = x0 + B;
        int h = 104;
        Teken.paneel(ui.g, x0, y0, x1, y0 + h);
        ui.vlak(x0, y0, x1, y0 + h, null);
        Regels r = new Regels(ui, x0 + 8, y0 + 6, 152, y0, y0 + h);
        ui.item(new ItemStack(Items.OAK_SIGN), x0 + 6, r.y);
        ui.tekst(Component.translatable("erfenis.ui.kavel").withStyle(ChatFormatting.BOLD), x0 + 26, r.y, 0xFF7A2848);
        int[] v = Plot.kavelVak(k);
        // Shows elements 2 and 3 of kavelVak's array as "a x b".
        ui.tekst(v[2] + " x " + v[3], x0 + 26, r.y + 10, 0xFFD27A9C);
        r.y += 22;
        r.regelWrap(Component.translatable("erfenis.ui.kavel_uitleg", b.kavelsGekocht(), Prijzen.maxKavels(b.hoeveLevel())),
            0xFFB0708A);
        // The price is that of the next purchase, number kavelsGekocht + 1, whichever plot is
        // chosen.
        prijs(ui, r, b, Prijzen.kavel(b.kavelsGekocht() + 1));
        if (eigen) {
            Base.Fout f = b.kanKavel(k);
            r.knop(Component.translatable("erfenis.ui.kavel_kopen"), r.x, r.x + r.w, f == null, 0xFF6CC08A,
                () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(10, 0, k, 0, 0, 0, 0, "")),
                f == null ? null : List.of(ErfenisClient.tekst(f.key(), List.of(f.args()))));
        }
        return y0 + h;
    }

    // -- regelknecht ---------------------------------------------------------------------------

    /**
     * De regels van een zijpaneel: houdt de y-positie bij terwijl regels en knoppen onder elkaar
     * komen, en tekent alleen wat binnen het zichtvenster valt.
     */
    static final class Regels {
        final Ui ui;
        final int x, w;
        int y;
        Regels(Ui ui, int x, int y, int w, int zichtTop, int zichtBodem) {
            this.ui = ui; this.x = x; this.y = y; this.w = w;
            this.zichtTop = zichtTop; this.zichtBodem = zichtBodem;
        }
        // Regels doen alleen iets waar ze te zien zijn.
        final int zichtTop, zichtBodem;
        /**
         * A span counts as visible when it overlaps the band shrunk by 2 on each side. For the
         * band 40..240, a line at 38..47 is visible because 47 > 42. A line starting at 235 is
         * visible, while one starting at 238 is not.
         */
        boolean zichtbaar(int van, int tot) { return tot > zichtTop + 2 && van < zichtBodem - 2; }

        void regel(Component t, int kleur) {
            // Component lines step 10, while the already-split lines below step 9.
            if (zichtbaar(y, y + 9)) ui.passend(t, x, y, w, kleur);
            y += 10;
        }
        void regel(FormattedCharSequence t, int kleur) {
            if (zichtbaar(y, y + 9)) ui.tekst(t, x, y, kleur);
            y += 9;
        }
        /** Meerdere regels, en overslaan wat buiten beeld valt. */
        void regelWrap(Component t, int kleur) {
            for (FormattedCharSequence s : ui.font.split(t, w)) regel(s, kleur);
            // One extra pixel after a wrapped block; the wrapped lines themselves are stepped by
            // the 9-pixel regel.
            y += 1;
        }
        void streep() {
            // Takes 6 pixels in total: 1 gap, a 1-pixel rule, then 4.
            y += 1;
            if (zichtbaar(y, y + 1)) ui.g.fill(x, y, x + w, y + 1, 0x40D27A9C);
            y += 4;
        }
        void knop(Component t, int x0, int x1, boolean kan, int kleur, Runnable aan, List<Component> uit) {
            // Buttons are 14 high with a 17-pixel step; y moves whether or not the button is
            // drawn.
            if (zichtbaar(y, y + 14)) ui.knop(t, x0, y, x1, y + 14, kan, kleur, aan, uit);
            y += 17;
        }
    }
}
