package nl.qualero.guhs.feature.einde2.biomeguhs;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.verhaal.VariantGedrag;

/**
 * De <em>korstbal</em>: een tamme korstguh rolt zich op tot een bal als haar baas
 * vlakbij bukt. Opgerold rolt ze als een bal; spelers duwen haar door tegen haar
 * aan te lopen of haar te tikken.
 */
public final class Korstbal implements VariantGedrag {

    /** Binnen deze afstand laat een bukkende baas haar oprollen. */
    public static final double BUK_AFSTAND = 3.0;
    /** Hoe lang bukken haar opgerold houdt (5 s). */
    public static final int ROL_TICKS = 100;

    /** Zo lang houdt een duw haar minstens opgerold. */
    public static final int DUW_TICKS = 80;
    /** Maximale horizontale snelheid van de bal. */
    public static final double MAX_SNELHEID = 0.7;
    /** Kracht van een tik op de bal. */
    public static final double TIK_KRACHT = 0.55;
    /** Wrijving op de grond. */
    public static final double WRIJVING = 0.965;

    /** Tot welke speltijd ze opgerold blijft. */
    public static final String ROL_TOT = "guhs_einde2_biomeguhs_rol_tot";
    /** Speltijd van het laatste tikgeluid. */
    public static final String TIK = "guhs_einde2_biomeguhs_tik";

    // --- opgerold-toestand ---

    /** Zit deze korstguh nu opgerold tot een bal? */
    public static boolean opgerold(GuhEntity guh) {
        // Trucs.doet is a general flag that koorguhs use too, so the variant check is what makes
        // it mean rolled up.
        return guh.getVariant() == GuhVariant.KORSTGUH && Trucs.doet(guh);
    }

    /** Rol haar voor {@code ticks} op tot een bal (of verleng de huidige rol). */
    public static void rolOp(GuhEntity guh, int ticks) {
        long tot = guh.level().getGameTime() + ticks;
        // The end time only ever moves later. A shorter roll never cuts off a longer one.
        if (tot > guh.getPersistentData().getLongOr(ROL_TOT, 0L)) {
            guh.getPersistentData().putLong(ROL_TOT, tot);
        }
        // Sound and stopping navigation happen only on the change from unrolled to rolled.
        if (!Trucs.doet(guh)) {
            Trucs.zet(guh, true);
            guh.getNavigation().stop();
            Trucs.geluid(guh, E2BiomeguhsFeature.KORSTGUH_ROL.get(), 0.9F, guh.getVoicePitch());
        }
    }

    /** Rol haar open en zet haar terug op haar voeten. */
    public static void rolUit(GuhEntity guh) {
        // ROL_TOT is always removed. The nap flag is cleared only if she was actually rolled up.
        guh.getPersistentData().remove(ROL_TOT);
        if (Trucs.doet(guh)) {
            Trucs.zet(guh, false);
            GuhHooks.zet(guh, 4096, false);
            Trucs.geluid(guh, E2BiomeguhsFeature.KORSTGUH_UITROL.get(), 0.9F, guh.getVoicePitch());
        }
    }

    /**
     * Geef de opgerolde bal een duw in {@code richting}: de snelheid bouwt op,
     * begrensd op {@link #MAX_SNELHEID}, en de rol duurt minstens
     * {@link #DUW_TICKS} langer.
     *
     * @param richting alleen de horizontale richting telt
     * @param kracht   de snelheid die erbij komt
     * @param door     de speler die duwt, voor de voortgang
     * @return {@code true} als ze geduwd werd
     */
    public static boolean duw(GuhEntity guh, Vec3 richting, double kracht, @Nullable ServerPlayer door) {
        // A direction that is almost vertical cannot be normalised into a horizontal push.
        if (!opgerold(guh) || richting.horizontalDistanceSqr() < 1.0E-6) {
            return false;
        }
        // y is dropped before normalising, so looking up or down does not weaken a tap.
        Vec3 r = new Vec3(richting.x, 0.0, richting.z).normalize();
        Vec3 v = guh.getDeltaMovement().add(r.x * kracht, 0.0, r.z * kracht);
        double h = v.horizontalDistance();
        // Scaling keeps the direction. For example, (0.6, 0, 0.6) has h of about 0.849 and becomes
        // about (0.495, 0, 0.495).
        if (h > MAX_SNELHEID) {
            v = new Vec3(v.x * MAX_SNELHEID / h, v.y, v.z * MAX_SNELHEID / h);
        }
        guh.setDeltaMovement(v);
        // This makes the server send the new velocity to clients.
        guh.hurtMarked = true;

        // Rol verlengen; het tikgeluid hooguit om de 8 ticks.
        long nu = guh.level().getGameTime();
        // Math.max keeps a longer roll that is already set.
        guh.getPersistentData().putLong(ROL_TOT,
                Math.max(guh.getPersistentData().getLongOr(ROL_TOT, 0L), nu + DUW_TICKS));
        if (nu - guh.getPersistentData().getLongOr(TIK, 0L) >= 8) {
            guh.getPersistentData().putLong(TIK, nu);
            Trucs.geluid(guh, E2BiomeguhsFeature.KORSTGUH_TIK.get(),
                    0.8F, 0.9F + guh.getRandom().nextFloat() * 0.3F);
        }
        // Only the owner's push gives progress or wakes her.
        if (door != null && guh.isOwnedBy(door)) {
            // Een duw van de baas haalt haar uit het dutje.
            if (GuhHooks.heeft(guh, 4096)) {
                GuhHooks.zet(guh, 4096, false);
            }
            GidsFeature.grant(door, "guheinde/einde2_biomeguhs_bal");
            Trucs.meld(door, guh, "rolt");
        }
        return true;
    }

    static void serverTick(GuhEntity guh) {
        boolean rol = Trucs.doet(guh);
        // Untamed, ridden or leashed: she unrolls and nothing else runs.
        if (!Trucs.tam(guh) || guh.isVehicle() || guh.isPassenger() || guh.isLeashed()) {
            if (rol) {
                rolUit(guh);
            }
            return;
        }
        // Een bukkende baas vlakbij laat haar oprollen.
        if ((guh.tickCount + guh.getId()) % 5 == 0) {
            ServerPlayer baas = Trucs.baasBij(guh, BUK_AFSTAND);
            if (baas != null && baas.isShiftKeyDown()) {
                rolOp(guh, ROL_TICKS);
            }
        }

        // Checked again because rolOp may have just rolled her up.
        if (!Trucs.doet(guh)) {
            return;
        }
        // Stopped every tick so other goals cannot steer the ball.
        guh.getNavigation().stop();

        // Spelers die tegen haar aan lopen duwen haar weg.
        for (Player p : guh.level().getEntitiesOfClass(Player.class,
                guh.getBoundingBox().inflate(0.3, 0.0, 0.3),
                p -> !p.isSpectator())) {
            Vec3 weg = new Vec3(guh.getX() - p.getX(), 0.0, guh.getZ() - p.getZ());
            Vec3 loop = p.getKnownMovement();
            double snel = loop.horizontalDistance();
            // The player must be moving faster than 0.05, not standing exactly on her, and moving
            // toward her (positive dot product). The force is 0.1 + 1.2 x speed, capped at 0.4. A
            // speed of 0.2 gives 0.34.
            if (snel > 0.05 && weg.lengthSqr() > 1.0E-4 && loop.x * weg.x + loop.z * weg.z > 0.0) {
                duw(guh, weg, Math.min(0.4, 0.1 + snel * 1.2),
                        p instanceof ServerPlayer sp ? sp : null);
            }
        }

        // Rol voorbij en stilgevallen op de grond: uitrollen.
        if (guh.level().getGameTime() > guh.getPersistentData().getLongOr(ROL_TOT, 0L)
                && guh.onGround() && guh.getDeltaMovement().horizontalDistanceSqr() < 0.0009) {
            rolUit(guh);
        }
    }

    /**
     * Een tik op de opgerolde bal doet haar geen schade maar duwt haar in de
     * kijkrichting van de speler.
     */
    static void onTik(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof GuhEntity guh) || !opgerold(guh)) {
            return;
        }
        // Cancelling the attack is what keeps a tap from doing damage.
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer p) {
            duw(guh, p.getLookAngle(), TIK_KRACHT, p);
        }
    }

    @Override
    public boolean travel(GuhEntity guh, Vec3 input) {
        // Returning false leaves movement to the normal travel code.
        if (!opgerold(guh) || guh.isPassenger()) {
            return false;
        }
        // Eigen eenvoudige balfysica.
        Vec3 v = guh.getDeltaMovement();
        if (!guh.isNoGravity()) {
            v = v.add(0.0, -guh.getGravity(), 0.0);
        }
        // Niet van een diepe rand af rollen.
        if (guh.onGround() && v.horizontalDistanceSqr() > 1.0E-4 && randVanLeegte(guh, v)) {
            v = new Vec3(0.0, v.y, 0.0);
        }

        Vec3 voor = guh.position();
        guh.move(MoverType.SELF, v);
        Vec3 na = guh.position();
        double vx = v.x, vy = v.y, vz = v.z;
        // Tegen een muur stuitert ze terug met minder dan de halve snelheid.
        if (guh.horizontalCollision) {
            // An axis where the real displacement differs from the requested one is the axis that
            // hit the wall, so only that axis bounces.
            if (Math.abs(na.x - voor.x - v.x) > 1.0E-4) {
                vx = -vx * 0.45;
            }
            if (Math.abs(na.z - voor.z - v.z) > 1.0E-4) {
                vz = -vz * 0.45;
            }
        }
        // Factors are 0.8 in water, WRIJVING on the ground and 0.99 in the air.
        double wrijving = guh.isInWater() ? 0.8 : (guh.onGround() ? WRIJVING : 0.99);
        vx *= wrijving;
        vz *= wrijving;
        // Landing faster than 0.30 downward bounces her up at 30% of that speed, so -0.5 becomes
        // 0.15. Slower landings stop dead.
        vy = guh.onGround() ? (vy < -0.30 ? -vy * 0.30 : 0.0) : vy * 0.98;
        // Speed below about 0.003 per tick stops completely. The turning threshold is about 0.02
        // per tick.
        if (vx * vx + vz * vz < 1.0E-5) {
            vx = vz = 0.0;
        } else if (vx * vx + vz * vz > 4.0E-4) {
            // In de rolrichting kijken.
            float yaw = (float) (Mth.atan2(vz, vx) * 57.2957763671875) - 90F;
            guh.setYRot(yaw);
            guh.yBodyRot = yaw;
            guh.yHeadRot = yaw;
        }
        guh.setDeltaMovement(vx, vy, vz);
        guh.calculateEntityAnimation(false);
        return true;
    }

    /** Gaapt er vlak voor haar in de rolrichting een diepe val? */
    private static boolean randVanLeegte(GuhEntity guh, Vec3 v) {
        double h = v.horizontalDistance();
        Level level = guh.level();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The probe point is 0.9 blocks ahead in the direction of travel.
        int x = Mth.floor(guh.getX() + v.x / h * 0.9);
        int z = Mth.floor(guh.getZ() + v.z / h * 0.9);
        int y = Mth.floor(guh.getY());
        // It looks at most 9 blocks down. Passing the world bottom, or finding nothing solid,
        // counts as a deep drop.
        for (int dy = 0; dy <= 8; dy++) {
            p.set(x, y - dy, z);
            if (p.getY() < level.getMinY()) {
                return true;
            }
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // --- rolhoek voor de renderer, client-side bijgehouden uit de verplaatsing ---

    /** Per guh: { rolhoek, rolhoek van vorige tick, x, z }. */
    private static final Map<GuhEntity, float[]> ROL = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public void tick(GuhEntity guh) {
        if (!guh.level().isClientSide()) {
            return;
        }
        // { rol-hoek, hoek van vorige tick, x, z }
        float[] r = ROL.computeIfAbsent(guh, g -> new float[]{0F, 0F, (float) g.getX(), (float) g.getZ()});
        r[1] = r[0];
        if (Trucs.doet(guh)) {
            double dx = guh.getX() - r[2], dz = guh.getZ() - r[3];
            // A distance of 0.42 at scale 1 adds 1.0 to the angle. Scale is floored at 0.3 so tiny
            // guhs do not spin wildly.
            r[0] += (float) (Math.sqrt(dx * dx + dz * dz) / (0.42 * Math.max(0.3F, guh.getScale() * guh.getAgeScale())));
        } else {
            // Both are reset so the interpolated angle is 0 when unrolled.
            r[0] = r[1] = 0F;
        }
        r[2] = (float) guh.getX();
        r[3] = (float) guh.getZ();
    }

    /** De geïnterpoleerde rolhoek voor de renderer. */
    public static float rolHoek(GuhEntity guh, float partialTick) {
        float[] r = ROL.get(guh);
        // Before the first client tick there is no entry, so the angle is 0.
        return r == null ? 0F : Mth.lerp(partialTick, r[1], r[0]);
    }
}
