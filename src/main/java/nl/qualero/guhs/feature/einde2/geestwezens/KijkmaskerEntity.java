package nl.qualero.guhs.feature.einde2.geestwezens;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Kijkmasker: een stilstaand figuur dat zijn lichaamsrichting vasthoudt, maar zijn hoofd traag naar een speler binnen
 * [#ZIET] draait, begrensd tot [#MAX_YAW] en [#MAX_PITCH]. Zolang hij iemand ziet, knippert hij af en toe.
 */
public class KijkmaskerEntity extends GeestWezen {

    public static final double ZIET = 16;
    public static final float DRAAI = 1.6F;       // graden per tick
    public static final float MAX_YAW = 70;       // tot waar ze naar links/rechts kan kijken
    public static final float MAX_PITCH = 35;

    /** Lichaamsrichting (yaw) waarrond het kijken gebeurt. `NaN` = nog niet gezet. */
    private float richting = Float.NaN;

    public KijkmaskerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Replaced with a no-op so the standard look control cannot overwrite the head rotation
        // that tick() sets.
        this.lookControl = new LookControl(this) {
            @Override public void tick() { // het kijken gebeurt zelf in tick()
            }
        };
    }

    /** De eigen lichaamsrichting (yaw), of de huidige yaw zolang die nog niet gezet is. */
    public float richting() {
        return Float.isNaN(this.richting) ? this.getYRot() : this.richting;
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            // With a no-op body control, yBodyRot stays where tick() puts it.
            @Override public void clientTick() { // het lichaam draait niet mee
            }
        };
    }

    @Override protected boolean kijktNaarSpelers() {
        return false; // de standaard kijksturing staat uit; het hoofd draait hier zelf
    }

    @Override public void tick() {
        super.tick();
        // The body direction is taken from the yaw on the first tick, unless one was loaded from a
        // save.
        if (Float.isNaN(this.richting)) this.richting = this.getYRot();
        this.setYRot(this.richting); // lichaam blijft in zijn vaste richting
        this.yBodyRot = this.richting;
        // Setting the previous value too prevents the body from being interpolated away from its
        // fixed direction.
        this.yBodyRotO = this.richting;
        // Only the server aims the head. A no-AI mask keeps its head still.
        if (this.level().isClientSide() || this.isNoAi()) return;

        Player p = this.level().getNearestPlayer(this, KijkmaskerEntity.ZIET);
        float wilYaw = this.richting;
        float wilPitch = 0;
        if (p != null && !p.isSpectator()) {
            Vec3 d = p.getEyePosition().subtract(this.getEyePosition());
            // Yaw 0 faces +Z. A player straight along +Z gives atan2(1, 0) = 90°, and 90 − 90 = 0.
            float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90;
            // The offset is wrapped to ±180 and then capped at ±70 around the body. With richting
            // 0 and a player at 100°, wilYaw becomes 70.
            wilYaw = this.richting + Mth.clamp(Mth.wrapDegrees(yaw - this.richting), -KijkmaskerEntity.MAX_YAW, KijkmaskerEntity.MAX_YAW);
            // Negative when the player is higher, since looking up is a negative pitch.
            wilPitch = Mth.clamp((float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG), -KijkmaskerEntity.MAX_PITCH, KijkmaskerEntity.MAX_PITCH);
            // A 1-in-900 chance per tick while seeing someone, about once every 45 seconds.
            if (this.random.nextInt(900) == 0) this.zetAnimatie("knipper");
        }

        // hoofd en blik per tick met hooguit DRAAI graden naar de gewenste richting
        float stapYaw = Mth.clamp(Mth.wrapDegrees(wilYaw - this.yHeadRot), -KijkmaskerEntity.DRAAI, KijkmaskerEntity.DRAAI);
        // At most 1.6° per tick, so turning from 0 to the 70° limit takes about 44 ticks.
        this.setYHeadRot(this.yHeadRot + stapYaw);
        this.setXRot(this.getXRot() + Mth.clamp(wilPitch - this.getXRot(),
                -KijkmaskerEntity.DRAAI, KijkmaskerEntity.DRAAI));
    }

    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saves richting(), so a direction that was never set is stored as the current yaw.
        output.putFloat("Richting", this.richting());
    }

    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        float r = input.getFloatOr("Richting", Float.NaN);
        if (!Float.isNaN(r)) this.richting = r;
    }
}
