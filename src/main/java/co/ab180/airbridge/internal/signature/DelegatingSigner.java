/*
 * Offers one shared Signer that forwards every call to a static delegate. The delegate starts as a
 * DefaultSigner, and setCredentials swaps it for a CredentialSigner. Because the field is static,
 * every holder of instance sees the switch.
 */
package co.ab180.airbridge.internal.signature;

public final class DelegatingSigner implements Signer {
    private static Signer delegate;
    public static final DelegatingSigner instance;

    private DelegatingSigner() {

    }

    public final void setCredentials(String appToken, String sdkSecretKey) {
        delegate = new CredentialSigner(appToken, sdkSecretKey);
    }

    @Override
    public String getToken() {
        return delegate.getToken();
    }

    @Override
    public String sign(String httpMethod, long timeStamp) {
        return delegate.sign(httpMethod, timeStamp);
    }

    static {
        instance = new DelegatingSigner();
        delegate = new DefaultSigner();
    }
}
