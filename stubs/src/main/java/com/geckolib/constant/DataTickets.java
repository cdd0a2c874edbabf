// Stand-in for GeckoLib's DataTickets: only the members that the mod calls.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;


public class DataTickets {
    /** The body yaw of an entity, in degrees. */
    public static final DataTicket<Float> ENTITY_BODY_YAW = DataTicket.create("entity_body_yaw", Float.class);
}
