package com.lanvavo.diguogameshow;

/**
 * Reports from the house views that have no item to hand, passed on to the game's delegate.
 */
public class MeltenoGameShowResponder {

    /**
     * The token goes in the placement argument; without a delegate the report is dropped.
     */
    public static void didHideNative(String token) {
        MeltenoGameShowDelegate delegate = MeltenoGameShow.getDelegate();
        if (delegate != null) {
            delegate.didHideNative(token);
        }
    }
}
