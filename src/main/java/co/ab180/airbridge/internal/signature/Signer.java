package co.ab180.airbridge.internal.signature;

/**
 * Signs the SDK's requests: the token names the secret, and sign gives the signature of a request
 * made with the HTTP method at the time stamp, or null where none is added.
 */
public interface Signer {
    String getToken();

    /**
     * A null return means the request carries no signature.
     */
    String sign(String httpMethod, long timeStamp);
}
