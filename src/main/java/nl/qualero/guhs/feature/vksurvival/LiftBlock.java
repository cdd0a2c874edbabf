package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * De liftmotor. Hij beheert een liftkooi in de schacht erboven; de kooi stopt
 * direct boven de motor en bij elke liftknop langs de schacht.
 */
public class LiftBlock extends VkKnoopBlock {

    public static final MapCodec<LiftBlock> CODEC = simpleCodec(LiftBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public LiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AAN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AAN);
    }

    @Override
    public boolean verbindt(BlockState state, Direction kant) {
        // Open on every side except the top, where the shaft starts.
        return kant != Direction.UP;
    }

    /** De stroomvraag van de lift. */
    @Override
    public int vraag(BlockState state) {
        return 6;
    }

    // ---- blokentiteit + tikken -------------------------------------------------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Kern(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server levels get a ticker, so the cast to ServerLevel in the lambda holds.
        return level.isClientSide() ? null
                : createTickerHelper(type, VkFeature.LIFT_BE.get(),
                (l, pos, s, be) -> be.tik((ServerLevel) l));
    }

    /** De lucht waar de kooi door glijden mag. */
    static boolean schacht(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // A second motor ends the shaft, even though it may not block motion.
        return !s.blocksMotion() && !(s.getBlock() instanceof LiftBlock);
    }

    /** De blokentiteit die de liftkooi beheert. */
    public static class Kern extends VkKern.Verbruik {

        /** De UUID van de kooi. {@code null} = nog niet gemaakt. */
        @Nullable
        private java.util.UUID kooi;
        /** Waar de kooi hoort te hangen. NaN = nog onbekend, dan direct boven de motor. */
        private double kooiY = Double.NaN;

        public Kern(BlockPos pos, BlockState state) {
            super(VkFeature.LIFT_BE.get(), pos, state);
        }

        /**
         * De verdiepingen waar de kooi mag stoppen: direct boven de motor, en één
         * laag onder elke liftknop naast de schacht (tot 96 blokken hoog).
         */
        public List<Integer> verdiepingen() {
            List<Integer> uit = new ArrayList<>();
            if (level == null) {
                return uit;
            }
            // The floor right above the motor is always first, even when that spot is blocked.
            int onder = worldPosition.getY() + 1;
            uit.add(onder);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Scans at most 96 layers, from motor + 1 up to motor + 96.
            for (int y = onder; y <= worldPosition.getY() + 96; y++) {
                p.set(worldPosition.getX(), y, worldPosition.getZ());
                // The scan stops at the first blocked or unloaded layer, so buttons higher up are
                // not counted.
                if (!level.isLoaded(p) || !schacht(level, p)) {
                    break; // de schacht houdt hier op
                }
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (level.getBlockState(p.relative(d)).getBlock() instanceof LiftknopBlock) {
                        int vloer = y - 1; // vloer ligt een laag onder de knop
                        // vloer > onder skips a button at onder + 1, whose floor is already in the
                        // list. contains drops a second button at the same height. Since y rises,
                        // the list stays in ascending order. Example: motor at 64 with a button at
                        // 70 gives [65, 69].
                        if (vloer > onder && !uit.contains(vloer)) {
                            uit.add(vloer);
                        }
                    }
                }
            }
            return uit;
        }

        /** Is de schacht tussen beide hoogtes (plus één laag erboven) vrij? */
        boolean vrij(int van, int naar) {
            if (level == null) {
                return false;
            }
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Example: from 65 to 69, layers 65 to 70 must all be shaft.
            for (int y = Math.min(van, naar); y <= Math.max(van, naar) + 1; y++) {
                p.set(worldPosition.getX(), y, worldPosition.getZ());
                if (!schacht(level, p)) {
                    return false;
                }
            }
            return true;
        }

        /** Haal de eigen kooi op — maak hem als hij ontbreekt. */
        @Nullable
        public LiftkooiEntity kooi() {
            if (!(level instanceof ServerLevel server)) {
                return null;
            }
            // The stored UUID is reused only while the entity is found and alive. Otherwise a new
            // cage is spawned.
            if (kooi != null && server.getEntity(kooi) instanceof LiftkooiEntity k && k.isAlive()) {
                return k;
            }
            LiftkooiEntity k = VkFeature.LIFTKOOI.get().create(server, EntitySpawnReason.TRIGGERED);
            // When creation fails, null is returned. tik tries again within 20 ticks.
            if (k == null) {
                return null;
            }
            // With no saved height (NaN), the cage starts on the lowest floor.
            double y = Double.isNaN(kooiY) ? worldPosition.getY() + 1 : kooiY;
            k.zetMotor(worldPosition, y);
            server.addFreshEntity(k);
            kooi = k.getUUID();
            setChanged();
            return k;
        }

        /** De stand opslaan, zodat een herstart hem terugzet waar hij hing. */
        void kooiOp(double y) {
            if (y != kooiY) {
                kooiY = y;
                setChanged();
            }
        }

        /**
         * Roep de kooi naar {@code vloer}. Geeft een status terug:
         * {@code hier} · {@code komt} · {@code bezig} · {@code dicht} · {@code stroom}.
         */
        public String roep(int vloer) {
            LiftkooiEntity k = kooi();
            if (k == null) {
                return "dicht";
            }
            if (k.rijdt()) {
                return "bezig";
            }
            // Rounds to the nearest block so it can be compared with the integer floors.
            int nu = (int) Math.round(k.getY());
            if (nu == vloer) {
                return "hier";
            }
            // Power is checked after "hier", so calling to the current floor works without power.
            if (!heeftKracht()) {
                return "stroom";
            }
            if (!vrij(nu, vloer)) {
                return "dicht";
            }
            k.rijNaar(vloer);
            return "komt";
        }

        /** Elke 20 ticks nagaan of de kooi er nog is. */
        void tik(ServerLevel level) {
            // floorMod keeps the result non-negative for negative hash codes. The hash offset
            // spreads different motors over different ticks.
            if (Math.floorMod(level.getGameTime() + worldPosition.hashCode(), 20) == 0) {
                kooi(); // (her)maak hem als hij weg mocht zijn geraakt
            }
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            super.preRemoveSideEffects(pos, state);
            if (level instanceof ServerLevel server && kooi != null
                    && server.getEntity(kooi) instanceof net.minecraft.world.entity.Entity k) {
                // Riders are ejected first so they are not removed along with the cage.
                k.ejectPassengers();
                k.discard();
            }
        }

        @Override
        protected void loadAdditional(net.minecraft.world.level.storage.ValueInput in) {
            super.loadAdditional(in);
            // Missing keys give NaN and null, the same "unknown" values the fields start with.
            kooiY = in.getDoubleOr("KooiY", Double.NaN);
            kooi = in.read("Kooi", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        }

        @Override
        protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput uit) {
            super.saveAdditional(uit);
            // NaN is not written, so loading it back yields NaN again.
            if (!Double.isNaN(kooiY)) {
                uit.putDouble("KooiY", kooiY);
            }
            if (kooi != null) {
                uit.store("Kooi", net.minecraft.core.UUIDUtil.CODEC, kooi);
            }
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            // The count includes the bottom floor, and the shaft is rescanned on every call.
            regels.accept(Component.translatable("guhs.vk.lift.verdiepingen", verdiepingen().size()));
        }
    }
}
