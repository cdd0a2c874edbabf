/*
 * Turns a CompoundTag that describes one place into the text of a list row: a name, a line below
 * it, a coordinate label and tooltip lines, and it sends a request to the server when the row is
 * clicked. Every method reads the same keys with defaults, so a missing key falls back to an empty
 * string, level 1 or state 0. A non-empty "dicht" string marks the place as closed. A closed place
 * shows "???" as its name, only its closing reason below, and no coordinate or click hint.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPayloads;

/**
 * Weergave van een plek-regel: naam, onderregel, coördinaat, tooltip en klik-actie.
 */
public final class PlekRij {
    public static final int HOOG = 21;

    private static final int ROOD  = 0xC0204E;
    private static final int GROEN = 0x1F7A44;
    private static final int AMBER = 0x8A6000;
    private static final int GRIJS = 0x8A7484;
    private static final String T = "vadsrijk.ambacht.plek.";

    private PlekRij() {}

    /**
     * Any non-empty "dicht" string counts as closed, and that same string becomes the suffix of
     * the reason key in onder and tip.
     */
    public static boolean dicht(CompoundTag t)  { return !t.getStringOr("dicht", "").isEmpty(); }
    public static boolean wijst(CompoundTag t)  { return t.getBooleanOr("wijs", false); }
    /** Alleen een open plek met bekende positie is klikbaar. */
    public static boolean klikbaar(CompoundTag t) { return !dicht(t) && t.contains("pos"); }

    public static Component naam(CompoundTag t) {
        return dicht(t) ? Component.literal("???") : Component.translatable(t.getStringOr("n", ""));
    }

    /**
     * Both levels default to 1, so a tag without them is never too low; for example, jij 3 against
     * lv 5 is too low and shows red.
     */
    private static boolean laag(CompoundTag t) { return t.getIntOr("jij", 1) < t.getIntOr("lv", 1); }

    /** De vereiste ambacht en het niveau; rood met het eigen niveau als dat te laag is. */
    private static MutableComponent eis(CompoundTag t) {
        Component amb = Component.translatable(t.getStringOr("amb", ""));
        return laag(t)
                ? Component.translatable(T + "eis.laag", amb,
                        t.getIntOr("lv", 1), t.getIntOr("jij", 1)).withColor(ROOD)
                : Component.translatable(T + "eis", amb, t.getIntOr("lv", 1)).withColor(GRIJS);
    }

    private static String staatKey(CompoundTag t) {
        return switch (t.getIntOr("st", 0)) {
            // st 1 maps to "geweest", st 2 to "klaar", and every other value, including a missing
            // 0, maps to "niet"; the korf flag adds ".korf" except for state 2, so st 1 with korf
            // gives "geweest.korf".
            case 1 -> t.getBooleanOr("korf", false) ? "geweest.korf" : "geweest";
            case 2 -> "klaar";
            default -> t.getBooleanOr("korf", false) ? "niet.korf" : "niet";
        };
    }

    private static int staatKleur(CompoundTag t) {
        return switch (t.getIntOr("st", 0)) {
            case 1 -> AMBER;
            case 2 -> GROEN;
            default -> GRIJS;
        };
    }

    /** De regel onder de naam: eis met staat, of de reden waarom de plek dicht is. */
    public static Component onder(CompoundTag t) {
        if (dicht(t)) {
            return Component.translatable(t.getStringOr("soort", ""))
                    .append(" · ")
                    .append(Component.translatable(T + "dicht." + t.getStringOr("dicht", "")))
                    .withColor(GRIJS);
        }
        // An empty parent lets the requirement, the separator and the state keep their own
        // colours, instead of one colour for the whole line.
        return Component.empty()
                .append(eis(t))
                .append(Component.literal(" · ").withColor(GRIJS))
                .append(Component.translatable(T + "st." + staatKey(t)).withColor(staatKleur(t)));
    }

    /** De X- en Z-coördinaat van de plek, gemarkeerd als de wijzer erop staat. */
    public static Component punt(CompoundTag t) {
        // Closed places and places without a "pos" key get an empty label, so the 0L default below
        // is only reached when "pos" exists.
        if (!klikbaar(t)) return Component.empty();
        // "pos" holds a packed BlockPos long; the row shows only X and Z, while the tooltip also
        // shows Y.
        BlockPos b = BlockPos.of(t.getLongOr("pos", 0L));
        MutableComponent c = Component.literal(b.getX() + ", " + b.getZ());
        return wijst(t) ? Component.literal("▸ ").append(c).withColor(0xE0489A) : c.withColor(GRIJS);
    }

    public static List<Component> tip(CompoundTag t) {
        List<Component> l = new ArrayList<>();
        // copy() gives a MutableComponent, because naam returns a plain Component and withStyle
        // needs a mutable one.
        l.add(naam(t).copy().withStyle(dicht(t) ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE));
        l.add(Component.translatable(t.getStringOr("soort", "")).withStyle(ChatFormatting.GRAY));
        // Closed places stop after name, kind and reason, so no requirement, state or click hint
        // is added.
        if (dicht(t)) {
            l.add(Component.translatable(T + "dicht." + t.getStringOr("dicht", ""))
                    .withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY));
            return l;
        }
        l.add(Component.translatable(T + "tip.eis",
                        Component.translatable(t.getStringOr("amb", "")),
                        t.getIntOr("lv", 1), t.getIntOr("jij", 1))
                .withStyle(laag(t) ? ChatFormatting.RED : ChatFormatting.GREEN));
        // The state line is green only for state 2 and gold otherwise.
        l.add(Component.translatable(T + "tip." + staatKey(t))
                .withStyle(t.getIntOr("st", 0) == 2 ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        if (klikbaar(t)) {
            BlockPos b = BlockPos.of(t.getLongOr("pos", 0L));
            l.add(Component.translatable(T + "punt", b.getX(), b.getY(), b.getZ())
                    .withStyle(ChatFormatting.GRAY));
            // The hint switches to the "klik.uit" key when the marker already points at this
            // place, because the click toggles it.
            l.add(Component.translatable(T + (wijst(t) ? "klik.uit" : "klik"))
                    .withStyle(ChatFormatting.AQUA));
        }
        return l;
    }

    /** Vraagt de server de wijzer op deze groep te zetten of eraf te halen. */
    public static void klik(CompoundTag t, String terug) {
        // The payload carries the tag's "id" as "groep" (empty if absent) and the caller's string
        // as "terug", under the action "wijs".
        CompoundTag a = new CompoundTag();
        a.putString("groep", t.getStringOr("id", ""));
        a.putString("terug", terug);
        ClientPacketDistributor.sendToServer(
                new AmbachtPayloads.Doe("wijs", a));
    }
}
