/*
 * Produces MyAudioDataSource objects for the Paging library and keeps the newest. Each create()
 * builds a fresh source from the stored Application, keeps it for getDataSource() and posts it to
 * a MutableLiveData.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class MyAudioDataSourceFactory extends DataSource.Factory {
    private MutableLiveData<MyAudioDataSource> mutableLiveData;

    private MyAudioDataSource dataSource;
    private Application mApplication = null;
    public MyAudioDataSourceFactory(Application application) {
        this.mApplication = application;
        mutableLiveData = new MutableLiveData<>();
    }

    @Override
    public DataSource create() {
        // Paging calls create() again after invalidation, which replaces this reference;
        // getDataSource() returns null until the first call.
        dataSource = new MyAudioDataSource(mApplication);
        // postValue delivers on the main thread, so observers may see the new source a little
        // later.
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MyAudioDataSource getDataSource() {
        return dataSource;
    }

    public MutableLiveData<MyAudioDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
