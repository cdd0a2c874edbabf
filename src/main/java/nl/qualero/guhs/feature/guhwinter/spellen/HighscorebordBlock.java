package nl.qualero.guhs.feature.guhwinter.spellen;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.quest.Scorebord;

/** Het guhwinter-highscorebord: toont de top van de race of van het schaatsen als tekst-display
 *  boven het block. Het block zelf draagt alleen de positie, de richting en welk spel het toont. */
public class HighscorebordBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<HighscorebordBlock> CODEC = simpleCodec(HighscorebordBlock::new);

    /** Hoogte van het tafereel boven de bovenkant van het block. */
    public static final double HOOGTE = 0.35;

    /**
     * The prefix for every translation key on the board.
     */
    private static final String T = "gui.guhs.guhwinter_spellen.bord.";

    // Een smal bord: 14 breed, 4 diep, een volle blokhoogte.
    private static final VoxelShape VORM = Block.box(1, 0, 6, 15, 16, 10);

    /** Wordt opgehoogd wanneer alle borden opnieuw getekend moeten worden. */
    private static volatile int versie;

    /** Welk spel dit bord toont. */
    public static final EnumProperty<Spel> SPEL = EnumProperty.create("spel", Spel.class);

    public enum Spel implements StringRepresentable {
        RACE("race", "race"),
        SCHAATS("schaats", "schaats");

        public final String id;
        public final String bord;

        Spel(String id, String bord) {
            this.id = id;
            this.bord = bord;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    public HighscorebordBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SPEL, Spel.RACE));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SPEL);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The board faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    // De block entity onthoudt welke versie van het bord al getoond is.
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != SpellenFeature.HIGHSCOREBORD_BE.get()) {
            return null;
        }
        return (l, pos, s, be) -> {
            // Each board acts once every 20 ticks. Adding the packed position spreads different
            // boards over different ticks, so they don't all redraw together.
            if (!(be instanceof Entity e) || (l.getGameTime() + pos.asLong()) % 20 != 0 || !(l instanceof ServerLevel server)) {
                return;
            }
            // Alleen opnieuw tekenen als de versie veranderde, of anders ongeveer eens per vijftien seconden.
            if (e.getoond == versie && l.getGameTime() / 20 % 15 != 0) {
                return;
            }
            e.getoond = versie;
            toon(server, pos, s.getValue(SPEL));
        };
    }

    /** Laat alle borden bij hun volgende tik opnieuw tekenen. */
    public static void verversAlles(MinecraftServer server) {
        versie++;
    }

    /** Waar het tafereel hangt voor dit block: midden boven het block. */
    public static Vec3 plek(BlockPos pos) {
        // For example, pos (10, 64, -3) gives (10.5, 65.35, -2.5).
        return new Vec3(pos.getX() + 0.5, pos.getY() + 1 + HOOGTE, pos.getZ() + 0.5);
    }

    private static String id(BlockPos pos) {
        // The hex of the packed position makes the id unique per block position, and weg finds
        // this board's displays by it.
        return "guhwinter_" + Long.toHexString(pos.asLong());
    }

    /** Tekent dit bord als tekst-display boven het block. */
    public static void toon(ServerLevel level, BlockPos pos, Spel spel) {
        Scorebord.show(level, plek(pos), id(pos), bord(level.getServer(), spel));
    }

    /**
     * Converts ticks to m:ss.t at 20 ticks per second, so one tenth of a second is 2 ticks. For
     * example, 1234 ticks is 617 tenths, which gives "1:01.7".
     */
    public static String tijd(int ticks) {
        int tienden = ticks / 2;
        return (tienden / 600) + ":" + String.format("%02d", tienden / 10 % 60) + "." + tienden % 10;
    }

    public static String score(Spel spel, int s) {
        // Skating scores are stored as ticks and shown as a time. Race scores are shown as plain
        // numbers.
        return spel == Spel.SCHAATS ? tijd(s) : Integer.toString(s);
    }

    /** De tekst van het bord, opgebouwd uit de opgeslagen topscores. */
    public static Component bord(MinecraftServer server, Spel spel) {
        MutableComponent tekst = Component.empty()
                .append(Component.translatable(T + "kop." + spel.id).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        List<SpellenData.Regel> top = SpellenData.get(server).top(spel.bord);
        if (top.isEmpty()) {
            tekst.append("\n").append(Component.translatable(T + "leeg").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        for (int i = 0; i < top.size(); i++) {
            // First place is yellow, places 2 and 3 are white, and the rest are gray.
            ChatFormatting kleur = i == 0 ? ChatFormatting.YELLOW : i < 3 ? ChatFormatting.WHITE : ChatFormatting.GRAY;
            tekst.append("\n").append(Component.literal((i + 1) + ". " + top.get(i).naam() + "  " + score(spel, top.get(i).score()))
                    .withStyle(kleur));
        }
        tekst.append("\n").append(Component.translatable(T + "klik").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        return tekst;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the click just succeeds. All the logic runs on the server.
        if (!(player instanceof ServerPlayer p)) {
            return InteractionResult.SUCCESS;
        }
        Spel spel = state.getValue(SPEL);
        // In creative wisselt sluipend klikken het spel dat het bord toont.
        if (p.isCreative() && p.isShiftKeyDown()) {
            Spel ander = spel == Spel.RACE ? Spel.SCHAATS : Spel.RACE;
            level.setBlock(pos, state.setValue(SPEL, ander), Block.UPDATE_ALL);
            toon(p.level(), pos, ander);
            return InteractionResult.SUCCESS;
        }
        // Anders krijgt de speler zijn eigen beste score te zien.
        int beste = SpellenData.get(p.level().getServer()).beste(p.getUUID(), spel.bord);
        // A negative best means the player has no score for this game yet.
        Component lijn = beste < 0
                ? Component.translatable(T + "eigen.geen." + spel.id).withStyle(ChatFormatting.GRAY)
                : Component.translatable(T + "eigen." + spel.id, score(spel, beste)).withStyle(ChatFormatting.LIGHT_PURPLE);
        p.sendSystemMessage(lijn);
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8f, 1.2f);
        toon(p.level(), pos, spel);
        return InteractionResult.SUCCESS;
    }

    /** Onthoudt (server-side) welke versie van het bord op dit block staat, zodat de ticker alleen
     *  iets doet als er wat veranderde. */
    public static class Entity extends BlockEntity {
        /**
         * -1 never matches versie, so the first eligible tick always draws.
         */
        int getoond = -1;

        public Entity(BlockPos pos, BlockState state) {
            super(SpellenFeature.HIGHSCOREBORD_BE.get(), pos, state);
        }

        // Ruimt de display op als dit block verdwijnt.
        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            super.preRemoveSideEffects(pos, state);
            if (level instanceof ServerLevel server) {
                weg(server, pos);
            }
        }
    }

    /** Haalt het tafereel van dit block weg. */
    public static void weg(ServerLevel server, BlockPos pos) {
        // The trailing colon stops one position's hex id from matching a longer id that starts
        // with the same digits. Only displays within 1.5 blocks of plek are checked.
        String eigen = "guhs_scorebord:" + id(pos) + ":";
        for (Display.TextDisplay d : server.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(plek(pos), plek(pos)).inflate(1.5),
                kandidaat -> kandidaat.entityTags().stream().anyMatch(t -> t.startsWith(eigen)))) {
            d.discard();
        }
    }
}
