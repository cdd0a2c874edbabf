/*
 * Spyglass block on the lookout tower. A click from a server player plays the spyglass sound,
 * grants an advancement and sends the Kijk payload with the block position to that player alone.
 * On the client, Kijk.handle hands the position to PlekBClient, which runs the scope. Clicks made
 * while holding an item are routed to the empty-hand path, so the item never changes what happens.
 */
package nl.qualero.guhs.feature.park.plek;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.NaarPlaatserBlock;
import nl.qualero.guhs.feature.park.plek.client.PlekBClient;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De verrekijker op de uitkijktoren: wie erdoor kijkt, krijgt de scope met zoom (zie
 * {@code PlekBClient}) tot hij wegloopt of sluipt.
 */
public class Verrekijker extends NaarPlaatserBlock {
    /**
     * Rebuilds the block from its Properties; codec() returns this.
     */
    public static final MapCodec<Verrekijker> CODEC = simpleCodec(Verrekijker::new);

    /**
     * A 6-pixel-wide post over the full block height.
     */
    private static final VoxelShape VORM = Block.box(5, 0, 5, 11, 16, 11);

    public Verrekijker(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * No property other than FACING is set; the rest comes from the default state.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // It looks the way the placer looks.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    /**
     * TRY_WITH_EMPTY_HAND makes the game go on to useWithoutItem, so any held item still opens the
     * scope and the item itself is left untouched.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Whatever is in the hand, the click is for looking.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only a server player triggers the sound, the advancement and the packet; the client
        // answers SUCCESS and does nothing else.
        if (player instanceof ServerPlayer p) {
            // With a null player the sound goes to everyone nearby, the clicker included.
            level.playSound(null, pos, SoundEvents.SPYGLASS_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            GuhAdvancements.grant(p, "parkb_verrekijker");
            // immutable() gives the payload a fixed copy of the position, since the pos passed in
            // may be a mutable position.
            PacketDistributor.sendToPlayer(p, new Kijk(pos.immutable()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Naar de client: kijk door de verrekijker op deze plek. */
    public record Kijk(BlockPos pos) implements CustomPacketPayload {
        /**
         * The channel id that server and client must both register for this payload.
         */
        public static final CustomPacketPayload.Type<Kijk> TYPE = new CustomPacketPayload.Type<>(Guhs.id("park_verrekijker"));
        /**
         * Only the block position goes over the wire.
         */
        public static final StreamCodec<FriendlyByteBuf, Kijk> STREAM_CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, Kijk::pos, Kijk::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Only the client receives this, so the client class is reached here alone. */
        public static void handle(Kijk payload, IPayloadContext context) {
            PlekBClient.kijk(payload.pos());
        }
    }
}
