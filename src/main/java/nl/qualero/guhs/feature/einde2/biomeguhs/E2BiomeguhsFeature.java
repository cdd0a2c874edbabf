/*
 * Adds a group of guh variants to the mod, with their light block, sound events, behaviour hooks
 * and gamemaster commands. `register` attaches the two deferred registers to the mod bus and then
 * hooks ticking, AI goals, per-variant behaviours and two game-bus listeners into the rest of the
 * mod. The command handlers all need a player as source and act on guh entities around that
 * player. They can spawn a tamed guh of a chosen variant, ask `Biomeguhs.aanvullen` for a wild
 * one, or fire the trick of the nearest owned guh whose variant passes `isBuitenGuh`.
 */
package nl.qualero.guhs.feature.einde2.biomeguhs;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.biomes.Wolken;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.verhaal.VariantGedragen;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Einde-2 <em>biomeguhs</em>: registreert het schimmelguh-lichtblok, de geluiden, de
 * variant-gedragingen, de hooks en de commando's onder {@code /guhs einde2 biomeguhs}.
 */
public final class E2BiomeguhsFeature {
    /**
     * Both registers use the "guhs" namespace, and their holders stay unbound until `register`
     * hands the registers to the mod bus and the registry events have run.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Vervangbaar, botsingsloos lichtblokje (lichtniveau 12) van de schimmelguh. */
    public static final DeferredBlock<SchimmelguhLichtBlock> SCHIMMELGUH_LICHT = BLOCKS.registerBlock(
            "schimmelguh_licht",
            SchimmelguhLichtBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .replaceable()
                    .noCollision()
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(b -> 12)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Each sound goes through `sound()`, so its registry name and its sound event id come from the
     * same stem.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KORSTGUH_ROL = sound("einde2_biomeguhs.korstguh.rol");
    public static final DeferredHolder<SoundEvent, SoundEvent> KORSTGUH_UITROL = sound("einde2_biomeguhs.korstguh.uitrol");
    public static final DeferredHolder<SoundEvent, SoundEvent> KORSTGUH_TIK = sound("einde2_biomeguhs.korstguh.tik");

    public static final DeferredHolder<SoundEvent, SoundEvent> DUINGUH_GRAAF = sound("einde2_biomeguhs.duinguh.graaf");
    public static final DeferredHolder<SoundEvent, SoundEvent> DUINGUH_PLOP = sound("einde2_biomeguhs.duinguh.plop");

    public static final DeferredHolder<SoundEvent, SoundEvent> KRUIMELGUH_PLOF = sound("einde2_biomeguhs.kruimelguh.plof");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCHIMMELGUH_GLOEI = sound("einde2_biomeguhs.schimmelguh.gloei");

    public static final DeferredHolder<SoundEvent, SoundEvent> KRISTALGUH_VONDST = sound("einde2_biomeguhs.kristalguh.vondst");

    public static final DeferredHolder<SoundEvent, SoundEvent> KOORGUH_ZING = sound("einde2_biomeguhs.koorguh.zing");

    /** De buitenguh-rassen van deze feature; ook de suggesties voor {@code zet}. */
    public static final List<GuhVariant> GUHS = List.of(
            GuhVariant.KORSTGUH, GuhVariant.DUINGUH, GuhVariant.KRUIMELGUH,
            GuhVariant.SCHIMMELGUH, GuhVariant.KRISTALGUH, GuhVariant.KOORGUH);

    /**
     * Registers the stem under the "guhs" namespace and builds a variable-range event from
     * `Guhs.id(stem)`, so how far it is heard follows the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String stem) {
        return SOUNDS.register(stem, () -> SoundEvent.createVariableRangeEvent(Guhs.id(stem)));
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private E2BiomeguhsFeature() {}

    /**
     * Must be given the mod event bus. Commands and the level-tick handler go on the separate game
     * bus `NeoForge.EVENT_BUS`. `Korstbal::onTik` runs at HIGH priority, ahead of normal-priority
     * listeners for the same event.
     */
    public static void register(IEventBus modlaan) {
        BLOCKS.register(modlaan);
        SOUNDS.register(modlaan);
        // Registers `Trucs::tick` as a per-guh tick callback through `GuhHooks`.
        GuhHooks.tick(Trucs::tick);
        // Het kaasgat-dutje als doel met prioriteit 6.
        GuhHooks.doelen((guh, doelen) -> doelen.addGoal(6, new KaasgatDutje(guh)));
        // Variant-gedragingen: de korstguh rolt, de duinguh graaft, de kruimelguh zweeft.
        VariantGedragen.zet(GuhVariant.KORSTGUH, new Korstbal());
        VariantGedragen.zet(GuhVariant.DUINGUH, new Duingraver());
        VariantGedragen.zet(GuhVariant.KRUIMELGUH, new Kruimelzweef());
        // Hands `Kruimelzweef::looptOpWolken` to `Wolken` as a callback.
        Wolken.looptErop(Kruimelzweef::looptOpWolken);
        NeoForge.EVENT_BUS.addListener(Biomeguhs::onLevelTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Korstbal::onTik);
        // De commando's: /guhs einde2 biomeguhs ...
        NeoForge.EVENT_BUS.addListener(E2BiomeguhsFeature::commandos);
    }

    // Geen eigen payloads of creatief-items.
    public static void payloads(PayloadRegistrar registrar) {}

    /**
     * Adds nothing to any creative tab.
     */
    public static void creative(Consumer<ItemStack> output) {}

    /**
     * Builds `/guhs einde2 biomeguhs` with `zet`, `wild` and `truc` below it, all gated by
     * gamemaster permission. Suggestions for `zet` come from the ids in `GUHS`, but the argument
     * accepts any single word, which is why `zet` checks the variant itself.
     */
    private static void commandos(RegisterCommandsEvent hek) {
        hek.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2")
                .then(Commands.literal("biomeguhs").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("zet").then(Commands.argument("variant", StringArgumentType.word())
                                .suggests((c, s) -> SharedSuggestionProvider.suggest(GUHS.stream().map(GuhVariant::id), s))
                                .executes(c -> zet(c.getSource(), StringArgumentType.getString(c, "variant")))))
                        .then(Commands.literal("wild").executes(c -> wild(c.getSource())))
                        // triggert de truc van de dichtstbijzijnde eigen buitenguh direct
                        .then(Commands.literal("truc").executes(c -> truc(c.getSource()))))));
    }

    /**
     * Searches the player's bounding box grown by 16 blocks on each axis, so a corner can be
     * farther than 16 blocks away. It keeps guhs that pass `isBuitenGuh` and are owned by the
     * player, then takes the one with the smallest squared distance. For example, guhs 3 and 10
     * blocks away give 9 and 100, so the first one is picked.
     */
    private static int truc(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        GuhEntity guh = speler.level().getEntitiesOfClass(GuhEntity.class,
                        speler.getBoundingBox().inflate(16),
                        g -> g.getVariant().isBuitenGuh() && g.isOwnedBy(speler)).stream()
                .min(Comparator.comparingDouble(g -> g.distanceToSqr(speler))).orElse(null);
        // Nothing matched within the box, so the command reports failure and returns 0.
        if (guh == null) {
            bron.sendFailure(Component.translatable("gui.guhs.einde2_biomeguhs.commando.geen"));
            return 0;
        }
        // Only three variants trigger anything here.
        switch (guh.getVariant()) {
            case KORSTGUH -> Korstbal.rolOp(guh, 200);
            case DUINGUH -> Duingraver.graafIn(guh);
            case KRISTALGUH -> {
                // wist de brokdag-stempel vóór de vondst
                guh.getPersistentData().remove("guhs_einde2_biomeguhs_brokdag");
                Kristalneus.vind(guh);
            }
            // The other variants fall through, and the success message below is still sent for
            // them.
            default -> {
            } // overige varianten: geen directe truc
        }
        bron.sendSuccess(() -> Component.translatable(
                "gui.guhs.einde2_biomeguhs.commando.truc", guh.getDisplayName()), false);
        return 1;
    }

    /**
     * Spawns a tamed guh of the requested variant 1.5 blocks along +X from the player, with its
     * yaw turned 180 degrees from the player's.
     */
    private static int zet(CommandSourceStack bron, String id) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        GuhVariant variant = GuhVariant.byId(id);
        // Rejects ids whose variant fails `isBuitenGuh`, using the same failure message as `wild`.
        if (!variant.isBuitenGuh()) {
            bron.sendFailure(Component.translatable("gui.guhs.einde2_biomeguhs.commando.niets"));
            return 0;
        }
        ServerLevel level = speler.level();
        // `create` can return null; in that case the command returns 0 without sending any
        // message.
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (guh == null) {
            return 0;
        }
        // The position is set before `finalizeSpawn`, so the difficulty is read at the spawn block
        // rather than at the origin.
        guh.snapTo(speler.getX() + 1.5, speler.getY(), speler.getZ(), speler.getYRot() + 180, 0);
        guh.finalizeSpawn(level, level.getCurrentDifficultyAt(guh.blockPosition()),
                EntitySpawnReason.TRIGGERED, null);
        // Variant and scale are set after `finalizeSpawn`, so these values are the ones the entity
        // ends up with, whatever spawn setup assigned.
        guh.setVariant(variant);
        guh.setGuhScale(1.0f);
        level.addFreshEntity(guh);
        // Taming happens after the entity is added to the level, with the command's player as
        // owner.
        guh.tame(speler);
        bron.sendSuccess(() -> Component.translatable(
                "gui.guhs.einde2_biomeguhs.commando.gezet", variant.displayName()), false);
        return 1;
    }

    /**
     * Calls `Biomeguhs.aanvullen` with the player's level, the player and the player's random
     * source, and stops at the first non-null result. After 24 null results it reports failure and
     * returns 0.
     */
    private static int wild(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // tot 24 pogingen om bij de speler een wilde biomeguh te laten verschijnen
        for (int poging = 0; poging < 24; poging++) {
            GuhEntity geland = Biomeguhs.aanvullen(speler.level(), speler, speler.getRandom());
            if (geland != null) {
                // Reports the display name of the variant that actually spawned, which the command
                // did not choose itself.
                bron.sendSuccess(() -> Component.translatable(
                        "gui.guhs.einde2_biomeguhs.commando.wild", geland.getVariant().displayName()), false);
                return 1;
            }
        }
        bron.sendFailure(Component.translatable("gui.guhs.einde2_biomeguhs.commando.niets"));
        return 0;
    }
}
