package nl.qualero.guhs.feature.guhvillagers.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;

/**
 * De toverhoed van de toverguh, de mijnhelm van de mijnwerker, de vadsbril van de vadsmonteur en
 * de kristalband van de kristalslijper. Ze hangen aan het hoofd en volgen de hoofdbeweging.
 */
public class GuhVillagerHoedjesModel extends EntityModel<VillagerRenderState> {

    private final ModelPart head;
    private final ModelPart toverhoed;
    private final ModelPart mijnhelm;
    private final ModelPart vadsbril;
    private final ModelPart kristalband;

    public GuhVillagerHoedjesModel(ModelPart root) {
        super(root);
        // The baked layer must have a head part with these four hat children.
        this.head = root.getChild("head");
        this.toverhoed = head.getChild("toverhoed");
        this.mijnhelm = head.getChild("mijnhelm");
        this.vadsbril = head.getChild("vadsbril");
        this.kristalband = head.getChild("kristalband");
    }

    /** Heeft dit beroep een hoedje op zijn hoofd? */
    public static boolean heeftHoedje(Holder<VillagerProfession> p) {
        // Must name the same four professions as setupAnim; the renderer uses it to decide whether
        // to draw the hat layer at all.
        return p.is(GuhVillagersFeature.TOVERGUH.getKey())
                || p.is(GuhVillagersFeature.MIJNWERKER.getKey())
                || p.is(GuhVillagersFeature.VADSMONTEUR.getKey())
                || p.is(GuhVillagersFeature.KRISTALSLIJPER.getKey());
    }

    @Override
    public void setupAnim(VillagerRenderState state) {
        super.setupAnim(state);
        // Zelfde hoofdbeweging als het lijf, zodat de hoedjes meedraaien.
        head.yRot = state.yRot * (Mth.PI / 180F);
        // Degrees to radians: a yaw of 90 becomes PI/2.
        head.xRot = state.xRot * (Mth.PI / 180F);
        // An unhappy villager shakes its head: a roll of up to 0.3 rad, with the pitch fixed at
        // 0.4 instead of following the view.
        if (state.isUnhappy) {
            head.zRot = 0.3F * Mth.sin(0.45F * state.ageInTicks);
            head.xRot = 0.4F;
        } else {
            head.zRot = 0.0F;
        }

        // Alleen het hoedje van het eigen beroep is zichtbaar.
        Holder<VillagerProfession> p = state.villagerData == null ? null
                : state.villagerData.profession();
        // With no villager data every hat stays hidden.
        toverhoed.visible = p != null && p.is(GuhVillagersFeature.TOVERGUH.getKey());
        mijnhelm.visible = p != null && p.is(GuhVillagersFeature.MIJNWERKER.getKey());
        vadsbril.visible = p != null && p.is(GuhVillagersFeature.VADSMONTEUR.getKey());
        kristalband.visible = p != null && p.is(GuhVillagersFeature.KRISTALSLIJPER.getKey());
    }
}
