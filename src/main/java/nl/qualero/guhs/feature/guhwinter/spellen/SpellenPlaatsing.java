/*
 * Places and removes the game blocks at the positions named by SpelBrug anchors. plaats puts each
 * block only where its spot is free and collects the spots it found occupied. It then refreshes
 * every highscore board and returns a one-line summary. weg visits the same anchors and removes
 * only blocks of the game's own types, at each anchor and the cell above it. schaatsStart supplies
 * the skating-board anchor, deriving one from the pond route when none is defined.
 */
package nl.qualero.guhs.feature.guhwinter.spellen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Het plaatsen en weghalen van de spelblokken, op de plekken die de ankers
 * aanwijzen.
 */
public final class SpellenPlaatsing {
    private SpellenPlaatsing() {}

    private static Direction kant(float yaw) {
        // Direction.fromYRot rounds the yaw to the nearest horizontal direction.
        return Direction.fromYRot(yaw);
    }

    /** Het startpunt voor het schaatsen. */
    @Nullable
    static SpelBrug.Anker schaatsStart(MinecraftServer server) {
        // A defined anchor always wins. Otherwise the start is derived from the route, and with no
        // route the result is null.
        SpelBrug.Anker eigen = SpelBrug.anker(server, "schaats_start");
        if (eigen != null) {
            return eigen;
        }
        java.util.List<SpelBrug.Anker> route = SpelBrug.ankers(server, "vijver_route");
        if (route.isEmpty()) {
            return null;
        }
        // Zonder eigen anker: afgeleid uit het eerste routepunt en het midden
        // van de vijver.
        SpelBrug.Anker m = SpelBrug.anker(server, "vijver_midden");
        // Without a vijver_midden anchor, the bottom centre of SpelBrug.VIJVER serves as the
        // centre.
        Vec3 midden = m != null ? m.pos() : Vec3.atBottomCenterOf(SpelBrug.VIJVER);
        Vec3 eerste = route.get(0).pos();
        // multiply(1, 0, 1) drops the vertical part, so the outward direction stays horizontal.
        Vec3 uit = eerste.subtract(midden).multiply(1, 0, 1);
        // When the first route point sits on the centre, the vector is too short to normalise, so
        // +Z is used. For example, eerste (10,64,0) and midden (0,64,0) give uit (1,0,0), plek
        // (12.5,64,0) and yaw atan2(1, -0) = 90 degrees.
        uit = uit.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : uit.normalize();
        // Tweeënhalf blok voorbij het eerste routepunt, van het midden af.
        Vec3 plek = eerste.add(uit.scale(2.5));
        float yaw = (float) Math.toDegrees(Math.atan2(uit.x, -uit.z));
        return new SpelBrug.Anker("schaats_start", plek, yaw);
    }

    /** Lucht, het eigen blok of iets vervangbaars telt als vrij. */
    private static boolean vrij(ServerLevel level, BlockPos pos, Block eigen) {
        BlockState s = level.getBlockState(pos);
        // The game's own block counts as free, so running plaats again puts blocks back over
        // earlier ones instead of reporting them.
        return s.isAir() || s.is(eigen) || s.canBeReplaced();
    }

    /** Zet het blok op het anker, gedraaid naar de yaw; geeft 1 als het gezet is. */
    private static int zet(ServerLevel level, java.util.List<String> fouten,
            @Nullable SpelBrug.Anker a, BlockState state) {
        // A missing anchor adds 0 and no error, so it never shows up in the summary.
        if (a == null) {
            return 0;
        }
        BlockPos pos = a.blok();
        if (!vrij(level, pos, state.getBlock())) {
            // Occupied spots are reported as the anchor name plus the block position, and nothing
            // is placed there.
            fouten.add(a.naam() + " " + pos.toShortString());
            return 0;
        }
        // Only states with a horizontal FACING are turned toward the anchor yaw; other blocks keep
        // their default state.
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            state = state.setValue(HorizontalDirectionalBlock.FACING, kant(a.yaw()));
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, 3);
        return 1;
    }

    public static String plaats(ServerLevel level) {
        MinecraftServer server = level.getServer();
        SpelBrug.vergeet();
        java.util.List<String> fouten = new java.util.ArrayList<>();
        int n = 0;
        SpelBrug.Anker kast = SpelBrug.anker(server, "arcadekast");
        if (kast != null) {
            BlockPos pos = kast.blok();
            // The cabinet needs both the anchor cell and the cell above it free. Built, it still
            // counts as one in n.
            if (vrij(level, pos, SpellenFeature.ARCADEKAST.get())
                    && vrij(level, pos.above(), SpellenFeature.ARCADEKAST.get())) {
                SpelBlokken.Arcadekast.bouw(level, pos, SpellenFeature.ARCADEKAST.get(), kant(kast.yaw()));
                n++;
            } else {
                fouten.add("arcadekast " + pos.toShortString());
            }
        }
        n += zet(level, fouten, SpelBrug.anker(server, "highscorebord_race"),
                SpellenFeature.HIGHSCOREBORD.get().defaultBlockState()
                        .setValue(HighscorebordBlock.SPEL, HighscorebordBlock.Spel.RACE));
        n += zet(level, fouten, SpelBrug.anker(server, "highscorebord_schaats"),
                SpellenFeature.HIGHSCOREBORD.get().defaultBlockState()
                        .setValue(HighscorebordBlock.SPEL, HighscorebordBlock.Spel.SCHAATS));
        n += zet(level, fouten, SpelBrug.anker(server, "winkel"), SpellenFeature.WINKELKRAAM.get().defaultBlockState());
        n += zet(level, fouten, SpelBrug.anker(server, "oliebollenkraam"),
                SpellenFeature.BAKKRAAM.get().defaultBlockState());
        // A null start, with neither an anchor nor a route, counts as 0 with no error.
        n += zet(level, fouten, schaatsStart(server), SpellenFeature.SCHAATSBORD.get().defaultBlockState());
        java.util.List<SpelBrug.Anker> zakjes = SpelBrug.ankers(server, "pepernoot_verstop");
        for (SpelBrug.Anker a : zakjes) {
            n += zet(level, fouten, a, SpellenFeature.ZAKJE.get().defaultBlockState());
        }
        // Runs after every placement attempt, whether or not any failed.
        HighscorebordBlock.verversAlles(server);
        // The "(terugvalplekken) " prefix appears when SpelBrug.heeftAnkers is false. Seven placed
        // and one shop spot occupied reads like "7 blokken gezet; bezet, niet gezet: winkel 1, 64,
        // 2".
        return (SpelBrug.heeftAnkers(server) ? "" : "(terugvalplekken) ") + n + " blokken gezet"
                + (fouten.isEmpty() ? "" : "; bezet, niet gezet: " + String.join(", ", fouten));
    }

    /**
     * Haalt precies de eigen blokken weg, op de eigen ankers en het blok
     * erboven.
     */
    public static String weg(ServerLevel level) {
        MinecraftServer server = level.getServer();
        int n = 0;
        java.util.List<SpelBrug.Anker> alle = new java.util.ArrayList<>();
        // The same anchor names as in plaats, plus the derived skating start and the hiding spots.
        // weg reaches the placed blocks only while the anchors are unchanged.
        for (String naam : java.util.List.of("arcadekast", "highscorebord_race", "highscorebord_schaats",
                "winkel", "oliebollenkraam")) {
            SpelBrug.Anker a = SpelBrug.anker(server, naam);
            if (a != null) {
                alle.add(a);
            }
        }
        SpelBrug.Anker start = schaatsStart(server);
        if (start != null) {
            alle.add(start);
        }
        alle.addAll(SpelBrug.ankers(server, "pepernoot_verstop"));
        for (SpelBrug.Anker a : alle) {
            BlockPos pos = a.blok();
            // Both the anchor cell and the one above are checked. A cabinet therefore counts 2
            // here, against 1 in plaats.
            for (BlockPos p : java.util.List.of(pos, pos.above())) {
                BlockState s = level.getBlockState(p);
                // Alleen weghalen wat de spellen daar neerzetten.
                if (!s.is(SpellenFeature.ARCADEKAST.get()) && !s.is(SpellenFeature.HIGHSCOREBORD.get())
                        && !s.is(SpellenFeature.WINKELKRAAM.get()) && !s.is(SpellenFeature.BAKKRAAM.get())
                        && !s.is(SpellenFeature.SCHAATSBORD.get()) && !s.is(SpellenFeature.ZAKJE.get())) {
                    continue;
                }
                if (s.is(SpellenFeature.HIGHSCOREBORD.get())) {
                    // HighscorebordBlock.weg runs for a board before its cell is set to air.
                    HighscorebordBlock.weg(level, p);
                }
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                n++;
            }
        }
        return n + " blokken weggehaald";
    }
}
