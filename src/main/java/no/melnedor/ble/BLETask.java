/*
 * Base for queued BLE operations: a Runnable started on the UI thread, a createID key that routes
 * the GATT response back to it, and an optional callback that receives that response.
 */
package no.melnedor.ble;

import android.util.Log;

public abstract class BLETask<R> implements Runnable{

    private static final String TAG = BLETask.class.getName();

    private final BLECallback callback;

    public abstract String createID();

    public void callback(Object returnVal){
        // returnVal is null when the worker's two-second wait timed out.
        Log.i(TAG, getClass().getName() + " callback exists: " + (callback != null));
        if(callback != null){
            callback.update(returnVal);
        }
    }

    public BLETask(){
        this(null);
    }

    public BLETask(BLECallback callback){
        this.callback = callback;
    }

    public interface BLECallback<T>{
        void update(T returnVal);
    }

}
