/*
 * Runs this dungeon area from a per-tick hook and three event listeners. Clicks on a copper
 * trapdoor send players down if they have access, and always let them back up; players without
 * access are ejected, and players standing on a lift spot are lifted out. A four-valve puzzle
 * opens a barrier wall for WAND_OPEN_TICKS once the valves are turned in the shown order, and
 * block-display wheels spin along a corridor and hurt players under a spoke. Valve, wheel, wall
 * and per-player cooldown state sits in static fields shared between ticks, and tick returns early
 * unless a player is inside the area box.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.world.TikWacht;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * De kerker van Z7: het koperen luik, de kernlift, de drukkamer (kleppen en
 * schuifwand), de tandwielraden in de gang en de spawners in de kerker.
 */
public final class Hart {

    private Hart() {}
    /**
     * Tag added to every valve entity that drukkamer spawns.
     */
    public static final String TAG = "guhs_z7kerker";
    /**
     * Every wheel display carries this tag; the join listener cancels any tagged display whose
     * UUID is not in RADEN_UUIDS.
     */
    public static final String RAD_TAG = "guhs_z7_rad";

    /**
     * Read only when the puzzle is solved, so a change affects later openings only; 6000 ticks is
     * five minutes at 20 ticks per second.
     */
    public static int WAND_OPEN_TICKS = 6000;

    static void registreer() {
        // Nothing runs on a tick where Vadsrijk.level yields null.
        TikWacht.post("Z7Hart", e -> { var sl = Vadsrijk.level(e.getServer()); if (sl != null) tick(sl); });
        NeoForge.EVENT_BUS.addListener(Hart::klik);
        // Raddisplays die niet door deze klasse gemaakt zijn, en lege
        // blokdisplays in het Vadsrijk, komen de wereld niet in
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // maakRad adds a UUID to RADEN_UUIDS before it adds the entity, so fresh wheels pass
            // this check; a display whose UUID weg has already removed is kept out.
            if (e.getEntity() instanceof net.minecraft.world.entity.Display
                    && e.getEntity().entityTags().contains(RAD_TAG)
                    && !RADEN_UUIDS.contains(e.getEntity().getUUID())) {
                e.setCanceled(true);
            } else if (wees(e.getEntity()) && e.getLevel() instanceof ServerLevel sl
                    && Vadsrijk.in(sl)) e.setCanceled(true);
        });
        // Spawners are registered here, alongside the listeners.
        spawners();
    }

    // --- Het koperen luik naar de kerker ---

    static net.minecraft.world.level.block.state.BlockState luikBlok() {
        // Gives the top-half, closed, north-facing state that luik writes into every repaired
        // cell.
        return Blocks.WAXED_COPPER_TRAPDOOR.defaultBlockState()
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.HALF, net.minecraft.world.level.block.state.properties.Half.TOP)
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, false)
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.FACING, net.minecraft.core.Direction.NORTH);
    }

    /**
     * A value of -1 means luik has not run since load, which forces the first tick with a loaded
     * entrance to run it whatever the game time is.
     */
    private static long luikGezet = -1L;

    /** Zet lege en open luikcellen terug als gesloten luik; geeft het aantal
        in lege cellen geplaatste luiken terug. */
    public static int luik(ServerLevel sl) {
        // Only cells that were air are counted; open trapdoors are closed without being counted,
        // so 3 air cells and 2 open trapdoors return 3.
        int n = 0;
        for (BlockPos p : Z7KerkerPlekken.luikCellen()) {
            var s = sl.getBlockState(p);
            if (s.isAir()) {
                // Flag 2 sends the change to clients without neighbour updates.
                sl.setBlock(p, luikBlok(), 2);
                n++;
            } else if (s.is(Blocks.WAXED_COPPER_TRAPDOOR)
                    && Boolean.TRUE.equals(s.getValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN))) {
                sl.setBlock(p, luikBlok(), 2);
            }
        }
        return n;
    }

    static boolean isLuik(BlockPos p) {
        // Clicks are matched against this fixed 5 by 5 box at y 66, not against
        // Z7KerkerPlekken.luikCellen.
        return p.getY() == 66 && p.getX() >= 3838 && p.getX() <= 3842
                && p.getZ() >= -1926 && p.getZ() <= -1922;
    }

    static void klik(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl)
                || !Vadsrijk.in(sl) || !isLuik(e.getPos())) return;
        // If the cell has been replaced by another block, the click is left to vanilla handling.
        if (!sl.getBlockState(e.getPos()).is(Blocks.WAXED_COPPER_TRAPDOOR)) return;
        // Cancelling stops the vanilla trapdoor toggle, so the hatch stays closed while the player
        // is moved.
        e.setCanceled(true);
        // A player below the hatch is always sent back up without an access check, so leaving
        // never depends on Z7Toegang.
        if (p.getY() < 66) {
            naar(sl, p, Z7KerkerPlekken.INGANG, 0, "vadsrijk.z7kerker.luik.op");
            return;
        }
        // Only the way down is gated; a refusal gives a message and a low-pitched closing sound.
        if (!Z7Toegang.kerker(p)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z7kerker.luik.dicht").withStyle(ChatFormatting.GRAY));
            sl.playSound(null, e.getPos(), net.minecraft.sounds.SoundEvents.COPPER_TRAPDOOR_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.6f);
            return;
        }
        naar(sl, p, Z7KerkerPlekken.AANKOMST, 180, "vadsrijk.z7kerker.luik.neer");
    }

    /** Teleporteert de speler naar het midden van b, met luikgeluid,
        een kort valvertragingseffect en een melding. */
    static void naar(ServerLevel sl, ServerPlayer p, BlockPos b, float yaw, String key) {
        // Loads the target chunk before the teleport.
        sl.getChunk(b);
        sl.playSound(null, p.blockPosition(), SoundEvents.COPPER_TRAPDOOR_OPEN,
                SoundSource.PLAYERS, 1f, 0.8f);
        // Centres the player on the block and lifts them 0.05 above it; the empty relative set
        // makes every coordinate absolute.
        p.teleportTo(sl, b.getX() + .5, b.getY() + .05, b.getZ() + .5, Set.of(),
                yaw, p.getXRot(), true);
        // Two seconds of slow falling at level 0, with ambient and particles off.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Game time of the last hint for each player, used to rate-limit hints at the entrance.
     */
    private static final Map<UUID, Long> HINT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Tick: luik onderhouden, spelers zonder toegang uit de kerker zetten,
        hints bij het luik, de kernlift, de drukkamer, de wand en de raden. */
    static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        // Zonder spelers in de buurt gebeurt er niets en gaan de raden weg
        boolean iemand = sl.players().stream().anyMatch(p -> p.getX() > 3746
                && p.getX() < 3932 && p.getZ() > -2004 && p.getZ() < -1828);
        if (!iemand) {
            if (!RADEN.isEmpty()) radenWeg(sl);
            return;
        }
        // Runs every 600 ticks, or on every tick while luikGezet is still -1 until the entrance
        // chunk is loaded.
        if ((nu % 600 == 0 || luikGezet < 0) && sl.isLoaded(Z7KerkerPlekken.INGANG)) {
            luik(sl);
            luikGezet = nu;
        }
        // The player checks run every 10 ticks, and this sets the pace of the lift count in
        // kernlift.
        if (nu % 10 == 0) {
            for (var p : sl.players()) {
                if (p.isSpectator()) continue;
                boolean binnen = Z7KerkerPlekken.inKerker(p.getX(), p.getY(), p.getZ());
                // A player found inside without access is moved to the entrance and skips the
                // other checks.
                if (binnen && !Z7Toegang.kerker(p)) {
                    naar(sl, p, Z7KerkerPlekken.INGANG, 0, "vadsrijk.z7kerker.luik.eruit");
                    continue;
                }
                // Within 4 blocks of the entrance and at or above the hatch; because checks fall
                // every 10 ticks, a hint at time 1000 blocks one at 1100 (100 is not over 100), so
                // the next comes at 1110.
                if (p.position().distanceToSqr(Vec3.atBottomCenterOf(Z7KerkerPlekken.INGANG)) < 16
                        && p.getY() >= 66) {
                    Long vorig = HINT.get(p.getUUID());
                    if (vorig == null || nu - vorig > 100) {
                        HINT.put(p.getUUID(), nu);
                        p.sendOverlayMessage(Component.translatable(Z7Toegang.kerker(p)
                                        ? "vadsrijk.z7kerker.luik.hint" : "vadsrijk.z7kerker.luik.hint.dicht")
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
                // The lift only counts players who are inside the dungeon.
                if (binnen) kernlift(sl, p);
            }
        }
        // The puzzle, wall and wheels update every tick, while players are in the area.
        drukkamer(sl, nu);
        wand(sl, nu);
        raden(sl, nu);
    }

    /** Wie een paar controles lang op de kernlift staat, gaat naar het
        bovenplein. */
    static void kernlift(ServerLevel sl, ServerPlayer p) {
        // Standing means within 2 blocks vertically and under 2.4 blocks horizontally (2.4 squared
        // is 5.76); stepping off clears the count.
        var l = Vec3.atBottomCenterOf(Z7KerkerPlekken.KERNLIFT);
        if (Math.abs(p.getY() - l.y) >= 2 || p.position().distanceToSqr(l.x, p.getY(), l.z) >= 5.76) {
            LIFT.remove(p.getUUID());
            return;
        }
        // Count 1 gives the hint and sound, counts 2 and 3 do nothing, and count 4 lifts the
        // player, about 30 ticks after the first check.
        int t = LIFT.merge(p.getUUID(), 1, Integer::sum);
        if (t == 1) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.lift.hint")
                    .withStyle(ChatFormatting.GOLD));
            sl.playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.BLOCKS, 1f, 0.8f);
        } else if (t >= 4) {
            LIFT.remove(p.getUUID());
            naar(sl, p, Z7KerkerPlekken.BOVEN_PLEIN, 180, "vadsrijk.z7kerker.lift.boven");
        }
    }

    /**
     * Per-player number of consecutive lift checks spent on the spot.
     */
    private static final Map<UUID, Integer> LIFT = new java.util.concurrent.ConcurrentHashMap<>();

    // --- De drukkamer: vier kleppen en de schuifwand ---

    static final List<UUID> KLEPPEN = new ArrayList<>();
    /**
     * volgorde is the valve order the player must turn, and stap is the number of correct turns so
     * far.
     */
    static int[] volgorde = {0, 1, 2, 3};
    static int stap;
    /**
     * Game time until which the wall stays open; -1 keeps it closed.
     */
    static long wandOpenTot = -1;
    static long laatsteToon;

    /**
     * Places valves at 45, 135, 225 and 315 degrees, 6.2 blocks from the chamber block centre; for
     * i 0, both x and z are offset by about 4.38.
     */
    static Vec3 klepPlek(int i) {
        double a = Math.toRadians(45 + 90 * i);
        return new Vec3(Z7KerkerPlekken.DRUKKAMER.getX() + .5 + Math.cos(a) * 6.2,
                Z7KerkerPlekken.DRUKKAMER.getY(), Z7KerkerPlekken.DRUKKAMER.getZ() + .5 + Math.sin(a) * 6.2);
    }

    /**
     * Only players with dungeon access may use a valve; use goes to klepGedraaid, and breaking
     * does nothing.
     */
    static final Z3Doel.Doelhouder PUZZEL = new Z3Doel.Doelhouder() {
        @Override
        public boolean magRaken(Player p) { return p instanceof ServerPlayer sp && Z7Toegang.kerker(sp); }
        @Override
        public void kapot(Z3Doel d, @Nullable LivingEntity bron) {}
        @Override
        public void gebruikt(Z3Doel d, ServerPlayer p) { klepGedraaid((ServerLevel) d.level(), d, p); }
        @Override
        public boolean bestaat() { return true; }
    };

    // --- Schuifwand en tandwielraden ---

    private static List<BlockPos> wandCellen;
    /**
     * The wall state last written to the world; null until the first wand run, which forces an
     * initial sync.
     */
    private static Boolean wandStaat;

    /** Ticks per volle omwenteling van een rad. */
    public static final int RAD_RONDE = 120;
    /**
     * Spokes are spread evenly, 120 degrees apart; maakRad adds a hub after them, so indices below
     * SPAKEN are always spokes.
     */
    public static final int SPAKEN = 3;
    /**
     * Spoke length in blocks.
     */
    public static final double RAD_STRAAL = 3.2;

    public static boolean wandOpen(ServerLevel sl) {
        // The comparison is strict, so the initial -1 reads as closed.
        return sl.getGameTime() < wandOpenTot;
    }

    /**
     * Shuffles with a Random seeded from the level random and restarts progress at zero.
     */
    static void nieuweVolgorde(ServerLevel sl) {
        List<Integer> l = new ArrayList<>(List.of(0, 1, 2, 3));
        Collections.shuffle(l, new Random(sl.getRandom().nextLong()));
        for (int i = 0; i < 4; i++) {
            volgorde[i] = l.get(i);
        }
        stap = 0;
    }

    /** Houdt de vier kleppen in stand zolang er iemand in de drukkamer is
        en toont zolang de wand dicht is steeds opnieuw de volgorde. */
    static void drukkamer(ServerLevel sl, long nu) {
        boolean dichtbij = false;
        for (ServerPlayer p : sl.players()) {
            // Someone counts as present within 24 blocks of the chamber (24 squared is 576) and
            // less than 8 blocks above or below it.
            if (!p.isSpectator() && p.position().distanceToSqr(Vec3.atBottomCenterOf(Z7KerkerPlekken.DRUKKAMER)) < 576
                    && Math.abs(p.getY() - Z7KerkerPlekken.DRUKKAMER.getY()) < 8) {
                dichtbij = true;
                break;
            }
        }
        if (!dichtbij) return;
        // Drops UUIDs whose entity is gone, removed or no longer a Z3Doel.
        KLEPPEN.removeIf(u -> !(sl.getEntity(u) instanceof Z3Doel d) || d.isRemoved());
        // If any valve is missing, all survivors are discarded and four are spawned with numbers 0
        // to 3, followed by a new order; a null create returns early, and the short list triggers
        // a full retry on a later tick.
        if (KLEPPEN.size() < 4 && sl.isLoaded(Z7KerkerPlekken.DRUKKAMER)) {
            for (UUID u : KLEPPEN) {
                if (sl.getEntity(u) != null) sl.getEntity(u).discard();
            }
            KLEPPEN.clear();
            for (int i = 0; i < 4; i++) {
                Z3Doel d = Z7KerkerRegistry.KLEP.get().create(sl, EntitySpawnReason.SPAWNER);
                if (d == null) return;
                d.koppel(PUZZEL, i, 60, 1000.0, klepPlek(i));
                // Valves can't be hit, only used.
                d.zetRaakbaar(false);
                d.addTag(TAG);
                // Klep kijkt naar het midden van de kamer
                d.kijk((float) Math.toDegrees(Math.atan2(-(Z7KerkerPlekken.DRUKKAMER.getX() + .5 - klepPlek(i).x),
                        Z7KerkerPlekken.DRUKKAMER.getZ() + .5 - klepPlek(i).z)));
                sl.addFreshEntity(d);
                KLEPPEN.add(d.getUUID());
            }
            nieuweVolgorde(sl);
        }
        // Repeats the order every 120 ticks while the wall is closed; laatsteToon starts at 0, so
        // the first showing comes at once.
        if (!wandOpen(sl) && nu - laatsteToon >= 120) {
            laatsteToon = nu;
            toonVolgorde(sl);
        }
    }

    /** Laat de kleppen na elkaar oplichten en klinken in de gevraagde volgorde. */
    static void toonVolgorde(ServerLevel sl) {
        // Step i fires after 12i+1 ticks (1, 13, 25, 37) at pitch 0.7 plus 0.25i; ii is a copy of
        // the loop index because the lambda needs an effectively final value.
        for (int i = 0; i < 4; i++) {
            int k = volgorde[i];
            int ii = i;
            Vec3 v = klepPlek(k).add(0, 2.2, 0);
            BazenRegistry.later(sl.getServer(), 12 * i + 1, () -> {
                sl.sendParticles(new DustParticleOptions(16743112, 1.8f), v.x, v.y, v.z, 16, 0.25, 0.25, 0.25, 0);
                sl.sendParticles(ParticleTypes.WAX_ON, v.x, v.y, v.z, 6, 0.3, 0.3, 0.3, 0.05);
                sl.playSound(null, v.x, v.y, v.z, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS,
                        1.2f, 0.7f + 0.25f * ii);
            });
        }
    }

    /** Een klep is gedraaid: juist telt op tot de wand opengaat, fout zet de
        reeks terug en kost de speler levens. */
    static void klepGedraaid(ServerLevel sl, Z3Doel d, ServerPlayer p) {
        // Once open, turns are ignored until wandOpenTot passes.
        if (wandOpen(sl)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.druk.al_open").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The valve animates on every turn, right or wrong.
        d.speel("open");
        Vec3 v = d.position().add(0, 1, 0);
        // Correct turns raise the bell pitch by 0.25 per step, so the first gives 0.95.
        if (d.nummer == volgorde[stap]) {
            stap++;
            sl.playSound(null, v.x, v.y, v.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS,
                    1.2f, 0.7f + 0.25f * stap);
            sl.sendParticles(new DustParticleOptions(8052874, 1.4f), v.x, v.y + 1, v.z, 12, 0.3, 0.3, 0.3, 0);
            // The fourth correct turn opens the wall, resets progress and tells players within 30
            // blocks (30 squared is 900).
            if (stap >= 4) {
                wandOpenTot = sl.getGameTime() + WAND_OPEN_TICKS;
                stap = 0;
                for (ServerPlayer q : sl.players()) {
                    if (q.position().distanceToSqr(Vec3.atBottomCenterOf(Z7KerkerPlekken.DRUKKAMER)) < 900) {
                        q.sendSystemMessage(Component.translatable("vadsrijk.z7kerker.druk.open")
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                }
                sl.playSound(null, Z7KerkerPlekken.DRUK_UIT_A.x, Z7KerkerPlekken.DRUK_UIT_A.y,
                        Z7KerkerPlekken.DRUK_UIT_A.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 2f, 0.6f);
            } else {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.druk.goed", stap)
                        .withStyle(ChatFormatting.GREEN));
            }
        } else {
            // A wrong valve resets progress to zero without counting as a first step; the order
            // stays the same, and the damage is a tenth of Spelers.maxVads as fire damage.
            stap = 0;
            sl.sendParticles(ParticleTypes.CLOUD, v.x, v.y, v.z, 30, 0.6, 0.6, 0.6, 0.05);
            sl.playSound(null, v.x, v.y, v.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 1.2f, 1.4f);
            Schade.doe(new Schade.Klap(null, p, Spelers.maxVads(p) * 0.1, Element.VUUR, Schade.Soort.WAAR, false,
                    "z7kerker_druk"));
            p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.druk.fout").withStyle(ChatFormatting.RED));
        }
    }

    /** De cellen van de wand: een smalle plaat dwars op de uitgang A naar B,
        iets voorbij A, van y 55 tot en met 59. */
    static List<BlockPos> wandCellen() {
        // Scans an 11 by 11 grid of cell centres around the point 2.5 blocks past A towards B,
        // keeping those within 0.9 along the exit direction and 3.2 across it, and fills y 55 to
        // 59 in each kept column; the result is an unmodifiable list.
        if (wandCellen == null) {
            List<BlockPos> l = new ArrayList<>();
            Vec3 dir = Z7KerkerPlekken.DRUK_UIT_B.subtract(Z7KerkerPlekken.DRUK_UIT_A).normalize();
            Vec3 p0 = Z7KerkerPlekken.DRUK_UIT_A.add(dir.scale(2.5));
            Vec3 zij = new Vec3(-dir.z, 0, dir.x);
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    Vec3 c = new Vec3(Math.floor(p0.x) + x + .5, 0, Math.floor(p0.z) + z + .5);
                    Vec3 d = c.subtract(p0.x, 0, p0.z);
                    if (Math.abs(d.dot(dir)) <= 0.9 && Math.abs(d.dot(zij)) <= 3.2) {
                        for (int y = 55; y <= 59; y++) {
                            l.add(BlockPos.containing(c.x, y, c.z));
                        }
                    }
                }
            }
            wandCellen = List.copyOf(l);
        }
        return wandCellen;
    }

    /** Zet de wand open of dicht als de stand veranderd is; een dichte wand
        stoomt. */
    static void wand(ServerLevel sl, long nu) {
        // If the chunk at A is not loaded, wandStaat keeps its old value, so the change is applied
        // once the chunk loads.
        boolean open = wandOpen(sl);
        BlockPos m = BlockPos.containing(Z7KerkerPlekken.DRUK_UIT_A);
        if (!sl.isLoaded(m)) return;
        // Writes only on a change, and only swaps barrier for cave air or air for barrier, so
        // other blocks in the cells stay as they are.
        if (wandStaat == null || wandStaat != open) {
            wandStaat = open;
            for (BlockPos p : wandCellen()) {
                BlockState s = sl.getBlockState(p);
                if (open && s.is(Blocks.BARRIER)) {
                    sl.setBlock(p, Blocks.CAVE_AIR.defaultBlockState(), 2);
                } else if (!open && s.isAir()) {
                    sl.setBlock(p, Blocks.BARRIER.defaultBlockState(), 2);
                }
            }
        }
        // Every 6 ticks, six random wall cells get a cloud particle; 60 is a multiple of 6, so the
        // hiss every 60 ticks falls inside this branch.
        if (!open && nu % 6 == 0) {
            for (int i = 0; i < 6; i++) {
                BlockPos p = wandCellen().get(sl.getRandom().nextInt(wandCellen().size()));
                sl.sendParticles(ParticleTypes.CLOUD, p.getX() + .5, p.getY() + .5, p.getZ() + .5, 1, 0.3, 0.3, 0.3,
                        0.01);
            }
            if (nu % 60 == 0) {
                sl.playSound(null, m, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 0.6f);
            }
        }
    }

    /** Plaatsen van de vier raden langs de gang, als fractie van de gang. */
    public static final double[] RAD_T = {0.2, 0.4, 0.6, 0.8};
    /**
     * Maps a wheel index to its display UUIDs, spokes first and hub last.
     */
    final static java.util.Map<Integer, List<UUID>> RADEN = new java.util.HashMap<>();
    /** UUID's van de door deze klasse gemaakte raddisplays. */
    static final java.util.Set<UUID> RADEN_UUIDS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Game time of each player's last wheel hit, used for a 20-tick cooldown.
     */
    private static final Map<UUID, Long> GERAAKT = new ConcurrentHashMap<>();

    /** Naaf en as van rad i. */
    public static Vec3[] rad(int i) {
        // The hub sits 3 blocks above the corridor point, and the second element serves as both
        // rotation axis and corridor direction.
        var p = Z7KerkerPlekken.gangPunt(RAD_T[i]);
        return new Vec3[]{p[0].add(0, 3, 0), p[1]};
    }

    /** De hoek van spaak 0 van rad i op tijdstip t. */
    public static double hoek(int i, long t) {
        // Each wheel lags 37 ticks behind the one before; for i 1 at t 0 the angle is 37/120 of a
        // turn, about 111 degrees.
        return 2 * Math.PI * Math.floorMod(t + i * 37L, RAD_RONDE) / RAD_RONDE;
    }

    /** Of een spaak op tijdstip t binnen 30 graden van de onderkant staat. */
    public static boolean gevaar(int i, long t) {
        // Each spoke angle is rounded to whole degrees modulo 360 and is dangerous from 150 to
        // 210; at t 0 for wheel 0 the spokes sit at 0, 120 and 240 and none is within range, while
        // at t 20 one sits at 180.
        double h = hoek(i, t);
        for (int s = 0; s < SPAKEN; s++) {
            long a = Math.floorMod(Math.round(
                    Math.toDegrees(h + s * 2 * Math.PI / SPAKEN)), 360);
            if (Math.abs(a - 180) <= 30) return true;
        }
        return false;
    }

    static Quaternionf draai(Vec3 as, double hoek) {
        // Builds a rotation of hoek radians about the wheel axis.
        return new Quaternionf().rotateAxis((float) hoek, (float) as.x, (float) as.y, (float) as.z);
    }

    private static ListTag floats(float... v) {
        var l = new ListTag();
        for (float f : v) l.add(net.minecraft.nbt.FloatTag.valueOf(f));
        return l;
    }

    /** Displaygegevens voor een spaak: een balk van lengte bij dik, rond zijn
        as gedraaid met q. */
    static CompoundTag spaakTag(Quaternionf q, float lengte, float dik, int duur) {
        // Shifts the bar by half its thickness in x and z, rotated with it, so its square
        // cross-section centres on the pivot as it extends lengte along its local y.
        Vector3f t = q.transform(new Vector3f(-dik / 2f, 0f, -dik / 2f), new Vector3f());
        CompoundTag tf = new CompoundTag();
        tf.put("translation", floats(t.x, t.y, t.z));
        tf.put("left_rotation", floats(q.x, q.y, q.z, q.w));
        tf.put("scale", floats(dik, lengte, dik));
        tf.put("right_rotation", floats(0f, 0f, 0f, 1f));
        CompoundTag tag = new CompoundTag();
        tag.put("transformation", tf);
        // A start delay of 0 with this duration makes clients blend to the new transform over duur
        // ticks.
        tag.putInt("interpolation_duration", duur);
        tag.putInt("start_interpolation", 0);
        return tag;
    }

    /** Houdt de raden bij spelers in stand, draait de spaken, waarschuwt voor
        gevaar en raakt spelers onder een neergaande spaak. */
    static void raden(ServerLevel sl, long nu) {
        for (int i = 0; i < RAD_T.length; i++) {
            Vec3[] r = rad(i);
            Vec3 hub = r[0];
            Vec3 dir = r[1];
            boolean dichtbij = false;
            for (ServerPlayer p : sl.players()) {
                // A wheel is kept only while a player is within 40 blocks of its hub.
                if (p.position().distanceToSqr(hub) < 1600) {
                    dichtbij = true;
                    break;
                }
            }
            List<UUID> spaken = RADEN.get(i);
            if (!dichtbij) {
                if (spaken != null) {
                    weg(sl, spaken);
                    RADEN.remove(i);
                }
            } else if (sl.isLoaded(BlockPos.containing(hub))) {
                // Rebuilds the whole wheel when any display is missing or has drifted more than 5
                // blocks from the hub.
                if (spaken == null || spaken.stream()
                        .anyMatch(u -> sl.getEntity(u) == null || sl.getEntity(u).position().distanceToSqr(hub) > 25)) {
                    if (spaken != null) weg(sl, spaken);
                    spaken = maakRad(sl, i, hub, dir, nu);
                    RADEN.put(i, spaken);
                }
                // Every 4 ticks each spoke is sent the angle due 4 ticks ahead, with 4 ticks of
                // interpolation, so the client motion runs without gaps; the hub at index SPAKEN
                // is left still.
                if (nu % 4 == 0) {
                    for (int s = 0; s < SPAKEN; s++) {
                        if (sl.getEntity(spaken.get(s)) instanceof Display.BlockDisplay d) {
                            Nbt.merge(d, spaakTag(draai(dir, hoek(i, nu + 4) + s * 2 * Math.PI / SPAKEN),
                                    (float) RAD_STRAAL, 0.6f, 4));
                        }
                    }
                }
                // Rode lijn op de vloer kort voor en tijdens gevaar
                if (nu % 3 == 0 && (gevaar(i, nu) || gevaar(i, nu + 8))) {
                    Vec3 v = hub.add(0, -2.9, 0);
                    Vec3 zij = new Vec3(-dir.z, 0, dir.x);
                    for (int k = -2; k <= 2; k++) {
                        Vec3 q = v.add(zij.scale(k));
                        sl.sendParticles(new DustParticleOptions(16722474, 1.2f), q.x, q.y, q.z, 1, 0.1, 0, 0.1, 0);
                    }
                }
                if (gevaar(i, nu)) {
                    for (ServerPlayer p : sl.players()) {
                        if (p.isSpectator() || p.isCreative()) continue;
                        // Measures from 3 blocks below the hub: under 0.9 along the axis, under
                        // 2.8 across it horizontally, and a feet height from 3.5 below to 1 above
                        // the hub.
                        Vec3 d = p.position().subtract(hub.x, hub.y - 3, hub.z);
                        double langs = d.dot(dir);
                        double opzij = d.subtract(dir.scale(langs)).multiply(1, 0, 1).length();
                        if (Math.abs(langs) < 0.9 && opzij < 2.8 && p.getY() >= hub.y - 3.5
                                && p.getY() < hub.y + 1) {
                            Long vorig = GERAAKT.get(p.getUUID());
                            // A player hit within the last 20 ticks is skipped, so one pass under
                            // a spoke gives one hit.
                            if (vorig != null && nu - vorig <= 20) continue;
                            GERAAKT.put(p.getUUID(), nu);
                            Schade.doe(new Schade.Klap(null, p, Spelers.maxVads(p) * 0.15, Element.GEEN,
                                    Schade.Soort.WAAR, false, "z7kerker_tandwiel"));
                            // Pushes the player 0.9 along the axis to the side they already stand
                            // on, so langs 0.3 sends them towards plus dir, and hurtMarked sends
                            // the new motion to the client.
                            Vec3 weg = dir.scale(langs >= 0 ? 0.9 : -0.9);
                            p.setDeltaMovement(weg.x, 0.35, weg.z);
                            p.hurtMarked = true;
                            sl.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.8f,
                                    1.2f);
                            p.sendOverlayMessage(Component.translatable("vadsrijk.z7kerker.tandwiel.raak")
                                    .withStyle(ChatFormatting.RED));
                        }
                    }
                }
            }
        }
    }

    /** Een lege blokdisplay zonder tags bij de oorsprong. */
    static boolean wees(Entity e) {
        // Matches only untagged block displays within 1 block of the world origin whose block
        // state name is air or absent.
        if (!(e instanceof Display.BlockDisplay d)) return false;
        if (!d.entityTags().isEmpty() || d.position().lengthSqr() > 1) return false;
        var st = Nbt.saveWithoutId(d).getCompoundOrEmpty("block_state");
        String naam = st.getStringOr("Name", "minecraft:air");
        return naam.equals("minecraft:air");
    }

    private static final float KERKER_SPAAK_VIEW_RANGE = 1.2f;

    /** Maakt de displays van rad i: eerst de spaken, als laatste de naaf. */
    static List<UUID> maakRad(ServerLevel sl, int i, Vec3 hub, Vec3 dir, long nu) {
        // Runs s from 0 to SPAKEN inclusive, giving three spokes and then the hub; a null create
        // is skipped.
        var l = new ArrayList<UUID>();
        for (int s = 0; s <= SPAKEN; s++) {
            var d = EntityType.BLOCK_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
            if (d == null) continue;
            boolean naaf = s == SPAKEN;
            var tag = naaf ? spaakTag(draai(dir, 0), 1.2f, 1.2f, 0)
                    : spaakTag(draai(dir, hoek(i, nu) + s * 2 * Math.PI / SPAKEN),
                    (float) RAD_STRAAL, 0.6f, 0);
            // The hub is an unrotated cube of 1.2, shifted by -0.6 on each axis so it is centred
            // on the hub point.
            if (naaf) {
                var t = new ListTag();
                for (float f : new float[]{-0.6f, -0.6f, -0.6f}) t.add(net.minecraft.nbt.FloatTag.valueOf(f));
                tag.getCompound("transformation").ifPresent(tf -> tf.put("translation", t));
            }
            var st = new CompoundTag();
            st.putString("Name", naaf ? "minecraft:waxed_copper_block"
                    : "minecraft:waxed_exposed_cut_copper");
            tag.put("block_state", st);
            tag.putFloat("view_range", KERKER_SPAAK_VIEW_RANGE);
            tag.putInt("teleport_duration", 0);
            Nbt.load(d, tag);
            // The UUID is recorded before addFreshEntity so the join listener does not cancel this
            // display.
            d.snapTo(hub.x, hub.y, hub.z, 0, 0);
            d.addTag(RAD_TAG);
            RADEN_UUIDS.add(d.getUUID());
            sl.addFreshEntity(d);
            l.add(d.getUUID());
        }
        return l;
    }

    static void weg(ServerLevel sl, List<UUID> l) {
        for (var uuid : l) {
            // The UUID leaves the set first, so a later join of the same display is cancelled;
            // entities that are not loaded are not discarded.
            RADEN_UUIDS.remove(uuid);
            if (sl.getEntity(uuid) != null) sl.getEntity(uuid).discard();
        }
    }

    /**
     * Removes every wheel, as tick does when the area is empty.
     */
    static void radenWeg(ServerLevel sl) {
        for (var l : RADEN.values()) weg(sl, l);
        RADEN.clear();
    }

    // --- De spawners in de kerker ---

    static void spawners() {
        // Arguments are id, centre, radius, mob key, max, min, maxLv and the y that the centre is
        // moved to.
        registerSpawner("z7kerker:gang_a#demper", new BlockPos(3832, 55, -1924), 2,
                "demper", 2, 66, 66, 55);
        registerSpawner("z7kerker:druk#spoelvonk",
                Z7KerkerPlekken.DRUKKAMER, 4, "spoelvonk", 2, 66, 67, 55);
        BlockPos t1 = BlockPos.containing(Z7KerkerPlekken.gangPunt(0.5)[0]);
        BlockPos t2 = BlockPos.containing(Z7KerkerPlekken.gangPunt(0.92)[0]);
        registerSpawner("z7kerker:tandwielgang#toeteraar", t1, 2,
                "demper_toeteraar", 2, 66, 67, 45);
        registerSpawner("z7kerker:tandwielgang#wachter", t2, 2,
                "automaat_wachter", 1, 67, 67, 45);
        registerSpawner("z7kerker:reuzenrad#demper",
                Z7KerkerPlekken.REUZENRAD.offset(6, 0, 6), 3,
                "demper", 2, 67, 67, 45);
        registerSpawner("z7kerker:reuzenrad#wachter",
                Z7KerkerPlekken.REUZENRAD.offset(-7, 0, 4), 2,
                "automaat_wachter", 1, 67, 67, 45);
        registerSpawner("z7kerker:voorkamer#toeteraar",
                Z7KerkerPlekken.VOORKAMER, 4, "demper_toeteraar", 2, 67, 68, 36);
        registerSpawner("z7kerker:voorkamer#spoelvonk",
                Z7KerkerPlekken.VOORKAMER.offset(3, 0, 3), 2, "spoelvonk", 1, 67, 68, 36);
    }

    private static void registerSpawner(String id, BlockPos c, int r, String mob,
                                        int max, int min, int maxLv, int y) {
        // Moves the centre to height y and sets the grot band from y-2 to y+5, so y 55 gives 53 to
        // 60; 1200 and 0.05 are the same for every spawner.
        Spawners.registreer(new Spawners.Spawner(id, c.atY(y), r, Z7Mobs.type(mob),
                max, 1200, min, maxLv, null, 0.05)
                .grot(y - 2, y + 5));
    }
}
