/*
 * Creates a new MyViewVideoDataSource each time the paging library asks for one. It remembers the
 * newest source and posts it to LiveData so observers can reach it.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class MyViewVideoDataSourceFactory  extends DataSource.Factory {

    private Application mApplication = null;
    private MutableLiveData<MyViewVideoDataSource> mutableLiveData;
    private MyViewVideoDataSource dataSource;

    public MyViewVideoDataSourceFactory(Application application) {
        this.mApplication = application;
        mutableLiveData = new MutableLiveData<MyViewVideoDataSource>();
    }

    /**
     * This is called again after each invalidation. postValue delivers later on the main thread,
     * so the field can already hold the new source before observers see it.
     */
    @NonNull
    @Override
    public DataSource create() {
        dataSource = new MyViewVideoDataSource(mApplication);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    /**
     * Returns null before the first create.
     */
    public MyViewVideoDataSource getDataSource() {
        return dataSource;
    }

    public MutableLiveData<MyViewVideoDataSource> getMutableLiveData() {
        return mutableLiveData;
    }


}
