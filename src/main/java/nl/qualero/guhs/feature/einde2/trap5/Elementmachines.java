/*
 * Implements four powered machines, each pairing a MachineBlock subclass with a MachineBlockEntity
 * subclass. The entity's werk method performs the server-side effect, and its clientTick spawns
 * particles while bezig() is true. The air blower pushes items and living entities along a line.
 * The water carrier wets farmland, tops up cauldrons and fills buckets. The crust pusher shifts a
 * row of blocks on a redstone rising edge or a click, and the fire basket smelts dropped items and
 * melts snow and ice. Each entity saves an oefen flag under Oefen, and while it is false a
 * successful run calls E2Trap5.meld with a key per element.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * De vier elementmachines van trap 5: luchtblazer, waterdrager, korstduwer en vuurkorf.
 *
 * <p>Elke machine kent een oefenmodus: met {@code oefen} aan draait de machine gewoon, maar
 * meldt ze niets.
 */
public final class Elementmachines {

    /**
     * The class only holds the nested machine classes and is never instantiated.
     */
    private Elementmachines() {}

    // =====================================================================
    //   LUCHTBLAZER
    // =====================================================================

    /** Blaast vooruit, of recht omhoog als hij zo is neergezet. */
    public static class LuchtblazerBlock extends MachineBlock {
        public static final MapCodec<LuchtblazerBlock> CODEC = simpleCodec(LuchtblazerBlock::new);
        /**
         * When true, richting returns UP no matter what FACING holds; it is only set at placement.
         */
        public static final BooleanProperty OMHOOG = BooleanProperty.create("omhoog");

        public LuchtblazerBlock(Properties p) {
            super(p);
            // Defaults to false, so a state made without a placement context blows along FACING.
            registerDefaultState(defaultBlockState().setValue(OMHOOG, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // The super call comes first so the MachineBlock properties stay in the state,
            // including the FACING that richting and duw read with getValue.
            builder.add(OMHOOG);
        }

        /** Bij het plaatsen: kijkt de speler steil omlaag (pitch boven 50), dan blaast de
         *  luchtblazer recht omhoog in plaats van vooruit. */
        @Nullable
        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            BlockState s = super.getStateForPlacement(context);
            // A pitch of 60 (looking steeply down) gives OMHOOG true and 30 gives false. A
            // placement without a player always gives false.
            return s == null ? null : s.setValue(OMHOOG,
                context.getPlayer() != null && context.getPlayer().getXRot() > 50);
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Luchtblazer(pos, state);
        }
    }

    public static class Luchtblazer extends MachineBlockEntity {
        /**
         * Practice flag with no setter in this class; it is persisted by opslaan and laden.
         */
        boolean oefen;

        public Luchtblazer(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.LUCHTBLAZER_BE.get(), pos, state, 8, 1);
        }

        /** Liggend of omhoog — afhankelijk van hoe de speler hem neerzette. */
        Direction richting() {
            BlockState s = getBlockState();
            // The hasProperty check lets a state without OMHOOG fall back to the horizontal FACING
            // instead of failing in getValue.
            return s.hasProperty(LuchtblazerBlock.OMHOOG) && s.getValue(LuchtblazerBlock.OMHOOG)
                ? Direction.UP : s.getValue(MachineBlock.FACING);
        }

        @Override
        protected boolean isInvoer(int vak) {
            return false;
        }

        @Override
        protected boolean isUitvoer(int vak) {
            return false;
        }

        @Override
        protected boolean kanWerken() {
            return true; // altijd aan
        }

        @Override
        protected boolean isVol() {
            return false;
        }

        /** Reikwijdte: tot aan het eerste blok met een botsvorm (max 8). */
        int bereik(Level level) {
            Direction d = richting();
            // Cells 1 to 8 in front are checked in order, and only a non-empty collision shape
            // stops the wind. A solid block at cell 3 gives 2, and one directly in front gives 0.
            for (int i = 1; i <= 8; i++) {
                BlockPos p = worldPosition.relative(d, i);
                BlockState s = level.getBlockState(p);
                if (!s.getCollisionShape(level, p).isEmpty()) return i - 1;
            }
            return 8;
        }

        @Override
        protected void werk() {
            // Runs only on the server and only on even game ticks, so the push lands every other
            // tick.
            if (!(level instanceof ServerLevel server) || Math.floorMod(server.getGameTime(), 2L) != 0) return;
            Direction d = richting();
            int n = bereik(server);
            // A range of 0 means a solid block sits right in front, so there is no box to build.
            if (n <= 0) return;
            // The box runs from the first cell in front up to and including cell n (both full
            // cells are enclosed). It is widened by 0.15 so entities that only touch its edges are
            // caught too.
            AABB wind = new AABB(worldPosition.relative(d))
                .minmax(new AABB(worldPosition.relative(d, n))).inflate(0.15);
            boolean iets = false;
            // The null excluded entity means every matching entity in the box is taken. Only items
            // and living entities that are not spectators qualify.
            for (Entity e : server.getEntities((Entity) null, wind,
                e -> (e instanceof ItemEntity || e instanceof LivingEntity) && !e.isSpectator())) {
                // Players in flight are left alone and do not count toward the report.
                if (e instanceof Player pl && pl.getAbilities().flying) continue;
                Vec3 v = e.getDeltaMovement();
                if (d == Direction.UP) {
                    // Omhoog blazen: opwaartse duw, zijwaartse snelheid wat gedempt.
                    e.setDeltaMovement(v.x * 0.9, Math.min(0.45, Math.max(v.y, 0) + 0.12), v.z * 0.9);
                    e.resetFallDistance(); // geen valschade voor wie opstijgt
                } else {
                    // The push is horizontal only: 0.08 along the facing axis, with the vertical
                    // speed untouched.
                    Vec3 duw = new Vec3(d.getStepX(), 0, d.getStepZ()).scale(0.08);
                    Vec3 nieuw = v.add(duw);
                    double h = Math.sqrt(nieuw.x * nieuw.x + nieuw.z * nieuw.z);
                    // Horizontal speed is capped at 0.6 while the direction is kept. For example,
                    // (0.6, 0.3) has length about 0.671 and is scaled to about (0.537, 0.268).
                    if (h > 0.6) nieuw = new Vec3(nieuw.x / h * 0.6, nieuw.y, nieuw.z / h * 0.6);
                    e.setDeltaMovement(nieuw);
                }
                // Marks the entity so the server sends the changed velocity to clients, which
                // players need since they move client-side.
                e.hurtMarked = true;
                iets = true;
            }
            // Reports once per pulse, only when at least one entity was pushed.
            if (iets && !oefen) {
                E2Trap5.meld(T5Machine.speler(server, eigenaar()), "p_lucht");
            }
        }

        @Override
        protected void clientTick() {
            if (level == null || !bezig()) return;
            // Spawns a cloud on about half of the client ticks while the machine is busy.
            if (level.getRandom().nextInt(2) == 0) {
                Direction d = richting();
                int n = bereik(level);
                // The distance along the wind starts at 0.6 and adds a random part up to max(0.5,
                // n). With n = 4 it lies in [0.6, 4.6), and even with n = 0 puffs appear up to 1.1
                // blocks out.
                double t = 0.6 + level.getRandom().nextDouble() * Math.max(0.5, n);
                // Each axis also gets a random offset of up to ±0.3 around the point on the line.
                Vec3 p = Vec3.atCenterOf(worldPosition).add(d.getStepX() * t, d.getStepY() * t, d.getStepZ() * t)
                    .add((level.getRandom().nextDouble() - 0.5) * 0.6,
                        (level.getRandom().nextDouble() - 0.5) * 0.6,
                        (level.getRandom().nextDouble() - 0.5) * 0.6);
                // Particles drift with the wind at 0.15 per tick in the blow direction.
                level.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z,
                    d.getStepX() * 0.15, d.getStepY() * 0.15, d.getStepZ() * 0.15);
            }
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            // Only oefen is stored; direction and range are read again from the block state and
            // the world.
            uit.putBoolean("Oefen", oefen);
        }

        @Override
        protected void laden(ValueInput in) {
            // A missing key gives false, so a machine without saved data reports normally.
            oefen = in.getBooleanOr("Oefen", false);
        }
    }

    // =====================================================================
    //   WATERDRAGER
    // =====================================================================

    public static class WaterdragerBlock extends MachineBlock {
        public static final MapCodec<WaterdragerBlock> CODEC = simpleCodec(WaterdragerBlock::new);

        public WaterdragerBlock(Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Waterdrager(pos, state);
        }

        /** Een lege emmer wordt direct gevuld met water, mits de machine kracht heeft. */
        @Override
        protected net.minecraft.world.InteractionResult useItemOn(
            net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
            // Any other item, a water bucket included, goes on to the empty-hand interaction.
            if (!stack.is(net.minecraft.world.item.Items.BUCKET)) {
                return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND; // lege hand verder
            }
            // The filling only happens on the server side; the client still returns SUCCESS below.
            if (player instanceof ServerPlayer speler
                && level.getBlockEntity(pos) instanceof Waterdrager w) {
                if (!w.heeftKracht()) {
                    speler.sendOverlayMessage(Component.translatable("block.guhs.waterdrager.slaapt"));
                } else {
                    // One bucket is taken from the held stack and the water bucket is given
                    // through placeItemBackInInventory. A stack of 16 buckets therefore becomes 15
                    // plus one water bucket elsewhere.
                    stack.consume(1, speler);
                    speler.getInventory().placeItemBackInInventory(
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WATER_BUCKET));
                    level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BUCKET_FILL,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.1f);
                    // Each filled bucket reports once unless the machine is in practice mode.
                    if (!w.oefen) {
                        E2Trap5.meld(speler, "p_water");
                    }
                }
            }
            // An empty bucket always returns SUCCESS, even when the machine has no power, so the
            // bucket is not used on the block in any other way.
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
    }

    public static class Waterdrager extends MachineBlockEntity {
        /**
         * Slot indices: IN holds empty buckets and UIT receives filled ones.
         */
        public static final int IN = 0, UIT = 1;
        boolean oefen;
        /**
         * Counts werk calls since the last pulse. It is not saved, so the count restarts at 0
         * after loading.
         */
        private int tel;

        public Waterdrager(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.WATERDRAGER_BE.get(), pos, state, 6, 2);
        }

        @Override
        protected boolean isInvoer(int vak) {
            return vak == IN;
        }

        @Override
        protected boolean isUitvoer(int vak) {
            return vak == UIT;
        }

        @Override
        protected boolean past(int vak, ItemResource wat) {
            // Only the IN slot is restricted, to plain buckets. A water bucket offered to IN is
            // refused.
            return vak != IN || wat.toStack().is(Items.BUCKET);
        }

        @Override
        protected boolean kanWerken() {
            return true; // altijd aan
        }

        @Override
        protected boolean isVol() {
            // True when both slots hold something. The bucket step below needs UIT to be empty, so
            // it cannot run in that state.
            return vakken().getAmountAsInt(IN) > 0 && vakken().getAmountAsInt(UIT) > 0;
        }

        /** Elke 2 sec: bevochtigt akkerland eromheen, vult ketels ernaast en eronder bij, en vult
         *  een lege emmer in zijn voorraad. */
        @Override
        protected void werk() {
            if (!(level instanceof ServerLevel server)) return;
            // Reaching 40 calls is about 2 seconds when werk runs once per tick at 20 ticks per
            // second.
            if (++tel < 40) return; // elke 2 sec
            tel = 0;
            boolean iets = false;

            int r = 4; // bereik rondom
            // The box spans 9 by 9 blocks horizontally and runs from 2 below up to the machine's
            // own level: 243 positions.
            for (BlockPos p : BlockPos.betweenClosed(worldPosition.offset(-r, -2, -r), worldPosition.offset(r, 0, r))) {
                BlockState s = server.getBlockState(p);
                // Only farmland below the maximum moisture of 7 whose position the owner may
                // change is touched.
                if (s.getBlock() instanceof FarmlandBlock && s.getValue(FarmlandBlock.MOISTURE) < 7
                    && Bescherming.magWijzigen(server, p, eigenaar())) {
                    // Flag 2 sends the change to clients without triggering neighbour updates.
                    server.setBlock(p, s.setValue(FarmlandBlock.MOISTURE, 7), 2);
                    server.sendParticles(ParticleTypes.SPLASH, p.getX() + 0.5, p.getY() + 1.05, p.getZ() + 0.5,
                        3, 0.3, 0, 0.3, 0);
                    iets = true;
                }
            }
            // Ketels ernaast en eronder worden een niveau bijgevuld.
            for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN}) {
                BlockPos p = worldPosition.relative(d);
                BlockState s = server.getBlockState(p);
                // Protection is checked before the block type, so a protected cauldron is skipped
                // outright.
                if (!Bescherming.magWijzigen(server, p, eigenaar())) continue;
                if (s.is(Blocks.CAULDRON)) {
                    // An empty cauldron becomes a water cauldron at level 1, and later pulses
                    // raise it by one up to 3. Going from empty to full takes three pulses.
                    server.setBlockAndUpdate(p, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 1));
                    iets = true;
                } else if (s.is(Blocks.WATER_CAULDRON) && s.getValue(LayeredCauldronBlock.LEVEL) < 3) {
                    server.setBlockAndUpdate(p, s.setValue(LayeredCauldronBlock.LEVEL, s.getValue(LayeredCauldronBlock.LEVEL) + 1));
                    iets = true;
                }
            }

            // Emmer vullen: lege emmer erin, volle emmer eruit.
            if (vakken().getAmountAsInt(IN) > 0 && vakken().getAmountAsInt(UIT) == 0) {
                // Both the extract and the insert must move exactly 1 before the commit. Otherwise
                // the transaction closes uncommitted and the empty bucket stays in IN.
                try (Transaction tx = Transaction.openRoot()) {
                    if (vakken().extract(IN, vakken().getResource(IN), 1, tx) == 1
                        && vakken().insert(UIT, ItemResource.of(new ItemStack(Items.WATER_BUCKET)), 1, tx) == 1) {
                        tx.commit();
                        iets = true;
                    }
                }
            }
            // One sound and one report per pulse, however many farmland blocks, cauldrons or
            // buckets changed.
            if (iets) {
                server.playSound(null, worldPosition, SoundEvents.WATER_AMBIENT, net.minecraft.sounds.SoundSource.BLOCKS, 0.3f, 1.4f);
                if (!oefen) {
                    E2Trap5.meld(T5Machine.speler(server, eigenaar()), "p_water");
                }
            }
        }

        @Override
        protected void clientTick() {
            if (level == null || !bezig()) return;
            // Roughly one call in six drips water from the underside, within the middle 0.6 of the
            // block.
            if (level.getRandom().nextInt(6) == 0) {
                level.addParticle(ParticleTypes.DRIPPING_WATER,
                    worldPosition.getX() + 0.2 + level.getRandom().nextDouble() * 0.6, worldPosition.getY() - 0.05,
                    worldPosition.getZ() + 0.2 + level.getRandom().nextDouble() * 0.6, 0, 0, 0);
            }
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.putBoolean("Oefen", oefen);
        }

        @Override
        protected void laden(ValueInput in) {
            oefen = in.getBooleanOr("Oefen", false);
        }
    }

    // =====================================================================
    //   KORSTDUWER
    // =====================================================================

    public static class KorstduwerBlock extends MachineBlock {
        public static final MapCodec<KorstduwerBlock> CODEC = simpleCodec(KorstduwerBlock::new);

        public KorstduwerBlock(Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Korstduwer(pos, state);
        }

        /** Een stroompuls geeft één duwslag (stijgflank). */
        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation, boolean movedByPiston) {
            super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
            // The edge check only runs server-side. It compares against the previous level kept in
            // the entity.
            if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof Korstduwer k) {
                // A signal on any side counts as power.
                boolean stroom = level.hasNeighborSignal(pos);
                if (stroom && !k.stroom) k.duwen = true; // stijgflank → één slag
                // The level is stored on every neighbour change and persisted, so a block loaded
                // while still powered does not fire again.
                k.stroom = stroom;
            }
        }

        /** Aanklikken met lege hand geeft ook een duwslag. */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Without power the player gets a message and no push is queued; with power, the push
            // is left for kanWerken and werk to carry out.
            if (player instanceof ServerPlayer speler && level.getBlockEntity(pos) instanceof Korstduwer k) {
                if (!k.heeftKracht()) speler.sendOverlayMessage(Component.translatable("block.guhs.korstduwer.slaapt"));
                else k.duwen = true;
            }
            // Returns SUCCESS in both cases, including on the client.
            return InteractionResult.SUCCESS;
        }
    }

    public static class Korstduwer extends MachineBlockEntity {
        boolean oefen;
        boolean duwen;   // wacht op een duwslag
        boolean stroom;  // vorige stroomstand (voor stijgflank)
        boolean vast;    // laatste poging liep vast / was geblokkeerd
        /**
         * Cooldown counted down in kanWerken; werk sets it to 30 after each push.
         */
        private int rust;

        public Korstduwer(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.KORSTDUWER_BE.get(), pos, state, 10, 1);
        }

        @Override
        protected boolean isInvoer(int vak) {
            return false;
        }

        @Override
        protected boolean isUitvoer(int vak) {
            return false;
        }

        @Override
        protected boolean kanWerken() {
            // This check has a side effect: every call lowers the cooldown by one. A rust of 1
            // drops to 0 and allows a queued push in that same call.
            if (rust > 0) {
                rust--;
            }
            return duwen && rust <= 0;
        }

        @Override
        protected boolean isVol() {
            return vast; // vol zolang de laatste duw vastliep
        }

        /** Eén duwslag: schuift het rijtje blokken voor de bek één blok door (max 6, geen
         *  blokentiteiten of onbreekbare blokken). Lukt het niet, dan zit hij vast. */
        @Override
        protected void werk() {
            // The queued push and the cooldown are reset first, so one request yields at most one
            // attempt, even when it fails.
            duwen = false;
            rust = 30; // rust na deze slag
            if (!(level instanceof ServerLevel server)) return;
            // isVol and vadsRegels both read the outcome stored here.
            vast = !duw(server);
            if (!vast) {
                server.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.1f);
                if (!oefen) {
                    E2Trap5.meld(T5Machine.speler(server, eigenaar()), "p_aarde");
                }
            } else {
                server.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 0.6f);
            }
        }

        /** Schuift het hele rijtje één blok vooruit. Geblokkeerd → false. */
        private boolean duw(ServerLevel server) {
            // Only FACING is used, so the pusher always works in its facing direction.
            Direction d = getBlockState().getValue(MachineBlock.FACING);
            List<BlockPos> rij = new ArrayList<>();
            BlockPos p = worldPosition.relative(d);
            // Blocks are gathered until the first air or replaceable cell. That end cell receives
            // the last block and its contents are overwritten.
            while (!server.getBlockState(p).isAir() && !server.getBlockState(p).canBeReplaced()) {
                BlockState s = server.getBlockState(p);
                // The attempt fails when a seventh block turns up, on a block with a block entity,
                // on an unbreakable block (destroy speed below 0), on a block whose push reaction
                // is BLOCK or DESTROY, or on a cell the owner may not change.
                if (rij.size() >= 6 || s.hasBlockEntity() || s.getDestroySpeed(server, p) < 0
                    || s.getPistonPushReaction() == PushReaction.BLOCK
                    || s.getPistonPushReaction() == PushReaction.DESTROY
                    || !Bescherming.magWijzigen(server, p, eigenaar())) {
                    return false;
                }
                rij.add(p);
                p = p.relative(d);
            }
            // An empty row also counts as failure, so pushing against air leaves the machine
            // stuck. The free end cell must lie inside build height and be changeable by the
            // owner.
            if (rij.isEmpty() || server.isOutsideBuildHeight(p) || !Bescherming.magWijzigen(server, p, eigenaar())) {
                return false;
            }
            // Moving from the far end means each block goes into a cell already emptied. With row
            // A, B and free cell C, B moves to C and then A moves to B.
            for (int i = rij.size() - 1; i >= 0; i--) { // achteraan beginnen
                BlockPos van = rij.get(i);
                BlockState s = server.getBlockState(van);
                // Flag 3 notifies neighbours and sends the change to clients.
                server.setBlock(van.relative(d), s, 3);
                server.setBlock(van, Blocks.AIR.defaultBlockState(), 3);
            }
            // The puff appears at the first cell, which is air after the shift.
            server.sendParticles(ParticleTypes.POOF, rij.get(0).getX() + 0.5, rij.get(0).getY() + 0.5,
                rij.get(0).getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.02);
            return true;
        }

        @Override
        public void vadsRegels(java.util.function.Consumer<Component> regels) {
            // Shows a gold line while the last push failed, passing 6 as an argument to the
            // translation, the same limit duw uses for the row.
            if (vast) regels.accept(Component.translatable("block.guhs.korstduwer.vast",
                6).withStyle(net.minecraft.ChatFormatting.GOLD));
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.putBoolean("Oefen", oefen);
            // Stroom is saved so the rising-edge detection survives a reload.
            uit.putBoolean("Stroom", stroom);
        }

        @Override
        protected void laden(ValueInput in) {
            oefen = in.getBooleanOr("Oefen", false);
            stroom = in.getBooleanOr("Stroom", false);
        }
    }

    // =====================================================================
    //   VUURKORF
    // =====================================================================

    public static class VuurkorfBlock extends MachineBlock {
        public static final MapCodec<VuurkorfBlock> CODEC = simpleCodec(VuurkorfBlock::new);

        public VuurkorfBlock(Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Vuurkorf(pos, state);
        }
    }

    public static class Vuurkorf extends MachineBlockEntity {
        /**
         * Key in each item entity's persistent data that holds its accumulated glow time in ticks.
         */
        public static final String GLOED = "guhs_einde2_trap5_machines_gloed";
        boolean oefen;
        /**
         * Counts werk calls since the last pulse; it is not saved.
         */
        private int tel;

        public Vuurkorf(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.VUURKORF_BE.get(), pos, state, 12, 1);
        }

        @Override
        protected boolean isInvoer(int vak) {
            return false;
        }

        @Override
        protected boolean isUitvoer(int vak) {
            return false;
        }

        @Override
        protected boolean kanWerken() {
            return true; // altijd aan
        }

        @Override
        protected boolean isVol() {
            return false;
        }

        /** Elke sec: items in de buurt gloeien door en worden na 5 sec omgesmolten; sneeuw
         *  verdwijnt en ijs en bevroren ijs worden water. */
        @Override
        protected void werk() {
            if (!(level instanceof ServerLevel server)) return;
            // Reaching 20 calls is about one second at one call per tick.
            if (++tel < 20) return; // elke sec
            tel = 0;
            boolean iets = false;
            int r = 3;
            // The search box is the block inflated by 3 horizontally and 1 vertically, a 7 by 3 by
            // 7 area.
            for (net.minecraft.world.entity.item.ItemEntity item : server.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(worldPosition).inflate(r, 1, r))) {
                int t = item.getPersistentData().getIntOr(GLOED, 0) + 20; // opgetelde gloeitijd in ticks
                // Each pulse adds 20, so 20, 40, 60 and 80 are stored and the fifth pulse reaches
                // 100 and smelts.
                if (t < 100) {
                    item.getPersistentData().putInt(GLOED, t);
                } else {
                    // The key is removed whether or not a recipe exists, so an item that cannot be
                    // smelted starts counting again from zero.
                    item.getPersistentData().remove(GLOED);
                    // Omsmelten volgens het smeltrecept, voor de hele stapel.
                    net.minecraft.world.item.ItemStack stack = item.getItem();
                    // The recipe is looked up with a single item, and its result is then scaled to
                    // the whole stack.
                    var in = new net.minecraft.world.item.crafting.SingleRecipeInput(stack.copyWithCount(1));
                    net.minecraft.world.item.ItemStack uit = server.recipeAccess()
                        .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING, in, server)
                        .map(rec -> rec.value().assemble(in)).orElse(net.minecraft.world.item.ItemStack.EMPTY);
                    if (!uit.isEmpty()) {
                        // Count is the result count times the stack size, capped at the result's
                        // maximum stack size. Ten raw iron give ten iron ingots, and 64 items of a
                        // recipe yielding 2 give min(64, 128) = 64.
                        item.setItem(uit.copyWithCount(Math.min(uit.getMaxStackSize(),
                            uit.getCount() * stack.getCount())));
                        server.sendParticles(ParticleTypes.FLAME, item.getX(), item.getY() + 0.3, item.getZ(),
                            6, 0.15, 0.15, 0.15, 0.01);
                        iets = true;
                    }
                }
            }
            // Sneeuw verdwijnt, ijs wordt water.
            for (BlockPos p : BlockPos.betweenClosed(worldPosition.offset(-r, -1, -r), worldPosition.offset(r, 1, r))) {
                BlockState s = server.getBlockState(p);
                // Blocks.SNOW is the snow layer. It turns to air, while ice and frosted ice become
                // water.
                if (s.is(Blocks.SNOW) || s.is(Blocks.ICE) || s.is(Blocks.FROSTED_ICE)) {
                    if (!Bescherming.magWijzigen(server, p, eigenaar())) continue;
                    server.setBlockAndUpdate(p, s.is(Blocks.SNOW)
                        ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState());
                    iets = true;
                }
            }
            // Reports once per pulse if any item was smelted or any block changed.
            if (iets && !oefen) {
                E2Trap5.meld(T5Machine.speler(server, eigenaar()), "p_vuur");
            }
        }

        @Override
        protected void clientTick() {
            if (level == null || !bezig()) return;
            // Roughly one call in three spawns a particle above the block, and about a quarter of
            // those are lava instead of flame.
            if (level.getRandom().nextInt(3) == 0) {
                level.addParticle(level.getRandom().nextInt(4) == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                    worldPosition.getX() + 0.3 + level.getRandom().nextDouble() * 0.4, worldPosition.getY() + 1.05,
                    worldPosition.getZ() + 0.3 + level.getRandom().nextDouble() * 0.4, 0, 0.02, 0);
            }
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.putBoolean("Oefen", oefen);
        }

        @Override
        protected void laden(ValueInput in) {
            oefen = in.getBooleanOr("Oefen", false);
        }
    }
}
