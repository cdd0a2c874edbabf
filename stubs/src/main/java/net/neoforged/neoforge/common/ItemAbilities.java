// Stand-in for NeoForge's ItemAbilities: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility AXE_STRIP = ItemAbility.get("axe_strip");
    public static final ItemAbility AXE_SCRAPE = ItemAbility.get("axe_scrape");
    public static final ItemAbility AXE_WAX_OFF = ItemAbility.get("axe_wax_off");
    public static final ItemAbility AXE_DIG = ItemAbility.get("axe_dig");
    public static final ItemAbility SHOVEL_DIG = ItemAbility.get("shovel_dig");
    public static final ItemAbility SHOVEL_FLATTEN = ItemAbility.get("shovel_flatten");
    public static final ItemAbility HOE_DIG = ItemAbility.get("hoe_dig");
    public static final ItemAbility HOE_TILL = ItemAbility.get("till");
    public static final ItemAbility SHEARS_DIG = ItemAbility.get("shears_dig");
    public static final ItemAbility SHEARS_HARVEST = ItemAbility.get("shears_harvest");
    public static final ItemAbility SHEARS_CARVE = ItemAbility.get("shears_carve");

    /** What each kind of tool can do by default. */
    public static final java.util.Set<ItemAbility> DEFAULT_AXE_ACTIONS = java.util.Set.of(AXE_DIG, AXE_STRIP, AXE_SCRAPE, AXE_WAX_OFF);
    /**
     * The shovel and shears sets hold fewer abilities than NeoForge's defaults, which also include
     * dousing, disarming, trimming and armor removal, so checks against them can fail here.
     */
    public static final java.util.Set<ItemAbility> DEFAULT_SHOVEL_ACTIONS = java.util.Set.of(SHOVEL_DIG, SHOVEL_FLATTEN);
    public static final java.util.Set<ItemAbility> DEFAULT_HOE_ACTIONS = java.util.Set.of(HOE_DIG, HOE_TILL);
    public static final java.util.Set<ItemAbility> DEFAULT_SHEARS_ACTIONS = java.util.Set.of(SHEARS_DIG, SHEARS_HARVEST, SHEARS_CARVE);
}
