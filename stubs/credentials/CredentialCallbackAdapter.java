// Stand-in for the function that androidx.credentials' Play services provider hands a cleared credential's result to.
package credentials;

public interface CredentialCallbackAdapter {
    void invoke(Object result);
}
