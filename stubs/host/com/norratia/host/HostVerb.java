// Host runner extension: a stand-in family's script verbs (attach a device, feed it, ...).
package com.norratia.host;

public interface HostVerb {

    /** Runs the verb if it is this family's; returns false when it is not. */
    boolean run(Host host, String verb, Object value) throws Exception;
}
