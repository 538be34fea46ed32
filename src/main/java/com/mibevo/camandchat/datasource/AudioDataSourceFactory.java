/*
 * Paging DataSource.Factory that builds a fresh AudioDataSource on every create() call, which the
 * paging library makes when a list is first built and after invalidation. It keeps the latest
 * source for getDataSource and publishes it through a MutableLiveData so observers can reach it.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class AudioDataSourceFactory extends DataSource.Factory {
    private AudioDataSource dataSource;
    private MutableLiveData<AudioDataSource> mutableLiveData;
    private Application mApplication = null;

    public AudioDataSourceFactory(Application application) {
        mApplication = application;
        mutableLiveData = new MutableLiveData<AudioDataSource>();
    }

    @Override
    public DataSource create() {
        dataSource = new AudioDataSource(mApplication);
        // postValue lets create run off the main thread; observers receive the value later on the
        // main thread.
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    /**
     * Null until create has run once.
     */
    public AudioDataSource getDataSource(){
        return dataSource;
    }

    public MutableLiveData<AudioDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
