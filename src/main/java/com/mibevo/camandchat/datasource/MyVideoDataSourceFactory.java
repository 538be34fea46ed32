/*
 * Builds MyVideoDataSource objects for the Paging library and keeps the newest one. Each create()
 * makes a new source from the stored Application, saves it for getDataSource() and posts it to a
 * MutableLiveData.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class MyVideoDataSourceFactory extends DataSource.Factory {
    private MutableLiveData<MyVideoDataSource> mutableLiveData;

    private MyVideoDataSource dataSource;
    private Application mApplication = null;
    public MyVideoDataSourceFactory(Application application) {
        this.mApplication = application;
        mutableLiveData = new MutableLiveData<>();
    }

    @Override
    public DataSource create() {
        // Paging calls create() again after a source is invalidated, replacing this reference;
        // before the first call getDataSource() returns null.
        dataSource = new MyVideoDataSource(mApplication);
        // postValue reaches observers on the main thread, asynchronously.
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MyVideoDataSource getDataSource() {
        return dataSource;
    }

    public MutableLiveData<MyVideoDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
