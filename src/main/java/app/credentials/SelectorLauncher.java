package app.credentials;

import credentials.CredentialCallback;

/**
 * Launches the credential selector UI and reports to its callback.
 */
public interface SelectorLauncher {
    CredentialCallback callback();
}
