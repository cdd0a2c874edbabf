/*
 * Registers the Piep paradise's unbreakable cheese-mill block and its sound events, and wires the
 * area into the sound-region lookup, the server tick scheduler, logout cleanup and command
 * registration. The static block fills the sound map before `register` attaches both deferred
 * registers to the mod bus. `meld` and `gedaan` keep per-player craft counters in the player's
 * extra data under "pp_ambacht", and `meld` also reports each event to the NPCs. `regenboog` and
 * `daglicht` turn time of day, rain, thunder and afterglow into a rainbow strength, which the
 * client side calls. The commands only send a "piep" payload with a text instruction to the
 * calling player.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.sfeer;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPayloads;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.world.TikWacht;

/**
 * Piep Paradijs: de sfeer (geluiden, regenboog-sterkte) en het kaasambacht met het kaasmolentje.
 */
public final class PiepSfeer {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * Hardness -1 makes the block unbreakable in survival, and the huge blast resistance keeps
     * explosions from removing it. noLootTable means it drops nothing, and PushReaction.BLOCK
     * stops pistons from moving it.
     */
    public static final DeferredBlock<KaasmolentjeBlok> KAASMOLENTJE =
            BLOCKS.registerBlock("pp_kaasmolentje", KaasmolentjeBlok::new,
                    () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(-1.0F, 3_600_000.0F)
                            .noLootTable().noOcclusion().sound(SoundType.WOOD)
                            .pushReaction(PushReaction.BLOCK));

    // De loops en losse tonen.
    public static final List<String> LUSSEN = List.of("waterval", "beek", "molentje", "blubkoor");
    public static final List<String> LOS = List.of("kopjes", "piep", "feetjes", "molen");

    /**
     * Keys are full ids such as "pp.lus.waterval". The LinkedHashMap keeps insertion order, so
     * geluiden() lists loops first and single tones after them, in list order.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> GELUID = new LinkedHashMap<>();

    static {
        // Runs at class initialisation, so every sound is added to SOUNDS before register() hands
        // that register to the bus.
        LUSSEN.forEach(naam -> geluidId("pp.lus." + naam));
        LOS.forEach(naam -> geluidId("pp.los." + naam));
    }

    /// De geluidsstreek van het paradijs.
    public static final GeluidPlan.Streek STREEK = new GeluidPlan.Streek("pp_paradijs", List.of(), "paradijs");

    /// De ambacht-gebeurtenissen die gemeld kunnen worden.
    public static final List<String> EVENTS = List.of("geplukt", "fruit", "gevist", "honing", "kaasgemaakt");

    private PiepSfeer() {}

    private static void geluidId(String id) {
        // The same id serves as the registry name and, through Guhs.id, as the sound's location.
        GELUID.put(id, SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(Guhs.id(id))));
    }

    /**
     * Expects the full key, for example "pp.los.piep", not the bare name; an unknown key makes
     * GELUID.get return null and the call throws. The holder only resolves after the registry has
     * been filled.
     */
    public static SoundEvent geluid(String naam) { return GELUID.get(naam).get(); }

    public static List<String> geluiden() { return List.copyOf(GELUID.keySet()); }

    /**
     * Call once with the mod bus during mod construction; the other hooks go on the game event
     * bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        SOUNDS.register(modBus);

        // De geluidsstreek binnen het Piep-gebied.
        GeluidPlan.PLEK_STREKEN.add((x, y, z) -> PiepGebied.in(x, y, z) ? STREEK : null);
        // Het kaasmolentje draait zijn rondes.
        TikWacht.post("PiepSfeer.kaasmolentje", e -> KaasMaken.tik(e.getServer()));
        // Drops the cheese-making state kept for a player once they log out.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> KaasMaken.vergeet(e.getEntity().getUUID()));

        NeoForge.EVENT_BUS.addListener(PiepSfeer::commandos);
    }

    /// Tel een Piep-gebeurtenis voor een speler en meld die aan de NPC's.
    public static void meld(ServerPlayer speler, String event) {
        // A missing counter reads as 0, so a player's first "gevist" stores 1.
        CompoundTag tag = Spelers.data(speler).extra("pp_ambacht");
        tag.putInt(event, tag.getIntOr(event, 0) + 1);
        // The event string is not checked against EVENTS before it is counted or reported.
        NpcApi.meld(speler, "pp", event);
    }

    /// Hoe vaak een speler iets al gedaan heeft.
    public static int gedaan(ServerPlayer speler, String event) {
        return Spelers.data(speler).extra("pp_ambacht").getIntOr(event, 0);
    }

    // --------------------------------------------------------- regenboog

    /// De naglans na een regenbui in ticks, ongeveer 3 minuten.
    public static final int NAGLANS = 3600;

    /// De sterkte van de regenboog, 0.04..1: sterker bij daglicht en in de naglans, gedempt door
    /// regen en onweer.
    public static float regenboog(long dagtijd, float regen, float onweer, float naglans) {
        // Worked example: at midday (dag 1) with no rain and no afterglow, zon is 0.55; full
        // afterglow adds 0.40 for 0.95; full rain then scales that by 0.4 to 0.38, and full
        // thunder by 0.65 to about 0.25.
        float dag = daglicht(dagtijd);
        float zon = 0.10f + 0.45f * dag;
        zon += 0.40f * naglans * (0.25f + 0.75f * dag);
        zon *= 1.0f - 0.6f * Math.max(0f, Math.min(1f, regen));
        zon *= 1.0f - 0.35f * Math.max(0f, Math.min(1f, onweer));
        // At night with rain and thunder the value falls to 0.026 and is lifted to the 0.04 floor;
        // the result can never go above 1.
        return Math.max(0.04f, Math.min(1f, zon));
    }

    /// De Minecraft-dag als 0..1: vroege dageraad 0.5, hele dag 1, zon onder 0.
    public static float daglicht(long dagtijd) {
        // floorMod keeps negative times in range, so -1000 maps to 23000.
        long t = Math.floorMod(dagtijd, 24000L);
        // Dawn ramps up from 0.5: t 500 gives 0.75. Together with the last ramp it is continuous
        // across midnight, since t 23999 gives about 0.5.
        if (t < 1000) return 0.5f + t / 2000.0f;
        if (t <= 11500) return 1.0f;
        // Dusk falls from 1 to 0 over 2000 ticks: t 12500 gives 0.5.
        if (t <= 13500) return 1.0f - (t - 11500) / 2000.0f;
        // The pre-dawn ramp starts at 0 at t 23000 and reaches 0.5 at 24000, where the first ramp
        // takes over.
        if (t >= 23000) return (t - 23000) / 2000.0f;
        return 0.0f;
    }

    // --------------------------------------------------------- commando's

    private static void commandos(RegisterCommandsEvent event) {
        // Needs permission level 2. Running the bare command behaves like "info".
        LiteralArgumentBuilder<CommandSourceStack> wortel = Commands.literal("piepsfeer")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        wortel.executes(ctx -> stuur(ctx.getSource(), "info"));
        wortel.then(Commands.literal("info").executes(ctx -> stuur(ctx.getSource(), "info")));
        wortel.then(Commands.literal("regenboog")
                .then(Commands.argument("kracht", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(List.of("auto", "uit", "50", "100"), builder))
                        .executes(ctx -> stuur(ctx.getSource(), "regenboog:" + StringArgumentType.getString(ctx, "kracht")))));
        wortel.then(Commands.literal("geluid")
                .then(Commands.argument("naam", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Stream.concat(LUSSEN.stream(), LOS.stream()), builder))
                        .executes(ctx -> stuur(ctx.getSource(), "geluid:" + StringArgumentType.getString(ctx, "naam")))));
        // The tree is passed through VadsrijkCommando.wortel before it is registered with the
        // dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(wortel));
    }

    private static int stuur(CommandSourceStack src, String wat) throws CommandSyntaxException {
        // getPlayerOrException throws for a source that is not a player, such as the server
        // console, so nothing is sent in that case.
        PacketDistributor.sendToPlayer(src.getPlayerOrException(), new GeluidPayloads.Speel("piep", wat));
        return 1;
    }
}
