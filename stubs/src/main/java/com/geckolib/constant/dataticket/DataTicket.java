// Stand-in for GeckoLib's DataTicket: only the members that the mod calls.
package com.geckolib.constant.dataticket;

public class DataTicket<T> {
}
