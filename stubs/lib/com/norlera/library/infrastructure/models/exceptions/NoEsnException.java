// Stand-in for the ST20 library's NoEsnException (not available): written from its callers.
package com.norlera.library.infrastructure.models.exceptions;

/**
 * The device's ESN (device id) is not known yet.
 */
public class NoEsnException extends Exception {
}
