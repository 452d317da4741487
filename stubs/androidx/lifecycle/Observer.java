// Stand-in for androidx.lifecycle.Observer (AndroidX lifecycle-common; an AAR that Maven here cannot
// put on the class path): the callback a LiveData calls with each new value.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
