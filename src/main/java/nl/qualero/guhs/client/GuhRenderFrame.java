/*
 * Collects, for one guh and one rendered frame, its variant, sleep state and clothes, plus every
 * adjustment the hooks add. GuhRenderer builds one in addRenderData, stores it in the render state
 * and lets every hook add to it. Later it applies the collected poses in applyRotations, and the
 * bone changes after the clothes-covered bones have been hidden. The adder methods only append, so
 * entries keep the order in which hooks added them.
 */
package nl.qualero.guhs.client;

import com.geckolib.renderer.base.BoneSnapshots;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;

/**
 * Wat {@link GuhRenderer} van één guh voor één beeld tekent: variant, kleding en slaap, en wat de
 * haken ({@link GuhRenderer#hook}) erbij zetten: een draaiing van het geheel, botaanpassingen,
 * extra passes met een eigen textuur, een gloedtextuur en vrije tekenstappen.
 */
public final class GuhRenderFrame {
    /** Een extra tekenstap in de ruimte van de guh (zijn positie, nog niet gedraaid). */
    @FunctionalInterface
    public interface Extra {
        void submit(PoseStack pose, SubmitNodeCollector collector, int light);
    }

    /** Een extra pass over het model: alleen de botten waarvoor {@code bones} geldt. */
    public record Pass(RenderType type, int colour, boolean fullBright, Predicate<String> bones) {}

    public final GuhVariant variant;
    public final boolean sleeping;
    /** De kleding die getekend wordt; een renderer of haak mag hem voor dit beeld leeghalen. */
    public final Map<GuhClothes.Slot, GuhClothes> clothes = new EnumMap<>(GuhClothes.Slot.class);
    /** Wat de guh werkelijk draagt, ook als {@link #clothes} voor dit beeld is leeggehaald. */
    private final Map<GuhClothes.Slot, GuhClothes> worn;

    final List<Consumer<PoseStack>> poses = new ArrayList<>();
    final List<Consumer<BoneSnapshots>> bones = new ArrayList<>();
    final List<Pass> passes = new ArrayList<>();
    final List<Extra> extras = new ArrayList<>();
    /**
     * Null means no glow texture was set; glow() replaces any earlier value, so the last caller
     * wins.
     */
    @Nullable
    Identifier glow;

    GuhRenderFrame(GuhEntity guh) {
        this.variant = guh.getVariant();
        this.sleeping = guh.isSleeping();
        for (GuhClothes c : guh.getWorn()) clothes.put(c.slot, c);
        // worn is an unmodifiable copy taken before any hook runs, so emptying clothes later does
        // not change what worn reports.
        this.worn = Collections.unmodifiableMap(new EnumMap<>(clothes));
    }

    /** Het gedragen stuk in dit slot, of null. */
    @Nullable
    public GuhClothes worn(GuhClothes.Slot slot) {
        return worn.get(slot);
    }

    /** Draait of verschuift het hele model. */
    public void pose(Consumer<PoseStack> change) {
        poses.add(change);
    }

    /** Past botten aan, na de animatie. */
    public void bones(Consumer<BoneSnapshots> change) {
        bones.add(change);
    }

    /** Een extra pass met deze textuur (uitgesneden) over de botten waarvoor {@code bones} geldt. */
    public void pass(Identifier texture, int colour, Predicate<String> bones) {
        // A shortcut that uses the entityCutout render type with normal lighting.
        pass(RenderTypes.entityCutout(texture), colour, false, bones);
    }

    /** Een extra pass met dit rendertype; {@code fullBright} tekent hem op vol licht. */
    public void pass(RenderType type, int colour, boolean fullBright, Predicate<String> bones) {
        passes.add(new Pass(type, colour, fullBright, bones));
    }

    /** Een gloedtextuur over het hele model (in plaats van die van de variant). */
    public void glow(Identifier texture) {
        this.glow = texture;
    }

    /** Een vrije tekenstap bij de guh. */
    public void extra(Extra extra) {
        extras.add(extra);
    }
}
