/*
 * Registers the zone-two boss content with NeoForge: the boss and helper entity types, unbreakable
 * arena blocks, their attributes, two arenas, a checkpoint rule for fainting, a per-tick hook and
 * a tree of operator commands. The static deferred-register fields are filled when the class is
 * initialised, and register(modBus) then attaches those registers to the mod bus before adding the
 * listeners and setup that depend on them. The holders are resolved with get() only inside event
 * callbacks and spawn lambdas, so registration has finished by the time they run. The commands
 * hang under a "z2bazen" literal, resolve the Vadsrijk level from the server, and pass the work to
 * the boss, castle, build and loot classes.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boormeester;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf.Galmwolf;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf.IJspilaarBlok;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.KristalBlokken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.SpiegelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelbeeld;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelburcht;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelzucht;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van de zone-2-bazen: entiteiten, arenablokken, arena's,
 * checkpoints en ontwikkelcommando's.
 */
public final class Z2BazenRegistry {

    private Z2BazenRegistry() {}

    /**
     * All three registers share the "guhs" namespace and stay inert until register(modBus)
     * attaches them to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * These names must match the string literals passed to the Arena constructors in arenas(),
     * which repeat them instead of using these constants.
     */
    public static final String ARENA_GALM = "z2bazen:galmwolf";
    public static final String ARENA_SPIEGEL = "z2bazen:spiegelzucht";

    /**
     * Builds every zone-two entity type as a MONSTER-category type with the given hitbox width and
     * height, eye height and client tracking range, and keys it under Guhs.id(id). The builder
     * runs lazily inside the supplier, so nothing is built until the entity registry fires.
     */
    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> entity(
            String id, EntityType.EntityFactory<T> f, float w, float h, float oog, int bereik) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(w, h).eyeHeight(oog).clientTrackingRange(bereik)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    public static final DeferredHolder<EntityType<?>, EntityType<Galmwolf>> GALMWOLF =
            entity("vr_z2_baas_galmwolf", Galmwolf::new, 2.6f, 2.8f, 2.2f, 16);
    public static final DeferredHolder<EntityType<?>, EntityType<Spiegelzucht>> SPIEGELZUCHT =
            entity("vr_z2_baas_spiegelzucht", Spiegelzucht::new, 0.9f, 2.7f, 2.3f, 16);
    public static final DeferredHolder<EntityType<?>, EntityType<Spiegelbeeld>> SPIEGELBEELD =
            entity("vr_z2_baas_spiegelbeeld", Spiegelbeeld::new, 0.9f, 2.7f, 2.3f, 16);
    public static final DeferredHolder<EntityType<?>, EntityType<Boormeester>> BOORMEESTER =
            entity("vr_z2_baas_boormeester", Boormeester::new, 3.4f, 3.0f, 2.4f, 16);
    public static final DeferredHolder<EntityType<?>, EntityType<Boorkop>> BOORKOP =
            entity("vr_z2_baas_boorkop", Boorkop::new, 1.1f, 1.1f, 0.55f, 16);
    /**
     * WELP and MIJNWERKER use the same Z2Hulpje class but are separate entity types with their own
     * sizes, tracking range 10 instead of 16, and their own attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z2Hulpje>> WELP =
            entity("vr_z2_baas_welp", Z2Hulpje::new, 0.8f, 0.75f, 0.55f, 10);
    public static final DeferredHolder<EntityType<?>, EntityType<Z2Hulpje>> MIJNWERKER =
            entity("vr_z2_baas_mijnwerker", Z2Hulpje::new, 0.9f, 1.1f, 0.85f, 10);

    /**
     * Copies every property of the given vanilla block, then sets hardness -1 so survival players
     * cannot break it, raises blast resistance to 3,600,000 and removes the loot table. Each arena
     * block below starts from this and only adds friction, sound, occlusion or light.
     */
    private static BlockBehaviour.Properties vast(Block kopie) {
        return BlockBehaviour.Properties.ofFullCopy(kopie)
                .strength(-1f, 3_600_000f).noLootTable();
    }

    public static final DeferredBlock<IJspilaarBlok> IJSPILAAR = BLOCKS.registerBlock(
            "vr_z2_baas_ijspilaar", IJspilaarBlok::new,
            () -> vast(Blocks.PACKED_ICE).friction(0.98f));

    public static final DeferredBlock<SpiegelBlok> SPIEGEL = BLOCKS.registerBlock(
            "vr_z2_baas_spiegel", SpiegelBlok::new,
            () -> vast(Blocks.CALCITE).noOcclusion().sound(SoundType.AMETHYST));

    public static final DeferredBlock<KristalBlokken.Lichtbron> LICHTBRON = BLOCKS.registerBlock(
            "vr_z2_baas_lichtbron", KristalBlokken.Lichtbron::new,
            () -> vast(Blocks.CALCITE).sound(SoundType.AMETHYST).lightLevel(st -> 12));

    /**
     * The light level follows the LIT block-state property: 14 while lit and 2 otherwise, so the
     * block state alone decides how brightly a slot glows.
     */
    public static final DeferredBlock<KristalBlokken.Slot> KRISTALSLOT = BLOCKS.registerBlock(
            "vr_z2_baas_kristalslot", KristalBlokken.Slot::new,
            () -> vast(Blocks.AMETHYST_BLOCK).noOcclusion()
                    .lightLevel(st -> st.getValue(KristalBlokken.Slot.LIT) ? 14 : 2));

    public static final DeferredBlock<Block> KRISTALPOORT = BLOCKS.registerBlock(
            "vr_z2_baas_kristalpoort", Block::new,
            () -> vast(Blocks.AMETHYST_BLOCK).lightLevel(st -> 5));

    public static void register(IEventBus modBus) {
        // Laadt Z2BazenLoot vóór de registratie van de items.
        Z2BazenLoot.BENOEMD.size();
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);

        // Every boss builder starts from VadsrijkMob.basisAttributen() and then adds or overrides
        // values. AttributeSupplier builders change themselves on add, so baas collects knockback
        // 1.0, follow range 64, speed 0.22 and step height 1.0, and only BOORMEESTER is built from
        // it. The other entries repeat the knockback and follow-range values inline. The two
        // helpers get no knockback resistance and a follow range of 32.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            var baas = VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 64.0);
            e.put(GALMWOLF.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 64.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.32)
                    .add(Attributes.STEP_HEIGHT, 1.5).build());
            e.put(SPIEGELZUCHT.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 64.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.28).build());
            e.put(SPIEGELBEELD.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            e.put(BOORMEESTER.get(), baas.add(Attributes.MOVEMENT_SPEED, 0.22)
                    .add(Attributes.STEP_HEIGHT, 1.0).build());
            e.put(BOORKOP.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            e.put(WELP.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.34)
                    .add(Attributes.FOLLOW_RANGE, 32.0).build());
            e.put(MIJNWERKER.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.30)
                    .add(Attributes.FOLLOW_RANGE, 32.0).build());
        });

        // These three steps run after the attribute listener is added but before the checkpoint,
        // tick and command hooks. arenas() also registers the door key for the castle.
        Z2BazenLoot.typen();
        arenas();
        Z2BazenEffecten.register();

        // Checkpoint bij flauwvallen: de boorplek en de burcht buiten een arena.
        Flauwvallen.CHECKPOINT_KIEZER.add(p -> {
            // The drill site is checked first, so it wins wherever it overlaps the castle. It
            // counts as a horizontal circle of radius 24 with a vertical gap under 24. For
            // example, dx=10 and dz=20 give 500, which is at most 576 and so returns BOOR_DEUR;
            // dx=dz=20 gives 800, which is too far.
            BlockPos b = Z2BazenPlekken.BOOR_CENTRUM;
            double dx = p.getX() - b.getX(), dz = p.getZ() - b.getZ();
            if (dx * dx + dz * dz <= Math.pow(24.0, 2)
                    && Math.abs(p.getY() - b.getY()) < 24) return Z2BazenPlekken.BOOR_DEUR;
            // Inside the castle but outside every registered arena, fainting sends the player to
            // the castle front. A faint inside an arena, or anywhere else, falls through to null.
            if (Spiegelburcht.binnen(p.getX(), p.getY(), p.getZ())
                    && Arenas.op(p.getX(), p.getY(), p.getZ()) == null) {
                return Z2BazenPlekken.BURCHT_VOOR;
            }
            return null;
        });

        // The label is what TikWacht receives alongside the post-tick callback.
        TikWacht.post("Z2BazenRegistry.tick", Z2BazenRegistry::tick);

        // Commands go on the game bus, NeoForge.EVENT_BUS, not on the mod bus, because
        // RegisterCommandsEvent is fired there.
        NeoForge.EVENT_BUS.addListener(Z2BazenRegistry::commando);
    }

    /**
     * The castle door opens once quest z2_hq11_spiegelzucht has any status other than 0, or once
     * quest z2_hq10_spiegelburcht is finished; either condition is enough.
     */
    private static void arenas() {
        // Toegang tot de spiegelburcht hangt af van de voortgang in twee quests.
        WereldDeuren.SLEUTELS.put("spiegelburcht", p ->
                Questlog.status(p, "z2_hq11_spiegelzucht") != 0
                        || Questlog.klaar(p, "z2_hq10_spiegelburcht"));

        // Each arena has a spawner lambda that builds a fresh boss in the given level and
        // configures it with stelIn. If create returns null, the lambda returns null without
        // configuring anything.
        Arenas.registreer(new Arena("z2bazen:galmwolf", Z2BazenPlekken.GALM_CENTRUM, 32,
                Z2BazenPlekken.GALM_DEUR, 1200,
                Z2BazenPlekken.GALM_BORD, "vadsrijk.z2bazen.galmwolf"), sl -> {
            Galmwolf w = GALMWOLF.get().create(sl, EntitySpawnReason.SPAWNER);
            if (w != null) w.stelIn(23, Element.WATER, false, Set.of());
            return w;
        });

        Arenas.registreer(new Arena("z2bazen:spiegelzucht", Z2BazenPlekken.SPIEGEL_CENTRUM, 22,
                Z2BazenPlekken.SPIEGEL_DEUR, 300,
                Z2BazenPlekken.SPIEGEL_BORD, "vadsrijk.z2bazen.spiegelzucht"), sl -> {
            Spiegelzucht s = SPIEGELZUCHT.get().create(sl, EntitySpawnReason.SPAWNER);
            if (s != null) s.stelIn(30, Element.NATUUR, false, Set.of());
            return s;
        });
    }

    /**
     * Runs once per server tick after the tick's main work: the castle first, then the drill
     * master.
     */
    private static void tick(ServerTickEvent.Post e) {
        Spiegelburcht.tick(e.getServer());
        Boormeester.beheer(e.getServer());
    }

    // --- commando's ---

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // The permission check sits on each subcommand, not on the "z2bazen" root, so only
        // gamemaster-level sources (permission level 2 or higher) see and run these children.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Commands act on the Vadsrijk level no matter which dimension the caller is in, and naar()
     * teleports across dimensions into that level.
     */
    private static ServerLevel rijk(CommandContext<CommandSourceStack> c) {
        return Vadsrijk.level(c.getSource().getServer());
    }

    /**
     * Sends the text only to the source, without broadcasting to other operators, and returns 1 as
     * the command's success count, so callers can end a branch with return zeg(...).
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * Adding 0.5 on X and Z puts the player on the block's centre, and 0.1 on Y places them just
     * above its top. The player's current rotation is kept.
     */
    private static void naar(ServerPlayer p, ServerLevel sl, BlockPos b) {
        sl.getChunk(b); // forceer-load: je dumpt niet in een nog-te-velde aarde
        p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.1, b.getZ() + 0.5,
                Set.of(), p.getYRot(), p.getXRot(), true);
    }

    /**
     * The search box is the player's hitbox grown by 64 on every side, so it is a cube rather than
     * a sphere. Bosses with geplofd() true are skipped, and the closest remaining one by squared
     * distance wins, or null if none is found.
     */
    private static VadsrijkBaas dichtste(ServerPlayer p) {
        return p.level().getEntitiesOfClass(VadsrijkBaas.class,
                        p.getBoundingBox().inflate(64), b -> !b.geplofd()).stream()
                .min(java.util.Comparator.comparingDouble(b -> b.distanceToSqr(p)))
                .orElse(null);
    }

    private static void commando(RegisterCommandsEvent event) {
        var b = Commands.literal("z2bazen");

        b.then(dev("tp").then(Commands.argument("waar", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("galmwolf", "burcht", "spiegelgang", "spiegelzucht", "boor"), s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = rijk(c);
                    // Any word with no case of its own, including the suggested "burcht", falls
                    // through to default and goes to k(0, -1293).
                    switch (StringArgumentType.getString(c, "waar")) {
                        case "galmwolf" -> naar(p, sl, Z2BazenPlekken.GALM_DEUR);
                        case "spiegelgang" -> naar(p, sl, Z2BazenPlekken.k(0, -1335));
                        case "spiegelzucht" -> naar(p, sl, Z2BazenPlekken.SPIEGEL_DEUR);
                        case "boor" -> naar(p, sl, Z2BazenPlekken.BOOR_DEUR);
                        default -> naar(p, sl, Z2BazenPlekken.k(0, -1293));
                    }
                    return 1;
                })));

        b.then(dev("bouw").then(Commands.argument("wat", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("galmwolf", "burcht", "boor", "alles"), s))
                .executes(c -> {
                    ServerLevel sl = rijk(c);
                    String w = StringArgumentType.getString(c, "wat");
                    // "alles" and any unrecognised word both build all three structures, and the
                    // reported count is the sum of their block counts.
                    int n = switch (w) {
                        case "galmwolf" -> Z2Bouw.galmwolf(sl);
                        case "burcht" -> Z2Bouw.burcht(sl);
                        case "boor" -> Z2Bouw.boor(sl);
                        default -> Z2Bouw.galmwolf(sl) + Z2Bouw.burcht(sl) + Z2Bouw.boor(sl);
                    };
                    return zeg(c, "Noodbouw " + w + ": " + n + " blokken (alleen in lucht).");
                })));

        b.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 3))
                .executes(c -> {
                    VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
                    // A null result, or a boss that is not a Z2Baas, fails this instanceof test,
                    // so the rest runs only for a nearby zone-two boss.
                    if (!(baas instanceof Z2Baas)) return zeg(c, "Geen zone-2-baas in de buurt.");
                    int n = IntegerArgumentType.getInteger(c, "n");
                    // The thresholds are the boss's vads fractions for phases 2 and 3; drempels[n
                    // - 2] selects one, and any other Z2Baas uses 0.66 and 0.33.
                    double[] drempels = baas instanceof Galmwolf
                            ? new double[]{0.60, 0.30}
                            : baas instanceof Spiegelzucht ? new double[]{0.70, 0.35}
                            : new double[]{0.66, 0.33};
                    // The target sits one point below the threshold to push the boss past it. For
                    // example, a Galmwolf with maxVads 1000 and n=3 gets 1000*0.30-1 = 299; at 800
                    // vads it takes 501 damage with no source. A boss already at or below the
                    // target takes nothing, so this never moves a boss back to an earlier phase.
                    double doel = baas.maxVads() * drempels[n - 2] - 1;
                    if (baas.vads() > doel)
                        baas.krijgSchade(baas.vads() - doel, null);
                    return zeg(c, "Fase nu " + baas.fase());
                })));

        b.then(dev("boor").then(Commands.literal("ontgrendel").executes(c -> zeg(c,
                        Boormeester.ontgrendel(c.getSource().getPlayerOrException())
                                ? "De Brakko-boormeester ronkt wakker!"
                                : "De boormachine is er nu niet (gevlucht, nog niet terug?).")))
                .then(Commands.literal("reset").executes(c -> {
                    Boormeester.reset(rijk(c));
                    return zeg(c, "De boormachine staat weer te slapen op de boorplek.");
                }))
                .then(Commands.literal("volgorde").executes(c -> {
                    // The three entries of volgorde() index into Boorkop.KLEUREN to name the
                    // colour order, followed by the current step.
                    Boormeester m = Boormeester.zoek(rijk(c), false);
                    if (m == null) return zeg(c, "Geen boormachine.");
                    int[] v = m.volgorde();
                    return zeg(c, "Volgorde: " + Boorkop.KLEUREN[v[0]] + ", "
                            + Boorkop.KLEUREN[v[1]] + ", " + Boorkop.KLEUREN[v[2]]
                            + " (stap " + m.stap() + ")");
                })));

        b.then(dev("burcht").then(Commands.literal("reset").executes(c -> {
                    Spiegelburcht.reset(rijk(c));
                    return zeg(c, "Spiegelburcht gereset.");
                }))
                .then(Commands.literal("los").executes(c -> {
                    Spiegelburcht.los(rijk(c));
                    return zeg(c, "Alle spiegels op de oplossing gezet.");
                }))
                .then(Commands.literal("oplossing").executes(c ->
                        zeg(c, Spiegelburcht.oplossing()))));

        // Only the single closest boss is checked, so a Spiegelzucht farther away than some other
        // boss is not found. A successful split returns 1 without sending any message.
        b.then(dev("split").executes(c -> {
            VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
            if (baas instanceof Spiegelzucht s) {
                s.splits((ServerLevel) s.level());
                return 1;
            }
            return zeg(c, "Geen Vrouwe Spiegelzucht in de buurt.");
        }));

        b.then(dev("loot").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("galmwolf", "spiegelzucht", "boormeester"), s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String baas = StringArgumentType.getString(c, "baas");
                    // The chest goes at the player's position plus twice the horizontal part of
                    // the look vector, with the Y component zeroed. Looking level puts it 2 blocks
                    // ahead, while looking 60 degrees down gives a horizontal length of 0.5 and
                    // only 1 block. The boss word is passed on to Z2BazenLoot.kist unchecked, with
                    // level 30.
                    BaasKist.plaats(p.level(), p, BlockPos.containing(
                                    p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                            Z2BazenLoot.kist(baas, p, 30, p.getRandom()));
                    return zeg(c, "Een buitkist van " + baas + " voor jou.");
                })));

        b.then(dev("items").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Gives one of every named loot item made at level 30, then a trophy for each of the
            // three bosses.
            for (var x : Z2BazenLoot.BENOEMD)
                p.getInventory().add(Z2BazenLoot.maak(x, 30, p.getRandom()));
            for (String t : List.of("galmwolf", "spiegelzucht", "boormeester"))
                p.getInventory().add(Z2BazenLoot.trofee(t));
            return zeg(c, "Alle benoemde zone-2-baasitems + trofeeën (lv 30).");
        }));

        b.then(dev("herstel").executes(c -> {
            ServerLevel sl = rijk(c);
            int n = 0;
            // Newest key first, so an older key's original ends up on top.
            List<String> ks = Herstel.sleutels(sl);
            // Only keys with the "z2_" prefix are restored, so keys from other zones stay as they
            // are. The reply reports the sum of the block counts from every restore.
            for (int i = ks.size() - 1; i >= 0; i--)
                if (ks.get(i).startsWith("z2_")) n += Herstel.terug(sl, ks.get(i));
            return zeg(c, "Hersteld: " + n + " blokken.");
        }));

        // The finished "z2bazen" tree is passed through VadsrijkCommando.wortel before it is
        // registered with the dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }

    /** Registratiepunt voor payloads; registreert niets. */
    public static void payloads(PayloadRegistrar registrar) {
    }
}
