package nl.qualero.guhs.feature.vadskracht;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Het gezichtje van een machine: slaapt zonder kracht, anders werkt of vol. */
public enum Snoet implements StringRepresentable {
    SLAAPT, WERKT, VOL;

    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

    public static Snoet van(boolean kracht, boolean vol) {
        // Without power it is always SLAAPT, even when full. VOL only shows while powered.
        return !kracht ? SLAAPT : vol ? VOL : WERKT;
    }
}
