/*
 * Abstract heart of a source that other code reaches through the VadsBron interface. Each tick the
 * block's ticker calls tikNu. On the server that runs tik, asks the subclass for its face with
 * gezicht and writes it into the block state only when it differs. On the client it runs
 * clientTick. sync saves the data and sends it to clients as a full data packet. vloer and zone
 * give the source's area, taken from the block's plekken.
 */
package nl.qualero.guhs.feature.techbron;

import java.util.function.Consumer;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.feature.vadskracht.VadsBron;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Het hart van een {@link BronBlock}: levert vadskracht aan het net, laat zijn gezichtje zien
 * ({@link #gezicht}) en werkt elke tik bij ({@link #tik} op de server, {@link #clientTick} bij de
 * speler).
 */
public abstract class BronBlockEntity extends BlockEntity implements VadsBron {

    /** Spelers binnen zoveel blokken krijgen de prestatie van een draaiende bron. */
    static final double BELOON_BEREIK = 16.0;

    /**
     * Starts true, and is changed only through vadsTelt.
     */
    private boolean teltMee = true;

    protected BronBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Het gezichtje dat de bron nu hoort te hebben. */
    protected abstract Snoet gezicht();

    /** Eén servertik. */
    protected void tik(ServerLevel level) {
    }

    /** Eén tik bij de speler, voor beweging en deeltjes. */
    protected void clientTick() {
    }

    @Override
    public abstract int vadsAanbod();

    @Nullable
    @Override
    public abstract BronSoort vadsSoort();

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
    }

    @Override
    public void vadsTelt(boolean teltMee) {
        this.teltMee = teltMee;
    }

    /** Telt deze bron mee in zijn net? */
    public boolean teltMee() {
        return teltMee;
    }

    /** Aangeroepen door de ticker van het blok. */
    void tikNu(Level level) {
        if (level instanceof ServerLevel server) {
            // tik runs before gezicht, so the face reflects what this tick just did.
            tik(server);
            Snoet nu = gezicht();
            BlockState state = getBlockState();
            // The block is written only when the face really changes, which avoids a block update
            // every tick.
            if (state.hasProperty(BronBlock.SNOET) && state.getValue(BronBlock.SNOET) != nu) {
                level.setBlock(worldPosition, state.setValue(BronBlock.SNOET, nu), Block.UPDATE_ALL);
            }
        } else {
            clientTick();
        }
    }

    /** Slaat op en stuurt de nieuwe stand naar de spelers. */
    protected void sync() {
        setChanged();
        // Marking dirty works on both sides, but only the server sends the update.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Geeft de spelers in de buurt de prestatie bij deze bron. */
    protected void beloon(String prestatie) {
        if (!(level instanceof ServerLevel server)) return;
        // Compares squared distances from the block centre, so the reach is a sphere of 16 blocks
        // (256 squared).
        for (ServerPlayer p : server.getPlayers(p -> p.distanceToSqr(worldPosition.getCenter()) <= BELOON_BEREIK * BELOON_BEREIK)) {
            GuhAdvancements.grant(p, prestatie);
        }
    }

    /** De vloer van de hele bron: één blok hoog over zijn breedte en diepte. */
    protected AABB vloer() {
        BlockState state = getBlockState();
        // If the block isn't a BronBlock or has no FACING, the area is just this one block.
        if (!(state.getBlock() instanceof BronBlock b) || !state.hasProperty(BronBlock.FACING)) return new AABB(worldPosition);
        Direction facing = state.getValue(BronBlock.FACING);
        AABB doos = new AABB(worldPosition);
        for (BlockPos p : b.plekken(worldPosition, facing)) {
            // Only cells at the heart's height count; for breed 3 and diep 2 with the heart at
            // (0,64,0) facing north, the box runs from (-1,64,0) to (2,65,2).
            if (p.getY() == worldPosition.getY()) doos = doos.minmax(new AABB(p));
        }
        return doos;
    }

    /** De hele bron, met {@code marge} blokken eromheen. */
    public AABB zone(double marge) {
        BlockState state = getBlockState();
        int hoog = state.getBlock() instanceof BronBlock b ? b.hoog() : 1;
        AABB v = vloer();
        // Stretches the floor upward by the source's height and then widens it by marge on every
        // side, so hoog 2 with marge 1 covers y 63 to 67 for a heart at y 64.
        return new AABB(v.minX, v.minY, v.minZ, v.maxX, v.minY + hoog, v.maxZ).inflate(marge);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved data, not just the changed fields.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
