/*
 * Stages a boss chest's drop and its opening. Each `val` call queues a falling block display in
 * the shared static `VALLEN` list after a one-tick delay. `tick` must run once per server tick to
 * move each display down and then call `land`, which puts the real chest in place through a
 * run-once wrapper; `allesNeer` can force that placement early. `open` schedules rising notes
 * whose count depends on the best rarity in the loot, then `onthul` plays a reveal chosen by that
 * rarity.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.storage.Nbt;

/**
 * De kist-ceremonie.
 *
 * 1. VAL EN LAND — een baaskist-weergave valt van boven in een zuil van
 *    deeltjes en landt met een schok; pas bij de landing wordt de kist echt
 *    neergezet.
 * 2. KLANK-OPBOUW — een reeks stijgende noten, meer naarmate de beste buit
 *    zeldzamer is.
 * 3. ONTHULLING — het zeldzaamheid-geluid en deeltjes; bij Guhddelijk een
 *    uitgebreide viering en een serverbericht.
 */
public final class Kistceremonie implements BaasKist.Ceremonie {

    /**
     * Start height of the falling display above the target block, and also the height of the
     * particle column.
     */
    public static final int HOOGTE = 16;       // blokken boven de bestemming
    /**
     * Fall duration: `tick` sets f = t/14 and height HOOGTE·(1−f²), an ease-in; at t=7, f=0.5 and
     * the display sits 16·0.75 = 12 blocks up.
     */
    public static final int VAL = 14;          // ticks (0,7 s)
    /**
     * The column is drawn on even ticks up to t = ZUIL_NA + 14 = 74, and a landed entry is dropped
     * once t exceeds 74.
     */
    public static final int ZUIL_NA = 60;      // ticks zuil net na de landing

    /** Neerzetten dat zich precies eenmaal uitvoert, ook als het via
     *  {@link #allesNeer()} al eerder gebeurde. */
    static final class Neer implements Runnable {

        /**
         * The real placement action, which may only ever run once.
         */
        private final Runnable r;
        /**
         * Set before `r` runs, so a reentrant call, or a call after `r` threw, does not run it
         * again.
         */
        private boolean gedaan;

        Neer(Runnable r) { this.r = r; }

        @Override
        public void run() {
            if (!gedaan) {
                gedaan = true;
                r.run();
            }
        }
    }

    /**
     * State of one pending drop, mutated only by `tick`, `land` and `allesNeer`.
     */
    private static final class Val {
        final ServerLevel sl;
        final UUID eigenaar;
        final BlockPos plek;
        final Neer neer;
        /**
         * Server tick at which the animation begins; `tick` measures t = now − start, so a
         * negative t means the drop waits.
         */
        final long start;
        /**
         * Null before the first animated tick, after landing, or while display creation has
         * failed.
         */
        @Nullable Display.BlockDisplay d;
        boolean geland;

        Val(ServerLevel sl, UUID eigenaar, BlockPos plek, Neer neer, long start) {
            this.sl = sl;
            this.eigenaar = eigenaar;
            this.plek = plek;
            this.neer = neer;
            this.start = start;
        }
    }

    /**
     * Shared by the delayed task in `val`, by `tick` and by `allesNeer`; it holds entries for any
     * level.
     */
    private static final List<Val> VALLEN = new ArrayList<>();

    @Override
    public void val(ServerLevel sl, ServerPlayer p, BlockPos plek, List<ItemStack> buit,
            Runnable neerzetten) {
        // Wrapping it lets `land` and `allesNeer` both call it without placing the chest twice.
        Neer neer = new Neer(neerzetten);
        // Under the game-test server the chest is placed at once and nothing enters `VALLEN`.
        if (sl.getServer() instanceof GameTestServer) {
            // In tests: direct neerzetten, zonder val-animatie.
            neer.run();
            return;
        }
        // The UUID is kept instead of the player, so `land` looks up whoever is online at landing
        // time.
        UUID eigenaar = p.getUUID();
        // Een tick later pas de val opzetten.
        Beleving.later(sl, 1, () -> {
            // Timing is computed inside the task, one tick after `val`.
            long nu = sl.getServer().getTickCount();
            // Vlak na een overwinning in de buurt wacht de val even.
            Vec3 o = Beleving.overwinningPlek;
            // A victory less than 10 ticks old within 64 blocks (squared distance below 4096)
            // delays the fall; e.g. a victory at tick 1000 with this task at 1005 gives start
            // 1050, otherwise start is now + 2.
            boolean naOverwinning = nu - Beleving.laatsteOverwinning < 10
                    && o != null
                    && o.distanceToSqr(Vec3.atCenterOf(plek)) < 64 * 64;
            long start = naOverwinning ? Beleving.laatsteOverwinning + 50 : nu + 2;
            VALLEN.add(new Val(sl, eigenaar, plek, neer, start));
        });
    }

    /** Ticker van alle lopende vallen. */
    static void tick(MinecraftServer server) {
        // Avoids allocating the landing list when nothing is pending.
        if (VALLEN.isEmpty()) {
            return;
        }
        long nu = server.getTickCount();
        Iterator<Val> it = VALLEN.iterator();
        // Landingen pas ná het doorlopen van de lijst uitvoeren.
        List<Runnable> landingen = new ArrayList<>();
        while (it.hasNext()) {
            Val v = it.next();
            long t = nu - v.start;
            // Not started yet; the entry stays untouched.
            if (t < 0) {
                continue;
            }
            ServerLevel sl = v.sl;
            double cx = v.plek.getX() + 0.5;
            double cz = v.plek.getZ() + 0.5;
            // The column thins from 10 to 6 particles per draw once t passes VAL.
            if (t % 2 == 0 && t <= ZUIL_NA + 14) {
                zuil(sl, cx, v.plek.getY(), cz, t > VAL);
            }
            if (!v.geland) {
                // The display is created on the first tick with t ≥ 0; if creation fails, `d`
                // stays null and the next tick tries again, replaying both launch sounds.
                if (v.d == null) {
                    v.d = blok(sl, v.plek.getX(), v.plek.getY() + HOOGTE, v.plek.getZ());
                    sl.playSound(null, cx, v.plek.getY() + 4, cz,
                            SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.6f);
                    sl.playSound(null, cx, v.plek.getY() + 4, cz,
                            SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.BLOCKS, 0.6f, 0.7f);
                }
                // f is clamped to 1, so the height never drops below the target block.
                double f = Math.min(1.0, t / (double) VAL);
                if (v.d != null) {
                    v.d.teleportTo(v.plek.getX(), v.plek.getY() + HOOGTE * (1 - f * f),
                            v.plek.getZ());
                }
                // Landing happens at t = 14; `geland` is set now, so the landing is queued only
                // once.
                if (t >= VAL) {
                    v.geland = true;
                    landingen.add(() -> land(v));
                }
                // A falling entry is never removed here; removal waits until it has landed.
                continue;
            }
            // Landed entries linger only to keep drawing the column, then leave the list.
            if (t > ZUIL_NA + 14) {
                it.remove();
            }
        }
        // Each landing runs after iteration ends, in the order it was queued.
        landingen.forEach(Runnable::run);
    }

    /**
     * Removes the display, places the chest, then plays the thud effects at the chest's base.
     */
    private static void land(Val v) {
        if (v.d != null) {
            v.d.discard();
            v.d = null;
        }
        // Pas bij de landing wordt de kist echt neergezet.
        v.neer.run();
        ServerLevel sl = v.sl;
        double cx = v.plek.getX() + 0.5;
        double cy = v.plek.getY();
        double cz = v.plek.getZ() + 0.5;
        sl.playSound(null, cx, cy, cz, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.35f, 1.5f);
        sl.playSound(null, cx, cy, cz, SoundEvents.SLIME_BLOCK_FALL, SoundSource.BLOCKS, 1f, 0.8f);
        sl.sendParticles(ParticleTypes.POOF, cx, cy + 0.1, cz, 24, 0.8, 0.05, 0.8, 0.06);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, cx, cy + 0.5, cz, 20, 0.6, 0.3, 0.6, 0.05);
        // The screen shake only applies if the owner is still online; otherwise it is skipped
        // silently.
        if (sl.getServer().getPlayerList().getPlayer(v.eigenaar) instanceof ServerPlayer p) {
            Beleving.schud(p, 0.35f, 6);
        }
    }

    /** De zuil: een kolom van deeltjes tot {@link #HOOGTE} blokken boven de plek. */
    private static void zuil(ServerLevel sl, double x, int y, double z, boolean geland) {
        // Pink dust drawn alongside end-rod sparks at the same random heights.
        DustParticleOptions roze = new DustParticleOptions(0xFF9AD5, 1.6f);
        // Heights are uniform in [0, HOOGTE), so the sparks spread along the full column each
        // draw.
        for (int i = 0; i < (geland ? 6 : 10); i++) {
            double h = sl.getRandom().nextDouble() * HOOGTE;
            sl.sendParticles(ParticleTypes.END_ROD, x, y + 0.5 + h, z, 1, 0.08, 0.2, 0.08, 0.01);
            sl.sendParticles(roze, x, y + 0.5 + h, z, 1, 0.25, 0.3, 0.25, 0.0);
        }
    }

    /**
     * Builds a block display of the boss chest's default state from NBT; returns null when the
     * entity type cannot be created.
     */
    @Nullable
    private static Display.BlockDisplay blok(ServerLevel sl, double x, double y, double z) {
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("block_state",
                NbtUtils.writeBlockState(KernRegistry.BAASKIST.get().defaultBlockState()));
        // A one-tick teleport duration lets the per-tick `teleportTo` calls in `tick` appear
        // smooth.
        tag.putInt("teleport_duration", 1);
        tag.putFloat("view_range", 4f);
        CompoundTag tr = new CompoundTag();
        // Identity transform: zero offset, unit scale, and quaternions (0,0,0,1) for both
        // rotations.
        tr.put("translation", floats(0, 0, 0));
        tr.put("left_rotation", floats(0, 0, 0, 1));
        tr.put("scale", floats(1, 1, 1));
        tr.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", tr);
        Nbt.load(d, tag);
        // Position is set after the NBT load, so the loaded data cannot override it.
        d.snapTo(x, y, z, 0, 0);
        d.addTag("guhs_vr_getal");
        sl.addFreshEntity(d);
        return d;
    }

    /**
     * Float list in argument order, e.g. (0,0,0,1) for an identity quaternion.
     */
    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) {
            l.add(FloatTag.valueOf(f));
        }
        return l;
    }

    /** Opruimen: een nog-zwevende kist verdwijnt en elke lopende val wordt
     *  direct neergezet. */
    static void allesNeer() {
        // Places every queued drop, including ones not yet started; a drop whose setup task has
        // not yet run is not in the list and is not affected.
        for (Val v : VALLEN) {
            if (v.d != null) {
                v.d.discard();
            }
            v.neer.run();
        }
        VALLEN.clear();
    }

    // --- ontdek-moment -------------------------------------------------------

    /** De hoogste zeldzaamheid onder de buit. */
    public static Zeldzaamheid beste(List<ItemStack> buit) {
        // Starting at GEWOON means an empty list, or loot that `Rollen.van` does not recognise,
        // yields GEWOON; a tie keeps the earlier rarity.
        Zeldzaamheid best = Zeldzaamheid.GEWOON;
        for (ItemStack s : buit) {
            Uitrusting u = Rollen.van(s);
            if (u != null && u.zeldzaamheid().ordinal() > best.ordinal()) {
                best = u.zeldzaamheid();
            }
        }
        return best;
    }

    /** Aantal opbouw-noten bij een zeldzaamheid: drie plus de rang. */
    public static int noten(Zeldzaamheid z) {
        // Depends on enum declaration order; e.g. a rarity with ordinal 2 gives 5 notes.
        return 3 + z.ordinal();
    }

    @Override
    public void open(ServerLevel sl, ServerPlayer p, BlockPos pos, List<ItemStack> buit) {
        Zeldzaamheid best = beste(buit);
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.6;
        double cz = pos.getZ() + 0.5;
        // Notes fall at ticks 0, 3, 6, …; with 5 notes the last sounds at tick 12 and the reveal
        // follows at 5·3+2 = 17.
        int noten = noten(best);

        // 1. KLANK-OPBOUW: stijgende noten in de noot-reeks, met groeiende
        //    deeltjes in de kleur van de zeldzaamheid.
        for (int i = 0; i < noten; i++) {
            // A final copy of the loop index for the lambda.
            final int stap = i;
            Beleving.later(sl, i * 3, () -> {
                // Odd scale steps 1, 3, 5, … skip every other scale tone: step 0 gives pitch 0.6,
                // step 1 gives 0.6·2^(4/12) ≈ 0.76, and step 2 gives ≈ 0.90.
                float toon = Reeks.toon(stap * 2 + 1);
                sl.playSound(null, cx, cy, cz, SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.PLAYERS, 0.8f, toon);
                // From the fourth note on, a bell doubles the chime at the same pitch.
                if (stap >= 3) {
                    sl.playSound(null, cx, cy, cz, SoundEvents.NOTE_BLOCK_BELL.value(),
                            SoundSource.PLAYERS, 0.4f, toon);
                }
                // Each step raises the dust by 0.25 blocks, grows it by 0.15 in size, and adds 2
                // particles.
                sl.sendParticles(new DustParticleOptions(best.rgb, 1.0f + stap * 0.15f),
                        cx, cy + stap * 0.25, cz, 4 + stap * 2, 0.3, 0.2, 0.3, 0.0);
            });
        }

        // 2. ONTHULLING aan het eind van de opbouw + een korte adem.
        Beleving.later(sl, noten * 3 + 2, () -> onthul(sl, p, cx, cy, cz, best, buit));
    }

    /**
     * Plays the reveal at the chest: dust in the rarity's colour, fireworks, and sounds picked by
     * rarity.
     */
    private static void onthul(ServerLevel sl, ServerPlayer p, double cx, double cy, double cz,
            Zeldzaamheid best, List<ItemStack> buit) {
        // Deeltjes in de zeldzaamheid-kleur, dan het geluid per zeldzaamheid.
        sl.sendParticles(new DustParticleOptions(best.rgb, 2.2f), cx, cy + 0.6, cz, 50,
                0.6, 0.6, 0.6, 0.3);
        // Firework count grows by 8 per rarity rank.
        sl.sendParticles(ParticleTypes.FIREWORK, cx, cy + 0.6, cz, 10 + best.ordinal() * 8,
                0.2, 0.3, 0.2, 0.15);
        // Each rarity plays its own sounds; GUHDDELIJK hands off to the full celebration.
        switch (best) {
            case GEWOON, ONGEWOON -> sl.playSound(null, cx, cy, cz,
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.8f);
            case ZELDZAAM -> {
                sl.playSound(null, cx, cy, cz, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.5f);
                sl.playSound(null, cx, cy, cz, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 1f, 1.2f);
            }
            case EPISCH -> {
                sl.playSound(null, cx, cy, cz, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
                sl.playSound(null, cx, cy, cz, SoundEvents.FIREWORK_ROCKET_BLAST,
                        SoundSource.PLAYERS, 0.8f, 1f);
            }
            case LEGENDARISCH -> {
                sl.playSound(null, cx, cy, cz, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.5f, 1.3f);
                sl.playSound(null, cx, cy, cz, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.PLAYERS, 0.7f, 1.2f);
            }
            case GUHDDELIJK -> guhddelijk(sl, p, cx, cy, cz, buit);
        }
    }

    /** Guhddelijk: een muur van klank, flits en schok, roze-witte regen rond de
     *  vinder, en een bericht in de chat voor de hele server. */
    private static void guhddelijk(ServerLevel sl, ServerPlayer p, double cx, double cy, double cz,
            List<ItemStack> buit) {
        // Muur van klank.
        sl.playSound(null, cx, cy, cz, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1f, 1f);
        sl.playSound(null, cx, cy, cz, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.6f, 1.5f);
        Beleving.flits(p, 0xFF7AC8, 14);
        Beleving.schud(p, 0.4f, 8);
        // Roze-witte regen rond de vinder.
        DustParticleOptions roze = new DustParticleOptions(0xFF5FC8, 1.3f);
        DustParticleOptions wit = new DustParticleOptions(0xFFF0FA, 1.0f);
        // Twenty bursts, one every 3 ticks, spanning 57 ticks in all.
        for (int i = 0; i < 20; i++) {
            Beleving.later(sl, i * 3, () -> {
                // Each burst follows the player's current position and falls back to the chest
                // once the player entity is removed.
                Vec3 c = p.isRemoved() ? new Vec3(cx, cy, cz) : p.position();
                sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 5, c.z,
                        6, 3.0, 0.5, 3.0, 0.02);
                sl.sendParticles(roze, c.x, c.y + 4, c.z, 12, 3.0, 1.5, 3.0, 0);
                sl.sendParticles(wit, c.x, c.y + 4, c.z, 8, 3.0, 1.5, 3.0, 0);
                sl.sendParticles(ParticleTypes.FIREWORK, c.x, c.y + 5, c.z,
                        3, 3.0, 0.5, 3.0, 0.01);
            });
        }
        // Per guhddelijk stuk een serverbericht.
        for (ItemStack s : buit) {
            // One server-wide message per GUHDDELIJK item, so two such items produce two messages,
            // each naming the item in the rarity's colour and in bold.
            Uitrusting u = Rollen.van(s);
            if (u != null && u.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK) {
                sl.getServer().getPlayerList().broadcastSystemMessage(
                        Component.translatableWithFallback("vadsrijk.kern.beleving.vond",
                                "%s vond %s!", p.getDisplayName(),
                                s.getHoverName().copy().withStyle(st ->
                                        st.withColor(Zeldzaamheid.GUHDDELIJK.rgb)
                                                .withBold(true)))
                                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
        }
    }
}
