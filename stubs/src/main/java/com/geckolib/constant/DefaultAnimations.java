// Stand-in for GeckoLib's DefaultAnimations: only the members that the mod calls.
package com.geckolib.constant;

public class DefaultAnimations {
}
