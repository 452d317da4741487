// Stand-in for androidx.lifecycle.MutableLiveData (AndroidX lifecycle-livedata-core AAR): a LiveData
// whose setValue (main thread) and postValue (any thread; delivered through the main Looper) are public.
package androidx.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    public MutableLiveData(T value) {
        super(value);
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
