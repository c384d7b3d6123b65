/*
 * Parses a hex text stream, one record per line, into WritePayload objects kept in file order,
 * with every record type included. Parsing happens in the constructor. Each record's full address
 * joins the upper bytes from the latest type 04 record with the record's own 16-bit address. Read
 * errors are logged and leave the list holding the lines read so far, and the caller owns and
 * closes the stream.
 */
package com.norlera.library.infrastructure.communication.ftdi.update;

import android.util.Log;

import com.norlera.library.StringUtilities;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class HexFile {

    private static final String TAG = HexFile.class.getSimpleName();
    private List<WritePayload> mPayloadList = new ArrayList<>();
    private byte[] mBaseAddress;

    public HexFile(InputStream inputStream) {

        parseFile(inputStream);
    }

    public List<WritePayload> getPayloadList() {
        return mPayloadList;
    }

    private void parseFile(InputStream inputStream) {
        String line;

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // Every line read adds one entry, so list positions follow the file's line order.
            while ((line = bufferedReader.readLine()) != null) {
                mPayloadList.add(parseLine(line));
            }

        } catch (FileNotFoundException fe) {
            Log.d(TAG, "File not found.  " + fe.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void printFile() {
        for (WritePayload p : mPayloadList) {
            Log.d(TAG, p.toString());
        }
    }

    private WritePayload parseLine(String line) {

        if (line == null) {
            return null;
        }

        // The leading colon becomes a space and is trimmed off, leaving only hex digits to decode.
        line = line.replace(':', ' ').trim();

        WritePayload writePayload = new WritePayload();

        byte[] data;

        StringUtilities.splitHexString(line);
        data = StringUtilities.hexStringToByteArray(line);

        // Decoded record layout: byte 0 is the length, bytes 1-2 the address, byte 3 the type,
        // then length data bytes and one checksum byte. For example, a line starting 10 01 20 00
        // holds 16 data bytes at offset 0x0120.
        byte[] length = StringUtilities.copyBytes(data, 0, 1);
        byte[] address = StringUtilities.copyBytes(data, 1, 2);
        byte[] type = StringUtilities.copyBytes(data, 3, 1);
        byte[] payload = StringUtilities.copyBytes(data, 4, length[0]);
        byte[] checksum = StringUtilities.copyBytes(data, 4 + length[0], 1);

        // Built before the type check, so a 04 record's own address uses the previous base and its
        // new base applies from the next line on. For example, base 08 00 with address 01 20 gives
        // 08000120.
        String addressString = StringUtilities.getHexValueConcatenatedString(mBaseAddress) +
                StringUtilities.getHexValueConcatenatedString(address);

        // Extended linear address record: its payload becomes the upper address bytes
        if (type[0] == (byte)0x04) {
            mBaseAddress = payload;
        }

        // Parsed as an int, so a full address above 0x7FFFFFFF throws NumberFormatException.
        writePayload.setAddress(Integer.parseInt(addressString, 16));
        writePayload.setType(type[0]);
        writePayload.setPayload(payload);
        writePayload.setChecksum(checksum[0]);

        return writePayload;
    }
}
