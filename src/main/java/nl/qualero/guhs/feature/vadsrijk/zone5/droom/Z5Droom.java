/*
 * Runs a dream arena on a floating wool disc in the Vadsrijk dimension. start builds the disc at
 * PLEK, finds or spawns the GrauweDroom boss, and teleports the player and nearby party members
 * onto it. Per-player state lives in static UUID maps. INTRO holds a delayed boss intro, WAKKER
 * holds a wake deadline set once the boss is cheered, and KIST/KIST_STOND follow the reward chest.
 * tick fires due intros and wakes players when their deadline passes or their chest has vanished.
 * Every 5 ticks it also runs the fall safety net, the crouch-to-relive trigger and chest recovery
 * near SPUITGAT. wakker returns players beside SPUITGAT and hands over any chests they left
 * behind.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Finale;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;

public final class Z5Droom {

    /**
     * Uses the position Z5WezensPlekken has for this id when it returns one; otherwise the literal
     * coordinates apply.
     */
    public static final BlockPos PLEK = plekVoorId("z5d_droomwolk", 3070, 272, -520);
    public static final int STRAAL = 17;
    /**
     * 13 blocks toward +z from the centre, well inside the 17-block disc, so arrivals land on wool
     * rather than the rim.
     */
    public static final BlockPos AANKOMST = PLEK.offset(0, 0, STRAAL - 4);

    /**
     * Spans 40 blocks each way horizontally around PLEK and from 60 below to 30 above it.
     */
    public static final Gebieden.Gebied GEBIED = new Gebieden.Gebied("z5d_droom",
            PLEK.getX() - 40, PLEK.getZ() - 40, PLEK.getX() + 40, PLEK.getZ() + 40, 60, 60, false)
            .metY(PLEK.getY() - 60, PLEK.getY() + 30);

    /**
     * Ticks between cheering the boss and the forced wake: 1800 ticks is 90 seconds at 20 ticks
     * per second.
     */
    public static final int WAKKER_MAX = 1800;

    /**
     * Delay in ticks between arriving and the boss intro.
     */
    static final int INTRO_NA = 30;
    private static final Map<UUID, Long> INTRO = new HashMap<>();
    private static final Map<UUID, Long> WAKKER = new HashMap<>();
    private static final Map<UUID, BlockPos> KIST = new HashMap<>();
    /**
     * Players whose chest has been observed standing at least once, so a chest that has not
     * appeared yet is not mistaken for an opened one.
     */
    private static final Set<UUID> KIST_STOND = new HashSet<>();
    /**
     * Players who already had their chests recovered; nakijken skips them.
     */
    private static final Set<UUID> NAGEKEKEN = new HashSet<>();

    /**
     * Ticks each player has spent crouching at SPUITGAT, added in steps of 5.
     */
    private static final Map<UUID, Integer> HURKEN = new HashMap<>();
    /**
     * Whether the disc at PLEK has been built; only vergeetBouw clears it.
     */
    private static boolean gebouwd;
    private Z5Droom() {}

    private static BlockPos plekVoorId(String id, int x, int y, int z) {
        BlockPos g = Z5WezensPlekken.wereld(id);
        return g != null ? g : new BlockPos(x, y, z);
    }

    /**
     * Returns false outside a Vadsrijk ServerLevel or when no boss can be found or spawned. The
     * LinkedHashSet keeps the starter first and stops anyone being teleported twice; companions
     * must be in the same party and within 24 blocks.
     */
    public static boolean start(ServerPlayer speler, boolean herinnering) {
        if (!(speler.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
            return false;
        }
        bouw(sl, PLEK, false);
        GrauweDroom baas = baas(sl);
        if (baas == null) {
            baas = spawn(sl, PLEK);
        }
        if (baas == null) {
            return false;
        }
        Set<ServerPlayer> wie = new LinkedHashSet<>();
        wie.add(speler);
        for (ServerPlayer collega : sl.players()) {
            if (collega != speler && collega.distanceTo(speler) < 24
                    && Partijen.zelfdeParty(speler, collega)) {
                wie.add(collega);
            }
        }
        for (ServerPlayer p : wie) {
            naarDroom(p, herinnering);
        }
        return true;
    }

    @Nullable
    public static GrauweDroom baas(ServerLevel sl) {
        if (!sl.isLoaded(PLEK)) {
            return null;
        }
        for (GrauweDroom g : sl.getEntitiesOfClass(GrauweDroom.class,
                new AABB(PLEK).inflate(STRAAL + 12, STRAAL + 7, STRAAL + 12), g -> !g.geplofd() && !g.isRemoved())) {
            return g;
        }
        return null;
    }

    @Nullable
    public static GrauweDroom spawn(ServerLevel sl, BlockPos midden) {
        GrauweDroom baas = Z5DroomRegistry.GRAUWE_DROOM.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (baas == null) {
            return null;
        }
        baas.snapTo(midden.getX() + 0.5 + 9, midden.getY() + 1, midden.getZ() + 0.5, 90, 0);
        baas.stelIn(60, Element.WATER, false, Set.of());
        baas.zetOntvadst(true);
        baas.zetThuis(Vec3.atBottomCenterOf(midden));
        sl.addFreshEntity(baas);
        return baas;
    }

    /**
     * Loads the arrival chunk before teleporting and gives 3 seconds of slow falling. It schedules
     * the intro and drops any old deadline and chest tracking, so a repeat visit starts clean.
     */
    public static void naarDroom(ServerPlayer p, boolean herinnering) {
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }
        RijkScenes.titel(p,
                Component.translatable("vadsrijk.z5droom.inslapen").withStyle(ChatFormatting.BOLD),
                Component.translatable(herinnering ? "vadsrijk.z5droom.inslapen.herinnering" : "vadsrijk.z5droom.inslapen.onder"),
                50, 0x9A90A8);
        sl.getChunk(AANKOMST);
        p.teleportTo(sl, AANKOMST.getX() + 0.5, AANKOMST.getY() + 0.2, AANKOMST.getZ() + 0.5,
                Set.of(), 180, 0, true);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20 * 3, 0, false, false));
        p.resetFallDistance();
        sl.playSound(null, AANKOMST, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.6f);
        INTRO.put(p.getUUID(), sl.getGameTime() + INTRO_NA);
        WAKKER.remove(p.getUUID());
        KIST.remove(p.getUUID());
        KIST_STOND.remove(p.getUUID());
    }


    /**
     * Persists the cheered flag and bumps the counter before starting the wake clock; cheered at
     * game time 10000, the player wakes at 11800 at the latest.
     */
    static void opgevrolijkt(ServerPlayer p) {
        CompoundTag slot = Spelers.data(p).extra("z5droom");
        slot.putBoolean("opgevrolijkt", true);
        slot.putInt("keer", slot.getIntOr("keer", 0) + 1);
        Spelers.opgeslagen(p);
        Z5Finale.droomOpgevrolijkt(p);
        WAKKER.put(p.getUUID(), p.level().getGameTime() + WAKKER_MAX);
    }

    /**
     * Clears the seen flag so the new chest must be observed standing before its disappearance
     * counts.
     */
    static void kist(ServerPlayer p, BlockPos pos) {
        KIST.put(p.getUUID(), pos);
        KIST_STOND.remove(p.getUUID());
    }

    /**
     * Trace: while a BaasKist stands at the stored spot the player is marked and false is
     * returned; once another block is there, true follows. A chest never seen standing keeps this
     * false.
     */
    static boolean kistOpen(ServerLevel sl, ServerPlayer p) {
        BlockPos k = KIST.get(p.getUUID());
        if (k == null) {
            return false;
        }
        if (sl.getBlockState(k).getBlock() instanceof BaasKist) {
            KIST_STOND.add(p.getUUID());
            return false;
        }
        return KIST_STOND.contains(p.getUUID());
    }

    /**
     * Marks the player as checked so nakijken does not recover a second time.
     */
    public static int nabrengen(ServerLevel sl, ServerPlayer p) {
        NAGEKEKEN.add(p.getUUID());
        return nabrengen(sl, p, PLEK, Z5WezensPlekken.WOLKWALDROOM);
    }

    /**
     * Collects the player's chests in a 47×15×47 box around the cloud and a 33-wide box around the
     * arena. The notice is sent once, before the first delivery attempt, even if that delivery
     * then fails. Only successful deliveries are counted.
     */
    static int nabrengen(ServerLevel sl, ServerPlayer p, BlockPos wolk, BlockPos arena) {
        List<BlockPos> kisten = new ArrayList<>(BaasKist
                .vanSpeler(sl, p.getUUID(), wolk.offset(-23, -4, -23), wolk.offset(23, 10, 23)));
        int r = 16;
        kisten.addAll(BaasKist
                .vanSpeler(sl, p.getUUID(), arena.offset(-r, -4, -r), arena.offset(r, 10, r)));
        int n = 0;
        for (BlockPos k : kisten) {
            if (n == 0) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z5droom.kist.nagebracht")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (BaasKist.lever(sl, k, p)) {
                n++;
            }
        }
        return n;
    }

    /**
     * False for players who have never cheered the boss.
     */
    public static boolean alOpgevrolijkt(ServerPlayer p) {
        return Spelers.data(p).extra("z5droom").getBooleanOr("opgevrolijkt", false);
    }

    /**
     * Clears all dream state first so tick cannot fire a second wake or intro. It then lands the
     * player on a free spot three blocks east of SPUITGAT and recovers chests.
     */
    public static void wakker(ServerPlayer p) {
        WAKKER.remove(p.getUUID());
        KIST.remove(p.getUUID());
        KIST_STOND.remove(p.getUUID());
        INTRO.remove(p.getUUID());
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }
        BlockPos doel = veilig(sl, Z5VerhaalPlekken.SPUITGAT.offset(3, 0, 0));
        RijkScenes.titel(p,
                Component.translatable("vadsrijk.z5droom.wakker").withStyle(ChatFormatting.BOLD),
                Component.translatable("vadsrijk.z5droom.wakker.onder"), 60, 0xFF8AD0);
        p.teleportTo(sl, doel.getX() + 0.5, doel.getY() + 0.1, doel.getZ() + 0.5,
                Set.of(), p.getYRot(), 0, true);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20 * 5, 0, false, false));
        p.resetFallDistance();
        sl.sendParticles(new DustParticleOptions(0xFF8AD0, 1.6f), doel.getX() + 0.5, doel.getY() + 1,
                doel.getZ() + 0.5, 40, 0.8, 1.0, 0.8, 0);
        sl.playSound(null, doel, SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1f, 1.3f);
        nabrengen(sl, p);
    }

    /**
     * Scans up to 8 blocks upward for two air blocks over a non-air block. Example: if b and b+1
     * are solid and b+2, b+3 are air, it returns b+2. With no hit in range it returns b unchanged.
     */
    static BlockPos veilig(ServerLevel sl, BlockPos b) {
        sl.getChunk(b);
        for (int dy = 0; dy <= 8; dy++) {
            BlockPos q = b.above(dy);
            if (sl.getBlockState(q).isAir() && sl.getBlockState(q.above()).isAir()
                    && !sl.getBlockState(q.below()).isAir()) {
                return q;
            }
        }
        return b;
    }


    /**
     * Does nothing while the dimension is not loaded. The boss is looked up at most once per tick,
     * and only when an intro is due.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel sl = server.getLevel(Vadsrijk.DIM);
        if (sl == null) {
            return;
        }
        long nu = sl.getGameTime();
        GrauweDroom baas = null;
        boolean zocht = false;
        for (var it = INTRO.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (nu < e.getValue()) {
                continue;
            }
            // Due entries are dropped even when the player is gone or no boss exists, so a missed
            // intro is not retried.
            it.remove();
            if (!zocht) {
                baas = baas(sl);
                zocht = true;
            }
            if (baas != null && sl.getEntity(e.getKey()) instanceof ServerPlayer p
                    && baas.zDoetMee(p)) {
                baas.intro(p, Spelers.data(p).gezien.add("baas:z5droom"));
            }
        }
        // Iterates a copy because wakker removes from WAKKER. The deadline is checked every tick
        // but the chest only every 10 ticks, and players not in this level keep their entry.
        for (var e : new HashMap<>(WAKKER).entrySet()) {
            if (!(sl.getEntity(e.getKey()) instanceof ServerPlayer p)) {
                continue;
            }
            if (nu >= e.getValue() || (nu % 10 == 0 && kistOpen(sl, p))) {
                wakker(p);
            }
        }
        // Every 5 ticks, a quarter second.
        if (nu % 5 == 0) {
            vangnet(sl);
            herinnering(sl);
            nakijken(sl);
        }
    }

    /**
     * Recovers chests for cheered players within 6 blocks (36 is 6 squared) of SPUITGAT who are
     * not counting down to a wake.
     */
    static void nakijken(ServerLevel sl) {
        BlockPos s = Z5VerhaalPlekken.SPUITGAT;
        for (ServerPlayer p : sl.players()) {
            if (NAGEKEKEN.contains(p.getUUID()) || p.isSpectator()
                    || p.distanceToSqr(s.getX() + 0.5, s.getY(), s.getZ() + 0.5) > 36) {
                continue;
            }
            if (alOpgevrolijkt(p) && !WAKKER.containsKey(p.getUUID())) {
                nabrengen(sl, p);
            }
        }
    }

    /**
     * Catches players within 40 blocks (1600 is 40 squared) horizontally of PLEK and between 6 and
     * 120 blocks below it, meaning fallen off the disc. Without a living boss and with no running
     * deadline they are woken. Otherwise they go back to the arrival point with 2 seconds of slow
     * falling.
     */
    static void vangnet(ServerLevel sl) {
        for (ServerPlayer p : sl.players()) {
            double dx = p.getX() - (PLEK.getX() + 0.5);
            double dz = p.getZ() - (PLEK.getZ() + 0.5);
            if (dx * dx + dz * dz > 1600.0 || p.getY() > PLEK.getY() - 6
                    || p.getY() < PLEK.getY() - 120 || p.isSpectator()) {
                continue;
            }
            if (baas(sl) == null && !WAKKER.containsKey(p.getUUID())) {
                wakker(p);
                continue;
            }
            p.teleportTo(sl, AANKOMST.getX() + 0.5, AANKOMST.getY() + 0.5, AANKOMST.getZ() + 0.5,
                    Set.of(), 180, 0, true);
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
            p.resetFallDistance();
            p.sendOverlayMessage(Component.translatable("vadsrijk.z5droom.vangnet").withStyle(ChatFormatting.LIGHT_PURPLE));
            sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(), 20, 0.6, 0.2, 0.6, 0.02);
        }
    }

    /**
     * Counts crouching within 3.5 blocks of SPUITGAT for cheered players with no next finale step.
     * It runs every 5 ticks and adds 5 each call, so the notice appears on the first call. After 8
     * calls, about 2 seconds, the total reaches 40 and the dream restarts as a memory. Breaking
     * any condition resets the count.
     */
    static void herinnering(ServerLevel sl) {
        BlockPos s = Z5VerhaalPlekken.SPUITGAT;
        for (ServerPlayer p : sl.players()) {
            if (!p.isShiftKeyDown() || p.distanceToSqr(s.getX() + 0.5, s.getY(), s.getZ() + 0.5) > 3.5 * 3.5
                    || !alOpgevrolijkt(p) || Z5Finale.volgende(p) != null) {
                HURKEN.remove(p.getUUID());
                continue;
            }
            int t = HURKEN.merge(p.getUUID(), 5, Integer::sum);
            if (t == 5) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z5droom.herinnering.bezig")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (t >= 40) {
                HURKEN.remove(p.getUUID());
                start(p, true);
            }
        }
    }


    /**
     * Day and night palettes; keerOm compares states by identity, which works because these are
     * the blocks' default states.
     */
    static final BlockState WOLK = Blocks.WHITE_WOOL.defaultBlockState();
    static final BlockState WOLK2 = Blocks.LIGHT_GRAY_WOOL.defaultBlockState();
    static final BlockState NACHT = Blocks.GRAY_WOOL.defaultBlockState();
    static final BlockState NACHT2 = Blocks.BLACK_WOOL.defaultBlockState();

    /**
     * Hashes the column into a deterministic pattern; floorMod keeps negative hashes in 0..6, so
     * about one column in seven matches and every rebuild looks the same.
     */
    private static boolean vlek(int x, int z) {
        int h = x * 73856093 ^ z * 19349663;
        return Math.floorMod(h, 7) == 0;
    }

    /**
     * A rebuild at PLEK is skipped unless opnieuw is set; other centres always build. The disc
     * goes one block below the centre out to radius 17.5, and a white rim ring out to 19.2 gets an
     * occasional raised block. It returns how many blocks were placed.
     */
    public static int bouw(ServerLevel sl, BlockPos midden, boolean opnieuw) {
        if (gebouwd && !opnieuw && midden.equals(PLEK)) {
            return 0;
        }
        if (midden.equals(PLEK)) {
            gebouwd = true;
        }
        int n = 0;
        for (int x = -STRAAL - 2; x <= STRAAL + 2; x++) {
            for (int z = -STRAAL - 2; z <= STRAAL + 2; z++) {
                double r = Math.sqrt(x * x + z * z);
                BlockPos v = midden.offset(x, -1, z);
                if (r <= STRAAL + 0.5) {
                    n += zet(sl, v, vlek(x, z) ? WOLK2 : WOLK);
                } else if (r <= STRAAL + 2.2) {
                    n += zet(sl, v, WOLK);
                    if (vlek(x + 3, z) || vlek(x, z + 5)) {
                        n += zet(sl, v.above(), WOLK);
                    }
                }
            }
        }
        return n;
    }

    /**
     * Fills only air, so existing blocks survive; returns 1 when placed, else 0.
     */
    private static int zet(ServerLevel sl, BlockPos p, BlockState s) {
        if (sl.getBlockState(p).isAir()) {
            sl.setBlock(p, s, Block.UPDATE_CLIENTS);
            return 1;
        }
        return 0;
    }

    /**
     * Swaps only inside the disc radius, so the rim stays white. Blocks not in the source palette
     * are left alone, and the return value counts swapped blocks.
     */
    public static int keerOm(ServerLevel sl, BlockPos midden, boolean naarNacht) {
        int n = 0;
        for (int x = -STRAAL; x <= STRAAL; x++) {
            for (int z = -STRAAL; z <= STRAAL; z++) {
                if (x * x + z * z > (STRAAL + 0.5) * (STRAAL + 0.5)) {
                    continue;
                }
                BlockPos v = midden.offset(x, -1, z);
                BlockState s = sl.getBlockState(v);
                BlockState nieuw = null;
                if (naarNacht) {
                    if (s == WOLK) nieuw = NACHT; else if (s == WOLK2) nieuw = NACHT2;
                } else {
                    if (s == NACHT) nieuw = WOLK; else if (s == NACHT2) nieuw = WOLK2;
                }
                if (nieuw != null) {
                    sl.setBlock(v, nieuw, Block.UPDATE_CLIENTS);
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Lets the next bouw at PLEK build again.
     */
    static void vergeetBouw() {
        gebouwd = false;
    }
}
