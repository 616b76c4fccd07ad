package com.obvolio.www.hk258;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * Raw RSA with a public key read from a PEM file in the assets. The key's DER is parsed here, as
 * the platform's KeyFactory may refuse a key as small as 128 bits.
 */
public class RSAUtils {

    /**
     * Reads a "PUBLIC KEY" (SubjectPublicKeyInfo) or "RSA PUBLIC KEY" (PKCS#1) PEM asset; null when
     * the asset is missing or does not hold an RSA public key.
     */
    public static RSAPublicKeySpec getPublicKeyFromAssets(Context ctx, String assetName) {
        try {
            InputStream in = ctx.getAssets().open(assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();

            StringBuilder base64 = new StringBuilder();
            for (String line : out.toString("US-ASCII").split("\n")) {
                if (!line.startsWith("-----")) {
                    base64.append(line.trim());
                }
            }
            byte[] seq = readElement(Base64.decode(base64.toString(), Base64.DEFAULT), new int[]{0}, 0x30);
            int[] pos = {0};
            if (seq[0] == 0x30) {
                // SubjectPublicKeyInfo: skip the algorithm, the PKCS#1 key is in the BIT STRING.
                readElement(seq, pos, 0x30);
                byte[] bits = readElement(seq, pos, 0x03);
                if (bits[0] != 0) {
                    return null;
                }
                seq = readElement(bits, new int[]{1}, 0x30);
                pos[0] = 0;
            }
            BigInteger modulus = new BigInteger(1, readElement(seq, pos, 0x02));
            BigInteger exponent = new BigInteger(1, readElement(seq, pos, 0x02));
            if (modulus.signum() == 0 || exponent.signum() == 0) {
                return null;
            }
            return new RSAPublicKeySpec(modulus, exponent);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns c^e mod n for the data as an unsigned number, without leading zero bytes. */
    public static byte[] decryptDataByPubkey(byte[] data, RSAPublicKeySpec key) {
        if (data == null || key == null) {
            return null;
        }
        byte[] m = new BigInteger(1, data).modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
        int start = 0;
        while (start < m.length && m[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(m, start, m.length);
    }

    /** Returns the content of the DER element at pos[0], which must have the given tag, and moves pos[0] past it. */
    private static byte[] readElement(byte[] der, int[] pos, int tag) throws IOException {
        int p = pos[0];
        if ((der[p++] & 0xff) != tag) {
            throw new IOException("unexpected DER tag");
        }
        int len = der[p++] & 0xff;
        if (len >= 0x80) {
            int count = len & 0x7f;
            if (count == 0 || count > 3) {
                throw new IOException("unsupported DER length");
            }
            len = 0;
            for (int i = 0; i < count; i++) {
                len = (len << 8) | (der[p++] & 0xff);
            }
        }
        if (p + len > der.length) {
            throw new IOException("truncated DER");
        }
        pos[0] = p + len;
        return Arrays.copyOfRange(der, p, p + len);
    }
}
