// Stand-in for the PT tracker library's FileTransferStart (not available): written from its callers.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Announces a firmware file (type, name, size); the tracker's SFS answer starts the binary transfer. */
public class FileTransferStart extends BaseRequest {
    public FileTransferStart(String fileType, String fileName, int fileSize) {
        super(Type.FT_START, 1);
        getKV().put(Key.FILE_TYPE.value(), fileType);
        getKV().put(Key.FILE_NAME.value(), fileName);
        getKV().put(Key.FILE_SIZE.value(), Integer.toString(fileSize));
    }
}
