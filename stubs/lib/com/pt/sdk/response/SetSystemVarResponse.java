// Stand-in for the PT tracker library's SetSystemVarResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** The tracker's answer to a set-system-variable request (SSV). */
public class SetSystemVarResponse extends BaseResponse {
    public SetSystemVarResponse(BaseResponse resp) {
        super(resp);
    }
}
