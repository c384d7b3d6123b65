// Stand-in for the ELD BLE library's EldRawDiagnosticRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Diagnostic (trouble code) line, kept raw: "Diag," then the ELD's own text. Callers read only
 * the line itself.
 */
public class EldRawDiagnosticRecord extends EldBroadcast {
    EldRawDiagnosticRecord(String incomingDataStr) {
        super(incomingDataStr);
    }
}
