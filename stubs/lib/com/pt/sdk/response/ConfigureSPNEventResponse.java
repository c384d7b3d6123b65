// Stand-in for the PT tracker library's ConfigureSPNEventResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** The tracker's answer to an SPN configuration request (SSN): status only. */
public class ConfigureSPNEventResponse extends BaseResponse {
    public ConfigureSPNEventResponse(BaseResponse resp) {
        super(resp);
    }
}
