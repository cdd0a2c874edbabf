package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De sterrenwacht: een ruimte op y=30 die pas wordt gebouwd zodra iemand hem voor het eerst
 * gebruikt. Luiken brengen je erin en er weer uit.
 */
public final class Z6Bouw {
    private Z6Bouw() {}

    private static final BlockState LUCHT = Blocks.AIR.defaultBlockState();
    // Marker onder de aankomstplek waaraan gebouwd() de ruimte herkent.
    private static final BlockState MARKER = Blocks.WAXED_CHISELED_COPPER.defaultBlockState();

    /** Staat de ruimte er al? Herkend aan de marker onder de aankomstplek en lucht erboven. */
    public static boolean gebouwd(ServerLevel sl) {
        BlockPos m = Z6WezensPlekken.KERKER_AANKOMST.below();
        // Loads the chunk first so the check reads the real blocks at the marker spot.
        sl.getChunk(m);
        // Both must hold. The marker is placed last by sterrenwacht(), so a build that stopped
        // early still counts as not built.
        return sl.getBlockState(m).is(Blocks.WAXED_CHISELED_COPPER)
                && sl.getBlockState(Z6WezensPlekken.KERKER_AANKOMST).isAir();
    }

    // Rechthoekige ruimte vanaf y=30, h blokken hoog.
    private static void doos(Set<Long> binnen, int x0, int z0, int x1, int z1, int h) {
        // Every room starts at y=30. The floor is the shell at y ≤ 29.
        int y = 30;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int dy = 0; dy < h; dy++) {
                    binnen.add(BlockPos.asLong(x, y + dy, z));
                }
            }
        }
    }

    // Ronde zaal rond c; met koepel loopt de hoogte af van h in het midden naar 6 aan de rand.
    private static void rond(Set<Long> binnen, BlockPos c, int r, int h, boolean koepel) {
        int y = 30;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                double d = Math.sqrt(x * x + z * z);
                // The 0.4 margin widens the circle edge. With r=10, (10,2) at distance 10.2 is
                // still inside.
                if (d > r + 0.4) {
                    continue;
                }
                // With the dome's r=12 and h=14: the centre is 14 high, d=6 gives 14-8*0.25=12,
                // and d=12 gives 6. Edge cells out to 12.4 round down to 5.
                int hoog = koepel ? (int) Math.round(h - (h - 6) * (d / r) * (d / r)) : h;
                for (int dy = 0; dy < hoog; dy++) {
                    binnen.add(BlockPos.asLong(c.getX() + x, y + dy, c.getZ() + z));
                }
            }
        }
    }

    /** Alle luchtposities van de sterrenwacht. */
    public static Set<Long> ruimte() {
        // A set, because rooms overlap: the corridor 3981–3989 and the middle hall 3989–4006 share
        // x=3989.
        Set<Long> b = new HashSet<>();
        // Aankomstruimte.
        doos(b, 3940, -976, 3954, -966, 6);
        // Gang naar de ringenzaal.
        doos(b, 3955, -973, 3962, -969, 5);

        // Ringenzaal.
        rond(b, Z6WezensPlekken.RINGENZAAL, 10, 8, false);

        // Gang.
        doos(b, 3981, -973, 3989, -969, 5);

        // Middenzaal.
        doos(b, 3989, -979, 4006, -963, 7);

        // Gang richting de Vuurschalenzaal.
        doos(b, 4007, -973, 4011, -969, 5);

        // Vuurschalenzaal.
        int v = 10;
        BlockPos vz = Z6WezensPlekken.VUURSCHALENZAAL;
        // A square of 21×21 blocks (v=10 either side of the centre), 8 high.
        doos(b, vz.getX() - v, vz.getZ() - v, vz.getX() + v, vz.getZ() + v, 8);

        // Gang naar de koepel.
        doos(b, 4033, -973, 4037, -969, 5);

        // Koepel.
        rond(b, Z6WezensPlekken.KOEPEL, 12, 14, true);

        return b;
    }

    private static final Direction[] RICHTINGEN = Direction.values();

    /** Bouw de ruimte (eenmalig, veilig te herhalen). @return aantal geplaatste blokken. */
    public static int sterrenwacht(ServerLevel sl) {
        return sterrenwacht(sl, false);
    }

    /** Als {@link #sterrenwacht(ServerLevel)}; met {@code opnieuw} wordt ook een gebouwde ruimte herbouwd. */
    public static int sterrenwacht(ServerLevel sl, boolean opnieuw) {
        // Without opnieuw, the marker stops a second build and 0 is returned. With opnieuw, shell
        // and interior are placed again.
        if (!opnieuw && gebouwd(sl)) {
            return 0;
        }
        Set<Long> binnen = ruimte();
        int n = 0;
        // Vloer tot en met y=29, muren daarboven, plafond vanaf y=35.
        int vloerY = 29;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Schil van twee blokken dik rond de ruimte.
        Set<Long> schil = new HashSet<>();
        // Each interior block adds the one or two face neighbours outside the interior. This gives
        // a shell two thick that never overlaps the interior.
        for (long l : binnen) {
            BlockPos p = BlockPos.of(l);
            for (Direction d : RICHTINGEN) {
                long q = BlockPos.offset(l, d);
                if (!binnen.contains(q)) {
                    schil.add(q);
                    long q2 = BlockPos.offset(q, d);
                    if (!binnen.contains(q2)) {
                        schil.add(q2);
                    }
                }
            }
            // Flag 2 in setBlock sends the change to clients without neighbour updates.
            sl.getChunk(p); // chunk laden vóór setBlock
        }
        for (long l : schil) {
            BlockPos p = BlockPos.of(l);
            // Chosen by height alone. The side walls of rooms taller than 5 therefore get ceiling
            // blocks from y=35 up.
            BlockState s = p.getY() <= vloerY ? vloer(p)
                    : p.getY() >= 35 ? plafond(p, binnen) : muur(p);
            sl.setBlock(p, s, 2);
            n++;
        }
        // Daarna de binnenkant leegmaken; lucht zonder vloeistof wordt overgeslagen.
        for (long l : binnen) {
            m.set(l);
            // Blocks that are already empty are skipped, so n counts only blocks actually changed.
            if (sl.getBlockState(m).isAir() && sl.getFluidState(m).isEmpty()) {
                continue;
            }
            sl.setBlock(m, LUCHT, 2);
            n++;
        }
        // Runs after the shell and the clearing, which would otherwise overwrite it. The cabinets
        // at z=-980 and -962 replace blocks in the middle hall's first wall layer.
        n += inrichting(sl);
        // Placed last: only a build that reached this point is seen by gebouwd().
        sl.setBlock(Z6WezensPlekken.KERKER_AANKOMST.below(), MARKER, 2);
        return n;
    }

    /** Vloer: koperen ringen in de ringenzaal, goud, koper en kwarts onder de koepel, elders zandsteen. */
    private static BlockState vloer(BlockPos p) {
        int x = p.getX();
        int z = p.getZ();
        // The centre is moved to p's height, so this is the horizontal distance. Rings are 1 wide,
        // at 6 and 9.
        double dr = Math.sqrt(p.distSqr(Z6WezensPlekken.RINGENZAAL.atY(p.getY())));
        if (Math.abs(dr - 6.0) < 0.5 || Math.abs(dr - 9.0) < 0.5) {
            return Blocks.WAXED_CUT_COPPER.defaultBlockState();
        }
        double dk = Math.sqrt(p.distSqr(Z6WezensPlekken.KOEPEL.atY(p.getY())));
        // 12.5 covers the dome's radius of 12 plus the margin of rond().
        if (dk < 12.5) {
            // Goud in het midden van de koepel.
            if (dk < 2.5) {
                return Blocks.GOLD_BLOCK.defaultBlockState();
            }
            // Koperen ring op 8 blokken van het midden.
            if (Math.abs(dk - 8.0) < 0.5) {
                return Blocks.WAXED_CUT_COPPER.defaultBlockState();
            }
            return Blocks.SMOOTH_QUARTZ.defaultBlockState();
        }
        // Every 4th block on both axes is chiseled, including negative coordinates thanks to
        // floorMod.
        if (Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0) {
            return Blocks.CHISELED_SANDSTONE.defaultBlockState();
        }
        // For negative sums % gives -1, which still counts as odd, so the checkerboard holds.
        return (x + z) % 2 == 0 ? Blocks.SMOOTH_SANDSTONE.defaultBlockState()
                : Blocks.CUT_SANDSTONE.defaultBlockState();
    }

    /** Wand: rode plint onderaan en een lichtsnoer op hoogte 3. */
    private static BlockState muur(BlockPos p) {
        // Height above the room floor: the plinth sits at y=31, the lamps at y=33 where x+z is a
        // multiple of 6.
        int y = p.getY() - 30;
        if (y == 1) {
            return Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState(); // rode plint
        }
        if (y == 3 && Math.floorMod(p.getX() + p.getZ(), 6) == 0) {
            return Blocks.SEA_LANTERN.defaultBlockState(); // lichtsnoer
        }
        return Blocks.CUT_SANDSTONE.defaultBlockState();
    }

    /** Plafond: lapis met verspreide glowstone boven de koepel, elders zandsteen met lampen. */
    private static BlockState plafond(BlockPos p, Set<Long> binnen) {
        double dk = Math.sqrt(p.distSqr(Z6WezensPlekken.KOEPEL.atY(p.getY())));
        // 14 covers the dome radius of 12 plus the two-block shell.
        if (dk < 14.0) {
            // Onregelmatig verspreid via een hash, niet in een raster.
            int h = Math.floorMod(p.getX() * 73856093 ^ p.getZ() * 19349663 ^ p.getY() * 83492791, 9);
            return h == 0 ? Blocks.GLOWSTONE.defaultBlockState() : Blocks.LAPIS_BLOCK.defaultBlockState();
        }
        // Lampen in een raster, alleen direct boven de ruimte.
        if (binnen.contains(BlockPos.asLong(p.getX(), p.getY() - 1, p.getZ()))
                && Math.floorMod(p.getX(), 5) == 0 && Math.floorMod(p.getZ(), 4) == 1) {
            return Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        }
        return Blocks.SMOOTH_SANDSTONE.defaultBlockState();
    }

    /** Ladders bij de uitgangsluiken en kasten langs de wanden van de middenzaal.
     * @return aantal geplaatste blokken. */
    private static int inrichting(ServerLevel sl) {
        int n = 0;
        int y = 30;
        // Ladders van 4 hoog bij elk uitgangsluik.
        for (BlockPos l : List.of(terugLuik(), Z6WezensPlekken.KERKER_UITGANG)) {
            // West of the ring hall's centre the ladder faces east, otherwise west.
            Direction f = l.getX() < Z6WezensPlekken.RINGENZAAL.getX() ? Direction.EAST : Direction.WEST;
            for (int dy = 0; dy < 4; dy++) {
                sl.setBlock(l.above(dy), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, f), 2);
                n++;
            }
        }
        // Kasten langs de buitenwanden (x=3991–4004)
        for (int x = 3991; x <= 4004; x += 3) {
            for (int z : new int[] { -980, -962 }) {
                sl.setBlock(new BlockPos(x, y + 2, z), Blocks.BLUE_GLAZED_TERRACOTTA.defaultBlockState(), 2);
                sl.setBlock(new BlockPos(x + 1, y + 2, z), Blocks.CHISELED_BOOKSHELF.defaultBlockState(), 2);
                n += 2;
            }
        }
        return n;
    }

    /** Een luik: een klik bij {@code klik} brengt je naar {@code naar} ({@code null} = naar boven). */
    public record Luik(String id, BlockPos klik, @Nullable BlockPos naar) {}

    /** Het uitgangsluik naast de aankomstplek. */
    static BlockPos terugLuik() {
        return Z6WezensPlekken.KERKER_AANKOMST.offset(-3, 0, 0);
    }

    /** De plek aan de oppervlakte naast de ingang waar je uitkomt. */
    public static BlockPos boven(ServerLevel sl) {
        BlockPos i = Z6WezensPlekken.STERRENWACHT_INGANG;
        sl.getChunk(i);
        // The column one block east of the entrance. The result is never lower than the entrance
        // itself.
        int top = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, i.getX() + 1, i.getZ());
        return new BlockPos(i.getX() + 1, Math.max(top, i.getY()), i.getZ());
    }

    /** Alle luiken: klik de trapdeur en je komt ergens anders uit. */
    public static List<Luik> luiken() {
        // A new list on each call. Both exits share the id "uit" and therefore the same message
        // keys.
        return List.of(
                new Luik("in", Z6WezensPlekken.STERRENWACHT_INGANG, Z6WezensPlekken.KERKER_AANKOMST),
                new Luik("uit", terugLuik(), null),
                new Luik("uit", Z6WezensPlekken.KERKER_UITGANG, null));
    }

    /** Welk luik hier bedoeld is (Manhattan-afstand hooguit 1). */
    @Nullable
    public static Luik luikBij(BlockPos pos) {
        for (Luik l : luiken()) {
            // The clicked block itself or one of its six neighbours. The first hatch in list order
            // wins.
            if (l.klik().distManhattan(pos) <= 1) {
                return l;
            }
        }
        return null;
    }

    /** Rechtsklik op een luik: de klik wordt geannuleerd en de speler gaat erdoor. */
    public static void luik(PlayerInteractEvent.RightClickBlock e) {
        // Only server players in a Vadsrijk level; in any other case the event is left untouched.
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl)
                || !Vadsrijk.in(sl)) {
            return;
        }
        Luik l = luikBij(e.getPos());
        if (l == null) {
            return;
        }
        // Cancelled so the normal use of the clicked block does not also happen.
        e.setCanceled(true);
        ga(p, sl, l);
    }

    /** Breng de speler door het luik; naar binnen wordt de sterrenwacht eerst gebouwd als dat nog moet. */
    public static void ga(ServerPlayer p, ServerLevel sl, Luik l) {
        BlockPos n;
        if (l.naar() != null) {
            // Built before the teleport, so the player lands in the room and not in solid ground.
            if (!gebouwd(sl)) {
                sterrenwacht(sl);
            }
            n = l.naar();
        } else {
            // Uitgangen brengen je naar de oppervlakte.
            n = boven(sl);
        }
        // Loads the target chunk before the teleport.
        sl.getChunk(n);
        sl.playSound(null, p.blockPosition(), SoundEvents.WOODEN_TRAPDOOR_OPEN,
                SoundSource.PLAYERS, 1f, 0.9f);
        // Naar binnen krijg je een vaste kijkrichting.
        boolean binnen = l.naar() != null;
        // Centred on the block, 0.1 above it. Yaw 270 faces east. Exits keep the player's own yaw.
        p.teleportTo(sl, n.getX() + 0.5, n.getY() + 0.1, n.getZ() + 0.5, Set.of(),
                binnen ? 270f : p.getYRot(), p.getXRot(), true);
        // 40 ticks (2 seconds) of slow falling, without particles or icon.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
        p.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.luik." + l.id())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // Laatste hint-tijd per speler.
    private static final Map<UUID, Long> HINT = new ConcurrentHashMap<>();

    /** Bouwt de sterrenwacht zodra iemand in de kerker is en toont een hint bij een luik in de buurt
     *  (hooguit eens per 80 ticks per speler). */
    public static void tick(ServerLevel sl) {
        // Elke 10 ticks.
        if (sl.getGameTime() % 10 != 0) {
            // Runs once every 10 ticks.
            return;
        }
        for (ServerPlayer p : sl.players()) {
            if (!Z6WezensPlekken.inZone(p.getX(), p.getZ())) {
                continue;
            }
            if (Z6WezensPlekken.inKerker(p.getX(), p.getY(), p.getZ()) && !p.isSpectator()
                    && !gebouwd(sl)) {
                sterrenwacht(sl);
            }
            for (Luik l : luiken()) {
                if (l.klik().distToCenterSqr(p.position()) < 9.0) {
                    Long vorig = HINT.get(p.getUUID());
                    // One timestamp per player for all hatches. Checks fall on multiples of 10, so
                    // a hint at t=100 is skipped at t=180 (gap 80) and shown again at t=190.
                    if (vorig != null && sl.getGameTime() - vorig <= 80) {
                        continue;
                    }
                    HINT.put(p.getUUID(), sl.getGameTime());
                    p.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.luik.hint." + l.id())
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }
    }

    /** Vult lucht en vloeistof in de arenavloeren op met zand of calciet.
     *  @return aantal geplaatste blokken. */
    public static int arenaVloeren(ServerLevel sl) {
        int n = 0;
        for (BlockPos[] a : new BlockPos[][] {
                { Z6WezensPlekken.WORMELIEN, Z6WezensPlekken.WORMELIEN_DEUR },
                { Z6WezensPlekken.ZOUTKOLOS, Z6WezensPlekken.ZOUTKOLOS_DEUR } }) {
            BlockPos c = a[0];
            // Radius reaches 3 past the door. A door 12.2 away gives ceil(12.2)+3=16.
            int r = (int) Math.ceil(Math.sqrt(c.distSqr(a[1]))) + 3;
            // Compared by reference with the constant from the array: the first pair gets sand,
            // the other calcite.
            BlockState s = (a[0] == Z6WezensPlekken.WORMELIEN
                    ? Blocks.SAND : Blocks.CALCITE).defaultBlockState();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z > r * r) {
                        continue;
                    }
                    // The layer one block below the arena centre.
                    BlockPos p = c.offset(x, -1, z);
                    sl.getChunk(p);
                    BlockState nu = sl.getBlockState(p);
                    // Only air or fluid positions are filled; solid blocks stay.
                    if (nu.isAir() || !sl.getFluidState(p).isEmpty()) {
                        Herstel.zet(sl, "z6_arenas", p, s);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** De trapdeur van een luik. */
    public static BlockState luikBlok() {
        return Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.FACING, Direction.NORTH);
    }
}
