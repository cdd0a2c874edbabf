/*
 * Ties the Mika fortress into the mod: it registers the fortress with Einde2Bescherming under the
 * key "mika_vesting", using modulair to recognise a built fortress by its pieces. It also hooks
 * the event listeners of VestingCellen and VestingVleugels onto the NeoForge bus. Outside
 * production it adds gamemaster commands: one grows the whole fortress from its start pool with
 * jigsaw placement, and one places a single piece template as it is.
 */
package nl.qualero.guhs.feature.einde2.vesting;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.knus.PleinSlot;

/**
 * De Mika-vesting (Era 2), opgebouwd uit losse stukken. {@link VestingCellen}
 * houdt de bevrijde cel-guhs bij, {@link VestingVleugels} de vleugels in de
 * lijsten. Buiten productie zijn er commando's om de vesting of een los stuk te
 * bouwen.
 */
public final class E2VestingFeature {

    /** Map onder {@code data/guhs/structure/} met de vesting-stukken. */
    public static final String STUKKEN = "einde2_vesting/";

    /** Rand waarmee de vesting bij {@link Einde2Bescherming} wordt geregistreerd. */
    public static final int RAND = 2;

    /** Jigsaw-diepte voor het bouw-commando. */
    public static final int DIEPTE = 7;

    public static void register(IEventBus modBus) {
        Einde2Bescherming.registreer("mika_vesting", RAND, E2VestingFeature::modulair);

        // Cel-guhs in de vesting rond de speler controleren.
        NeoForge.EVENT_BUS.addListener(VestingCellen::onPlayerTick);

        // Voor en na de klik op een cel-guh: zo telt alleen een geslaagde voeding.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VestingCellen::voorKlik);
        // Registered with receiveCanceled set to true, so naKlik still runs after another listener
        // cancels the click. It can then clear the pending click that voorKlik stored at HIGHEST
        // priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, VestingCellen::naKlik);

        // De vleugels in de lijsten: klikken of slaan, en ze zijn van jou.
        NeoForge.EVENT_BUS.addListener(VestingVleugels::onInteract);
        // Both interact event types are handled, EntityInteractSpecific above and plain
        // EntityInteract here, so the frame reacts whichever one reaches it.
        NeoForge.EVENT_BUS.addListener(VestingVleugels::onInteractGewoon);
        NeoForge.EVENT_BUS.addListener(VestingVleugels::onAttack);

        NeoForge.EVENT_BUS.addListener(E2VestingFeature::commando);
    }

    public static void payloads(PayloadRegistrar registrar) {}

    public static void creative(Consumer<ItemStack> output) {}

    /**
     * Of een burcht uit de vesting-stukken is opgebouwd: herken aan de stukken
     * zelf.
     */
    public static boolean modulair(StructureStart start) {
        // Returns true at the first piece whose template id lies in the "guhs" namespace under
        // STUKKEN, for example guhs:einde2_vesting/start. Pieces for which PleinSlot.template
        // gives null are skipped, and a start with no matching piece yields false.
        for (StructurePiece stuk : start.getPieces()) {
            Identifier template = PleinSlot.template(stuk);
            if (template != null
                    && template.getNamespace().equals("guhs")
                    && template.getPath().startsWith(STUKKEN)) {
                return true;
            }
        }
        return false;
    }

    private static void commando(RegisterCommandsEvent event) {
        // Alleen buiten productie.
        if (FMLEnvironment.isProduction()) return;

        // Builds "/guhs einde2 vesting bouw" and "/guhs einde2 vesting stuk <naam>". The
        // permission check sits on the "vesting" node, so it covers both subcommands.
        event.getDispatcher().register(
                Commands.literal("guhs")
                        .then(Commands.literal("einde2")
                                .then(Commands.literal("vesting")
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .then(Commands.literal("bouw")
                                                .executes(ctx -> bouw(ctx.getSource())))
                                        .then(Commands.literal("stuk")
                                                .then(Commands.argument("naam", StringArgumentType.word())
                                                        .executes(ctx -> stuk(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "naam")))))))
        );
    }

    private static int bouw(CommandSourceStack bron) {
        ServerLevel level = bron.getLevel();
        // Rounds the source position down per axis, for example (10.7, 64.0, -3.2) becomes (10,
        // 64, -4).
        BlockPos pos = BlockPos.containing(bron.getPosition());

        // Looks up the pool guhs:einde2_vesting/start; getOrThrow throws if that pool is not in
        // the registry.
        Holder<StructureTemplatePool> start = level.registryAccess()
                .lookupOrThrow(Registries.TEMPLATE_POOL)
                .getOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL,
                        Guhs.id(STUKKEN + "start")));

        // Starts from the jigsaw named guhs:mika_vesting_midden and allows at most DIEPTE (7)
        // levels of attached pieces. The false means the jigsaw blocks are not kept in the placed
        // structure.
        boolean gelukt = JigsawPlacement.generateJigsaw(level, start, Guhs.id("mika_vesting_midden"),
                DIEPTE, pos, false);
        bron.sendSuccess(() -> Component.literal(gelukt
                ? "Een Mika-vesting op " + pos.toShortString()
                : "Dat lukte niet"), false);
        // The command result is 1 on success and 0 when generation failed.
        return gelukt ? 1 : 0;
    }

    private static int stuk(CommandSourceStack bron, String naam) {
        ServerLevel level = bron.getLevel();
        BlockPos pos = BlockPos.containing(bron.getPosition());

        // Resolves guhs:einde2_vesting/<naam> through the structure manager. A name with no such
        // template gives null and ends in the failure message below.
        StructureTemplate template = level.getStructureManager()
                .get(Guhs.id(STUKKEN + naam)).orElse(null);
        if (template == null) {
            bron.sendFailure(Component.literal("Geen stuk " + STUKKEN + naam));
            return 0;
        }

        // Default place settings apply no rotation or mirror, and pos serves as both the placement
        // corner and the pivot.
        template.placeInWorld(level, pos, pos, new StructurePlaceSettings(),
                level.getRandom(), Block.UPDATE_CLIENTS);
        // The reported size is the template's x, y, z extent, for example "5, 7, 9".
        bron.sendSuccess(() -> Component.literal(naam + " op "
                + pos.toShortString() + " ("
                + template.getSize().toShortString() + ")"), false);
        return 1;
    }

    private E2VestingFeature() {}
}
