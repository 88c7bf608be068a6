package co.ab180.airbridge.internal.signature;

/**
 * The signer while the config gives no secret: it adds no signature.
 */
public final class DefaultSigner implements Signer {
    @Override
    public String getToken() {
        // With no token and no signature, requests go out without either.
        return null;
    }

    @Override
    public String sign(String httpMethod, long timeStamp) {
        return null;
    }
}
