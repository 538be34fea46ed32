/*
 * Creates a new TalkDataSource whenever the paging library asks, for example after the filters
 * change and the source is invalidated. It stores the newest source and posts it to LiveData so
 * observers can reach it.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class TalkDataSourceFactory extends DataSource.Factory {

    private Application mApplication = null;
    private MutableLiveData<TalkDataSource> mutableLiveData;
    private TalkDataSource talkDataSource;

    public TalkDataSourceFactory(Application application) {
        this.mApplication = application;
        mutableLiveData = new MutableLiveData<TalkDataSource>();
    }

    /**
     * postValue may be called from a background thread but delivers later, so getTalkDataSource
     * can return the new source before observers are notified.
     */
    @NonNull
    @Override
    public DataSource create() {
        talkDataSource = new TalkDataSource(mApplication);
        mutableLiveData.postValue(talkDataSource);
        return talkDataSource;
    }

    /**
     * Returns null until create has run.
     */
    public TalkDataSource getTalkDataSource() {
        return talkDataSource;
    }

    public MutableLiveData<TalkDataSource> getMutableLiveData() {
        return mutableLiveData;
    }


}
