/*
 * Sets up the safari bus station: register() wires up scenes, known stations, a Superkompas entry,
 * protection and the occupants, then adds three listeners, so nothing here reacts to events until
 * it has run. The occupants are a chauffeur, a seller, one animal per DIEREN entry and one visitor
 * per BEZOEKERS position. Each visitor stores its spawn block under THUIS, and opTick reads that
 * back to pull strays home. Boarding always ends in Busrit.instappen, reached by right-clicking a
 * bus block of a station that Busstation.oord finds, or by choosing option 1 with the chauffeur.
 * The command places a station or reports the nearest one.
 */
package nl.qualero.guhs.feature.safari.bus;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.item.SuperkompasItem;

/**
 * Het safari-busstation: chauffeur, verkoper, dieren en bezoekers, instappen in de bus en het
 * commando {@code /guhs safari busstation}.
 */
public final class BusstationFeature {

    /** De persistent-data-sleutel met het thuis van een safari-bezoeker. */
    static final String THUIS = "guhs_safari_bus_thuis";

    /** Hoe ver (in blokken) een bezoeker van zijn thuis mag afdwalen. */
    static final int BEZOEKER_STRAAL = 10;

    /**
     * Only static members are used, so instances are blocked.
     */
    private BusstationFeature() {}

    /** Registreert de scènes, de bekende stations, de bezetting, de chauffeursrol en de event-listeners. */
    public static void register() {
        BusScenes.registreer();
        var events = NeoForge.EVENT_BUS;
        BekendeStations.registreer();
        // op de kaart vindbaar via het Superkompas.
        SuperkompasItem.voegToe("knus", "safari_busstation");
        // bescherming van het station.
        Bescherming.registreer("safari_busstation", 2);
        // de chauffeur en de verkoper, elk op hun vaste plek.
        Bezetting.npc("safari_bus_chauffeur",  "safari_busstation", null, Busstation.CHAUFFEUR, GuhNpcEntity.Kind.SAFARI_CHAUFFEUR, null, 90f);
        Bezetting.npc("safari_bus_verkoper",   "safari_busstation", null, Busstation.VERKOPER,  GuhNpcEntity.Kind.SAFARI_VERKOPER,  null, 0f);
        // de safari-dieren, elk in zijn eigen pen.
        for (int i = 0; i < Busstation.DIEREN.size(); i++) {
            Busstation.Dier d = Busstation.DIEREN.get(i);
            // The index i makes each animal's occupant name unique, and every pen spot is taken at
            // height 7 with the x and z from its Dier entry.
            Bezetting.wezen("safari_bus_dier_" + i, "safari_busstation", null, new BlockPos(d.x(), 7, d.z()),
                    (lvl, plek, draai) -> {
                        // If the entity type cannot create an animal, the lambda returns null and
                        // no animal is made.
                        SafariDier dier = SafariFeature.DIER.get().create(lvl, EntitySpawnReason.STRUCTURE);
                        if (dier == null) return null;
                        dier.zet(d.soort(), d.variant(), BlockPos.containing(plek), 3, -1, -1, 0);
                        // The yaw is a random value in [0, 360), so animals do not all face the
                        // same way.
                        dier.snapTo(plek.x, plek.y, plek.z, lvl.getRandom().nextFloat() * 360f, 0f);
                        return dier;
                    }, 8);
        }
        // de safari-bezoekers, verspreid over het plein.
        int b = 0;
        for (BlockPos pos : Busstation.BEZOEKERS) {
            // The post-increment numbers the visitors 0, 1, 2 … in the order of BEZOEKERS.
            Bezetting.wezen("safari_bus_bezoeker_" + b++, "safari_busstation", null, pos, BusstationFeature::bezoeker, 14);
        }

        // Links the chauffeur NPC kind to the CHAUFFEUR role below, whose talk and antwoord handle
        // the dialogue.
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_CHAUFFEUR, CHAUFFEUR);

        events.addListener(BusstationFeature::opKlik);     // rechtsklik op de bus: instappen
        events.addListener(BusstationFeature::opTick);     // bezoekers bij hun thuis houden
        events.addListener(BusstationFeature::commando);   // /guhs safari busstation …
    }

    /** Een busstation-bezoeker in safari-tenue, met zijn plek als thuis. */
    static nl.qualero.guhs.entity.GuhEntity bezoeker(net.minecraft.server.level.ServerLevel lvl,
                                                    net.minecraft.world.phys.Vec3 plek,
                                                    net.minecraft.world.level.block.Rotation draai) {
        // A null result from create is passed on as null, the same way the animal lambda handles
        // it.
        nl.qualero.guhs.entity.GuhEntity guh = nl.qualero.guhs.registry.ModEntities.GUH.get().create(lvl, EntitySpawnReason.STRUCTURE);
        if (guh == null) return null;
        guh.setVariant(nl.qualero.guhs.entity.GuhVariant.roll(lvl.getRandom()));
        // het safari-tenue: het hoedje en het eerste vestje dat bestaat.
        guh.wear(nl.qualero.guhs.entity.GuhClothes.SAFARI_HOEDJE);
        // The names are tried in order, and the first one that exists as a GuhClothes constant is
        // worn before the loop breaks. If none exists, valueOf throws each time and the visitor
        // wears only the hat.
        for (String stuk : new String[]{"KAKI_VESTJE", "SAFARI_VESTJE", "VISVEST"}) {
            try { guh.wear(nl.qualero.guhs.entity.GuhClothes.valueOf(stuk)); break; } catch (IllegalArgumentException ignored) {}
        }
        guh.addTag("guhs_safari_bezoeker");
        // Keeps the visitor from despawning, so its stored home stays meaningful.
        guh.setPersistenceRequired();
        // thuis = de plek waar hij verschijnt.
        guh.getPersistentData().putLong(THUIS, net.minecraft.core.BlockPos.containing(plek).asLong());
        guh.snapTo(plek.x, plek.y, plek.z, lvl.getRandom().nextFloat() * 360f, 0f);
        return guh;
    }

    /** Een guh met een thuis die te ver is afgedwaald, gaat terug naar huis. */
    private static void opTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        // The check runs only once per 100 ticks per guh, and adding the entity id staggers the
        // guhs, so an id of 37 checks at tickCount 63, 163 and so on. It applies to any GuhEntity
        // that carries THUIS, not only visitors.
        if (!(event.getEntity() instanceof nl.qualero.guhs.entity.GuhEntity guh)
                || (guh.tickCount + guh.getId()) % 100 != 0 || guh.level().isClientSide()) return;
        // Long.MIN_VALUE marks a missing THUIS key, so guhs without a home are skipped.
        long thuis = guh.getPersistentData().getLongOr(THUIS, Long.MIN_VALUE);
        if (thuis == Long.MIN_VALUE) return;
        BlockPos t = BlockPos.of(thuis);
        // 100 is the squared distance, so a guh more than 10 blocks from home is moved back.
        if (guh.blockPosition().distSqr(t) > 100) {
            // Navigation stops first, so the guh does not keep walking toward its old path target
            // after the teleport.
            guh.getNavigation().stop();
            // The +0.5 on x and z puts the guh in the middle of its home block.
            guh.teleportTo(t.getX() + 0.5, t.getY(), t.getZ() + 0.5);
        }
    }

    // ---- instappen: rechtsklik op de bus ----

    private static void opKlik(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires once per hand, so only the main hand is handled, which prevents
        // boarding twice from one click.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(p.level() instanceof ServerLevel lvl)) return;
        Busstation.Oord oord = Busstation.oord(lvl, event.getPos());
        // Clicks outside a station, or on a station block that is not part of the bus, are left to
        // normal handling.
        if (oord == null || !oord.isBus(event.getPos())) return;
        // Cancelling with SUCCESS stops the block's normal use for that click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        Busrit.instappen(p, oord);
    }

    // ---- de chauffeur ----

    static final NpcRole CHAUFFEUR = new NpcRole() {
        @Override public void talk(GuhNpcEntity npc, ServerPlayer p) {
            // The option numbers 1 and 2 given here are the values that antwoord receives.
            Praat.open(p, npc, null, "gui.guhs.safari.bus.chauffeur.hallo", new Object[0],
                    new Praat.Optie(1, "gui.guhs.safari.bus.chauffeur.instappen"),
                    new Praat.Optie(2, "gui.guhs.safari.bus.chauffeur.straks"));
        }
        @Override public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            // The station is looked up from the chauffeur's own position, and if none is found
            // nothing happens. Option numbers other than 1 and 2 are ignored.
            if (optie == 1 && p.level() instanceof ServerLevel lvl) {
                Busstation.Oord oord = Busstation.oord(lvl, npc.blockPosition());
                if (oord != null) Busrit.instappen(p, oord);
            } else if (optie == 2) {
                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "gui.guhs.safari.bus.chauffeur.straks.antwoord").withStyle(net.minecraft.ChatFormatting.YELLOW));
            }
        }
    };

    // ---- /guhs safari busstation ----

    private static void commando(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
            .then(Commands.literal("safari")
                // plaats: zet hier een busstation neer; waar: hoe ver is het dichtstbijzijnde?
                .then(Commands.literal("busstation")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("plaats").executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        // BlockPos.containing floors the caller's exact position to the block it
                        // is in.
                        BlockPos pos = BlockPos.containing(src.getPosition());
                        if (!Busstation.plaats(src.getLevel(), pos)) {
                            src.sendFailure(Component.translatable("commands.guhs.safari.busstation.nee"));
                            // Returning 0 marks the command as failed, and returning 1 marks it as
                            // successful.
                            return 0;
                        }
                        // The true argument also broadcasts the placement to other operators,
                        // whereas the waar reply at 169 goes only to the caller.
                        src.sendSuccess(() -> Component.translatable("commands.guhs.safari.busstation.ok",
                                pos.toShortString()), true);
                        return 1;
                    }))
                    .then(Commands.literal("waar").executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        BlockPos pos = BlockPos.containing(src.getPosition());
                        BlockPos waar = Busstation.dichtstbij(src.getLevel(), pos);
                        if (waar == null) {
                            src.sendFailure(Component.translatable("commands.guhs.safari.busstation.geen", 1600));
                            return 0;
                        }
                        // Using the station's own Y for the caller makes the distance horizontal
                        // only, so a caller at 0,64,0 and a station at 30,70,40 gives sqrt(900 +
                        // 1600) = 50.
                        int afstand = (int) Math.round(Math.sqrt(waar.distSqr(
                                new BlockPos(pos.getX(), waar.getY(), pos.getZ()))));
                        src.sendSuccess(() -> Component.translatable("commands.guhs.safari.busstation.waar",
                                waar.toShortString(), afstand), false);
                        return 1;
                    })))));
    }
}
