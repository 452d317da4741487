// Stand-in for androidx.lifecycle.LiveData (AndroidX lifecycle-livedata-core AAR): a value holder
// whose observers are told of each new value on the main thread. Only the forever-observers that
// this project uses are kept (no LifecycleOwner). As in the library, setValue and observeForever
// must run on the main thread, postValue may run on any thread and posts to the main Looper
// (values posted before that runs are folded into the last one), and a new observer is given the
// current value at once when a value was ever set.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();

    private final Object dataLock = new Object();
    private final Map<Observer<? super T>, int[]> observers = new LinkedHashMap<>();
    private volatile Object data;
    private volatile Object pendingData = NOT_SET;
    private int version;
    private final Runnable postValueRunnable = new Runnable() {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            Object newValue;
            synchronized (dataLock) {
                newValue = pendingData;
                pendingData = NOT_SET;
            }
            setValue((T) newValue);
        }
    };

    public LiveData(T value) {
        data = value;
        version = 0;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object value = data;
        return value != NOT_SET ? (T) value : null;
    }

    public void observeForever(Observer<? super T> observer) {
        assertMainThread("observeForever");
        if (observers.containsKey(observer)) {
            return;
        }
        int[] lastVersion = {-1};
        observers.put(observer, lastVersion);
        considerNotify(observer, lastVersion);
    }

    public void removeObserver(Observer<? super T> observer) {
        assertMainThread("removeObserver");
        observers.remove(observer);
    }

    protected void postValue(T value) {
        boolean postTask;
        synchronized (dataLock) {
            postTask = pendingData == NOT_SET;
            pendingData = value;
        }
        if (postTask) {
            new Handler(Looper.getMainLooper()).post(postValueRunnable);
        }
    }

    protected void setValue(T value) {
        assertMainThread("setValue");
        version++;
        data = value;
        for (Map.Entry<Observer<? super T>, int[]> entry : new LinkedHashMap<>(observers).entrySet()) {
            if (observers.containsKey(entry.getKey())) {
                considerNotify(entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(Observer<? super T> observer, int[] lastVersion) {
        if (lastVersion[0] >= version) {
            return;
        }
        lastVersion[0] = version;
        observer.onChanged((T) data);
    }

    private static void assertMainThread(String methodName) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Cannot invoke " + methodName + " on a background thread");
        }
    }
}
