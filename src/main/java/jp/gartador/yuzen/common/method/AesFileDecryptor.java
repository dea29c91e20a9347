/*
 * Decrypts a whole file with AES in CBC mode with PKCS5 padding, taking the key and IV as hex
 * strings. decryptFile turns both hex strings into bytes with hexToBytes and wraps the file stream
 * in a CipherInputStream. It then copies the stream in 4096-byte chunks into an in-memory buffer
 * and returns those bytes. The class keeps no state between calls.
 */
package jp.gartador.yuzen.common.method;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesFileDecryptor {

    @SuppressWarnings("resource")
    //暗号鍵、暗号方式、ファイルからの文字列からファイル内容の複合化
    public static byte[] decryptFile(String aesKeyHexStr,
                                           String aesIvHexStr, String filePath) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // 暗号化ファイルのストリームを取得
        final FileInputStream enFileInput = new FileInputStream(filePath);
        try {

        // 暗号鍵を用意 (16進数文字列 → バイト配列)
        final byte[] aesKeyBytes = hexToBytes(aesKeyHexStr);
        // The IV must decode to 16 bytes, the AES block size, for CBC initialisation to accept it.
        final byte[] aesIvBytes = hexToBytes(aesIvHexStr);

        final AlgorithmParameterSpec aesIv = new IvParameterSpec(
                aesIvBytes);
        SecretKeySpec key = new SecretKeySpec(aesKeyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, aesIv);
        } catch (InvalidAlgorithmParameterException e) {
        }
        CipherInputStream cipherInputStream = new CipherInputStream(
                enFileInput, cipher);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        int count = 0;
        // The whole plaintext is held in memory. The file stream is closed before returning.
        while((count = cipherInputStream.read(buffer, 0, 4096)) != -1){
            outputStream.write(buffer, 0, count);
        }

        outputStream.flush();
        outputStream.flush();

        return outputStream.toByteArray();
        } finally {
            // This close runs on success and on every exception thrown inside the try, so the file
            // handle is never left open by this method.
            enFileInput.close();
        }
    }

    /**
     * Packs each pair of hex characters into one byte, high digit first. For example, "1f" gives
     * (1 << 4) + 15 = 31, and "ff" gives 255, which the byte cast turns into -1. Character.digit
     * accepts both upper and lower case digits. An odd-length string throws
     * StringIndexOutOfBoundsException when charAt reads past the last character.
     */
    public static byte[] hexToBytes(String raw) {
        final int rawLen = raw.length();
        final byte[] bytes = new byte[rawLen / 2];
        for (int i = 0; i < rawLen; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(raw.charAt(i), 16) << 4) + Character
                    .digit(raw.charAt(i + 1), 16));
        }
        return bytes;
    }

}
