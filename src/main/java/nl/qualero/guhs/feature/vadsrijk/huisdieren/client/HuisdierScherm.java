/*
 * Shows a paged grid of every pet kind, drawn as slowly turning 3D preview entities, and a detail
 * panel on the right for the selected kind. All player state comes from the `data` tag: owned ids
 * under "bezit", the active pet under "actief", and pity, level and growth data under "petpech",
 * "levels" and the "vahoegje" keys. `init` picks the starting selection and page once. `inhoud`
 * redraws everything each frame and registers buttons, click areas and tooltips through the
 * inherited `knop`, `klikvlak` and `tip` helpers. Button actions go through `doe`, which sends a
 * `HuisdierPayloads.Doe` packet to the server, and mouse scrolling turns the page.
 */
package nl.qualero.guhs.feature.vadsrijk.huisdieren.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierPayloads;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.menu.Paginas;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Maatjes;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * De huisdieren-pagina: elke soort als draaiend 3D-dier, rechts de gekozen
 * kameraad en zijn kans om er één te vinden.
 */
public class HuisdierScherm extends EcoScherm {

    /**
     * Four columns by four rows gives 16 pets per page.
     */
    private static final int KOLOMMEN = 4;
    private static final int RIJEN = 4;
    /** Huisdieren per blaadje. */
    private static final int PER_PAGINA = KOLOMMEN * RIJEN;
    /**
     * Side of one square cell in pixels. With GAT 3 the grid is 4*(42+3)-3 = 177 pixels wide, and
     * because RIJEN equals KOLOMMEN it is 177 tall too, which is why ROOSTER also serves as the
     * grid height below.
     */
    private static final int VAK = 42;
    /** Ruimte tussen de vakken. */
    private static final int GAT = 3;
    /** Breedte van het rooster. */
    private static final int ROOSTER = KOLOMMEN * (VAK + GAT) - GAT;

    /**
     * Preview entities keyed by pet id, created lazily by `voorbeeld` and reused on every frame
     * for the lifetime of this screen.
     */
    private final Map<String, HuisdierEntity> voorbeelden = new HashMap<>();
    /**
     * Id of the selected pet. It is set only while null, so a re-run of `init` keeps the current
     * selection.
     */
    @Nullable
    private String gekozen;
    /**
     * Zero-based page index. Button lambdas may push it out of range, so `inhoud` and
     * `mouseScrolled` clamp it through `Paginas.klem`.
     */
    private int pagina;

    public HuisdierScherm(CompoundTag data) {
        super("huisdieren", Component.translatable("vadsrijk.huisdieren.titel"), data, List.of(), 360, 248);
    }

    @Override
    protected String collectieTab() {
        return "huisdieren";
    }

    /**
     * Parses the comma-separated "bezit" string and drops empty pieces. A missing key gives an
     * empty list, and "a,,b" gives [a, b].
     */
    private List<String> bezit() {
        List<String> l = new ArrayList<>();
        for (String s : data.getStringOr("bezit", "").split(","))
            if (!s.isEmpty())
                l.add(s);
        return l;
    }

    /**
     * An empty string means no pet is walking along. `inhoud` relies on this for `geenMee` and the
     * return button.
     */
    private String actief() {
        return data.getStringOr("actief", "");
    }

    @Override
    protected void init() {
        super.init();
        // `init` runs again when the window is resized, and this guard keeps both the selection
        // and the page. If the chosen id is not in `alle`, the loop finds no match and `pagina`
        // keeps its value.
        if (gekozen == null) {
            List<Huisdier> alle = List.copyOf(Huisdieren.alle());
            // Geopend op je actieve kameraad, anders de eerste die je hebt, anders
            // gewoon de eerste.
            gekozen = !actief().isEmpty() ? actief()
                    : !bezit().isEmpty() ? bezit().get(0)
                    : alle.isEmpty() ? null : alle.get(0).id();
            // Open op de pagina van het gekozen dier.
            for (int i = 0; i < alle.size(); i++)
                if (alle.get(i).id().equals(gekozen))
                    pagina = Paginas.van(i, PER_PAGINA);
        }
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        // The "dicht" action is handled only on the client. Every other action is sent with the
        // "id" argument, which is empty when the args tag has none.
        if (!actie.equals("dicht"))
            ClientPacketDistributor.sendToServer(new HuisdierPayloads.Doe(actie, args.getStringOr("id", "")));
    }

    /** Eén voorbeelddier per soort, alleen om te tekenen. */
    @Nullable
    private HuisdierEntity voorbeeld(Huisdier h) {
        // Without a loaded level no entity can be created, so no preview is drawn.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return null;
        // If `create` returns null, `computeIfAbsent` stores nothing, so the next frame tries
        // again.
        return voorbeelden.computeIfAbsent(h.id(), x -> {
            HuisdierEntity e = HuisdierenRegistry.HUISDIER.get().create(mc.level, EntitySpawnReason.LOAD);
            if (e != null) {
                e.voorbeeld = true;
                e.zetSoort(h.id());
            }
            return e;
        });
    }

    /** De kans op dit dier en hoeveel pogingen er nog zijn tot de pity. */
    @Nullable
    private Component pechTekst(String pet) {
        // Returns null when the server sent no pity data for this pet, and the callers then leave
        // the pity lines out.
        CompoundTag pp = data.getCompoundOrEmpty("petpech");
        if (!pp.contains(pet))
            return null;
        CompoundTag c = pp.getCompoundOrEmpty(pet);
        Component per = Component.translatable("vadsrijk.vint.pech.per.clear");
        // Attempts left before the pity is reached, never below zero. With pity 25 and pech 20
        // this gives 5 and the "kans" text. With pech 30 it gives 0 and the "zeker" text. The
        // defaults are pity 25, pech 0 and kans 6.
        int nog = Math.max(0, c.getIntOr("pity", 25) - c.getIntOr("pech", 0));
        return nog == 0
                ? Component.translatable("vadsrijk.vint.pech.zeker", c.getIntOr("kans", 6), per, per)
                : Component.translatable("vadsrijk.vint.pech.kans", c.getIntOr("kans", 6), per, nog);
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Runs every frame. Tooltips and click areas are registered again on each pass, so they
        // always match what is currently drawn.
        List<Huisdier> alle = List.copyOf(Huisdieren.alle());
        List<String> bezit = bezit();
        Component teller = Component.translatable("vadsrijk.huisdieren.verzameld", bezit.size(), alle.size());
        // The counter is right-aligned 8 pixels from the edge. Its width is measured on the bold
        // copy because bold text is wider.
        g.text(font, teller.copy().withStyle(ChatFormatting.BOLD),
                left + w - 8 - font.width(teller.copy().withStyle(ChatFormatting.BOLD)), top + 5, -1, true);

        int gx = left + 8;
        // Paginaknoppen boven het rooster.
        int ky = top + 21;
        int gy = ky + 16;
        int paginas = Paginas.aantal(alle.size(), PER_PAGINA);
        pagina = Paginas.klem(pagina, alle.size(), PER_PAGINA);
        Component vorige = Component.translatable("vadsrijk.menu.pagina.vorige");
        Component volgende = Component.translatable("vadsrijk.menu.pagina.volgende");
        Component pag = Component.translatable("vadsrijk.menu.pagina", pagina + 1, paginas);
        // De knoppen krimpen als ze samen niet naast de paginatekst passen.
        int vw = font.width(vorige) + 8;
        int nw = font.width(volgende) + 8;
        // Space left for both buttons beside the page label. If the natural widths exceed it, it
        // is split in half: with over 100 and buttons needing 60 and 50, each becomes 50.
        int over = ROOSTER - font.width(pag) - 8;
        if (vw + nw > over) {
            vw = over / 2;
            nw = over - vw;
        }
        // Each button is enabled only when a previous or next page exists.
        knop(g, mx, my, gx, ky, vw, 14, vorige, pagina > 0, () -> pagina--);
        knop(g, mx, my, gx + ROOSTER - nw, ky, nw, 14, volgende, pagina < paginas - 1, () -> pagina++);
        // The page label is centred in the gap between the two buttons.
        g.centeredText(font, pag, gx + vw + (ROOSTER - vw - nw) / 2, ky + 3, 0xFF4A1E46);

        // `i` indexes the full list and `n` counts cells on this page. For n = 5 the cell lands in
        // column 1, row 1, at gx+45, gy+45.
        int i = Paginas.eerste(pagina, PER_PAGINA);
        int eind = Paginas.eind(pagina, alle.size(), PER_PAGINA);
        for (int n = 0; i < eind; n++, i++) {
        Huisdier h = alle.get(i);
            int x = gx + n % KOLOMMEN * (VAK + GAT);
            int y = gy + n / KOLOMMEN * (VAK + GAT);
            boolean heeft = bezit.contains(h.id());
            boolean sel = h.id().equals(gekozen);
            boolean hover = binnen(mx, my, x, y, VAK, VAK);
            // The border colour follows this priority: selected, then hovered, then owned, then
            // not owned.
            g.fill(x, y, x + VAK, y + VAK, sel ? 0xFFFF2F8F : hover ? 0xFFFFB8DC : heeft ? 0xFFF0B8D8 : 0xFFC8B8C4);
            g.fill(x + 1, y + 1, x + VAK - 1, y + VAK - 1,
                    heeft ? (sel ? 0xFFFFE0F0 : 0xFFFFF6FB) : 0xFFE2DAE2);

            HuisdierEntity e = voorbeeld(h);
            if (e != null) {
                // The cached entity is shared with the detail panel, so `silhouet` is set right
                // before every draw.
                e.silhouet = !heeft;
                teken(g, e, x + 1, y + 1, x + VAK - 1, y + VAK - 1, 0.8F);
            }
            // Unowned cells get a "?" in the corner, and the active pet gets a star.
            if (!heeft)
                g.text(font, "?", x + VAK - 8, y + 3, 0xFF6A4A64, false);
            if (h.id().equals(actief()))
                g.text(font, "★", x + 3, y + 2, 0xFFFF5FAF, false);

            // Tooltip met naam, beschrijving, bonus en hoe je het dier krijgt.
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable(h.naamKey())
                    .withStyle(heeft ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY)
                    .withStyle(ChatFormatting.BOLD));
            // Wrapped lines become plain literals so each one can take the tooltip's own grey
            // italic style.
            for (FormattedText line : font.getSplitter()
                    .splitLines(Component.translatable(h.tekstKey()), 200, Style.EMPTY))
                tip.add(Component.literal(line.getString())
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            if (h.id().equals(actief()))
                tip.add(Component.translatable("vadsrijk.huisdieren.loopt_mee").withStyle(ChatFormatting.GREEN));
            if (AltijdBonus.van(h.id()) != null)
                tip.add(Component.translatable("vadsrijk.huisdieren.altijd", Component.translatable(AltijdBonus.tekstKey(h.id())))
                        .withStyle(ChatFormatting.AQUA));
            tip.add(Component.translatable("vadsrijk.huisdieren.hoe").withStyle(ChatFormatting.GOLD));
            for (FormattedText line : font.getSplitter().splitLines(Component.translatable(h.bronKey()), 200, Style.EMPTY))
                tip.add(Component.literal(line.getString()).withStyle(heeft ? ChatFormatting.GRAY : ChatFormatting.YELLOW));
            // Voor dieren die je nog niet hebt ook de pity.
            Component pech = heeft ? null : pechTekst(h.id());
            // `pech` is computed only for pets the player does not own, so owned pets never show
            // pity.
            if (pech != null)
                tip.add(pech.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
            // Registers the tooltip and the selection click for the whole cell.
            tip(mx, my, x, y, VAK, VAK, tip);

            klikvlak(x, y, VAK, VAK, () -> gekozen = h.id());
        }
        // Uitleg onder het rooster; wat niet past, komt in een tooltip.
        Component uitleg = Component.translatable("vadsrijk.huisdieren.uitleg");
        Component helpt = Component.translatable("vadsrijk.huisdieren.geen_schade");
        // Both texts are wrapped to the grid width and placed below it at 9 pixels per line.
        List<FormattedCharSequence> uitlegRegels = font.split(uitleg, ROOSTER);
        List<FormattedCharSequence> helptRegels = font.split(helpt, ROOSTER);
        int uy = gy + ROOSTER + 3;
        // Vertical space between the text start and 3 pixels above the screen bottom.
        int ruimte = top + this.h - 3 - uy;
        // `beide` holds when both blocks plus a 3-pixel gap fit. With ruimte 30, a 2-line uitleg
        // and a 1-line helpt take 3*9+3 = 30, so both fit. With a 3-line uitleg only `kort` holds,
        // and only the helpt lines are drawn.
        boolean beide = (uitlegRegels.size() + helptRegels.size()) * 9 + 3 <= ruimte;
        boolean kort = helptRegels.size() * 9 <= ruimte;
        if (beide) {
            for (FormattedCharSequence line : uitlegRegels) {
                g.text(font, line, gx, uy, 0xFF8A5A84, false);
                uy += 9;
            }
            uy += 3;
        }
        if (beide || kort)
            // Past niet alles, dan gaat de geen-schade-tekst voor.
            for (FormattedCharSequence line : helptRegels) {
                g.text(font, line, gx, uy, 0xFF2E7A5A, false);
                uy += 9;
            }
        // If something was dropped, the complete text becomes a tooltip over the area below the
        // grid and over the counter. The height is floored at zero for small screens.
        if (!beide) {
            // De volledige tekst als tooltip onder het rooster en op de teller.
            List<Component> meer = new ArrayList<>();
            for (FormattedText line : font.getSplitter().splitLines(uitleg, 200, Style.EMPTY))
                meer.add(Component.literal(line.getString()).withStyle(ChatFormatting.GRAY));
            for (FormattedText line : font.getSplitter().splitLines(helpt, 200, Style.EMPTY))
                meer.add(Component.literal(line.getString()).withStyle(ChatFormatting.GREEN));
            tip(mx, my, gx, gy + ROOSTER + 2, ROOSTER, Math.max(0, top + this.h - gy - ROOSTER - 4), meer);
            int tw = font.width(teller.copy().withStyle(ChatFormatting.BOLD));
            tip(mx, my, left + w - 8 - tw, top, tw, 18, meer);
        }

        // Without a selection that resolves to a pet, the detail panel is skipped.
        Huisdier h = Huisdieren.van(gekozen);
        if (h == null)
            return;
        boolean heeft = bezit.contains(h.id());
        boolean loopt = h.id().equals(actief());
        // Paneel van het gekozen dier, rechts van het rooster.
        int px = gx + ROOSTER + 8;
        // The panel fills the width from 8 pixels right of the grid to 8 pixels from the screen
        // edge.
        int pw = left + w - 8 - px;
        int py = top + 21;
        // De hoogte van het voorbeeld groeit mee met het scherm.
        int ph = Mth.clamp(62 + (this.h - 250) * 2 / 3, 62, 100);
        // Panel height examples: h 250 gives 62, h 307 gives 62+57*2/3 = 100, and anything under
        // 250 stays 62.
        g.fill(px, py, px + pw, py + ph, 0xFFF0B8D8);
        g.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, heeft ? 0xFFFFF8FC : 0xFFEDE6EE);
        // The bottom 16 pixels of the panel get a darker strip as a floor under the model.
        g.fill(px + 1, py + ph - 16, px + pw - 1, py + ph - 1, heeft ? 0xFFFFE6F3 : 0xFFE2DAE4);

        HuisdierEntity e = voorbeeld(h);
        if (e != null) {
            e.silhouet = !heeft;
            // The panel draws at zoom 1.0, against 0.8 in the grid cells.
            teken(g, e, px + 1, py + 1, px + pw - 1, py + ph - 1, 1.0F);
        }
        if (!heeft)
            g.centeredText(font, Component.literal("?").withStyle(ChatFormatting.BOLD),
                    px + pw / 2, py + 6, 0xFF8A5A84);

        int iy = py + ph + 5;
        // Empty when the pet has no level entry, so the level shows as the default 1.
        CompoundTag lv = data.getCompoundOrEmpty("levels").getCompoundOrEmpty(h.id());
        Maatjes.Kracht kracht = Maatjes.van(h);
        g.text(font, Component.translatable(h.naamKey()).withStyle(ChatFormatting.BOLD), px, iy,
                heeft ? 0xFF4A1E46 : 0xFF8A5A84, false);
        if (heeft) {
            Component lvT = Component.translatable("vadsrijk.huisdieren.level", lv.getIntOr("lv", 1), 10);
            g.text(font, lvT, px + pw - font.width(lvT), iy, 0xFFB07800, false);
        }
        iy += 10;

        if (heeft) {
            long xp = lv.getLongOr("xp", 0L);
            long nodig = lv.getLongOr("nodig", 0L);
            g.fill(px, iy, px + pw, iy + 3, 0xFFE8C8DC);
            // The XP bar fills pw*min(1, xp/nodig). With pw 150, xp 30 and nodig 120 that is 37
            // pixels. When nodig is 0, the bar is drawn full and gold.
            g.fill(px, iy, px + (nodig > 0 ? (int) (pw * Math.min(1.0, (double) xp / nodig)) : pw), iy + 3,
                    nodig > 0 ? 0xFFFF5FAF : 0xFFFFC040);
            iy += 6;
        }

        // The role chip gets pink colours for STEUNER and amber for any other role.
        boolean steun = kracht.rol() == Maatjes.Rol.STEUNER;
        Component rol = Component.translatable(kracht.rol().naamKey());
        int rw = font.width(rol) + 6;
        g.fill(px, iy - 1, px + rw, iy + 9, steun ? 0xFFFF9CC8 : 0xFFFFD27A);
        g.text(font, rol, px + 3, iy, steun ? 0xFF7A1E50 : 0xFF6A4200, false);
        // Beside the chip, the status reads either that the pet walks along or that it is not
        // owned yet.
        if (loopt || !heeft)
            g.text(font, Component.translatable(loopt ? "vadsrijk.huisdieren.loopt_mee" : "vadsrijk.huisdieren.nog_niet"),
                    px + rw + 4, iy, loopt ? 0xFF2E9E5A : 0xFFD0306A, false);
        iy += 12;

        g.text(font, Component.translatable(kracht.naamKey()).withStyle(ChatFormatting.BOLD), px, iy, 0xFFB07800, false);
        iy += 10;
        // Onderaan blijft ruimte voor de knop en, zonder huisdier, de melding.
        boolean geenMee = actief().isEmpty();
        // Lowest y for body text. The extra 11 pixels without an active pet make room for the
        // notice drawn at by-11 above the button. The helper `h()` is needed because the local `h`
        // here is the pet.
        int stop = top + h() - (geenMee ? 45 : 34);
        for (FormattedCharSequence line : font.split(Component.translatable(kracht.tekstKey()), pw)) {
            // The kind description stops 30 pixels above `stop`. The passive and bonus lines below
            // have no limit.
            if (iy > stop - 30)
                break;
            g.text(font, line, px, iy, 0xFF8A5A84, false);
            iy += 9;
        }
        // Het passieve deel van de kracht.
        for (FormattedCharSequence line : font.split(Component.translatable("vadsrijk.huisdieren.passief",
                Component.translatable("vadsrijk.huisdier.kracht." + kracht.id() + ".passief")), pw)) {
            g.text(font, line, px, iy, 0xFF2E7A5A, false);
            iy += 9;
        }
        if (AltijdBonus.van(h.id()) != null)
            for (FormattedCharSequence line : font.split(Component.translatable("vadsrijk.huisdieren.altijd",
                    Component.translatable(AltijdBonus.tekstKey(h.id()))), pw)) {
                g.text(font, line, px, iy, 0xFF1F6A9A, false);
                iy += 9;
            }
        // De vahoegje toont ook zijn groeistadium.
        if (h.id().equals("vahoegje")) {
            int st = data.getIntOr("vahoegje", 0);
            g.text(font, Component.translatable("vadsrijk.huisdieren.stadium." + Math.min(1, st)),
                    px, iy, 0xFFB0307A, false);
            iy += 9;
            g.text(font, Component.translatable("vadsrijk.vahoegje.groei.scherm",
                    st, data.getIntOr("vahoegje_max", 6)), px, iy, 0xFFB0307A, false);
            iy += 9;
        }
        iy += 3;

        if (!heeft) {
            g.text(font, Component.translatable("vadsrijk.huisdieren.hoe").withStyle(ChatFormatting.BOLD), px, iy, 0xFFB07800, false);
            iy += 10;
            Component pech = pechTekst(h.id());
            // With pity data, 24 pixels are kept free so the pity text and bar still fit under the
            // source text.
            int bronStop = pech == null ? stop : stop - 24;
            for (FormattedCharSequence line : font.split(Component.translatable(h.bronKey()), pw)) {
                if (iy > bronStop)
                    break;
                g.text(font, line, px, iy, 0xFF9A3A7A, false);
                iy += 9;
            }
            // Pity-tekst met voortgangsbalk.
            if (pech != null) {
                iy += 2;
                for (FormattedCharSequence line : font.split(pech, pw)) {
                    if (iy > stop)
                        break;
                    g.text(font, line, px, iy, 0xFF7A4AB0, false);
                    iy += 9;
                }
                CompoundTag c = data.getCompoundOrEmpty("petpech").getCompoundOrEmpty(h.id());
                int n1 = c.getIntOr("pech", 0);
                // Floored at 1 so the bar division cannot divide by zero. With pw 150, pech 10 and
                // pity 25 the bar is 150*10/25 = 60 pixels, and it turns gold once pech reaches
                // pity.
                int pity = Math.max(1, c.getIntOr("pity", 25));
                // The bar and its tooltip are drawn only if they still fit within 4 pixels below
                // `stop`.
                if (iy <= stop + 4) {
                    g.fill(px, iy + 1, px + pw, iy + 5, 0xFFE8C8DC);
                    g.fill(px, iy + 1, px + pw * Math.min(n1, pity) / pity, iy + 5,
                            n1 >= pity ? 0xFFFFC040 : 0xFFB070E0);
                    tip(mx, my, px, iy, pw, 6, List.of(
                            Component.translatable("vadsrijk.vint.pech.balk", n1, pity)
                                    .withStyle(ChatFormatting.LIGHT_PURPLE),
                            Component.translatable("vadsrijk.dungeon.pech.uitleg")
                                    .withStyle(ChatFormatting.GRAY)));
                    iy += 8;
                }
            }
        } else {
            for (FormattedCharSequence line : font.split(Component.translatable(h.tekstKey()).withStyle(ChatFormatting.ITALIC), pw)) {
                if (iy > stop)
                    break;
                g.text(font, line, px, iy, 0xFF8A5A84, false);
                iy += 9;
            }
        }

        int by = top + h() - 24;
        // An owned pet that is not active gets a button sending "kies" with its id. The active pet
        // gets a "geen" button. Unowned pets get no button.
        if (heeft && !loopt)
            knop(g, mx, my, px, by, pw, 18, Component.translatable("vadsrijk.huisdieren.meenemen"), true,
                    () -> {
                        CompoundTag a = new CompoundTag();
                        a.putString("id", h.id());
                        doe("kies", a);
                    });
        else if (loopt)
            knop(g, mx, my, px, by, pw, 18, Component.translatable("vadsrijk.huisdieren.thuislaten"), true,
                    () -> doe("geen"));
        if (geenMee) {
            Component c = Component.translatable("vadsrijk.huisdieren.geen_actief");
            // A notice too wide for the panel is cut to its first wrapped line.
            g.text(font, font.width(c) <= pw ? c.getVisualOrderText() : font.split(c, pw).get(0),
                    px, by - 11, 0xFF8A5A84, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling anywhere over the screen turns the page: scrolling down goes forward. The
        // event is consumed even at the first or last page, and the click sound plays only when
        // the page actually changed.
        if (sy != 0 && binnen((int) mx, (int) my, left, top, w, h)) {
            int oud = pagina;
            pagina = Paginas.klem(pagina + (sy < 0 ? 1 : -1), Huisdieren.alle().size(), PER_PAGINA);
            if (pagina != oud)
                geluid(SoundEvents.UI_BUTTON_CLICK, 1.2F);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Reads the inherited height field `h`, which the local `Huisdier h` in `inhoud` shadows.
     */
    private int h() {
        return h;
    }

    /** Tekent het dier langzaam draaiend binnen het gegeven vak. */
    private void teken(GuiGraphicsExtractor g, HuisdierEntity e, int x1, int y1, int x2, int y2, float zoom) {
        Minecraft mc = Minecraft.getInstance();
        // The scissor clips the model to the box and is released at the end of the method.
        g.enableScissor(x1, y1, x2, y2);
        float hoog = 0.6F;
        float breed = 0.7F;
        // Fits a model area 0.6 high and 0.7 wide into 72% of the box height and 80% of its width,
        // times zoom. For a 40x40 box at zoom 0.8: min(48, 45.7)*0.8 is about 36.6.
        float schaal = Math.min((y2 - y1) * 0.72F / hoog, (x2 - x1) * 0.8F / breed) * zoom;
        // One full turn every 10 seconds of wall-clock time, independent of ticks.
        float yaw = (System.currentTimeMillis() % 10000L) / 10000.0F * 360.0F;
        // The pose turns the model half a turn around Z for GUI drawing, and the camera tilts it
        // about 12 degrees around X.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(0.20943952F);
        pose.mul(camera);
        // Each current rotation is copied into its previous value, so extraction at partial tick
        // 1.0 gives exactly this yaw with no interpolation jump.
        e.yBodyRot = 180.0F + yaw;
        e.yBodyRotO = e.yBodyRot;
        e.setYRot(180.0F + yaw);
        e.yRotO = e.getYRot();
        e.setXRot(0.0F);
        e.yHeadRot = e.getYRot();
        e.yHeadRotO = e.getYRot();
        EntityRenderState state = mc.getEntityRenderDispatcher().extractEntity(e, 1.0F);
        // Shadow and outline are cleared so the preview draws without a ground shadow or glow.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Both the scale and the box corners are multiplied by the inherited `menuSchaal`. The y
        // offset lifts the model by half its height plus 2/schaal.
        float ms = menuSchaal;
        g.entity(state, schaal * ms, new Vector3f(0.0F, hoog * 0.5F + 2.0F / schaal, 0.0F),
                pose, camera, Math.round(x1 * ms), Math.round(y1 * ms), Math.round(x2 * ms), Math.round(y2 * ms));
        g.disableScissor();
    }
}
