/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks. A security provider under
 * that name that makes the RSA pair the app asks for (KeyPairGenerator "RSA" with a
 * KeyGenParameterSpec), keeps it in memory under its alias (KeyStore "AndroidKeyStore"), and
 * offers the RSA/ECB/PKCS1Padding cipher under "AndroidKeyStoreBCWorkaround", as the platform
 * does. The host installs it (tests and the start command); the app's code never does.
 */
package standin.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * Registers two providers that share the static map of pairs: the RSA generator fills it under the
 * spec's alias, the AndroidKeyStore store reads it, and the cipher passes its work to the JDK's
 * RSA. Unlike the platform's store, entries live only in memory until forgetAll(), and the private
 * keys are plain JDK keys whose encoding can be read.
 */
public final class AndroidKeyStoreProvider extends Provider {

    /** The pairs made so far, by alias; they live as long as the host process. */
    static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider(String name) {
        super(name, "1.0", "In-memory stand-in for " + name);
    }

    /** Installs the two providers once; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") != null) {
            return;
        }
        Provider store = new AndroidKeyStoreProvider("AndroidKeyStore");
        store.put("KeyStore.AndroidKeyStore", Store.class.getName());
        store.put("KeyPairGenerator.RSA", Generator.class.getName());
        Security.addProvider(store);
        Provider cipher = new AndroidKeyStoreProvider("AndroidKeyStoreBCWorkaround");
        cipher.put("Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName());
        Security.addProvider(cipher);
    }

    /** Forgets every pair, as a fresh device would. */
    public static void forgetAll() {
        ENTRIES.clear();
    }

    /** The certificate that the platform keeps beside a pair; here it only carries the public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            // Gives the bare public key encoding, not the DER certificate that the platform's
            // self-signed certificate encodes.
            return key.getEncoded();
        }

        /**
         * Accepts any key and checks nothing, unlike a real certificate, which throws when its
         * signature does not verify.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate[" + key.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a spec with an alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // KeyGenParameterSpec and KeyPairGeneratorSpec come from the app's class loader; both
            // name their alias through getKeystoreAlias().
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No alias in " + params, e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Always 2048 bits: the spec's key size, purposes and paddings are ignored, unlike
                // the platform, which builds the key from them.
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of this call, not the time the pair was made as the platform does.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by the generator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate() == cert) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** RSA with PKCS#1 padding, done by the JDK's own cipher. */
    public static final class RsaCipher extends CipherSpi {
        private final Cipher rsa;

        public RsaCipher() throws java.security.GeneralSecurityException {
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return rsa.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return rsa.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return rsa.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return rsa.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            rsa.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            rsa.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            rsa.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return rsa.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return rsa.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return rsa.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return rsa.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
