// Stand-in for Minecraft's MerchantOffers: only the members that the mod calls.
package net.minecraft.world.item.trading;

/** The trades a merchant offers, in order. */
public class MerchantOffers extends java.util.ArrayList<MerchantOffer> {
    public MerchantOffers() { }

    public MerchantOffers copy() {
        MerchantOffers c = new MerchantOffers();
        for (MerchantOffer o : this) c.add(o.copy());
        return c;
    }
}
