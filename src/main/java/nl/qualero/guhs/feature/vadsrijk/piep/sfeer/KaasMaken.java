package nl.qualero.guhs.feature.vadsrijk.piep.sfeer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.ambacht.MateriaalTas;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Kaas draaien bij het kaasmolentje: zes draaien leveren een <b>piepkaasje</b> op, daarna volgt een
 * rustperiode. {@code draai()} draait de molen één keer en meldt zelf de stand of het piepkaasje.
 * {@link #zorgVoorMolentje} plaatst zo nodig een molentje bij de molen.
 */
public final class KaasMaken {
    /**
     * Times are in ticks: RUST 1200 = 60 s, VERGEET 600 = 30 s.
     */
    public static final int DRAAIEN = 6;
    public static final int RUST = 20 * 60;     // na een piepkaasje: een minuut rust
    public static final int VERGEET = 20 * 30;  // de teller vervalt na een halve minuut zonder draaien

    private static final String K = "vadsrijk.pp_ambacht.kaas.";
    /**
     * n is the number of counted turns, and laatst is the game time of the last counted one.
     */
    private record Stand(int n, long laatst) {}
    private static final Map<UUID, Stand> BEZIG = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> RUST_TOT = new ConcurrentHashMap<>();

    private KaasMaken() {}

    static void vergeet(UUID id) { BEZIG.remove(id); RUST_TOT.remove(id); }

    /**
     * Draait de molen één keer. Retourneert de nieuwe stand (1..DRAAIEN), of <b>-1</b> zolang de
     * speler nog rust na een eerder piepkaasje.
     */
    public static int draai(ServerPlayer p, ServerLevel sl, BlockPos pos, BlockState st) {
        long nu = sl.getGameTime();
        Long tot = RUST_TOT.get(p.getUUID());
        // Rest applies only while its end lies at most RUST ahead. If the game time went back
        // further than that, the rest is ignored.
        if (tot != null && nu < tot && tot - nu <= RUST) {
            // Seconds are rounded up: 21 ticks left shows 2, and 20 shows 1.
            p.sendOverlayMessage(Component.translatable(K + "rust", (tot - nu + 19) / 20)
                .withStyle(ChatFormatting.GRAY));
            return -1;
        }
        Stand s = BEZIG.get(p.getUUID());
        // The count survives only if the last counted turn is at most VERGEET ago and not in the
        // future. Otherwise it starts from 0.
        int n = s != null && nu >= s.laatst() && nu - s.laatst() <= VERGEET ? s.n() : 0;
        // draaien binnen vier tikken na de vorige tellen niet mee
        if (s != null && n > 0 && nu - s.laatst() < 4) return n;
        // A skipped quick turn leaves laatst unchanged. From here n is the new count, and the
        // pitch runs from 0.96 at turn 1 to 1.26 at turn 6.
        n++;
        // STAND cycles through 0..3. Flag 2 sends the change to clients without updating
        // neighbours.
        if (st.getBlock() instanceof KaasmolentjeBlok) {
            // het molentje draait zichtbaar rond — elke stand één kwart-slag
            sl.setBlock(pos, st.setValue(KaasmolentjeBlok.STAND, (st.getValue(KaasmolentjeBlok.STAND) + 1) % 4), 2);
        }
        // de toonhoogte stijgt met elke draai
        sl.playSound(null, pos, PiepSfeer.geluid("pp.los.molen"), SoundSource.BLOCKS, 0.6f, 0.9f + 0.06f * n);
        sl.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.95, pos.getZ() + 0.5,
            2, 0.2, 0.05, 0.2, 0.005);
        if (n < DRAAIEN) {
            BEZIG.put(p.getUUID(), new Stand(n, nu));
            p.sendOverlayMessage(Component.translatable(K + "draai", n, DRAAIEN)
                .withStyle(ChatFormatting.YELLOW));
            return n;
        }
        // klaar: piepkaasje
        BEZIG.remove(p.getUUID());
        // BEZIG was cleared just above, so after the rest a new round starts at 0.
        RUST_TOT.put(p.getUUID(), nu + RUST);
        MateriaalTas.geef(p, Materialen.stack("piepkaasje", 0, 1));
        PiepSfeer.meld(p, "kaasgemaakt");
        p.sendOverlayMessage(Component.translatable(K + "klaar").withStyle(ChatFormatting.GOLD));
        sl.playSound(null, pos, PiepSfeer.geluid("pp.los.piep"), SoundSource.BLOCKS, 0.8f, 1.1f);
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.1,
            pos.getZ() + 0.5, 10, 0.3, 0.2, 0.3, 0.02);
        return DRAAIEN;
    }

    /** Houdt elke 100 tikken het kaasmolentje bij de molen in stand zolang er een speler in de buurt is. */
    static void tik(MinecraftServer server) {
        // Runs once per 100 ticks, when the tick count modulo 100 is 61.
        if (server.getTickCount() % 100 != 61) return;
        ServerLevel sl = Vadsrijk.level(server);
        BlockPos bij = PiepGebied.wereldPlek("pp_molen_binnen");
        if (sl == null || bij == null) return;
        // alleen bouwen als er een speler binnen 64 blokken is
        for (ServerPlayer p : sl.players()) {
            if (p.blockPosition().distSqr(bij) < 64.0 * 64) {
                // Without a world spot for pp_kaasmolentje, plek is null and the search rings the
                // mill instead.
                zorgVoorMolentje(sl, bij, PiepGebied.wereldPlek("pp_kaasmolentje"));
                return;
            }
        }
    }

    /**
     * Zoekt een kaasmolentje bij de <b>plek</b> (of anders rond de molen) en retourneert zijn plek;
     * staat er geen, dan wordt er een geplaatst op een vrije plek met vaste grond. Werkt alleen in al
     * geladen chunks; geeft null als die niet geladen zijn of er geen ruimte is.
     */
    @Nullable
    public static BlockPos zorgVoorMolentje(ServerLevel sl, BlockPos molen, @Nullable BlockPos plek) {
        // The loaded check below covers a ±8 square. The search reaches at most ±5 (ring 4 plus
        // one side), so no chunk is loaded.
        BlockPos midden = plek != null ? plek : molen;
        // werkt alleen op al geladen chunks, laadt er geen.
        if (!sl.isLoaded(midden.offset(-8, 0, -8)) || !sl.isLoaded(midden.offset(8, 0, 8))
                || !sl.isLoaded(midden.offset(-8, 0, 8)) || !sl.isLoaded(midden.offset(8, 0, -8))) return null;
        int r = plek != null ? 2 : 4;
        // al een molentje in de buurt van de plek → gebruik dat
        for (BlockPos q : BlockPos.betweenClosed(midden.offset(-r, -3, -r), midden.offset(r, 4, r))) {
            if (sl.getBlockState(q).is(PiepSfeer.KAASMOLENTJE.get())) return q.immutable();
        }
        // With a spot, ring 0 (the spot itself) comes first. Around the mill, rings 0 and 1 are
        // skipped.
        for (int d = plek != null ? 0 : 2; d <= r; d++) {
            for (int dy : plek != null ? new int[]{0, 1, -1, 2} : new int[]{0}) {
                for (int dx = -d; dx <= d; dx++) {
                    for (int dz = -d; dz <= d; dz++) {
                        BlockPos q = midden.offset(dx, dy, dz);
                        // Ring d has 8·d cells, and ring 0 is just the centre.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;   // alleen de rand van ring d
                        if (!vrij(sl, q) || !vrij(sl, q.above())) continue;
                        if (!sl.getBlockState(q.below()).isCollisionShapeFullBlock(sl, q.below())) continue;
                        // zuidzijde bij voorkeur, anders de eerstvolgende vrije zijde
                        for (Direction f : new Direction[]{Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.NORTH}) {
                            if (vrij(sl, q.relative(f)) && vrij(sl, q.relative(f).above())) {
                                sl.setBlock(q, PiepSfeer.KAASMOLENTJE.get().defaultBlockState()
                                    .setValue(KaasmolentjeBlok.FACING, f), 3);
                                return q.immutable();
                            }
                        }
                    }
                }
            }
        }
        return null; // geen ruimte gevonden
    }

    private static boolean vrij(ServerLevel sl, BlockPos q) {
        BlockState s = sl.getBlockState(q);
        // Replaceable blocks count as free only without fluid and without a block entity.
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity());
    }
}
