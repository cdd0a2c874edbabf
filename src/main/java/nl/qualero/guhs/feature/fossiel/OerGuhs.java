package nl.qualero.guhs.feature.fossiel;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.entity.Owners;
import nl.qualero.guhs.feature.huisje.Huisje;

/**
 * Alle kracht van de uitgestorven guh-soorten, op één plek.
 *
 * <p>De oer-soorten zijn geen eigen entity, maar een variant van
 * {@link GuhEntity}; hun eigen gedrag zit in kleine haken die hier staan.
 */
public final class OerGuhs {

    private OerGuhs() {
    }

    // ---- alle guard-constanten: géén magic numbers bij de call-sites ----

    /** Werk-factor van de mammoetguh (neutraal: 1.0). */
    public static final float MAMMOET_KLUS = 2.0f;
    /** Wol-rust tussen twee knuffelbeurten: 2 min. */
    public static final long WOL_RUST = 2_400L;
    /** Waken-waarde van de tguh, in plaats van de standaard. */
    public static final int TGUH_EXTRA = 22;
    /** Kist-marge van een huisje waar een pteroguh woont, in plaats van de standaard. */
    public static final int PTERO_MARGE = 24;
    /** Stokstaartje-speurtocht: elke 2 min. */
    public static final int SPOT_ELKE = 2_400;
    /** Speurbereik in blokken. */
    public static final int SPOT_BEREIK = 96;
    /** De baas moet binnen deze afstand zijn om het bericht te ontvangen. */
    public static final int SPOT_BAAS = 24;

    private static final String WOL_TOT = "guhs_oer_wol_tot";
    private static final String GESPOT = "guhs_oer_gespot";

    /** {@code true} als deze entity deze variant is. */
    public static boolean is(Entity e, GuhVariant v) {
        return e instanceof GuhEntity g && g.getVariant() == v;
    }

    // ---- mammoetguh ----

    /** Werk-factor: {@link #MAMMOET_KLUS} voor de mammoetguh, anders 1. */
    public static float klusFactor(Mob guh) {
        return is(guh, GuhVariant.MAMMOETGUH) ? MAMMOET_KLUS : 1f;
    }

    /** Knuffel-beurt van de mammoet: wol voor de speler, mét cooldown. */
    public static void geknuffeld(GuhEntity guh, ServerPlayer p) {
        if (guh.getVariant() != GuhVariant.MAMMOETGUH) return;
        long nu = guh.level().getGameTime();
        // A missing key reads as 0, so the first hug always gives wool. The stored value is the
        // game tick at which the next hug pays out again.
        if (guh.getPersistentData().getLongOr(WOL_TOT, 0L) > nu) return;
        guh.getPersistentData().putLong(WOL_TOT, nu + WOL_RUST);
        // nextInt(2) returns 0 or 1, so the player gets 1 or 2 wool.
        ItemStack wol = new ItemStack(Items.WHITE_WOOL, 1 + guh.getRandom().nextInt(2));
        // If the inventory cannot take the stack, it drops at the guh's position.
        if (!p.getInventory().add(wol)) {
            guh.spawnAtLocation((ServerLevel) guh.level(), wol);
        }
        p.sendOverlayMessage(Component.translatable("gui.guhs.fossiel.mammoet_wol", guh.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
    }

    // ---- tguh ----

    /** Waken-waarde: {@link #TGUH_EXTRA} voor de tguh, anders de standaard. */
    public static int wakenExtra(Mob wie, int standaard) {
        return is(wie, GuhVariant.TGUH) ? TGUH_EXTRA : standaard;
    }

    // ---- pteroguh ----

    /** Kist-marge: {@link #PTERO_MARGE} als er een pteroguh in het huisje woont, anders de standaard. */
    public static int kistMarge(ServerLevel level, Huisje h, int standaard) {
        for (UUID u : h.bewoners()) {
            if (is(level.getEntity(u), GuhVariant.PTEROGUH)) {
                return PTERO_MARGE;
            }
        }
        return standaard;
    }

    // ---- stokstaartje ----

    /**
     * Speurtocht: elke {@link #SPOT_ELKE} ticks spot een getemd stokstaartje
     * de zeldzaamste vondst binnen bereik. Staat de baas dichtbij, dan meldt
     * hij richting en afstand. De vondst wordt onthouden ({@code GESPOT}).
     */
    public static void tick(GuhEntity guh) {
        if (guh.getVariant() != GuhVariant.STOKSTAARTJEGUH || !guh.isTame()) return;
        // Adding the entity id spreads the searches across different ticks. Each meerkat still
        // searches only once every 2400 ticks.
        if ((guh.tickCount + guh.getId()) % SPOT_ELKE != 0) return;
        if (!(guh.level() instanceof ServerLevel level) || guh.getOwnerUUID() == null) return;
        ServerPlayer baas = level.getServer().getPlayerList().getPlayer(guh.getOwnerUUID());
        // Squared distance avoids a square root: 24 blocks gives 576. The owner must be online, in
        // the same level and within range, or the search is skipped.
        if (baas == null || baas.level() != level || baas.distanceToSqr(guh) > SPOT_BAAS * SPOT_BAAS) return;

        Mob vondst = spot(level, guh);
        if (vondst == null) return;
        // Only the last find is remembered, so the next search skips just that one mob.
        guh.getPersistentData().putInt(GESPOT, vondst.getId());
        level.sendParticles(ParticleTypes.NOTE, guh.getX(), guh.getY() + guh.getBbHeight() + 0.5, guh.getZ(),
                3, 0.2, 0.1, 0.2, 0.0);
        // Only the horizontal offset is reported. For example, dx 3 and dz 4 give a distance of 5.
        int dx = (int) Math.round(vondst.getX() - guh.getX());
        int dz = (int) Math.round(vondst.getZ() - guh.getZ());
        baas.sendSystemMessage(Component.translatable("gui.guhs.fossiel.stokstaartje_ziet",
                guh.getDisplayName(), vondst.getDisplayName(), richting(dx, dz),
                (int) Math.round(Math.sqrt(dx * dx + dz * dz))).withStyle(ChatFormatting.GOLD));
    }

    /** De zeldzaamste kandidaat op bereik, bij gelijke zeldzaamheid de dichtstbijzijnde; de vorige vondst telt niet mee. */
    static Mob spot(ServerLevel level, GuhEntity wachter) {
        // The inflated box is a cube of 96 blocks each way, not a sphere, so corners reach further
        // than 96.
        List<Mob> kandidaten = level.getEntitiesOfClass(Mob.class,
                wachter.getBoundingBox().inflate(SPOT_BEREIK),
                e -> e != wachter && e.isAlive() && zeldzaam(e) && e.getId() != wachter.getPersistentData().getIntOr(GESPOT, -1));
        return kandidaten.stream()
                .min(Comparator.comparingInt(OerGuhs::gewicht)
                        .thenComparingDouble(e -> e.distanceToSqr(wachter)))
                .orElse(null);
    }

    /** Een wilde, bijzondere guh met laag gewicht, of een wilde blubguh. */
    private static boolean zeldzaam(Mob e) {
        if (e instanceof GuhEntity g) {
            // Tame guhs and NORMAL ones never count. Otherwise only variants with weight 6 or less
            // do.
            return !g.isTame() && g.getVariant() != GuhVariant.NORMAL && gewicht(g) <= 6;
        }
        // Any mob whose registry path is "blubguh" matches, whatever its namespace. It counts as
        // wild only when it has no owner.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                .getPath().equals("blubguh") && e instanceof OwnableEntity o
                && Owners.uuid(e) == null; // wilde blubguh
    }

    /** Lager = zeldzamer; andere mobs tellen als 5. */
    private static int gewicht(Mob e) {
        return e instanceof GuhEntity g ? g.getVariant().weight : 5;
    }

    private static Component richting(int dx, int dz) {
        // One axis wins outright only when it is more than twice the other. For example, dx 10 and
        // dz 3 give "oost". Otherwise both parts are joined, z first: dx 4 and dz -3 give
        // "noordoost". Positive z is south.
        String k = Math.abs(dx) > Math.abs(dz) * 2 ? (dx > 0 ? "oost" : "west")
                : Math.abs(dz) > Math.abs(dx) * 2 ? (dz > 0 ? "zuid" : "noord")
                : ((dz > 0 ? "zuid" : "noord") + (dx > 0 ? "oost" : "west"));
        return Component.translatable("gui.guhs.fossiel.richting." + k);
    }
}
