// Stand-in for the PT tracker library's GetSystemVarResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** SGV: a system variable's tag and value. */
public class GetSystemVarResponse extends BaseResponse {
    public final String mTag;
    public final String mVal;

    public GetSystemVarResponse(BaseResponse resp) {
        super(resp);
        mTag = getValue(Key.SV_TAG);
        mVal = getValue(Key.SV_VAL);
    }
}
