/*
 * Draws a mount's dressing panel, where looks from the tag are listed as clickable squares, one
 * row group per appearance axis, with the pick kept in keuzeAs and keuzeId. The squares register
 * tooltips and click callbacks with the screen through paneelTip and paneelKlik during teken, so a
 * click changes the selection and the next teken shows it. Below the squares the panel shows how
 * to obtain the picked look and one action button. The button sends the species, axis and id
 * through paneelDoe as "kleed", "koop_look" or "ruil". pasAan lets a preview show the picked look
 * while the panel is open.
 */
package nl.qualero.guhs.feature.vadsrijk.rijdier.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.RijdierScherm;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.rijdier.RijdierExtraRegistry;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/**
 * Het aankleed-paneel in het rijdierscherm: per as (vacht, patroon, tuig) een rij vakjes
 * om te kiezen, met daaronder uitleg en een knop om aan te trekken, te kopen of te ruilen.
 */
public final class AankleedPaneel {

    /**
     * VAK is the square's size in pixels and STAP is the spacing from one square to the next,
     * which leaves a 2-pixel gap.
     */
    private static final int VAK = 12;
    private static final int STAP = 14;

    /** Of het paneel openstaat. */
    public boolean open;
    /**
     * A null axis means nothing is picked. A non-null axis with an empty keuzeId means the "none"
     * square on that axis is picked.
     */
    @Nullable private Uiterlijk.As keuzeAs;
    private String keuzeId = "";

    /** Vergeet de huidige keuze. */
    public void wis() {
        keuzeAs = null;
        keuzeId = "";
    }

    /** Het uiterlijk uit de tag, met de gekozen look erin zolang het paneel open is. */
    public String pasAan(RijdierSoort soort, CompoundTag tag) {
        String[] delen = Uiterlijk.delen(tag.getStringOr("uiterlijk", ""));
        // When the panel is closed or nothing is picked, the tag's appearance is rebuilt
        // unchanged. Picking the "none" square puts an empty string on that axis.
        if (open && keuzeAs != null) delen[keuzeAs.ordinal()] = keuzeId;
        return Uiterlijk.maak(delen[0], delen[1], delen[2]);
    }

    /** De looks in de tag die bij deze as horen. */
    private static List<CompoundTag> looks(CompoundTag tag, Uiterlijk.As as) {
        List<CompoundTag> lijst = new ArrayList<>();
        ListTag lijstTag = tag.getListOrEmpty("looks");
        for (int i = 0; i < lijstTag.size(); i++) {
            CompoundTag look = lijstTag.getCompoundOrEmpty(i);
            // Entries without an "as" string read as empty, so they match no axis whose id is
            // non-empty.
            if (look.getStringOr("as", "").equals(as.id())) lijst.add(look);
        }
        return lijst;
    }

    /** Tekst die uitlegt hoe je aan een look komt, met de voortgang als die er is. */
    public static Component bronTekst(CompoundTag c, int veren) {
        String bron = c.getStringOr("bron", "");
        String tekst = c.getStringOr("tekst", "");
        // "stal" formats waarde as coins, and "veren" passes the cost and the player's current
        // feathers. "baas" builds an entity name key from sleutel, so "ns:naam" becomes
        // "entity.ns.naam". Any other source only translates tekst.
        Component t = switch (bron) {
            case "stal" -> Component.translatable(tekst, Spelers.munten(c.getLongOr("waarde", 0L)));
            case "veren" -> Component.translatable(tekst,
                    c.getLongOr("waarde", 0L), veren);
            case "baas" -> Component.translatable(tekst,
                    Component.translatable("entity." + c.getStringOr("sleutel", "").replace(':', '.')));
            default -> Component.translatable(tekst);
        };
        // Progress is appended only when nodig is positive. For example, heb 2 and nodig 5 pass 2
        // and 5 to the short progress key.
        if (c.getIntOr("nodig", 0) > 0) {
            // copy gives a mutable component that the progress text can be appended to.
            t = t.copy().append(Component.translatable("vadsrijk.rijdier.voortgang_kort",
                    c.getIntOr("heb", 0), c.getIntOr("nodig", 0)));
        }
        return t;
    }

    /**
     * y moves down as rows are drawn. The bottom 44 pixels above onderkant are kept for the
     * feather count and the button.
     */
    public void teken(RijdierScherm scherm, GuiGraphicsExtractor gfx, int mx, int my, RijdierSoort soort, CompoundTag tag,
                      CompoundTag data, int x, int y, int breedte, int onderkant) {
        Font font = scherm.paneelFont();
        boolean stal = data.getBooleanOr("stal", false);
        int veren = data.getIntOr("veren", 0);
        String[] gekleed = Uiterlijk.delen(tag.getStringOr("uiterlijk", ""));
        // This stays null unless the picked look is drawn in one of the rows this frame.
        CompoundTag gekozen = null;

        /* per as een kopje en een rij vakjes */
        for (Uiterlijk.As as : Uiterlijk.As.values()) {
            List<CompoundTag> lijst = looks(tag, as);
            if (lijst.isEmpty()) continue;
            String asKey = "vadsrijk.rijdier.as." + as.id();
            // A species-specific heading key is used when one exists, otherwise the generic axis
            // key.
            if (I18n.exists(asKey + "." + soort.id())) asKey += "." + soort.id();
            gfx.text(font, Component.translatable(asKey).withStyle(ChatFormatting.BOLD), x, y, 0xFF4A1E46, false);
            y += 10;
            // Columns that fit the width, at least one. A width of 100 gives 100 / 14 = 7 columns.
            int kolommen = Math.max(1, breedte / STAP);
            int teller = 0;
            /* een leeg vakje om deze as uit te zetten; vacht heeft er geen */
            if (as != Uiterlijk.As.VACHT) {
                int sx = x;
                boolean sel = keuzeAs == as && keuzeId.isEmpty();
                boolean draagt = gekleed[as.ordinal()].isEmpty(); // niets gedragen op deze as
                // The border colour puts selected before worn before default.
                gfx.fill(sx, y, sx + VAK, y + VAK, sel ? 0xFFFF2F8F : (draagt ? 0xFF2E9E5A : 0xFFB890AC));
                gfx.fill(sx + 1, y + 1, sx + VAK - 1, y + VAK - 1, 0xFFFFF4FA);
                gfx.text(font, "×", sx + 3, y + 2, 0xFF9A7090, false);
                scherm.paneelTip(mx, my, sx, y, VAK, VAK, List.of(Component.translatable("vadsrijk.rijdier.geen")));
                scherm.paneelKlik(sx, y, VAK, VAK, () -> {
                    keuzeAs = as;
                    keuzeId = "";
                });
                teller++;
            }
            for (CompoundTag look : lijst) {
                String id = look.getStringOr("id", "");
                Uiterlijk.Variant variant = Uiterlijk.van(soort, as, id);
                // Looks with no known variant are skipped and do not take a grid slot.
                if (variant == null) continue;
                // Slot position from the running counter. With 7 columns, teller 8 lands in column
                // 1, row 1, at x+14, y+14.
                int sx = x + (teller % kolommen) * STAP;
                int sy = y + (teller / kolommen) * STAP;
                boolean heeft = look.getBooleanOr("heeft", false);
                // An empty fur value counts as wearing "naturel".
                boolean draagt = as == Uiterlijk.As.VACHT
                        ? gekleed[0].isEmpty() ? id.equals("naturel") : gekleed[0].equals(id)
                        : gekleed[as.ordinal()].equals(id);
                boolean sel = keuzeAs == as && keuzeId.equals(id);
                if (sel) gekozen = look;
                gfx.fill(sx, sy, sx + VAK, sy + VAK, sel ? 0xFFFF2F8F : (draagt ? 0xFF2E9E5A : 0xFFB890AC));
                // Unowned looks keep their RGB but get alpha 0x50, so they show faded.
                int kleur = heeft ? variant.kleur() : (variant.kleur() & 0x00FFFFFF) | 0x50000000;
                gfx.fill(sx + 1, sy + 1, sx + VAK - 1, sy + VAK - 1,
                        as == Uiterlijk.As.TUIG ? (heeft ? 0xFFFFF4FA : 0xFFE6DCE4) : kleur);
                if (as == Uiterlijk.As.TUIG && RijdierExtraRegistry.TUIG.containsKey(id)) {
                    gfx.pose().pushMatrix();
                    gfx.pose().translate(sx + 1, sy + 1);
                    // Scaling by 0.625 shrinks a 16-pixel item to 10 pixels, which fits inside the
                    // 12-pixel square minus its 1-pixel border.
                    gfx.pose().scale(0.625F, 0.625F);
                    gfx.item(new ItemStack(RijdierExtraRegistry.TUIG.get(id).get()), 0, 0);
                    gfx.pose().popMatrix();
                } else if (as == Uiterlijk.As.PATROON) {
                    gfx.text(font, symbool(id), sx + 3, sy + 2, heeft ? 0xFF4A1E46 : 0xFF9A8094, false);
                }
                if (!heeft) {
                    // Unowned looks get a small light corner badge marked "?".
                    gfx.fill(sx + VAK - 5, sy, sx + VAK, sy + 5, 0xC0FFFFFF);
                    gfx.text(font, "?", sx + VAK - 5, sy - 1, 0xFF6A4A64, false);
                }
                List<Component> tip = new ArrayList<>();
                tip.add(Component.translatable(variant.naamKey()).withStyle(ChatFormatting.BOLD));
                tip.add(heeft
                        ? Component.translatable("vadsrijk.economie.rijdieren.van_jou").withStyle(ChatFormatting.GREEN)
                        : bronTekst(look, veren).copy().withStyle(ChatFormatting.GRAY));
                scherm.paneelTip(mx, my, sx, sy, VAK, VAK, tip);
                scherm.paneelKlik(sx, sy, VAK, VAK, () -> {
                    keuzeAs = as;
                    keuzeId = id;
                });
                teller++;
            }
            // Rows round up. For example, 8 squares in 7 columns take 2 rows, so y moves 28 + 3
            // pixels.
            y += ((teller + kolommen - 1) / kolommen) * STAP + 3;
        }
        // The feather count sits at a fixed height above the bottom, whatever y has reached.
        gfx.text(font, Component.translatable("vadsrijk.rijdier.veren", veren), x, onderkant - 34, 0xFFB07800, false);

        if (keuzeAs == null) {
            for (var regel : font.split(Component.translatable("vadsrijk.rijdier.paneel_uitleg"), breedte)) {
                // Wrapped lines stop before they would run into the reserved bottom area.
                if (y > onderkant - 44) break;
                gfx.text(font, regel, x, y, 0xFF8A5A84, false);
                y += 9;
            }
            return;
        }
        Uiterlijk.As as = keuzeAs;
        String id = keuzeId;
        // If a non-empty pick is not among the drawn looks, neither the explanation nor the button
        // is shown.
        if (gekozen == null && !id.isEmpty()) return; // gekozen look staat niet in de lijst

        if (gekozen != null) {
            Uiterlijk.Variant variant = Uiterlijk.van(soort, as, id);
            if (variant != null) {
                gfx.text(font, Component.translatable(variant.naamKey()).withStyle(ChatFormatting.BOLD), x, y, 0xFF4A1E46, false);
                y += 10;
            }
            if (!gekozen.getBooleanOr("heeft", false)) {
                for (var regel : font.split(bronTekst(gekozen, veren), breedte)) {
                    if (y > onderkant - 44) break;
                    gfx.text(font, regel, x, y, 0xFF9A3A7A, false);
                    y += 9;
                }
            }
        }

        /* de knop: aantrekken als je de look hebt, anders kopen of ruilen naar de bron */
        boolean heeft = gekozen == null || gekozen.getBooleanOr("heeft", false);
        // The button sits 22 pixels above the bottom and is 16 pixels high.
        int knopY = onderkant - 22;
        // The same payload is sent for dressing, buying and trading. An empty id asks to clear
        // that axis.
        CompoundTag actie = new CompoundTag();
        actie.putString("soort", soort.id());
        actie.putString("as", as.id());
        actie.putString("id", id);

        if (heeft) {
            String[] delen = Uiterlijk.delen(tag.getStringOr("uiterlijk", ""));
            // For fur, an empty worn value matches both an empty id and "naturel", the same rule
            // the squares use.
            boolean draagt = as == Uiterlijk.As.VACHT
                    ? delen[0].isEmpty() ? (id.isEmpty() || id.equals("naturel")) : delen[0].equals(id)
                    : delen[as.ordinal()].equals(id);
            // The button stays visible but is disabled when the look is already worn.
            scherm.paneelKnop(gfx, mx, my, x, knopY, breedte, 16,
                    Component.translatable(draagt ? "vadsrijk.rijdier.draagt" : "vadsrijk.rijdier.aantrekken"),
                    !draagt, () -> scherm.paneelDoe("kleed", actie));
        } else {
            // gekozen cannot be null here, because heeft is true whenever gekozen is null.
            String bron = gekozen.getStringOr("bron", "");
            long waarde = gekozen.getLongOr("waarde", 0L);
            // Sources other than "stal" and "veren" get no button.
            if (bron.equals("stal")) {
                // Buying is enabled only when the stal flag is set and the coin balance covers
                // waarde.
                scherm.paneelKnop(gfx, mx, my, x, knopY, breedte, 16,
                        Component.translatable("vadsrijk.economie.stal.koop", Spelers.munten(waarde)),
                        stal && data.getLongOr("munten", 0L) >= waarde,
                        () -> scherm.paneelDoe("koop_look", actie));
            } else if (bron.equals("veren")) {
                // Trading is enabled once the player's feathers reach waarde.
                scherm.paneelKnop(gfx, mx, my, x, knopY, breedte, 16,
                        Component.translatable("vadsrijk.rijdier.ruil_knop", waarde),
                        veren >= waarde, () -> scherm.paneelDoe("ruil", actie));
            }
        }
    }

    /** Het teken dat in het vakje van een patroon staat. */
    private static String symbool(String patroon) {
        return switch (patroon) {
            case "vlekjes" -> "•";
            case "streepjes" -> "≡";
            case "sterretjes" -> "★";
            case "hartjes" -> "♥";
            case "glitter" -> "✦";
            // Any id starting with "kwast_" shares one symbol. Other unknown ids show "?".
            default -> patroon.startsWith("kwast_") ? "¥" : "?";
        };
    }

}
