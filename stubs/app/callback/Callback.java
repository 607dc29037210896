// Stand-in for kotlin.jvm.functions.Function0 under a second name: the () -> Unit that CallbackRunnable runs.
package app.callback;

public interface Callback extends kotlin.jvm.functions.Function0<kotlin.Unit> {}
