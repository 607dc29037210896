// Stand-in for a Pigeon host API call that VpnMethodHandler.invokeAndReply runs: handle gives its result.
package pigeon;

public interface ApiHandler {
    Object handle();
}
