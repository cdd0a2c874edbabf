package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;

/**
 * Spawners van de zone-8-wezens: één per regio en soort, één per leider, met bodemregels.
 */
public final class Z8WezensSpawners {
    /** Kans dat een gewoon wezen als elite spawnt. */
    public static final double ELITE = 0.05;

    /** Elke spawner die deze zone registreerde. */
    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();

    /** Spawner-id → de bodem waarop hij mag spawnen. */
    static final Map<String, Z8WezensPlekken.Bodem> BODEM = new HashMap<>();

    /** Som van de spawner-maxima per gebied. */
    public static final Map<String, Integer> MAX_PER_GEBIED = new LinkedHashMap<>();

    /**
     * Makes sure the two spawn checks below are added to the shared lists only once, even when
     * registreer runs again.
     */
    private static boolean geregistreerd;

    private Z8WezensSpawners() {
    }

    /**
     * Can run more than once. The checks are added only on the first call, but the spawner tables
     * are cleared and rebuilt every time.
     */
    public static void registreer() {
        if (!geregistreerd) {
            geregistreerd = true;
            // Niet boven Y 60 op een veilige plek binnen de zone.
            Spawners.VERBODEN.add((sl, p) -> p.getY() > 60
                    && Z8WezensPlekken.veiligPlek(p.getX() + 0.5, p.getZ() + 0.5)
                    && Z8WezensPlekken.inZone(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
            // Alleen spawnen als het blok onder de plek past bij de bodem van de spawner.
            Spawners.VERBODEN_VOOR.add((s, p) -> {
                // A spawner with no BODEM entry, or no running server, gives a null level. The
                // check then returns false, so that spawn is not blocked here. It blocks only when
                // the block below does not match.
                Z8WezensPlekken.Bodem b = BODEM.get(s.id());
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                ServerLevel sl = b == null || server == null ? null : Vadsrijk.level(server);
                return sl != null && !goedeBodem(sl.getBlockState(p.below()), b);
            });
        }
        // Cleared first so a second call does not add the same maxima to MAX_PER_GEBIED again.
        ALLE.clear();
        MAX_PER_GEBIED.clear();
        BODEM.clear();

        for (Z8WezensPlekken.Regio r : Z8WezensPlekken.REGIOS) {
            // One spawner per region and species, with id "z8wezens:<regio>#<soort>". It holds at
            // most n creatures, and each has an ELITE chance of being elite.
            r.wezens().forEach((soort, n) -> addSpawner(new Spawners.Spawner(
                    "z8wezens:" + r.id() + "#" + soort, r.centrum(), r.straal(),
                    Z8WezensRegistry.SOORTEN.get(soort), n, respawn(soort),
                    r.minLevel(), r.maxLevel(), null, ELITE), r.bodem(), r.gebied()));
        }
        // All leaders are counted under the "leiders" gebied, separate from the regions.
        for (Z8WezensPlekken.Leider l : Z8WezensPlekken.LEIDERS) {
            // Eén leider per plek, op een vast level en altijd elite.
            addSpawner(new Spawners.Spawner("z8wezens:leider_" + l.naam(), l.plek(),
                    4, Z8WezensRegistry.SOORTEN.get(l.soort()), 1, 6000,
                    l.level(), l.level(), null, 1.0), l.bodem(), "leiders");
        }
    }

    /**
     * Respawn value per species. Any species not listed gets 850.
     */
    private static int respawn(String soort) {
        return switch (soort) {
            case "everzwijn", "trommelaar", "harnasje" -> 1000;
            case "meeuw", "mol" -> 700;
            default -> 850;
        };
    }

    private static void addSpawner(Spawners.Spawner s, Z8WezensPlekken.Bodem bodem, String gebied) {
        Spawners.registreer(s);
        ALLE.add(s);
        BODEM.put(s.id(), bodem);
        // Maxima add up per gebied. For example, two regions in one gebied with maxima 3 and 4
        // give 7.
        MAX_PER_GEBIED.merge(gebied, s.max(), Integer::sum);
    }

    /** Past deze blokstaat bij de gevraagde {@link Z8WezensPlekken.Bodem}? */
    public static boolean goedeBodem(BlockState s, Z8WezensPlekken.Bodem bodem) {
        Block b = s.getBlock();
        // Gravel is in the sets for ZAND, GRAS and RUINE.
        boolean aarde = s.is(BlockTags.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.PODZOL)
                || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.MOSS_BLOCK)
                || s.is(Blocks.MUD) || s.is(Blocks.MYCELIUM);
        boolean zand = s.is(BlockTags.SAND) || s.is(Blocks.SANDSTONE) || s.is(Blocks.GRAVEL);
        // There is no default case, so every Bodem value needs its own case here.
        return switch (bodem) {
            case GRAS -> aarde || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.STONE) || s.is(Blocks.ANDESITE)
                    || s.is(Blocks.GRAVEL)
                    // Gekleurde terracotta telt ook als gras.
                    || (BuiltInRegistries.BLOCK.getKey(b).getPath().endsWith("_terracotta")
                    && s.is(BlockTags.TERRACOTTA));
            case ZAND -> zand;
            case AKKER -> s.is(Blocks.FARMLAND) || aarde;
            case RUINE -> aarde || s.is(Blocks.STONE) || s.is(Blocks.COBBLESTONE)
                    || s.is(Blocks.MOSSY_COBBLESTONE) || s.is(BlockTags.STONE_BRICKS)
                    || s.is(Blocks.ANDESITE) || s.is(Blocks.GRAVEL) || s.is(Blocks.TUFF);
        };
    }

    /** Tegelijk-wezens van één soort in één gebied. */
    public static int tegelijk(String soort, String gebied) {
        // Adds up the count for this species across every region that regios returns for it.
        return Z8WezensPlekken.regios(soort, gebied).stream()
                .mapToInt(r -> r.wezens().get(soort)).sum();
    }

    /**
     * Includes the "leiders" entry, so each leader adds 1.
     */
    public static int maxTotaal() {
        return MAX_PER_GEBIED.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Id van het gebied op deze plek, of "-" buiten elk gebied. */
    static String gebiedOp(BlockPos p) {
        // Uses the block centre, the same point the spawn checks use.
        Gebieden.Gebied g = Gebieden.op(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        return g == null ? "-" : g.id();
    }
}
