package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/** Bepaalt of een plek verlicht is: door bloklicht, een speler in de buurt met een nestlantaarn,
 *  of een van de extra {@link #BRONNEN}. */
public final class Lantaarnlicht {
    public static final double STRAAL = 12.0;
    public static final int BLOK_LICHT = 10;
    public static final double DONKER_FACTOR = 0.5;

    /** Extra lichtbronnen. Een bron krijgt wereld + plek en zegt of daar licht is. */
    public static final List<BiPredicate<ServerLevel, Vec3>> BRONNEN = new CopyOnWriteArrayList<>();
    /** Extra tests die zeggen of een speler licht draagt. */
    public static final List<Predicate<Player>> DRAGERS = new CopyOnWriteArrayList<>();

    private Lantaarnlicht() {
    }

    /** Per speler: {@code [seconde, draagt licht (1) of niet (0)]}. */
    private static final java.util.Map<java.util.UUID, long[]> CACHE = new java.util.HashMap<>();

    /** Is deze plek verlicht? De goedkoopste controle eerst. */
    public static boolean inLicht(ServerLevel sl, Vec3 pos) {
        BlockPos b = BlockPos.containing(pos);
        // An unloaded position skips the block-light test and falls through to the player and
        // BRONNEN checks. A light level of 10 or more counts as lit.
        if (sl.isLoaded(b) && sl.getBrightness(LightLayer.BLOCK, b) >= BLOK_LICHT) return true; // gewoon in 't licht
        // Een speler in de buurt met een lichtvoorwerp bij zich:
        for (Player p : sl.players()) {
            // Comparing squared distance with STRAAL squared (144) avoids a square root.
            // draagtLicht is tested last because it is the costliest check.
            if (!p.isSpectator() && p.isAlive() && p.position().distanceToSqr(pos) <= STRAAL * STRAAL
                    && draagtLicht(p)) return true;
        }
        for (BiPredicate<ServerLevel, Vec3> bron : BRONNEN) if (bron.test(sl, pos)) return true;
        return false;
    }

    /** Draagt deze speler licht? Het antwoord wordt per seconde gecached. */
    public static boolean draagtLicht(Player p) {
        // Game ticks divided by 20 give whole seconds, so ticks 40 to 59 all share cache slot 2.
        // An inventory change is only seen from the next second on.
        long t = p.level().getGameTime() / 20;
        long[] c = CACHE.get(p.getUUID());
        if (c != null && c[0] == t) return c[1] == 1L;
        boolean ja = false;
        for (Predicate<Player> d : DRAGERS) if (d.test(p)) { ja = true; break; }
        if (!ja) {
            ja = lantaarn(p.getMainHandItem()) || lantaarn(p.getOffhandItem());
            // The !ja condition stops the scan at the first lantern found.
            for (int i = 0; !ja && i < p.getInventory().getContainerSize(); i++) ja = lantaarn(p.getInventory().getItem(i));
        }
        CACHE.put(p.getUUID(), new long[] {t, ja ? 1L : 0L});
        return ja;
    }

    private static boolean lantaarn(ItemStack s) {
        // Any item whose registry path contains nestlantaarn counts, whatever its namespace.
        return !s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().contains("nestlantaarn");
    }

    /** Maakt de cache leeg. */
    public static void vergeet() {
        CACHE.clear();
    }
}
