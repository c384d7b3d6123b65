// Stand-in for the PT tracker library's SPNEventParam (not available): written from its callers.
package com.pt.sdk;

/** One SPN value the tracker reports: source address, SPN number and value. */
public class SPNEventParam {
    public final String address;
    public final String spn;
    public final String value;

    public SPNEventParam(BaseRequest req) {
        address = req.getValue(BaseRequest.Key.SPN_ADDR);
        spn = req.getValue(BaseRequest.Key.SPN);
        value = req.getValue(BaseRequest.Key.SPN_VAL);
    }
}
