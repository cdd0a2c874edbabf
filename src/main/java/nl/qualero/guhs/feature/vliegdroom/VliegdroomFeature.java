/*
 * Registers a rideable Rookguh entity type and a one-per-stack diploma item, hooks a periodic
 * server tick, and adds the gamemaster command /guhs vlieg. Each tick that passes the 40-tick
 * filter looks at the dream dimension while players are in it. If the plein island is built, it
 * first lays the small wool platform under the plein spot. It then makes sure each fixed Rookguh
 * spot has exactly one living Rookguh, clearing newer spares. The reset and info commands read and
 * clear the per-player saved keys guhs_vlieg_beste, guhs_vlieg_diploma and guhs_vlieg_dag.
 */
package nl.qualero.guhs.feature.vliegdroom;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.spiesburcht.RookguhEntity;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.TikWacht;

/**
 * De Vliegdroom: een parcours met ringen hoog boven het plein, met Rookguhs om op te vliegen en
 * een diploma als beloning.
 */
public final class VliegdroomFeature {

    /**
     * Deferred registers under the "guhs" namespace; they hold nothing until register() attaches
     * them to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /**
     * Mount type 1.6 wide and 1.8 tall, immune to fire; its attributes are supplied in register()
     * from RookguhEntity.createAttributes().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroomRookguhEntity>> ROOKGUH =
            ENTITY_TYPES.register("droom_rookguh", () -> EntityType.Builder
            .of(DroomRookguhEntity::new, MobCategory.MISC)
            .sized(1.6F, 1.8F)
            .eyeHeight(1.3F)
            .fireImmune()
            .clientTrackingRange(10)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("droom_rookguh"))));

    /** Het diploma voor de eerste voltooide ronde. */
    public static final DeferredItem<Item> DIPLOMA = ITEMS.registerItem(
            "vlieg_diploma",
            p -> new Item(p) {
                // Adds a single grey translated lore line under the item name in the tooltip.
                @Override
                public void appendHoverText(ItemStack st, TooltipContext ctx, TooltipDisplay dsp,
                        Consumer<Component> t, TooltipFlag f) {
                    t.accept(Component.translatable("item.guhs.vlieg_diploma.lore")
                            .withStyle(ChatFormatting.GRAY));
                }
            },
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /** Om de hoeveel ticks de vaste plekken worden nagelopen (twee seconden). */
    static final int ELKE = 40;

    private VliegdroomFeature() {}

    /**
     * Expects the mod event bus: both deferred registers and the attribute listener go there,
     * while the command listener goes on the NeoForge game bus.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(ROOKGUH.get(), RookguhEntity.createAttributes().build()));
        // Hands tick to TikWacht under this label instead of listening for ServerTickEvent
        // directly.
        TikWacht.post("VliegdroomFeature.tick", VliegdroomFeature::tick);
        NeoForge.EVENT_BUS.addListener(VliegdroomFeature::commands);
    }

    /** Voegt het diploma toe aan de creatieve tab. */
    public static void creative(java.util.function.Consumer<ItemStack> uit) {
        uit.accept(new ItemStack(DIPLOMA.get()));
    }

    private static void tick(ServerTickEvent.Post event) {
        // Runs only on ticks whose count leaves 21 after division by 40, for example 21, 61 and
        // 101, so the checks happen once every two seconds.
        if (event.getServer().getTickCount() % ELKE != 21) {
            return;
        }
        // Returns early when the dream dimension is absent or has no players, so no blocks or
        // entities are placed for an empty dimension.
        ServerLevel wereld = event.getServer().getLevel(DromenFeature.DIM);
        if (wereld == null || wereld.players().isEmpty()) {
            return;
        }
        // Het steigertje eerst, zodat de Rookguh op de steiger niet boven lucht hangt.
        if (DroomEilanden.gebouwd(wereld, "plein") >= 1) {
            zorgSteigertje(wereld);
        }
        zorgRookguhs(wereld);
    }

    /** Het middenblok van het steigertje, net onder de steigerplek op het plein. */
    public static BlockPos steigertje() {
        // VliegPlekken.plein turns the stored steiger spot into a world position; containing
        // floors it to a block, and below() takes the block under it.
        return BlockPos.containing(VliegPlekken.plein(VliegPlekken.get().pleinSteiger())).below();
    }

    /**
     * Legt een 3x3 roze wolkenplateau met twee lantaarns onder de steigerplek, als dat er nog
     * niet ligt. Geeft false als het midden niet geladen is.
     */
    public static boolean zorgSteigertje(ServerLevel wereld) {
        BlockPos midden = steigertje();
        // Nothing is built in an unloaded chunk; the false result lets a later tick try again.
        if (!wereld.isLoaded(midden)) {
            return false;
        }
        // Ligt het middenblok er al, dan is het steigertje af.
        var wol = blok("guhs:wolkenblok_roze", Blocks.PINK_WOOL);
        // Only the middle block is checked, so a plateau whose edge blocks are missing still
        // counts as finished.
        if (wereld.getBlockState(midden).is(wol.getBlock())) {
            return true;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // UPDATE_CLIENTS sends the change to clients without triggering neighbour block
                // updates.
                wereld.setBlock(midden.offset(dx, 0, dz), wol, Block.UPDATE_CLIENTS);
                // Niet-vaste blokken boven het plateau worden weggehaald.
                if (!wereld.getBlockState(midden.offset(dx, 1, dz)).isAir()
                        && !wereld.getBlockState(midden.offset(dx, 1, dz)).isSolid()) {
                    wereld.setBlock(midden.offset(dx, 1, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Twee lantaarns, alleen waar het leeg is.
        var licht = blok("guhs:sterrenlantaarn", Blocks.LANTERN);
        // The two lanterns stand on the back corners of the plateau, both at dz -1.
        for (BlockPos l : new BlockPos[]{midden.offset(-1, 1, -1), midden.offset(1, 1, -1)}) {
            if (wereld.getBlockState(l).isAir()) {
                wereld.setBlock(l, licht, Block.UPDATE_CLIENTS);
            }
        }
        return true;
    }

    /**
     * Looks up a "guhs:" block by id and uses the vanilla fallback when that id is not registered.
     */
    private static net.minecraft.world.level.block.state.BlockState blok(String id, Block anders) {
        // Het blok uit het register, of het reserveblok als het ontbreekt.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .orElse(anders).defaultBlockState();
    }

    /** Een plek waar een Rookguh hoort, met zijn rol en kijkrichting. */
    public record Plek(DroomRookguhEntity.Rol rol, Vec3 plek, float yaw) {}

    /** Alle vaste Rookguh-plekken: de steiger op het plein, de terugvliegplek en de stal. */
    public static List<Plek> plekken() {
        // Builds the spots in this order: one STEIGER, one TERUG, then one RIJ per stal entry,
        // giving 2 + stal().size() spots. The steiger spot is raised 0.6 above the plein point,
        // and only TERUG faces yaw 0.
        VliegPlekken.Plekken p = VliegPlekken.get();
        List<Plek> uit = new ArrayList<>();
        uit.add(new Plek(DroomRookguhEntity.Rol.STEIGER,
                VliegPlekken.plein(p.pleinSteiger()).add(0, 0.6, 0), 180));
        uit.add(new Plek(DroomRookguhEntity.Rol.TERUG, VliegPlekken.vlieg(p.terug()), 0));
        for (net.minecraft.world.phys.Vec3 s : p.stal()) {
            uit.add(new Plek(DroomRookguhEntity.Rol.RIJ, VliegPlekken.vlieg(s), 180));
        }
        return uit;
    }

    /** Zet de ontbrekende Rookguhs neer. Geeft het aantal nieuwe. */
    public static int zorgRookguhs(ServerLevel wereld) {
        // A STEIGER spot needs the plein island and every other role needs the vlieg island. A
        // spot is also skipped unless its block and its chunk's entities are loaded, so an
        // unloaded Rookguh is not mistaken for a missing one.
        int nieuw = 0;
        boolean vlieg = DroomEilanden.gebouwd(wereld, "vlieg") >= 1;
        boolean plein = DroomEilanden.gebouwd(wereld, "plein") >= 1;
        for (Plek pl : plekken()) {
            boolean opPlein = pl.rol() == DroomRookguhEntity.Rol.STEIGER;
            BlockPos thuis = BlockPos.containing(pl.plek());
            // Alleen op gebouwde eilanden en waar blokken en entiteiten geladen zijn.
            if ((opPlein && !plein) || (!opPlein && !vlieg)
                    || !wereld.isLoaded(thuis)
                    || !wereld.areEntitiesLoaded(ChunkPos.pack(thuis))) {
                continue;
            }
            // Searches 200 blocks in every direction for living Rookguhs with the same role whose
            // home lies within 0.5 blocks of the spot (squared 0.25). A home 0.4 away gives 0.16
            // and matches; one 0.6 away gives 0.36 and does not.
            var er = wereld.getEntitiesOfClass(DroomRookguhEntity.class,
                    new AABB(thuis).inflate(200),
                    g -> g.isAlive() && g.rol() == pl.rol()
                            && g.thuis().distanceToSqr(pl.plek()) < 0.25);
            if (!er.isEmpty()) {
                ruimDubbelOp(er);
                continue;
            }
            // Counts a Rookguh only when maak returns one and the level accepts it.
            var g = DroomRookguhEntity.maak(wereld, pl.rol(), pl.plek(), pl.yaw());
            if (g != null && wereld.addFreshEntity(g)) {
                nieuw++;
            }
        }
        return nieuw;
    }

    /** Houdt de oudste Rookguh op een plek over en ruimt nieuwere zonder passagier weg. Geeft het
     *  aantal weggehaalde. */
    static int ruimDubbelOp(List<DroomRookguhEntity> er) {
        // Sorts the given list in place, so it must be mutable. The order is tickCount from high
        // to low, so the longest-lived Rookguh comes first and is kept. Any other Rookguh is
        // discarded only if nobody is riding it. With tickCounts 500, 20 and 3, all unridden, the
        // first is kept and 2 is returned.
        if (er.size() < 2) {
            return 0;
        }
        er.sort(Comparator.comparingInt((DroomRookguhEntity g) -> g.tickCount).reversed());
        int weg = 0;
        for (int i = 1; i < er.size(); i++) {
            if (er.get(i).getPassengers().isEmpty()) {
                er.get(i).discard();
                weg++;
            }
        }
        return weg;
    }

    // ---- /guhs vlieg ----

    private static void commands(RegisterCommandsEvent event) {
        // The requires on "vlieg" applies to ga, reset and info alike.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("vlieg")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("ga").executes(c -> ga(c.getSource())))
                        .then(Commands.literal("reset").executes(c -> reset(c.getSource())))
                        .then(Commands.literal("info").executes(c -> info(c.getSource())))));
    }

    private static int ga(CommandSourceStack bron) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the command comes from a non-player source such as
        // the console.
        ServerPlayer p = bron.getPlayerOrException();
        // Returns 1 after floating within the dream; from outside it returns 1 or 0 depending on
        // whether naarDroom succeeds.
        if (DroomReis.inDroom(p)) {
            // Al in de droom: zweef naar de Vliegdroom.
            DroomReis.zweef(p, "vlieg");
            return 1;
        }
        return DroomReis.naarDroom(p, "vlieg") ? 1 : 0;
    }

    private static int reset(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer p = bron.getPlayerOrException();
        // Clears the record, the diploma flag and the daily-reward key, then stops any round in
        // progress for this player.
        GuhQuests.saved(p).remove("guhs_vlieg_beste");
        GuhQuests.saved(p).remove("guhs_vlieg_diploma");
        GuhQuests.saved(p).remove("guhs_vlieg_dag");
        VliegParcours.stop(p.getUUID());
        bron.sendSuccess(() -> Component.literal("Vliegdroom: record, diploma en dag-beloning gewist."), false);
        return 1;
    }

    private static int info(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer p = bron.getPlayerOrException();
        // -1 marks "no record yet" and is shown as "-"; any other value is formatted with
        // VliegParcours.tekstTijd.
        int beste = GuhQuests.saved(p).getIntOr("guhs_vlieg_beste", -1);
        bron.sendSuccess(() -> Component.literal("Vliegdroom: record " + (beste < 0 ? "-" : VliegParcours.tekstTijd(beste))
                + ", diploma " + GuhQuests.saved(p).getBooleanOr("guhs_vlieg_diploma", false)
                + ", ringen " + VliegPlekken.get().ringen().size()
                + ", volgende ring " + VliegParcours.volgende(p.getUUID())), false);
        return 1;
    }
}
