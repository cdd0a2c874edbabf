package nl.qualero.guhs.feature.guhwinter.spellen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;
import nl.qualero.guhs.world.ModDimensions;

import org.slf4j.Logger;

/**
 * De brug tussen de spellen en de rest van GuhWinter.
 *
 * <p>De spellen lezen en schrijven hier de pepernoten van een speler, de fase van het
 * evenement, de ankers op het plein (met vaste plekken als er nog geen anker is gezet)
 * en de wereld waarin het plein ligt.
 */
public final class SpelBrug {

    private static final Logger LOG = LogUtils.getLogger();

    public static final String PEPERNOOT_ID = "guhwinter_pepernoot";

    /** Waar de vijver ligt; de vijver-route loopt eromheen. */
    public static final BlockPos VIJVER = new BlockPos(-310, 31, -700);

    /** De rand van de speelplaats en de hoogte van de vloer. */
    public static final int PLEIN_X0 = -350, PLEIN_X1 = -276;
    public static final int PLEIN_Z0 = -735, PLEIN_Z1 = -661;
    public static final int PLEIN_Y = 30;

    public static final String VOOR = "VOOR";
    public static final String SINT = "SINT";
    public static final String PAKJESAVOND = "PAKJESAVOND";
    public static final String KERST = "KERST";
    public static final String OUDJAAR = "OUDJAAR";
    public static final String AFGELOPEN = "AFGELOPEN";
    public static final String ONBEKEND = "ONBEKEND";

    /**
     * Een punt op de speelplaats dat de mapbouwers op naam hebben genoemd (X, Y, Z en
     * de richting waarin de speler kijkt).
     */
    public record Anker(String naam, Vec3 pos, float yaw) {
        public BlockPos blok() {
            return BlockPos.containing(pos);
        }
    }

    private SpelBrug() {
    }

    // ── de pepernoot en hoe we haar bijhouden ─────────────────────────────────

    @Nullable
    public static Item pepernoot() {
        return Guhwinter.PEPERNOOT.get();
    }

    public static boolean isPepernoot(ItemStack stack) {
        Item p = pepernoot();
        // False when the item is not registered or the stack is empty.
        return p != null && !stack.isEmpty() && stack.is(p);
    }

    public static int tel(ServerPlayer player) {
        return Guhwinter.telPepernoten(player);
    }

    public static boolean neem(ServerPlayer player, int n) {
        return Guhwinter.neemPepernoten(player, n);
    }

    public static boolean geef(ServerPlayer player, int n) {
        // A count of zero or less gives nothing, but still reports true.
        if (n > 0) Guhwinter.geefPepernoten(player, n);
        return true;
    }

    public static String fase(MinecraftServer server) {
        return Guhwinter.fase(server).name();
    }

    public static boolean open(MinecraftServer server) {
        // Every phase except AFGELOPEN counts as open.
        return !AFGELOPEN.equals(fase(server));
    }

    /**
     * Of de huidige fase van GuhWinter bij oudjaar hoort.
     */
    public static boolean oudjaar(MinecraftServer server) {
        return Guhwinter.fase(server).oudjaar();
    }

    // ── de speelplaats en haar ankers ─────────────────────────────────────────

    /**
     * Niets te vergeten: de ankers worden bij iedere vraag opnieuw uit GuhWinter gelezen.
     */
    public static void vergeet() {
    }

    /**
     * The map is rebuilt on every call, which is why vergeet has nothing to clear. Two anchors
     * with the same name keep only the last one.
     */
    private static Map<String, Anker> alle(MinecraftServer server) {
        Map<String, Anker> uit = new HashMap<>();
        for (GuhwinterAnkers.Anker a : GuhwinterAnkers.alle().values()) {
            uit.put(a.naam(), new Anker(a.naam(), a.vec(), a.yaw()));
        }
        return uit;
    }

    public static boolean heeftAnkers(MinecraftServer server) {
        return !alle(server).isEmpty();
    }

    @Nullable
    public static Anker anker(MinecraftServer server, String naam) {
        Anker a = alle(server).get(naam);
        // A placed anchor always wins over its fixed spot. Null comes back only when neither
        // exists.
        return a != null ? a : terugval(naam);
    }

    /**
     * De ankers met dit voorvoegsel, gesorteerd: {@code naam_0}, {@code naam_1}, … —
     * tot de eerste ontbreekt (hoogstens 64). Zo lopen de vijver-route en de
     * verstopplekken in de goede volgorde. Is er geen enkel anker gezet, dan komen de
     * vaste plekken uit {@link #terugval}.
     */
    public static List<Anker> ankers(MinecraftServer server, String voorvoegsel) {
        Map<String, Anker> alle = alle(server);
        List<Anker> uit = new ArrayList<>();
        // The search stops at the first gap: with _0, _1 and _3 placed, only two anchors come
        // back.
        for (int i = 0; i < 64; i++) {
            Anker a = alle.get(voorvoegsel + "_" + i);
            if (a == null) break;
            uit.add(a);
        }
        // The fixed spots are used only when not even "_0" has been placed, so placed anchors and
        // fixed spots never mix in one route.
        if (uit.isEmpty()) {
            for (int i = 0; i < 64; i++) {
                Anker a = terugval(voorvoegsel + "_" + i);
                if (a == null) break;
                uit.add(a);
            }
        }
        return uit;
    }

    /**
     * Vaste plekken voor als de mapbouwers voor deze naam nog geen anker hebben gezet,
     * of {@code null} als er voor de naam geen vaste plek is.
     */
    @Nullable
    static Anker terugval(String naam) {
        // de vijver-route: acht haltes, gelijkmatig rond de vijver (straal 9)
        if (naam.startsWith("vijver_route_")) {
            // A suffix that is not a number makes parseInt throw, so every name with this prefix
            // must end in digits.
            int i = Integer.parseInt(naam.substring("vijver_route_".length()));
            int n = 8;
            if (i >= n) return null;
            // With eight stops, stop 2 lies at a quarter turn: cos 0, sin 1, which gives (-309.5,
            // 31, -690.5).
            double hoek = 2 * Math.PI * i / n;
            return new Anker(naam, new Vec3(VIJVER.getX() + 0.5 + Math.cos(hoek) * 9,
                    VIJVER.getY(), VIJVER.getZ() + 0.5 + Math.sin(hoek) * 9), 0f);
        }
        // de verstopplekken, gespreid over het plein
        if (naam.startsWith("pepernoot_verstop_")) {
            int i = Integer.parseInt(naam.substring("pepernoot_verstop_".length()));
            int[][] plekken = {{-345, -730}, {-281, -730}, {-345, -666}, {-281, -666},
                    {-330, -690}, {-295, -715}};
            if (i >= plekken.length) return null;
            // The 0.5 puts the point in the middle of the block. Y 31 is one above the floor at
            // PLEIN_Y.
            return new Anker(naam, new Vec3(plekken[i][0] + 0.5, 31, plekken[i][1] + 0.5), 0f);
        }
        return switch (naam) {
            // With the pond at (-310, 31, -700), this gives (-309.5, 31, -699.5).
            case "vijver_midden" -> new Anker(naam, Vec3.atBottomCenterOf(VIJVER), 0f);
            // de arcadekast en de highscoreborden
            case "arcadekast" -> new Anker(naam, new Vec3(-300.5, PLEIN_Y + 1, -680.5), 180f);
            case "highscorebord_race" -> new Anker(naam, new Vec3(-298.5, PLEIN_Y + 1, -680.5), 180f);
            case "highscorebord_schaats" -> new Anker(naam, new Vec3(-318.5, PLEIN_Y + 1, -688.5), 180f);
            // de kramen op het plein
            case "winkel" -> new Anker(naam, new Vec3(-290.5, PLEIN_Y + 1, -690.5), 90f);
            case "oliebollenkraam" -> new Anker(naam, new Vec3(-290.5, PLEIN_Y + 1, -700.5), 90f);
            default -> null;
        };
    }

    public static ServerLevel plein(MinecraftServer server) {
        ServerLevel l = server.getLevel(ModDimensions.GUHMENSION);
        // Falls back to the overworld when the dimension is not loaded.
        return l != null ? l : server.overworld();
    }
}
