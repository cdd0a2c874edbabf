package nl.qualero.guhs.feature.einde2;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.castschurk.Wezens;
import nl.qualero.guhs.feature.einde2.castvolk.E2CastVolkFeature;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestToon;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Zet de wezens van einde 2 stil in rijen voor de speler, per groep.
 * De groepen: team, volk, schurk, sponsguh, wezens, geest en verhaal.
 *
 * /guhs einde2 toon weg ruimt ze weer op.
 */
public final class Einde2Toon {

    /** De markering van de opgezette dingen, zodat /guhs einde2 toon weg ze terugvindt. */
    public static final String TAG = "guhs_einde2_toon";

    /** De groepen, zoals /guhs einde2 toon ze kan roepen, in hun volgorde. */
    public static final List<String> GROEPEN = List.of("team", "volk", "schurk", "sponsguh", "wezens", "geest", "verhaal");

    static final int AFSTAND = 3;
    /** Zoveel dingen per rij; daarna begint een nieuwe rij. */
    static final int PER_RIJ = 16;
    /** De minste diepte van een rij. */
    static final int RIJ = 5;
    /** Zo ver voor je staat de eerste rij. */
    static final int VOOR = 5;

    /** Losse wezens, op hun registry-naam. */
    static final List<String> WEZENS = List.of(
            "appa_guh", "momo_guh", "ender_mika", "kaasmijt",
            "schuilguh", "kruimelkwal", "vleermuis_lemurguh", "otter_pinguinguh", "das_molguh",
            "schildpad_eendguh", "vetbootje", "heteluchtballon");

    /** De verhaal-dingen: de kaasbol, het vuur-luchtschip, de vredesballon. */
    static final List<String> VERHAAL = List.of(
            "kaasbol", "einde2_h4_vuur_luchtschip", "einde2_trap5_ballon_vredesballon");

    /** De guh-varianten van de biomen. */
    static final List<GuhVariant> BIOMEGUHS = List.of(
            GuhVariant.KORSTGUH, GuhVariant.DUINGUH, GuhVariant.KRUIMELGUH,
            GuhVariant.SCHIMMELGUH, GuhVariant.KRISTALGUH, GuhVariant.KOORGUH);

    /** @param achter hoe ver het ding in de kijkrichting naar achteren wordt gezet.
     *  @param hoog hoeveel blokken hoger het ding wordt gezet. */
    record Ding(String naam, Function<ServerLevel, Entity> maak, int mix, int set, int breed, int diep, int achter,
                boolean alleen, int hoog) {
        Ding(String naam, Function<ServerLevel, Entity> maak, int mix, int set, int breed, int diep, int achter, boolean alleen) {
            this(naam, maak, mix, set, breed, diep, achter, alleen, 0);
        }

        static Ding van(String naam, Function<ServerLevel, Entity> maak) {
            // The defaults: no mix, set -1, three blocks wide and five deep, not pushed back and
            // not alone.
            return new Ding(naam, maak, 0, -1, 3, 5, 0, false);
        }
    }

    private Einde2Toon() {}

    /** Een leeuwschildpad van de gegeven soort, met ruimte en hoogte naar zijn schaal. */
    static Ding schildpad(int soort) {
        // Everything grows with the scale of the kind. With a scale of 0.5 this gives breed 23,
        // diep 18, achter 6 and hoog 10, because Math.round rounds 5.5 and 9.5 up.
        float s = CastWezen.SCHILDPAD_SCHAAL[soort];
        return new Ding("leeuwschildpad_guh " + soort, level -> {
            CastWezen c = (CastWezen) E2CastSchurkFeature.type(Wezens.LEEUWSCHILDPAD_GUH).create(level, EntitySpawnReason.COMMAND);
            if (c != null) {
                c.zetSoort(soort);
                c.zetStil(true);
            }
            return c;
        }, 0, -1, Math.round(46 * s), Math.round(36 * s), Math.round(11 * s), true, Math.round(19 * s));
    }

    /** De dingen in deze groep, in hun volgorde. */
    public static List<Ding> groep(String groep) {
        List<Ding> uit = new ArrayList<>();
        switch (groep) {
            case "team" -> kinds(uit, CastTabellen.Groep.TEAM);
            case "volk" -> kinds(uit, CastTabellen.Groep.VOLK);
            case "schurk" -> {
                kinds(uit, CastTabellen.Groep.SCHURK);
                for (Wezens w : Wezens.values()) {
                    if (w == Wezens.LEEUWSCHILDPAD_GUH) {
                        // elke leeuwschildpad-soort krijgt een eigen rij
                        for (int s = 0; s < w.soorten; s++) uit.add(schildpad(s));
                    } else for (int s = 0; s < Math.max(1, w.soorten); s++) {
                        int soort = s;
                        // de draak krijgt een vaste ruimte en staat wat verder naar achteren
                        boolean draak = w == Wezens.DRAAKGUH;
                        // The width is rounded up and gets two blocks of room, with a minimum of
                        // 3. The luchtbizon is counted 10% wider. With a breed of 2.3 both come
                        // out at 5.
                        int breed = draak ? 11 : Math.max(3, (int) Math.ceil(w.breed * (w == Wezens.LUCHTBIZON_GUH ? 1.1f : 1.0f)) + 2);
                        uit.add(new Ding(w.id() + (w.soorten > 0 ? " " + s : ""), level -> {
                            CastWezen c = (CastWezen) E2CastSchurkFeature.type(w).create(level, EntitySpawnReason.COMMAND);
                            if (c != null) {
                                c.zetSoort(soort);
                                c.zetStil(true);
                            }
                            return c;
                        }, 0, -1, breed, draak ? 11 : Math.max(5, breed), draak ? 5 : 0, false));
                    }
                }
            }
            case "sponsguh" -> {
                for (Cast cast : Cast.values()) for (int s = 0; s < Math.max(1, cast.soorten); s++) {
                    int soort = s;
                    int breed = Math.max(3, (int) Math.ceil(cast.breed) + 2);
                    uit.add(new Ding(cast.id() + (cast.soorten > 0 ? " " + s : ""), level -> {
                        Entity e = maakType(level, cast.id());
                        if (e instanceof SponsguhWezen wezen) {
                            // Only casts that have kinds get one set. Otherwise the entity keeps
                            // its own.
                            if (cast.soorten > 0) wezen.zetSoort(soort);
                            wezen.zetStil(true);
                        }
                        return e;
                    }, 0, -1, breed, Math.max(5, breed), 0, false));
                }
                // de knabbelburgermobiel erachteraan
                uit.add(new Ding("knabbelburgermobiel", level -> maakType(level, "knabbelburgermobiel"), 0, -1, 4, 5, 0, false));
            }
            case "wezens" -> {
                for (String id : WEZENS) {
                    // appa_guh is het breedst, de boot en de ballon iets minder
                    int breed = id.equals("appa_guh") ? 5 : id.equals("vetbootje") || id.equals("heteluchtballon") ? 4 : 3;
                    uit.add(new Ding(id, level -> maakType(level, id), 0, -1, breed, 5, 0, false));
                }
                // de biome-guhs: een gewone guh met hun variant
                for (GuhVariant v : BIOMEGUHS) uit.add(Ding.van(v.id(), level -> {
                    GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
                    if (guh != null) guh.setVariant(v);
                    return guh;
                }));
                // de leegtewalvisguh is groot: een eigen rij, ver naar achteren
                uit.add(new Ding("leegtewalvisguh", level -> maakType(level, "leegtewalvisguh"), 0, -1, 24, 48, 24, true));
            }
            case "verhaal" -> {
                for (String id : VERHAAL) {
                    // alles behalve de kaasbol is groot en krijgt een eigen rij
                    boolean groot = !id.equals("kaasbol");
                    uit.add(new Ding(id, level -> maakType(level, id), 0, -1, groot ? 26 : 4, groot ? 26 : 5, groot ? 10 : 0, groot));
                }
            }
            // hoog is not passed on, so geest dingen stand at height 0.
            case "geest" -> GeestToon.rij().forEach(r -> uit.add(new Ding(r.naam(), r.maak(), 0, -1, r.breed(), r.diep(), r.achter(), r.alleen())));
            // An unknown group name gives an empty list, so nothing is placed for it.
            default -> {}
        }
        return uit;
    }

    private static void kinds(List<Ding> uit, CastTabellen.Groep groep) {
        for (GuhNpcEntity.Kind kind : CastTabellen.kinds(groep)) {
            int mix = CastTabellen.mix(kind);
            // Each mix index becomes its own ding, with that index as its set. With mix 0 there is
            // a single ding with set -1, which toon never shifts.
            for (int i = 0; i < Math.max(1, mix); i++) {
                uit.add(new Ding(kind.id() + (mix > 0 ? " mix " + i : ""), level -> {
                    GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
                    if (npc != null) npc.setKind(kind);
                    return npc;
                }, mix, mix > 0 ? i : -1, 3, 5, 0, false));
            }
        }
    }

    /** Maakt een wezen op zijn registry-naam, of null als die er niet is. */
    @Nullable
    private static Entity maakType(ServerLevel level, String id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Guhs.id(id));
        return type == null ? null : type.create(level, EntitySpawnReason.COMMAND);
    }

    /**
     * Zet de dingen van de groepen in rijen voor de speler, naar de speler toe gedraaid. Een nieuwe rij begint
     * als de rij vol is, of voor en na een ding dat alleen moet staan. Elke rij is zo diep als haar diepste ding.
     * Geeft terug hoeveel dingen er gezet zijn.
     */
    public static int toon(ServerLevel level, BlockPos at, Direction kijk, List<String> groepen) {
        Direction zij = kijk.getClockWise();
        // Turned to face opposite the player's view, so the dingen look back at the player.
        float yaw = kijk.getOpposite().toYRot();
        int diepte = VOOR;
        int gezet = 0;
        for (String groep : groepen) {
            List<List<Ding>> rijen = new ArrayList<>();
            List<Ding> rij = new ArrayList<>();
            for (Ding d : groep(groep)) {
                // nieuwe rij bij een ding dat alleen staat, erna, of als de rij vol is
                if (!rij.isEmpty() && (d.alleen() || rij.size() >= PER_RIJ || rij.get(rij.size() - 1).alleen())) {
                    rijen.add(rij);
                    rij = new ArrayList<>();
                }
                rij.add(d);
            }
            if (!rij.isEmpty()) rijen.add(rij);
            for (List<Ding> deze : rijen) {
                int breed = 0;
                // A row is at least RIJ deep, even when all its dingen are shallower.
                int diep = RIJ;
                for (Ding d : deze) {
                    breed += d.breed();
                    diep = Math.max(diep, d.diep());
                }
                BlockPos midden = at.relative(kijk, diepte);
                double plek = -breed / 2.0;
                // hoe ver de mix-dingen opzij zijn geschoven om op hun eigen set te staan
                int schuif = 0;
                for (Ding d : deze) {
                    // Each ding stands at the centre of its own slot. For widths 3, 5 and 3, breed
                    // is 11 and plek starts at -5.5. The centres then come out at -4, 0 and 4
                    // blocks to the side.
                    BlockPos pos = midden.relative(zij, (int) Math.round(plek + d.breed() / 2.0) + schuif)
                            .relative(kijk, d.achter());
                    // Steps sideways one block at a time until the mix set of the spot matches
                    // this ding's set, for at most mix steps. The shift is kept in schuif, so
                    // every later ding in the row moves along with it. Dingen with mix 0 skip
                    // this.
                    if (d.mix() > 0) for (int k = 0; k < d.mix() && E2CastVolkFeature.mixSet(pos, d.mix()) != d.set(); k++) {
                        pos = pos.relative(zij);
                        schuif++;
                    }
                    plek += d.breed();
                    Entity e = d.maak().apply(level);
                    // plek has already moved on, so a ding that could not be made leaves an empty
                    // gap in its row.
                    if (e == null) continue;
                    e.snapTo(pos.getX() + 0.5, pos.getY() + d.hoog(), pos.getZ() + 0.5, yaw, 0f);
                    if (e instanceof LivingEntity le) {
                        le.setYHeadRot(yaw);
                        le.setYBodyRot(yaw);
                    }
                    stil(e);
                    // Only entities the level actually accepts are counted. The result can
                    // therefore be lower than aantal for the same groups.
                    if (level.addFreshEntity(e)) gezet++;
                }
                // diepte is never reset between groups, so with several groups each one starts
                // behind the rows of the group before.
                diepte += diep;
            }
        }
        return gezet;
    }

    /**
     * Invulnerable and tagged so weg can find it. Mobs also get no AI and are kept from
     * despawning.
     */
    private static void stil(Entity e) {
        e.setInvulnerable(true);
        e.addTag(TAG);
        if (e instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        } else {
            // geen AI om uit te zetten, dus dan zwaartekracht uit
            e.setNoGravity(true);
        }
        if (e instanceof CastWezen w) w.zetStil(true);
    }

    /** Ruimt alle opgezette dingen in deze wereld op. */
    public static int weg(ServerLevel level) {
        // Collected first and only discarded afterwards, so the entity collection is not changed
        // while it is being walked.
        List<Entity> weg = new ArrayList<>();
        for (Entity e : TikWacht.alle(level.getAllEntities())) {
            if (e.entityTags().contains(TAG)) weg.add(e);
        }
        weg.forEach(Entity::discard);
        return weg.size();
    }

    /**
     * Counts the planned dingen, whether or not they can be made or placed.
     */
    public static int aantal(List<String> groepen) {
        int n = 0;
        for (String g : groepen) n += groep(g).size();
        return n;
    }

    static void register(RegisterCommandsEvent event) {
        // alleen buiten productie
        if (FMLEnvironment.isProduction()) return;
        var toon = Commands.literal("toon");
        for (String groep : GROEPEN) {
            toon.then(Commands.literal(groep).executes(c -> toon(c.getSource(), groep, List.of(groep))));
        }
        // All groups in GROEPEN order, with the rows of each group following the previous one.
        toon.then(Commands.literal("alles").executes(c -> toon(c.getSource(), "alles", GROEPEN)));
        toon.then(Commands.literal("weg").executes(c -> {
            int n = weg(c.getSource().getLevel());
            c.getSource().sendSuccess(() -> Component.literal("einde2 toon: " + n + " removed"), false);
            return n;
        }));
        // onder /guhs einde2, alleen voor gamemasters
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(toon)));
    }

    private static int toon(CommandSourceStack source, String naam, List<String> groepen) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The rows start from the player's block and run in the direction the player is facing.
        int n = toon(source.getLevel(), player.blockPosition(), player.getDirection(), groepen);
        source.sendSuccess(() -> Component.literal("einde2 toon " + naam + ": " + n + " in rows in front of you (away again: /guhs einde2 toon weg)"), false);
        return n;
    }
}
