// Stand-in for GeckoLib's GeckoLibUtil: only the members that the mod calls.
package com.geckolib.util;

public class GeckoLibUtil {
}
