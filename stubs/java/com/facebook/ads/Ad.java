/*
 * Stand-in for Facebook Audience Network (com.facebook.ads): the ad handed to a listener's
 * callbacks. The stand-ins serve no ad; a load only ever reports a no-fill error.
 */
package com.facebook.ads;

public interface Ad {
}
