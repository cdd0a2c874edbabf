/*
 * Builds the command tree under /guhs vadsrijk: a bare call toggles between entering and leaving
 * the realm, "kist" and the party node are open to every player, and the remaining subcommands
 * need gamemaster permission and change player data directly. Entering through naarBinnen stores
 * the outside position as a compound tag in SpelerData.terug, but only when the player is not
 * already inside. Leaving through terug reads that tag back, falls back to the respawn position
 * when it is absent or unusable, and then clears it. Both directions end with the same teleport,
 * fall-distance reset and KernEvents.verzoen call.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.Ondergrond;
import nl.qualero.guhs.feature.vadsrijk.party.PartyDienst;
import nl.qualero.guhs.feature.vadsrijk.wereld.Terugkeer;

/** Registreert /guhs vadsrijk en haar dev-tak. */
public final class VadsrijkCommando {

    /**
     * Holds only static members, so no instances are made.
     */
    private VadsrijkCommando() {}

    /**
     * Wraps the given child under fresh "guhs" and "vadsrijk" literals and returns the outer
     * builder without registering it, so the caller must register it; register below builds its
     * own separate tree.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> wortel(
            LiteralArgumentBuilder<CommandSourceStack> vadsrijkKind) {
        return Commands.literal("guhs").then(Commands.literal("vadsrijk").then(vadsrijkKind));
    }

    /**
     * Every subcommand is attached to the one vadsrijk builder before the single registration at
     * the end; a then added after that call would not be part of the registered tree.
     */
    static void register(RegisterCommandsEvent event) {
        var vadsrijk = Commands.literal("vadsrijk")
                // Losse /vadsrijk toggelt: wie er is, gaat terug naar waar je vandaan kwam.
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException when the source is not
                    // a player, for example the console, so the command fails with an error
                    // instead of running.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    if (Vadsrijk.in(p)) terug(p);
                    else naarBinnen(p, false);
                    return 1;
                });

        vadsrijk.then(Commands.literal("kist").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            // The count returned by haalGevonden also becomes the command result, so a run that
            // finds nothing returns 0.
            int aantal = Inventaris.haalGevonden(p);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "vadsrijk.kern.cmd.kist", aantal, Inventaris.gevondenAantal(p, Vadsrijk.in(p))), false);
            return aantal;
        }));
        vadsrijk.then(PartyDienst.commando());

        // --- dev-commando's (permissieniveau 2 = gamemaster) ---
        vadsrijk.then(dev("proeftuin").executes(ctx -> {
            // Passing true skips the map-tile check in naarBinnen, so the player lands at a
            // proeftuin checkpoint or at the camp.
            naarBinnen(ctx.getSource().getPlayerOrException(), true);
            return 1;
        }));
        // Brigadier rejects values outside 1 to 100 before executes runs; the reply reads the
        // level back from Spelers, so it shows the stored value.
        vadsrijk.then(dev("level").then(Commands.argument("n", IntegerArgumentType.integer(1, 100)).executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            Spelers.zetLevel(p, IntegerArgumentType.getInteger(ctx, "n"));
            ctx.getSource().sendSuccess(() -> Component.literal("Level " + Spelers.level(p)), false);
            return 1;
        })));
        // The xp is tagged with the source "dev".
        vadsrijk.then(dev("xp").then(Commands.argument("n", IntegerArgumentType.integer(1, 1_000_000)).executes(ctx -> {
            Spelers.geefXp(ctx.getSource().getPlayerOrException(),
                    IntegerArgumentType.getInteger(ctx, "n"), "dev");
            return 1;
        })));
        // Unlike level and xp, zero is accepted here.
        vadsrijk.then(dev("munten").then(
                Commands.argument("n", IntegerArgumentType.integer(0, 100_000_000)).executes(ctx -> {
                    Spelers.geefMunten(ctx.getSource().getPlayerOrException(),
                            IntegerArgumentType.getInteger(ctx, "n"));
                    return 1;
                })));
        // Fills vads and energy to their maximums and ultLading to 100, then clears cooldowns and
        // statuses.
        vadsrijk.then(dev("vol").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            SpelerData d = Spelers.data(p);
            d.vads = Spelers.maxVads(p);
            d.energie = Spelers.maxEnergie(p);
            d.ultLading = 100;
            Vaardigheden.wisCooldowns(p);
            Statussen.wisAlles(p);
            // Called once, after all fields are changed, so one sync carries every change.
            Spelers.sync(p);
            return 1;
        }));
        vadsrijk.then(dev("sprong").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            // The boolean result also becomes the command result, 1 or 0.
            boolean ok = Knuffelsprong.gebruik(p);
            ctx.getSource().sendSuccess(() -> Component.literal("Knuffelsprong: " + ok
                    + " vanaf " + p.blockPosition().toShortString()), false);
            return ok ? 1 : 0;
        }));
        // Start de sprongles opnieuw (wist eerst de gezien-vlaggen ervan).
        vadsrijk.then(dev("sprongles").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            Spelers.data(p).gezien.remove("sprongles:uitleg");
            Spelers.data(p).gezien.remove("sprongles:gedaan");
            // The current game time is passed as the lesson's start tick.
            SprongLes.start(p, p.level().getGameTime());
            ctx.getSource().sendSuccess(() -> Component.literal("Sprongles gestart (C-ladingen hier: "
                    + Knuffelsprong.maxLadingen(p) + ")."), false);
            return 1;
        }));
        vadsrijk.then(dev("tips").then(Commands.literal("reset").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            Tips.vergeet(p);
            // Clearing the whole gezien set also removes the sprongles flags that the sprongles
            // command removes one by one.
            Spelers.data(p).gezien.clear(); // baas-intro's weer optioneel
            ctx.getSource().sendSuccess(() -> Component.literal("Tips en baas-intro's vergeten."), false);
            return 1;
        })));
        // Een proefrol van elke vorm.
        vadsrijk.then(dev("loot")
                .then(Commands.argument("zeldzaamheid", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(java.util.Arrays.stream(Zeldzaamheid.values())
                                .map(z -> z.name().toLowerCase(java.util.Locale.ROOT)), b))
                        .executes(ctx -> loot(ctx.getSource(), StringArgumentType
                                .getString(ctx, "zeldzaamheid"), null, -1))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        BasisTypes.alle().stream().map(BasisType::id), b))
                                .executes(ctx -> loot(ctx.getSource(), StringArgumentType
                                        .getString(ctx, "zeldzaamheid"),
                                        StringArgumentType.getString(ctx, "type"), -1))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> loot(ctx.getSource(), StringArgumentType
                                                .getString(ctx, "zeldzaamheid"),
                                                StringArgumentType.getString(ctx, "type"),
                                                IntegerArgumentType.getInteger(ctx, "level")))))));
        // Without an arena name the first id from Arenas.ids is reset; greedyString takes the rest
        // of the input, spaces included, as the name.
        vadsrijk.then(dev("baas")
                .then(Commands.literal("reset")
                        .executes(ctx -> baasReset(ctx.getSource(), null))
                        .then(Commands.argument("arena", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider
                                        .suggest(Arenas.ids(), b))
                                .executes(ctx -> baasReset(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "arena"))))));
        // Vads values are cast to int, so fractions are cut off in this readout.
        vadsrijk.then(dev("info").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            SpelerData d = Spelers.data(p);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "binnen=" + d.binnen + " opgeborgen=" + d.opgeborgen.size() + " rijk=" + d.rijkInventaris.size()
                            + " gevonden=" + d.gevonden.size()
                            + " klasse=" + d.klasse + " generiek=" + d.level() + " (" + d.generiekXp + " xp)"
                            + " klasselv=" + d.klasseLevel() + " xp=" + d.xp
                            + " vads=" + (int) Spelers.vads(p) + "/" + (int) Spelers.maxVads(p)
                            + " munten=" + Spelers.munten(d.munten)
                            + " stats=" + Spelers.stats(p)), false);
            return 1;
        }));

        // Only the guhs literal is registered; all vadsrijk nodes hang beneath it.
        event.getDispatcher().register(Commands.literal("guhs").then(vadsrijk));
    }

    /**
     * The permission check is attached to the literal, so sources below level 2 can neither see
     * nor run that subcommand or anything beneath it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /** Laat één rol van de gegeven zeldzaamheid vallen, van het gegeven type (anders een
     *  willekeurig type), optioneel op een vast level. */
    private static int loot(CommandSourceStack bron, String zeld, String type, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = bron.getPlayerOrException();
        Zeldzaamheid z = Zeldzaamheid.van(zeld);
        // With no type given, a random number of entries is skipped and the next one is taken:
        // with 5 types, nextInt(5) might give 3, which picks the fourth. Math.max keeps nextInt's
        // bound at least 1, so an empty list yields an empty stream and null instead of an
        // exception.
        BasisType t = type == null
                ? BasisTypes.alle().stream().skip(p.getRandom().nextInt(Math.max(1, BasisTypes.alle().size())))
                        .findFirst().orElse(null)
                : BasisTypes.van(type);
        // Null comes from an unknown type name or from an empty type list; the message then shows
        // the raw argument, which is null in the random case.
        if (t == null) {
            bron.sendFailure(Component.literal("Onbekend type: " + type));
            return 0;
        }
        // The shorter command forms pass -1, which falls back to the player's current level.
        var rol = Rollen.rol(t, level > 0 ? level : Spelers.level(p), z, p.getRandom());
        // Wraps the single rolled stack in a loot result whose second value is 0, so it can go
        // through the normal drop path.
        var resultaat = new nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat(
                List.of(Rollen.stack(rol)), 0L);
        // The look vector is kept horizontal and doubled, then raised by one block: a player at
        // (10, 64, 5) looking straight east gets the drop at (12, 65, 5).
        LootBundel.laatVallen(p, p.position().add(p.getLookAngle().multiply(2, 0, 2)).add(0, 1, 0), resultaat, 1);
        return 1;
    }

    private static int baasReset(CommandSourceStack bron, String arena) {
        // With no arenas at all, an empty id is passed on and the outcome depends on Arenas.reset.
        String id = arena != null ? arena : (Arenas.ids().isEmpty() ? "" : Arenas.ids().get(0));
        boolean ok = Arenas.reset(bron.getServer(), id);
        bron.sendSuccess(() -> Component.literal(ok
                ? "Baas van " + id + " komt meteen terug." : "Onbekende arena: " + id), false);
        return ok ? 1 : 0;
    }

    /** Naar het Vadsrijk: naar de aankomst op de kaart, anders het proeftuin-checkpoint of het kamp. */
    public static void naarBinnen(ServerPlayer p, boolean proeftuin) {
        MinecraftServer server = p.level().getServer();
        ServerLevel sl = Vadsrijk.level(server);
        // If the realm level is not available, nothing happens, and no return position is stored
        // either.
        if (sl == null) return;

        SpelerData d = Spelers.data(p);
        // Computed before the teleport; a player already inside keeps the original outside
        // position, because d.terug is not overwritten.
        boolean vanBuiten = !Vadsrijk.in(p);
        // Onthoud waar de speler vandaan kwam, alleen als die van buiten komt.
        if (vanBuiten) {
            CompoundTag terug = new CompoundTag();
            // The dimension is saved as an identifier string, which terug parses back.
            terug.putString("dim", p.level().dimension().identifier().toString());
            terug.putDouble("x", p.getX());
            terug.putDouble("y", p.getY());
            terug.putDouble("z", p.getZ());
            terug.putFloat("yaw", p.getYRot());
            terug.putFloat("pitch", p.getXRot());
            d.terug = terug;
        }

        // Ligt er al een kaarttegel bij de aankomst? Dan landt de speler daar.
        boolean kaart = !proeftuin && KaartFeature.tegel(sl,
                Math.floorDiv(Gebieden.AANKOMST.getX(), 64), Math.floorDiv(Gebieden.AANKOMST.getZ(), 64)).isPresent();
        // The tile coordinates above come from floor division by 64, so negative blocks round
        // down: x = -1 gives tile -1, where plain division would give 0.
        BlockPos plek;
        if (kaart) {
            // A present tile wins over the checkpoint and the camp; when proeftuin is true this
            // branch is never taken.
            plek = Gebieden.AANKOMST;
        } else if (d.checkpoint != null && Ondergrond.proeftuin(d.checkpoint)) {
            plek = d.checkpoint; // terug naar je laatste proeftuin-checkpoint
        } else {
            // Reached when there is no tile, no checkpoint, or a checkpoint that
            // Ondergrond.proeftuin rejects.
            plek = Ondergrond.KAMP;
        }

        Vec3 naar;
        float yaw;
        // Van buiten op de echte kaart: kom uit bij de ingang van Terugkeer, als die er is.
        Terugkeer.Doel doel = (kaart && vanBuiten) ? Terugkeer.ingang(p, sl, plek) : null;
        // A Terugkeer entrance is only looked up when arriving on the real map from outside; every
        // other case lands on the chosen block facing yaw 180.
        if (doel != null) {
            naar = doel.pos();
            yaw = doel.yaw();
        } else {
            // The player stands centred on the block: block (10, 64, -3) becomes (10.5, 64, -2.5).
            naar = Vec3.atBottomCenterOf(plek);
            yaw = 180f;
        }
        // Velocity is zero and pitch is 0, and the transition can cross into the realm's
        // dimension.
        p.teleport(new TeleportTransition(sl, naar, Vec3.ZERO, yaw, 0f, TeleportTransition.DO_NOTHING));
        // Clears fall distance gathered before the teleport, so it cannot turn into fall damage at
        // the destination.
        p.resetFallDistance();
        KernEvents.verzoen(p);
    }

    /** De andere kant op: terug naar waar je vandaan kwam, anders naar het respawnpunt. */
    public static void terug(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        SpelerData d = Spelers.data(p);
        // Called before any teleport, while the player is still at the current position.
        Terugkeer.onthoud(p);
        TeleportTransition tr = null;
        if (d.terug != null) {
            // A tag that cannot be parsed, or that names an unknown dimension, leaves tr null, so
            // the respawn fallback applies.
            Identifier id = Identifier.tryParse(d.terug.getStringOr("dim", ""));
            ServerLevel niveau = id == null ? null
                    : server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
            // A stored dimension equal to the realm's own is ignored, so leaving never lands back
            // inside it.
            if (niveau != null && niveau.dimension() != Vadsrijk.DIM) {
                // Missing coordinates default to x 0, y 64 and z 0.
                Vec3 pos = new Vec3(d.terug.getDoubleOr("x", 0), d.terug.getDoubleOr("y", 64), d.terug.getDoubleOr("z", 0));
                float yaw = d.terug.getFloatOr("yaw", 0f);
                // Levert Terugkeer een plek naast een portaal, dan gaat die voor.
                Terugkeer.Doel naast = Terugkeer.uitPortaal(niveau, pos);
                if (naast != null) { pos = naast.pos(); yaw = naast.yaw(); }
                tr = new TeleportTransition(niveau, pos, Vec3.ZERO, yaw,
                        d.terug.getFloatOr("pitch", 0f), TeleportTransition.DO_NOTHING);
            }
        }
        // Reached when no return tag was stored or it could not be used.
        if (tr == null) {
            tr = p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        }
        // Cleared before the teleport, so a second call without entering again goes to the respawn
        // position.
        d.terug = null;
        p.teleport(tr);
        p.resetFallDistance();
        KernEvents.verzoen(p);
    }

    /**
     * Returns a new, empty array each call, so no coordinate is marked as relative.
     */
    static Relative[] geen() {
        return new Relative[0];
    }

}
