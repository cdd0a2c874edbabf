package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsNet;

/**
 * <b>De Meter</b> — toont de stand van het net waar hij op aangesloten is. Met
 * {@code display} is het een breder paneel dat ook aanbod, vraag, status en buffer
 * van het net bijhoudt.
 *
 * <p>Verbindt aan alle kanten behalve zijn voorkant ({@link #FACING}).</p>
 */
public class MeterBlock extends VkKnoopBlock {

    /**
     * Only horizontal directions occur, so the shape arrays below need exactly the four entries
     * NORTH, EAST, SOUTH, WEST.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** 0 = geen net · 1-9 = belasting · 10 = TE ZWAAR. */
    public static final IntegerProperty STAND = IntegerProperty.create("stand", 0, 10);

    /** Vormen van de gewone meter, per richting. */
    private static final VoxelShape[] METER = {
            Block.box(3.0, 3.0, 12.0, 13.0, 13.0, 16.0),  // NOORD
            Block.box(0.0, 3.0, 3.0, 4.0, 13.0, 13.0),    // OOST
            Block.box(3.0, 3.0, 0.0, 13.0, 13.0, 4.0),    // ZUID
            Block.box(12.0, 3.0, 3.0, 16.0, 13.0, 13.0),  // WEST
    };

    /** Vormen van de display-variant, per richting. */
    private static final VoxelShape[] DISPLAY = {
            Block.box(0.0, 1.0, 13.0, 16.0, 15.0, 16.0),  // NOORD (3 px dik)
            Block.box(0.0, 1.0, 0.0, 3.0, 15.0, 16.0),    // OOST
            Block.box(0.0, 1.0, 0.0, 16.0, 15.0, 3.0),    // ZUID
            Block.box(13.0, 1.0, 0.0, 16.0, 15.0, 16.0),  // WEST
    };

    /**
     * Kept per instance because the display flag is not a block state property; the codec has to
     * rebuild the same variant.
     */
    private final MapCodec<MeterBlock> codec;

    /** Of dit de display-variant is (andere vorm, houdt netgegevens bij in de {@link Kern}). */
    public final boolean display;

    public MeterBlock(BlockBehaviour.Properties p, boolean display) {
        super(p);
        this.display = display;
        // The lambda captures display, so a block rebuilt from the codec keeps its variant.
        this.codec = simpleCodec(q -> new MeterBlock(q, display));
        this.registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(STAND, 0)
                .setValue(AAN, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return codec; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Every property set in the default state must be registered here, or setValue in the
        // constructor throws.
        b.add(FACING, STAND, AAN);
    }

    /**
     * Up and down also connect; only the front side never does.
     */
    @Override public boolean verbindt(BlockState s, Direction kant) { return kant != s.getValue(FACING); }

    /** Gericht naar de aangeklikte zijkant; bij een klik op boven- of onderkant tegen
     *  de kijkrichting in. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction kant = ctx.getClickedFace();
        // A click on the top or bottom face turns the front toward the player.
        Direction f = kant.getAxis().isHorizontal() ? kant : ctx.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, f);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // This index order must match the order of METER and DISPLAY. NORTH falls under default,
        // because FACING is always horizontal.
        int i = switch (s.getValue(FACING)) {
            case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
        };
        return display ? DISPLAY[i] : METER[i];
    }

    @Override protected BlockState rotate(BlockState s, Rotation r) { return s.setValue(FACING, r.rotate(s.getValue(FACING))); }
    /**
     * Mirroring is expressed as a rotation of the current facing, so it reuses rotate.
     */
    @Override protected BlockState mirror(BlockState s, Mirror m)   { return s.rotate(m.getRotation(s.getValue(FACING))); }

    /** Statusregel bij de stand, met de belasting als percentage. */
    @Override
    public Component regel(BlockState s) {
        int stand = s.getValue(STAND);
        // Stand 1 → 0%, stand 9 en hoger → 100% of meer.
        String zone = stand == 0 ? "nul" : stand >= 10 ? "rood" : "midden";
        // Integer division by 8 gives stand 5 → 50 and stand 9 → 100. Stand 10 gives 112. Stand 0
        // would give −12, so it is clamped to 0.
        return Component.translatable("guhs.vk.meter.stand." + zone, Math.max(0, (stand - 1) * 100 / 8));
    }

    /**
     * Zet de toestand van een net om in een stand: 0 zonder net, 10 als het te zwaar
     * is, anders 1-9 naar de verhouding vraag/aanbod.
     */
    public static int stand(@Nullable VadsNet net) {
        // No known net gives stand 0, the same as a net that is not running.
        if (net == null) return 0;
        return switch (net.status()) {
            case TE_ZWAAR -> 10;
            // 1 (geen vraag) … 9 (vraag gelijk aan of boven het aanbod).
            case DRAAIT   -> net.aanbod() > 0 && net.vraag() < net.aanbod()
                    ? 1 + Math.round(8f * net.vraag() / net.aanbod())
                    : 9;
            // Every status except TE_ZWAAR and DRAAIT shows as 0.
            default       -> 0;
        };
    }

    // --- BlockEntity --------------------------------------------------------------- //

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Kern(pos, state); }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server, which is why the cast to ServerLevel is sound.
        return level.isClientSide() ? null
                : createTickerHelper(type, VkFeature.METER_BE.get(), (l, p, s, be) -> be.tik((ServerLevel) l));
    }

    /**
     * Schrijft de stand van het net naar het blok zodra die verandert, en houdt voor de
     * display-variant aanbod, vraag, status en buffer van het net bij.
     */
    public static class Kern extends VkKern.Kijker {

        /**
         * Status is kept as an ordinal. Reordering VadsNet.Status changes the meaning of saved and
         * sent values.
         */
        private int aanbod, vraag, status;
        private long buffer, max;
        /** Naald-uitslag; −1 = nog niet gezet. */
        public float naald = -1f;

        public Kern(BlockPos pos, BlockState state) { super(VkFeature.METER_BE.get(), pos, state); }

        /** Werkt eens per 20 tikken de stand en, voor de display, de netgegevens bij. */
        void tik(ServerLevel level) {
            // Verschoven met de positie, zodat niet alle meters in dezelfde tik werken.
            if (Math.floorMod(level.getGameTime() + worldPosition.hashCode(), 20) != 0) return;
            // May be null; every use below handles that.
            VadsNet net = VadsKracht.bekend(level, worldPosition);
            BlockState s = getBlockState();

            // Netstand naar het blok, alleen wanneer die verandert.
            int stand = stand(net);
            // hasProperty guards against a block state that is not a MeterBlock. Writing only on
            // change avoids a block update every cycle.
            if (s.hasProperty(STAND) && s.getValue(STAND) != stand) {
                level.setBlock(worldPosition, s.setValue(STAND, stand), Block.UPDATE_CLIENTS);
            }

            // Alleen de display houdt de netgegevens bij en stuurt ze bij verandering door.
            if (!(s.getBlock() instanceof MeterBlock mb) || !mb.display) return;
            // Without a net the display falls back to zeros and LEEG.
            int a = net == null ? 0 : net.aanbod();
            int v = net == null ? 0 : net.vraag();
            int st = net == null ? VadsNet.Status.LEEG.ordinal() : net.status().ordinal();
            long b = net == null ? 0L : net.buffer();
            long mx = net == null ? 0L : net.bufferMax();
            // setChanged marks the data for saving. sendBlockUpdated pushes it to clients through
            // getUpdatePacket.
            if (a != aanbod || v != vraag || st != status || b != buffer || mx != max) {
                aanbod = a; vraag = v; status = st; buffer = b; max = mx;
                setChanged();
                level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_CLIENTS);
            }
        }

        public int aanbod() { return aanbod; }
        public int vraag() { return vraag; }
        public long buffer() { return buffer; }
        public long max() { return max; }
        public VadsNet.Status status() {
            VadsNet.Status[] all = VadsNet.Status.values();
            // An out-of-range ordinal, for example from a reordered enum, reads as LEEG instead of
            // throwing.
            return status >= 0 && status < all.length ? all[status] : VadsNet.Status.LEEG;
        }

        @Override
        protected void loadAdditional(ValueInput in) {
            super.loadAdditional(in);
            // Missing keys fall back to the same values as "no net".
            aanbod = in.getIntOr("Aanbod", 0);
            vraag  = in.getIntOr("Vraag", 0);
            status = in.getIntOr("Status", VadsNet.Status.LEEG.ordinal());
            buffer = in.getLongOr("Buffer", 0L);
            max = in.getLongOr("Max", 0L);
        }

        @Override
        protected void saveAdditional(ValueOutput uit) {
            super.saveAdditional(uit);
            uit.putInt("Aanbod", aanbod);
            uit.putInt("Vraag", vraag);
            uit.putInt("Status", status);
            uit.putLong("Buffer", buffer);
            uit.putLong("Max", max);
        }

        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            // Clients receive the fields written by saveAdditional; naald is never sent.
            return ClientboundBlockEntityDataPacket.create(this);
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Carries only the custom data from saveAdditional, so the client display gets aanbod,
            // vraag, status, buffer and max.
            return saveCustomOnly(registries);
        }
    }
}
