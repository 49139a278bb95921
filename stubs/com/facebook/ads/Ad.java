// Stand-in for the ad SDK: no ad service is reached.
package com.facebook.ads;

public interface Ad {
}
