// Stand-in for the Vungle SDK's play settings (com.vungle.warren.AdConfig).
package com.vungle.warren;

public class AdConfig {
}
