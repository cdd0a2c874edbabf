// Stand-in for GeckoLib's DataTickets: only the members that the mod calls.
package com.geckolib.constant;

public class DataTickets {
}
