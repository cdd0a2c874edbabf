package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;

/** De uitrusting-slots; sieraden hebben geen vanilla-slot. */
public enum Slot {
    WAPEN(EquipmentSlot.MAINHAND),
    HOOFD(EquipmentSlot.HEAD),
    BORST(EquipmentSlot.CHEST),
    BENEN(EquipmentSlot.LEGS),
    VOETEN(EquipmentSlot.FEET),
    /**
     * Jewellery slots have no vanilla slot, and sieraad() relies on that null.
     */
    RING(null), KETTING(null), OORBEL(null), RING2(null), ARMBAND(null), HANDSCHOENEN(null), CAPE(null);

    /** Alle sieraad-slots. */
    public static final Slot[] SIERADEN = {RING, RING2, KETTING, OORBEL, ARMBAND, HANDSCHOENEN, CAPE};

    /** Het vanilla-slot; null voor sieraden. */
    @Nullable public final EquipmentSlot vanilla;

    Slot(EquipmentSlot vanilla) {
        this.vanilla = vanilla;
    }

    public boolean harnas() {
        // This is true only for HOOFD, BORST, BENEN and VOETEN; WAPEN has a vanilla slot but is
        // excluded.
        return this != WAPEN && vanilla != null;
    }

    public boolean sieraad() {
        return vanilla == null;
    }

    /** Past een item met deze slot hier? (RING2 neemt ook RING.) */
    public boolean past(Slot itemSlot) {
        // The rule is one-way: a RING2 slot takes RING items, but a RING slot does not take items
        // marked RING2.
        return this == itemSlot || (this == RING2 && itemSlot == RING);
    }

    /** Vertaalsleutel van de slot. */
    public String key() {
        return "vadsrijk.kern.slot." + name().toLowerCase(Locale.ROOT);
    }
}
