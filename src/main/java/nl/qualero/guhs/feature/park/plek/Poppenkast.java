/*
 * Runs a puppet show at this block: using it on the server shows the player an eleven-line
 * dialogue scene and, if nothing is playing at this spot yet, opens the block and starts a chain
 * of scheduled ticks. The shared static map SHOWS holds the start tick per dimension and position
 * and is read by every tick. Each tick works out how long the show has run: within 20-tick windows
 * from 60 and 120 nearby guhkindjes jump, from 180 they applaud, and from 220 the entry is dropped
 * and the block closes. Separately, luister hooks the end of a player's scene to the applause and
 * advancement in afgelopen.
 */
package nl.qualero.guhs.feature.park.plek;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModSounds;

/**
 * De poppenkast in {@link PlekB}: een toneelstukje met verteller, Guh, Mika en de kinderen.
 * Tijdens de voorstelling springen de guhkindjes in de buurt op ({@link #roep}) en aan het eind
 * klappen ze ({@link #klap}).
 */
public class Poppenkast extends HorizontalDirectionalBlock {

    public static final MapCodec<Poppenkast> CODEC = simpleCodec(Poppenkast::new);
    /** Open zolang er een voorstelling loopt. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Aantal regels in de voorstelling. */
    public static final int SHOW = 11;

    /** Wie per regel spreekt. Index = regel - 1. */
    static final String[] WIE = {"verteller", "guh", "guh", "mika", "kinderen", "guh", "kinderen", "guh",
        "mika", "guh", "verteller"};

    /** Duur van één voorstelling, in ticks. */
    public static final int DUUR = 220;
    /** Eén tik per seconde zolang het speelt. */
    public static final int TIK = 20;
    /** Momenten waarop de guhkindjes opspringen. */
    static final int[] ROEP = {60, 120};
    /** Eindapplaus. */
    static final int KLAP = 180;

    /**
     * Scene key shared by speel and luister, so the callback registered in luister fires for
     * exactly the scene speel starts.
     */
    public static final String SLEUTEL = "parkb_poppenkast";

    /** Lopende voorstellingen: wereldplek → begintik. */
    private static final Map<GlobalPos, Long> SHOWS = new ConcurrentHashMap<>();

    public Poppenkast(BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts facing south with the curtain closed.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal direction is where they look, so the opposite makes the stage
        // face the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client nothing happens, but SUCCESS is still returned there.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            speel(server, pos, sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Met een item in de hand: hetzelfde als met lege hand.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    // ---------- de voorstelling ----------

    /** Start een toneelstukje voor deze speler. */
    public static void speel(ServerLevel level, BlockPos pos, ServerPlayer p) {
        List<Praat.Regel> regels = new ArrayList<>();
        for (int i = 1; i <= SHOW; i++) {
            // One line per index, with the speaker from WIE at i - 1 and the text by number; for
            // example i = 4 gives speaker key naam.mika and text key poppenkast.4.
            regels.add(new Praat.Regel(null, "gui.guhs.parkb.poppenkast.naam." + WIE[i - 1], "gui.guhs.parkb.poppenkast." + i));
        }
        // Every player who uses the block gets the scene, even while a show is already running;
        // only the block animation is shared.
        Praat.scene(p, SLEUTEL, regels);

        GlobalPos waar = GlobalPos.of(level.dimension(), pos.immutable());
        // putIfAbsent is atomic, so a second player joining a running show neither resets its
        // start tick nor starts a second tick chain.
        if (SHOWS.putIfAbsent(waar, level.getGameTime()) == null) {
            // Nieuwe show op deze plek → doek op, tik starten.
            BlockState s = level.getBlockState(pos);
            if (s.getBlock() instanceof Poppenkast) {
                // Flag 3 updates neighbours and sends the change to clients; the tick comes TIK
                // ticks later, so ticks land at 20, 40, 60… after the start.
                level.setBlock(pos, s.setValue(OPEN, true), 3);
                level.scheduleTick(pos, s.getBlock(), TIK);
            }
            // The chime plays only when a new show starts, not for players who join later.
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.8F, 1.2F);
        }
    }

    /** Speelt er nu iets op deze plek? */
    public static boolean speelt(ServerLevel level, BlockPos pos) {
        return SHOWS.containsKey(GlobalPos.of(level.dimension(), pos.immutable()));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        GlobalPos waar = GlobalPos.of(level.dimension(), pos.immutable());
        Long begin = SHOWS.get(waar);
        // With no entry, for example after vergeet or a server restart (the static map is not
        // saved), the elapsed time counts as DUUR, so this tick closes the block.
        long na = begin == null ? DUUR : level.getGameTime() - begin;

        // The method returns without rescheduling, which ends the tick chain.
        if (na >= DUUR) {
            SHOWS.remove(waar);
            if (state.getValue(OPEN)) {
                level.setBlock(pos, state.setValue(OPEN, false), 3);
            }
            return;
        }

        for (int t : ROEP) {
            // Each window is one TIK wide, so with ticks every 20 it holds exactly one tick; for
            // example na = 60 calls roep and na = 80 does not.
            if (na >= t && na < t + TIK) {
                roep(level, pos);
            }
        }
        if (na >= KLAP && na < KLAP + TIK) {
            klap(level, pos);
        }

        // Rescheduling every tick keeps the chain alive until DUUR is reached.
        level.scheduleTick(pos, this, TIK);
    }

    /** De guhkindjes in de buurt springen op; spelers dichtbij krijgen een roep in beeld. */
    static void roep(ServerLevel level, BlockPos pos) {
        for (GuhNpcEntity kind : kindjes(level, pos)) {
            // Adds 0.32 upward instead of setting it, keeping any existing motion; hurtMarked
            // makes the server send the new motion to clients.
            kind.setDeltaMovement(kind.getDeltaMovement().add(0.0, 0.32, 0.0));
            kind.hurtMarked = true;
            level.sendParticles(ParticleTypes.NOTE, kind.getX(), kind.getY() + 1.0, kind.getZ(),
                2, 0.2, 0.1, 0.2, 0.5);
        }
        level.playSound(null, pos, ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1.0F, 1.5F);
        // Every server player inside the block's box grown by 14 in each direction gets the
        // overlay.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
            new net.minecraft.world.phys.AABB(pos).inflate(14))) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.poppenkast.achter_je")
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        }
    }

    /**
     * Applause at the block: two heart particles above each nearby kindje and one applause sound.
     */
    static void klap(ServerLevel level, BlockPos pos) {
        for (GuhNpcEntity kind : kindjes(level, pos)) {
            level.sendParticles(ParticleTypes.HEART, kind.getX(), kind.getY() + 1.0, kind.getZ(),
                2, 0.2, 0.1, 0.2, 0.0);
        }
        level.playSound(null, pos, PlekB.APPLAUS.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    static java.util.List<GuhNpcEntity> kindjes(ServerLevel level, BlockPos pos) {
        // Only guhkindjes count, within 10 blocks sideways and 5 up or down of the block.
        return level.getEntitiesOfClass(GuhNpcEntity.class,
            new net.minecraft.world.phys.AABB(pos).inflate(10.0, 5.0, 10.0),
            n -> n.getKind() == GuhNpcEntity.Kind.GUHKINDJE);
    }

    // ---------- meeklappen ----------

    /** Als de scene afgelopen is (optie &lt; 0), volgt het applaus. */
    static void luister() {
        // Other option values are ignored, so only the end of the scene triggers afgelopen, and
        // only once luister has been called to register it.
        Praat.luister(SLEUTEL, (p, spreker, optie) -> {
            if (optie < 0) {
                afgelopen(p);
            }
        });
    }

    /**
     * Per-player ending: an overlay, an applause sound at the player and the parkb_poppenkast
     * advancement.
     */
    public static void afgelopen(ServerPlayer p) {
        p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.poppenkast.applaus")
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), PlekB.APPLAUS.get(), SoundSource.NEUTRAL, 0.8F, 1.1F);
        GuhAdvancements.grant(p, "parkb_poppenkast");
    }

    /** Vergeet alle lopende voorstellingen. */
    public static void vergeet() {
        // Running tick chains find no entry afterwards and close their block on their next tick.
        SHOWS.clear();
    }

    /** Een kindje bij de poppenkast: zegt een van vier korte regels. */
    static final class KindRol implements NpcRole {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer player) {
            // Picks one of four keys, from .0 to .3, using the player's random source.
            GuhQuests.say(player, npc, "quest.guhs.parkb.kind." + player.getRandom().nextInt(4));
        }
    }
}
