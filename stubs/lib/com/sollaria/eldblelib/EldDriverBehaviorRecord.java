// Stand-in for the ELD BLE library's EldDriverBehaviorRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/** A parameter broadcast; callers only test a record's type against it (EldBroadcast), none reads it. */
public class EldDriverBehaviorRecord extends EldBroadcast {
}
