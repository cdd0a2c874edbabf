package nl.qualero.guhs.feature.dromen;

import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.world.TikWacht;

/**
 * Wat er in de droom wel en niet kan — alleen zolang je in de droom wandelt. In de echte wereld
 * laten we alles met rust.
 *
 *  - Je bouwt in de droom niet — behalve waar {@link #MAG_HIER} het toestaat, of in creative.
 *  - Je valt niet dood: in plaats daarvan word je wakker.
 *  - Je zakt traag, en je springt hoger — alsof je droomt.
 *  - Diep onder het eiland vang je een BUBBEL: je springt terug naar het laatste eiland waar je droomde.
 *  - Op een steiger zweef je naar een ánder eiland.
 */
public final class DroomRegels {
    /**
     * Marks players who got the float effects from this class. weg only clears effects while this
     * flag is set, so effects from elsewhere are left alone outside the dream.
     */
    private static final String TAG = "guhs_droom_zweeft";

    private DroomRegels() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(DroomRegels::onBreak);
        NeoForge.EVENT_BUS.addListener(DroomRegels::onPlace);
        NeoForge.EVENT_BUS.addListener(DroomRegels::onItem);
        NeoForge.EVENT_BUS.addListener(DroomRegels::onDood);
        NeoForge.EVENT_BUS.addListener(DroomRegels::onTick);
        TikWacht.post("DroomRegels.onServerTick", DroomRegels::onServerTick);
        // Buiten de droom krijg je geen van de aura's — ook niet net na wakker worden
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            // Only leaving the dream clears the effects. A change that lands in the dream keeps
            // them.
            if (e.getEntity() instanceof ServerPlayer sp && !DroomReis.inDroom(sp)) weg(sp);
        });
    }

    /** Mag deze speler hier bouwen? Altijd in de echte wereld; in de droom: alleen creative (GM). */
    public static boolean magBouwen(Player p) {
        // instabuild is the creative-mode build ability, so creative players may always build,
        // even in the dream.
        return !DroomReis.inDroom(p) || p.getAbilities().instabuild;
    }

    /** Extra bouwtoestemming op een plek in de droom; standaard nergens. */
    public static BiPredicate<Player, BlockPos> MAG_HIER = (p, pos) -> false;

    /**
     * Op welke speelplek staat deze speler? Null = nergens; dan telt het dichtstbijzijnde eiland en
     * werken de steigers.
     */
    public static Function<ServerPlayer, String> PLEK = p -> null;

    /** Laatste plek is geen bekend eiland: mag deze haak je zelf terugzetten? True = afgehandeld. */
    public static BiPredicate<ServerPlayer, String> TERUG = (p, plek) -> false;

    /** Tot deze hoogte worden dieren onder een eiland teruggezet. */
    public static final int VAL_Y = 66;

    /** Bouwen op deze plek: overal buiten de droom, in creative, of waar {@link #MAG_HIER} het toestaat. */
    public static boolean magBouwen(Player p, BlockPos pos) {
        // MAG_HIER is only asked when magBouwen(p) is false, that is, in the dream and not in
        // creative.
        return magBouwen(p) || MAG_HIER.test(p, pos);
    }

    private static void nee(Player p) {
        if (p instanceof ServerPlayer sp) sp.sendOverlayMessage(Component.translatable(
                "gui.guhs.dromen.regels.niet_bouwen").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static void onBreak(BreakBlockEvent event) {
        if (!magBouwen(event.getPlayer(), event.getPos())) {
            event.setCanceled(true);
            nee(event.getPlayer());
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player p && !magBouwen(p, event.getPos())) {
            event.setCanceled(true);
            nee(p);
        }
    }

    private static void onItem(PlayerInteractEvent.RightClickItem event) {
        // Buckets are judged by the block the player stands in, not by the block they aim at.
        if (event.getItemStack().getItem() instanceof BucketItem
                && !magBouwen(event.getEntity(), event.getEntity().blockPosition())) {
            event.setCanceled(true);
            nee(event.getEntity());
        }
    }

    private static void onDood(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && DroomReis.inDroom(p)) {
            // Cancel the death and refill health and fire before waking, so the player arrives
            // home whole and not burning.
            event.setCanceled(true);
            p.setHealth(p.getMaxHealth());
            p.clearFire();
            DroomReis.wakker(p);
        }
    }

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs every 10 ticks. The 40-tick effects below are renewed 30 ticks before they would
        // run out.
        if (p.tickCount % 10 != 0) return;
        if (!DroomReis.inDroom(p)) {
            if (p.getPersistentData().getBooleanOr(DroomRegels.TAG, false)) weg(p);
            return;
        }
        // Set on every check in the dream, so weg knows these effects came from here.
        p.getPersistentData().putBoolean(TAG, true);
        // Flying players get no new effects; the ones they already have run out within 40 ticks.
        if (!p.getAbilities().flying) {
            // Ambient with no particles or icon. weg removes only ambient effects, so this flag
            // must stay true.
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, true, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 40, 1, true, false, false));
        }
        // Below Y 40 the bubble wins. Because of the else, the last place is only recorded on
        // ground at or above Y 40.
        if (p.getY() < 40.0 && !p.isSpectator()) {
            bubbel(p);
        } else if (p.onGround()) {
            // Onthoud waar je het laatst vaste grond had.
            String hier = PLEK.apply(p);
            // bubbel reads this value, so it always points at the last ground the player stood on.
            DroomReis.data(p).putString("Laatste",
                    hier != null ? hier : DroomEilanden.dichtstbij(p.position()));
            if (hier == null) {
                // Niet op een speelplek: kijk of je op een steiger staat.
                steiger(p);
            }
        }
    }

    static void bubbel(ServerPlayer p) {
        ServerLevel level = p.level();
        // A player with no recorded place goes back to "plein".
        String eiland = DroomReis.data(p).getStringOr("Laatste", "plein");
        // Geen bekend eiland: laat TERUG het eerst proberen, anders terug naar het plein.
        if (!DroomEilanden.IDS.contains(eiland) && TERUG.test(p, eiland)) return;
        if (!DroomEilanden.IDS.contains(eiland)) eiland = "plein";
        level.sendParticles(ParticleTypes.BUBBLE, p.getX(), p.getY() + 1, p.getZ(), 40, 0.6, 0.8, 0.6, 0.1);
        level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1f, 1.4f);
        // Make sure the island exists before the player is placed on it.
        DroomEilanden.zorg(level, eiland);
        DroomReis.zetOp(p, level, eiland, DroomEilanden.opzet(eiland).aankomst());
        p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.regels.bubbel").withStyle(ChatFormatting.AQUA));
    }

    /** Sta je bij een steiger, dan zweef je naar het eiland waar die heen leidt. */
    static void steiger(ServerPlayer p) {
        // zetOp stamps the arrival time. If there is no stamp, the time since arrival is the full
        // game time and this check passes.
        if (DroomReis.sindsAankomst(p) < 60) return; // frisse aankomst? even je draai vinden
        String hier = DroomEilanden.dichtstbij(p.position());
        DroomEilanden.Opzet o = DroomEilanden.opzet(hier);
        // De hoofdsteiger leidt naar het plein, de andere steigers naar hun eigen eiland
        if (o.steiger() != null && dichtbij(p, hier, o.steiger())) { DroomReis.zweef(p, "plein"); return; }
        for (Map.Entry<String, Vec3> e : o.steigers().entrySet()) {
            if (dichtbij(p, hier, e.getValue())) { DroomReis.zweef(p, e.getKey()); return; }
        }
    }

    private static boolean dichtbij(ServerPlayer p, String eiland, Vec3 rel) {
        Vec3 w = DroomEilanden.wereld(eiland, rel);
        double dx = p.getX() - w.x;
        double dz = p.getZ() - w.z;
        // Horizontal radius 1.3 blocks, compared squared (1.69). For example, dx 1 and dz 0.8 give
        // 1.64, which is near. The height must also be within 2 blocks.
        return dx * dx + dz * dz < 1.3 * 1.3 && Math.abs(p.getY() - w.y) < 2;
    }

    /** Buiten de droom: ruim de zweef-effecten op. */
    static void weg(ServerPlayer p) {
        if (p.getPersistentData().getBooleanOr(TAG, false)) {
            p.getPersistentData().remove(TAG);
            var v = p.getEffect(MobEffects.SLOW_FALLING);
            var s = p.getEffect(MobEffects.JUMP_BOOST);
            // A non-ambient effect, such as one from a potion, stays even when the flag was set.
            if (v != null && v.isAmbient()) p.removeEffect(MobEffects.SLOW_FALLING);
            if (s != null && s.isAmbient()) p.removeEffect(MobEffects.JUMP_BOOST);
        }
    }

    // ---- dieren onder de eilanden terugzetten -------------------------------------------

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Elke 40 ticks, en alleen als er iemand in de droom is.
        if (server.getTickCount() % 40 != 3) return;
        ServerLevel level = server.getLevel(DromenFeature.DIM);
        // No dream dimension, or no players in it: skip the whole sweep.
        if (level == null || level.players().isEmpty()) return;
        for (String eiland : DroomEilanden.IDS) {
            if (DroomEilanden.gebouwd(level, eiland) < 0) continue; // nooit gebouwd: niets te kuisen
            terugOpHetEiland(level, eiland);
        }
    }

    /** Elk levend wezen (geen speler) onder {@link #VAL_Y} rond dit eiland gaat terug naar de aankomstplek. Geeft het aantal. */
    public static int terugOpHetEiland(ServerLevel level, String eiland) {
        BlockPos m = DroomEilanden.midden(eiland);
        // Half the largest island width plus an 8-block margin. A width of 48 gives r = 32, a box
        // 64 wide. The same width is used for z.
        double r = DroomEilanden.MAX_MAAT.getX() / 2.0 + 8;
        // From the bottom of the world up to VAL_Y, so anything that fell off is caught, however
        // deep.
        AABB onder = new AABB(m.getX() - r, level.getMinY(), m.getZ() - r, m.getX() + r, VAL_Y, m.getZ() + r);
        Vec3 terug = DroomEilanden.wereld(eiland, DroomEilanden.opzet(eiland).aankomst().plek());
        int n = 0;
        // Players are left out; bubbel takes care of them.
        for (Entity e : level.getEntities((Entity) null, onder, e -> e instanceof LivingEntity && !(e instanceof Player))) {
            e.teleportTo(terug.x, terug.y, terug.z);
            // Clear speed and fall distance so the mob does not keep falling or take fall damage
            // at the landing spot.
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0;
            level.sendParticles(ParticleTypes.BUBBLE_POP, terug.x, terug.y + 0.5, terug.z, 8, 0.3, 0.3, 0.3, 0.02);
            n++;
        }
        return n;
    }
}
