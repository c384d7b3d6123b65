// Stand-in for the PT tracker library's FileTransferResultRequest (not available): written from its callers.
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;

/** The tracker's end of a file transfer (RFE): "fus" 0 when the file was taken, otherwise an error code. */
public class FileTransferResultRequest extends BaseRequest {
    public enum FUP_STATUS { FILE_OK, FILE_ERROR }

    public FileTransferResultRequest(BaseRequest req) {
        super(req);
    }

    public FUP_STATUS getUpdateStatus() {
        return "0".equals(getValue(Key.fus)) ? FUP_STATUS.FILE_OK : FUP_STATUS.FILE_ERROR;
    }
}
