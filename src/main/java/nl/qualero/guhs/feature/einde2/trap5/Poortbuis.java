/*
 * Moves items between two linked tube blocks, which may be in different dimensions. A player links
 * them with two sneak-uses: the first stores the tube's position in KOPPELT under the player's id,
 * and the second binds both tubes to each other and detaches loaded former partners that still
 * point back. Every POORTBUIS_TIK-th work call, a tube pushes its output slot into the container
 * it faces. It then hands up to POORTBUIS_STAPEL input items to its partner's ontvang and removes
 * only what was accepted. The partner link and the oefen flag are saved with the block.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * POORTBUIS (`knabbelpoort_buis`): twee gekoppelde buizen, ook in
 * verschillende werelden; wat de ene invoert, komt uit de andere.
 */
public final class Poortbuis {

    /**
     * Per speler de eerste buis van een koppeling die nog op de tweede
     * wacht. Alleen in het geheugen.
     */
    static final Map<UUID, GlobalPos> KOPPELT = new ConcurrentHashMap<>();

    private Poortbuis() {}

    public static class Block extends MachineBlock {
        public static final MapCodec<Poortbuis.Block> CODEC = simpleCodec(Poortbuis.Block::new);

        public Block(Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Poortbuis.BlockEntityImpl(pos, state);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Only a server player acting on a server level with this block entity goes further;
            // every other case returns SUCCESS without effect.
            if (!(player instanceof ServerPlayer speler) || !(level instanceof ServerLevel server)
                    || !(level.getBlockEntity(pos) instanceof Poortbuis.BlockEntityImpl buis)) {
                return InteractionResult.SUCCESS;
            }
            // Een oefenbuis laat zich niet koppelen.
            if (buis.oefen) {
                speler.sendSystemMessage(
                        Component.translatable("block.guhs.knabbelpoort_buis.oefen").withStyle(ChatFormatting.AQUA));
                return InteractionResult.SUCCESS;
            }
            // A plain use shows the status; only a sneaking use takes part in linking.
            if (!player.isSecondaryUseActive()) {
                speler.sendOverlayMessage(buis.stand());
                return InteractionResult.SUCCESS;
            }
            GlobalPos hier = GlobalPos.of(server.dimension(), pos);
            // The pending entry is removed before it is checked, so a vanished first tube ends the
            // attempt and the next sneak-use starts a new one.
            GlobalPos eerste = KOPPELT.remove(speler.getUUID());
            // Sneak-using the same tube twice falls through to the else branch, which stores it
            // again as the pending first tube.
            if (eerste != null && !eerste.equals(hier)) {
                ServerLevel daar = server.getServer().getLevel(eerste.dimension());
                // The first tube must still exist in a loaded chunk of a loaded dimension at the
                // moment of the second use.
                if (daar == null || !daar.isLoaded(eerste.pos())
                        || !(daar.getBlockEntity(eerste.pos()) instanceof Poortbuis.BlockEntityImpl ander)) {
                    speler.sendOverlayMessage(
                            Component.translatable("block.guhs.knabbelpoort_buis.eerste_weg"));
                    return InteractionResult.SUCCESS;
                }
                // Oude partners loskoppelen als ze nog naar een van beide buizen wijzen.
                BlockEntityImpl oud = buis.ander(server);
                if (oud != null && oud != ander && hier.equals(oud.partner())) {
                    oud.koppel(null);
                }
                oud = ander.ander(daar);
                if (oud != null && oud != buis && eerste.equals(oud.partner())) {
                    oud.koppel(null);
                }
                // Beide buizen aan elkaar koppelen.
                ander.koppel(hier);
                buis.koppel(eerste);
                speler.sendOverlayMessage(Component.translatable("block.guhs.knabbelpoort_buis.gekoppeld",
                        eerste.pos().getX(), eerste.pos().getY(), eerste.pos().getZ(),
                        GuhVolger.dimensie(eerste.dimension())));
                server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.2F);
                server.sendParticles(ParticleTypes.PORTAL, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                        30, 0.3, 0.3, 0.3, 0.3);
            } else {
                // Also reached when this player has no pending tube yet.
                KOPPELT.put(speler.getUUID(), hier);
                speler.sendOverlayMessage(Component.translatable("block.guhs.knabbelpoort_buis.eerste"));
                server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            return InteractionResult.SUCCESS;
        }
    }

    public static class BlockEntityImpl extends MachineBlockEntity {
        /**
         * Slot indices: IN holds items waiting to be sent, UIT holds items received from the
         * partner.
         */
        public static final int IN = 0;
        public static final int UIT = 1;

        @Nullable
        private GlobalPos partner;
        boolean oefen;
        /**
         * wacht counts work calls since the last step and is not saved, so it restarts from 0
         * after a reload.
         */
        private int wacht;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.POORTBUIS_BE.get(), pos, state, 6, 2);
        }

        /** De buis aan de andere kant — null als hij los ligt. */
        @Nullable
        public GlobalPos partner() {
            return partner;
        }

        /** Bindt deze buis aan een andere; null maakt hem los. */
        public void koppel(@Nullable GlobalPos naar) {
            // Only this end changes; useWithoutItem sets both sides itself.
            this.partner = naar;
            sync();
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
        protected boolean kanWerken() {
            // Work continues while either slot holds items, so both sending and emptying the
            // output go on.
            return this.vakken().getAmountAsInt(IN) > 0 || this.vakken().getAmountAsInt(UIT) > 0;
        }

        /**
         * The second test keeps an empty output slot from ever counting as full, whatever maximum
         * stack size its resource reports.
         */
        @Override
        protected boolean isVol() {
            // Vol zodra het uitvoervak een volle stapel heeft.
            return this.vakken().getAmountAsInt(UIT) >= this.vakken().getResource(UIT).getMaxStackSize()
                    && this.vakken().getAmountAsInt(UIT) > 0;
        }

        /** De gekoppelde buis, als die geladen is; anders null. */
        @Nullable
        BlockEntityImpl ander(ServerLevel hier) {
            // Resolves the partner position across dimensions through the server. Returns null
            // when the tube is unlinked, when the dimension or chunk is not loaded, or when the
            // block there is no tube.
            if (this.partner == null) {
                return null;
            }
            ServerLevel daar = hier.getServer().getLevel(this.partner.dimension());
            return (daar != null && daar.isLoaded(this.partner.pos())
                    && daar.getBlockEntity(this.partner.pos()) instanceof Poortbuis.BlockEntityImpl b) ? b : null;
        }

        @Override
        protected void werk() {
            // The counter advances only on a server level. A step runs once it reaches
            // POORTBUIS_TIK, so with 8 it runs on every 8th call and the counter goes back to 0.
            if (!(this.level instanceof ServerLevel server) || ++this.wacht < T5Getallen.POORTBUIS_TIK) {
                return;
            }
            this.wacht = 0;
            // 1. Het uitvoervak legen in de kist ervoor.
            if (this.vakken().getAmountAsInt(UIT) > 0) {
                // The container is looked up in the block's facing direction and accessed from the
                // side that faces back at this tube.
                Direction voor = this.getBlockState().getValue(MachineBlock.FACING);
                ResourceHandler<ItemResource> daar = Kisten.van(server, this.worldPosition.relative(voor),
                        voor.getOpposite());
                if (daar != null) {
                    // At most POORTBUIS_STAPEL items move per step, with a filter that accepts
                    // anything.
                    Kisten.verplaats(this.handler(null), daar, s -> true, T5Getallen.POORTBUIS_STAPEL);
                }
            }
            // 2. Het invoervak naar de gekoppelde buis sturen.
            if (this.vakken().getAmountAsInt(IN) > 0) {
                BlockEntityImpl b = ander(server);
                // Items stay in the input slot while the partner is unloaded, unpowered or no
                // longer linked back to this tube.
                if (b == null || !b.heeftKracht() || !(b.getLevel() instanceof ServerLevel daarLevel)
                        || !GlobalPos.of(server.dimension(), this.worldPosition).equals(b.partner())) {
                    // This return ends the step, but the output slot has already been handled
                    // above.
                    return;
                }
                ItemResource soort = this.vakken().getResource(IN);
                // n is capped by both the step size and what the input slot holds: 5 items with a
                // step size of 8 gives n = 5.
                int n = Math.min(T5Getallen.POORTBUIS_STAPEL, this.vakken().getAmountAsInt(IN));
                // De ander neemt wat past; alleen dat gaat hier weg.
                ItemStack stuur = soort.toStack(n);
                ItemStack rest = b.ontvang(stuur);
                // Example: the partner's output holds 62 of the same item with maximum stack 64,
                // so it takes 2 of n = 5 and returns 3, and weg = 2 items leave this tube.
                int weg = n - rest.getCount();
                if (weg > 0) {
                    Kisten.neem(this.vakken(), s -> true, weg);
                    // Deeltjes aan beide kanten.
                    server.sendParticles(ParticleTypes.PORTAL, this.worldPosition.getX() + 0.5,
                            this.worldPosition.getY() + 0.6, this.worldPosition.getZ() + 0.5,
                            6, 0.2, 0.2, 0.2, 0.2);
                    daarLevel.sendParticles(ParticleTypes.REVERSE_PORTAL,
                            b.getBlockPos().getX() + 0.5, b.getBlockPos().getY() + 0.6,
                            b.getBlockPos().getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.05);
                    // Training tubes still move items but never report p_poortbuis; the owner
                    // looked up may be null when offline.
                    if (!this.oefen) {
                        E2Trap5.meld(T5Machine.speler(server, this.eigenaar()), "p_poortbuis");
                    }
                }
            }
        }

        /**
         * Neemt een stapel van de gekoppelde buis op in het uitvoervak en
         * geeft terug wat niet paste.
         */
        ItemStack ontvang(ItemStack stack) {
            // An empty stack is answered with ItemStack.EMPTY and nothing is inserted.
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            ItemResource er = this.vakken().getResource(UIT);
            // Only an empty output slot, or one holding the same resource, accepts items;
            // otherwise the whole stack is returned.
            if (!er.isEmpty() && !er.matches(stack)) {
                return stack; // het uitvoervak heeft iets anders — weigeren
            }
            // Room is the incoming stack's maximum size minus what the output slot already holds;
            // zero or less returns the whole stack.
            int ruimte = stack.getMaxStackSize() - this.vakken().getAmountAsInt(UIT);
            int n = Math.min(ruimte, stack.getCount());
            if (n <= 0) {
                return stack;
            }
            // The insert runs in its own root transaction that is committed at once. The returned
            // copy holds whatever count the insert did not take, even if it took less than n.
            try (Transaction tx = Transaction.openRoot()) {
                int erin = this.vakken().insert(UIT, ItemResource.of(stack), n, tx);
                tx.commit();
                return stack.copyWithCount(stack.getCount() - erin);
            }
        }

        /** De stand: waar de gekoppelde buis staat, of dat hij los ligt. */
        Component stand() {
            if (this.partner == null) {
                return Component.translatable("block.guhs.knabbelpoort_buis.los");
            }
            return Component.translatable("block.guhs.knabbelpoort_buis.stand",
                    this.partner.pos().getX(), this.partner.pos().getY(), this.partner.pos().getZ(),
                    GuhVolger.dimensie(this.partner.dimension()));
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            regels.accept(stand().copy()
                    .withStyle(this.partner == null ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        }

        @Override
        protected void clientTick() {
            // Portal particles appear on about one client tick in four while bezig() holds, placed
            // up to 0.3 blocks off the centre on x and z.
            if (this.level != null && bezig() && this.level.getRandom().nextInt(4) == 0) {
                double cx = this.worldPosition.getX() + 0.5 + (this.level.getRandom().nextDouble() - 0.5) * 0.6;
                double cy = this.worldPosition.getY() + 0.5;
                double cz = this.worldPosition.getZ() + 0.5 + (this.level.getRandom().nextDouble() - 0.5) * 0.6;
                this.level.addParticle(ParticleTypes.PORTAL, cx, cy, cz, 0.0, 0.1, 0.0);
            }
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.storeNullable("Partner", GlobalPos.CODEC, this.partner);
            uit.putBoolean("Oefen", this.oefen);
        }

        @Override
        protected void laden(ValueInput in) {
            this.partner = in.read("Partner", GlobalPos.CODEC).orElse(null);
            this.oefen = in.getBooleanOr("Oefen", false);
        }
    }
}
