// Stand-in for the ST20 library's IStMessage (not available): written from its callers.
package com.norlera.library.infrastructure.models;

import java.io.Serializable;

/**
 * A message read from the ST20 in normal mode: a report line or a command reply. Serializable,
 * as it travels in a Bundle to the update handler.
 */
public interface IStMessage extends Serializable {
}
