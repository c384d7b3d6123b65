// Stand-in for the ST20 library's ProgressUpdate (not available): written from its only caller, Command,
// which keeps one without reading anything from it.
package com.norlera.library.infrastructure.communication.ftdi.update;

/**
 * Progress attached to a bootloader command.
 */
public class ProgressUpdate {
}
