// Stand-in for the PT tracker library's CompleteFileTransfer (not available): written from its callers.
package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/** Acknowledges the tracker's end of a file transfer (SFE). */
public class CompleteFileTransfer extends BaseResponse {
    public CompleteFileTransfer(int status) {
        super(Type.FT_END, status);
    }
}
