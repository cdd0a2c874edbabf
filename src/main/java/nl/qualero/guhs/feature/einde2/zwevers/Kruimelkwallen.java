package nl.qualero.guhs.feature.einde2.zwevers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.world.WildeDieren;

/**
 * Laat zwermen kruimelkwallen verschijnen rond spelers op de kruimelwolken, of
 * op plekken die via {@link #ookIn} erbij zijn gezet.
 */
public final class Kruimelkwallen {

    /** Om de hoeveel ticks er een poging komt. */
    public static final int TIJD = 600;

    /** Kans van 1 op {@code KANS} per speler per poging. */
    public static final int KANS = 3;

    /** Ten minste zoveel kwallen in een zwerm. */
    public static final int MIN = 4;

    /** Ten hoogste zoveel kwallen in een zwerm. */
    public static final int MAX = 7;

    /** Zoveel zwermen mogen er al rond de speler zijn voordat er geen meer bijkomt. */
    public static final int VOL = 2;

    /** De straal waarin bestaande zwermen worden geteld. */
    public static final int BEREIK = 96;

    /** Extra voorwaarden voor plekken buiten de kruimelwolken waar ze ook mogen komen. */
    private static final List<BiPredicate<ServerLevel, BlockPos>> OOK = new CopyOnWriteArrayList<>();

    /** Voegt een extra voorwaarde toe voor plekken waar zwermen mogen komen. */
    public static void ookIn(BiPredicate<ServerLevel, BlockPos> waar) {
        OOK.add(waar);
    }

    /** Of een van de extra voorwaarden deze plek toelaat. */
    public static boolean ook(ServerLevel level, BlockPos pos) {
        for (BiPredicate<ServerLevel, BlockPos> waar : OOK) {
            if (waar.test(level, pos))
                return true;
        }
        return false;
    }

    /** Of hier kruimelkwallen mogen komen: in het kruimelwolkenbioom of via {@link #ookIn}. */
    public static boolean hier(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).is(Einde2Ids.KRUIMELWOLKEN) || ook(level, pos);
    }

    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        // The phase 170 within each 600-tick cycle makes this fire once per cycle; Leegtewalvissen
        // uses 250, so the two spawners never run on the same tick.
        if (!GuheindeFeature.isGuheinde(level) || level.getGameTime() % TIJD != 170L)
            return;
        if (!level.getGameRules().get(GameRules.SPAWN_MOBS))
            return;
        for (ServerPlayer player : level.players()) {
            // Every player rolls on their own, with a 1 in KANS chance.
            if (level.getRandom().nextInt(KANS) != 0)
                continue;
            aanvullen(level, player, level.getRandom());
        }
    }

    /** Het aantal verschillende zwermen wilde kruimelkwallen binnen {@link #BEREIK}. */
    public static int zwermen(ServerLevel level, Vec3 rond) {
        Set<Integer> zwermen = new HashSet<>();
        for (KruimelkwalEntity kwal : level.getEntities(E2ZweversFeature.KRUIMELKWAL.get(),
                kwal -> kwal.isAlive() && WildeDieren.isKomEnGa(kwal)
                        && kwal.distanceToSqr(rond) < (double) BEREIK * BEREIK)) {
            zwermen.add(kwal.zwerm());
        }
        return zwermen.size();
    }

    public static boolean magErbij(int zwermen) {
        return zwermen < VOL;
    }

    /**
     * Probeert een zwerm te laten verschijnen op 24 tot 48 blokken van de speler.
     * Geeft de nieuwe kwallen terug, of een lege lijst.
     */
    public static List<KruimelkwalEntity> aanvullen(ServerLevel level, ServerPlayer player, RandomSource random) {
        if (player.isSpectator() || !magErbij(zwermen(level, player.position())))
            return List.of();

        double a = random.nextDouble() * Math.PI * 2;
        // nextInt(25) gives 0..24, so the distance is 24 to 48 blocks inclusive.
        double d = 24 + random.nextInt(25);
        int x = (int) Math.floor(player.getX() + Math.cos(a) * d);
        int z = (int) Math.floor(player.getZ() + Math.sin(a) * d);

        BlockPos plek = plek(level, x, z, player.getBlockY(), random);
        // The biome is checked at the chosen spot, not at the player.
        if (plek == null || !hier(level, plek))
            return List.of();

        return zwerm(level, plek, random);
    }

    /**
     * Zoekt in de kolom op (x, z) een luchtplek rond de hoogte van de speler.
     * {@code null} als de chunk niet geladen is of er geen ruimte is.
     */
    @Nullable
    static BlockPos plek(ServerLevel level, int x, int z, int spelerY, RandomSource random) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, 0, z);
        if (!level.hasChunkAt(p))
            return null;

        // Search 10 above to 24 below the player, kept 4 below the world top and 1 above the
        // bottom.
        int top = Math.min(level.getMaxY() - 4, spelerY + 10);
        int bodem = Math.max(level.getMinY() + 1, spelerY - 24);
        // If the top of the range is not air, the column is treated as inside terrain and skipped.
        if (!level.getBlockState(p.setY(top)).isAir())
            return null;

        // van boven naar beneden tot het eerste vaste blok; daar net boven zweven
        for (int y = top; y >= bodem; y--) {
            if (!level.getBlockState(p.setY(y)).isAir()) {
                // A solid block within three blocks below top leaves no room, so give up;
                // otherwise float 2 or 3 above it. With top 74, a block at 70 gives y 72 or 73,
                // and a block at 71 gives null.
                return y + 4 > top ? null : new BlockPos(x, y + 2 + random.nextInt(2), z);
            }
        }
        // No solid block in the whole range: hover near the player, from spelerY-2 to spelerY+3,
        // but never lower than bodem+2.
        return new BlockPos(x, Math.max(bodem + 2, spelerY - 2 + random.nextInt(6)), z);
    }

    /** Zet een zwerm kwallen neer rond de gekozen plek. */
    public static List<KruimelkwalEntity> zwerm(ServerLevel level, BlockPos midden, RandomSource random) {
        List<KruimelkwalEntity> uit = new ArrayList<>();
        // nextInt(4) gives 0..3, so 4 to 7 jellyfish.
        int n = MIN + random.nextInt(MAX - MIN + 1);
        // One random number shared by the whole swarm; zwermen() counts distinct numbers, so two
        // swarms that draw the same number count as one.
        int nummer = random.nextInt();

        // hooguit drie pogingen per kwal om een vrije plek te vinden
        for (int i = 0; i < n * 3 && uit.size() < n; i++) {
            // Offsets are -3..3 horizontally and -1..1 vertically around the centre.
            BlockPos pos = midden.offset(random.nextInt(7) - 3, random.nextInt(3) - 1, random.nextInt(7) - 3);
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir())
                continue;

            KruimelkwalEntity kwal = E2ZweversFeature.KRUIMELKWAL.get().create(level, EntitySpawnReason.TRIGGERED);
            // Jellyfish placed before a failed create stay in the world and are returned.
            if (kwal == null)
                return uit;
            kwal.snapTo(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, random.nextFloat() * 360f, 0f);
            kwal.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
            kwal.setZwerm(nummer);
            kwal.setThuis(kwal.position(), 5);
            WildeDieren.markeer(kwal);
            level.addFreshEntity(kwal);
            uit.add(kwal);
        }
        return uit;
    }

    private Kruimelkwallen() {
    }
}
