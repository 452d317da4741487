/*
 * Watches a child process in one of two modes chosen by kind. Mode 0 drains the process's standard
 * output as UTF-8 lines and passes each one to a callback. Any other mode blocks until the process
 * exits, then clears the shared running flag and the process reference in SingboxProcessState.
 */
package app.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

public final class ProcessMonitor implements Runnable {

    /** 0 reads the process output line by line; any other value waits for the process to exit. */
    public final int kind;

    public final Process process;

    public ProcessMonitor(Process process, int kind) {
        this.kind = kind;
        this.process = process;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Process process = this.process;
                try {
                    // Mutable int holder handed to the callback, so its value carries over from
                    // one line to the next.
                    Ref.IntRef ref = new Ref.IntRef();
                    InputStream inputStream = process.getInputStream();
                    inputStream.getClass();
                    Charset charset = Charsets.UTF_8;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                    app.vpn.CallbackAdapter callback = new app.vpn.CallbackAdapter(3, ref);
                    try {
                        // lineSequence reads lazily, so this loop keeps running until the process
                        // closes its output stream.
                        for (Iterator it = TextStreamsKt.lineSequence(reader).iterator(); it.hasNext();) {
                            callback.invoke(it.next());
                        }
                    } catch (Throwable th) {
                        // closeFinally closes the reader while keeping th as the exception that
                        // propagates.
                        CloseableKt.closeFinally(reader, th);
                        throw th;
                    }
                    reader.close();
                } catch (Exception ignored) {
                    // reading the output is best effort
                }
                return;
            }
            default: {
                Process process = this.process;
                try {
                    int exitCode = process.waitFor();
                    Log.d("V2Ray/SingboxProcess", "sing-box process exited with code: " + exitCode);
                    // The running flag is cleared whichever process ends, while the stored process
                    // is cleared only when it is still this one, so a process started in the
                    // meantime stays recorded.
                    SingboxProcessState.running = false;
                    if (Intrinsics.areEqual(SingboxProcessState.process, process)) {
                        SingboxProcessState.process = null;
                    }
                } catch (InterruptedException unused) {
                    SingboxProcessState.running = false;
                    if (Intrinsics.areEqual(SingboxProcessState.process, process)) {
                        SingboxProcessState.process = null;
                    }
                } catch (Throwable th) {
                    SingboxProcessState.running = false;
                    if (Intrinsics.areEqual(SingboxProcessState.process, process)) {
                        SingboxProcessState.process = null;
                    }
                    throw th;
                }
                return;
            }
        }
    }
}
