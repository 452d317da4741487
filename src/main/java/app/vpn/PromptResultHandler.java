/*
 * Function1 with two behaviours picked by type. Type 0 takes an IServiceCallback and passes it a
 * ServiceAction's ordinal and a message through onEvent. Any other type takes a PromptResult and
 * settles a WebView JavaScript prompt with it: it confirms with the returned text, and cancels on
 * failure or on null text.
 */
package app.vpn;

import android.webkit.JsPromptResult;
import android.os.RemoteException;

import app.channel.IServiceCallback;
import app.platform.ErrorReporter;
import app.platform.PromptRequest;
import app.platform.PromptResult;
import app.state.ServiceAction;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

public final class PromptResultHandler implements Function1 {
    /**
     * 0 selects the callback path; every other value selects the prompt path.
     */
    public final int type;
    /**
     * first and second are untyped and cast per type: ServiceAction and String for type 0,
     * PromptRequest and JsPromptResult otherwise.
     */
    public final Object first;
    public final Object second;

    public PromptResultHandler(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.type) {
            default: {
                PromptRequest request = (PromptRequest)this.first;
                JsPromptResult jsPromptResult = (JsPromptResult)this.second;
                PromptResult result = (PromptResult)value;
                // A failed result is reported and cancels the prompt, so the page does not wait.
                if (result.failed) {
                    ErrorReporter reporter = request.callback.reporter;
                    Throwable error = result.error;
                    // A failed result must carry an error; a null one throws here, before anything
                    // is reported.
                    Objects.requireNonNull(error);
                    reporter.getClass();
                    ErrorReporter.report(error);
                    jsPromptResult.cancel();
                    return null;
                }
                String text = (String)result.value;
                if (text != null) {
                    jsPromptResult.confirm(text);
                    return null;
                }
                // A successful result without text cancels rather than confirming an empty string.
                jsPromptResult.cancel();
                return null;
            }
            case 0:
        }
        ServiceAction action = (ServiceAction)this.first;
        String text = (String)this.second;
        // Only the ordinal is sent, so the receiving side must share the ServiceAction declaration
        // order.
        try {
        ((IServiceCallback)value).onEvent(action.ordinal(), text);
        } catch (RemoteException e) {
            // Remote failures are rethrown unchecked, so they reach the caller of invoke.
            throw new IllegalStateException(e);
        }
        return Unit.INSTANCE;
    }
}
