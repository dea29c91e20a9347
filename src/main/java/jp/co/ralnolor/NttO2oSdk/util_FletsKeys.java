/*
 * Package-private constants: an AES key made from a string's bytes in the platform default
 * charset, and an IV given as Base64.
 */
package jp.co.ralnolor.NttO2oSdk;

/**
 * 光ステーション認証(login_identityの暗号化)のAES鍵とIV
 */
class util_FletsKeys {
	static final byte[] AES_KEY = "NtiB4wKivgnTeu16".getBytes();
	static final String IV_BASE64 = "AAECAwQFBgcICQoLDA0ODw==";
}
