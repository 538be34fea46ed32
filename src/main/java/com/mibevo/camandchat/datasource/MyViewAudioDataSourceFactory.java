/*
 * Creates a fresh MyViewAudioDataSource each time the paging library asks for one. It keeps the
 * latest source in a field and publishes it through LiveData so observers can reach the current
 * source.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class MyViewAudioDataSourceFactory  extends DataSource.Factory {

    private Application mApplication = null;
    private MutableLiveData<MyViewAudioDataSource> mutableLiveData;
    private MyViewAudioDataSource dataSource;

    public MyViewAudioDataSourceFactory(Application application) {
        this.mApplication = application;
        mutableLiveData = new MutableLiveData<MyViewAudioDataSource>();
    }

    /**
     * The paging library calls this again after each invalidation. postValue works off the main
     * thread but delivers later, so getDataSource can return the new source before observers see
     * it.
     */
    @NonNull
    @Override
    public DataSource create() {
        dataSource = new MyViewAudioDataSource(mApplication);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    /**
     * Returns null until create has run once.
     */
    public MyViewAudioDataSource getDataSource() {
        return dataSource;
    }

    public MutableLiveData<MyViewAudioDataSource> getMutableLiveData() {
        return mutableLiveData;
    }


}
