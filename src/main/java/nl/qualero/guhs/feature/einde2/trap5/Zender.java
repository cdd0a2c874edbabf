/*
 * Implements the wireless power transmitter block and its block entity, and keeps an index of
 * loaded transmitters per dimension. The index in GELADEN is filled in onLoad and emptied in
 * setRemoved, and zoek searches it when a receiver needs the nearest transmitter with free
 * capacity. Receivers are found the other way round, through Ontvanger.GELADEN and each receiver's
 * zender() position. Every 20 ticks isVol runs kijk, which adds up the receivers' demand into
 * doorgeven and sets weigert when a receiver sits in the transmitter's own power net. Both fields
 * drive the power demand, the particles, the status messages and the saved data.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsNet;

/**
 * De Vadszender: geeft draadloos vadskracht door aan tot acht ontvangers binnen 32
 * blokken. Hij weigert zodra er een ontvanger in zijn eigen net zit.
 */
public final class Zender {

    /** Geladen zenders per wereld. */
    static final Map<ResourceKey<Level>, Set<BlockPos>> GELADEN = new ConcurrentHashMap<>();

    private Zender() {
    }

    /**
     * De dichtstbijzijnde geladen zender binnen 32 blokken van dezelfde (of geen)
     * eigenaar die nog plek heeft voor een ontvanger; de huidige zender telt altijd.
     */
    @Nullable
    static BlockEntityImpl zoek(ServerLevel level, BlockPos bij, @Nullable UUID eigenaar,
                                @Nullable BlockPos huidige) {
        // No transmitter was ever loaded in this dimension.
        Set<BlockPos> alle = GELADEN.get(level.dimension());
        if (alle == null) {
            return null;
        }
        BlockEntityImpl beste = null;
        double besteAfstand = Double.MAX_VALUE;
        // Iterates over a snapshot so that transmitters loading or unloading during the search
        // don't change the loop.
        for (BlockPos pos : List.copyOf(alle)) {
            double d = pos.distSqr(bij);
            // 1024 is 32 squared, so this is a 32-block straight-line radius. A tie with the
            // current best is skipped, so the first one found wins.
            if (d > 1024.0
                    || d >= besteAfstand
                    || !level.isLoaded(pos)
                    || !(level.getBlockEntity(pos) instanceof BlockEntityImpl z)) {
                continue;
            }
            // Ownership only rules a transmitter out when both sides have an owner and they
            // differ. The eight-receiver cap is waived for the receiver's current transmitter
            // because that receiver is already among those counted.
            if ((eigenaar != null && z.eigenaar() != null && !eigenaar.equals(z.eigenaar()))
                    || (!pos.equals(huidige) && z.aantalOntvangers(level) >= 8)) {
                continue;
            }
            beste = z;
            besteAfstand = d;
        }
        return beste;
    }

    public static class Block extends MachineBlock {

        public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

        public Block(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Only the server reads the status; the client still returns SUCCESS so the click
            // counts as handled.
            if (level instanceof ServerLevel server
                    && level.getBlockEntity(pos) instanceof BlockEntityImpl z) {
                z.vertel(server, player);
            }
            return InteractionResult.SUCCESS;
        }
    }

    public static class BlockEntityImpl extends MachineBlockEntity {

        /** Wat hij op dit moment aan zijn ontvangers doorgeeft. */
        private int doorgeven;
        /**
         * True while a receiver is found in this transmitter's own power net. It stops power from
         * being passed on.
         */
        private boolean weigert;
        /**
         * Saved and loaded under "Oefen"; nothing in this class reads it.
         */
        boolean oefen;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.ZENDER_BE.get(), pos, state, 4, 1);
        }

        @Override
        public void onLoad() {
            super.onLoad();
            if (level instanceof ServerLevel server) {
                // Adds the transmitter to its dimension's set, creating a concurrent set the first
                // time, so zoek can find it.
                GELADEN.computeIfAbsent(server.dimension(), k -> ConcurrentHashMap.newKeySet())
                        .add(worldPosition);
            }
        }

        @Override
        public void setRemoved() {
            super.setRemoved();
            if (level != null && !level.isClientSide()) {
                Set<BlockPos> s = GELADEN.get(level.dimension());
                if (s != null) {
                    s.remove(worldPosition);
                }
            }
        }

        public boolean zendt() {
            // A transmitter only sends when it has power of its own and is not refusing.
            return heeftKracht() && !weigert;
        }

        public boolean weigert() {
            return weigert;
        }

        public int doorgeven() {
            return doorgeven;
        }

        /** De geladen ontvangers binnen 32 blokken die aan deze zender hangen. */
        List<Ontvanger.BlockEntityImpl> ontvangers(ServerLevel level) {
            List<Ontvanger.BlockEntityImpl> uit = new ArrayList<>();
            Set<BlockPos> alle = Ontvanger.GELADEN.get(level.dimension());
            if (alle == null) {
                return uit;
            }
            for (BlockPos pos : List.copyOf(alle)) {
                if (pos.distSqr(worldPosition) > 1024.0
                        || !level.isLoaded(pos)
                        || !(level.getBlockEntity(pos) instanceof Ontvanger.BlockEntityImpl o)
                        || !worldPosition.equals(o.zender())) {
                    continue;
                }
                uit.add(o);
            }
            return uit;
        }

        int aantalOntvangers(ServerLevel level) {
            return ontvangers(level).size();
        }

        @Override
        public int vadsVraag() {
            int eigen = super.vadsVraag();
            // The receivers' demand is only added while the transmitter itself draws power.
            // Example: own demand 4 and doorgeven 10 gives 14, or 4 while refusing; own demand 0
            // gives 0.
            return eigen <= 0 ? 0 : eigen + (weigert ? 0 : doorgeven);
        }

        @Override
        protected boolean kanWerken() {
            return true;
        }

        @Override
        protected boolean isVol() {
            // Eens per 20 ticks de ontvangers en het eigen net nakijken.
            if (level instanceof ServerLevel server
                    && !bezigMetKijken
                    && Math.floorMod(server.getGameTime() + worldPosition.asLong(), 20L) == 0) {
                // Guards against a nested isVol call starting a second check while kijk is still
                // running; finally clears the flag even if kijk throws.
                bezigMetKijken = true;
                try {
                    kijk(server);
                } finally {
                    bezigMetKijken = false;
                }
            }
            // A refusing transmitter reports itself full.
            return weigert;
        }

        private boolean bezigMetKijken;

        @Override
        protected boolean isInvoer(int vak) {
            return false;
        }

        @Override
        protected boolean isUitvoer(int vak) {
            return false;
        }

        @Override
        protected void werk() {
            // Every 40 ticks, offset by position, and only while the transmitter is actually
            // passing power on.
            if (level instanceof ServerLevel server
                    && Math.floorMod(server.getGameTime() + worldPosition.asLong(), 40L) == 0
                    && !weigert && doorgeven > 0) {
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        worldPosition.getX() + 0.5, worldPosition.getY() + 1.3, worldPosition.getZ() + 0.5,
                        3, 0.15, 0.1, 0.15, 0.02);
            }
        }

        /** Telt de vraag van de ontvangers op en weigert als er een ontvanger in het eigen net zit. */
        void kijk(ServerLevel level) {
            int som = 0;
            for (Ontvanger.BlockEntityImpl o : ontvangers(level)) {
                som += o.vraagt();
            }
            boolean nuWeigert = false;
            VadsNet net = VadsKracht.net(level, worldPosition);
            // The transmitter is a node of its own net, so it is skipped; one receiver anywhere
            // else in the net is enough to refuse.
            for (BlockPos k : net.knopen()) {
                if (k.equals(worldPosition)) {
                    continue;
                }
                if (level.getBlockEntity(k) instanceof Ontvanger.BlockEntityImpl) {
                    nuWeigert = true;
                    break;
                }
            }
            // meld and sync only run when the sum or the refusal actually changed, so a steady
            // state causes no repeated updates.
            if (som != doorgeven || nuWeigert != weigert) {
                doorgeven = som;
                weigert = nuWeigert;
                meld();
                sync();
            }
        }

        /** Toont de stand van de zender in de actiebalk. */
        void vertel(ServerLevel level, Player player) {
            List<Ontvanger.BlockEntityImpl> lijst = ontvangers(level);
            player.sendOverlayMessage(weigert
                    ? Component.translatable("block.guhs.vadszender.weigert").withStyle(ChatFormatting.GOLD)
                    : Component.translatable("block.guhs.vadszender.stand",
                    lijst.size(),
                    8,
                    doorgeven,
                    Component.translatable(heeftKracht()
                            ? "gui.guhs.einde2_trap5_machines.aan" : "gui.guhs.einde2_trap5_machines.uit")));
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            regels.accept(weigert
                    ? Component.translatable("block.guhs.vadszender.weigert").withStyle(ChatFormatting.GOLD)
                    : Component.translatable("block.guhs.vadszender.regel", doorgeven)
                    .withStyle(ChatFormatting.AQUA));
        }

        // ----- opslaan ---------------------------------------------------------------

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.putInt("Doorgeven", doorgeven);
            uit.putBoolean("Weigert", weigert);
            uit.putBoolean("Oefen", oefen);
        }

        @Override
        protected void laden(ValueInput in) {
            // A missing or negative stored value becomes 0, and the flags default to false.
            doorgeven = Math.max(0, in.getIntOr("Doorgeven", 0));
            weigert = in.getBooleanOr("Weigert", false);
            oefen = in.getBooleanOr("Oefen", false);
        }

        @Override
        protected void clientTick() {
            // While bezig() is true, each client tick has a one-in-twelve chance of a single
            // spark.
            if (level != null && bezig() && level.getRandom().nextInt(12) == 0) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        worldPosition.getX() + 0.5, worldPosition.getY() + 1.25, worldPosition.getZ() + 0.5,
                        0, 0.02, 0);
            }
        }
    }
}
