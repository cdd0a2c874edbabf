/*
 * Enforces the house rules of the kwartier dimension. Event handlers veto block placing, breaking,
 * tool use, clicks, attacks and damage, while tick returns players to the arrival point, sends
 * them through the portal, announces kavels and pushes unauthorised players out of houses. Most
 * handlers look up the kavel under a position via WijkPlan and its house via Kwartier.data, then
 * let Rechten decide: it returns a translation key to refuse, or null to allow. Blocks a player
 * places are recorded in the house's geplaatst set, which limits later breaking and tool use, and
 * each change marks HuizenData dirty. Logging out inside one's own house stores a wall-clock time,
 * which the next login turns into rest XP through RustXp.geef.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class Regels {

    private Regels() {}

    /**
     * Server tick of each player's last arrival or portal use, keyed by UUID. tick subtracts it to
     * hold back the portal right after arrival.
     */
    private static final java.util.Map<UUID, Long> AANGEKOMEN = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Sleutel of the kavel each player stood on during the previous tick, or -1 outside any kavel.
     * Comparing against it makes the kavel message appear once per change rather than every tick.
     */
    private static final java.util.Map<UUID, Integer> LAATSTE_KAVEL = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Must run on arrival. It stamps the current server tick and forgets the last kavel, so the
     * next tick announces the kavel the player lands on, even if it is the same one as before.
     */
    static void aangekomen(ServerPlayer p) {
        AANGEKOMEN.put(p.getUUID(), (long) p.level().getServer().getTickCount());
        LAATSTE_KAVEL.remove(p.getUUID());
    }

    static void vergeet(UUID id) { AANGEKOMEN.remove(id); LAATSTE_KAVEL.remove(id); }

    private static boolean vrijgesteld(Player p) {
        return p.isCreative() || p.isSpectator();
    }

    /**
     * While the player's Spelers flag binnen is true, placing, breaking and block clicks are
     * refused.
     */
    static boolean nogNietGewisseld(Player p) {
        return nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).binnen;
    }

    /**
     * Returns null both when the position lies outside every kavel and when the kavel has no
     * house.
     */
    @Nullable
    static HuizenData.Huis huisOp(MinecraftServer server, BlockPos pos) {
        WijkPlan.Kavel k = WijkPlan.kavelOp(pos);
        return k == null ? null : Kwartier.data(server).huis(k.sleutel());
    }

    /**
     * Checks run in a fixed order: the binnen flag first, then "outside any kavel", then
     * Rechten.plaatsen. Only the first refusal key found is kept.
     */
    static void plaats(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !Kwartier.in(p) || vrijgesteld(p)) return;
        String nee = nogNietGewisseld(p) ? "vadsrijk.huizen.nee.even" : null;
        WijkPlan.Kavel k = WijkPlan.kavelOp(e.getPos());
        HuizenData d = Kwartier.data(p.level().getServer());
        HuizenData.Huis h = k == null ? null : d.huis(k.sleutel());
        if (nee == null) nee = k == null ? "vadsrijk.huizen.nee.buiten_kavel"
                : Rechten.plaatsen(h, k, e.getPos(), p.getUUID(), e.getPlacedBlock());
        // A multi-block placement such as a bed or door is refused if any replaced position lies
        // outside the fence or above Y 82. The loop does not stop at the first failure, but one
        // failure is enough.
        if (nee == null && e instanceof net.neoforged.neoforge.event.level.BlockEvent.EntityMultiPlaceEvent mp) {
            for (net.neoforged.neoforge.common.util.BlockSnapshot s : mp.getReplacedBlockSnapshots()) {
                if (!k.binnenHek(s.getPos()) || s.getPos().getY() > 82) { nee = "vadsrijk.huizen.nee.buiten_kavel"; }
            }
        }
        if (nee != null) {
            e.setCanceled(true);
            // The house type's maxDeco is passed as the message argument. It is 0 when the kavel
            // has no house.
            p.sendOverlayMessage(Component.translatable(nee, h == null ? 0 : h.soort.maxDeco)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // On success, every affected position is recorded, so that each part can later be broken
        // by breek.
        if (e instanceof net.neoforged.neoforge.event.level.BlockEvent.EntityMultiPlaceEvent mp) {
            for (net.neoforged.neoforge.common.util.BlockSnapshot s : mp.getReplacedBlockSnapshots()) {
                h.geplaatst.add(s.getPos().asLong());
            }
        } else {
            h.geplaatst.add(e.getPos().asLong());
        }
        d.setDirty();
    }

    /**
     * Mirrors plaats. After Rechten.breken allows it, the position and any linked half are removed
     * from geplaatst.
     */
    static void breek(BreakBlockEvent e) {
        Player p = e.getPlayer();
        if (!Kwartier.in(p) || vrijgesteld(p)) return;
        if (!(p instanceof ServerPlayer sp)) return;
        HuizenData d = Kwartier.data(sp.level().getServer());
        WijkPlan.Kavel k = WijkPlan.kavelOp(e.getPos());
        HuizenData.Huis h = k == null ? null : d.huis(k.sleutel());
        String nee = nogNietGewisseld(p) ? "vadsrijk.huizen.nee.even"
                : Rechten.breken(h, e.getPos(), p.getUUID());
        if (nee != null) {
            e.setCanceled(true);
            sp.sendOverlayMessage(Component.translatable(nee).withStyle(ChatFormatting.RED));
            return;
        }
        h.geplaatst.remove(e.getPos().asLong());
        BlockState s = e.getState();
        // For two-high blocks the other half goes too: a LOWER half removes the block above, an
        // UPPER half the block below. Otherwise a stale entry would stay in geplaatst.
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            BlockPos ander = s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? e.getPos().above() : e.getPos().below();
            h.geplaatst.remove(ander.asLong());
        }
        // A bed's other half lies one step in its connected direction, so that position is removed
        // as well.
        if (s.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            h.geplaatst.remove(e.getPos().relative(net.minecraft.world.level.block.BedBlock.getConnectedDirection(s)).asLong());
        }
        d.setDirty();
    }

    /**
     * Tool modifications (stripping, tilling and the like) are allowed only on blocks recorded in
     * geplaatst, and only for players who may furnish the house. A non-server player finds no
     * house and is therefore refused.
     */
    static void gereedschap(BlockEvent.BlockToolModificationEvent e) {
        Player p = e.getPlayer();
        if (p == null || !Kwartier.in(p) || vrijgesteld(p)) return;
        HuizenData.Huis h = p instanceof ServerPlayer sp
                ? huisOp(sp.level().getServer(), e.getPos()) : null;
        if (h == null || !h.geplaatst.contains(e.getPos().asLong())
                || !Rechten.magInrichten(h, p.getUUID())) {
            e.setCanceled(true);
        }
    }

    /** Items die in het kwartier niet gebruikt mogen worden. */
    private static boolean verbodenItem(ItemStack s) {
        Item i = s.getItem();
        return i instanceof BucketItem || i instanceof EnderpearlItem
                || i instanceof SpawnEggItem || i instanceof BoatItem
                || i instanceof FireChargeItem || i instanceof FlintAndSteelItem
                || i instanceof ArmorStandItem || i instanceof HangingEntityItem
                || i instanceof MinecartItem || i instanceof EndCrystalItem;
    }

    /**
     * Menu blocks are handled before the creative and spectator exemption, so exempt players can
     * open the sale, post and notice-board menus too.
     */
    static void klikBlok(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !Kwartier.in(p)) return;
        BlockPos pos = e.getPos();
        MinecraftServer server = p.level().getServer();
        HuizenData d = Kwartier.data(server);
        WijkPlan.Kavel k = WijkPlan.kavelOp(pos);
        HuizenData.Huis h = k == null ? null : d.huis(k.sleutel());
        // On a kavel without a house, clicking the kavel-relative position (9, 64, 1) opens the
        // sale menu instead of using the block.
        if (k != null && h == null && k.wereld(9, 64, 1).equals(pos)) {
            e.setCanceled(true);
            Menus.teKoop(p, k);
            return;
        }
        if (k != null && h != null && k.wereld(11, 65, 1).equals(pos)) {
            e.setCanceled(true);
            Menus.post(p, k, h);
            return;
        }
        // Notice boards lie outside kavels. The wijk is derived from the x coordinate.
        if (k == null && WijkBouw.isBord(pos)) {
            e.setCanceled(true);
            Menus.prikbord(p, WijkPlan.wijkVan(pos.getX()));
            return;
        }
        if (vrijgesteld(p)) return;
        // A player with the binnen flag set can do nothing here, including opening doors.
        if (nogNietGewisseld(p)) { e.setCanceled(true); return; }
        BlockState s = p.level().getBlockState(pos);
        boolean deur = s.getBlock() instanceof DoorBlock || s.getBlock() instanceof TrapDoorBlock
                || s.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock;
        if (h != null && deur && !Rechten.magBinnen(h, p.getUUID())) {
            e.setCanceled(true);
            p.sendOverlayMessage(Component.translatable("vadsrijk.huizen.deur.dicht", h.naam)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // setUseItem FALSE only stops the item. The clicked block can still react, so for example
        // chests stay usable.
        if (verbodenItem(e.getItemStack())) e.setUseItem(TriState.FALSE);
        // The check is against the block next to the clicked face, where a placed block would end
        // up. A missing face counts as UP.
        boolean magHier = h != null && Rechten.magInrichten(h, p.getUUID())
                && k.binnenHek(pos.relative(e.getFace() == null ? Direction.UP : e.getFace()));
        if (!magHier) {
            e.setUseItem(TriState.FALSE);
            // Bone meal is cancelled outright, because otherwise the block's own use could still
            // apply it.
            if (e.getItemStack().getItem() instanceof net.minecraft.world.item.BoneMealItem) {
                e.setCanceled(true);
            }
        }
    }

    /**
     * Covers right-clicks that hit no block, where forbidden items would otherwise still work.
     */
    static void klikItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p && Kwartier.in(p) && !vrijgesteld(p)
                && verbodenItem(e.getItemStack())) e.setCanceled(true);
    }

    /**
     * Both interact variants are cancelled for figuranten, for every player including exempt ones.
     */
    static void klikEntiteit(PlayerInteractEvent.EntityInteract e) {
        if (Kwartier.in(e.getEntity()) && e.getTarget().entityTags().contains("guhs_kk_figurant"))
            e.setCanceled(true);
    }

    static void klikEntiteitPrecies(PlayerInteractEvent.EntityInteractSpecific e) {
        if (Kwartier.in(e.getEntity()) && e.getTarget().entityTags().contains("guhs_kk_figurant"))
            e.setCanceled(true);
    }

    /**
     * Non-exempt players cannot attack anything. Creative and spectator players can still hit
     * non-players but never other players.
     */
    static void aanval(net.neoforged.neoforge.event.entity.player.AttackEntityEvent e) {
        if (Kwartier.in(e.getEntity()) && (!vrijgesteld(e.getEntity()) || e.getTarget() instanceof Player))
            e.setCanceled(true);
    }

    /**
     * All incoming damage to players, figuranten and NPCs inside the kwartier is cancelled.
     */
    static void schade(LivingIncomingDamageEvent e) {
        if (Kwartier.in(e.getEntity()) && (e.getEntity() instanceof Player
                || e.getEntity().entityTags().contains("guhs_kk_figurant")
                || e.getEntity().entityTags().contains("guhs_kk_npc")))
            e.setCanceled(true);
    }

    static void binnenkomen(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Figuranten en NPC's die uit de opslag geladen worden, komen de wereld niet in.
        if (e.loadedFromDisk() && e.getLevel().dimension() == Kwartier.DIM
                && (e.getEntity().entityTags().contains("guhs_kk_figurant")
                || e.getEntity().entityTags().contains("guhs_kk_npc")))
            e.setCanceled(true);
    }

    /**
     * nu is compared with the server tick values stored by aangekomen, so both must use the same
     * clock.
     */
    static void tick(ServerPlayer p, long nu) {
        if (!Kwartier.in(p)) return;
        MinecraftServer server = p.level().getServer();
        HuizenData d = Kwartier.data(server);
        // Hongerland: de hongerbalk blijft tijdens een bezoek vol.
        p.getFoodData().setFoodLevel(20);

        int wijk = WijkPlan.wijkVan(p.getX());
        boolean vrij = vrijgesteld(p);
        // buiten de wijk of te diep: terug naar de aankomst
        if (!vrij && (!WijkPlan.binnenWijk(p.getX(), p.getZ()) || p.getY() < 50)) {
            // The wijk index is clamped to 0 … wijken-1. With 3 wijken, a wijk of 5 gives 2 and a
            // wijk of -1 gives 0.
            Vec3 a = WijkPlan.aankomst(Math.max(0, Math.min(wijk, d.wijken - 1)));
            p.teleportTo(p.level(), a.x, a.y, a.z, java.util.Set.of(), 0f, 0f, true);
            p.resetFallDistance();
            p.sendOverlayMessage(Component.translatable("vadsrijk.huizen.rand")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // A player missing from AANGEKOMEN counts from 0, so sinds equals nu and the portal works
        // at once.
        long sinds = nu - AANGEKOMEN.getOrDefault(p.getUUID(), 0L);
        // De poort brengt je terug, maar niet vlak na aankomst.
        if (WijkPlan.inPoort(p.getX(), p.getY(), p.getZ()) && sinds > 60) {
            // The stamp is renewed before the return, so standing in the portal does not trigger
            // it again for the next 60 ticks.
            AANGEKOMEN.put(p.getUUID(), nu);
            Kwartier.terug(p);
            return;
        }
        WijkPlan.Kavel k = WijkPlan.kavelOp(p.getX(), p.getZ());
        HuizenData.Huis h = k == null ? null : d.huis(k.sleutel());
        // Melding bij het betreden van een ander kavel.
        int sl = k == null ? -1 : k.sleutel();
        // put returns the previous value. An absent entry (null) or a different sleutel means a
        // new kavel. Walking onto a street (-1) updates the map but shows no message.
        Integer oud = LAATSTE_KAVEL.put(p.getUUID(), sl);
        if (k != null && (oud == null || oud != sl)) {
            Component t = h == null
                    ? Component.translatable("vadsrijk.huizen.kavel.vrij", k.nr() + 1)
                    : h.eigenaar.equals(p.getUUID())
                    ? Component.translatable("vadsrijk.huizen.kavel.eigen",
                    Component.translatable(h.soort.naamKey()))
                    : Component.translatable("vadsrijk.huizen.kavel.van", h.naam,
                    Component.translatable(h.soort.naamKey()));
            p.sendOverlayMessage(t.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Everything below needs a house on this kavel.
        if (h == null) return;

        // Runs on 10 of every 100 ticks, for example nu 200 through 209, and only for the owner.
        if (h.eigenaar.equals(p.getUUID()) && (nu % 100) < 10) {
            Figuranten.bijwerkenVan(p, h);
        }
        // Wie niet binnen mag, staat weer voor de deur.
        if (!vrij && Ontwerp.inHuis(k, h.soort, p.getX(), p.getY(), p.getZ())
                && !Rechten.magBinnen(h, p.getUUID())) {
            Vec3 v = k.voorDeur();
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(),
                    k.yawNaarBinnen() + 180f, 0f, true);
            p.sendOverlayMessage(Component.translatable("vadsrijk.huizen.deur.dicht", h.naam)
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Closes an open door at kavel position (9, 64, v0) of the house type. Both the lower block
     * and the one above are checked, and each must still be an open DoorBlock.
     */
    static void deurDicht(net.minecraft.server.level.ServerLevel l,
                          WijkPlan.Kavel k, HuizenData.Huis h) {
        BlockPos onder = k.wereld(9, 64, h.soort.v0());
        for (BlockPos p : new BlockPos[]{onder, onder.above()}) {
            BlockState s = l.getBlockState(p);
            if (s.getBlock() instanceof DoorBlock && s.getValue(DoorBlock.OPEN)) {
                l.setBlock(p, s.setValue(DoorBlock.OPEN, false), 10);
            }
        }
        // Any door setting other than OPEN shows six crit particles centred just above the lower
        // door block.
        if (h.deur != HuizenData.Deur.OPEN) {
            l.sendParticles(ParticleTypes.CRIT, onder.getX() + 0.5,
                    onder.getY() + 1, onder.getZ() + 0.5, 6, 0.3, 0.4, 0.3, 0.0);
        }
    }

    static void uitgelogd(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The per-player maps here and in Menus are cleared on every logout, before the kwartier
        // check.
        vergeet(p.getUUID());
        Menus.vergeet(p.getUUID());
        // Wie in het eigen huis uitlogt, krijgt bij terugkomst rust-XP.
        if (!Kwartier.in(p)) return;
        HuizenData d = Kwartier.data(p.level().getServer());
        // Only the player's own house counts. Standing in someone else's house stores nothing.
        Integer sl = d.sleutelVan(p.getUUID());
        if (sl != null) {
            WijkPlan.Kavel k = WijkPlan.kavel(sl);
            HuizenData.Huis h = d.huis(sl);
            if (h != null && Ontwerp.inHuis(k, h.soort, p.getX(), p.getY(), p.getZ())) {
                // Wall-clock milliseconds are stored, rather than ticks, so time spent offline
                // counts toward rest XP.
                d.thuisUit.put(p.getUUID(), System.currentTimeMillis());
                d.setDirty();
            }
        }
    }

    static void ingelogd(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        HuizenData d = Kwartier.data(p.level().getServer());
        // The kavel sleutel is written into the account data on every login, or -1 for a player
        // without a house.
        Figuranten.accountTrofeeen(p);
        Integer eigen = d.sleutelVan(p.getUUID());
        nl.qualero.guhs.feature.vadsrijk.karakter.Karakter.account(p, "huizen")
                .putInt("kavel", eigen == null ? -1 : eigen);
        // remove makes the reward one-time, and login without a stored time ends here.
        Long t = d.thuisUit.remove(p.getUUID());
        if (t == null) return;
        d.setDirty();
        // 3 600 000 ms is one hour, so an absence of 90 minutes gives 1.5 hours.
        double uren = (System.currentTimeMillis() - t) / 3_600_000.0;
        long erbij = RustXp.geef(p, uren);
        // geef returns only what actually fit under the pot cap. A full pot gives 0, and then no
        // message is sent.
        if (erbij > 0) {
            p.sendSystemMessage(Component.translatable("vadsrijk.huizen.rust.erbij",
                    erbij, RustXp.pot(p)).withStyle(ChatFormatting.AQUA));
        }
    }
}
