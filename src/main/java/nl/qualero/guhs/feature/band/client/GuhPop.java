package nl.qualero.guhs.feature.band.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhPersonality;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.taal.Tekst;

/** Een popje van een guh voor in een scherm: gemaakt uit zijn {@code Looks}, getekend in een vak. */
public final class GuhPop {

    private GuhPop() {}

    /** Een guh die er uitziet zoals {@code looks} zegt; alleen om te tekenen, nooit in de wereld. Null zonder wereld. */
    @Nullable
    public static GuhEntity van(CompoundTag looks) {
        var level = Minecraft.getInstance().level;
        if (level == null) return null;
        GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.LOAD);
        if (g == null) return null;
        g.setVariant(GuhVariant.byId(looks.getStringOr("Variant", "")));
        GuhPersonality aard = GuhPersonality.byId(looks.getStringOr("Personality", ""));
        if (aard != null) g.setPersonality(aard);
        CompoundTag kleren = looks.getCompoundOrEmpty("Clothes");
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(kleren.getStringOr(slot.name(), ""));
            if (c != null) g.wear(c);
        }
        int haar = looks.getIntOr("Haar", -1);
        if (haar >= 0) g.setHaarkleur(haar);
        g.setGuhScale(looks.getFloatOr("Scale", 1.0F));
        if (looks.getBooleanOr("Baby", false)) g.setAge(-24000);
        if (looks.contains("Naam")) g.setCustomName(Tekst.get(looks, "Naam"));
        return g;
    }

    /**
     * Tekent het wezen in het vak (x1, y1)-(x2, y2), zo groot als het vak toelaat, gedraaid om
     * {@code draai} graden en {@code kantel} graden voorover.
     */
    public static void teken(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, @Nullable LivingEntity e,
                             float draai, float kantel) {
        if (e == null) return;
        // The taller side of the entity decides the size, so it fits the box either way.
        float maat = Math.max(e.getBbHeight(), e.getBbWidth());
        int schaal = Math.max(1, Math.round((y2 - y1) * 0.8F / Math.max(0.1F, maat)));
        InventoryScreen.renderEntityInInventoryFollowsAngle(g, x1, y1, x2, y2, schaal, 0.0625F,
                (float) Math.toRadians(kantel), (float) Math.toRadians(draai), e);
    }
}
