/*
 * Registers the anchor block and its block entity type, drains a build queue of anchor entities a
 * few per server tick, and registers the admin command tree. Entities enter the queue through
 * teBouwen, and bouwWachtrij polls them, drops stale ones and hands the rest to bouw. bouw
 * delegates the frame to Bouwwerken and then marks the entity built. plaats sets the block and
 * builds at once, without waiting for the queue. The commands find anchors by scanning loaded
 * chunks around the player with inDeBuurt, nearest first, and act on them through plaats, weg and
 * zetVulling.
 */
package nl.qualero.guhs.feature.vadsrijk.contra;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.contra.schip.Schepen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/**
 * De vw_contraptie: een ankerblok dat zijn contraptie rond zich heen bouwt.
 *
 * <p>Plaats er een, of gebruik het commando {@code contraptie zet}, en het frame verschijnt.
 * Haal hem weg en het frame wordt weer gesloopt.</p>
 *
 * <p>Elke soort heeft zijn eigen frame (zie {@link Bouwwerken}). Met {@code contraptie lijst}
 * zie je welke contrapties er in de buurt staan.</p>
 */
public final class Contrapties {

    private Contrapties() {}

    /**
     * Used as the registry path for both the block and its block entity type, under the "guhs"
     * namespace.
     */
    public static final String ID = "vw_contraptie";
    /**
     * Prefix for every translation key here, so K + "cmd.zet" becomes "vadsrijk.contra.cmd.zet".
     */
    public static final String K = "vadsrijk.contra.";

    /**
     * Both deferred registers only take effect once register attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * A hardness of -1 makes the block unbreakable by mining, and noLootTable means nothing drops
     * if it is removed some other way.
     */
    public static final DeferredBlock<ContraBlok> BLOK = BLOCKS.registerBlock(ID, ContraBlok::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    // De werkbank: zoiets stuksla je niet met een houweel.
                    .strength(-1f, 3_600_000f)
                    .noLootTable()
                    .noOcclusion()
                    .sound(SoundType.COPPER)
                    // Te zwaar om te verplaatsen, zelfs voor een zuiger!
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The block entity type is valid only for BLOK. BLOK.get() sits inside the supplier, so it is
     * resolved during registration rather than when the class loads.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ContraBlokEntity>> BE =
            BLOCK_ENTITIES.register(ID, () ->
                    new BlockEntityType<>(ContraBlokEntity::new,
                            new net.minecraft.world.level.block.Block[]{BLOK.get()}));

    // ---- Bouwwachtrij ----------------------------------------------------

    /** Hoeveel werkbanken er per tik uit de wachtrij gebouwd worden. */
    private static final int BOUW_PER_TIK = 2;

    /**
     * A concurrent queue lets entries be added and polled without extra locking. It may hold
     * duplicates or stale entities, which bouwWachtrij filters out.
     */
    private static final ConcurrentLinkedQueue<ContraBlokEntity> WACHTRIJ =
            new ConcurrentLinkedQueue<>();

    // ---- Opstart ----------------------------------------------------------

    public static void register(IEventBus modBus) {
        // The registers must be attached here, before the registry events fire, or BLOK and BE
        // never resolve.
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // De wachtrij wordt elke servertik een stukje afgewerkt.
        TikWacht.post("Contrapties:bouw", e -> bouwWachtrij());
        // RegisterCommandsEvent is a game event, so this listener goes on the NeoForge game bus
        // rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(Contrapties::commando);

        VadswattAnkers.register();
        // Unlike VadswattAnkers, Schepen also receives the mod bus.
        Schepen.register(modBus);
    }

    // ---- Bouw- en breeklogica (de baan van Bouwwerken doet de rest) -------

    static void teBouwen(ContraBlokEntity be) {
        // Entries are appended without a duplicate check; a repeated entry is skipped later
        // because its entity is already built.
        WACHTRIJ.add(be);
    }

    private static void bouwWachtrij() {
        // Each poll counts against BOUW_PER_TIK, skipped entries included. With five entries
        // queued, the queue takes three ticks to empty (2, 2, 1).
        for (int i = 0; i < BOUW_PER_TIK && !WACHTRIJ.isEmpty(); i++) {
            ContraBlokEntity be = WACHTRIJ.poll();
            // poll can still return null if the queue was emptied between the isEmpty check and
            // this call.
            if (be == null) {
                continue;
            }
            // Verdwenen of al gebouwd in de tussentijd? Overslaan.
            if (be.isRemoved() || be.gebouwd() || !(be.getLevel() instanceof ServerLevel sl)) {
                continue;
            }
            // This drops an entity that is no longer the one stored at its position, for instance
            // after the block there was replaced.
            if (sl.getBlockEntity(be.getBlockPos()) != be) {
                continue;
            }
            bouw(sl, be);
        }
    }

    /** Bouwt het contraptieframe rond een werkbank en markeert hem als gebouwd. */
    public static int bouw(ServerLevel sl, ContraBlokEntity be) {
        // Returns whatever count Bouwwerken.bouw reports. The built flag is set afterwards, which
        // makes any queued copy of this entity be skipped.
        int n = Bouwwerken.bouw(sl, be.getBlockPos(), be.soort(), be.facing(), be);
        be.zetGebouwd(true);
        return n;
    }

    /**
     * Plaatst een werkbank en laat 'm meteen bouwen. Geeft de blokentiteit terug, of
     * {@code null} als er na het plaatsen geen werkbank staat.
     */
    @Nullable
    public static ContraBlokEntity plaats(ServerLevel sl, BlockPos pos, ContraSoort soort, Direction facing) {
        // UPDATE_ALL notifies neighbours and sends the change to clients. The state carries the
        // kind and facing that bouw later reads back from the entity.
        sl.setBlock(pos, BLOK.get().defaultBlockState()
                .setValue(ContraBlok.SOORT, soort)
                .setValue(ContraBlok.FACING, facing), Block.UPDATE_ALL);
        // Returns null if no anchor entity exists at pos after the set, for example when the block
        // was not placed.
        if (!(sl.getBlockEntity(pos) instanceof ContraBlokEntity be)) {
            return null;
        }
        // ConcurrentLinkedQueue.remove takes out a single occurrence. Any further copy is still
        // skipped because bouw marks the entity built.
        WACHTRIJ.remove(be); // niet nog eens bouwen vanuit de wachtrij
        bouw(sl, be);
        return be;
    }

    /** Sloopt het frame en haalt de werkbank weg. */
    public static void weg(ServerLevel sl, ContraBlokEntity be) {
        BlockPos pos = be.getBlockPos();
        // The frame is torn down first, while the entity can still supply its kind and facing.
        // Replacing the block with air removes the entity.
        Bouwwerken.sloop(sl, pos, be.soort(), be.facing(), be);
        sl.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Zet een Bubbelbatterijen-toren-vulling en werkt de meter bij. */
    public static boolean zetVulling(ServerLevel sl, BlockPos anker, int toren, int vulling) {
        // Tower indices run from 0 to 4. Anything else, a missing anchor, or an anchor of another
        // kind returns false and changes nothing.
        if (toren < 0 || toren >= 5 || !(sl.getBlockEntity(anker) instanceof ContraBlokEntity be)
                || be.soort() != ContraSoort.BUBBELBATTERIJEN) {
            return false;
        }
        be.zetVulling(toren, vulling);
        // The meter gets the value read back from the entity, not the raw argument, so it shows
        // what was actually stored.
        Bouwwerken.meter(sl, anker, be.facing(), toren, be.vulling(toren));
        return true;
    }

    // ---- Commando's: contraptie -------------------------------------------
    //
    // Admin-gereedschap: zet een werkbank waar je kijkt, haal hem weg, of bekijk wat er
    // in de buurt staat.

    private static final List<String> RICHTINGEN = List.of("noord", "oost", "zuid", "west");

    /**
     * All subcommands need gamemaster permission (level 2). For "vulling", "alle" passes -1 to
     * mean every tower, while a tower number from 1 to 5 is turned into a 0-based index by
     * subtracting one.
     */
    private static void commando(RegisterCommandsEvent event) {
        event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("contraptie")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                // ---- zet: manifesteer een contraptie ----
                .then(Commands.literal("zet")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(ContraSoort.values()).map(ContraSoort::naam), b))
                                .executes(c -> zet(c, null))
                                .then(Commands.argument("richting", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(RICHTINGEN, b))
                                        .executes(c -> zet(c, StringArgumentType.getString(c, "richting"))))))
                // ---- weg: haal de dichtstbijzijnde werkbank in de buurt weg ----
                .then(Commands.literal("weg").executes(Contrapties::wegCmd))
                // ---- vadswatt: zet de vadswatt-ankers in het rijk ----
                .then(Commands.literal("vadswatt").executes(Contrapties::vadswatt))
                // ---- vadsschip: vertrek en vertrekinterval van de schepen ----
                .then(Commands.literal("vadsschip")
                        .then(Commands.literal("vertrek").executes(c -> {
                            // The departure goes to the sender's own level, not to the realm level
                            // that vadswatt looks up.
                            Schepen.vertrekNu(c.getSource().getLevel());
                            c.getSource().sendSuccess(() -> Component.translatable(K + "cmd.schip.vertrek"), true);
                            return 1;
                        }))
                        .then(Commands.literal("interval")
                                .then(Commands.argument("seconden", IntegerArgumentType.integer(60, 86_400))
                                        .executes(c -> {
                                            // Brigadier limits the argument to 60..86400 seconds.
                                            // The value returned by Schepen.interval is both shown
                                            // and used as the command result.
                                            int s = Schepen.interval(c.getSource().getLevel(),
                                                    IntegerArgumentType.getInteger(c, "seconden"));
                                            c.getSource().sendSuccess(() ->
                                                    Component.translatable(K + "cmd.schip.interval", s), true);
                                            return s;
                                        }))))
                // ---- lijst: wat staat hier allemaal rond ----
                .then(Commands.literal("lijst").executes(Contrapties::lijst))
                // ---- vulling: vulling van de Bubbelbatterijen instellen ----
                .then(Commands.literal("vulling")
                        .then(Commands.literal("alle")
                                .then(Commands.argument("niveau", IntegerArgumentType.integer(0, 4))
                                        .executes(c -> vulling(c, -1))))
                        .then(Commands.argument("toren", IntegerArgumentType.integer(1, 5))
                                .then(Commands.argument("niveau", IntegerArgumentType.integer(0, 4))
                                        .executes(c -> vulling(c, IntegerArgumentType.getInteger(c, "toren") - 1)))))));
    }

    /** Afstand voor de speler en hoogte boven de grond per soort. */
    private static int[] voorbeeld(ContraSoort s) {
        // A switch expression over the enum must cover every constant, so adding a kind without a
        // case here fails to compile. For example, GUHRAD is placed 40 blocks ahead and 24 above
        // the surface, and VADSSCHIP one block below it.
        return switch (s) {
            case RADERKADE       -> new int[]{14, 8};
            case ZONNEKROON      -> new int[]{50, 0};
            case STORMVANGER     -> new int[]{20, 0};
            case WINDVLIEGER     -> new int[]{14, 0};
            case POORTWACHTER    -> new int[]{16, 5};
            case STOOMGEISERS    -> new int[]{18, 0};
            case HEMELORRERY     -> new int[]{18, 0};
            case RADERLIFT       -> new int[]{16, 2};
            case BUBBELBATTERIJEN-> new int[]{18, 0};
            case VADSSCHROEF     -> new int[]{8, 3};
            case STOOMCARROUSEL  -> new int[]{16, 0};
            case GUHRAD          -> new int[]{40, 24};
            case VADSSCHIP -> new int[]{30, -1};
            case KLOKSPITS       -> new int[]{10, 3};
            case TRAMRING        -> new int[]{60, 40};
        };
    }

    /** Zet een contraptie voor de speler in zijn kijkrichting, naar hem toe gedraaid. */
    private static int zet(CommandContext<CommandSourceStack> c, @Nullable String richting)
            throws CommandSyntaxException {
        // Throws a command error when the sender is not a player.
        ServerPlayer p = c.getSource().getPlayerOrException();
        // van gives null for an unknown name, which is reported back with the typed text.
        ContraSoort s = ContraSoort.van(StringArgumentType.getString(c, "soort"));
        if (s == null) {
            c.getSource().sendFailure(Component.translatable(K + "cmd.onbekend",
                    StringArgumentType.getString(c, "soort")));
            return 0;
        }
        ServerLevel sl = p.level();
        // Only the horizontal part of the look vector is kept. When looking almost straight up or
        // down it is near zero (squared length under 1e-4), so +Z is used instead.
        Vec3 voor = p.getLookAngle().multiply(1, 0, 1);
        voor = voor.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : voor.normalize();
        int[] vb = voorbeeld(s);
        // Example: a RADERKADE, with the player at x = 0 looking along +X, is placed at x = 14.
        Vec3 plek = p.position().add(voor.scale(vb[0]));
        int x = (int) Math.floor(plek.x);
        int z = (int) Math.floor(plek.z);
        // The heightmap gives the first free y above the top motion-blocking, non-leaf block at
        // that column, and the kind's offset is added to it.
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + vb[1];
        Direction facing;
        if (richting != null) {
            // The suggestions are only hints, so any other word gives index -1 and falls back to
            // SOUTH.
            int i = RICHTINGEN.indexOf(richting);
            facing = i < 0 ? Direction.SOUTH : new Direction[]{Direction.NORTH, Direction.EAST,
                    Direction.SOUTH, Direction.WEST}[i];
        } else {
            // The look vector is negated so the anchor faces the player. A player looking east
            // (+X) gets WEST.
            facing = Direction.getApproximateNearest(-voor.x, 0, -voor.z);
            // Het vadsschip wijst van de speler af in plaats van naar hem toe.
            if (s == ContraSoort.VADSSCHIP) {
                facing = facing.getOpposite();
            }
        }
        // Returns 0 when no anchor entity ended up at the spot.
        ContraBlokEntity be = plaats(sl, new BlockPos(x, y, z), s, facing);
        if (be == null) {
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable(K + "cmd.zet",
                Component.translatable(K + "soort." + s.naam()), x + " " + y + " " + z), true);
        return 1;
    }

    /** Zet alle vadswatt-ankers in het rijk. */
    private static int vadswatt(CommandContext<CommandSourceStack> c) {
        // Vadsrijk.level can return null, and then no anchors are set.
        ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
        if (sl == null) {
            c.getSource().sendFailure(Component.translatable(K + "cmd.geen_rijk"));
            return 0;
        }
        // Reports how many anchors were set out of the size of VadswattAnkers.ALL, and n becomes
        // the command result.
        int n = VadswattAnkers.zetAlle(sl);
        c.getSource().sendSuccess(() -> Component.translatable(K + "cmd.vadswatt", n,
                VadswattAnkers.ALLE.size()), true);
        return n;
    }

    /** Alle contrapties binnen {@code straal} blokken in geladen chunks, dichtstbijzijnde eerst. */
    private static List<ContraBlokEntity> inDeBuurt(ServerPlayer p, int straal) {
        List<ContraBlokEntity> lijst = new ArrayList<>();
        ServerLevel sl = p.level();
        BlockPos o = p.blockPosition();
        // The chunk radius rounds up by one to cover partly included chunks. With straal 64 it is
        // 5, which scans 11 by 11 chunks.
        int cr = (straal >> 4) + 1;
        for (int cx = (o.getX() >> 4) - cr; cx <= (o.getX() >> 4) + cr; cx++) {
            for (int cz = (o.getZ() >> 4) - cr; cz <= (o.getZ() >> 4) + cr; cz++) {
                // getChunkNow only returns chunks that are already loaded and never loads one, so
                // anchors in unloaded chunks are not found.
                LevelChunk chunk = sl.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (var e : chunk.getBlockEntities().values()) {
                    // closerThan is strict, so an anchor exactly straal blocks away is left out.
                    // The distance is measured in three dimensions, height included.
                    if (e instanceof ContraBlokEntity be && be.getBlockPos().closerThan(o, straal)) {
                        lijst.add(be);
                    }
                }
            }
        }
        // Sorting by squared distance gives the same order as true distance, without taking square
        // roots.
        lijst.sort((a, b) -> Double.compare(a.getBlockPos().distSqr(o), b.getBlockPos().distSqr(o)));
        return lijst;
    }

    private static int wegCmd(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Only the nearest anchor within 64 blocks is removed.
        List<ContraBlokEntity> lijst = inDeBuurt(p, 64);
        if (lijst.isEmpty()) {
            c.getSource().sendFailure(Component.translatable(K + "cmd.geen"));
            return 0;
        }
        ContraBlokEntity be = lijst.get(0);
        // The kind and position are read before weg, because the entity is gone afterwards.
        ContraSoort s = be.soort();
        BlockPos pos = be.getBlockPos();
        // The anchor module is told about the removal while the block is still in place.
        VadswattAnkers.weggehaald(p.level(), pos);
        weg(p.level(), be);
        c.getSource().sendSuccess(() -> Component.translatable(K + "cmd.weg",
                Component.translatable(K + "soort." + s.naam()),
                pos.getX() + " " + pos.getY() + " " + pos.getZ()), true);
        return 1;
    }

    private static int lijst(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Uses a wider 256-block radius. The number of anchors found becomes the command result.
        List<ContraBlokEntity> lijst = inDeBuurt(p, 256);
        c.getSource().sendSuccess(() -> Component.translatable(K + "cmd.lijst", lijst.size()), false);
        for (ContraBlokEntity be : lijst) {
            BlockPos pos = be.getBlockPos();
            // Each line goes only to the sender, without being broadcast to other operators.
            c.getSource().sendSuccess(() -> Component.literal(" - ")
                    .append(Component.translatable(K + "soort." + be.soort().naam()))
                    .append(" " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                            + " (" + be.facing().getSerializedName() + ")"), false);
        }
        return lijst.size();
    }

    private static int vulling(CommandContext<CommandSourceStack> c, int toren)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int niveau = IntegerArgumentType.getInteger(c, "niveau");
        // Only the nearest Bubbelbatterijen within 96 blocks is changed; the method returns right
        // after it.
        for (ContraBlokEntity be : inDeBuurt(p, 96)) {
            if (be.soort() == ContraSoort.BUBBELBATTERIJEN) {
                for (int t = 0; t < 5; t++) {
                    // A toren of -1 selects all five towers; otherwise only the one matching index
                    // is set.
                    if (toren < 0 || toren == t) {
                        zetVulling(p.level(), be.getBlockPos(), t, niveau);
                    }
                }
                c.getSource().sendSuccess(() -> Component.translatable(K + "cmd.vulling",
                        toren < 0 ? "1-5" : String.valueOf(toren + 1), niveau), true);
                return 1;
            }
        }
        c.getSource().sendFailure(Component.translatable(K + "cmd.geen_batterij"));
        return 0;
    }

    // ---- Toegang voor andere klassen ---------------------------------------

    public static int frameGrootte(ContraSoort s) {
        // The frame is looked up with a null second argument, so its size depends only on the
        // kind.
        return Bouwwerken.frame(s, null).grootte();
    }

    /** De blokstaat van een werkbank voor deze soort en richting. */
    static BlockState anker(ContraSoort s, Direction f) {
        // Builds the same block state that plaats sets, for callers that need it without placing
        // it.
        return BLOK.get().defaultBlockState().setValue(ContraBlok.SOORT, s).setValue(ContraBlok.FACING, f);
    }
}
