/*
 * Block entity base for the knoop blocks of this feature: it reports its position, lets its
 * VkKnoopBlock decide which sides connect and which info line to show, and keeps a power flag.
 * When the network switches power, vadsStroom in Kijker or Verbruik calls zetStroom, which stores
 * the flag and on the server passes it to the block. Verbruik also reports the block's demand. On
 * server load the network around the position is rebuilt.
 */
package nl.qualero.guhs.feature.vksurvival;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadskracht.VadsKijker;
import nl.qualero.guhs.feature.vadskracht.VadsKnoop;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsVerbruiker;

/** De kern van een vadskracht-blok: wie hij is, en de stroom die hij doorgeeft. */
public abstract class VkKern extends BlockEntity implements VadsKnoop {

    /**
     * Last value given to zetStroom, false for a new entity.
     */
    protected boolean kracht;

    protected VkKern(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public boolean vadsVerbindt(Direction kant) {
        BlockState s = getBlockState();
        // If the block here is not a VkKnoopBlock, for instance after it was replaced, no side
        // connects.
        return s.getBlock() instanceof VkKnoopBlock b && b.verbindt(s, kant);
    }

    public boolean heeftKracht() {
        return kracht;
    }

    /** Zet de stroom aan of uit en geeft dat op de server door aan het blok. */
    protected void zetStroom(boolean aan) {
        kracht = aan;
        BlockState s = getBlockState();
        // On the client, after removal, or when the block is no longer a knoop block, only the
        // flag changes and the block is not told.
        if (this.level instanceof ServerLevel sl && !this.isRemoved() && s.getBlock() instanceof VkKnoopBlock b) {
            b.stroom(sl, worldPosition, s, aan);
        }
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        BlockState s = getBlockState();
        // alleen knoopblokken leveren een regel
        if (s.getBlock() instanceof VkKnoopBlock b) {
            Component regel = b.regel(s);
            if (regel != null) regels.accept(regel);
        }
    }

    @Override
    public void onLoad() {
        // super.onLoad runs first; the rebuild then happens only on a ServerLevel, so clients skip
        // it.
        super.onLoad();
        // bij het laden het net rond deze plek opnieuw opbouwen
        if (this.level instanceof ServerLevel sl) VadsKracht.herbouw(sl, worldPosition);
    }

    /** Een knoop die stroom doorgeeft. */
    public static class Kijker extends VkKern implements VadsKijker {
        public Kijker(BlockPos pos, BlockState state) {
            // Matches the Kijker::new factory shape used by VkFeature and takes the type from
            // KIJKER_BE; the protected constructor lets a subclass supply its own type.
            this(VkFeature.KIJKER_BE.get(), pos, state);
        }

        protected Kijker(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public void vadsStroom(boolean aan) {
            zetStroom(aan);
        }
    }

    /** Een knoop die kracht vraagt, zoveel als zijn blok opgeeft. */
    public static class Verbruik extends VkKern implements VadsVerbruiker {
        public Verbruik(BlockPos pos, BlockState state) {
            this(VkFeature.VERBRUIK_BE.get(), pos, state);
        }

        protected Verbruik(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public int vadsVraag() {
            BlockState s = getBlockState();
            // Demand comes from the block state; 0 when the block is not a knoop block.
            return s.getBlock() instanceof VkKnoopBlock b ? b.vraag(s) : 0;
        }

        @Override
        public void vadsStroom(boolean aan) {
            zetStroom(aan);
        }
    }

}
