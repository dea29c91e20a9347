/*
 * Holds two separate decryption paths and an MD5 helper. loadEncryptedAsset decrypts a bundled
 * asset with a key and IV read from a second, Base64-encoded JSON asset. initKeys creates random
 * AES material once per preferences file, stores it Base64-encoded in SharedPreferences and keeps
 * it in static fields. encrypt and decrypt call initKeys lazily and both use that stored 256-bit
 * key and IV, so text encrypted by one can be read back by the other on the same install. Checked
 * exceptions in loadEncryptedAsset, encrypt and decrypt are caught and end in an empty or partial
 * string.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppConfig;

//暗号化・復号処理クラス
public class CryptoUtil {

    private Context context;
    /**
     * Bit length for the SECRET_KEY entry only; the SECRET_AES_KEY entry is generated at 256 bits.
     */
    private static int keySize = 128;
    private static SecretKeySpec secretKey;
    /**
     * These fields are static, so the material loaded by initKeys is shared by every caller in the
     * process.
     */
    private static SecretKeySpec secretAesKey;
    private static IvParameterSpec secretIv;

    public CryptoUtil(Context c){
        this.context = c;
    }

    /**
     * A null file name makes loadEncryptedAsset fall back to its default asset, data/data.dat.
     */
    public static String loadData(Context context) {

        return loadEncryptedAsset(context,null);

    }

    public static String loadEncryptedAsset(Context context, String fileName) {

        // ファイルの読込にはInputStreamを使う
        InputStream in = null;
        StringBuilder result = new StringBuilder("");

        try {

            // The key asset is Base64 text that decodes to a JSON object whose values are the hex
            // key and the hex IV.
            byte[] keyData = Base64.decode(CommonMethod.readAssetText(context,"data","data2.dat").getBytes(), Base64.DEFAULT);
            String keyJson = new String(keyData);
            final JSONObject keyObject = new JSONObject(keyJson);
            Iterator<String> keys = keyObject.keys();
            String key1 = "";
            String key2 = "";
            // The first value read goes to key1 and every later value goes to key2, so with more
            // than two entries the last one read wins. For a two-entry object the order does not
            // matter, because the length test below chooses the roles.
            while( keys.hasNext() ) {
                String key = keys.next();
                if(key1.equals("")){
                    key1 = keyObject.getString(key);
                }else{
                    key2 = keyObject.getString(key);
                }
            }

            char[] keyChar = new char[1];
            char[] ivChar = new char[1];
            // The longer hex string becomes the key and the shorter one the IV. For example, 64
            // hex characters give a 32-byte AES-256 key, and 32 give a 16-byte IV. On equal
            // lengths, key2 becomes the key.
            if(key1.length() > key2.length()){
                keyChar = key1.toCharArray();
                ivChar = key2.toCharArray();
            }else{
                keyChar = key2.toCharArray();
                ivChar = key1.toCharArray();
            }

            // Hex.decodeHex throws DecoderException on an odd length or a non-hex character, and
            // the catch below then leaves the result empty.
            byte[] ivByte = Hex.decodeHex(ivChar);
            byte[] secretKeyByte = Hex.decodeHex(keyChar);

            // A null or empty name selects the default asset; both branches open the chosen path
            // from the app's assets.
            if (fileName == null || fileName.length() == 0) {
                fileName = "data/data.dat";
                in = context.getAssets().open(fileName);
            } else {
                in = context.getAssets().open(fileName);
            }

            // For AES, the PKCS7 name gives the same 16-byte-block padding as the PKCS5 name used
            // by the other methods.
            Cipher cipher =Cipher.getInstance("AES/CBC/PKCS7Padding");

            SecretKeySpec secretkey = new SecretKeySpec(secretKeyByte, "AES");
            // Only the first getBlockSize() bytes of the decoded IV are used, which is 16 for AES.
            cipher.init(Cipher.DECRYPT_MODE, secretkey, new IvParameterSpec(ivByte, 0, cipher.getBlockSize()));

            CipherInputStream cipherInputStream = new CipherInputStream(in, cipher);

            byte[] buffer = new byte[1024];

            int readcount  = -1;
            // Each chunk of up to 1024 decrypted bytes is decoded as UTF-8 and appended. A failure
            // mid-stream returns whatever was appended before it.
            while ((readcount = cipherInputStream.read(buffer)) > -1) {
                result.append(new String(buffer, 0, readcount, "UTF-8"));
            }


        } catch (NoSuchAlgorithmException e) {

        } catch (DecoderException e) {

        } catch (InvalidKeyException e) {

        } catch (InvalidAlgorithmParameterException e) {

        } catch (NoSuchPaddingException e) {

        } catch (UnsupportedEncodingException e) {

        } catch (IOException e) {

        } catch (JSONException e) {

        } finally {

            // The asset stream is closed on every path, and an error while closing is ignored.
            if (in != null) {

                try {

                    in.close();

                } catch (IOException e) {

                }

            }

        }

        // The result is an empty string when the key asset or the cipher setup fails before any
        // data is read.
        return result.toString();
    }


    // md5ハッシュ化
    public static String md5Hex(String src) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] bytes = null;

        // Hashing the UTF-8 bytes makes the digest independent of the device's default charset.
        bytes = src.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");

        byte[] bytesHash = null;
        bytesHash = md.digest(bytes);

        // BigInteger(1, ...) reads the 16-byte digest as a positive number, and that number drops
        // leading zero bytes. %032x pads it back to 32 lowercase hex digits, so a digest starting
        // with byte 0x0a still prints as "0a...".
        return String.format("%032x", new BigInteger(1, bytesHash));
    }

    /**
     * Loads or creates three entries in one preferences file named from AppConfig's pref key and
     * container app id: a 128-bit SECRET_KEY, a 256-bit SECRET_AES_KEY and a 16-byte
     * SECRET_AES_IV. Each entry is generated only when it is missing. Later runs therefore reuse
     * the stored values, and text encrypted earlier stays decryptable.
     */
    public static void initKeys(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId() , Context.MODE_PRIVATE);
        String savedKey = prefs.getString("SECRET_KEY", null);

        // A missing entry generates and stores a new key. A stored entry is decoded with the same
        // flags it was written with.
        if (savedKey == null) {

            try {
                KeyGenerator aesKey = KeyGenerator.getInstance("AES");
                SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
                aesKey.init(keySize, rand);

                secretKey = (SecretKeySpec) aesKey.generateKey();

                // URL_SAFE uses - and _ in place of + and /, and NO_WRAP omits line breaks. Every
                // encode and decode of these entries must use the same flags.
                String keyString = Base64.encodeToString(secretKey.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("SECRET_KEY", keyString);
                editor.apply();

            } catch (NoSuchAlgorithmException e) {
            }

        } else {

            byte[] decodedKey = Base64.decode(savedKey, Base64.URL_SAFE | Base64.NO_WRAP);
            secretKey = new SecretKeySpec(decodedKey, "AES");

        }

        savedKey = prefs.getString("SECRET_AES_KEY", null);

        if (savedKey == null) {

            try {

                KeyGenerator kgen = KeyGenerator.getInstance("AES");
                // 256 bits gives the 32-byte key that encrypt and decrypt use.
                kgen.init(256, SecureRandom.getInstance("SHA1PRNG"));
                secretAesKey = (SecretKeySpec) kgen.generateKey();

                String keyString = Base64.encodeToString(secretAesKey.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("SECRET_AES_KEY", keyString);
                editor.apply();

                // Reading the value straight back works because apply() has already updated the
                // in-memory preferences. The key is then rebuilt from its stored form, as on later
                // runs.
                savedKey = prefs.getString("SECRET_AES_KEY", null);

                byte[] decodedKey = Base64.decode(savedKey, Base64.URL_SAFE | Base64.NO_WRAP);
                secretAesKey = new SecretKeySpec(decodedKey, "AES");

            } catch (NoSuchAlgorithmException e) {
            }

        } else {

            byte[] decodedKey = Base64.decode(savedKey, Base64.URL_SAFE | Base64.NO_WRAP);
            secretAesKey = new SecretKeySpec(decodedKey, "AES");

        }

        String iv = prefs.getString("SECRET_AES_IV", null);

        if (iv == null) {

            try {

                SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
                // 16 random bytes match the AES block size that the CBC IV must have.
                byte[] seed = new byte[16];
                rand.nextBytes(seed);
                secretIv = new IvParameterSpec(seed);

                String keyString = Base64.encodeToString(secretIv.getIV(), Base64.URL_SAFE | Base64.NO_WRAP);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("SECRET_AES_IV", keyString);
                editor.apply();

                iv = prefs.getString("SECRET_AES_IV", null);

                byte[] decodedKey = Base64.decode(iv, Base64.URL_SAFE | Base64.NO_WRAP);
                secretIv = new IvParameterSpec(decodedKey);

            } catch (NoSuchAlgorithmException e) {
            }

        } else {

            byte[] decodedKey = Base64.decode(iv, Base64.URL_SAFE | Base64.NO_WRAP);
            secretIv = new IvParameterSpec(decodedKey);

        }

    }

    public static String decrypt(Context context, String crypted) {

        try {

            // Keys are loaded on first use; after that the static fields are reused without
            // reading preferences again.
            if (secretAesKey == null || secretIv == null) {

                initKeys(context);

            }

            // Input must be URL-safe, unwrapped Base64 as produced by encrypt, and must decode to
            // a whole number of 16-byte blocks.
            byte[] decodedData = Base64.decode(crypted, Base64.URL_SAFE | Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, secretAesKey, secretIv);
            // A wrong key, a wrong IV or damaged data typically surfaces here as
            // BadPaddingException, and the method then returns an empty string.
            byte[] decryptedData = cipher.doFinal(decodedData);
            return new String(decryptedData, "UTF-8");

        } catch (UnsupportedEncodingException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        }

        // Any caught failure returns an empty string, which callers cannot tell apart from a
        // decrypted empty text.
        return "";

    }

    public static String encrypt(Context context, String plainText) {

        try {

            byte[] data = null;

            if (secretAesKey == null || secretIv == null) {

                initKeys(context);

            }
            data = plainText.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Key and IV come from the shared static fields, which is what lets decrypt reverse
            // this output.
            cipher.init(Cipher.ENCRYPT_MODE, secretAesKey, secretIv);

            byte[] encrypted = cipher.doFinal(data);
            // For example, "abc" is 3 bytes, padded to one 16-byte block, which encodes to 24
            // Base64 characters including two = characters.
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);

        } catch (UnsupportedEncodingException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        }

        return "";

    }

}
