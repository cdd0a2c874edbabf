/*
 * Registers eight bouncy cushion blocks, each with a block item showing a lore line, plus the
 * falling star entity and the plain items that give the star its look. The static block fills
 * these deferred registers, and register() then attaches them to the mod bus and hooks tick().
 * Every 10 server ticks, tick() finds players within BIJ_EILAND of the star island in the dream
 * dimension and runs the big star check for each one. While someone is near and the island is
 * built, it sometimes spawns a falling star. The big star's position is read lazily from
 * sterren.json and then cached in sterRel.
 */
package nl.qualero.guhs.feature.sterrenveld;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.world.TikWacht;

/**
 * Sterrenveld: stuiterkussens in acht kleuren en droomsterretjes die boven het sterreneiland
 * vallen zolang er een speler in de buurt is. Wie de grote ster bereikt, krijgt eenmalig
 * droomzand en een titel.
 */
public final class SterrenveldFeature {
    /**
     * Blocks, items and entity types all go under the "guhs" namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * This order sets the order of STUITERKUSSENS and of the creative tab entries.
     */
    public static final List<String> KLEUREN = List.of(
            "boter", "vanille", "roze", "hemelsblauw",
            "lavendel", "perzik", "aqua", "wolkje");

    /**
     * Filled by the static block below, one entry per colour.
     */
    public static final List<DeferredBlock<Stuiterkussen>> STUITERKUSSENS = new ArrayList<>();
    static {
        for (String k : KLEUREN) {
            // For example "roze" gives the id stuiterkussen_roze, used for both the block and its
            // item.
            String id = "stuiterkussen_" + k;
            // Every colour shares the pink map colour, strength 0.8 and wool sounds; only the id
            // differs.
            DeferredBlock<Stuiterkussen> b = BLOCKS.registerBlock(id, Stuiterkussen::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PINK)
                            .strength(0.8F)
                            .sound(SoundType.WOOL));
            // blok-item met een lore-regel in de tooltip
            ITEMS.registerItem(id, p -> new BlockItem(b.get(), p) {
                // The lore key is built from the id, for example
                // block.guhs.stuiterkussen_roze.lore, shown in grey; b.get() runs inside the item
                // factory, so the block is resolved only when the item is built.
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                        net.minecraft.world.item.component.TooltipDisplay display,
                        java.util.function.Consumer<Component> tooltip, TooltipFlag flag) {
                    tooltip.accept(Component.translatable("block.guhs." + id + ".lore")
                            .withStyle(ChatFormatting.GRAY));
                }
            }, () -> new Item.Properties().useBlockDescriptionPrefix());
            // Collected so creative() can list every cushion.
            STUITERKUSSENS.add(b);
        }
    }

    /**
     * Plain items with no behaviour here; the tests show a golden star displays LOOK_GOUD, so
     * these act as the star's displayed item per state.
     */
    public static final DeferredItem<Item> LOOK_VALT = ITEMS.registerSimpleItem("droomsterretje");
    public static final DeferredItem<Item> LOOK_GLOED = ITEMS.registerSimpleItem("droomsterretje_gloed");
    public static final DeferredItem<Item> LOOK_VAAG = ITEMS.registerSimpleItem("droomsterretje_vaag");
    /** uiterlijk van de gouden vallende ster: 10 droomzand bij het vangen, en hij telt mee in de reeks */
    public static final DeferredItem<Item> LOOK_GOUD = ITEMS.registerSimpleItem("droomsterretje_goud");
    public static final DeferredItem<Item> LOOK_GOUD_VAAG = ITEMS.registerSimpleItem("droomsterretje_goud_vaag");

    /**
     * A 0.7 by 0.7 entity, tracked by clients within 8 chunks, with updates sent every 2 ticks,
     * under guhs:droomsterretje.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VallendeSter>> VALLENDE_STER =
            ENTITY_TYPES.register("droomsterretje", () -> EntityType.Builder
                    .<VallendeSter>of(VallendeSter::new, MobCategory.MISC)
                    .sized(0.7F, 0.7F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("droomsterretje"))));

    private SterrenveldFeature() {}

    /** maximaal zoveel sterren tegelijk in de lucht */
    static final int MAX_STERREN = 6;
    /** kans (1 op X) per controle dat er een ster valt */
    static final int VAL_KANS = 6;
    /** straal rond het midden van het eiland waarbinnen sterren vallen */
    static final int STRAAL = 30;
    /** droomzand voor het bereiken van de grote ster */
    public static final int GROTE_STER_ZAND = 9;
    /** afstand tot de grote ster die als bereikt telt */
    static final double STER_BEREIK = 4.5;
    /** afstand tot het eilandmidden waarbinnen een speler meetelt */
    static final double BIJ_EILAND = 90.0;

    /**
     * Player UUID to the game time of their last big star check that passed the distance test; it
     * drives the 200-tick cooldown.
     */
    private static final Map<java.util.UUID, Long> AL_GEMELD = new HashMap<>();

    /** plek van de grote ster ten opzichte van het eiland, uit sterren.json onder "ster" */
    @Nullable
    private static Vec3 sterRel;

    /**
     * Must run during mod construction so the deferred registers see the registry events; tick is
     * handed to TikWacht under a label.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        TikWacht.post("SterrenveldFeature.tick", SterrenveldFeature::tick);
    }

    /**
     * One cushion stack per colour, in KLEUREN order.
     */
    public static void creative(Consumer<ItemStack> output) {
        STUITERKUSSENS.forEach(b -> output.accept(new ItemStack(b.get())));
    }

    /** relatieve positie van de grote ster, eenmalig ingelezen */
    public static synchronized Vec3 sterRel() {
        // synchronized with a null check, so the file is read at most once even if several threads
        // ask.
        if (sterRel == null) {
            // The default is set before reading, so a missing file, a missing "ster" or a failed
            // parse all leave it in place, and it is not retried.
            sterRel = new Vec3(1.5, 41.5, -2.0); // standaard als sterren.json ontbreekt of geen "ster" heeft
            try (java.io.InputStream in = SterrenveldFeature.class
                    .getResourceAsStream("/data/guhs/dromen/eiland/sterren.json")) {
                if (in != null) {
                    com.google.gson.JsonObject o = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    if (o.has("ster")) {
                        com.google.gson.JsonArray a = o.getAsJsonArray("ster");
                        // "ster" must be an array of at least three numbers x, y, z; for example
                        // [1.5, 41.5, -2.0] matches the default, and a shorter array throws and is
                        // logged.
                        sterRel = new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
                    }
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("Sterrenkussenveld: sterren.json unreadable: {}", e.toString());
            }
        }
        return sterRel;
    }

    /** wereldpositie van de grote ster */
    public static Vec3 grooteSter() {
        // Turns the island-relative offset into a world position for the "sterren" island.
        return DroomEilanden.wereld("sterren", sterRel());
    }

    private static void tick(ServerTickEvent.Post event) {
        // Runs on ticks 3, 13, 23 and so on: once every 10 ticks.
        if (event.getServer().getTickCount() % 10 != 3) return;

        ServerLevel level = event.getServer().getLevel(DromenFeature.DIM);
        // No dream dimension or nobody in it means no checks and no spawns.
        if (level == null || level.players().isEmpty()) return;

        BlockPos m = DroomEilanden.midden("sterren");
        Vec3 midden = Vec3.atBottomCenterOf(m);
        boolean iemand = false;
        for (ServerPlayer p : level.players()) {
            // Straight-line distance within 90 blocks; the big star check runs here even when the
            // island is not built.
            if (p.position().distanceTo(midden) < BIJ_EILAND) {
                iemand = true;
                grooteSterCheck(p);
            }
        }
        // Stars fall only if someone is near and gebouwd does not report a negative value.
        if (!iemand || DroomEilanden.gebouwd(level, "sterren") < 0) return;
        // Box 140 wide, 160 tall and 140 deep around the island's bottom centre, used to count
        // stars already present.
        AABB eiland = new AABB(midden, midden).inflate(70, 80, 70);

        // Chance 1 in 6 per check and fewer than 6 stars in the box, so on average about one star
        // every 60 ticks while under the cap.
        if (level.getRandom().nextInt(VAL_KANS) == 0
                && level.getEntities(VALLENDE_STER.get(), eiland, e -> true).size() < MAX_STERREN) {
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            // The square root spreads spawn points evenly over the disc area instead of bunching
            // them at the centre; r runs from 0 to 30.
            double r = Math.sqrt(level.getRandom().nextDouble()) * STRAAL;
            // Spawn height is 26 to 35 blocks above the island's bottom centre.
            VallendeSter.nieuw(level, midden.add(Math.cos(a) * r,
                    26 + level.getRandom().nextInt(10), Math.sin(a) * r));
        }
    }

    /** geeft het sterstukje (en droomzand) als de speler bij de grote ster is; anders een herinnering */
    static void grooteSterCheck(ServerPlayer p) {
        Vec3 ster = grooteSter();
        // Measured from one block above the feet; within 4.5 blocks counts as reaching the star.
        if (p.position().add(0, 1, 0).distanceTo(ster) > STER_BEREIK) return;
        long nu = p.level().getGameTime();
        Long eerder = AL_GEMELD.get(p.getUUID());
        // With a pass at game time 1000, the next can come at 1200 at the earliest; a player
        // standing there repeats the check every 200 ticks.
        if (eerder != null && nu - eerder < 200) return; // niet vaker dan eens per 200 ticks
        AL_GEMELD.put(p.getUUID(), nu);

        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.END_ROD, ster.x, ster.y, ster.z, 40, 2.5, 2.5, 1.0, 0.1);
        // When DroomVoortgang.geef returns true the player gets sounds, 9 droomzand, a title and a
        // chat line; otherwise only a chime and a reminder.
        if (DroomVoortgang.geef(p, DroomVoortgang.Stukje.STER)) {
            level.playSound(null, ster.x, ster.y, ster.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.2F);
            level.playSound(null, ster.x, ster.y, ster.z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.4F);
            ItemStack zand = new ItemStack(DroomblokkenFeature.DROOMZAND.get(), GROTE_STER_ZAND);
            // If the inventory cannot take the whole stack, what is left is dropped at the player.
            if (!p.getInventory().add(zand)) p.drop(zand, false);
            title(p, Component.translatable("gui.guhs.sterren.grote_ster.titel").withStyle(ChatFormatting.GOLD),
                    Component.translatable("gui.guhs.sterren.grote_ster.sub"));
            p.sendSystemMessage(Component.translatable("gui.guhs.sterren.grote_ster.chat").withStyle(ChatFormatting.YELLOW));
        } else {
            level.playSound(null, ster.x, ster.y, ster.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.6F);
            p.sendOverlayMessage(Component.translatable("gui.guhs.sterren.grote_ster.al").withStyle(ChatFormatting.YELLOW));
        }
    }

    /** titel en ondertitel op het scherm; nep-spelers en spelers zonder verbinding worden overgeslagen */
    private static void title(ServerPlayer p, Component titel, Component sub) {
        // Fake players and players without a connection get no title packets.
        if (p instanceof net.neoforged.neoforge.common.util.FakePlayer || p.connection == null) return;
        // Title timing in ticks: 10 to fade in, 70 to stay, 20 to fade out.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 70, 20));
        // The subtitle is sent before the title, because the title packet is what makes both show.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(sub));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(titel));
    }
}
