package co.ab180.airbridge.internal.signature;

import java.security.GeneralSecurityException;

/**
 * Signs with the config's secret: HMAC-SHA256, keyed with the secret key, of the HTTP method and
 * the time stamp padded to 16 digits, as 64 hex digits.
 */
public final class CredentialSigner implements Signer {
    private final String appToken;
    private final String secretKey;

    public CredentialSigner(String appToken, String secretKey) {
        this.appToken = appToken;
        this.secretKey = secretKey;
    }

    @Override
    public String getToken() {
        return appToken;
    }

    @Override
    public String sign(String httpMethod, long timeStamp) {
        try {
            // The message is the method followed by the padded stamp. For example, "POST" with
            // 1700000000000, which has 13 digits, gets three pad characters to reach 16.
            String signature = Hmac.generate(httpMethod + SignatureUtils.padLeft(String.valueOf(timeStamp), 16), secretKey, "HmacSHA256");
            // Output that fails the check is returned as null, the same as a thrown failure.
            return SignatureUtils.isValidSignature(signature) ? signature : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
