/*
 * Encrypts and decrypts byte arrays with an RSA key pair held in the Android Keystore under one
 * fixed alias, and creates the pair the first time either key is asked for. A single shared
 * instance loads the keystore once; getInstance only swaps the Context, which is read when a new
 * pair's spec is built. encrypt and decrypt handle one RSA block. encryptLong splits input into
 * blocks so longer data fits, and decryptLong reads that output back block by block.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * 公開鍵暗号
 */
public class SecureCode {
    /** 鍵プロバイダ名 */
    private static final String KEY_PROVIDER = "AndroidKeyStore";
    /** 鍵ストアのアルゴリズム */
    private static final String KEY_STORE_ALGORITHM = "RSA";
    /** 鍵ストアのエイリアス */
    private static final String KEY_STORE_ALIAS = "Care-wing";
    /** 暗号アルゴリズム */
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /** 鍵ストア */
    private KeyStore mKeyStore;

    /** シングルトン用インスタンス */
    private static SecureCode sInstance = null;
    
    /** コンテキスト */
    private Context mContext;
    
    /** インスタンスを取得する */
    public static SecureCode getInstance(
            Context context
        ) {
        // The first call builds the instance; later calls only replace its Context, which
        // createKeyPairGeneratorSpec reads whenever a new pair is generated.
        if (null == sInstance) {
            sInstance = new SecureCode(context);
        }
        else {
            sInstance.mContext = context;
        }
        return sInstance;
    }

    /**
     * コンストラクタ
     */
    private SecureCode(
            Context c
        ) {
    	mContext = c;
        try {
            mKeyStore = KeyStore.getInstance(KEY_PROVIDER);
            // The AndroidKeyStore provider is opened by loading with null, since it takes no
            // stream or password. Checked failures are rethrown unchecked, so getInstance fails
            // with a RuntimeException.
            mKeyStore.load(null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("I/O Exception");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Security Exception");
        }
    }

    /** 公開鍵を返す */
    public PublicKey getPublicKey() {
        PublicKey key;

        try {
            // When the alias is missing, the pair is generated, and generation through
            // AndroidKeyStore also stores it under the alias, so later calls read the saved
            // certificate.
            if (mKeyStore.containsAlias(KEY_STORE_ALIAS)) {
                // 鍵が存在する場合
                key = mKeyStore.getCertificate(KEY_STORE_ALIAS).getPublicKey();
            } else {
                // 鍵が存在しない場合
                key = createKeyPair().getPublic();
            }
        } catch(GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable Public Key.");
        }

        return key;
    }

    /** 秘密鍵を返す */
    public PrivateKey getPrivateKey() {
        PrivateKey key;

        try {
            // Keystore entries take no password, so null is passed; the cast holds because the
            // alias names an RSA key pair.
            if (mKeyStore.containsAlias(KEY_STORE_ALIAS)) {
                // 鍵が存在する場合
                key = (PrivateKey)mKeyStore.getKey(KEY_STORE_ALIAS, null);
            } else {
                // 鍵が存在しない場合
                key = createKeyPair().getPrivate();
            }
        } catch(GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable Private Key.");
        }
        
        return key;
    }
    /** 鍵ペアを生成する */
    private KeyPair createKeyPair() {
        KeyPairGenerator generator;
        try {
            // Generating through the AndroidKeyStore provider keeps the private key inside the
            // keystore; on any setup failure this method returns null.
            generator = KeyPairGenerator.getInstance(KEY_STORE_ALGORITHM, KEY_PROVIDER);
            generator.initialize(createKeyPairGeneratorSpec());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }

        return generator.generateKeyPair();
    }
    
    /** KeyPairGeneratorSpec を生成する */
    private KeyPairGeneratorSpec createKeyPairGeneratorSpec() {
        // The certificate is valid from now for 100 years; the serial number and the CN subject
        // built from the alias are fixed values.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);
        return new KeyPairGeneratorSpec.Builder(mContext)
                .setAlias(KEY_STORE_ALIAS)
                .setSubject(new X500Principal(String.format("CN=%s", KEY_STORE_ALIAS)))
                .setSerialNumber(BigInteger.valueOf(100000))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
    }

    /** 暗号化する */
    public byte[] encrypt(byte[] data) throws RuntimeException {
        try{
            // The input must fit in one block, the key size in bytes minus 11 (e.g. 245 bytes for
            // a 2048-bit key); otherwise doFinal fails and the error is rethrown as a
            // RuntimeException.
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            byte[] dst = cipher.doFinal(data);
            return dst;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Encryption failed.");
        }
    }

    public byte[] encryptLong(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            PublicKey publicKey = getPublicKey();
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding leaves the modulus size minus 11 bytes per block.
            int blockSize = (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8 - 11;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Each block is encrypted on its own and the results are appended in order.
            int offset = 0;
            // A do-while runs doFinal at least once, so empty input still yields one encrypted
            // block.
            do {
                // For a 2048-bit key blockSize is 256 - 11 = 245, so 600 bytes go as 245, 245 and
                // 110 bytes, each turning into 256 bytes of ciphertext, 768 in all.
                int len = Math.min(blockSize, data.length - offset);
                bos.write(cipher.doFinal(data, offset, len));
                offset += len;
            } while (offset < data.length);

            byte val[] = bos.toByteArray();

            return val;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Encryption failed.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Encryption failed.");
        }
    }

    /** 復号する */
    public byte[] decrypt(byte[] data) throws RuntimeException {
        try {
        	Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        	// Only one block can be decrypted here; longer ciphertext from encryptLong must go
        	// through decryptLong.
        	cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
        	byte[] dst = cipher.doFinal(data);
        	return dst;
        } catch(GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Decryption failed.");
        }
    }
    
    public byte[] decryptLong(byte[] data) {

        try {

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            // Ciphertext blocks are the full modulus size, with no padding overhead, e.g. 256
            // bytes for a 2048-bit key; the public key is read only to learn that size.
            int blockSize = (((RSAKey) getPublicKey()).getModulus().bitLength() + 7) / 8;

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Each read takes one RSA block, whose size is set by the key.
            byte[] buff = new byte[blockSize];
            int bytes;
            // Reading blockSize bytes at a time splits encryptLong output back into its blocks; a
            // short final read is passed to doFinal as it is. Empty input returns an empty array.
            while ((bytes = bis.read(buff, 0, buff.length)) != -1) {
                bos.write(cipher.doFinal(buff, 0, bytes));
            }

            bos.close();
            byte val[] = bos.toByteArray();

            return val;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Decryption failed.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Decryption failed.");
        }
    }
}
