/*
 * Builds a control frame from four stick bytes, eight flag bits and one extra byte. Getdata(1)
 * returns a 13-byte binary frame. Any other flag returns an 11-byte frame rendered as
 * space-separated two-digit hex text in UTF-8, and falls back to the raw bytes if that encoding is
 * unavailable.
 */
package com.privavio.unity.wifi.sxufo.udp;

import java.io.UnsupportedEncodingException;

public class CarProtocol {
    public byte ail;
    public byte ele;
    public byte thr;
    public byte rudd;

    public int b1 = 0;
    public int b2 = 0;
    public int b3 = 0;
    public int b4 = 0;
    public int b5 = 0;
    public int b6 = 0;
    public int b7 = 0;
    public int b8 = 0;

    public byte duoji = 0;

    /**
     * Single-bit masks from 1 to 128. The b fields are OR-ed into byte 5, so b1=v1 and b3=v3 give
     * 0x05.
     */
    public static int v1 = 1;
    public static int v2 = 2;
    public static int v3 = 4;
    public static int v4 = 8;
    public static int v5 = 16;
    public static int v6 = 32;
    public static int v7 = 64;
    public static int v8 = 128;

    public byte[] Getdata(int flag) {
        String ByteData = "";
        byte[] mSendByte;
        if (flag != 1) {
            mSendByte = new byte[11];
            mSendByte[0] = 'f';
            mSendByte[1] = ail;
            mSendByte[2] = ele;
            mSendByte[3] = thr;
            mSendByte[4] = rudd;
            mSendByte[5] = (byte) (b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8);

            // The checksum is the XOR of bytes 1 to 5. For example, ail 0x10, ele 0x20, thr 0x30,
            // rudd 0x40 and flags 0 give 0x40.
            int sum = 0xff & (mSendByte[1] ^ mSendByte[2] ^ mSendByte[3] ^ mSendByte[4] ^ mSendByte[5]);
            mSendByte[6] = (byte) sum;

            mSendByte[7] = (byte) 0x99;
            mSendByte[8] = (byte) 0x66;
            mSendByte[9] = (byte) 0x00;
            mSendByte[10] = (byte) 0x01;
            for (int i = 0; i < mSendByte.length; i++) {
                String byte_str = null;
                // Pads values 0 to 15 to two digits. %x on a negative byte prints its unsigned
                // value, so 0x99 yields 99 and every byte becomes two characters.
                if (mSendByte[i] <= 0x0f && mSendByte[i] >= 0x00) {
                    byte_str = "0" + String.format("%x", mSendByte[i]);
                } else {
                    byte_str = String.format("%x", mSendByte[i]);
                }
                if (i == 0) {
                    ByteData = byte_str;
                } else {
                    ByteData = ByteData + " " + byte_str;
                }
            }
            try {
                return ByteData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return mSendByte;
            }
        } else {
            mSendByte = new byte[13];
            mSendByte[0] = 'f';
            mSendByte[1] = ail;
            mSendByte[2] = ele;
            mSendByte[3] = thr;
            mSendByte[4] = rudd;
            mSendByte[5] = (byte) (b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8);

            int sum = 0xff & (mSendByte[1] ^ mSendByte[2] ^ mSendByte[3] ^ mSendByte[4] ^ mSendByte[5]);
            mSendByte[6] = (byte) sum;

            mSendByte[7] = (byte) 0x99;
            mSendByte[8] = (byte) 0x77;
            // Only this frame carries duoji, at index 9, and it ends with 0x88.
            mSendByte[9] = duoji;
            mSendByte[10] = (byte) 0x00;
            mSendByte[11] = (byte) 0x00;
            mSendByte[12] = (byte) 0x88;
            return mSendByte;
        }

    }
}
