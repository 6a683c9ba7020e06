/*
 * Keeps one Volley RequestQueue for the whole process. getInstance builds the holder on its first
 * call and returns that same holder afterwards. addToRequestQueue hands every request to this one
 * queue.
 */
package com.example.myapplication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MySingleton {

    private static MySingleton mInstance;
    private final RequestQueue requestQueue;

    private MySingleton(Context context){
        // the application context keeps the queue from holding on to an activity
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads calling at once cannot build two queues; the context passed
     * on later calls is ignored.
     */
    public static synchronized MySingleton getInstance(Context context){
        if(mInstance == null){
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request){
        requestQueue.add(request);
    }
}
