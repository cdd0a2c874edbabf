/*
 * Builds the zone's interior spaces and cloud floors, and runs trapdoor travel and the fall safety
 * net for players there. The build methods first collect interior positions as packed longs, then
 * schil wraps that set in floor, walls and a lit ceiling, while decorations go through eigen,
 * which may overwrite that shell. Placement through zet only fills air, so the returned counts are
 * blocks actually placed and a second run over finished work adds nothing there. Right-clicks
 * reach luik, which finds the trapdoor with luikBij and moves the player with ga. tick runs every
 * 10 game ticks, applying vangnet and hints throttled per player through HINT.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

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
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipEntity;
import nl.qualero.guhs.feature.vadsrijk.verbind.Verbind;

public final class Z5Bouw {

    private Z5Bouw() {
    }

    // Zet een blok alleen op lucht; geeft 1 terug als het geplaatst is, anders 0.
    private static int zet(ServerLevel sl, BlockPos p, BlockState s) {
        // Loads the chunk first so the air check below reads the real block even where the area
        // was not loaded yet.
        sl.getChunk(p);
        if (!sl.getBlockState(p).isAir()) {
            return 0;
        }
        // Flag 2 sends the change to clients without neighbour block updates.
        sl.setBlock(p, Verbind.vorm(sl, p, s), 2);
        return 1;
    }

    // Zet een blok op lucht of over de roze wand en het parelmoer-licht van de buikgangen.
    private static void eigen(ServerLevel sl, BlockPos p, BlockState s) {
        BlockState nu = sl.getBlockState(p);
        // Only air or the buikgangen shell's wall and light are replaced, so columns can cut
        // through the pink shell but leave any other existing block alone; nothing is counted.
        if (nu.isAir() || nu.is(Blocks.PINK_TERRACOTTA) || nu.is(Blocks.PEARLESCENT_FROGLIGHT)) {
            sl.setBlock(p, Verbind.vorm(sl, p, s), 2);
        }
    }

    /* ============================ bouwwerken & vloeren ============================ */

    // Voegt een rechthoekige ruimte van h hoog toe aan binnen.
    private static int kamer(ServerLevel sl, Set<Long> binnen, int x0, int z0, int x1, int z1, int y, int h) {
        // Bounds are inclusive on both axes and the height covers y to y+h-1; 2706..2716 with h 5
        // gives 11 by 13 by 5 cells.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int dy = 0; dy < h; dy++) {
                    binnen.add(BlockPos.asLong(x, y + dy, z));
                }
            }
        }
        return 0;
    }

    private static void rond(Set<Long> binnen, int cx, int cz, int r, int y, int h) {
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // The r*r + r bound rounds the edge outward; with r 14 the limit is 210, so offset
                // (14,3) at 205 is inside and (14,4) at 212 is not.
                if ((x - cx) * (x - cx) + (z - cz) * (z - cz) <= r * r + r) {
                    for (int dy = 0; dy < h; dy++) {
                        binnen.add(BlockPos.asLong(x, y + dy, z));
                    }
                }
            }
        }
    }

    // Schil om de binnen-ruimte: vloer eronder, wanden opzij, plafond erboven met om de lichtElke een licht.
    private static int schil(ServerLevel sl, Set<Long> binnen, BlockState vloer, BlockState wand,
            BlockState plafond, BlockState licht, int lichtElke) {
        // Every outside cell next to the interior becomes shell exactly once, since klaar rejects
        // cells already decided. Where a cell is both the ceiling of a low room and the wall of a
        // taller one, whichever interior cell the set yields first decides its material.
        int n = 0;
        Set<Long> klaar = new HashSet<>();
        for (long l : binnen) {
            BlockPos p = BlockPos.of(l);
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                long ql = q.asLong();
                if (!binnen.contains(ql) && klaar.add(ql)) {
                    BlockState s = d == Direction.DOWN ? vloer
                            : d == Direction.UP ? ((q.getX() + q.getZ()) % lichtElke == 0 ? licht : plafond) : wand;
                    n += zet(sl, q, s);
                }
            }
            // schuine hoeken dicht
            for (int[] dd : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
                BlockPos q = p.offset(dd[0], 0, dd[1]);
                long ql = q.asLong();
                if (!binnen.contains(ql) && klaar.add(ql)) {
                    n += zet(sl, q, wand);
                }
            }
        }
        return n;
    }

    /**
     * The four boxes touch end to end along x (2716/2717, 2752/2753, 2769/2770), and all cells are
     * collected before schil runs, so they join into one passage with no walls between them.
     */
    public static int buikgangen(ServerLevel sl) {
        int y = 166;
        Set<Long> binnen = new HashSet<>();
        kamer(sl, binnen, 2706, -526, 2716, -514, y, 5);
        kamer(sl, binnen, 2717, -523, 2752, -517, y, 5);
        kamer(sl, binnen, 2753, -528, 2769, -512, y, 6);
        kamer(sl, binnen, 2770, -522, 2779, -518, y, 5);
        BlockPos k = Z5WezensPlekken.KETELKAMER;
        // Only the x and z of KETELKAMER are used; the round room starts at the same y 166 and is
        // 8 high.
        rond(binnen, k.getX(), k.getZ(), 14, y, 8);            // ketelkamer

        // Roze wanden en plafond, parelmoer-licht om de vijf.
        int n = schil(sl, binnen, Blocks.STRIPPED_BIRCH_WOOD.defaultBlockState(),
                Blocks.PINK_TERRACOTTA.defaultBlockState(), Blocks.PINK_TERRACOTTA.defaultBlockState(),
                Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 5);

        // Botzuilen met bogen langs de lange gang.
        for (int x = 2720; x <= 2750; x += 5) {
            for (int dy = 0; dy < 6; dy++) {
                eigen(sl, new BlockPos(x, y + dy, -524), Blocks.BONE_BLOCK.defaultBlockState());
                eigen(sl, new BlockPos(x, y + dy, -516), Blocks.BONE_BLOCK.defaultBlockState());
            }
            for (int z = -524; z <= -516; z++) {
                eigen(sl, new BlockPos(x, y + 5, z), Blocks.BONE_BLOCK.defaultBlockState());
            }
        }
        // Koperen zuilen langs de grote kamer.
        for (int x = 2754; x <= 2768; x += 3) {
            for (int dy = 0; dy < 6; dy++) {
                eigen(sl, new BlockPos(x, y + dy, -529), Blocks.WAXED_CUT_COPPER.defaultBlockState());
                eigen(sl, new BlockPos(x, y + dy, -511), Blocks.WAXED_CUT_COPPER.defaultBlockState());
            }
        }
        // Trapdoors come after the shell, so the check for air below them sees the finished floor.
        n += luikBlok(sl, Z5WezensPlekken.BUIK_UITLUIK);
        n += luikBlok(sl, Z5WezensPlekken.BUIK_LUIK);
        return n;
    }

    /**
     * A single 35 by 25 room, 5 high, in dark oak with ochre light wherever x+z is a multiple of
     * 6.
     */
    public static int schuilnest(ServerLevel sl) {
        int y = 186;
        Set<Long> binnen = new HashSet<>();
        kamer(sl, binnen, 2589, -439, 2623, -415, y, 5);
        int n = schil(sl, binnen, Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState(), Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                Blocks.OCHRE_FROGLIGHT.defaultBlockState(), 6);
        // Vaten en wol langs de wanden.
        for (int x = 2592; x <= 2620; x += 4) {
            n += zet(sl, new BlockPos(x, y, -438), Blocks.BARREL.defaultBlockState());
            n += zet(sl, new BlockPos(x + 1, y, -438), (x / 4 % 2 == 0)
                    ? Blocks.YELLOW_WOOL.defaultBlockState() : Blocks.LIGHT_GRAY_WOOL.defaultBlockState());
            n += zet(sl, new BlockPos(x, y, -416), Blocks.LIGHT_GRAY_WOOL.defaultBlockState());
        }
        // The table sits at the centre of the room, halfway along x 2589..2623 and z -439..-415.
        n += zet(sl, new BlockPos(2606, y, -427), Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        n += luikBlok(sl, Z5WezensPlekken.NEST_UITLUIK);
        n += luikBlok(sl, Z5WezensPlekken.NEST_LUIK);
        return n;
    }

    // Een sparren-luik; staat het boven lucht, dan eerst een kleine schijf wit beton eronder.
    private static int luikBlok(ServerLevel sl, BlockPos p) {
        int n = 0;
        // With radius 1 the bound is 2, so the support disc is a full 3 by 3.
        if (sl.getBlockState(p.below()).isAir()) {
            n += schijf(sl, p.below(), 1, Blocks.WHITE_CONCRETE.defaultBlockState());
        }
        return n + zet(sl, p, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.HALF, Half.BOTTOM));
    }

    /**
     * A flat disc at c's height using the same rounded-edge rule as rond; only air cells are
     * filled.
     */
    private static int schijf(ServerLevel sl, BlockPos c, int r, BlockState s) {
        int n = 0;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (x * x + z * z <= r * r + r) {
                    n += zet(sl, c.offset(x, 0, z), s);
                }
            }
        }
        return n;
    }

    // Vloeren: de proefarena met hek, wolkvloeren onder vinnen en vlaktes, en plekken bij de afdaal-luiken.
    public static int vloeren(ServerLevel sl) {
        BlockState wolk = Blocks.WHITE_WOOL.defaultBlockState();
        int n = 0;
        // Zandstenen arena met een sparrenhek als rand.
        BlockPos pa = Z5WezensPlekken.PROEFARENA;
        // The sand disc lies one below PROEFARENA, the fence ring on its level with the same
        // radius 12.
        n += schijf(sl, pa.below(), 12, Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        int r = 12;
        int[] vorige = null;
        // 96 steps of 3.75 degrees; |sin 2a| < 0.3 holds within about 8.7 degrees of each axis, so
        // five steps around 0, 90, 180 and 270 degrees are skipped, and clearing vorige stops a
        // corner fill bridging the gap.
        for (int i = 0; i < 96; i++) {
            double a = Math.PI * 2 * i / 96;
            // Vier openingen in het hek.
            if (Math.abs(Math.sin(a * 2)) < 0.3) {
                vorige = null;
                continue;
            }
            // Neighbouring steps often round to the same cell, as 22.5 and 26.25 degrees both give
            // (11,5); the second zet then places nothing.
            int dx = (int) Math.round(Math.cos(a) * r);
            int dz = (int) Math.round(Math.sin(a) * r);
            // Cells that meet only at a corner leave the fence unconnected, so one corner cell is
            // added, the one farther from the centre: from (11,5) to (10,6) the choice is (11,6)
            // at 157 over (10,5) at 125.
            if (vorige != null && Math.abs(dx - vorige[0]) == 1 && Math.abs(dz - vorige[1]) == 1) {
                int[] c1 = {dx, vorige[1]};
                int[] c2 = {vorige[0], dz};
                int[] c = c1[0] * c1[0] + c1[1] * c1[1] >= c2[0] * c2[0] + c2[1] * c2[1] ? c1 : c2;
                n += zet(sl, pa.offset(c[0], 0, c[1]), Blocks.SPRUCE_FENCE.defaultBlockState());
            }
            vorige = new int[]{dx, dz};
            n += zet(sl, pa.offset(dx, 0, dz), Blocks.SPRUCE_FENCE.defaultBlockState());
        }
        for (BlockPos v : List.of(Z5WezensPlekken.ZUIDVIN, Z5WezensPlekken.NOORDVIN)) {
            n += schijf(sl, v.below(), 13, wolk);
        }
        n += schijf(sl, Z5WezensPlekken.STAARTVLAKTE.below(), 15, wolk);
        n += schijf(sl, Z5WezensPlekken.DONDERBUIK.below(), 22, wolk);
        n += schijf(sl, Z5WezensPlekken.WOLKWALDROOM.below(), 18, Blocks.LIGHT_BLUE_WOOL.defaultBlockState());
        // Afdaal-luiken: wolkvloer met een tegel bij de klikplek en bij de landing.
        for (Z5WezensPlekken.Luik l : Z5WezensPlekken.LUIKEN) {
            if (l.id().endsWith("_af")) {
                n += schijf(sl, l.klik().below(), 1, wolk);
                n += zet(sl, l.klik(), Blocks.WHITE_GLAZED_TERRACOTTA.defaultBlockState());
                n += schijf(sl, l.naar().below(), 2, wolk);
                n += zet(sl, l.naar().offset(2, 0, 0), Blocks.WHITE_GLAZED_TERRACOTTA.defaultBlockState());
            }
        }
        return n;
    }

    /* ============================ luiken & vangnet ============================ */

    // Rechtsklik bij een luik in het Vadsrijk: de klik wordt geannuleerd en de speler reist erdoor.
    public static void luik(PlayerInteractEvent.RightClickBlock e) {
        // Ignores client-side events and players outside the levels Vadsrijk.in accepts.
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
            return;
        }
        Z5WezensPlekken.Luik l = luikBij(e.getPos());
        if (l == null) {
            return;
        }
        // Cancelling stops the normal block use, so the trapdoor does not just flip open as well.
        e.setCanceled(true);
        ga(p, sl, l);
    }

    // Het luik waarvan de klikplek hoogstens 1 blok (manhattan) van pos ligt, of null.
    public static Z5WezensPlekken.Luik luikBij(BlockPos pos) {
        // Manhattan distance 1 means the click spot or one of its six face neighbours; if two
        // trapdoors overlap, the earlier one in LUIKEN wins.
        for (Z5WezensPlekken.Luik l : Z5WezensPlekken.LUIKEN) {
            if (l.klik().distManhattan(pos) <= 1) {
                return l;
            }
        }
        return null;
    }

    /**
     * Reached both from a click and from the find callback registered in Z5LuikMerken. Marking use
     * first lets a secret trapdoor count as known; the target chunk is loaded before the teleport,
     * the sound plays at the spot being left, and slow falling lasts 40 ticks.
     */
    public static void ga(ServerPlayer p, ServerLevel sl, Z5WezensPlekken.Luik l) {
        BlockPos n = l.naar();
        Z5LuikMerken.gebruikt(p, l.id());
        sl.getChunk(n);
        sl.playSound(null, p.blockPosition(), SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.PLAYERS, 1f, 0.9f);
        // An empty relative set makes the coordinates absolute; the player lands centred, 0.1
        // above the block, facing as before.
        p.teleportTo(sl, n.getX() + 0.5, n.getY() + 0.1, n.getZ() + 0.5, Set.of(), p.getYRot(), p.getXRot(), true);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
        p.sendOverlayMessage(Component.translatable("vadsrijk.z5wezens.luik." + l.id()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // Per speler in de zone: vangnet controleren en een hint tonen bij een luik in de buurt.
    public static void tick(ServerLevel sl) {
        if (sl.getGameTime() % 10 != 0) {
            return; // 2 keer per seconde
        }
        for (ServerPlayer p : sl.players()) {
            // The zone is tested 60 blocks above the player, so someone who has fallen below it,
            // for example at y 99 tested as 159, still counts.
            if (!Z5WezensPlekken.inZone(p.getX(), p.getY() + 60, p.getZ())) {
                continue;
            }
            vangnet(p, sl);
            // Luik-hint, per speler hoogstens eens per 80 tikken.
            for (Z5WezensPlekken.Luik l : Z5WezensPlekken.LUIKEN) {
                // Within 3 blocks of the click block's centre. HINT is keyed by player only, so
                // two trapdoors in range share one 80-tick window and only the first in LUIKEN
                // shows.
                if (l.klik().distToCenterSqr(p.position()) < 9) {
                    Long vorig = HINT.get(p.getUUID());
                    if (vorig == null || sl.getGameTime() - vorig > 80) {
                        HINT.put(p.getUUID(), sl.getGameTime());
                        p.sendOverlayMessage(Component.translatable("vadsrijk.z5wezens.luik.hint." + l.id())
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            }
        }
    }

    // Tijd van de laatste luik-hint per speler.
    private static final Map<UUID, Long> HINT = new ConcurrentHashMap<>();

    // Niet in creative of spectator, en niet aan boord van een luchtschip.
    public static boolean vangbaar(ServerPlayer p) {
        // getRootVehicle is the player when not riding, so this also rejects someone sitting on
        // something that itself rides an airship.
        return !p.isCreative() && !p.isSpectator() && !(p.getRootVehicle() instanceof LuchtschipEntity);
    }

    // De vangplek voor (x,y,z): onder een gebied met vangnet, tot 90 blokken onder de bodem ervan; anders null.
    @Nullable
    public static BlockPos vangplek(double x, double y, double z) {
        // For a net area with floor b, y must lie strictly between b-90 and b, so y equal to b or
        // to b-90 is not caught. If areas overlap, the first matching entry in the map's iteration
        // order wins.
        for (Map.Entry<String, BlockPos> e : Z5WezensPlekken.VANGNET.entrySet()) {
            Gebieden.Gebied g = Z5WezensPlekken.gebied(e.getKey());
            if (g == null || g.laag() == null || !g.bevat(x, z)) {
                continue;
            }
            int bodem = g.laag().minY();
            if (y < bodem && y > bodem - 90) {
                return e.getValue();
            }
        }
        return null;
    }

    // Zet een vallende speler terug op zijn vangplek; true als dat gebeurde.
    public static boolean vangnet(ServerPlayer p, ServerLevel sl) {
        return vangnet(p, sl, p.getX(), p.getY(), p.getZ());
    }

    /**
     * Takes the coordinates separately so the rule can be checked for any point without moving the
     * player; vangbaar is tested first, so riders and creative or spectator players are never
     * moved.
     */
    static boolean vangnet(ServerPlayer p, ServerLevel sl, double x, double y, double z) {
        if (!vangbaar(p)) {
            return false;
        }
        BlockPos t = vangplek(x, y, z);
        if (t == null) {
            return false;
        }
        p.teleportTo(sl, t.getX() + 0.5, t.getY() + 0.1, t.getZ() + 0.5, Set.of(), p.getYRot(), p.getXRot(), true);
        // Without the reset the distance built up during the fall would hurt on landing at the
        // catch spot; slow falling then lasts 60 ticks.
        p.resetFallDistance();
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        p.sendOverlayMessage(Component.translatable("vadsrijk.z5wezens.vangnet").withStyle(ChatFormatting.LIGHT_PURPLE));
        sl.playSound(null, t, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1f, 0.7f);
        return true;
    }
}
