/*
 * Registers a developer-only "cast" command group for inspecting and staging cast figures. look
 * and anim act on whatever figure the player is looking at, as chosen by bekeken. rij builds three
 * lists of fresh, still-unspawned entities in zet, then places them in rows in front of the player
 * and marks each with TAG. weg later finds and removes exactly the entities carrying that tag, and
 * kroeg fills a nearby Schelpenstad with its Kroeg Mikas.
 */
package nl.qualero.guhs.feature.einde2.spcast;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Ontwikkelcommando's voor de cast: looks en animaties testen, alle
 * figuranten in rijen voor je neerzetten en weer opruimen, en de Kroeg Mikas
 * maken.
 *
 * <p>{@code rij} zet drie rijen:
 * <ol>
 *   <li>de cast,</li>
 *   <li>elke look van elk castlid,</li>
 *   <li>en dan de Kroeg Mikas.</li>
 * </ol>
 *
 * <p>{@code weg} ruimt alles op wat {@code rij} gezet heeft.
 */
final class E2SpCastCommando {

    private E2SpCastCommando() {
    }

    /** Tag van alle figuranten die hier gezet zijn, zodat {@code weg} alleen die opruimt. */
    static final String TAG = "guhs_einde2_sp_cast_rij";

    static void register(RegisterCommandsEvent event) {
        // Outside development mode nothing is registered, so the whole cast command tree does not
        // exist.
        if (!SpCommando.dev()) return;
        // The look argument suggests SpCast.LOOKS, and the aan and uit literals pass true or
        // false. Every executes lambda returns the helper's int, which becomes the command result.
        SpCommando.groep(event, Commands.literal("cast")
                // look <look> aan|uit, op de figurant waar je naar kijkt.
                .then(Commands.literal("look")
                        .then(Commands.argument("look", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SpCast.LOOKS, b))
                                .then(Commands.literal("aan")
                                        .executes(c -> look(c.getSource(), StringArgumentType.getString(c, "look"), true)))
                                .then(Commands.literal("uit")
                                        .executes(c -> look(c.getSource(), StringArgumentType.getString(c, "look"), false)))))
                // anim <naam>: speelt een animatie op de figurant of Kroeg Mika waar je naar kijkt.
                .then(Commands.literal("anim")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .executes(c -> anim(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("rij").executes(c -> rij(c.getSource())))
                .then(Commands.literal("weg").executes(c -> weg(c.getSource())))
                // kroeg: maakt de Kroeg Mikas in de Schelpenstad in de buurt.
                .then(Commands.literal("kroeg").executes(c -> kroeg(c.getSource()))));
    }

    /** Waar je naar kijkt — een figurant, een Kroeg Mika of null. */
    static Entity bekeken(ServerPlayer p) {
        // Only entities within a box 8 blocks around the player are considered, the player
        // excluded. These are SponsguhWezen, or GuhNpcEntity whose kind has a KroegMikas row.
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getLookAngle();
        Entity best = null;
        // The dot product of two unit vectors is the cosine of the angle between them, and
        // acos(0.97) is about 14°, so only figures inside that cone count.
        double bestHoek = 0.97; // binnen ~14°
        for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(8),
                e -> e instanceof SponsguhWezen || (e instanceof GuhNpcEntity n && KroegMikas.rij(n.getKind()) != null))) {
            Vec3 naar = e.getBoundingBox().getCenter().subtract(oog).normalize();
            double hoek = naar.dot(kijk);
            // The strictly greater test keeps the closest-to-centre figure, and on an exact tie
            // the first one found. If nothing beats 0.97, null is returned.
            if (hoek > bestHoek) {
                bestHoek = hoek;
                best = e;
            }
        }
        return best;
    }

    private static int look(CommandSourceStack source, String look, boolean aan) throws CommandSyntaxException {
        Entity e = bekeken(source.getPlayerOrException());
        // An unknown look name fails even when a figure is in sight, and returning 0 marks the
        // command as failed.
        if (e == null || !SpCast.LOOKS.contains(look)) {
            source.sendFailure(Component.literal("sp_cast: look at a cast character; looks: " + SpCast.LOOKS));
            return 0;
        }
        // A look from the global list can still be unsupported by this particular entity.
        if (!SpCast.kan(e, look)) {
            source.sendFailure(Component.literal("sp_cast: " + e.getType().getDescriptionId() + " has no look " + look));
            return 0;
        }
        SpCast.zetLook(e, look, aan);
        // The false argument keeps the success message from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal("sp_cast: " + look + (aan ? " on" : " off")
                + " for " + e.getName().getString()), false);
        return 1;
    }

    private static int anim(CommandSourceStack source, String naam) throws CommandSyntaxException {
        Entity e = bekeken(source.getPlayerOrException());
        if (e instanceof SponsguhWezen w) {
            // For a cast figure the animation must be one that its Cast declares.
            if (!w.cast().heeft(naam)) {
                source.sendFailure(Component.literal("sp_cast: " + w.cast().id()
                        + " has no animation " + naam + "; it has " + w.cast().animaties()));
                return 0;
            }
            w.zetAnimatie(naam);
        } else if (e instanceof GuhNpcEntity npc) {
            KroegMikas r = KroegMikas.rij(npc.getKind());
            // For a Kroeg Mika a negative duur means the row does not know that animation. An
            // empty name is still accepted, and the failure text says that "" stops a pose.
            if (r == null || (r.duur(naam) < 0 && !naam.isEmpty())) {
                source.sendFailure(Component.literal("sp_cast: " + npc.getKind().id() + " has "
                        + (r == null ? "[]" : r.animaties()) + " (\"\" stops a pose)"));
                return 0;
            }
            npc.speel(naam);
        } else {
            source.sendFailure(Component.literal("sp_cast: look at a cast character or a Kroeg Mika"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("sp_cast: " + naam + " on " + e.getName().getString()), false);
        return 1;
    }

    /** Zet de rijen voor de speler. */
    private static int rij(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The player's block position and horizontal facing give the anchor point and the forward
        // direction for all three rows.
        int n = zet(source.getLevel(), p.blockPosition(), p.getDirection());
        source.sendSuccess(() -> Component.literal("sp_cast: " + n + " placed"
                + " (row 1: the cast, row 2: every look, row 3: the Kroeg Mikas)"), false);
        return n;
    }

    /**
     * Zet de cast, elke look en de Kroeg Mikas in drie rijen vóór {@code waar}
     * in de richting {@code kijk}, met het gezicht terug naar {@code waar}.
     * Geeft het aantal gezette figuranten terug.
     */
    static int zet(ServerLevel level, BlockPos waar, Direction kijk) {
        // The rows run along zij, a quarter turn clockwise from the facing. The yaw of the
        // opposite direction turns each figure back toward the player.
        Direction zij = kijk.getClockWise();
        float yaw = kijk.getOpposite().toYRot(); // kijk naar de speler

        List<Entity> rij1 = new ArrayList<>();
        List<Entity> rij2 = new ArrayList<>();
        List<Entity> rij3 = new ArrayList<>();

        // Each Cast yields one plain figure for row 1, plus one extra figure per look with only
        // that look switched on for row 2. A null from wezen just leaves a gap.
        for (Cast c : Cast.values()) {
            SponsguhWezen w = wezen(level, c);
            if (w != null) rij1.add(w);
            for (String look : c.looks()) {
                SponsguhWezen l = wezen(level, c);
                if (l != null) {
                    l.zetLook(look, true);
                    rij2.add(l);
                }
            }
        }
        // There is one NPC per KroegMikas value, given that row's kind. The entity is only created
        // here and enters the level later in the placement loop.
        for (KroegMikas k : KroegMikas.values()) {
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
            if (npc != null) {
                npc.setKind(k.kind);
                rij3.add(npc);
            }
        }

        int n = 0;
        List<List<Entity>> rijen = List.of(rij1, rij2, rij3);
        for (int r = 0; r < rijen.size(); r++) {
            List<Entity> rij = rijen.get(r);
            // Row r is centred 5 + 5r blocks ahead, so rows 1 to 3 sit at 5, 10 and 15 blocks.
            BlockPos midden = waar.relative(kijk, 5 + r * 5);
            for (int i = 0; i < rij.size(); i++) {
                Entity e = rij.get(i);
                // Figures sit 3 blocks apart, offset by i minus size/2 using integer division.
                // With 5 figures the offsets are -6, -3, 0, 3, 6; with 4 they are -6, -3, 0, 3.
                BlockPos plek = midden.relative(zij, (i - rij.size() / 2) * 3);
                // The +0.5 centres the figure in its block with pitch 0. The head yaw is set
                // separately so the head faces the same way as the body.
                e.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, yaw, 0);
                e.setYHeadRot(yaw);
                // The tag is what weg searches for; invulnerability keeps the display figures from
                // being killed.
                e.addTag(TAG);
                e.setInvulnerable(true);
                level.addFreshEntity(e);
                n++;
            }
        }
        return n;
    }

    private static SponsguhWezen wezen(ServerLevel level, Cast c) {
        // create can return null or another type, and the instanceof check covers both by
        // returning null.
        if (E2SponsguhFeature.type(c).create(level, EntitySpawnReason.COMMAND) instanceof SponsguhWezen w) {
            w.zetStil(true); // een figurant staat stil
            return w;
        }
        return null;
    }

    private static int weg(CommandSourceStack source) {
        List<Entity> lijst = new ArrayList<>();
        // Matches are collected first and discarded afterwards, so nothing is removed during the
        // walk over the level's entities.
        for (Entity e : TikWacht.alle(source.getLevel().getAllEntities())) {
            if (e.entityTags().contains(TAG)) lijst.add(e);
        }
        lijst.forEach(Entity::discard);
        int n = lijst.size();
        source.sendSuccess(() -> Component.literal("sp_cast: " + n + " removed"), false);
        return n;
    }

    private static int kroeg(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Only a Schelpenstad structure start within 128 blocks of the player is used.
        StructureStart start = Plekken.bij(
                p.level(), "schelpenstad", p.blockPosition(), 128);
        if (start == null) {
            source.sendFailure(Component.literal("sp_cast: no Schelpenstad within 128 blocks"));
            return 0;
        }
        // The count reported and returned is the size of the list KroegBewoners.nu gives for that
        // structure start.
        int n = KroegBewoners.nu(p.level(), start).size();
        source.sendSuccess(() -> Component.literal("sp_cast: " + n + " Kroeg Mikas made"), false);
        return n;
    }
}
