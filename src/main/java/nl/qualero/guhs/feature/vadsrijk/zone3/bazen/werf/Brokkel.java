/*
 * Brokkel is a boss entity whose armour of up to four plates, synced to clients, lowers the damage
 * it takes and slows its chase. Each call to vecht counts down the wheel and bomb cooldowns, and
 * kiesAanval reads them to launch rolling wheel lanes first, then a bomb, or else to rest briefly.
 * vecht also keeps a set of cannon targets placed from KANONNEN. When a player uses a cannon,
 * doelGebruikt fires a horizontal ray, and a hit near the body calls plaatEraf, which removes a
 * plate, stuns the boss and deals a share of its maximum health. The cannons are discarded when
 * the entity is removed or when defeat first sets the exploded state.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/** werf-baas: kaaswielen + bommen, plaatpantser (4 platen) dat met de kanonnen kapot te schieten is. */
public class Brokkel extends Z3Baas {
    /**
     * Remaining plates, starting at 4 from defineSynchedData and lowered only by plaatEraf, never
     * below zero.
     */
    private static final EntityDataAccessor<Integer> PLATEN = SynchedEntityData.defineId(Brokkel.class, EntityDataSerializers.INT);
    public static final int[][] KANONNEN = Z3BazenPlekken.BROKKEL_KANONNEN;

    private final List<Z3Doel> kanonnen = new ArrayList<>();
    /**
     * Holds, for cannons 0 and 1, the game time until which each is still reloading; doelGebruikt
     * clamps the cannon number to this range.
     */
    private final long[] herlaad = new long[2];                  // herlaadtijd per kanon
    /**
     * Both cooldowns are counted in vecht calls, so the first wheel attack comes after 50 calls
     * and the first bomb after 30.
     */
    private int wielCd = 50;
    private int bomCd = 30;
    /**
     * Counts cannon shots that reached the body, including shots fired after all plates are gone.
     */
    public int voltreffers;

    public Brokkel(EntityType<? extends Monster> t, Level l) { super(t, l); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(PLATEN, 4); }
    public int platen() { return entityData.get(PLATEN); }

    @Override public String baasId() { return "brokkel"; }
    @Override public String kerker() { return "werf"; }
    @Override protected boolean isMika() { return true; }
    @Override protected String[] actieAnimaties() { return new String[]{"worp", "slag", "draai"}; }
    /**
     * Example: level 10 gives 5000 + 2200 = 7200.
     */
    @Override protected double hp(int lv) { return 5000 + 220 * lv; }
    @Override protected double klap(int lv) { return 16 + 2.0 * lv; }
    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); }
    @Override public Element standaardElement() { return Element.VUUR; }

    @Override protected double[] fases() { return new double[]{0.60, 0.30}; }
    /**
     * With four plates the speed is 1.0, and with none it is 1.32.
     */
    @Override protected double jaagSnelheid() { return 1.0 + 0.08 * (4 - platen()); }
    /**
     * With all four plates the factor is 0.4, and with none it is 1.0.
     */
    @Override protected double schadeFactor(@Nullable LivingEntity bron) { return 1.0 - 0.15 * platen(); }   // elke resterende plaat houdt 15% schade tegen
    @Override protected String immuunKey() { return "vadsrijk.z3bazen.br.pantser"; }

    public List<Z3Doel> kanonnen() { return kanonnen; }

    @Override protected void opFase(int fase) { kaart("vadsrijk.z3bazen.br.fase" + fase, 0xFF2A2A); }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> targets) {
        // This local holds plates lost, not plates left, so the cooldowns below get shorter as
        // armour falls. With two plates gone, wielCd becomes 130, bomCd 54 and the bomb rest 16.
        int platen = 4 - platen();
        if (wielCd <= 0) {
            // kaaswielen: de eerste baan loopt door een speler, de rest willekeurig; per fase een baan meer
            int banen = 2 + (fase() >= 2 ? 1 : 0) + (fase() >= 3 ? 1 : 0);
            Vec3 m = zMidden();
            // Lanes run from one side of the zone to the other, one block inside its radius.
            double r = zStraal() - 1.0;
            boolean langsX = getRandom().nextBoolean();
            for (int i = 0; i < banen; i++) {
                ServerPlayer p = targets.get(getRandom().nextInt(targets.size()));
                // Only the first lane uses the picked player's offset on the cross axis, so it
                // passes through them; the other lanes get a random offset within plus or minus r
                // - 2.
                double off = (i == 0)
                        ? (langsX ? p.getZ() - m.z : p.getX() - m.x)
                        : (getRandom().nextDouble() * 2 - 1) * (r - 2);
                Vec3 a = langsX ? new Vec3(m.x - r, m.y, m.z + off) : new Vec3(m.x + off, m.y, m.z - r);
                Vec3 b = langsX ? new Vec3(m.x + r, m.y, m.z + off) : new Vec3(m.x + off, m.y, m.z + r);
                // Randomly reverses the rolling direction.
                if (getRandom().nextBoolean()) { Vec3 t = a; a = b; b = t; }
                rol(a, b, 3, 36, 26, 0.3, "kaaswiel", ParticleTypes.FLAME, Status.BRANDEND);
            }
            speel("worp");
            zeg("vadsrijk.z3bazen.br.wielen", ChatFormatting.RED);
            wielCd = 170 - platen * 20;
            rustT = 40;
            laatsteAanval = "wielen";
            return;
        }
        if (bomCd <= 0) {
            // bom op een speler; staat er iemand op afstand, dan die
            ServerPlayer v = iemandOpAfstand() ? afstandsDoel() : targets.get(getRandom().nextInt(targets.size()));
            if (v != null) {
                speel("worp");
                inslag(voetVan(v), 3.0, 30, 0.3, "bom", Status.BRANDEND, ParticleTypes.LAVA);
                bomCd = 70 - platen * 8;
                rustT = 20 - platen * 2;
                laatsteAanval = "bom";
                return;
            }
        }
        // Neither attack is ready, so only a short rest is set.
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> targets) {
        wielCd--;
        bomCd--;
        // kanonnen (opnieuw) plaatsen als ze ontbreken of er een weg is
        if (kanonnen.isEmpty() || kanonnen.stream().anyMatch(k -> k.isRemoved())) {
            kanonnen.forEach(Z3Doel::discard);
            kanonnen.clear();
            for (int i = 0; i < KANONNEN.length; i++) {
                Z3Doel k = Z3BazenRegistry.KANON.get().create(sl, EntitySpawnReason.EVENT);
                // A failed create is skipped, and that cannon is then not placed.
                if (k == null) continue;
                Vec3 v = punt(KANONNEN[i]);
                k.koppel(this, i, 1000, v);
                k.zetRaakbaar(false);        // de kanonnen zelf zijn niet te raken
                k.kijk(180);
                sl.addFreshEntity(k);
                kanonnen.add(k);
            }
        }
        // zolang er platen zijn: stofdeeltjes rond het pantser
        if (platen() > 0 && tickCount % 10 == 0) {
            sl.sendParticles(new DustParticleOptions(0xC8B060, 1.2f), getX(), getY() + 1.0, getZ(), 3, 0.6, 0.4, 0.6, 0.0);
        }
    }

    @Override
    public void doelGebruikt(Z3Doel kanon, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Cannon numbers outside 0 to 1 are clamped so the herlaad index stays in bounds.
        int nr = Math.max(0, Math.min(1, kanon.nummer));
        long nu = sl.getGameTime();
        if (nu < herlaad[nr]) {
            // The remaining ticks are rounded up to whole seconds: 21 ticks left gives (21 + 19) /
            // 20 = 2.
            p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.br.laden", (herlaad[nr] - nu + 19) / 20).withStyle(ChatFormatting.GOLD));
            return;
        }
        Tips.toon(p, "vadsrijk.z3bazen.tip.kanon");
        // solo sneller herladen
        herlaad[nr] = nu + (strijders().size() <= 1 ? 80 : 160);
        // horizontaal schieten in de kijkrichting van de speler; het kanon draait mee
        Vec3 r = p.getLookAngle().multiply(1, 0, 1);
        r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, -1) : r.normalize();
        // Converts the direction to a yaw. The fallback (0, 0, -1) gives 180 degrees, the same
        // facing the cannon gets when placed.
        kanon.kijk((float) Math.toDegrees(Math.atan2(-r.x, r.z)));
        kanon.speel("schiet");
        Vec3 oorsprong = kanon.position().add(0, 1.0, 0);
        sl.playSound(null, kanon.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.5f, 1.2f);
        boolean raak = false;
        // Samples about 39 points from 1 to just under 32 blocks in 0.8 steps, drawing particles
        // until the first point that counts as a hit.
        for (double s = 1.0; s < 32; s += 0.8) {
            Vec3 q = oorsprong.add(r.scale(s));
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.YELLOW_CONCRETE.defaultBlockState()),
                    q.x, q.y, q.z, 2, 0.1, 0.1, 0.1, 0.0);
            if (q.distanceToSqr(getX(), getY() + 1.0, getZ()) < 5.76) { raak = true; break; }   // raak binnen 2,4 blokken van het lijf
        }
        if (raak) { voltreffers++; plaatEraf(sl, p); }
    }

    /**
     * Stun and damage still apply when no plates are left; only the plate loss, message, sound and
     * bomb ring need a plate.
     */
    public void plaatEraf(ServerLevel sl, @Nullable ServerPlayer p) {
        sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 1.0, getZ(), 3, 0.5, 0.5, 0.5, 0.0);
        if (platen() > 0) {
            entityData.set(PLATEN, platen() - 1);
            zeg("vadsrijk.z3bazen.br.plaat", ChatFormatting.GREEN, platen());
            sl.playSound(null, blockPosition(), SoundEvents.ANVIL_BREAK, SoundSource.HOSTILE, 1.5f, 1.2f);
            if (vahoeg()) {
                // ring van zes bommen rond de baas
                for (int k = 0; k < 6; k++)
                    inslag(ring(position(), 5.0, k * Math.PI / 3), 2.2, 30, 0.25, "ringbom", Status.BRANDEND, ParticleTypes.LAVA);
            }
        }
        Statussen.geef(this, Status.VERDOOFD, 30, 1.0, null);   // kort verdoofd
        // Example: with three plates left the factor is 0.55, so the raw damage is 0.04 / 0.55,
        // about 7.3% of maximum health.
        krijgSchade(maxVads() * 0.04 / Math.max(0.4, schadeFactor(null)), p);   // gedeeld door schadeFactor, zodat het pantser deze schade niet dempt
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // The exploded state is read before the super call, so the flee line and cannon cleanup
        // happen only on the call that sets it.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) {
            spreek("vadsrijk.z3bazen.br.vlucht");
            kanonnen.forEach(Z3Doel::discard);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Discards the cannons first so they do not stay in the world after the boss is gone.
        kanonnen.forEach(Z3Doel::discard);
        super.remove(reason);
    }
}
