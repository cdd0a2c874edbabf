package nl.qualero.guhs.feature.golf;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** De eigen blokken van de golfbaan ({@link Golf18}). */
public final class Golf18Blocks {

    private Golf18Blocks() {}

    /** Een blok dat naar een kant kijkt, gezet met de rug naar de speler. */
    abstract static class Gericht extends NaarPlaatserBlock {

        Gericht(BlockBehaviour.Properties properties) {
            super(properties);
        }
    }

    /** De schuifrail: een rail waar de bal langs glijdt. */
    public static class Schuifrail extends Gericht {
        private static final MapCodec<Schuifrail> CODEC = simpleCodec(Schuifrail::new);

        public Schuifrail(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    /** Een schuine bandhoek die de bal onder een hoek wegkaatst. */
    public static class Bankhoek extends Gericht {
        public static final EnumProperty<Direction> FACING = Gericht.FACING;
        private static final MapCodec<Bankhoek> CODEC = simpleCodec(Bankhoek::new);

        public Bankhoek(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        /**
         * De normaal van de schuine kant (lengte 1, vlak): bij een hoek die naar het noorden kijkt
         * wijst hij naar -x en +z; elke kwartslag met de klok mee draait hij mee.
         */
        public static Vec3 normal(Direction facing) {
            double h = Math.sqrt(0.5);
            return switch (facing) {
                case EAST -> new Vec3(-h, 0, -h);
                case SOUTH -> new Vec3(h, 0, -h);
                case WEST -> new Vec3(h, 0, h);
                default -> new Vec3(-h, 0, h);
            };
        }
    }

    /** De looping: een snelle bal gaat er rond, een trage rolt terug. */
    public static class Looping extends Gericht {
        public static final EnumProperty<Direction> FACING = Gericht.FACING;
        private static final MapCodec<Looping> CODEC = simpleCodec(Looping::new);

        public Looping(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    /** Het teetje waar je het golfballetje op legt. */
    public static class GolfbalTee extends Block {
        public GolfbalTee(BlockBehaviour.Properties properties) {
            super(properties);
        }
    }

    /** Het vlaggetje bij de hole. */
    public static class GolfVlag extends Gericht {
        private static final MapCodec<GolfVlag> CODEC = simpleCodec(GolfVlag::new);

        public GolfVlag(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    /** De golftrofee: staat neer met zijn naam en regels bewaard in {@link TrofeeBlockEntity}. */
    public static class Golftrofee extends BaseEntityBlock {
        private static final MapCodec<Golftrofee> CODEC = simpleCodec(Golftrofee::new);

        public Golftrofee(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new TrofeeBlockEntity(pos, state);
        }
    }

    /** De blockentity van een neergezette trofee; zijn naam en regels gaan mee als componenten. */
    public static class TrofeeBlockEntity extends BlockEntity {
        public TrofeeBlockEntity(BlockPos pos, BlockState state) {
            super(Golf18.TROFEE_BE.get(), pos, state);
        }
    }
}
